/*
 * Drives the stock-trading login screen, from broker and address setup through connecting, sending
 * the login, and handling what comes after a successful login. On setup, `getLayoutId`,
 * `initViews` and `initData` run in turn to read config, load the broker's server addresses, and
 * build the account-type, auth-type and business-unit choices. The login button checks input and
 * the captcha, gets phone-state values, then calls `startTradeConnect`. Replies from
 * `app.mTradegpNet` arrive in `handleMessage`, which sends the login, shows risk notices, runs the
 * password-change or risk-questionnaire requests, and finally calls `onLoginSuccess`. The shared
 * app object holds the connection, account info and login flags that the other screens read.
 */
package com.sellalia.ui.xinan.login;

import android.Manifest;
import android.annotation.SuppressLint;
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

import net.alvotec.Packet;
import net.alvotec.TradeResponse;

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
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.bean.Shares;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.RiskInfoDialog;
import com.sellalia.common.view.AddressPickerDialog;
import com.sellalia.common.view.ProgressPopup;
import com.sellalia.common.view.OptionDialog;
import com.sellalia.login.RiskCheckData;
import com.sellalia.login.LoginEvent;
import com.sellalia.login.TradeLoginFragment;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.DeviceUtils;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.AsyncRunner;
import com.sellalia.utils.CacheStore;
import com.sellalia.utils.StringUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.AccountStore;

import base.app.account.util.crypto.AccountCrypto;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GpTradeLoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String LOG_TAG = TradeLoginFragment.class.getSimpleName();

    /**
     * Serializes `Account` objects into slots in `fileCache` and turns the login command into the
     * JSON kept in preferences.
     */
    public Gson gson = new Gson();
    /**
     * Static, so every instance of this fragment shares it; each entry is `"name,code"`, or null
     * when its config line was empty.
     */
    private static String[] yybItems = null;
    private EditText accountEdit;
    private EditText pwdEdit;
    private TextView accountTypeText;
    private Button loginButton;
    private LinearLayout loginOnLayout;
    private TextView minuteText;
    protected IniFile zhongtaiIni;
    private RelativeLayout yybLayout;
    private Spinner yybSpinner;
    private ImageView yyb2Icon;
    private ImageView userIcon;
    private RelativeLayout authCodeLayout;
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    private Button authCheckButton;
    private TextView clearText;
    public CacheStore fileCache;
    /**
     * Holds the real account behind the masked text in `accountEdit`; it is set from preferences
     * or from the account-manager result and used to unmask at login.
     */
    private String fundAccount;
    private String accountName;
    private String tradePwd;
    private String commandPwd;
    /**
     * Holds the selected auth code. 0 shows the captcha image and makes `checkAuthCode` compare
     * the typed code. 4 is the only value for which `doTradeLogin` sends the typed safe password.
     */
    private int safeType;
    private String loginMac;
    private String loginSafePwd;
    private int accountType;
    private QlMobileApp app;
    ProgressPopup timePopup;
    private YybSpinnerAdapter yybAdapter = null;
    /**
     * Set to 1 when the trade config asks for a business unit, otherwise -1; only 1 makes
     * `saveBusinessCode` store the spinner index.
     */
    private int needBusinessCode = -1;
    private String selectedYyb = "";
    /**
     * Stays -1 until the spinner listener accepts a non-null item.
     */
    private int selectedYybIndex = -1;
    /**
     * Read from the mini file in `initViews`; only 1 shows the captcha layout and turns on the
     * comparison in `checkAuthCode`.
     */
    private int authCodeMode = -1;
    /**
     * Holds the text of the captcha now drawn, which `checkAuthCode` compares exactly, case and
     * all.
     */
    private String authCode;
    /**
     * Holds the server addresses passed to `startTradeConnect`; after `filterAddresses` it is
     * either the single remembered address or the whole list.
     */
    private List<String> addressList;
    private DialogUtils errorDialog;
    /**
     * Stays true while the address picker is open, so `showErrorDialog` does not stack an error
     * dialog over it; the login click and a pick both reset it.
     */
    private boolean addressSelecting;

    private TextView titleText;
    private TextView backText;
    private TextView brokerNameText;
    private ImageView brokerIcon;
    /**
     * Holds one character taken from the risk URL; the questions, answers and paper requests all
     * reuse it, and so does the questionnaire screen.
     */
    private String protocolIndex;

    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    private IniFile tradeCfg = null;

    /**
     * Keyed 0..n-1 in config order, so `get(i)` in the loops and dialogs lines up with list
     * positions.
     */
    private SparseArray<AuthTypeOption> accountTypes = new SparseArray<AuthTypeOption>();
    private SparseArray<AuthTypeOption> authTypes = new SparseArray<AuthTypeOption>();
    /**
     * Filled by the questions reply, given answers by the answers reply, and then passed whole to
     * the questionnaire activity.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();

    /**
     * Shows the clear button only while the account field has text, so the button never appears
     * over an empty field.
     */
    TextWatcher accountWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearText.setVisibility(View.VISIBLE);
            } else {
                clearText.setVisibility(View.GONE);
            }
        }
    };


    /**
     * Makes a new 4-character captcha and draws it into the icon. In debug builds with auth type 0
     * it fills the field with the answer; in other builds it clears the field. A debug build with
     * any other auth type leaves the field as it is.
     */
    private void refreshAuthCode() {
        authCode = captchaGenerator.createCode(4);
        authCodeIcon.setBackgroundDrawable(captchaGenerator.createDrawable(authCode));
        captchaGenerator.createDrawable(authCode).getBitmap().recycle();
        // This runs after every failed connect or login reply, so the user always gets a fresh
        // code after an error.
        if(QlMobileApp.getInstance().getIsDebug()){
            if(safeType == 0){
                authCodeEdit.setText(authCode);
            }
        }else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Returns the spinner index saved by `saveBusinessCode` under "Busines_Code", which
     * `initBusinessSpinner` uses to preselect the last business unit.
     */
    private int getBusinessCode() {
        int defaultCode = 0;

        String code = app.spUtils.getInt("Busines_Code") + "";

        if (!TextUtils.isEmpty(code)) {
            defaultCode = app.spUtils.getInt("Busines_Code");
        }

        return defaultCode;
    }

    /**
     * Login type "1" from the server forces a password change first, and `onLoginSuccess` runs
     * only after the change reply arrives. Any other value completes the login at once.
     */
    private void dispatchLogin() {
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }

    /**
     * Builds both option lists from the trade config's "login" section. Entries are split on '|'
     * and their fields on ','. Account types take field 1 as the label and field 2 as the code.
     * Auth types take field 1 as the label and field 3 as the code. It then picks the stored or
     * the first account type, applies the auth type, and sets up the business-unit spinner.
     */
    private void initAccountTypes() {
        // The config is loaded lazily; `showBroker` sets `tradeCfg` again after switching the
        // config file, so this picks up the new broker's file.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        String account_types = tradeCfg.getString("login", "账号类型", "");
        String auth_types = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");
        // `split` always returns at least one element, so `accountTypes.get(0)` exists even when
        // the config string is empty; its label is then empty.
        String[] as = account_types.split("\\|");
        accountTypes.clear();
        if (as.length > 0) {
            for (int i = 0; i < as.length; i++) {
                AuthTypeOption option = new AuthTypeOption();
                option.label = StringUtils.getField(as[i], 1, ',');
                option.code = StringUtils.getIntField(as[i], 2, ',');
                StringUtils.getIntField(as[i], 3, ',');
                accountTypes.put(i, option);
            }
        }

        // A saved choice wins over the config default. -1 means none was saved, so the first
        // listed code is used instead.
        int code = app.spUtils.getInt("account_type_gp", -1);
        if (code == -1) {
            code = accountTypes.get(0).code;
        }
        // Code 7 is the only one that switches the label to the customer-number wording; every
        // other code uses the fund-account wording.
        if (code == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }

        accountType = code;
        String[] authItems = auth_types.split("\\|");
        authTypes.clear();
        if (as.length > 0) {
            for (int i = 0; i < authItems.length; i++) {
                AuthTypeOption option = new AuthTypeOption();
                option.label = StringUtils.getField(authItems[i], 1, ',');
                option.code = StringUtils.getIntField(authItems[i], 3, ',');
                StringUtils.getIntField(authItems[i], 2, ',');
                authTypes.put(i, option);
            }
        }
        // Must run after `authTypes` is rebuilt, because it reads the first entry and the list
        // size to decide how the auth-code field looks.
        applyAuthType();

        initBusinessSpinner();
    }


    private void saveGpAccount() {
        //遍历所有的
        for (int i = 0; i < app.COUNTGP+1; i++) {
            // Walks slots 0..COUNTGP and removes any slot saved for the same account name.
            // `saveAccountInfo` then writes a fresh slot, and the new count is persisted. Example:
            // COUNTGP 2, and the name is in slot 1; slot 1 is removed, COUNTGP becomes 3, the
            // account goes to slot 3, and 3 is stored.
            if (null == AccountStore.load(gson, fileCache, "GP_Account" + i)) {
                continue;
            }
            //判断如果有该账号
            if (TextUtils.equals(AccountStore.load(gson, fileCache, "GP_Account" + i).accName, accountName)) {
                //删除之前该账户信息
                AccountStore.remove(fileCache, "GP_Account" + i);
                //保存新的信息
                saveAccountInfo();
                app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
                return;
            }
        }
        //走到这里就是没有该账号的，保存进去
        saveAccountInfo();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * Sets up the auth-code field for the chosen auth type. With one option, the button is hidden
     * when its code is 0, or shows the label otherwise. With several options, the button shows the
     * matching label and stays visible so the user can switch. Either way `safeType` ends up as
     * the saved code or the first option's code.
     */
    private void applyAuthType() {
        if (authTypes.size() > 0) {
            int auth_code = app.spUtils.getInt("auth_code_gp", -1);
            if (auth_code == -1) {
                auth_code = authTypes.get(0).code;
            }
            // A single option can't be switched, so `bt_check` is hidden for the captcha case and
            // only labelled for the password case.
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
                // When the saved code matches no option, the button text keeps whatever it had
                // before, while `safeType` still takes the saved code.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == auth_code) {
                        authCheckButton.setText(authTypes.get(i).label);
                        break;
                    }
                }

                if (auth_code == 0) {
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
            // This is set only when at least one auth type exists; with an empty list `safeType`
            // keeps its earlier value.
            safeType = auth_code;
        }
    }

    /**
     * Saves the spinner position, not the unit code, so `getBusinessCode` can restore the same
     * position in the next session's spinner.
     */
    private void saveBusinessCode() {
        if (needBusinessCode == 1) {
            app.spUtils.putInt("Busines_Code", selectedYybIndex);
        }
    }

    /**
     * A label and its numeric code, used for both the account-type and the auth-type lists.
     */
    private class AuthTypeOption {
        public AuthTypeOption() {
            label = "";
        }

        public int code;
        public String label;
    }

    /**
     * Increments the slot counter before writing, so with COUNTGP 0 the first account goes to slot
     * "GP_Account1". It stores the account name, the password, and one `Shares` entry per
     * shareholder account in the current account info.
     */
    private void saveAccountInfo() {
        app.COUNTGP++;
        Account account = new Account();
        account.accName = accountName;
        account.accPwd = tradePwd;
        for (AccountInfo.StockHolderInfo holderInfo : app.gpAccountInfo.gdzhList) {
            Shares shares = new Shares();
            shares.shaName = holderInfo.gdzh;
            account.lst.add(shares);
        }
        AccountStore.save(account, gson, fileCache, "GP_Account" + app.COUNTGP);
    }

    /**
     * Stores the current time as "yyyy-MM-dd HH:mm:ss" under "login_time_gp", for example
     * "2000-01-31 09:05:00".
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime(){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String datatime = formatter.format(curDate);
        Logger.info("当前时间：" + datatime);
        app.spUtils.putString("login_time_gp", datatime + "");
    }
    /**
     * Sets `app` and `miniFile`, which `initViews` and `initBroker` read later, so this must run
     * before them. When the SMS switch is 1 and no phone is stored, it opens the verification
     * screen with request code 1; `onActivityResult` closes the host activity if that screen comes
     * back cancelled.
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

    /**
     * `initBroker` runs first because picking a saved broker loads that broker's addresses and
     * trade config. `initAccountTypes` then runs again on the config that is now current.
     */
    @Override
    public void initData() {
        initBroker();
        initAccountTypes();
        titleText.setText(R.string.ql_gp_trade_login);
        // Shows the last successful account masked, and keeps the real value in `fundAccount` so
        // `unmask` can recover it at login.
        String account = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(account)) {
            fundAccount = account;
            accountEdit.setText(AccountCrypto.mask(account));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }

        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // A minute value chosen earlier in the popup overrides the app default and is copied back
        // into `app.ProgressTimeGP`.
        String time = app.spUtils.getString("ProgressTimeGP_progress");

        if (!TextUtils.isEmpty(time)) {
            minuteText.setText(time + "分钟");
            app.ProgressTimeGP = time;
        } else {
            minuteText.setText(app.ProgressTimeGP + "分钟");
        }
        // Recomputes the address list from what `showBroker` last saved, narrowed to the
        // remembered address when that address is still in the list.
        addressList = app.spUtils.getStringList("addr_trade_gp");
        String select = app.spUtils.getString("select_addr_trade_gp");
        addressList = filterAddresses(addressList, select);
    }


    /**
     * Binds views and reads the captcha mode from the mini file. It also loads the account-slot
     * counter from preferences so `saveGpAccount` scans and writes the right range.
     */
    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        //认证方式
        authCodeMode = miniFile.getInt("LoginAuthCode", "authcode", 0);

        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        backText = (TextView) rootView.findViewById(R.id.tv_back);
        brokerNameText = (TextView) rootView.findViewById(R.id.tv_qs);
        brokerIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);

        accountEdit = (EditText) rootView.findViewById(R.id.et_user);
        pwdEdit = (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeText = (TextView) rootView.findViewById(R.id.tv_type);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
        loginOnLayout = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        minuteText = (TextView) rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        TextView yybText = (TextView) rootView.findViewById(R.id.tv_yyb);
        yybLayout = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);
        yyb2Icon = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        userIcon = (ImageView) rootView.findViewById(R.id.iv_user);
        authCodeEdit = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeIcon = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        clearText = (TextView) rootView.findViewById(R.id.tv_clear);

        // `fileCache` holds the per-slot saved accounts used by `saveGpAccount`.
        fileCache = CacheStore.getInstance(getActivity());
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        authCheckButton = (Button) rootView.findViewById(R.id.bt_check);

        accountEdit.addTextChangedListener(accountWatcher);

        bindClicks();

    }


    /**
     * Broker selection applies only when the mini file's "qsdm" is 0. A stored broker code other
     * than 0 is restored through `showBroker`; otherwise the user is asked to pick one.
     */
    public void initBroker() {
        if (miniFile.getInt("login", "qsdm", -1) == 0) {
            if (app.spUtils.getInt("brokers_code") != 0) {
                app.mBrokersInfo = new BrokersInfo();
                app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
                showBroker(app.mBrokersInfo);
            } else {
                brokerNameText.setText("请选择券商");
            }
            rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
            // The account row opens the broker picker only when no broker is known or no trade
            // login has been made yet.
            if (app.mBrokersInfo == null || !app.isTradeLogin) {
                rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }
        }

    }

    /**
     * Every listed view goes to `onClick` in this class; the account row's broker click is wired
     * separately in `initBroker`.
     */
    protected void bindClicks() {
        backText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginOnLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yyb2Icon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearText.setOnClickListener(this);
    }


    /**
     * Sends a password change using the account and login password from the current account info.
     * It registers `netHandler` first so the reply comes back to `handleMessage` as
     * `FN_MODIFY_PWD`.
     */
    private void modifyPassword(String pwd, String newPwd, int confirmWay) {
        app.mTradegpNet.setHandler(netHandler);
        ModfiyPwdBean modifyPassword = new ModfiyPwdBean();
        modifyPassword.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        modifyPassword.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        modifyPassword.pwd = pwd;
        modifyPassword.newPwd = newPwd;
        modifyPassword.pwdType = confirmWay;
        app.mTradegpNet.modifyPassword(modifyPassword);
    }

    // 统计子串出现次数
    private int countSubstring(String str, String subStr) {
        // Counts matches that don't overlap. The -2 start turns into -1, so the first search
        // begins at index 0. For "a|b|c" and "|", the search finds 1, then 3, then -1, and the
        // result is 2.
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = str.indexOf(subStr, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }


    /**
     * Checks the three fields in order and stops at the first empty one or a mismatch. The new
     * password is kept in `commandPwd`, which the success reply copies into the account info.
     */
    public void modfiyPwd(View v) {
        EditText oldPassword = (EditText) v.findViewById(R.id.et_pwd);
        EditText newPassword = (EditText) v.findViewById(R.id.et_newPwd);
        EditText confirmPassword = (EditText) v.findViewById(R.id.et_confirmPwd);

        String oldPwd = oldPassword.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showMessage("请输入原密码");
            return;
        }

        String newPwd = newPassword.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showMessage("请输入新密码");
            return;
        }

        String confirmPwd = confirmPassword.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showMessage("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showMessage("新密码与确认密码不一致,请重新输入");
            return;
        }

        commandPwd = newPwd;
        // Password type 4 is the only type this screen sends.
        modifyPassword(oldPwd, newPwd, 4);
    }

    /**
     * Request 1 is the phone verification from `getLayoutId`; a result of 0 (cancelled) closes the
     * whole host activity, because login can't go on without it. The account-manager result
     * replaces both the real and the masked account.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == 0) {
            getActivity().finish();
        } else if (resultCode == AccountManageActivity.RESULT_ACCOUNT) {
            fundAccount = data.getStringExtra("account_gp_zjzh");
            accountEdit.setText(AccountCrypto.mask(data.getStringExtra("account_gp_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    /**
     * Handles every click bound in `bindClicks` and `initBroker`. The option dialogs are skipped
     * when only one choice exists.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // The login path checks, in order, network, account, password, captcha, and then
            // phone-state permission. It connects only when all of these pass, either straight
            // away or from `onRequestPermissionsResult`.
            case R.id.btn_login_trade:
                final String account = accountEdit.getText().toString().trim();
                // Clears a flag left by an address picker that was closed without a pick, so
                // connection errors show their dialog again.
                addressSelecting = false;
                tradePwd = pwdEdit.getText().toString().trim();

                //1、先检查网络
                if (!DeviceUtils.isNetworkConnected(context)) {
                    showMessage("请检查网络是否连接!");
                    return;
                }

                if (TextUtils.isEmpty(account)) {
                    showMessage("输入账户不能为空！");
                    return;
                }
                // Passes the shown text and `fundAccount` to `AccountCrypto.unmask` to get the
                // account name sent at login and saved afterwards.
                accountName = AccountCrypto.unmask(account, fundAccount);
                if (TextUtils.isEmpty(tradePwd)) {
                    showMessage("输入密码不能为空！");
                    return;
                }
                if (!checkAuthCode()) {
                    return;
                }
                // Request code 122 is matched in `onRequestPermissionsResult`, which connects
                // whether or not the permission is granted.
                if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                    Logger.verbose(LOG_TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    Logger.verbose(LOG_TAG, "READ_PHONE_STATE Permission 已授权");
                    // The device identifiers are stored on `app` because `doTradeLogin` reads them
                    // from there when building the login command.
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    app.ICCID = DeviceUtils.getIccid(getActivity());
                    app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                    startTradeConnect(addressList);
                }
                break;

            // A chosen minute value goes to preferences and to `app.ProgressTimeGP`, which is
            // where `initData` restores it from next time.
            case R.id.layout_logingp_on:
                timePopup = new ProgressPopup(getActivity(), 1);
                timePopup.setAnimationStyle(R.style.PopupAnimation);
                if (timePopup.isShowing()) {
                    timePopup.dismiss();
                } else {
                    timePopup.showAtLocation(loginOnLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    timePopup.isShowing();
                    timePopup.setMinuteSelectListener(new ProgressPopup.MinuteSelectListener() {
                        @Override
                        public void onMinuteSelected(String minute) {
                            minuteText.setText(minute + "分钟");
                            app.spUtils.putString("ProgressTimeGP_progress", minute + "");
                            app.ProgressTimeGP = minute;
                        }
                    });
                }
                break;

            case R.id.iv_yyb2:
                yybSpinner.performClick();
                break;

            // Request code 2 has no special case in `onActivityResult`; the returned account is
            // recognised by its result code instead.
            case R.id.iv_user:
                Intent intent = new Intent(getActivity(), AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);
                startActivityForResult(intent, 2);
                break;

            case R.id.iv_authCode:
                refreshAuthCode();
                break;

            case R.id.iv_accType:
                if (accountTypes.size() <= 1) {
                    return;
                }
                showAccountTypeDialog(accountTypes);
                break;

            case R.id.bt_check:
                if (authTypes.size() <= 1) {
                    return;
                }
                showAuthTypeDialog(authTypes);
                break;

            case R.id.tv_clear:
                accountEdit.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * Opens broker selection. The choice comes back through the `BrokersEvent` handled in
     * `onEvent`.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Runs on the main thread because `showBroker` updates views. The broker code and name are
     * saved so `initBroker` can restore them on the next launch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent ev) {
        BrokersInfo brokers = ev.getBrokers();
        if (brokers == null)
            return;
        showBroker(brokers);
        app.spUtils.putInt("brokers_code", brokers.qsdm);
        app.spUtils.putString("brokers_name", brokers.qsName);
    }

    /**
     * Handles replies posted by the trade connection. What 100 does depends on `arg1`. Replies
     * 107, 205 and 102 are failure paths that close the progress popup (102 sometimes retries
     * first) and draw a new captcha.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // With `arg1` 0 the connection is ready and the login is sent. With 1 the login was
            // accepted. The other values answer the password-change and risk-questionnaire
            // requests made from this class.
            case 100: {
                int arg1 = msg.arg1;
                // Reads both fields again, since the user may have edited them while the
                // connection was being set up.
                if (arg1 == 0) {
                    tradePwd = pwdEdit.getText().toString().trim();
                    commandPwd=authCodeEdit.getText().toString().trim();
                    loginTrade(accountName, tradePwd, accountType);
                } else if (arg1 == 1) {
                    // Copies this login's choices and passwords into the shared account info;
                    // later requests such as `sendMutualValue` and the risk queries take the
                    // account and password from there.
                    dismissProgress();
                    AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
                    basicInfo.safeType = safeType;
                    basicInfo.accountType = accountType;
                    basicInfo.PassWord = tradePwd;
                    basicInfo.CommandPassWord=commandPwd;
                    // Stores the trade password in preferences under a key built from "ACCOUNT"
                    // and the account name.
                    app.spUtils.putString("ACCOUNT"+accountName,tradePwd);
                    //风险提示
                    if (app.mConfigInfo.isAccountHintEnabled()) {
                        // When account hints are turned on and one is present, it is shown first
                        // and the risk info follows after the user confirms. With hints turned
                        // off, the risk info is skipped and the login is completed at once.
                        String accountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle b = new Bundle();
                            b.putString("dialog_content", accountHint);
                            b.putString("dialog_button", getString(R.string.ql_ok));
                            RiskInfoDialog dialog = RiskInfoDialog.newInstance(b);
                            dialog.setListener(new RiskInfoDialog.ConfirmListener() {
                                @Override
                                public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                                    dialog.dismiss();
                                    showRiskInfo();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    } else {
                        dispatchLogin();
                    }
                } else if (arg1 == Packet.FN_MODIFY_PWD) {
                    // The password change sent from the forced-change dialog succeeded, so the new
                    // password is recorded and the login is completed.
                    showMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isGpLogin = true;
                    onLoginSuccess();
                    //保存登录时间
                    saveLoginTime();
                    //储存分支机构营业部代码
                    saveBusinessCode();
                    getActivity().finish();
                }else if (arg1 == Packet.FN_RISK_QUESTIONS) {
                    Logger.info(LOG_TAG, "handlerRecvMsg: 取试题信息成功");
                    TradeResponse response = (TradeResponse) msg.obj;
                    riskQuestions.clear();
                    int count = response.getRowCount();
                    for (int i = 0; i < count; i++) {
                        response.moveTo(i);
                        int questId = response.getInt(Packet.F_QUEST_NO);
                        String title = response.getString(Packet.F_QUEST_TITLE);
                        RiskCheckData riskCheckData = new RiskCheckData();
                        riskCheckData.questNo = questId;
                        // The order number comes from the row position, not from the server's
                        // question number; answers are matched later by the question number.
                        riskCheckData.orderNum = i + 1;
                        riskCheckData.title = riskCheckData.orderNum + "、" + title;
                        riskQuestions.add(riskCheckData);
                    }
                    // Questions must arrive before answers, because the answers reply looks up
                    // each question in `riskQuestions`.
                    requestRiskAnswers(protocolIndex);

                } else if (arg1 == Packet.FN_RISK_ANSWERS) {
                    Logger.info(LOG_TAG, "handlerRecvMsg: 取取答案信息成功");
                    // Each answer row is appended to the choices of its question. Rows whose
                    // question number matches no question are dropped, and then the paper title is
                    // requested.
                    TradeResponse response = (TradeResponse) msg.obj;
                    int count = response.getRowCount();
                    for (int i = 0; i < count; i++) {
                        response.moveTo(i);
                        String answer = response.getString(Packet.F_ANSWER);
                        int questNo = response.getInt(Packet.F_QUEST_NO);
                        RiskCheckData riskCheckData = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                        if (riskCheckData != null) {
                            riskCheckData.chooseItem.add(answer);
                        }
                    }
                    requestRiskPaper(protocolIndex);
                } else if (arg1 == Packet.FN_RISK_PAPER) {
                    Logger.info(LOG_TAG, "handlerRecvMsg: 取试卷信息成功");
                    TradeResponse response = (TradeResponse) msg.obj;
                    String paperTitle = response.getString(Packet.F_PAPER_TITLE);
                    try {
                        Intent item = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        item.putExtras(bundle);
                        getActivity().startActivity(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            break;

            // Connection failure. An `arg1` of exactly 1 shows the connect-failed dialog, which
            // offers the address picker. Any other count shows the server's text when it is a
            // String.
            case 107:
                app.isGpLogin = false;
                int succeedCount = msg.arg1;
                dismissProgress();
                if (succeedCount != 1) {
                    if (msg.obj instanceof String) {
                        showMessage((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            // On a network error, a connect-failed dialog is shown only when the device still has
            // a network; otherwise a short toast asks the user to check the connection.
            case 205: {
                dismissProgress();
                if (DeviceUtils.isNetworkConnected(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
            }
            break;

            // The server rejected the request with a text message.
            case 102:
                if (msg.obj instanceof String) {
                    String str = (String) msg.obj;
                    // For the broker whose mini-file "qsdm" is 34, a reply saying the account is
                    // already bound to a machine triggers one more login with `safeType` 1, and
                    // the progress popup is left open.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34
                            && str.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        safeType = 1;
                        loginTrade(accountName, tradePwd, accountType);
                        return;
                    }
                    // A text containing "连接交易服务器失败" opens the dialog that lets the user pick
                    // another server; any other text is shown only when no error dialog is already
                    // on screen.
                    dismissProgress();
                    if (str.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (errorDialog == null
                            || !errorDialog.isShowing()) {
                        showMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            default:
                break;
        }

    }

    /**
     * The final request in the questionnaire chain; its reply arrives as `FN_RISK_PAPER` in
     * `handleMessage`.
     */
    private void requestRiskPaper(String protocolIndex) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        app.mTradegpNet.queryRiskPaper(sdxInfo);
    }

    /**
     * Returns true straight away for any auth type other than 0, and when the captcha layout is
     * off (mode not 1). A wrong code draws a new captcha, so the user can't retry against the same
     * image.
     */
    private boolean checkAuthCode() {
        if (safeType != 0) {
            return true;
        }
        String code = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {
            if (code.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            }
            if (!authCode.equals(code)) {
                showMessage("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    /**
     * Preselects the option whose code equals `safeType`; when several match, the last one wins,
     * and when none does, the first. Choosing an option saves it, sets up the field the same way
     * `applyAuthType` does, and draws a new captcha when the captcha option is chosen.
     */
    private void showAuthTypeDialog(final SparseArray<AuthTypeOption> types) {
        int index = 0;
        String[] items = new String[types.size()];
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).code == safeType) {
                index = i;
            }
            items[i] = types.get(i).label;
        }
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(items, index, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String text, int index) {
                // The code is saved under the same key `applyAuthType` reads, so the choice
                // survives the next launch.
                app.spUtils.putInt("auth_code_gp", types.get(index).code);
                GpTradeLoginFragment.this.safeType = types.get(index).code;
                if (types.get(index).code == 0) {
                    GpTradeLoginFragment.this.authCodeIcon.setVisibility(View.VISIBLE);
                    GpTradeLoginFragment.this.authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    GpTradeLoginFragment.this.authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    GpTradeLoginFragment.this.authCodeIcon.setVisibility(View.GONE);
                    GpTradeLoginFragment.this.authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    GpTradeLoginFragment.this.authCodeEdit.setHint("请输入口令验证码");
                    GpTradeLoginFragment.this.authCodeEdit.setText("");
                }
                GpTradeLoginFragment.this.authCheckButton.setText(text);
            }
        });
        dialog.show();
    }

    /**
     * Replaces any error dialog already showing with a new one. OK opens the server picker; cancel
     * only closes the dialog. Any exception while showing it is logged and dropped.
     */
    private void showErrorDialog(String msg) {
        // While the address picker is open, errors from a reconnect started from it are not shown
        // as another dialog.
        if (addressSelecting) {
            return;
        }
        try {
            if (errorDialog != null) {
                if (errorDialog.isShowing()) {
                    errorDialog.cancel();
                    errorDialog.dismiss();
                    errorDialog = null;
                }
            }
            errorDialog = new DialogUtils(context, msg, "提示",
                    null, true);
            errorDialog
                    .setonClick(new IClickCallBack() {

                        @Override
                        public void onClickOk() {
                            showAddressDialog();
                            errorDialog.dismiss();
                        }

                        @Override
                        public void onClickCancel() {
                            errorDialog.dismiss();
                        }
                    });
            errorDialog.show();
        } catch (Exception e) {
            Logger.info(LOG_TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Preselects the current account type and, on selection, saves the code under
     * "account_type_gp" and updates the label, using the same code-7 rule as `initAccountTypes`.
     */
    private void showAccountTypeDialog(final SparseArray<AuthTypeOption> types) {
        int index = 0;
        String[] items = new String[types.size()];
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).code == accountType) {
                index = i;
            }
            items[i] = types.get(i).label;
        }
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(items, index, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String text, int index) {
                app.spUtils.putInt("account_type_gp", types.get(index).code);
                GpTradeLoginFragment.this.accountType = types.get(index).code;
                if (types.get(index).code == 7) {
                    GpTradeLoginFragment.this.accountTypeText.setText("账户类型(客户号)");
                } else {
                    GpTradeLoginFragment.this.accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Reads the MAC value and the auth field on the calling thread, then builds and sends the
     * login command on `AsyncRunner`'s thread, passing the IP looked up there.
     */
    public void loginTrade(final String account, final String tradePwd, final int accountType) {
        loginMac = DeviceUtils.getMacAddress(getActivity());
        loginSafePwd = authCodeEdit.getText().toString().trim();
        // The network send and the IP lookup stay off the caller's thread; the fields used there
        // were captured beforehand.
        AsyncRunner.execute(new AsyncRunner.TaskCallback() {
            @Override
            public void run() {
                doTradeLogin(account, tradePwd, accountType, DeviceUtils.getIpAddress());
            }
        });
    }

    /**
     * Builds the login command from the arguments, the device values stored on `app`, the chosen
     * business unit and the auth choice. It sends the command with the value 5 and keeps a JSON
     * copy under "gplogin_info".
     */
    private void doTradeLogin(String account, String tradePwd, int type, String ip) {
        app.mTradegpNet.setHandler(netHandler);
        TradeLoginBean loginCmd = new TradeLoginBean();
        loginCmd.type = type;
        loginCmd.att = 0;
        loginCmd.market = 0;
        loginCmd.account = account;
        loginCmd.tradePwd = tradePwd;
        loginCmd.phone = app.spUtils.getString("phone");
        loginCmd.ip = ip;
        loginCmd.mac = loginMac;
        loginCmd.imei = app.IMEI;
        loginCmd.imsi = app.IMSI;
        loginCmd.iccid = app.ICCID;
        loginCmd.lineNumber = app.LINENUMBER;
        loginCmd.version = "V5.6.0.50(20201203)";
        loginCmd.code_yyb = app.yybCode;
        loginCmd.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only auth type 4 carries the typed safe password; every other type sends an empty one.
        if (safeType == 4) {
            loginCmd.safeType = safeType;
            loginCmd.safePwd = loginSafePwd;
        } else {
            loginCmd.safeType = safeType;
            loginCmd.safePwd = "";
        }
        loginCmd.fileVersion = app.fileVersion;
        app.mTradegpNet.login(loginCmd, 5);
        // The JSON copy includes the trade password, because `tradePwd` is a field of the bean.
        app.spUtils.putString("gplogin_info", new Gson().toJson(loginCmd));
    }

    /**
     * Shows the broker, picks its icon by resource name, and rebuilds its server address list from
     * two sources. It saves that list, narrows it to the remembered address, switches to the
     * broker's trade config, and rebuilds the option lists.
     */
    private void showBroker(BrokersInfo brokers) {
        brokerNameText.setText(brokers.qsName);
        app.mBrokersInfo = brokers;
        // The icon is looked up as mipmap "appicon_" plus the broker code; `getIdentifier` returns
        // 0 when none exists, so the default login icon is used.
        String brokerIconName = "appicon_" + brokers.qsdm;
        int imgId = getResources().getIdentifier(
                brokerIconName, "mipmap", context.getPackageName());
        Logger.verbose(LOG_TAG, "imgId:" + imgId);
        if (imgId == 0) {
            brokerIcon.setImageResource(R.mipmap.login_icon);
        } else {
            brokerIcon.setImageResource(imgId);
        }

        // A set removes addresses that appear in both sources, but `HashSet` does not keep order,
        // so the saved list order can differ from the config order.
        Set<String> addressSet = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.verbose(LOG_TAG, "serverAddrList=" + serverAddrList);
            // Entries are read as addr1, addr2, ... up to the number of '|' characters. Reading
            // stops at the first missing entry. An entry is kept only when it contains the
            // broker's name and not "期权", and only its part before the first '|' is stored.
            int count = countSubstring(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                final String serverAddr = StringUtils.getValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serverAddr)) {
                    break;
                }
                if (serverAddr.contains(brokers.qsName) && !serverAddr.contains("期权")) {
                    Logger.verbose(LOG_TAG, "serveraddr:" + serverAddr);
                    String[] addrArray = serverAddr.split("\\|");
                    addressSet.add(addrArray[0]);
                }
            }
        }
        // The second source is the bundled "brokers.cfg", section "addr_list", key "add", scanned
        // with the same rules as the preferences list.
        IniFile bNIniFile = new IniFile();
        bNIniFile.load(bNIniFile.readFile(context, "brokers.cfg"));
        String addrList = bNIniFile.getString("addr_list", "add", "");
        Logger.verbose(LOG_TAG, "addrList=" + addrList);
        int count1 = countSubstring(addrList, "|");
        for (int i = 1; i <= count1; i++) {
            final String addrmini = StringUtils.getValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addrmini)) {
                break;
            }
            if (addrmini.contains(brokers.qsName) && !addrmini.contains("期权")) {
                Logger.verbose(LOG_TAG, "localaddr:" + addrmini);
                String[] addrArray = addrmini.split("\\|");
                addressSet.add(addrArray[0]);
            }
        }
        List<String> addressList = new ArrayList<>();
        addressList.addAll(addressSet);
        //保存服务器地址
        for (String address : addressList) {
            Logger.verbose(LOG_TAG, "Final addr--->" + address);
        }
        // The full list is saved before filtering, so `showAddressDialog` and `initData` can still
        // offer every address.
        app.spUtils.putList(addressList, "addr_trade_gp");
        this.addressList = filterAddresses(addressList, app.spUtils.getString("select_addr_trade_gp"));
        Logger.verbose(LOG_TAG, "读取配置文件:trade_server" + brokers.qsdm + ".ini");
        //动态获取切换配置文件
        app.resetConfigurationFile();
        // `resetConfigurationFile` must run first, so `getTradeCfg` returns the new broker's file
        // before the option lists are rebuilt from it.
        tradeCfg = app.getTradeCfg();
        initAccountTypes();
    }

    private List<String> filterAddresses(List<String> addressList, String select) {
        List<String> addresses = new ArrayList<>();
        if (!TextUtils.isEmpty(select)) {
            for (String address : addressList) {
                if (address.contains(select)) {
                    addresses.add(address);
                    break;
                }
            }
        }
        if (addresses.size() == 0) {
            addresses = addressList;
        }
        return addresses;
    }


    /**
     * 资金营业部代码
     */
    private class YybSpinnerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reads the static array each time, so the adapter reflects the latest
            // `initBusinessSpinner` load.
            return yybItems == null ? 0 : yybItems.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; the selection listener reads the item text from
            // `yybItems` directly.
            return position;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        /**
         * Reuses row views through the tag holder and shows only the name part of `"name,code"`; a
         * null entry shows as empty text.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            YybViewHolder viewHolder;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(
                        R.layout.ql_spinner_yyb_item, parent, false);
                viewHolder = new YybViewHolder();
                viewHolder.label = (TextView) view.findViewById(R.id.tv_text);
                view.setTag(viewHolder);
            } else {
                viewHolder = (YybViewHolder) view.getTag();
            }

            String[] codes = (yybItems[position] == null ? "" : yybItems[position]).split(",");
            viewHolder.label.setText("" + codes[0]);
            return view;
        }

        public final class YybViewHolder {
            public TextView label;
        }
    }

    /**
     * Shows the business-unit spinner only when the trade config's "login" section says "yes". It
     * then reads the count "DepAccount" and the entries dep1..depN from the zhongtai file, keeping
     * field 1 as the name and field 3 as the code. Example: a count of 2 with dep1 "A,x,101" gives
     * `yybItems[0]` "A,101".
     */
    private void initBusinessSpinner() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String need = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(need, "yes")) {
            needBusinessCode = 1;
        } else {
            needBusinessCode = -1;
        }
        if (needBusinessCode == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            zhongtaiIni = app.getTradZtMIniFile();
            int max = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            yybItems = new String[max];
            // Empty entries stay null in the array; the adapter shows them blank and the listener
            // ignores them.
            for (int i = 0; i < max; i++) {
                String value = zhongtaiIni.getString("trade_zhongtai", "dep" + (i + 1), "");
                if (value.length() > 0) {
                    String name = StringUtils.getField(value, 1, ',');
                    int code = StringUtils.getIntField(value, 3, ',');
                    yybItems[i] = name + "," + code;
                }
            }
            yybAdapter = new YybSpinnerAdapter();
            yybSpinner.setAdapter(yybAdapter);
            // Selecting an item sets `app.yybCode`, which `doTradeLogin` sends. The index is kept
            // for `saveBusinessCode`.
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (yybItems[position] == null) {
                        return;
                    }
                    selectedYyb = yybItems[position];
                    selectedYybIndex = position;
                    app.yybCode = selectedYyb.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // The saved index must be below the item count; it is the position stored by
            // `saveBusinessCode` after the last success.
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The answer to the phone-state request made on login. Both outcomes connect with the current
     * addresses, so a denial doesn't block login.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 122:  // 动态赋予权限
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    app.ICCID = DeviceUtils.getIccid(getActivity());
                    app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                    startTradeConnect(addressList);

                } else {
                    // Without the permission, fixed marker strings go in place of the device
                    // identifiers, and the other two values are left empty.
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    startTradeConnect(addressList);
                }
                break;


        }
    }

    /**
     * Shows progress and builds the connection for the given addresses. A null connection means
     * there were no usable addresses. Otherwise it attaches `netHandler`, then either connects or,
     * when already connected, sends the version with the value 5. Either way, readiness comes back
     * as message 100 with `arg1` 0.
     */
    private void startTradeConnect(List<String> addresses) {
        showProgress("登录中，请稍侯...");
        // Each call builds the connection from the passed list, so a pick from the address dialog
        // connects to that single server only.
        app.initGpTradeNet(addresses);
        if (app.mTradegpNet == null) {
            showMessage("无股票交易连接地址");
            dismissProgress();
        } else {
            // 注册handler到网络通讯类TradeNetClient中
            app.mTradegpNet.setHandler(netHandler);
            // The handler must be attached before connecting, or replies would not reach
            // `handleMessage`.
            Logger.verbose(LOG_TAG, "是否断开连接：" + app.mTradegpNet.isConnected());
            if (!app.mTradegpNet.isConnected()) {
                // 建立交易服务器连接
                app.mTradegpNet.connect();
            } else {
                // 发送主协商
                app.mTradegpNet.sendVersion(Packet.VERSION, 5);
            }
        }
    }

    /**
     * Completes the login: it starts the heartbeat on its own thread and saves the account for
     * next time. It then posts `LoginEvent(2, 3)` for other screens, saves the time and the
     * business unit, and closes the host activity.
     */
    private void onLoginSuccess() {
        app.isGpLogin = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(app != null && app.mTradegpNet != null){
                    app.mTradegpNet.startHeartbeat();
                    Logger.debug(LOG_TAG, "run: 开始发送心跳");
                }
            }
        }).start();
        // The raw account, not the masked one, is stored; `initData` masks it again for display.
        app.spUtils.putString("account_gp", accountName);
        saveGpAccount();
        EventBus.getDefault().post(new LoginEvent(2, 3));
        //保存登录时间
        saveLoginTime();
        //储存分支机构营业部代码
        saveBusinessCode();
        getActivity().finish();
    }


    /**
     * Inflates the change-password form and hands it to `modfiyPwd` when confirmed; the dialog's
     * own text and index arguments are ignored.
     */
    private void showChangePwdDialog() {
        final View view = LayoutInflater.from(context)
                .inflate(R.layout.ql_dialog_command_pwd, null);

        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String text, int index) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Lists the saved addresses for the broker and marks the one `app.mConnectAddress.gpAddress`
     * points to as the current server. Picking an entry reconnects to that address alone. With no
     * saved addresses it returns without showing anything.
     */
    private void showAddressDialog() {
        final List<String> addresses = app.spUtils.getStringList("addr_trade_gp");
        String address = app.mConnectAddress.gpAddress;
        if (addresses == null || addresses.size() < 1) {
            return;
        }

        final List<String> mAddresses = new ArrayList<>();
        int index = 0;
        // Labels are built for display only, so the picked index maps back to the plain address in
        // `addresses`.
        for (int i = 0; i < addresses.size(); i++) {
            String addr = addresses.get(i);
            String name = addr;
            if (TextUtils.equals(addr, address)) {
                name = name + " (当前连接服务器)";
                index = i;
            }
            mAddresses.add(name);
        }

        // Stays set until an address is picked or the login button is pressed, which keeps
        // `showErrorDialog` quiet while the picker is open.
        addressSelecting = true;
        final AddressPickerDialog dialog = new AddressPickerDialog(context);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(mAddresses, index, new AddressPickerDialog.AddressPickListener() {
            @Override
            public void onPick(String text, int index) {
                String addr = addresses.get(index);

                List<String> successAddress = new ArrayList<>();
                successAddress.add(addr);
                Logger.verbose("address==选择==>" + successAddress.get(0));

                startTradeConnect(successAddress);
                addressSelecting = false;
            }
        });
        dialog.show();
    }

    /**
     * Shows the server's risk text, with a button text taken from MutualInfo, and acts on the
     * answer according to ForceRiskBJ. With no risk text, login completes at once.
     */
    private void showRiskInfo() {
        String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle b = new Bundle();
            b.putString("dialog_content", riskInfo);
            b.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            RiskInfoDialog dialog = RiskInfoDialog.newInstance(b);

            // ForceRiskBJ empty or "0": any answer other than cancel logs in. "1" and "2": answers
            // 1 and 2 log in, while 3 and 4 open the risk document. Only "2" also reports the
            // answer to the server, and only when MutualBJ is "1".
            final String forceRiskBj = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;

            dialog.setListener(new RiskInfoDialog.ConfirmListener() {
                @Override
                public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                    dialog.dismiss();

                    // In this branch the later "1" and "2" checks can't match, so after it the
                    // method reaches no other action.
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                        //不强制
                        if ("0".equals(result.code)) {
                            //取消
                            return;
                        } else {
                            dispatchLogin();
                        }
                    }

                    // For answers 3 and 4, a URL starting with "http" is opened in a viewer. Any
                    // other value is read as a protocol reference, and the questionnaire chain
                    // starts without logging in.
                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(result.code)) {
                            //取消
                            return;
                        } else if ("1".equals(result.code) || "2".equals(result.code)) {
                            //发送互动结果,进行登录
                            dispatchLogin();
                        } else if ("3".equals(result.code) || "4".equals(result.code)) {
                            //风险揭示
                            String riskUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(riskUrl)) {
                                if (riskUrl.toLowerCase().startsWith("http") || riskUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(riskUrl));
                                    startActivity(intent);
                                } else {
                                    //QQBINI风险协议
                                    protocolIndex = riskUrl.split(",")[1].substring(0, 1);
                                    // `protocolIndex` is the first character of the second comma
                                    // field. Example: "p,7x" gives "7". It needs at least two
                                    // fields and a non-empty second field.
                                    Logger.debug(LOG_TAG, "mutualInfoClick: " + protocolIndex);
                                    requestRiskQuestions(protocolIndex);
                                }
                            }
                            // After showing the document or starting the questionnaire, the method
                            // stops here, so the login waits for a later action.
                            return;
                        }
                    }

                    // MutualBJ "1" means the answer is reported to the server through
                    // `sendMutualValue` before continuing; a cancel is also reported but does not
                    // log in.
                    String mutualBJ = app.gpAccountInfo.mBasicInfo.MutualBJ;
                    if ("2".equals(forceRiskBj)) {
                        if ("0".equals(result.code)) {
                            //取消
                            if ("1".equals(mutualBJ)) {
                                //发送互动结果选择的是取消
                                sendMutualValue(result.code);
                            }
                        } else if ("1".equals(result.code) || "2".equals(result.code)) {
                            //发送互动结果,进行登录
                            if ("1".equals(mutualBJ)) {
                                sendMutualValue(result.code);
                                dispatchLogin();
                            } else {
                                dispatchLogin();
                            }
                        } else if ("3".equals(result.code) || "4".equals(result.code)) {
                            String riskUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(riskUrl)) {
                                if (riskUrl.toLowerCase().startsWith("http") || riskUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(riskUrl));
                                    startActivity(intent);
                                } else {
                                    //QQBINI风险协议
                                    protocolIndex = riskUrl.split(",")[1].substring(0, 1);
                                    Logger.debug(LOG_TAG, "mutualInfoClick: " + protocolIndex);
                                    requestRiskQuestions(protocolIndex);
                                }
                            }
                        }
                    }

                }
            });
            // Shown through the fragment manager under the tag "riskInfo"; the login goes on only
            // from the confirm callback.
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            dispatchLogin();
        }

    }

    /**
     * Reports the user's answer to the risk notice, using the account and password stored in the
     * account info at login.
     */
    private void sendMutualValue(String value) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = value;
        app.mTradegpNet.sendMutualValue(sdxInfo);
    }

    /**
     * Starts the questionnaire chain; `handleMessage` chains on to answers and then to the paper
     * as each reply arrives.
     */
    private void requestRiskQuestions(String ProtocalIndex) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = ProtocalIndex;
        app.mTradegpNet.queryRiskQuestions(sdxInfo);
    }

    /**
     * Sends the second request of the chain; it must follow the questions reply, because the
     * answers are attached to those questions.
     */
    private void requestRiskAnswers(String protocolIndex) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        app.mTradegpNet.queryRiskAnswers(sdxInfo);
    }
}
