/*
 * Runs the stock trade login screen. It reads account-type and security-option lists from the
 * trade configuration, restores the last account, broker and server list from preferences, and
 * checks the inputs when the login button is pressed. Replies from the shared trade network client
 * come back through handleMessage. There a 100 message with arg1 0 sends the login request, and
 * arg1 1 stores the credentials, then goes through optional hint and risk dialogs before
 * goToLogin. goToLogin either forces a command-password change or finishes through onLoginSuccess.
 * Most state lives on the shared QlMobileApp instance, and getLayoutId assigns app and miniFile,
 * which initViews and initData then read.
 */
package com.sellalia.ui.zhongshan.login;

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
import net.alvotec.TradeNetClient;

import com.google.gson.Gson;
import com.mszq.sjqqb.R;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.Account;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.BrokersEvent;
import com.sellalia.common.bean.BrokersInfo;
import com.sellalia.common.bean.ModfiyPwdBean;
import com.sellalia.common.bean.Shares;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.view.AddressPickerDialog;
import com.sellalia.common.view.RiskInfoDialog;
import com.sellalia.common.view.ProgressPopup;
import com.sellalia.common.view.OptionDialog;
import com.sellalia.login.LoginEvent;
import com.sellalia.login.TradeLoginFragment;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// 股票交易登录
public class LoginGpFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Tagged with TradeLoginFragment's simple name, so log lines from this screen carry that
     * class's name rather than this one's.
     */
    private static final String TAG = TradeLoginFragment.class.getSimpleName();

    private RelativeLayout yybLayout;
    private Spinner yybSpinner;
    protected IniFile zhongtaiIni;
    /**
     * Static, so it is shared by every instance of this fragment; initBusinessSpinner fills it
     * with "name,code" strings, and a slot stays null when its config line is empty.
     */
    private static String[] yybNames = null;

    private ImageView userButton;
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    private RelativeLayout authCodeLayout;
    /**
     * Text of the captcha currently drawn in authCodeIcon; checkAuthCode compares the user's input
     * against it, and refreshAuthCode replaces it after each failure.
     */
    private String authCode;
    private Button authCheckButton;

    /**
     * Codes taken from the configured option lists; authType 0 means the local captcha, and
     * authType 4 is the only value for which sendLoginRequest sends the typed safe password.
     */
    private int accountType;
    private int authType;
    /**
     * Captured on the UI thread in startTradeLogin, so the background task in sendLoginRequest
     * never reads views.
     */
    private String loginMac;
    private String loginSafePwd;
    private String password;
    /**
     * Holds the command password read from the auth field, or the new one typed in modfiyPwd,
     * until handleMessage copies it into the account info.
     */
    private String commandPwd;

    private TextView clearButton;
    private TextView brokerNameView;
    private ImageView brokerIcon;
    private QlMobileApp app;
    private List<String> addressList;
    private DialogUtils dialogUtils;
    private boolean addressDialogShowing;
    private TextView titleView;
    private TextView backView;
    private EditText accountEdit;
    private EditText passwordEdit;
    private TextView accountTypeView;
    private Button loginButton;
    private LinearLayout loginLayout;
    private TextView minuteView;
    private ImageView yybIcon;
    public CacheStore accountStore;
    public Gson gson = new Gson();
    ProgressPopup popupMinute;
    /**
     * Unmasked account number kept beside the masked text shown in accountEdit; onClick passes
     * both to AccountCrypto.unmask to rebuild tradeAccount.
     */
    private String accountNo;
    /**
     * Account actually sent at login and used as the key when the history slots are rewritten in
     * updateGpAccountList.
     */
    private String tradeAccount;
    private YybAdapter yybAdapter = null;


    /**
     * Set to 1 only when the trade config asks for a business-office spinner; saveBusinessCode
     * persists businessCode only in that case.
     */
    private int businessFlag = -1;//营业部开关
    private String yybSelected = "";
    /**
     * Spinner position, not an office code; saved as Busines_Code and fed back into setSelection
     * on the next start.
     */
    private int businessCode = -1; //营业部
    /**
     * Read from miniFile in initViews; only the value 1 shows the captcha row and makes
     * checkAuthCode enforce a match.
     */
    private int authCodeMode = -1;

    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    private IniFile tradeCfg = null;
    /**
     * Keyed by list index 0..n-1 in config order, so the loops that call get(i) walk the options
     * in the order the config lists them.
     */
    private SparseArray<AuthOption> accountTypes = new SparseArray<>();
    private SparseArray<AuthOption> authTypes = new SparseArray<>();

    //验证码
    private void refreshAuthCode() {
        // Generates a new four-character code and draws it; each call invalidates the previous
        // code.
        authCode = captchaGenerator.createCode(4);
        authCodeIcon.setBackgroundDrawable(captchaGenerator.createDrawable(authCode));
        captchaGenerator.createDrawable(authCode).getBitmap().recycle();
        // In a debug build with the captcha option selected the field is prefilled with the
        // answer; in a release build it is always cleared.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeEdit.setText(authCode);
            }

        } else {
            authCodeEdit.setText("");
        }
    }

    //清除按钮
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button is visible only while the account field holds text, so it hides
            // itself once tv_clear empties the field.
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };
    //选择券商
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the broker row opens the broker list; the chosen broker comes back through the
            // BrokersEvent handled in onEvent.
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Supplies the saved spinner position from Busines_Code to initBusinessSpinner so the previous
     * office is selected again.
     */
    private int getBusinessCode() {
        if (!TextUtils.isEmpty("" + app.spUtils.getInt("Busines_Code"))) {
            return app.spUtils.getInt("Busines_Code");
        } else {
            return 0;
        }
    }


    /**
     * A loginType of "1" from the server means the command password has to be changed first, so
     * completion waits for the modify-password reply; any other value finishes the login at once.
     */
    private void goToLogin() {
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
            showModifyPwdDialog();
        } else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }


    /**
     * One entry of a '|' separated config list: the label shown in dialogs and the numeric code
     * that is saved and sent.
     */
    private static class AuthOption {
        public int code;
        public String label = "";
    }


    /**
     * Splits the "账号类型" and "安全方式" strings on '|' and parses each part as comma fields. Account
     * entries take their code from field 2, and security entries take theirs from field 3. Because
     * splitting an empty string yields one empty element, accountTypes always gets at least one
     * entry, so get(0) below does not return null.
     */
    private void initAccountTypes() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        String accountText = tradeCfg.getString("login", "账号类型", "");
        String authText = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");

        String[] accountParts = accountText.split("\\|");
        accountTypes.clear();
        if (accountParts.length > 0) {
            for (int i = 0; i < accountParts.length; i++) {
                AuthOption option = new AuthOption();
                option.label = StringUtils.getField(accountParts[i], 1, ',');
                option.code = StringUtils.getIntField(accountParts[i], 2, ',');
                StringUtils.getIntField(accountParts[i], 3, ',');
                accountTypes.put(i, option);
            }
        }

        // The saved preference wins; -1 means nothing was saved, so the first configured code is
        // used. Code 7 gets the customer-number label, and every other code gets the fund-account
        // label.
        int savedAccountType = app.spUtils.getInt("account_type_gp", -1);
        if (savedAccountType == -1) {
            savedAccountType = accountTypes.get(0).code;
        }

        if (savedAccountType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }

        accountType = savedAccountType;
        String[] authParts = authText.split("\\|");
        authTypes.clear();
        if (accountParts.length > 0) {
            for (int i = 0; i < authParts.length; i++) {
                AuthOption option = new AuthOption();
                option.label = StringUtils.getField(authParts[i], 1, ',');
                option.code = StringUtils.getIntField(authParts[i], 3, ',');
                StringUtils.getIntField(authParts[i], 2, ',');
                authTypes.put(i, option);
            }
        }

        // Must follow the filling of authTypes, because updateAuthCodeView reads it;
        // initBusinessSpinner then applies the same tradeCfg to the office spinner.
        updateAuthCodeView();

        initBusinessSpinner();
    }

    /**
     * Slots GP_Account0..COUNTGP are scanned, and the first one whose accName equals tradeAccount
     * is removed; saveGpAccountInfo then appends the account under a new slot. Example: COUNTGP 3
     * with the account in slot 2 removes slot 2 and writes GP_Account4, and 4 is stored. Slots can
     * therefore have gaps, which the null check skips.
     */
    private void updateGpAccountList() {
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.load(gson, accountStore, "GP_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.load(gson, accountStore, "GP_Account" + i).accName, tradeAccount)) {
                    AccountStore.remove(accountStore, "GP_Account" + i);
                    break;
                }
            }
        }
        saveGpAccountInfo();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * Does nothing when no security option is configured. With a single option, code 0 shows the
     * captcha image and hides the selector button. Any other code hides the image, shows the
     * button with the option's label and switches to a numeric password field. With several
     * options, the button shows the label of the saved code, and the saved code alone decides
     * which input mode is used.
     */
    private void updateAuthCodeView() {
        if (authTypes.size() > 0) {
            int savedAuthType = app.spUtils.getInt("auth_code_gp", -1);
            if (savedAuthType == -1) {
                savedAuthType = authTypes.get(0).code;
            }

            if (authTypes.size() == 1) {
                if (authTypes.get(0).code == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCheckButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    authCheckButton.setText(authTypes.get(0).label);
                }
            } else {
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == savedAuthType) {
                        authCheckButton.setText(authTypes.get(i).label);
                        break;
                    }
                }

                if (savedAuthType == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            authType = savedAuthType;
        }
    }
    /**
     * 保存营业部
     */
    private void saveBusinessCode() {
        //是否使用营业部
        if (businessFlag == 1) {
            //营业部
            app.spUtils.putInt("Busines_Code", businessCode);
        }
    }
    /**
     * Increments COUNTGP first, so the new slot index is one past the highest used. It relies on
     * app.gpAccountInfo, which a successful login has filled, to list one Shares entry per
     * gdzhList item.
     */
    private void saveGpAccountInfo() {
        app.COUNTGP++;
        Account account = new Account();
        account.accName = tradeAccount;
        account.accPwd = password;
        for (AccountInfo.StockHolderInfo value : app.gpAccountInfo.gdzhList) {
            Shares shares = new Shares();
            shares.shaName = value.gdzh;
            account.lst.add(shares);
        }

        AccountStore.save(account, gson, accountStore, "GP_Account" + app.COUNTGP);
    }
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Pattern with 24-hour time; the formatted string is stored under login_time_gp.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String str = formatter.format(curDate);
        Logger.log("当前时间：" + str);
        app.spUtils.putString("login_time_gp", "" + str);
    }

    /**
     * When the login section's "是否需要设置营业部" equals "yes", DepAccount gives the count N and keys
     * dep1..depN are read into indexes 0..N-1. Example: DepAccount 2 reads dep1 into slot 0 and
     * dep2 into slot 1, each stored as field 1 plus "," plus the integer from field 3.
     */
    private void initBusinessSpinner() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        //是否开启营业部
        if (TextUtils.equals(tradeCfg.getString("login", "是否需要设置营业部", "no"), "yes")) {
            businessFlag = 1;
        } else {
            businessFlag = -1;
        }
        if (businessFlag == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            zhongtaiIni = app.getTradZtMIniFile();
            int depCount = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            yybNames = new String[depCount];
            for (int i = 0; i < depCount; i++) {
                String keyString = "dep" + (i + 1);
                String depInfo = zhongtaiIni.getString("trade_zhongtai", keyString, "");
                if (depInfo.length() > 0) {
                    String depart = StringUtils.getField(depInfo, 1, ',');
                    int code = StringUtils.getIntField(depInfo, 3, ',');
                    yybNames[i] = depart + "," + code;
                }
            }
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A null slot came from an empty config line; it is ignored so the split below
                    // cannot fail and the earlier selection stays in force.
                    if (yybNames[position] == null) {
                        return;
                    }
                    // The part after the comma becomes app.yybCode, which sendLoginRequest sends
                    // as code_yyb.
                    yybSelected = yybNames[position];
                    businessCode = position;
                    //营业部代码
                    app.yybCode = yybSelected.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the saved position so the selection listener can fill yybCode again without
            // user action.
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing unless at least one address is saved. The flag set here keeps showErrorDialog
     * from stacking a dialog over the picker; onPick and connectTrade clear it.
     */
    private void showAddressDialog() {
        List<String> addresses = app.spUtils.getStringList("addr_trade_gp");
        String selectedAddr = app.mConnectAddress.gpAddress;
        if (addresses != null && addresses.size() >= 1) {
            int currentIndex = 0;
            int count = 0;
            List<String> showAddrs = new ArrayList<>();
            for (String a : addresses) {
                String addr = a;
                if (TextUtils.equals(a, selectedAddr)) {
                    // The marker is added only to the display copy; onPick connects with the raw
                    // entry from addresses, so the suffix never reaches the network layer.
                    addr += " (当前连接服务器)";
                    currentIndex = count;
                }
                showAddrs.add(addr);
                count++;
            }

            addressDialogShowing = true;
            AddressPickerDialog dialog = new AddressPickerDialog(context);
            dialog.setTitle("选择交易服务器");
            dialog.setItems(showAddrs, currentIndex, new AddressPickerDialog.AddressPickListener() {
                @Override
                public void onPick(String address, int position) {
                    List<String> tmpLst = new ArrayList<>();
                    tmpLst.add(addresses.get(position));
                    Logger.log("address==选择==>" + tmpLst.get(0));
                    // Connects with a one-element list, so only the picked server is tried.
                    connectTrade(tmpLst);
                    addressDialogShowing = false;
                }
            });
            dialog.show();
        }
    }

    /**
     * Pressing the dialog option runs modfiyPwd on the inflated view; the dialog's three fields
     * are read there by id.
     */
    private void showModifyPwdDialog() {
        final View dialogView = LayoutInflater.from(context)
                .inflate(R.layout.ql_dialog_command_pwd, null);
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setTitle("修改口令");
        dialog.setCustomView(dialogView, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String optionText, int optionCode) {
                modfiyPwd(dialogView);
            }
        });
        dialog.show();
    }

    /**
     * The steps run in this order: the account is stored, the history slots are rewritten (which
     * needs gpAccountInfo), LoginEvent(2, 3) is posted, and the heartbeat starts on a new thread.
     * The login time and office are then saved, and finally the host activity is finished.
     */
    private void onLoginSuccess() {
        app.isGpLogin = true;
        app.spUtils.putString("account_gp", tradeAccount);
        updateGpAccountList();
        EventBus.getDefault().post(new LoginEvent(2, 3));
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradegpNet.startHeartbeat();
                Logger.debug(TAG, "run: 开始发送心跳");
            }
        }).start();
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }

    /**
     * Without RiskInfo the login continues directly. Otherwise the dialog shows it with MutualInfo
     * as button text. Result codes 1 and 2 continue the login, and codes 3 and 4 open QQBIniURL.
     * Any other code only closes the dialog, and the login is left unfinished.
     */
    private void checkRiskInfo() {
        String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            final RiskInfoDialog dialog = RiskInfoDialog.newInstance(bundle);
            dialog.setListener(new RiskInfoDialog.ConfirmListener() {
                @Override
                public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                    dialog.dismiss();
                    if ("1".equals(result.code) || "2".equals(result.code)) {
                        goToLogin();
                    } else if ("3".equals(result.code) || "4".equals(result.code)) {
                        String mutualInfoUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(mutualInfoUrl)) {
                            // A value starting with http or https opens as a VIEW intent. Any
                            // other value is a comma list whose second field starts with a
                            // protocol index. Example: "x,3abc" gives "3", which is passed to
                            // RiskCheckActivity under request code 101.
                            if (mutualInfoUrl.toLowerCase().startsWith("http") || mutualInfoUrl.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri contentUrl = Uri.parse(mutualInfoUrl);
                                intent.setData(contentUrl);
                                startActivity(intent);
                            } else {
                                String[] splits = mutualInfoUrl.split(",");
                                // Needs at least one comma and a non-empty second field; the try
                                // block wraps only the activity start.
                                String protocalIndex = splits[1].substring(0, 1);
                                Logger.debug(TAG, "mutualInfoClick: " + protocalIndex);
                                try {
                                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle params = new Bundle();
                                    params.putString("protical_index", protocalIndex);
                                    params.putInt("from_where", 2);
                                    intent.putExtras(params);
                                    getActivity().startActivityForResult(intent, 101);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            goToLogin();
        }
    }


    /**
     * Only the local captcha (authType 0) with authCodeMode 1 is checked; every other combination
     * passes. The comparison is exact and case-sensitive, and a mismatch draws a new code, so the
     * user must type the new one.
     */
    private boolean checkAuthCode() {
        if (authType != 0) {
            return true;
        }

        String authCodeInput = authCodeEdit.getText().toString().trim();
        if (authCodeMode != 1) {
            return true;
        }

        if (authCodeInput.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        }

        if (!authCode.equals(authCodeInput)) {
            showMessage("验证码不正确!");
            refreshAuthCode();
            return false;
        }

        return true;
    }


    /**
     * Each trimmed field must be non-empty, and the new and confirm values must match. The new
     * value is kept in commandPwd, so the FN_MODIFY_PWD reply can store it, and it is sent with
     * password type 4.
     */
    public void modfiyPwd(View modifyPwdView) {
        EditText oldPwdEdit = (EditText) modifyPwdView.findViewById(R.id.et_pwd);
        EditText newPwdEdit = (EditText) modifyPwdView.findViewById(R.id.et_newPwd);
        EditText confirmPwdEdit = (EditText) modifyPwdView.findViewById(R.id.et_confirmPwd);

        String oldPwdText = oldPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwdText)) {
            showMessage("请输入原密码");
            return;
        }

        String newPwdText = newPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newPwdText)) {
            showMessage("请输入新密码");
            return;
        }

        String confirmPwdText = confirmPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwdText)) {
            showMessage("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPwdText, confirmPwdText)) {
            showMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newPwdText;
        modifyPassword(oldPwdText, newPwdText, 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        // Request 1 is the AuthCodeActivity opened in getLayoutId, and result code 0 equals
        // Activity.RESULT_CANCELED. Leaving that screen without a result therefore posts
        // LoginEvent(0, 0) and closes the login.
        if (requestCode == 1 && resultCode == 0) {
            EventBus.getDefault().post(new LoginEvent(0, 0));
            getActivity().finish();
        } else if (resultCode == AccountManageActivity.RESULT_ACCOUNT) {
            accountNo = data.getStringExtra("account_gp_zjzh");
            accountEdit.setText(AccountCrypto.mask(data.getStringExtra("account_gp_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        } else if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            goToLogin();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // 交易登陆
        if (id == R.id.btn_login_trade) {
            // Checks run in order: network, account, password, then captcha. Any failure shows a
            // message and stops before a connection is made.
            String sAccount = accountEdit.getText().toString().trim();
            password = passwordEdit.getText().toString().trim();

            if (!DeviceUtils.isNetworkConnected(context)) {
                showMessage("请检查网络是否连接!");
                return;
            }

            if (TextUtils.isEmpty(sAccount)) {
                showMessage("输入账户不能为空！");
                return;
            }
            tradeAccount = AccountCrypto.unmask(sAccount, accountNo);
            if (TextUtils.isEmpty(password)) {
                showMessage("输入密码不能为空！");
                return;
            }

            if (!checkAuthCode()) {
                return;
            }
            // When READ_PHONE_STATE is missing, the connection is deferred to
            // onRequestPermissionsResult under request 122. That method connects whether
            // permission is granted or refused.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Logger.info(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.info(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceUtils.getImei(getActivity());
                app.IMSI = DeviceUtils.getImsi(getActivity());
                app.ICCID = DeviceUtils.getIccid(getActivity());
                app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                connectTrade(addressList);
            }
        } else if (id == R.id.layout_logingp_on) {
            // The picked minute value is shown with "分钟" and saved both in ProgressTimeGP_progress
            // and app.ProgressTimeGP; initData reads the preference back on the next start.
            popupMinute = new ProgressPopup(getActivity(), 1);
            popupMinute.setAnimationStyle(R.style.PopupAnimation);
            if (popupMinute.isShowing()) {
                popupMinute.dismiss();
            } else {
                popupMinute.showAtLocation(loginLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupMinute.isShowing();
                popupMinute.setMinuteSelectListener(new ProgressPopup.MinuteSelectListener() {
                    @Override
                    public void onMinuteSelected(String str) {
                        minuteView.setText(str + "分钟");
                        app.spUtils.putString("ProgressTimeGP_progress", str);
                        app.ProgressTimeGP = str;
                    }

                });
            }
        } else if (id == R.id.iv_yyb2) {
            yybSpinner.performClick();
        } else if (id == R.id.iv_user) {
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 2);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            // Opening a chooser only makes sense with at least two configured options; a single
            // option was already applied in initAccountTypes.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {
            // Same rule for security options; with one option the button only shows its label.
            if (authTypes.size() <= 1) {
                return;
            }
            showAuthTypeDialog(authTypes);
        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    /**
     * Runs on the main thread. A broker-less event is ignored. showBrokerInfo rebuilds the server
     * list and configuration, and the code and name are saved so initBrokerInfo can restore them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        final BrokersInfo brokersinfo = event.getBrokers();
        if (brokersinfo == null) {
            return;
        }
        showBrokerInfo(brokersinfo);
        app.spUtils.putInt("brokers_code", brokersinfo.qsdm);
        app.spUtils.putString("brokers_name", brokersinfo.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    app.ICCID = DeviceUtils.getIccid(getActivity());
                    app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                    connectTrade(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTrade(addressList);
                }
                return;
            }
        }
    }

    @Override
    public int getLayoutId() {
        app = super.app;
        miniFile = app.getMIniFile();
        if ((miniFile.getInt("SmsSwitch", "switch", 0) == 1)
                && (TextUtils.isEmpty(app.spUtils.getString("phone")))) {
            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }

        return R.layout.ql_activity_login_gp;
    }
    /**
     * 初始化控件
     *
     */
    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeMode = miniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        backView = (TextView) rootView.findViewById(R.id.tv_back);
        brokerNameView = (TextView) rootView.findViewById(R.id.tv_qs);
        brokerIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        accountEdit = (EditText) rootView.findViewById(R.id.et_user);
        passwordEdit = (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeView = (TextView) rootView.findViewById(R.id.tv_type);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
        loginLayout = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        minuteView = (TextView) rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        TextView yybView = (TextView) rootView.findViewById(R.id.tv_yyb);
        //营业部布局
        yybLayout = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);
        yybIcon = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        userButton = (ImageView) rootView.findViewById(R.id.iv_user);//历史账号
        authCodeEdit = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeIcon = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        clearButton = (TextView) rootView.findViewById(R.id.tv_clear);
        accountStore = CacheStore.getInstance(getActivity());
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        authCheckButton = (Button) rootView.findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(accountWatcher);
        bindClickListeners();

    }
    /**
     * Acts only when miniFile's login qsdm is 0. It restores the last broker through
     * showBrokerInfo, which also reloads addresses and options. The broker row is clickable only
     * while no broker is loaded or app.isTradeLogin is false.
     */
    public void initBrokerInfo() {
        if (miniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        // 显示上次登陆的券商
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            showBrokerInfo(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        if ((app.mBrokersInfo == null) || (!app.isTradeLogin)) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * 绑定监听事件
     *
     */
    protected void bindClickListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userButton.setOnClickListener(this);
        userButton.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }


    /**
     * Clears the picker flag, shows progress and builds the client from the given list; a null
     * client means there was no usable address. The handler is set before connect or sendVersion,
     * so replies reach handleMessage. An already connected client skips connect and sends the
     * version packet at once.
     */
    private void connectTrade(List<String> addrLst) {
        addressDialogShowing = false;
        showProgress("登录中，请稍侯...");
        app.initGpTradeNet(addrLst);
        TradeNetClient mTradeNet = app.mTradegpNet;
        if (mTradeNet == null) {
            showMessage("无股票交易连接地址");
            dismissProgress();
            return;
        }

        mTradeNet.setHandler(netHandler);
        Logger.info(TAG, "是否断开连接：" + app.mTradegpNet.isConnected());
        if (!app.mTradegpNet.isConnected()) {
            app.mTradegpNet.connect();
        } else {
            app.mTradegpNet.sendVersion(Packet.VERSION, 5);
        }
    }

    /**
     * Suppressed while the server picker is open, and any visible instance is replaced. OK opens
     * the server picker so the user can retry against another address. Exceptions are only logged.
     */
    private void showErrorDialog(String message) {
        if (addressDialogShowing) {
            return;
        }

        try {
            if ((dialogUtils != null) && (dialogUtils.isShowing())) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }

            dialogUtils = new DialogUtils(context, message, "提示", null, true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showAddressDialog();
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            Logger.log(TAG + "--->DialogShow:" + e.toString());
        }
    }


    @Override
    public void initData() {
        initBrokerInfo();
        initAccountTypes();
        titleView.setText(R.string.ql_gp_trade_login);
        //账号
        String account = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(account)) {
            accountNo = account;
            accountEdit.setText(AccountCrypto.mask(account));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        String progressTimeText = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progressTimeText)) {
            minuteView.setText(progressTimeText + "分钟");
            app.ProgressTimeGP = progressTimeText;
        } else {
            minuteView.setText(app.ProgressTimeGP + "分钟");
        }
        List<String> saved = app.spUtils.getStringList("addr_trade_gp");
        String selected = app.spUtils.getString("select_addr_trade_gp");
        addressList = filterAddresses(saved, selected);
    }

    /**
     * Uses ZJZH and the PassWord stored by the arg1 1 branch of handleMessage, so it only works
     * after the server has accepted the login.
     */
    private void modifyPassword(String oldPwd, String newPwd, int pwdType) {
        app.mTradegpNet.setHandler(netHandler);
        ModfiyPwdBean request = new ModfiyPwdBean();
        request.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        request.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        request.pwd = oldPwd;
        request.newPwd = newPwd;
        request.pwdType = pwdType;
        app.mTradegpNet.modifyPassword(request);
    }

    //计算Str中包含多少个subStr
    private int countSubstring(String str, String subStr) {
        int count = 0;
        int offset = -2;
        while (offset != -1) {
            offset = (offset == -2 ? -1 : offset) + 1;
            offset = str.indexOf(subStr, offset);
            if (offset != -1) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void handleMessage(Message msg) {
        // 100 carries login stages in arg1, 107 a failed connection, 102 a server error text and
        // 205 a connection error; every failure path draws a new captcha.
        switch (msg.what) {
            case 100:// 登陆结果
                if (msg.arg1 == 0) {
                    //获取值
                    password = passwordEdit.getText().toString().trim();
                    //认证口令
                    commandPwd = authCodeEdit.getText().toString().trim();
                    startTradeLogin(tradeAccount, password, accountType);
                } else if (msg.arg1 == 1) {
                    // Accepted login: security type, account type and passwords are stored on
                    // gpAccountInfo, and the password is also saved under "ACCOUNT" plus the
                    // account. With gpSdxEnable, a non-empty AccountHint is shown first and
                    // checkRiskInfo follows its confirmation.
                    dismissProgress();
                    app.gpAccountInfo.mBasicInfo.safeType = authType;
                    app.gpAccountInfo.mBasicInfo.accountType = accountType;
                    app.gpAccountInfo.mBasicInfo.PassWord = password;
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.spUtils.putString("ACCOUNT" + tradeAccount, password);
                    if (app.gpSdxEnable) {
                        String accountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundleHint = new Bundle();
                            bundleHint.putString("dialog_content", accountHint);
                            bundleHint.putString("dialog_button", getString(R.string.ql_ok));
                            final RiskInfoDialog dialogHint = RiskInfoDialog.newInstance(bundleHint);
                            dialogHint.setListener(new RiskInfoDialog.ConfirmListener() {
                                @Override
                                public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                                    dialogHint.dismiss();
                                    checkRiskInfo();
                                }
                            });
                            dialogHint.show(getFragmentManager(), "accounthint");
                        } else {
                            checkRiskInfo();
                        }
                    } else {
                        goToLogin();
                    }
                } else if (msg.arg1 == Packet.FN_MODIFY_PWD) {
                    showMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                }
                break;
            case 107:
                app.isGpLogin = false;
                dismissProgress();
                // arg1 1 offers the server-retry dialog; other values show the message text when
                // it is a String.
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showMessage((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 102:// 系统错误信息
                if (msg.obj instanceof String) {
                    String info = (String) msg.obj;
                    // With miniFile login qsdm 34 and the machine-binding text, authType becomes 1
                    // and the login is resent at once, leaving the progress shown.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && info.contains("您的账户已做过机器绑定")) {
                        Logger.log("您的账户已做过机器绑定");
                        authType = 1;
                        startTradeLogin(tradeAccount, password, accountType);
                        return;
                    }
                    dismissProgress();
                    if (info.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else if (dialogUtils == null || !dialogUtils.isShowing()) {
                        showMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 205:
                dismissProgress();
                // A failed connection with the network up offers another server; with the network
                // down only a toast is shown.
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
     * The preselected index is the last option whose code equals authType, or 0. optionCode is the
     * index into options. The chosen code is saved as auth_code_gp, which updateAuthCodeView reads
     * on the next start.
     */
    private void showAuthTypeDialog(final SparseArray<AuthOption> options) {
        String[] tradeOptions = new String[options.size()];
        int selecedCode = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == authType) {
                selecedCode = i;
            }
            tradeOptions[i] = options.get(i).label;
        }
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(tradeOptions, selecedCode, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String optionText, int optionCode) {
                app.spUtils.putInt("auth_code_gp", options.get(optionCode).code);
                authType = options.get(optionCode).code;
                // Code 0 switches to the captcha image and draws a new code; any other code clears
                // the field and masks it as a numeric password.
                if (options.get(optionCode).code == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                authCheckButton.setText(optionText);
            }
        });
        dialog.show();
    }

    /**
     * Works like showAuthTypeDialog, but saves account_type_gp. Code 7 gets the customer-number
     * label, and every other code gets the fund-account label.
     */
    private void showAccountTypeDialog(final SparseArray<AuthOption> options) {
        String[] tradeOptions = new String[options.size()];
        int selectedCode = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == accountType) {
                selectedCode = i;
            }
            tradeOptions[i] = options.get(i).label;
        }

        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(tradeOptions, selectedCode, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String optionText, int optionCode) {
                app.spUtils.putInt("account_type_gp", options.get(optionCode).code);
                accountType = options.get(optionCode).code;
                if (options.get(optionCode).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }


    /**
     * The MAC address and the auth field are read on the calling thread. The IP lookup and the
     * send run in an AsyncRunner task, so network work stays off the UI thread.
     */
    public void startTradeLogin(final String account, final String tradePwd, final int accountType) {
        loginMac = DeviceUtils.getMacAddress(getActivity());
        loginSafePwd = authCodeEdit.getText().toString().trim();
        AsyncRunner.execute(new AsyncRunner.TaskCallback() {
            @Override
            public void run() {
                String statInfo = DeviceUtils.getIpAddress();
                sendLoginRequest(account, tradePwd, accountType, statInfo);
            }
        });
    }

    /**
     * Builds the request from the arguments, device identifiers gathered in onClick or
     * onRequestPermissionsResult, the office code and the config file version. safePwd is
     * non-empty only for authType 4. The request is then serialized with Gson into gplogin_info.
     */
    private void sendLoginRequest(String account, String tradePwd, int accountType, String statInfo) {
        app.mTradegpNet.setHandler(netHandler);
        TradeLoginBean request = new TradeLoginBean();
        request.type = accountType;
        request.att = 0;
        request.market = 0;
        request.account = account;
        request.tradePwd = tradePwd;
        request.phone = app.spUtils.getString("phone");
        request.ip = statInfo;
        request.mac = loginMac;
        request.imei = app.IMEI;
        request.imsi = app.IMSI;
        request.iccid = app.ICCID;
        request.lineNumber = app.LINENUMBER;
        request.version = "V5.6.0.50(20201203)";
        request.code_yyb = app.yybCode;
        request.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;

        if (authType == 4) {
            request.safeType = authType;
            request.safePwd = loginSafePwd;
        } else {
            request.safeType = authType;
            request.safePwd = "";
        }

        request.fileVersion = app.fileVersion;
        app.mTradegpNet.login(request, 5);
        app.spUtils.putString("gplogin_info", new Gson().toJson(request));
    }

    /**
     * The icon comes from mipmap "appicon_" plus qsdm, falling back to login_icon when the lookup
     * returns 0. Server addresses are then collected, the broker's trade config is reset, and the
     * option lists are reloaded from it.
     */
    private void showBrokerInfo(BrokersInfo broker) {
        brokerNameView.setText(broker.qsName);
        app.mBrokersInfo = broker;
        String imgName = "appicon_" + broker.qsdm;
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        Logger.info(TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        HashSet<String> set = new HashSet<>();

        // 添加服务器缓存的地址
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.info(TAG, "serverAddrList=" + serverAddrList);
            // The number of '|' characters bounds how many addrN keys are tried. Example: three
            // bars try addr1..addr3, stopping early at the first missing key.
            int addrCount = countSubstring(serverAddrList, "|");
            for (int i = 1; i <= addrCount; i++) {
                String addr = StringUtils.getValue(serverAddrList, "addr" + i, '=', ',');
                // 若没找到，则退出循环
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                // Keeps entries naming this broker and not containing "期权", taking the text before
                // the first '|'. The HashSet drops duplicates but does not keep any order.
                if (addr.contains(broker.qsName) && !addr.contains("期权")) {
                    Logger.info(TAG, "serveraddr:" + addr);
                    set.add(addr.split("\\|")[0]);
                }
            }
        }

        // 添加本地默认配置文件地址
        IniFile brokerIni = new IniFile();
        // Same filtering over the bundled brokers.cfg list, so cached and bundled addresses merge
        // into one set.
        brokerIni.load(brokerIni.readFile(context, "brokers.cfg"));
        String addrList = brokerIni.getString("addr_list", "add", "");
        Logger.info(TAG, "addrList=" + addrList);
        int addrCount = countSubstring(addrList, "|");
        for (int i = 1; i <= addrCount; i++) {
            String addr = StringUtils.getValue(addrList, "addr" + i, '=', ',');
            // 若没找到，则退出循环
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(broker.qsName) && !addr.contains("期权")) {
                Logger.info(TAG, "localaddr:" + addr);
                set.add(addr.split("\\|")[0]);
            }

        }

        List<String> finalAddrs = new ArrayList<>();
        finalAddrs.addAll(set);
        for (String addr : finalAddrs) {
            Logger.info(TAG, "Final addr--->" + addr);
        }

        // The merged list becomes addr_trade_gp, which showAddressDialog lists, and it is then
        // narrowed to the saved selection.
        app.spUtils.putList(finalAddrs, "addr_trade_gp");
        addressList = filterAddresses(finalAddrs, app.spUtils.getString("select_addr_trade_gp"));

        Logger.info(TAG, "读取配置文件:trade_server" + broker.qsdm + ".ini");
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        initAccountTypes();
    }

    /**
     * With a non-empty selection, returns a one-element list holding the first address that
     * contains it as a substring. Example: "host:80" also matches "host:8080". With no selection
     * or no match, the input list itself is returned.
     */
    private List<String> filterAddresses(List<String> addresses, String selected) {
        List<String> tmpAddrs = new ArrayList<>();
        if (!TextUtils.isEmpty(selected)) {
            for (String a : addresses) {
                if (a.contains(selected)) {
                    tmpAddrs.add(a);
                    break;
                }
            }
        }

        if (tmpAddrs.size() == 0) {
            tmpAddrs = addresses;
        }
        return tmpAddrs;
    }

    /**
     * 营业部
     */
    private class YybAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return (yybNames == null) ? 0 : yybNames.length;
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
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.label = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Shows only the part before the comma. Example: "East,12" shows "East", and a null
            // slot shows an empty label.
            String[] texts = (yybNames[position] == null ? "" : yybNames[position]).split(",");
            viewHolder.label.setText("" + texts[0]);
            return convertView;

        }

        public final class ViewHolder {
            public TextView label;
        }
    }

}
