/*
 * Runs the stock-trading login screen. It reads the trade config to build the account-type and
 * security-mode choices and an optional branch spinner, checks the typed input and a locally drawn
 * captcha, then connects through the app's shared trade client and sends a login packet. Network
 * replies come back to handleMessage, keyed by msg.what and arg1. A finished login may pass
 * through an account-hint dialog, a risk dialog or a forced command-password change before
 * onLoginSuccess saves the account, login time and branch index, starts the heartbeat and closes
 * the activity. Much of the state is shared through the app object: addresses, device IDs, broker
 * info, branch code and login flags.
 */
package com.sellalia.ui.guangzhou.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.alvotec.Packet;
import net.alvotec.TradeNetClient;

import com.google.gson.Gson;
import com.mszq.sjqqb.R;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.Account;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.BrokersEvent;
import com.sellalia.common.bean.BrokersInfo;
import com.sellalia.common.bean.ModfiyPwdBean;
import com.sellalia.common.bean.Shares;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.RiskInfoDialog;
import com.sellalia.common.view.AddressPickerDialog;
import com.sellalia.common.view.ProgressPopup;
import com.sellalia.common.view.OptionDialog;
import com.sellalia.login.LoginEvent;
import com.sellalia.login.TradeLoginFragment;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.AsyncRunner;
import com.sellalia.utils.CacheStore;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.DeviceUtils;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.StringUtils;

import base.app.account.util.crypto.AccountCrypto;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 交易登陆页面
 */
public class GpTradeLoginFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The tag comes from TradeLoginFragment, not from this class, so this fragment's log lines
     * appear under that class's name.
     */
    private static final String TAG = TradeLoginFragment.class.getSimpleName();
    /**
     * Cache that AccountStore reads and writes saved accounts into, under keys "GP_Account" plus a
     * slot number. It is assigned in initViews, so account saving must not run before that.
     */
    public CacheStore objectStore;
    public Gson gson = new Gson();
    /**
     * A new popup is built on every tap of the progress row, so the isShowing check in onClick
     * tests the fresh instance.
     */
    ProgressPopup timePopup;
    private QlMobileApp app;
    private TextView backView;
    private Button loginButton;
    private Spinner yybSpinner;
    private YybAdapter yybAdapter = null;
    private TextView titleView;
    private TextView brokersNameView;
    private ImageView brokersIcon;
    private ImageView yybArrowImage, userImage;
    private TextView accountTypeView;
    private LinearLayout progressLayout;
    private TextView minuteView;
    private RelativeLayout yybLayout;
    private RelativeLayout authCodeLayout;
    private ImageView authCodeImage;
    private TextView clearView;
    /**
     * Holds the chosen spinner entry as "name,code", copied from yybItems. The code part is what
     * goes into app.yybCode for the login packet.
     */
    private String selectedYyb = "";
    /**
     * Spinner position of the chosen branch. saveBusinessCode persists it so getBusinessCode can
     * restore it on the next visit.
     */
    private int selectedYybIndex = -1;
    /**
     * Read from miniFile in initViews, default 0. Only the value 1 shows the captcha row and makes
     * checkAuthCode compare the typed text.
     */
    private int authCodeMode = -1;
    /**
     * Set to 1 by initBusinessDept when the trade config asks for a branch, otherwise -1. It
     * controls both the spinner's visibility and whether the branch index is saved.
     */
    private int businessCodeMode = -1;
    private EditText accountEdit, passwordEdit, authCodeEdit;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    private Button checkButton;
    //密码方式
    private int authType;
    //账户类型
    private int accountType;
    /**
     * Full, unmasked account number sent to the server. onClick fills it from the edit box through
     * AccountCrypto.unmask.
     */
    private String account;
    private String tradePwd;
    private String commandPwd;
    /**
     * Full account behind the masked text shown in accountEdit. It is filled from the last saved
     * account or from the account picker, and used to unmask the input.
     */
    private String zjzhAccount;
    /**
     * Both arrays are keyed 0..n-1 in config order, so get(i) inside a size-bounded loop walks
     * them like a list.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray<>();
    private SparseArray<AccountTypeItem> authTypes = new SparseArray<>();
    private IniFile tradeCfg = null;

    /**
     * Text of the captcha currently drawn. checkAuthCode compares the user's input against it.
     */
    private String authCode;
    protected IniFile zhongtaiIni;
    /**
     * Static, so every instance shares the last branch list built. Each entry is "name,code"; it
     * stays null where the config entry was empty.
     */
    private static String[] yybItems = null;

    /**
     * Generates a new four-character code and draws it as the captcha image's background. In debug
     * builds the code is prefilled only for mode 0; other builds always clear the input, so a
     * stale answer never stays after a refresh.
     */
    private void refreshAuthCode() {
        authCode = captchaGenerator.createCode(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createDrawable(authCode));
        Bitmap bitmap = captchaGenerator.createDrawable(authCode).getBitmap();
        bitmap.recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }


    /**
     * Returns the spinner position stored under "Busines_Code" by saveBusinessCode.
     * initBusinessDept passes it to setSelection to restore the last branch.
     */
    private int getBusinessCode() {
        if(!TextUtils.isEmpty(""+app.spUtils.getInt("Busines_Code"))){
            return app.spUtils.getInt("Busines_Code");
        }else{
            return 0;
        }
    }

    private  DialogUtils dialogUtils;
    private boolean addressDialogShowing;
    private List<String> addressList;
    private String loginMac;
    private String loginSafePwd;
    /**
     * Shows the clear button only while the account field holds text. Typing the first character
     * shows it and deleting the last one hides it.
     */
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                        clearView.setVisibility(View.VISIBLE);
                } else {
                        clearView.setVisibility(View.GONE);
                }
        }
    };
    /**
     * Registered only by initBrokers and only on the rl_account row. It opens the broker list.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }

    };

    /**
     * A server loginType of "1" forces a command-password change before the login counts. The
     * change's reply later completes it in the FN_MODIFY_PWD branch of handleMessage. Any other
     * value finishes the login at once.
     */
    private void loginByType(){
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }

    /**
     * Builds the account-type and security-mode choice lists from the trade config, restores the
     * last choices and then sets up the branch spinner. It is called again by updateBrokerInfo
     * after the config is reloaded for a new broker.
     */
    private void initAccountTypes() {
        if (tradeCfg == null) tradeCfg = app.getTradeCfg();
            String accoutText = tradeCfg.getString("login", "账号类型", "");
            String authText = tradeCfg.getString("login", "安全方式", "");
            // Kept on the app object so doTradeLogin can send it as loginBean.fileVersion.
            app.fileVersion = tradeCfg.getString("base", "ver", "");
            // An empty config value still splits into one empty entry, so accountTypes always
            // holds index 0 and the fallback below can read get(0).
            String[] accountType = accoutText.split("\\|");
            int saveAccountType = -1;
            accountTypes.clear();
            if (accountType.length > 0) {
                for (int i = 0; i < accountType.length; i++) {
                    AccountTypeItem item = new AccountTypeItem();
                    // Each "|"-separated entry is comma-separated; StringUtils field 1 gives the
                    // display name and field 2 the numeric code.
                    item.typeName = StringUtils.getField(accountType[i], 1, ',');
                    item.typeCode = StringUtils.getIntField(accountType[i], 2, ',');
                    int safeType = StringUtils.getIntField(accountType[i], 3, ',');
                    accountTypes.put(i, item);
                }
            }
            // The last choice survives restarts under "account_type_gp", which
            // showAccountTypeDialog writes. -1 means nothing was saved, so the first configured
            // type is used.
            saveAccountType = app.spUtils.getInt("account_type_gp",-1);
            if(saveAccountType == -1){
                saveAccountType = accountTypes.get(0).typeCode;
            }
            // account_type保存上一次选择的方式
            if(saveAccountType == 7){
                accountTypeView.setText("账户类型(客户号)");
            }else{
                accountTypeView.setText("账户类型(资金账号)");
            }
            this.accountType = saveAccountType;
            // Security modes take their code from field 3, not field 2 as account types do.
            // updateAuthCodeView and doTradeLogin compare that code with 0 and 4.
            String[] authCode = authText.split("\\|");
            authTypes.clear();
            if (accountType.length > 0) {
                for (int i = 0; i < authCode.length; i++) {
                    AccountTypeItem item = new AccountTypeItem();
                    item.typeName = StringUtils.getField(authCode[i], 1, ',');
                    item.typeCode = StringUtils.getIntField(authCode[i], 3, ',');
                    authTypes.put(i, item);
                }
            }
            // Must follow the authTypes fill, because updateAuthCodeView reads it. Running
            // initBusinessDept last lets the branch spinner reflect the config just loaded.
            updateAuthCodeView();
            initBusinessDept();
    }

    /**
     * Moves the current account to the newest slot. Slots 0..COUNTGP are scanned, the first one
     * whose accName matches is removed, then saveAccountInfo writes a new slot. Example: COUNTGP
     * is 3 and the account sits in slot 2; slot 2 is removed, the account is saved as GP_Account4
     * and 4 is stored as the new counter. Slot numbers only grow.
     */
    private void saveGpAccount(){
        for (int i = 0; i < app.COUNTGP+1; i++) {
            if (AccountStore.load(gson, objectStore, "GP_Account" + i) != null) {
                if(TextUtils.equals(AccountStore.load(gson, objectStore, "GP_Account" + i).accName,account)){
                    AccountStore.remove(objectStore, "GP_Account" + i);
                    break;
                }
            }
        }
        saveAccountInfo();
        app.spUtils.putInt("GPACCOUNTVELUE",app.COUNTGP);
    }

    /**
     * Sets up the security-code field. Mode 0 shows the captcha image with a plain numeric field;
     * any other mode hides the image, masks the digits and clears the field. With one mode the
     * check button shows only when it is not mode 0, because there is nothing to switch to. With
     * several modes the button always shows and takes the label of the saved mode. authType ends
     * as the saved code, or the first mode's code when nothing is saved.
     */
    private void updateAuthCodeView() {
        if (authTypes.size() <= 0) return;
        int saveAuthCodeType = app.spUtils.getInt("auth_code_gp", -1);
        if(saveAuthCodeType == -1){
            saveAuthCodeType = authTypes.get(0).typeCode;
        }
        if (authTypes.size() == 1) {
            if (authTypes.get(0).typeCode == 0) {
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                checkButton.setVisibility(View.GONE);
                authCodeImage.setVisibility(View.VISIBLE);
                authCodeEdit.setHint("请输入验证码");
            } else {
                authCodeImage.setVisibility(View.GONE);
                checkButton.setVisibility(View.VISIBLE);
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                authCodeEdit.setHint("请口令验证码");
                authCodeEdit.setText("");
                checkButton.setText(authTypes.get(0).typeName);
            }
        } else {

            //saveAuthCodeType保存上一次选择的方式
            for (int i = 0; i < authTypes.size(); i++) {
                if (authTypes.get(i).typeCode == saveAuthCodeType) {
                    checkButton.setText(authTypes.get(i).typeName);
                    break;
                }
            }
            if (saveAuthCodeType == 0) {
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                authCodeImage.setVisibility(View.VISIBLE);
                checkButton.setVisibility(View.VISIBLE);
                authCodeEdit.setHint("请输入验证码");
            } else {
                authCodeImage.setVisibility(View.GONE);
                checkButton.setVisibility(View.VISIBLE);
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                authCodeEdit.setHint("请输入口令验证码");
                authCodeEdit.setText("");
            }
        }

        authType= saveAuthCodeType;

    }

    /**
     * The branch index is written only when the config requires a branch, so a hidden spinner
     * never overwrites the stored choice.
     */
    private void saveBusinessCode(){
        if(businessCodeMode == 1){
            app.spUtils.putInt("Busines_Code", selectedYybIndex);
        }
    }

    /**
     * The counter is raised before the save, so the new slot never overwrites an existing one. The
     * stored record holds the account, the trade password and each shareholder code from gdzhList.
     */
    private void saveAccountInfo(){
        app.COUNTGP++;
        Account account = new Account();
        account.accName = this.account;
        account.accPwd = tradePwd;
        for (AccountInfo.StockHolderInfo shareInfo : app.gpAccountInfo.gdzhList) {
            Shares shares = new Shares();
            shares.shaName = shareInfo.gdzh;
            account.lst.add(shares);
        }
        AccountStore.save(account, gson, objectStore, "GP_Account"+app.COUNTGP);
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Local time as "yyyy-MM-dd HH:mm:ss", stored under "login_time_gp".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String str = format.format(new Date());
        Logger.log("当前时间：" + str);
        app.spUtils.putString("login_time_gp" ,str+"");
    }

    /**
     * Shows the branch spinner only when the trade config's branch flag is exactly "yes". The list
     * is built from the count DepAccount and the keys dep1..depN of the separate zhongtai ini.
     */
    private void initBusinessDept() {
        if (tradeCfg == null) tradeCfg = app.getTradeCfg();

        String nncodeEnable = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(nncodeEnable, "yes")) {
            businessCodeMode = 1;
        } else {
            businessCodeMode = -1;
        }
            if (businessCodeMode == 1) {
                yybLayout.setVisibility(View.VISIBLE);
                zhongtaiIni = app.getTradZtMIniFile();
                int nYybCounts = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            // Sized to the configured count. An empty depN value leaves its slot null; the adapter
            // shows that slot as blank and the listener then skips updating app.yybCode.
            yybItems = new String[nYybCounts];
                for (int i = 0; i < nYybCounts; i++) {
                    String depString = "dep" + (i + 1);
                    String lpYYBName = zhongtaiIni.getString("trade_zhongtai", depString, "");
                    if (lpYYBName.length() > 0) {
                    // Name comes from field 1 and code from field 3, so an entry whose fields are
                    // name, x and 12 becomes "name,12". The listener below splits on "," to put
                    // "12" in app.yybCode.
                    String name = StringUtils.getField(lpYYBName, 1, ',');
                    int yybIndex = StringUtils.getIntField(lpYYBName, 3, ',');
                    String tempName = "";
                    tempName = name + "," + yybIndex+"";
                    yybItems[i] = tempName;
                }
            }
                yybAdapter = new YybAdapter();
                yybSpinner.setAdapter(yybAdapter);
                yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Every selection updates the fields used by saveBusinessCode and the code
                        // sent in doTradeLogin.
                        selectedYyb = yybItems[position];
                        selectedYybIndex = position;
                        if (selectedYyb != null) {
                            app.yybCode = selectedYyb.split(",")[1];
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                yybSpinner.setSelection(getBusinessCode());
            } else {
                yybLayout.setVisibility(View.GONE);
            }
    }

    /**
     * 选择交易服务器地址的弹窗
     */
    private void showAddressDialog() {
        // Lists the saved addresses with the current server marked and preselected. The suffix is
        // added only to the display copy; onPick maps the index back to the raw list, so the plain
        // address goes to login.
        List<String> addresses = app.spUtils.getStringList("addr_trade_gp");
        String currentAddress = app.mConnectAddress.gpAddress;
        if (addresses == null || addresses.size() < 1) return;

        List<String> addresses1 = new ArrayList<>();
        int currentSelect = 0;
        int i = 0;
        for (String address : addresses) {
            String ip = address;
            if (TextUtils.equals(address, currentAddress)) {
                ip += " (当前连接服务器)";
                currentSelect = i;
            }
            addresses1.add(ip);
            i++;
        }

        addressDialogShowing = true;
        AddressPickerDialog dialog = new AddressPickerDialog(context);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(addresses1, currentSelect, new AddressPickerDialog.AddressPickListener() {
            @Override
            public void onPick(String address, int addressIndex) {
                List<String> added = new ArrayList<>();
                // Login then runs against a single-address list holding only the picked server.
                added.add(addresses.get(addressIndex));
                Logger.debug("address==选择==>" + added.get(0));
                login(added);
                addressDialogShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * The dialog's view holds the old, new and confirm fields. Confirming calls modfiyPwd, which
     * checks them and sends a type-4 change request; the server's reply arrives in handleMessage.
     */
    private void showChangePwdDialog() {
        View rootView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setTitle("修改口令");
        dialog.setCustomView(rootView, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String item, int position) {
                modfiyPwd(rootView);
            }
        });
        dialog.show();
    }

    /**
     * Order matters. The login flag and last account are stored and the account list is saved
     * before LoginEvent(2, 3) is posted. The heartbeat starts on its own thread so this call does
     * not wait on it. finish() comes last because it ends the screen.
     */
    private void onLoginSuccess() {
        app.isGpLogin = true;
        app.spUtils.putString("account_gp", account);
        saveGpAccount();
        EventBus.getDefault().post(new LoginEvent(2, 3));
        new Thread(new Runnable() {

            @Override
            public void run() {
                app.mTradegpNet.startHeartbeat();
                Logger.info(TAG, "run: 开始发送心跳" );
            }
        }).start();
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }

    /**
     * With risk text present, the dialog's button label comes from MutualInfo. Results "1" and "2"
     * continue the login, "3" and "4" open the mutual-info target, and any other result only
     * dismisses the dialog. Without risk text the login continues at once.
     */
    private void checkRiskInfo() {
        String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            RiskInfoDialog dialog = RiskInfoDialog.newInstance(bundle);
            dialog.setListener(new RiskInfoDialog.ConfirmListener() {
                @Override
                public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                    dialog.dismiss();
                    if ("1".equals(result.code) || "2".equals(result.code)) {
                        loginByType();
                    } else if ("3".equals(result.code) || "4".equals(result.code)) {
                        mutualInfoClick();
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            loginByType();
        }
    }

    /**
     * 验证验证码是否有效
     */
    private boolean checkAuthCode() {
        if (authType != 0) return true;
        String authText = authCodeEdit.getText().toString().trim();
        int authMode = authCodeMode;
        if (authMode == 1) {
            //验证码
            if (authText.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            } else {
                boolean isEquals = authCode.equals(authText);
                if (!isEquals) {
                    showMessage("验证码不正确!");
                    refreshAuthCode();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * All three fields must be non-empty after trimming and the new value must match the
     * confirmation; each failure shows a toast and stops. The new value is kept in commandPwd so
     * the success branch in handleMessage can store it on the account info.
     */
    public void modfiyPwd(View dialogView) {
        EditText passwordEdit = (EditText) dialogView.findViewById(R.id.et_pwd);
        EditText newpasswordEdit = (EditText) dialogView.findViewById(R.id.et_newPwd);
        EditText repasswordEdit = (EditText) dialogView.findViewById(R.id.et_confirmPwd);

        String oldPwd = passwordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPasswordText = newpasswordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newPasswordText)) {
            showToast("请输入新密码");
            return;
        }
        String rePasswordText = repasswordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(rePasswordText)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPasswordText, rePasswordText)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newPasswordText;
        modifyPassword(oldPwd, newPasswordText, 4);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        // Request 1 is the SMS check started in getLayoutId; result 0 is Activity.RESULT_CANCELED,
        // so a cancelled check posts LoginEvent(0, 0) and closes the screen.
        if (resultCode == 0 && requestCode == 1) {
            EventBus.getDefault().post(new LoginEvent(0, 0));
            getActivity().finish();
        } else if (resultCode == AccountManageActivity.RESULT_ACCOUNT) {
            // An account picked in AccountManageActivity is kept in full in zjzhAccount but shown
            // masked. The cursor is moved to the end of the masked text.
            zjzhAccount = data.getStringExtra("account_gp_zjzh");
            accountEdit.setText(AccountCrypto.mask(data.getStringExtra("account_gp_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        } else if (resultCode == Activity.RESULT_OK && requestCode == 101) {
            loginByType();
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Login checks run in this order: network, empty account, unmask, empty password, captcha,
        // phone-state permission. Each failed check returns before any network call.
        if (i == R.id.btn_login_trade) {
            String accountText = accountEdit.getText().toString().trim();
            tradePwd = passwordEdit.getText().toString().trim();
            if(!DeviceUtils.isNetworkConnected(context)){
                showMessage("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(accountText)) {
                showToast("输入账户不能为空！");
                return;
            }
            // Turns the masked text back into the full account using zjzhAccount, so an untouched
            // prefill sends the stored account.
            account = AccountCrypto.unmask(accountText, zjzhAccount);
            if (TextUtils.isEmpty(tradePwd)) {
                showToast("输入密码不能为空！");
                return;
            }

            if (!checkAuthCode()) return;
            // Without permission the request uses code 122, and the login continues in
            // onRequestPermissionsResult instead of here.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceUtils.getImei(getActivity());
                app.IMSI = DeviceUtils.getImsi(getActivity());
                app.ICCID  = DeviceUtils.getIccid(getActivity());
                app.LINENUMBER  = DeviceUtils.getLineNumber(getActivity());
                login(addressList);
            }
        } else if (i == R.id.layout_logingp_on) {
            // A picked value such as "5" shows as "5分钟" and is stored in prefs and on the app, so
            // initData restores it next time.
            timePopup = new ProgressPopup(getActivity(),1);
            timePopup.setAnimationStyle(R.style.PopupAnimation);
            if (timePopup.isShowing()) {
                timePopup.dismiss();
            } else {
                // 在页面底部居中显示，向上偏移10
                timePopup.showAtLocation(progressLayout,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                timePopup.isShowing();
                timePopup.setMinuteSelectListener(new ProgressPopup.MinuteSelectListener() {
                    @Override
                    public void onMinuteSelected(String str) {
                        minuteView.setText(str + "分钟");
                        app.spUtils.putString("ProgressTimeGP_progress", str);
                        app.ProgressTimeGP = str;
                    }
                });
            }
        } else if (i == R.id.iv_yyb2) {
            yybSpinner.performClick();
        } else if (i == R.id.iv_user) {
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 2);
        }else if (i == R.id.iv_authCode) {
            refreshAuthCode();

        } else if (i == R.id.iv_accType) {
            // With one account type or fewer there is nothing to choose, so the tap is ignored;
            // the same rule applies to security modes below.
            if (accountTypes.size() <= 1) return;
            showAccountTypeDialog(accountTypes);

        } else if (i == R.id.bt_check) {
            if (authTypes.size() <= 1) return;
            showAuthTypeDialog(authTypes);

        } else if(i == R.id.tv_clear){
            accountEdit.setText("");
        }
    }

    /**
     * Runs on the main thread because it updates views. It rebuilds addressList for the new
     * broker, narrowed to the saved server when it matches, and persists the broker's code and
     * name for initBrokers on the next visit.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokersInfo = event.getBrokers();
        if (brokersInfo == null) return;
        updateBrokerInfo(brokersInfo);
        addressList = filterAddresses(app.spUtils.getStringList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));
        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putString("brokers_name", brokersInfo.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 122, from the login button, is handled. Login goes ahead whether or not the
        // permission was granted. A denial sends fixed placeholder IMEI and IMSI text and empty
        // ICCID and line number.
        switch (requestCode) {
            case 122:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    app.ICCID  = DeviceUtils.getIccid(getActivity());
                    app.LINENUMBER  = DeviceUtils.getLineNumber(getActivity());
                    login(addressList);
                }else{
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID  = "";
                    app.LINENUMBER  = "";
                    login(addressList);
                }
                break;
        }
    }

    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // Read here but only acted on in initData and checkAuthCode.
        authCodeMode = miniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        backView = (TextView) rootView.findViewById(R.id.tv_back);

        brokersNameView = (TextView) rootView.findViewById(R.id.tv_qs);
        brokersIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);

        accountEdit = (EditText) rootView.findViewById(R.id.et_user);
        passwordEdit = (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeView = (TextView) rootView.findViewById(R.id.tv_type);

        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);

        progressLayout = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        minuteView = (TextView) rootView.findViewById(R.id.tv_logingp_minute);

        yybSpinner = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        TextView yybCode = (TextView) rootView.findViewById(R.id.tv_yyb);
        yybLayout = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);
        yybArrowImage = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        userImage = (ImageView) rootView.findViewById(R.id.iv_user);

        authCodeEdit = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeImage = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        clearView = (TextView) rootView.findViewById(R.id.tv_clear);
        objectStore = CacheStore.getInstance(getActivity());
        // Restores the slot counter so new saved accounts continue numbering after the existing
        // ones.
        app.COUNTGP =  app.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = (Button) rootView.findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(accountWatcher);
        bindClickListeners();
    }

    /**
     * Returns early unless miniFile's login qsdm is exactly 0; a missing key reads as -1 and also
     * returns. A saved nonzero brokers_code rebuilds app.mBrokersInfo and refreshes the header,
     * addresses and config through updateBrokerInfo; otherwise the header asks the user to pick a
     * broker.
     */
    public void initBrokers() {
        if (miniFile.getInt("login", "qsdm", -1) != 0) return;

        if(app.spUtils.getInt("brokers_code")!=0){
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            updateBrokerInfo(app.mBrokersInfo);
        }else{
            brokersNameView.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row becomes clickable only when no broker is set or the trade login flag is
        // off.
        if(app.mBrokersInfo==null || !app.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    protected void bindClickListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        progressLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybArrowImage.setOnClickListener(this);
        userImage.setOnClickListener(this);
        userImage.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * Rebuilds the app's trade client from the given addresses and routes its replies to
     * netHandler. A null client means no address was usable, so the progress popup is closed with
     * a toast. A client that is already connected skips connect and sends the version packet with
     * argument 5.
     */
    private void login(List<String> addressList){
        addressDialogShowing = false;
        showProgress("登录中，请稍侯...");
        app.initGpTradeNet(addressList);
        TradeNetClient mTradegpNet = app.mTradegpNet;

        if (mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissProgress();
            return;
        }

        mTradegpNet.setHandler(netHandler);
        Logger.debug(TAG, "是否断开连接："+app.mTradegpNet.isConnected());
        if (!app.mTradegpNet.isConnected()) {
            app.mTradegpNet.connect();
        } else {
            app.mTradegpNet.sendVersion(Packet.VERSION, 5);
        }
    }

    /**
     * Skipped while the address picker is open, so a failure reported during picking does not
     * cover it. Any dialog already showing is closed and replaced, so only one error dialog shows
     * at a time. OK opens the server picker so the user can retry against another address.
     */
    private void showErrorDialog(String msg) {
        if(addressDialogShowing) return;
        try {
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(context, msg, "提示", null, true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressDialog();
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            Logger.log(TAG + "--->DialogShow:" + e.toString());
        }
    }

    @Override
    public int getLayoutId() {
        // app and miniFile are assigned here, and initViews and initData both read them, so this
        // must run first.
        app = super.app;
        miniFile = app.getMIniFile();

        // With the SMS switch set to 1 and no phone number saved, the SMS check opens with request
        // 1; a cancel there closes this screen in onActivityResult.
        if ((miniFile.getInt("SmsSwitch", "switch", 0) == 1) && TextUtils.isEmpty(app.spUtils.getString("phone"))) {
            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }
        return R.layout.ql_activity_login_gp;
    }

    /**
     * initBrokers may already have called initAccountTypes through updateBrokerInfo; calling it
     * again here makes the account-type setup run even when no broker is restored. The last
     * account is prefilled masked, with the full value kept in zjzhAccount.
     */
    @Override
    public void initData() {
        initBrokers();
        initAccountTypes();
        titleView.setText(R.string.ql_gp_trade_login);
        String account = app.spUtils.getString("account_gp" );
        if (!TextUtils.isEmpty(account)) {
            this.zjzhAccount = account;
            accountEdit.setText(AccountCrypto.mask(account));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

            // The saved minutes take priority; otherwise the label shows the app's current value.
            String progress = app.spUtils.getString("ProgressTimeGP_progress");
            if(!TextUtils.isEmpty(progress)){
                minuteView.setText(progress+"分钟");
                app.ProgressTimeGP = progress;
            }else{
                minuteView.setText(app.ProgressTimeGP+"分钟");
            }

        // Uses the stored address list, narrowed to the one entry matching the saved server when
        // there is a match.
        addressList = app.spUtils.getStringList("addr_trade_gp");
        addressList = filterAddresses(addressList, app.spUtils.getString("select_addr_trade_gp"));
    }

    /**
     * The request takes the account and trade password from the account info the server returned,
     * not from the edit boxes. The caller passes type 4 for the command-password change.
     */
    private void modifyPassword(String oldPwd, String newPwd, int type) {
        app.mTradegpNet.setHandler(netHandler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
        modfiyPwdBean.zjzh = basicInfo.ZJZH;
        modfiyPwdBean.tradePwd = basicInfo.PassWord;
        modfiyPwdBean.pwd = oldPwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = type;//修改密码协议
        app.mTradegpNet.modifyPassword(modfiyPwdBean);
    }

    /**
     * Preselects the entry whose code equals authType and falls back to index 0 when none matches.
     * Choosing an entry persists it under "auth_code_gp" and reconfigures the field as
     * updateAuthCodeView does. Picking mode 0 also draws a fresh captcha.
     */
    private void showAuthTypeDialog(final SparseArray<AccountTypeItem> items) {
        int selectIndex = 0;
        String[] authTypes = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).typeCode == authType) {
                selectIndex = i;
            }
            authTypes[i] = items.get(i).typeName;
        }
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(authTypes, selectIndex, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String item, int position) {
                app.spUtils.putInt("auth_code_gp", items.get(position).typeCode);
                authType = items.get(position).typeCode;
                if (items.get(position).typeCode == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(item);
            }
        });
        dialog.show();
    }

    /**
     * Same pattern for account types. The choice is persisted under "account_type_gp" and becomes
     * the type argument of the next loginTrade call.
     */
    private void showAccountTypeDialog(final SparseArray<AccountTypeItem> items) {
        int selectIndex = 0;
        String[] accountTypes = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).typeCode == accountType) {
                selectIndex = i;
            }
            accountTypes[i] = items.get(i).typeName;
        }
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(accountTypes, selectIndex, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String item, int position) {
                //选择的账号类型
                    app.spUtils.putInt("account_type_gp", items.get(position).typeCode);
                    accountType = items.get(position).typeCode;
                    if (items.get(position).typeCode == 7) {
                        accountTypeView.setText("账户类型(客户号)");
                    } else {
                        accountTypeView.setText("账户类型(资金账号)");
                    }
                }
        });
        dialog.show();
    }

    /**
     * The MAC and the security-code text are read on the calling thread, since the text comes from
     * a view. The packet is then built and sent by doTradeLogin inside AsyncRunner, with the
     * device IP.
     */
    public void loginTrade(final String account, final String tradePwd, final int type) {
        loginMac = DeviceUtils.getMacAddress(getActivity());
        loginSafePwd = authCodeEdit.getText().toString().trim();
        AsyncRunner.execute(new AsyncRunner.TaskCallback() {
            @Override
            public void run() {
                doTradeLogin(account, tradePwd, type, DeviceUtils.getIpAddress());
            }
        });
    }

    /**
     * Fills the login packet from the arguments, the app's device IDs, the branch code and the
     * config file version. safePwd is filled only for security mode 4; other modes send it empty
     * with their own safeType. The packet is serialized to JSON and stored under "gplogin_info"
     * after sending.
     */
    private void doTradeLogin(String account, String tradePwd, int type, String host) {
        app.mTradegpNet.setHandler(netHandler);
        TradeLoginBean loginBean = new TradeLoginBean();
        loginBean.type = type;
        loginBean.att = 0;
        loginBean.market = 0;
        loginBean.account = account;
        loginBean.tradePwd = tradePwd;
        loginBean.phone = app.spUtils.getString("phone");
        loginBean.ip = host;
        loginBean.mac = loginMac;
        loginBean.imei = app.IMEI;
        loginBean.imsi = app.IMSI;
        loginBean.iccid = app.ICCID;
        loginBean.lineNumber = app.LINENUMBER;
        loginBean.version = "V5.6.0.50(20201203)";
        loginBean.code_yyb = app.yybCode;
        loginBean.phoneOs = Build.MODEL+","+Build.VERSION.RELEASE;
        if (authType == 4) {
            loginBean.safeType = authType;
            loginBean.safePwd = loginSafePwd;
        } else {
            loginBean.safeType = authType;
            loginBean.safePwd = "";
        }
        loginBean.fileVersion = app.fileVersion;

        app.mTradegpNet.login(loginBean, 5);
        app.spUtils.putString("gplogin_info", new Gson().toJson(loginBean));
    }

    /**
     * Shows the broker's name and icon, then rebuilds the trade address list for that broker.
     * getIdentifier returns 0 when no mipmap named "appicon_" plus the code exists, so the default
     * icon is used.
     */
    private void updateBrokerInfo(BrokersInfo mBrokersInfo){
        brokersNameView.setText( mBrokersInfo.qsName );
        app.mBrokersInfo = mBrokersInfo;

        String logo = "appicon_"+mBrokersInfo.qsdm;
        int imgId = getResources().getIdentifier(logo, "mipmap", context.getPackageName());//调用内置图片
        Logger.debug(TAG, "imgId:"+imgId);

        if(imgId==0) {
            brokersIcon.setImageResource(R.mipmap.login_icon);

        }else {
            brokersIcon.setImageResource(imgId);
        }
        /*-------------------更新地址配置-*/
        Set<String> serverAddrs = new HashSet<String>();

        String serverAddrList = app.spUtils.getString("addr_list");
        if(!TextUtils.isEmpty(serverAddrList) ) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);

            // The count of "|" bounds the keys tried, addr1..addrN, and the loop stops at the
            // first empty value. Example: three "|" try addr1 to addr3.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String serveraddr = StringUtils.getValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serveraddr)) break;
                // Keeps entries that contain the broker's name and do not contain "期权". Only the
                // part before the first "|" is stored.
                if (serveraddr.contains(mBrokersInfo.qsName) && !serveraddr.contains("期权")) {
                    Logger.debug(TAG, "serveraddr:" + serveraddr);
                    serverAddrs.add(serveraddr.split("\\|")[0]);
                }
            }
        }
        // The bundled brokers.cfg is merged in the same way as the saved list. Because both go
        // into one HashSet, an address found in both appears once, in no fixed order.
        IniFile brokersini = new IniFile();
        brokersini.load(brokersini.readFile(context, "brokers.cfg" ));
        String addrList = brokersini.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String address = StringUtils.getValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(address)) break;
            if (address.contains(mBrokersInfo.qsName) && !address.contains("期权")) {
                Logger.debug(TAG, "localaddr:" + address);
                serverAddrs.add(address.split("\\|")[0]);
            }
        }
        List<String> strings = new ArrayList<>();
        strings.addAll(serverAddrs);
        for (String string : strings) {
            Logger.debug(TAG, "Final addr--->" + string);
        }
        app.spUtils.putList(strings, "addr_trade_gp");
        Logger.debug(TAG,  "读取配置文件:trade_server"+mBrokersInfo.qsdm+".ini");
        // The config is reloaded for the new broker, then account types, security modes and the
        // branch spinner are rebuilt from it.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        initAccountTypes();
    }

    /**
     * Counts matches by searching from one past each hit; -2 marks the first pass so the search
     * starts at 0. Example: "a|b|c" with "|" gives 2, and an empty source gives 0.
     */
    private int countOccurrences(String src, String find) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if(index == -2) index = -1;
            index = src.indexOf(find, index + 1);
            if (index != -1) count++;
        }
        return count;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100:
                int function = msg.arg1;
                // arg1 0 starts the login packet, re-reading the password and command password
                // from the fields first.
                if (function == 0) {
                    tradePwd = passwordEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    loginTrade(account, tradePwd, accountType);
                } else if (function == 1) {
                    dismissProgress();
                    AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
                    basicInfo.safeType = authType;
                    basicInfo.accountType = accountType;
                    basicInfo.PassWord = tradePwd;
                    basicInfo.CommandPassWord = commandPwd;
                    app.spUtils.putString("ACCOUNT" + account, tradePwd);
                    // When gpSdxEnable is off, the account-hint and risk dialogs are skipped
                    // entirely.
                    if (!app.gpSdxEnable) {
                        loginByType();
                    } else {
                        //弹出账号提示
                        String accountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            RiskInfoDialog dialog = RiskInfoDialog.newInstance(bundle);
                            dialog.setListener(new RiskInfoDialog.ConfirmListener() {
                                @Override
                                public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                                    dialog.dismiss();
                                    checkRiskInfo();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            checkRiskInfo();
                        }
                    }
                    //修改密码协议返回值
                } else if (function == Packet.FN_MODIFY_PWD) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();

                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String error = (String) msg.obj;
                    // When miniFile's login qsdm is 34 and the error mentions machine binding, the
                    // login is resent with authType 1. The progress popup stays open while it
                    // retries.
                    if ((app.getMIniFile().getInt("login", "qsdm", 0) == 34) && error.contains("您的账户已做过机器绑定")) {
                        Logger.log("您的账户已做过机器绑定");
                        authType = 1;
                        loginTrade(account, tradePwd, accountType);
                        return;
                    }
                    dismissProgress();
                    // A connection failure opens the error dialog with the server picker. Other
                    // errors show as a message unless an error dialog is already open.
                    if (error.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (!(dialogUtils != null && dialogUtils.isShowing())) {
                        showMessage((String) msg.obj);
                    }
                }
                // Any error draws a new captcha, so a retry needs the new code.
                refreshAuthCode();
                break;
            case 107:
                // Clears the login flag. arg1 1 opens the connection-failure dialog; otherwise any
                // text reply shows as a toast.
                app.isGpLogin = false;
                dismissProgress();
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 205://网路错误
                dismissProgress();
                // A device that is still online points to the server, so the picker dialog is
                // offered; otherwise only a network toast shows.
                if (DeviceUtils.isNetworkConnected(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            default:
                break;
        }
    }

    /**
     * Holds a display name and numeric code; it is used for both account types and security modes.
     */
    private class AccountTypeItem {
        public String typeName = "";
        public int typeCode;
    }


    /**
     * Reads the shared static yybItems and shows only the part before the comma. getItem returns
     * the position because the selection listener reads yybItems directly.
     */
    private class YybAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return null == yybItems ? 0 : yybItems.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameView.setText(yybItems[position] == null ? "" : yybItems[position].split(",")[0]);
            return convertView;
        }

        public final class ViewHolder {
            public TextView nameView;
        }
    }

    /**
     * A value starting with "http" opens in a browser through a VIEW intent; the "https" test is
     * covered by the same prefix. Any other value is read as comma-separated, and the first
     * character of its second field becomes the protocol index. Example: "x,3ab" gives "3", which
     * is passed to RiskCheckActivity with request 101.
     */
    private void mutualInfoClick() {
        String QQBIniURL = app.gpAccountInfo.mBasicInfo.QQBIniURL;
        if (!TextUtils.isEmpty(QQBIniURL)){
            if (QQBIniURL.toLowerCase().startsWith("http") || QQBIniURL.toLowerCase().startsWith("https")) {
                // 浏览器打开
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(QQBIniURL);
                intent.setData(content_url);
                startActivity(intent);
            } else {
                String protocalIndex = QQBIniURL.split(",")[1].substring(0, 1);
                Logger.info(TAG, "mutualInfoClick: "+protocalIndex);
                try {
                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("protical_index", protocalIndex);
                    bundle.putInt("from_where", 2);
                    intent.putExtras(bundle);
                    getActivity().startActivityForResult(intent, 101);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * With a non-empty saved address, returns a one-item list holding the first entry that
     * contains it. Example: ["a:1", "b:2"] with "b" gives ["b:2"]. With no saved address or no
     * match, the input list itself is returned.
     */
    private List<String> filterAddresses(List<String> addresses, String address) {
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(address)) {
            for (String s : addresses) {
                if (s.contains(address)) {
                    result.add(s);
                    break;
                }
            }
        }
        if (result.size() == 0) {
            return addresses;
        }
        return result;
    }
}
