/*
 * Runs the stock-trading login screen: it builds account-type, auth-type and yyb choices from the
 * trade config, then checks the form and connects through app.mTradegpNet. Replies come back
 * through handleMessage. Code 100 with arg1 0 sends the login request, arg1 1 runs the hint, risk
 * and mutual dialogs, and a password-change reply finishes the login. Choosing a broker in
 * setBroker rebuilds the server list and reloads the config. Much state is shared through app
 * fields and spUtils keys, such as COUNTGP, yybCode, the device identifiers, gpAccountInfo and the
 * saved address list.
 */
package com.sellalia.ui.lianxun.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import base.app.account.util.crypto.AccountCrypto;
import net.alvotec.Packet;
import net.alvotec.TradeMarkSender;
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
import com.sellalia.common.bean.MarkBean;
import com.sellalia.common.bean.ModfiyPwdBean;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.bean.Shares;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.RiskInfoDialog;
import com.sellalia.common.view.AddressPickerDialog;
import com.sellalia.common.view.ProgressPopup;
import com.sellalia.common.view.OptionDialog;
import com.sellalia.login.LoginEvent;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.DeviceUtils;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.AsyncRunner;
import com.sellalia.utils.CacheStore;
import com.sellalia.utils.StringUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.IniFile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GpLoginFragment extends BaseFragment implements View.OnClickListener {

    public Gson gson = new Gson();
    private static final String TAG = GpLoginFragment.class.getSimpleName();

    /**
     * Built only when branchMode is 1; it renders departmentList, so it must be rebuilt whenever
     * that array is replaced.
     */
    private DepartmentAdapter yybAdapter = null;
    /**
     * Static, so every instance of this fragment shares it. Each slot holds "label,code" or stays
     * null when its config entry was blank.
     */
    private static String[] departmentList = null;
    private String selectedYyb = "";
    /**
     * Spinner position of the chosen entry. saveBusinessCode persists it only when branchMode is
     * 1, and initBranchSpinner restores it.
     */
    private int selectedYybIndex = -1;

    /**
     * 1 when the trade config enables the yyb row, -1 otherwise. It decides both visibility and
     * whether the selection is saved.
     */
    private int branchMode = -1;

    /**
     * Read from miniFile in initViews. Only the value 1 shows the captcha row and makes
     * validateAuthCode check it.
     */
    private int authCodeMode = -1;

    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    private IniFile tradeCfg = null;

    /**
     * Keyed by position 0..n-1 in config order, so get(i) matches dialog index i. Filled by
     * initAccountTypes.
     */
    private SparseArray<OptionItem> accountTypes = new SparseArray<>();
    /**
     * Same position keying as accountTypes. The code field of an item is what gets stored in
     * safeType and "auth_code_gp".
     */
    private SparseArray<OptionItem> authTypes = new SparseArray<>();

    private TextView clearButton;

    protected IniFile tradeIni;

    private Spinner yybSpinner;

    /**
     * Unmasked account of the current attempt. It is set in onClick before login and reused by
     * saveGpAccount and the retry in handleMessage.
     */
    private String account;
    private String tradePassword;
    /**
     * Auth-code or new-command password. It is copied into mBasicInfo.CommandPassWord after a
     * successful login or password change.
     */
    private String commandPassword;

    public CacheStore cacheStore;

    private TextView minuteView;

    ProgressPopup minutePopup;

    private TextView accountTypeView;

    private EditText authCodeInput;

    private ImageView authCodeImage;
    private String authCode;

    private RelativeLayout authCodeLayout;

    private TextView brokerNameView;

    private TextView backView;

    private TextView titleView;

    private ImageView brokerIcon;

    private EditText accountInput;
    private EditText passwordInput;

    private LinearLayout loginOnLayout;

    private Button loginButton;

    /**
     * Code of the chosen account type. It is sent as TradeLoginBean.type and persisted as
     * "account_type_gp".
     */
    private int accountType;

    private Button authTypeButton;
    /**
     * Code of the chosen auth type. Zero means the local captcha is checked, 4 means the typed
     * auth code is sent as safePwd, and other values send an empty safePwd.
     */
    private int safeType;
    private String loginMac;
    /**
     * Both are captured on the UI thread in loginAsync and read by sendLoginRequest on the worker
     * thread.
     */
    private String loginSafePwd;

    private RelativeLayout yybLayout;

    private ImageView yybArrowIcon;

    private ImageView accountIcon;

    /**
     * Real account behind the masked text in accountInput. AccountCrypto.unmask uses it to recover
     * the account at login time.
     */
    private String zjzhAccount;
    /**
     * Stays true while the server picker is open so that showErrorDialog does not stack a dialog
     * on top of it. It is cleared on pick or on a new login.
     */
    private boolean addressDialogShowing;
    private DialogUtils errorDialog;

    /**
     * Servers passed to initGpTradeNet on login. It holds either one address matching the saved
     * selection or the whole list (see filterAddresses).
     */
    private List<String> addressList;
    private QlMobileApp app;
    private String protocolIndex;

    /**
     * Shows the clear button only while the account field has text. The button's click empties the
     * field, which hides it again.
     */
    TextWatcher accountWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Makes a new 4-character captcha and shows it as the image background. In debug builds with
     * safeType 0 it pre-fills the answer; otherwise it clears the input. Called after each failed
     * attempt so an old code cannot be reused.
     */
    private void refreshAuthCode() {
        authCode = captchaGenerator.createCode(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createDrawable(authCode));
        captchaGenerator.createDrawable(authCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeInput.setText(authCode);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * The check runs on a string built from an int, so the stored "Busines_Code" value is what
     * gets returned. It is used as the initial spinner selection.
     */
    private int getSavedBusinessCode() {
        return !TextUtils.isEmpty("" + app.spUtils.getInt("Busines_Code")) ? app.spUtils.getInt("Busines_Code") : 0;
    }

    /**
     * A loginType of "1" in the server reply forces the change-command-password dialog, and the
     * login is completed only after that change succeeds. Any other value marks the trade session
     * logged in at once.
     */
    private void proceedLogin() {
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            app.isGpLogin = true;
            completeLogin();
        }
    }

    /**
     * One choice parsed from a '|'-separated config list: a display label and the numeric code the
     * server expects.
     */
    private class OptionItem {
        public String label = "";
        public int code;
    }

    /**
     * Reads the account-type and auth-type lists from the trade config and fills both
     * SparseArrays. It restores the saved or first account type, then refreshes the auth widgets
     * and the yyb spinner. Entries are comma-separated: account types take field 1 as label and
     * field 2 as code, auth types take field 1 as label and field 3 as code.
     */
    private void initAccountTypes() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accountKey = tradeCfg.getString("login", "账号类型", "");
        String authKey = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");

        int i = 0;
        // Splitting an empty config value still gives one empty entry, so accountTypes always has
        // a position 0 for the fallback below.
        String[] accountTypeList = accountKey.split("\\|");
        accountTypes.clear();
        if (accountTypeList.length > 0) {
            for (int j = 0; j < accountTypeList.length; j++) {
                OptionItem item = new OptionItem();
                item.label = StringUtils.getField(accountTypeList[j], 1, ',');
                item.code = StringUtils.getIntField(accountTypeList[j], 2, ',');
                StringUtils.getIntField(accountTypeList[j], 3, ',');
                accountTypes.put(j, item);
            }
        }

        // -1 means nothing was saved yet, so the first configured type becomes the default.
        int accountTypeCode = app.spUtils.getInt("account_type_gp", -1);
        if (accountTypeCode == -1) {
            accountTypeCode = accountTypes.get(0).code;
        }

        // Code 7 selects the alternative label for the account field; every other code uses the
        // default label.
        if (accountTypeCode == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }

        accountType = accountTypeCode;
        String[] authTypeList = authKey.split("\\|");
        authTypes.clear();
        if (accountTypeList.length > 0) {
            while (i < authTypeList.length) {
                OptionItem item2 = new OptionItem();
                item2.label = StringUtils.getField(authTypeList[i], 1, ',');
                item2.code = StringUtils.getIntField(authTypeList[i], 3, ',');
                StringUtils.getIntField(authTypeList[i], 2, ',');
                authTypes.put(i, item2);
                i++;
            }
        }

        initAuthTypes();
        initBranchSpinner();
    }

    /**
     * Keeps each account in one storage slot. It removes the first slot 0..COUNTGP whose stored
     * accName equals this account, then saves the account under a new, higher slot and persists
     * the count. For example, with COUNTGP 2 and the account in slot 1, slot 1 is removed, the
     * account goes to slot 3 and 3 is stored.
     */
    private void saveGpAccount() {// 保存账户
        for (int i = 0; i < app.COUNTGP + 1; i++) {

            if (AccountStore.load(gson, cacheStore, "GP_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.load(gson, cacheStore, "GP_Account" + i)
                        .accName, account)) {
                    AccountStore.remove(cacheStore, "GP_Account" + i);
                    break;
                }
            }
        }
        saveAccountInfo();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * Shows the auth widgets for the saved auth type, or the first one. With one configured type
     * there is nothing to pick, so the selector is hidden for the captcha type. With several types
     * the button shows the matching label. Code 0 shows the captcha image with numeric input; any
     * other code hides it and masks the input.
     */
    private void initAuthTypes() {
        if (authTypes.size() > 0) {
            int authTypeCode = app.spUtils.getInt("auth_code_gp", -1);
            if (authTypeCode == -1) {
                authTypeCode = authTypes.get(0).code;
            }

            if (authTypes.size() == 1) {
                if (authTypes.get(0).code == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authTypeButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    authTypeButton.setText(authTypes.get(0).label);
                }
            } else {
                for (int j = 0; j < authTypes.size(); j++) {
                    if (authTypes.get(j).code == authTypeCode) {
                        authTypeButton.setText(authTypes.get(j).label);
                        break;
                    }
                }

                if (authTypeCode == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            // Set even when the saved code matches no configured type. Then the button keeps its
            // old text but safeType still takes the stored value.
            safeType = authTypeCode;
        }
    }

    private void saveBusinessCode() {
        if (branchMode == 1) {
            app.spUtils.putInt("Busines_Code", selectedYybIndex);
        }
    }

    /**
     * Increments COUNTGP before saving, so the new slot index is one above the previous highest.
     * The record holds the name, the trade password and one Shares entry per holder account in
     * gpAccountInfo.gdzhList.
     */
    private void saveAccountInfo() {
        app.COUNTGP++;
        Account account = new Account(); // 存储帐号
        account.accName = this.account;// 账户名
        account.accPwd = tradePassword;// 账户密码
        for (AccountInfo.StockHolderInfo holderInfo : app.gpAccountInfo.gdzhList) {
            Shares shares = new Shares();
            shares.shaName = holderInfo.gdzh;
            account.lst.add(shares);
        }
        AccountStore.save(account, gson, cacheStore, "GP_Account" + app.COUNTGP);
    }

    /**
     * Stores the time of a successful login as text under "login_time_gp" in local "yyyy-MM-dd
     * HH:mm:ss" format.
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {//保存当前登录时间
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String str = formatter.format(curDate);
        Logger.log("当前时间：" + str);
        app.spUtils.putString("login_time_gp", str + "");
    }

    /**
     * Enables the yyb row only when the trade config flag is exactly "yes". Names and codes are
     * read from the keys dep1..depN of the middle-office ini into departmentList as "name,code".
     * For example, an entry whose field 1 is "North" and field 3 is 12 becomes "North,12", and
     * selecting it sets app.yybCode to "12".
     */
    private void initBranchSpinner() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String branchKey = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(branchKey, "yes")) {
            branchMode = 1;
        } else {
            branchMode = -1;
        }
        if (branchMode == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            tradeIni = app.getTradZtMIniFile();
            int departCount = tradeIni.getInt("trade_zhongtai", "DepAccount", 0);
            int i = 0;
            // Sized by the configured count. Keys with empty values leave null slots, which the
            // listener ignores and the adapter shows as blank rows.
            departmentList = new String[departCount];

            for (i = 0; i < departCount; i++) {
                String ztName = "dep";
                String dep = tradeIni.getString("trade_zhongtai", ztName + (i + 1), "");
                if (dep.length() > 0) {
                    String ztVal = StringUtils.getField(dep, 1, ',');
                    int ztCode = StringUtils.getIntField(dep, 3, ',');
                    departmentList[i] = ztVal + "," + ztCode;
                }
            }
            yybAdapter = new DepartmentAdapter();
            yybSpinner.setAdapter(yybAdapter);
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (departmentList[position] == null) {
                        return;
                    }
                    selectedYyb = departmentList[position];
                    selectedYybIndex = position;
                    app.yybCode = selectedYyb.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the saved position. It runs after the listener is set, so the restored
            // entry also fills app.yybCode.
            yybSpinner.setSelection(getSavedBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Lets the user pick one saved trade server after a connection failure; the current server is
     * tagged in the list and preselected. Picking logs in again with a one-element list holding
     * only that server. Nothing is shown when no addresses are saved.
     */
    private void showAddressSelect() {
        final List<String> addr = app.spUtils.getStringList("addr_trade_gp");
        final String savedAddr = app.mConnectAddress.gpAddress;
        if (null == addr || addr.size() < 1) {
            return;
        }
        List<String> serverAddr = new ArrayList<>();
        int index = 0;
        int i = 0;
        for (String sAddr : addr) {
            String addrName = sAddr;
            if (TextUtils.equals(sAddr, savedAddr)) {
                addrName += " (当前连接服务器)";
                i = index;
            }
            serverAddr.add(addrName);
            index++;
        }
        addressDialogShowing = true;
        AddressPickerDialog dialog = new AddressPickerDialog(context);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(serverAddr, i, new AddressPickerDialog.AddressPickListener() {
            @Override
            public void onPick(String name, int position) {
                List<String> temp = new ArrayList<>();
                temp.add(addr.get(position));
                Logger.info("address==选择==>" + temp.get(0));
                loginWithAddresses(temp);
                addressDialogShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * The dialog's confirm reads the three password fields of the inflated view in modfiyPwd. The
     * server's answer comes back in handleMessage as Packet.FN_MODIFY_PWD.
     */
    private void showChangePwdDialog() {

        final View dialogView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setTitle("修改口令");
        dialog.setCustomView(dialogView, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String label, int code) {
                modfiyPwd(dialogView);
            }
        });
        dialog.show();
    }

    /**
     * Starts the heartbeat on its own thread and saves the last account, the account slot, the
     * login time and the yyb position. It then posts LoginEvent(2, 3) and closes the host
     * activity. It must run only after gpAccountInfo holds the login reply, because
     * saveAccountInfo reads its holder list.
     */
    private void completeLogin() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradegpNet.startHeartbeat();
            }
        }).start();
        app.spUtils.putString("account_gp", account);
        saveGpAccount();
        EventBus.getDefault().post(new LoginEvent(2, 3));
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }

    /**
     * Shows the server's risk text, if any, with button definitions taken from MutualInfo. Result
     * codes 1 and 2 continue the login. Codes 3 and 4 open QQBIniURL in a browser or open
     * RiskCheckActivity, and code 5 shows the mutual confirmation. An empty risk text goes
     * straight to proceedLogin.
     */
    private void checkRiskInfo() {
        final String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", riskInfo);
            AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
            final String mutualInfo = basicInfo.MutualInfo;
            args.putString("dialog_title", basicInfo.HaveCheckBox);
            args.putString("dialog_button", mutualInfo);
            Logger.debug(TAG, "mutualInfoClick: mutualInfo = " + mutualInfo);
            final RiskInfoDialog riskInfoDialog = RiskInfoDialog.newInstance(args);
            riskInfoDialog.setListener(new RiskInfoDialog.ConfirmListener() {
                @Override
                public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                    refreshAuthCode();
                    riskInfoDialog.dismiss();
                    if ("1".equals(result.code) || "2".equals(result.code)) {
                        proceedLogin();
                    } else if ("3".equals(result.code) || "4".equals(result.code)) {
                        String qqbIniURL = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(qqbIniURL)) {
                            // Any value starting with "https" also starts with "http", so the
                            // first check alone decides. Case is ignored.
                            if (qqbIniURL.toLowerCase().startsWith("http") || qqbIniURL.toLowerCase().startsWith("https")) { // 网址用浏览器打开
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                intent.setData(Uri.parse(qqbIniURL));
                                startActivity(intent);
                            } else { // 取协议序号，进入风险确认页面
                                // The protocol index is the first character of the second comma
                                // field; for example, "x,3abc" gives "3". A missing field or an
                                // empty one falls back to "1".
                                try {
                                    String[] split = qqbIniURL.split(",");
                                    protocolIndex = split[1].substring(0, 1);
                                    Logger.debug(TAG, "mutualInfoClick: " + protocolIndex);
                                } catch (Exception e) {
                                    protocolIndex = "1";
                                }
                                try {

                                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("protical_index", protocolIndex);
                                    bundle.putInt("from_where", 2);
                                    intent.putExtras(bundle);
                                    startActivityForResult(intent, 2);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if ("5".equals(result.code)) {
                        showMutualDialog(result.code);
                    }
                }
            });
            riskInfoDialog.show(getFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }

    }

    /**
     * Only the local captcha is checked, and only when safeType is 0 and authCodeMode is 1; every
     * other case passes. The match is exact and case-sensitive against the last generated code. A
     * mismatch also generates a new code.
     */
    private boolean validateAuthCode() {
        if (safeType != 0) {
            return true;
        }

        String authCodeStr = authCodeInput.getText().toString().trim();
        if (authCodeMode != 1) {
            return true;
        }

        if (authCodeStr.length() < 1) {
            showToast("请输入验证码!");
            return false;
        }

        if (!authCode.equals(authCodeStr)) {
            showToast("验证码不正确!");
            refreshAuthCode();
            return false;
        }

        return true;
    }

    /**
     * Validates the old, new and confirm fields in order and stops at the first empty or
     * mismatched one with a message. The new value is kept in commandPassword so it can be stored
     * once the server confirms. Password type 4 is sent.
     */
    public void modfiyPwd(View dialogView) {
        EditText mPwd = dialogView.findViewById(R.id.et_pwd);
        EditText mNewPwd = dialogView.findViewById(R.id.et_newPwd);
        EditText mConfirmPwd = dialogView.findViewById(R.id.et_confirmPwd);
        String pwd = mPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showMessage("请输入原密码");
            return;
        }
        String newPwd = mNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showMessage("请输入新密码");
            return;
        }
        String confirmPwd = mConfirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPassword = newPwd;
        modifyPassword(pwd, newPwd, 4);
    }

    /**
     * Request 1 is the AuthCodeActivity started from getLayoutId; result 0 from it closes the host
     * activity. An account picked in AccountManageActivity is kept unmasked in zjzhAccount and
     * shown masked, with the cursor at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        if (requestCode == 1 && resultCode == 0) {
            activity.finish();
        } else if (resultCode == AccountManageActivity.RESULT_ACCOUNT) {
            zjzhAccount = data.getStringExtra("account_gp_zjzh");
            accountInput.setText(AccountCrypto.mask(data.getStringExtra("account_gp_zjzh")));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
    }

    /**
     * Dispatches all clicks bound in bindClickListeners and initBrokers by view id.
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btn_login_trade) {
            // Login checks run in order: network, account, password, then captcha. Each failure
            // shows a message and stops before any connection is made.
            String tAccount = accountInput.getText().toString().trim();
            tradePassword = passwordInput.getText().toString().trim();
            if (!DeviceUtils.isNetworkConnected(context)) {
                showToast("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(tAccount)) {
                showMessage("输入账户不能为空！");
                return;
            }
            // Turns the possibly masked text back into the real account, using the unmasked value
            // kept from a saved or picked account.
            account = AccountCrypto.unmask(tAccount, zjzhAccount);
            if (TextUtils.isEmpty(tradePassword)) {
                showMessage("输入密码不能为空！");
                return;
            }

            if (!validateAuthCode()) {
                return;
            }

            // Without READ_PHONE_STATE it requests the permission with code 122. The login then
            // continues from onRequestPermissionsResult whether or not the permission is granted.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                Logger.info(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE},
                        122);
            } else {
                Logger.info(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceUtils.getImei(getActivity());
                app.IMSI = DeviceUtils.getImsi(getActivity());
                app.ICCID = DeviceUtils.getIccid(getActivity());
                app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                loginWithAddresses(addressList);
            }
        } else if (i == R.id.layout_logingp_on) {
            // The chosen minute value is saved to "ProgressTimeGP_progress" and app.ProgressTimeGP
            // and shown with the minute suffix.
            minutePopup = new ProgressPopup(getActivity(), 1);
            //设置popupWindow中的view之间的切换方式
            minutePopup.setAnimationStyle(R.style.PopupAnimation);
            if (!minutePopup.isShowing()) {
                minutePopup.showAtLocation(loginOnLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                minutePopup.isShowing();

                minutePopup.setMinuteSelectListener(new ProgressPopup.MinuteSelectListener() {
                    @Override
                    public void onMinuteSelected(String minuteStr) {
                        minuteView.setText(minuteStr + "分钟");
                        app.spUtils.putString("ProgressTimeGP_progress", minuteStr);
                        app.ProgressTimeGP = minuteStr;
                    }
                });
            } else {
                minutePopup.dismiss();
            }

        } else if (i == R.id.iv_yyb2) {
            yybSpinner.performClick();

        } else if (i == R.id.iv_user) {
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 2);
        } else if (i == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (i == R.id.iv_accType) {
            // With one type or none there is nothing to choose, so the dialog is not shown; the
            // same applies to the auth-type button below.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (i == R.id.bt_check) {
            if (authTypes.size() <= 1) {
                return;
            }
            showAuthTypeDialog(authTypes);
        } else if (i == R.id.tv_clear) {
            accountInput.setText("");
        }
    }

    /**
     * Runs on the main thread when a broker is picked elsewhere. It applies the broker (which
     * rebuilds the addresses and config) and persists its code and name for initBrokers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent brokersEvent) {
        BrokersInfo brokersInfo = brokersEvent.getBrokers();
        if (brokersInfo == null) return;

        setBroker(brokersInfo);
        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putString("brokers_name", brokersInfo.qsName);
    }

    /**
     * Both branches continue the login with addressList. A denied permission sends fixed
     * placeholder strings for IMEI and IMSI and empty ICCID and line number instead of device
     * values.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    app.ICCID = DeviceUtils.getIccid(getActivity());
                    app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                    loginWithAddresses(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    loginWithAddresses(addressList);
                }
                break;
        }
    }


    /**
     * Opens the broker picker. It is attached only when initBrokers finds that brokers are
     * selectable and no broker is set, or no trade session is active.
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
     * Also sets app and miniFile, which initViews and initData use. When the SMS switch is on and
     * no phone is saved, it starts AuthCodeActivity with request 1; onActivityResult closes the
     * screen if that returns result 0.
     */
    @Override
    public int getLayoutId() {
        app = super.app;
        miniFile = app.getMIniFile();

        if (miniFile.getInt("SmsSwitch", "switch", 0) == 1) {

            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }

        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void initData() {
        initBrokers();
        initAccountTypes();

        titleView.setText(R.string.ql_gp_trade_login);

        String savedAccount = app.spUtils.getString("account_gp");

        if (!TextUtils.isEmpty(savedAccount)) {
            zjzhAccount = savedAccount;
            accountInput.setText(AccountCrypto.mask(savedAccount));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }

        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        String progressTime = app.spUtils.getString("ProgressTimeGP_progress");

        if (!TextUtils.isEmpty(progressTime)) {
            minuteView.setText(progressTime + "分钟");
            app.ProgressTimeGP = progressTime;
        } else {
            minuteView.setText(app.ProgressTimeGP + "分钟");
        }
        // The saved selected address narrows the login list to that one server when it matches an
        // entry.
        List<String> savedAddress = app.spUtils.getStringList("addr_trade_gp");
        String currentAddress = app.spUtils.getString("select_addr_trade_gp");
        addressList = filterAddresses(savedAddress, currentAddress);
    }

    @Override
    public void initViews() {

        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);

        authCodeMode = miniFile.getInt("LoginAuthCode", "authcode", 0);

        titleView = rootView.findViewById(R.id.tv_title);
        backView = rootView.findViewById(R.id.tv_back);
        brokerNameView = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountInput = rootView.findViewById(R.id.et_user);
        passwordInput = rootView.findViewById(R.id.et_pwd);
        accountTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        loginOnLayout = rootView.findViewById(R.id.layout_logingp_on);
        minuteView = rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = rootView.findViewById(R.id.spinner_yyb);
        TextView yybText = rootView.findViewById(R.id.tv_yyb);
        yybLayout = rootView.findViewById(R.id.rl_yyb_code);
        yybArrowIcon = rootView.findViewById(R.id.iv_yyb2);
        accountIcon = rootView.findViewById(R.id.iv_user);
        authCodeInput = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearButton = rootView.findViewById(R.id.tv_clear);
        cacheStore = CacheStore.getInstance(getActivity());
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        authTypeButton = rootView.findViewById(R.id.bt_check);

        accountInput.addTextChangedListener(accountWatcher);

        bindClickListeners();
    }


    protected void bindClickListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginOnLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybArrowIcon.setOnClickListener(this);
        accountIcon.setOnClickListener(this);
        accountIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authTypeButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * Runs only when the app config's qsdm is 0. In that case a broker saved with a non-zero code
     * is restored; otherwise the user is asked to choose one.
     */
    public void initBrokers() {
        if (miniFile.getInt("login", "qsdm", -1) == 0) {
            if (app.spUtils.getInt("brokers_code") != 0) {//存在历史券商信息
                app.mBrokersInfo = new BrokersInfo();
                app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
                setBroker(app.mBrokersInfo);
            } else {
                brokerNameView.setText("请选择券商");
            }
            rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
            if (app.mBrokersInfo == null || !app.isTradeLogin) {
                rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }
        }
    }

    /**
     * Sends the change with the ZJZH and password from the last login reply. The reply comes to
     * netHandler as Packet.FN_MODIFY_PWD.
     */
    private void modifyPassword(String pwd, String newPwd, int pwdType) {
        app.mTradegpNet.setHandler(netHandler);
        ModfiyPwdBean pwdBean = new ModfiyPwdBean();
        pwdBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        pwdBean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        pwdBean.pwd = pwd;
        pwdBean.newPwd = newPwd;
        pwdBean.pwdType = pwdType;
        app.mTradegpNet.modifyPassword(pwdBean);
    }

    /**
     * Counts non-overlapping matches by repeated indexOf. The -2 start makes the first search
     * begin at 0. For example, "a|b|c" with "|" finds index 1, then 3, then -1, and returns 2.
     */
    private int countOccurrences(String str, String target) {
        int pos = -2;
        int result = 0;
        while (pos != -1) {
            if (pos == -2)
                pos = -1;
            pos = str.indexOf(target, pos + 1);
            if (pos != -1)
                result++;
        }
        return result;
    }

    /**
     * Rebuilds the trade client for the given servers and routes its replies to netHandler. A
     * disconnected client connects; a connected one sends the version packet right away. Both
     * paths report back through handleMessage, which sends the actual login.
     */
    private void loginWithAddresses(List<String> addresses) {
        addressDialogShowing = false;
        showProgress("登录中，请稍侯...");
        app.initGpTradeNet(addresses);
        TradeNetClient tradeNet = app.mTradegpNet;
        if (tradeNet == null) {
            showMessage("无股票交易连接地址");
            dismissProgress();
            return;
        }
        tradeNet.setHandler(netHandler);
        Logger.info(TAG, "是否断开连接：" + app.mTradegpNet.isConnected());
        if (!app.mTradegpNet.isConnected()) {
            app.mTradegpNet.connect();
        } else {
            app.mTradegpNet.sendVersion(Packet.VERSION, 5);
        }
    }

    /**
     * Codes 107 and 205 end the attempt with a message or the server-picker error dialog. Code 100
     * carries the login steps by arg1, and code 102 carries server error text. Failure paths
     * generate a new captcha.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 107:
                app.isGpLogin = false;
                dismissProgress();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 205:
                dismissProgress();
                if (DeviceUtils.isNetworkConnected(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 100:// 登录返回
                int function = msg.arg1;
                // arg1 0 starts the login request, reading the password and auth code again from
                // the inputs.
                if (function == 0) {
                    tradePassword = passwordInput.getText().toString().trim();
                    commandPassword = authCodeInput.getText().toString().trim();
                    loginAsync(account, tradePassword, accountType);
                } else if (function == 1) {
                    dismissProgress();
                    app.gpAccountInfo.mBasicInfo.safeType = safeType;
                    app.gpAccountInfo.mBasicInfo.accountType = accountType;
                    app.gpAccountInfo.mBasicInfo.PassWord = tradePassword;
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    app.spUtils.putString("ACCOUNT" + account, tradePassword);
                    if (app.gpSdxEnable) {
                        final String accountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", accountHint);
                            args.putString("dialog_button", getString(R.string.ql_ok));
                            final RiskInfoDialog riskInfoDialog = RiskInfoDialog.newInstance(args);
                            riskInfoDialog.setListener(new RiskInfoDialog.ConfirmListener() {
                                @Override
                                public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                                    riskInfoDialog.dismiss();
                                    checkRiskInfo();
                                }
                            });
                            riskInfoDialog.show(getFragmentManager(), "accounthint");
                            return;
                        } else {
                            checkRiskInfo();
                        }
                    } else {
                        proceedLogin();
                    }
                } else if (function == Packet.FN_MODIFY_PWD) { //认证口令修改成功
                    showMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    app.isGpLogin = true;
                    completeLogin();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                }
                break;
            case 102:
                if ((msg.obj instanceof String)) {
                    String strInfo = (String) msg.obj;
                    // Only for broker config code 34: a machine-binding message makes the client
                    // switch safeType to 1 and send the login again, without closing the progress.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34) {
                        if (strInfo.contains("您的账户已做过机器绑定")) {
                            Logger.log("您的账户已做过机器绑定");
                            safeType = 1;
                            loginAsync(account, tradePassword, accountType);
                            return;
                        }
                    }
                    dismissProgress();
                    if (strInfo.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else if (errorDialog == null || !errorDialog.isShowing()) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * Preselects the item whose code equals safeType; with duplicate codes the last one wins. The
     * listener's code argument is used as the position into items. The picked code is persisted
     * and the captcha or password-style input is switched to match.
     */
    private void showAuthTypeDialog(final SparseArray<OptionItem> items) {
        String[] itemNames = new String[items.size()];
        int defaultSelection = 0;

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == safeType) {
                defaultSelection = i;
            }
            itemNames[i] = items.get(i).label;
        }
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(itemNames, defaultSelection, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String label, int code) {
                app.spUtils.putInt("auth_code_gp", items.get(code).code);
                safeType = items.get(code).code;
                if (items.get(code).code == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                authTypeButton.setText(label);
            }
        });
        dialog.show();
    }

    /**
     * Preselects the current accountType and, on pick, persists and applies the code at the chosen
     * position. The account label is updated the same way as in initAccountTypes.
     */
    private void showAccountTypeDialog(final SparseArray<OptionItem> items) {
        String[] itemNames = new String[items.size()];
        int defaultSelection = 0;

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == accountType) {
                defaultSelection = i;
            }
            itemNames[i] = items.get(i).label;
        }

        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(itemNames, defaultSelection, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String label, int code) {
            app.spUtils.putInt("account_type_gp", items.get(code).code);
            accountType = items.get(code).code;
            if (items.get(code).code == 7) {
                accountTypeView.setText("账户类型(客户号)");
            } else {
                accountTypeView.setText("账户类型(资金账号)");
            }
            }
        });
        dialog.show();
    }

    /**
     * 子线程进行网络登录
     */
    public void loginAsync(final String account, final String tradePassword, final int type) {
        loginMac = DeviceUtils.getMacAddress(getActivity());
        loginSafePwd = authCodeInput.getText().toString().trim();
        AsyncRunner.execute(new AsyncRunner.TaskCallback() {
            @Override
            public void run() {
                String ip = DeviceUtils.getIpAddress();
                sendLoginRequest(account, tradePassword, type, ip);
            }
        });
    }

    /**
     * Sends the risk mark through the same client, with replies routed to netHandler.
     */
    private void sendMark(MarkBean markBean) {
        app.mTradegpNet.setHandler(netHandler);
        TradeMarkSender.send(app.mTradegpNet, markBean);
    }

    /**
     * Sends the user's mutual confirmation value with the ZJZH and password from the login reply.
     */
    private void sendMutualValue(String mutualValue) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdxInfo = new SdxInfo();
        AccountInfo.BasicInfo baseInfo = app.gpAccountInfo.mBasicInfo;
        sdxInfo.zjzh = baseInfo.ZJZH;
        sdxInfo.tradePwd = baseInfo.PassWord;
        sdxInfo.mutualValue = mutualValue;
        app.mTradegpNet.sendMutualValue(sdxInfo);
    }

    /**
     * Does nothing while the server picker is open. Otherwise it replaces any visible error dialog
     * with a new one whose OK button opens the server picker. Dialog failures are only logged.
     */
    private void showErrorDialog(String msg) {
        if (addressDialogShowing) {
            return;
        }
        try {
            if ((errorDialog != null) && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(context, msg, "提示", null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressSelect();
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            Logger.log(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Shows the concatenated letter contents for confirmation, or continues the login if both are
     * empty. Confirming sends the risk mark with newlines removed and then the mutual value. If
     * either send throws, it shows a failure message and does not log in.
     */
    private void showMutualDialog(final String value) {
        String LetterContentOne = app.gpAccountInfo.mBasicInfo.LetterContentOne;
        String LetterContentTwo = app.gpAccountInfo.mBasicInfo.LetterContentTwo;
        Bundle args = new Bundle();
        String mutualInfo = LetterContentOne + LetterContentTwo;
        if (TextUtils.isEmpty(mutualInfo)) {
            proceedLogin();
        } else {
            args.putString("dialog_title", getString(R.string.lianxun_txt_confirm_title));
            args.putString("dialog_content", mutualInfo);
            args.putString("dialog_button", "5,确认|");
            final RiskInfoDialog dialog = RiskInfoDialog.newInstance(args);
            dialog.setListener(new RiskInfoDialog.ConfirmListener() {
                @Override
                public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                    try {
                        String riskMark = app.gpAccountInfo.mBasicInfo.RiskMark;
                        String riskMarkLine = riskMark.replace("\r", "").replace("\n", "");
                        MarkBean markBean = new MarkBean();
                        markBean.mutualValue = "y";
                        markBean.riskMark = riskMarkLine;
                        markBean.elecSign = "1";
                        markBean.account = app.gpAccountInfo.mBasicInfo.ZJZH;
                        markBean.password = app.gpAccountInfo.mBasicInfo.PassWord;
                        sendMark(markBean);
                        sendMutualValue(value);
                    } catch (Exception e) {
                        e.printStackTrace();
                        refreshAuthCode();
                        dialog.dismiss();
                        showMessage("确认信息发送失败，请重新登录");
                        return;
                    }
                    refreshAuthCode();
                    proceedLogin();
                    dialog.dismiss();
                }
            });
            dialog.show(getFragmentManager(), "");
        }
    }

    /**
     * Fills the request from the arguments, the stored phone, the device identifiers in app and
     * the current yyb code. The auth code goes in safePwd only when safeType is 4. The serialized
     * request is also stored under "gplogin_info".
     */
    private void sendLoginRequest(String account, String tradePassword, int type, String ip) {
        app.mTradegpNet.setHandler(netHandler);
        TradeLoginBean loginBean = new TradeLoginBean();
        loginBean.type = type;
        loginBean.att = 0;
        loginBean.market = 0;
        loginBean.account = account;
        loginBean.tradePwd = tradePassword;
        loginBean.phone = app.spUtils.getString("phone");
        loginBean.ip = ip;
        loginBean.mac = loginMac;
        loginBean.imei = app.IMEI;
        loginBean.imsi = app.IMSI;
        loginBean.iccid = app.ICCID;
        loginBean.lineNumber = app.LINENUMBER;
        loginBean.version = "V5.6.0.50(20201203)";
        loginBean.code_yyb = app.yybCode;
        loginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (safeType == 4) {
            loginBean.safeType = safeType;
            loginBean.safePwd = loginSafePwd;
        } else {
            loginBean.safeType = safeType;
            loginBean.safePwd = "";
        }
        loginBean.fileVersion = app.fileVersion;
        app.mTradegpNet.login(loginBean, 5);
        app.spUtils.putString("gplogin_info", gson.toJson(loginBean));
    }

    /**
     * Applies a broker: shows its name and the mipmap "appicon_<qsdm>", or the default login icon
     * when there is none. It gathers that broker's server addresses and saves them as
     * "addr_trade_gp". It then reloads the trade config and rebuilds the account and auth types
     * from it.
     */
    private void setBroker(BrokersInfo brokersInfo) {
        brokerNameView.setText(brokersInfo.qsName);

        app.mBrokersInfo = brokersInfo;
        String imgName = "appicon_" + brokersInfo.qsdm;
        int id = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        Logger.info(TAG, "imgId:" + id);
        if (id == 0) {
            id = R.mipmap.login_icon;
        }

        brokerIcon.setImageResource(id);

        List<String> qsAddrList = new ArrayList<>();
        // The set removes addresses listed in both the saved list and brokers.cfg, but it does not
        // keep their order.
        Set<String> qsAddrs = new HashSet<>();
        String custAddr = app.spUtils.getString("addr_list");

        if (!TextUtils.isEmpty(custAddr)) {
            Logger.info(TAG, "serverAddrList=" + custAddr);
            // Entries are read as keys addr1..addrN, where N is the number of '|' in the list.
            // Reading stops at the first empty key. Matching entries contain the broker name but
            // not the excluded marker, and only the part before their first '|' is kept.
            int count = countOccurrences(custAddr, "|");

            for (int i = 1; i <= count; i++) {
                String serverAddr = StringUtils.getValue(custAddr, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serverAddr)) {
                    break;
                }
                if (serverAddr.contains(brokersInfo.qsName) && !serverAddr.contains("期权")) {
                    Logger.info(TAG, "serveraddr:" + serverAddr);
                    qsAddrs.add(serverAddr.split("\\|")[0]);
                }
            }
        }

        IniFile brokersIni = new IniFile();
        brokersIni.load(brokersIni.readFile(context, "brokers.cfg"));
        String localAddrList = brokersIni.getString("addr_list", "add", "");
        Logger.info(TAG, "addrList=" + localAddrList);
        int count2 = countOccurrences(localAddrList, "|");

        for (int j = 1; j <= count2; j++) {
            String addr2 = StringUtils.getValue(localAddrList, "addr" + j, '=', ',');
            if (TextUtils.isEmpty(addr2)) {
                break;
            }
            if (addr2.contains(brokersInfo.qsName) && !addr2.contains("期权")) {
                Logger.info(TAG, "localaddr:" + addr2);
                qsAddrs.add(addr2.split("\\|")[0]);
            }
        }
        qsAddrList.addAll(qsAddrs);
        for (String address : qsAddrList) {
            Logger.info(TAG, "Final addr--->" + address);
        }
        app.spUtils.putList(qsAddrList, "addr_trade_gp");
        // Narrows the new list to the previously selected server when it is still present.
        addressList = filterAddresses(qsAddrList, app.spUtils.getString("select_addr_trade_gp"));
        // 选完券商后读取配置文件
        Logger.info(TAG, "读取配置文件:" + "trade_server" + brokersInfo.qsdm + ".ini");
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        initAccountTypes();
    }

    /**
     * Gives the yyb spinner a row per department slot, showing the text before the first comma. A
     * null slot shows as an empty row. getItem returns the position, not the entry.
     */
    private class DepartmentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return departmentList == null ? 0 : departmentList.length;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final DepartmentHolder holder;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, viewGroup,
                        false);
                holder = new DepartmentHolder();
                holder.text = view.findViewById(R.id.tv_text);
                view.setTag(holder);
            } else {
                holder = (DepartmentHolder) view.getTag();
            }
            String yyb = departmentList[i] == null ? "" : departmentList[i];
            String[] yybArray = yyb.split(",");
            holder.text.setText(yybArray[0] + "");
            return view;
        }

        public final class DepartmentHolder {
            public TextView text;
        }

    }

    /**
     * Returns a one-element list with the first address containing target, or the given list
     * itself when target is empty or nothing matches. For example, ["a:1", "b:2"] with target "b"
     * gives ["b:2"].
     */
    private List<String> filterAddresses(List<String> addresses, String target) {
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(target)) {
            for (String address : addresses) {
                if (address.contains(target)) {
                    result.add(address);
                    break;
                }
            }
        }
        return result.size() == 0 ? addresses : result;
    }


}
