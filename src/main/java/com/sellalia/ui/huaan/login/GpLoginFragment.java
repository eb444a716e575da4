/*
 * Drives the stock trading login screen, from choosing a broker and server addresses through
 * credential checks and the network login to the risk-disclosure steps that follow. getLayoutId
 * and initViews load config and bind views, and initData then fills the form from saved
 * preferences, so initData depends on fields those two set first. A login click validates input,
 * may ask for the phone-state permission, and calls connectTrade. Replies come back through
 * handleMessage: arg1 0 sends the login on a background task, and arg1 1 stores credentials and
 * runs the hint, risk and password-change steps before onLoginSuccess saves the account, posts a
 * LoginEvent and closes the activity. Shared fields such as encryptedAccount, password, authType,
 * accountType, commandPwd and protocolIndex carry state between these callbacks.
 */
package com.sellalia.ui.huaan.login;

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
import com.sellalia.common.view.AddressPickerDialog;
import com.sellalia.common.view.OptionDialog;
import com.sellalia.common.view.ProgressPopup;
import com.sellalia.common.view.RiskInfoDialog;
import com.sellalia.login.LoginEvent;
import com.sellalia.login.RiskCheckData;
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

public class GpLoginFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The tag is built from TradeLoginFragment's simple name, so this screen's log lines appear
     * under that name.
     */
    private static final String TAG = TradeLoginFragment.class.getSimpleName();
    /**
     * Shared with AccountStore to serialize and read back saved stock accounts.
     */
    public Gson gson = new Gson();

    /**
     * Loaded only when branch selection is enabled; its trade_zhongtai section supplies the dep
     * entries.
     */
    protected IniFile bizConfig;
    private TextView titleView;
    private TextView backView;
    private EditText accountInput;
    private EditText passwordInput;
    private TextView accountTypeView;
    private Button loginButton;
    private LinearLayout progressLayout;
    private TextView minuteView;
    private Spinner branchSpinner;
    private TextView brokerNameView;
    private ImageView brokerIcon;
    private RelativeLayout branchLayout;
    private ImageView branchButton;
    private ImageView userButton;
    private RelativeLayout authCodeLayout;
    private EditText authCodeInput;
    private ImageView authCodeButton;
    private Button checkButton;
    private TextView clearButton;
    /**
     * Kept so showConnectError can close an earlier dialog first, and so error 102 shows no extra
     * message while this one is open.
     */
    private DialogUtils errorDialog;
    ProgressPopup timePopup;

    private BranchAdapter branchAdapter = null;
    /**
     * Static, so the list is shared by every instance of this fragment; each entry is "name,key",
     * or null when its config value was empty.
     */
    private static String[] branchNames = null;
    /**
     * Set by initBusinessDept from the trade config; saveBusinessCode stores the branch index only
     * when this is 1.
     */
    private int bizMode = -1; // 1/需要 其它/不需要
    private String selectedBranch = "";
    /**
     * Updated inside BranchAdapter.getView when the spinner draws its selected row, not by a
     * selection listener.
     */
    private int selectedBranchIndex = -1;

    /**
     * Read from LoginAuthCode/authcode in miniFile during initViews; checkAuthCode compares the
     * captcha only when this is 1 and authType is 0.
     */
    private int authCodeMode = -1; // 1/需要 其它/不需要
    /**
     * The latest 4-character code from refreshAuthCode; checkAuthCode needs an exact,
     * case-sensitive match with the typed text.
     */
    private String captchaCode;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * While the server picker is open, showConnectError returns at once, so a second error dialog
     * cannot appear over it; connectTrade and the pick callback reset it.
     */
    private boolean addressDialogShowing = false;
    /**
     * Both values are read on the UI thread in loginTradeServer, so the background send does not
     * have to touch views.
     */
    private String loginMac;
    private String loginSafePwd;

    private QlMobileApp app;
    public CacheStore cache;
    private IniFile tradeConfig = null;
    /**
     * The candidate server addresses that a login click passes to connectTrade, narrowed by
     * filterAddresses.
     */
    private List<String> addressList;

    /**
     * Sent as TradeLoginBean.type; code 7 switches the label to the customer-number form.
     */
    private int accountType;
    /**
     * Code 0 means the local captcha check; code 4 sends the typed safe password with the login;
     * any other code sends an empty safe password.
     */
    private int authType;

    /**
     * Keyed by positions 0..n-1 in config order, so get(i) can be used as a plain indexed list.
     */
    private SparseArray<LoginOption> accountTypes = new SparseArray<>();
    private SparseArray<LoginOption> authTypes = new SparseArray<>();
    private String password;
    /**
     * Taken from the auth-code field when arg1 0 arrives, or set to the new value in modfiyPwd;
     * later copied into mBasicInfo.CommandPassWord.
     */
    private String commandPwd;

    /**
     * Filled by the FN_RISK_QUESTIONS reply, given answers by FN_RISK_ANSWERS, then passed whole
     * to RiskCheckActivity.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();// 需要传输到风险测评
    /**
     * One character taken after the first comma of QQBIniURL, or "1" if that parse throws; reused
     * by all three risk requests.
     */
    private String protocolIndex;
    /**
     * Holds the value behind the masked text shown in the account field; it is set from
     * preferences or from AccountManageActivity.
     */
    private String zjzhAccount; //资金账号
    /**
     * Result of AccountCrypto.unmask on the typed text; used as the login account, the
     * saved-account name and the preference key suffix.
     */
    private String encryptedAccount; //加密账号

    /**
     * Shows the clear button only while the account field has text, so an empty field never offers
     * it.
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
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Besides returning the layout, this stores app and miniFile for later steps; when
     * SmsSwitch/switch is 1 and no phone is saved, it opens AuthCodeActivity with request code 1,
     * and onActivityResult closes the host if that screen returns 0.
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
        // initBrokerView may already call initAccountTypes through showBroker, but it returns
        // early unless qsdm is 0, so this call makes sure the types and auth UI are always built.
        initBrokerView();
        initAccountTypes();
        titleView.setText(R.string.ql_gp_trade_login);

        // Restores the account saved by onLoginSuccess: the full value is kept in zjzhAccount, the
        // field shows the masked form, and the cursor moves to its end.
        String account = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(account)){
            zjzhAccount = account;
            accountInput.setText(AccountCrypto.mask(account));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }

        //验证码
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // A minute value the user picked earlier overrides app.ProgressTimeGP; without one, the
        // app's current value is only displayed.
        String progress = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progress)){
            minuteView.setText(progress + "分钟");
            app.ProgressTimeGP = progress;
        }
        else {
            minuteView.setText(app.ProgressTimeGP + "分钟");
        }

        // Narrows the saved stock server list to the first entry that contains the chosen address,
        // or keeps the full list.
        addressList = addressList = filterAddresses(app.spUtils.getStringList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));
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
        progressLayout = rootView.findViewById(R.id.layout_logingp_on);
        minuteView = rootView.findViewById(R.id.tv_logingp_minute);
        branchSpinner = rootView.findViewById(R.id.spinner_yyb);
        TextView branchView = rootView.findViewById(R.id.tv_yyb);
        branchLayout = rootView.findViewById(R.id.rl_yyb_code);
        branchButton = rootView.findViewById(R.id.iv_yyb2);
        userButton = rootView.findViewById(R.id.iv_user);
        authCodeInput = rootView.findViewById(R.id.et_authCode);
        authCodeButton = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearButton = rootView.findViewById(R.id.tv_clear);
        cache = CacheStore.getInstance(getActivity());
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = rootView.findViewById(R.id.bt_check);
        accountInput.addTextChangedListener(accountWatcher);

        bindClickListeners();
    }

    /**
     * Runs only when miniFile's login/qsdm is 0 (the default -1 also returns). A saved
     * brokers_code other than 0 is rebuilt into app.mBrokersInfo and shown; the account row opens
     * the broker picker only when no broker exists or isTradeLogin is false.
     */
    public void initBrokerView() {
        if (miniFile.getInt("login", "qsdm", -1) != 0) return;

        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            showBroker(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }
    /**
     * Opens the broker list; the chosen broker comes back as a BrokersEvent handled in onEvent.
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
     * Returns a one-element list holding the first address that contains addr. With an empty addr
     * or no match, it returns the input list itself. Example: [a:1, b:2] with "b" gives [b:2], and
     * with "c" gives the original list.
     */
    private List<String> filterAddresses(List<String> addresses, String addr) {
        List<String> filterAddresses = new ArrayList<>();
        if (!TextUtils.isEmpty(addr)) {
            for (String address : addresses) {
                if (address.contains(addr)) {
                    filterAddresses.add(address);
                    break;
                }
            }
        }

        if (filterAddresses.size() == 0) {
            return addresses;
        } else {
            return filterAddresses;
        }
    }

    /**
     * The saved auth_code_gp code wins; -1 falls back to the first option's code. With one option,
     * code 0 shows the captcha image and hides the method button, while any other code shows the
     * button with that option's label and a hidden-digit input. With several options, the button
     * is visible and labelled with the matching option, and the captcha image is visible only for
     * code 0. Example: options (captcha,0),(token,4) and no saved value give code 0 and the
     * captcha label.
     */
    private void updateAuthCodeUi() {
        if (authTypes.size() > 0) {
            int authCodeType = app.spUtils.getInt("auth_code_gp", -1);
            if (authCodeType == -1) {
                authCodeType = authTypes.get(0).code;
            }
            if (authTypes.size() == 1) {
                if (authTypes.get(0).code == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeButton.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    checkButton.setText(authTypes.get(0).label);
                }
            } else {
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == authCodeType) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }

                if (authCodeType == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeButton.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            // authType is changed only when at least one option exists; with none it keeps its
            // earlier value.
            authType = authCodeType;
        }
    }

    /**
     * Parses two pipe-separated lists from the trade config's login section. For account types,
     * field 1 of each comma-separated entry is the label and field 2 the code. For auth methods,
     * field 1 is the label and field 3 the code.
     */
    private void initAccountTypes() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }
        //账号类型
        String loginTypes = tradeConfig.getString("login", "账号类型", "");
        //验证方式
        String authTypes = tradeConfig.getString("login", "安全方式", "");
        // Sent later as TradeLoginBean.fileVersion.
        app.fileVersion = tradeConfig.getString("base", "ver", "");

        // split on an empty setting returns one empty entry, so accountTypes always has an entry 0
        // and the get(0) fallback below finds an option.
        String[] types = loginTypes.split("\\|");
        int accountTypeCode;
        accountTypes.clear();
        if (types.length > 0) {
            for (int i = 0; i < types.length; i++) {
                LoginOption loginOption = new LoginOption();
                loginOption.label = StringUtils.getField(types[i], 1, ',');
                loginOption.code = StringUtils.getIntField(types[i], 2, ',');
                StringUtils.getIntField(types[i], 3, ',');

                accountTypes.put(i, loginOption);
            }
        }

        accountTypeCode = app.spUtils.getInt("account_type_gp", -1);// 如果账户没有设置账户类型，取第一个
        if (accountTypeCode == - 1) {
            // The first configured code is used when the user never picked one in
            // showAccountTypePicker.
            accountTypeCode = accountTypes.get(0).code;
        }

        if (accountTypeCode == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }

        accountType = accountTypeCode;

        // The loop adds one option per auth entry in config order, so option index i matches entry
        // i.
        String[] auth = authTypes.split("\\|");
        this.authTypes.clear();
        if (types.length > 0) {
            for (int i = 0; i < auth.length; i++) {
                LoginOption authTypeCode = new LoginOption();
                authTypeCode.label = StringUtils.getField(auth[i], 1, ',');
                authTypeCode.code = StringUtils.getIntField(auth[i], 3, ',');
                StringUtils.getIntField(auth[i], 2, ',');
                this.authTypes.put(i, authTypeCode);
            }
        }
        // Must run after this.authTypes is rebuilt, because it reads the options and sets authType
        // from them.
        updateAuthCodeUi();

        // 营业部设置
        initBusinessDept();
    }

    /**
     * 账户类型或验证方式选项
     */
    private class LoginOption {
        /**
         * Text shown in the pickers and on the method button.
         */
        public String label = "";
        public int code; // 7: 客户号
    }

    /**
     * Every control sends its click to onClick, which tells them apart by view id.
     */
    protected void bindClickListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        progressLayout.setOnClickListener(this);
        branchLayout.setOnClickListener(this);
        branchButton.setOnClickListener(this);
        userButton.setOnClickListener(this);
        userButton.setOnClickListener(this);
        authCodeButton.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_login_trade) {
            // isTradeLogin must already be set; the message tells the user to log in to options
            // first.
            if (!app.isTradeLogin){
                showMessage("请先登录期权，然后才可以登录股票。");
                return;
            }
            //在此判断账号和密码
            String account = accountInput.getText().toString().trim();
            password = passwordInput.getText().toString().trim();

            if (!DeviceUtils.isNetworkConnected(context)) {
                showMessage("请检查网络是否连接!");
                return;
            }

            if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            }

            // Computed before the password check so that encryptedAccount is ready for every later
            // step of this login attempt.
            encryptedAccount = AccountCrypto.unmask(account, zjzhAccount);

            if (TextUtils.isEmpty(password)) {
                showToast("输入密码不能为空！");
                return;
            }

            // Stops the login when the local captcha is required and wrong.
            if (!checkAuthCode()) return;

            //判断是否授权
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Logger.verbose(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.verbose(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceUtils.getImei(getActivity());
                app.IMSI = DeviceUtils.getImsi(getActivity());
                app.ICCID = DeviceUtils.getIccid(getActivity());
                app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                connectTrade(addressList);
            }
        } else if (id == R.id.layout_logingp_on) {
            //分钟
            timePopup = new ProgressPopup(getActivity(), 1);
            timePopup.setAnimationStyle(R.style.PopupAnimation);
            if (timePopup.isShowing()) {
                timePopup.dismiss();
            } else {
                timePopup.showAtLocation(progressLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                timePopup.isShowing();
                timePopup.setMinuteSelectListener(new ProgressPopup.MinuteSelectListener() {
                    @Override
                    public void onMinuteSelected(String text) {
                        minuteView.setText(text + "分钟");

                        app.spUtils.putString("ProgressTimeGP_progress", text);
                        //更新一下
                        app.ProgressTimeGP = text;
                    }
                });
            }
        } else if (id == R.id.iv_yyb2) {
            // The arrow image opens the branch spinner's dropdown.
            branchSpinner.performClick();
        } else if (id == R.id.iv_user) {
            // Request code 2; the account the user picks returns as RESULT_ACCOUNT in
            // onActivityResult.
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 2);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) { //账户类型
            // A picker is offered only when there is more than one option to choose from.
            if (accountTypes.size() <= 1) return;
            showAccountTypePicker(accountTypes);
        } else if (id == R.id.bt_check) { //验证方式
            if (authTypes.size() <= 1) return;
            showAuthTypePicker(authTypes);
        } else if (id == R.id.tv_clear) {
            accountInput.setText("");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == 0) {
            getActivity().finish();
        } else if (resultCode == AccountManageActivity.RESULT_ACCOUNT) {
            zjzhAccount = data.getStringExtra("account_gp_zjzh");
            accountInput.setText(AccountCrypto.mask(data.getStringExtra("account_gp_zjzh")));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo broker = event.getBrokers();
        if (broker == null) {
            return;
        }
        showBroker(broker);
        addressList = filterAddresses(app.spUtils.getStringList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));
        app.spUtils.putInt("brokers_code", broker.qsdm);
        app.spUtils.putString("brokers_name", broker.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
                break;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // The connection is ready: password and command password are read from the fields
                // again, and the login request goes out on a background task.
                if (msg.arg1 == 0) {
                    password = passwordInput.getText().toString().trim();
                    commandPwd = authCodeInput.getText().toString().trim();
                    loginTradeServer(encryptedAccount, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissProgress();
                    app.gpAccountInfo.mBasicInfo.safeType = authType;
                    app.gpAccountInfo.mBasicInfo.accountType = accountType;
                    app.gpAccountInfo.mBasicInfo.PassWord = password;
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.spUtils.putString("ACCOUNT" + encryptedAccount, password);
                    // With gpSdxEnable, a non-empty AccountHint is shown first, and checkRiskInfo
                    // runs when it is confirmed; otherwise the login goes straight to
                    // proceedLogin.
                    if (app.gpSdxEnable) {
                        String AccountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(AccountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", AccountHint);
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
                    } else {
                        proceedLogin();
                    }
                } else if (msg.arg1 == Packet.FN_MODIFY_PWD) { // 认证口令
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                } else if (msg.arg1 == Packet.FN_RISK_QUESTIONS) { // 取试题
                    Logger.info(TAG, "handlerRecvMsg: 取试题信息成功");
                    TradeResponse res = (TradeResponse) msg.obj;
                    riskQuestions.clear();
                    int count = res.getRowCount();
                    for (int index = 0; index < count; index++) {
                        res.moveTo(index);
                        int questNo = res.getInt(Packet.F_QUEST_NO);
                        String selfDefineTitle = res.getString(Packet.F_QUEST_TITLE);//问题标题
                        int isMulitSelect = res.getInt(Packet.F_QUEST_MULTI);
                        RiskCheckData riskDataItem = new RiskCheckData();
                        riskDataItem.questNo = questNo;
                        riskDataItem.orderNum = index + 1;
                        riskDataItem.questType = isMulitSelect;
                        riskDataItem.title = riskDataItem.orderNum + "、" + selfDefineTitle;
                        riskQuestions.add(riskDataItem);
                    }
                    requestRiskAnswers(protocolIndex);
                } else if (msg.arg1 == Packet.FN_RISK_ANSWERS) {  // 取答案
                    Logger.info(TAG, "handlerRecvMsg: 取取答案信息成功");
                    TradeResponse res = (TradeResponse) msg.obj;
                    int count = res.getRowCount();
                    for (int index = 0; index < count; index++) {
                        res.moveTo(index);
                        String selfAnswer = res.getString(Packet.F_ANSWER);// 答案
                        int questNo = res.getInt(Packet.F_QUEST_NO);//问题编号
                        RiskCheckData dataItem = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                        if (dataItem != null)
                            dataItem.chooseItem.add(selfAnswer);
                    }
                    requestRiskPaper(protocolIndex);
                } else if (msg.arg1 == Packet.FN_RISK_PAPER) {  // 取试卷信息
                    Logger.info(TAG, "handlerRecvMsg: 取试卷信息成功");
                    TradeResponse res = (TradeResponse) msg.obj;
                    String paperTitle = res.getString(Packet.F_PAPER_TITLE);//试卷名称
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // The login failed. arg1 1 means the connection failed and shows the server-choice
            // dialog; otherwise a String payload is shown as a toast.
            case 107: // 交易登录
                app.isGpLogin = false;
                dismissProgress();
                if (msg.arg1 == 1) {
                    showConnectError("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            // When miniFile's login/qsdm is 34 and the error reports a machine binding, the login
            // is sent again with authType 1 and the progress stays up. Otherwise the progress is
            // dismissed, connection failures offer a server choice, and other errors show as a
            // message unless an error dialog is open.
            case 102:
                if (msg.obj instanceof String) {
                    String error = (String) msg.obj;
                    IniFile iniFile = app.getMIniFile();
                    if ((iniFile.getInt("login", "qsdm", 0) == 34) && error.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authType = 1;
                        loginTradeServer(encryptedAccount, password, accountType);
                        return;
                    }

                    dismissProgress();
                    if (error.contains("连接交易服务器失败")) {
                        showConnectError("连接交易服务器失败!");
                        return;
                    }
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        showMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            // Checks the network again to tell a server failure, which offers a server choice,
            // from having no connection, which only shows a toast.
            case 205:
                dismissProgress();

                if (DeviceUtils.isNetworkConnected(context)) {
                    showConnectError("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * Does nothing while the address picker is open. Any visible earlier dialog is closed and
     * replaced, and OK opens showAddressChooser.
     */
    private void showConnectError(String msg) {
        if (addressDialogShowing) {
            return;
        }
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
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
                    showAddressChooser();

                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            Logger.info(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Lists every saved stock address, not the filtered list, and marks the one now connected.
     * Example: [A, B] with B current shows "A" and "B (当前连接服务器)" with index 1 checked. Picking
     * connects with just the raw address at that index, without the suffix.
     */
    private void showAddressChooser() {
        final List<String> addresses = app.spUtils.getStringList("addr_trade_gp");
        final String currAddress = app.mConnectAddress.gpAddress;
        if (addresses==null || addresses.size()<1) return;

        List<String> addressList = new ArrayList<>();
        int checkedIndex = 0;
        int index = 0;
        for (String address : addresses) {
            String addr = address;
            if (TextUtils.equals(address, currAddress)) {
                addr += " (当前连接服务器)";
                checkedIndex = index;
            }
            addressList.add(addr);
            index++;
        }

        addressDialogShowing = true;
        AddressPickerDialog dialog = new AddressPickerDialog(context);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(addressList, checkedIndex, new AddressPickerDialog.AddressPickListener() {
            @Override
            public void onPick(String addr, int index) {
                List<String> list = new ArrayList<>();
                list.add(addresses.get(index));
                Logger.verbose("address==选择==>" + list.get(0));
                connectTrade(list);

                addressDialogShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * The inflated view goes to modfiyPwd when the dialog's option is selected, and modfiyPwd
     * reads the three password fields from it.
     */
    private void showModifyPwdDialog() {
        final View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String result, int which) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Clears the picker flag, shows progress and builds the stock connection from the given
     * addresses. The handler is set so replies reach this fragment. An existing connection gets a
     * version packet, otherwise connect() is called; a null connection ends with a toast.
     */
    private void connectTrade(List<String> addressList) {
        addressDialogShowing = false;
        showProgress("登录中，请稍侯...");
        app.initGpTradeNet(addressList);
        if (app.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissProgress();
            return;
        }

        app.mTradegpNet.setHandler(netHandler);
        Logger.verbose(TAG, "是否断开连接：" + app.mTradegpNet.isConnected());
        if (!app.mTradegpNet.isConnected()) {
            app.mTradegpNet.connect();
        } else {
            app.mTradegpNet.sendVersion(Packet.VERSION, 5);
        }
    }

    // 修改口令: 原口令、新口令、确认口令均不能为空, 且新口令与确认口令一致
    public void modfiyPwd(View view) {
        EditText et_pwd = view.findViewById(R.id.et_pwd);
        EditText et_newPwd = view.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = view.findViewById(R.id.et_confirmPwd);
        String oldPwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = et_newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = et_confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Stored before the request so the FN_MODIFY_PWD reply can copy it into mBasicInfo; 4 is
        // the modify type sent with the request.
        commandPwd = newPwd;
        requestModifyPwd(oldPwd, newPwd, 4);
    }

    // 需要风险提示
    private void checkRiskInfo() {
        // An empty RiskInfo goes straight to proceedLogin. Otherwise a dialog shows RiskInfo, with
        // MutualInfo given as its button setting.
        String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (TextUtils.isEmpty(riskInfo)) {
            proceedLogin();
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            RiskInfoDialog dialog = RiskInfoDialog.newInstance(bundle);
            // 强制风险揭示标识
            String ForceRiskBJ = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setListener(new RiskInfoDialog.ConfirmListener() {
                @Override
                public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                    dialog.dismiss();
                    // Not forced: any result code except "0" continues the login.
                    if (TextUtils.isEmpty(ForceRiskBJ) || "0".equals(ForceRiskBJ)) {// 强制风险揭示为空或0:不强制
                        if ("0".equals(result.code)) { // 不继续登录

                        } else {
                            proceedLogin();
                        }
                    }
                    // Forced: "0" stops, while "1" and "2" continue. "3" and "4" use QQBIniURL: a
                    // non-http value gives the protocol index and starts the question request
                    // (example "x,2ab" gives "2"), and an http value opens in a VIEW intent. Other
                    // codes do nothing.
                    if("1".equals(ForceRiskBJ)){//强制风险揭示为1:强制
                        if ("0".equals(result.code)) { // 不继续登录

                        } else if ("1".equals(result.code)) {
                            proceedLogin();
                        } else if ("2".equals(result.code)) {
                            proceedLogin();
                        } else if ("3".equals(result.code)) {
                            String qqbUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqbUrl)) {
                                if (!qqbUrl.toLowerCase().startsWith("http") && !qqbUrl.toLowerCase().startsWith("https")) {
                                    try {
                                        protocolIndex = qqbUrl.split(",")[1].substring(0, 1);
                                        Logger.debug(TAG, "mutualInfoClick: " + protocolIndex);
                                        requestRiskQuestions(protocolIndex);
                                    } catch (Exception e) {
                                        protocolIndex = "1";
                                        Logger.debug(TAG, "mutualInfoClick: " + protocolIndex);
                                        requestRiskQuestions(protocolIndex);
                                    }
                                } else {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(qqbUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                }
                            }
                        } else if ("4".equals(result.code)) {
                            String qqbUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqbUrl)) {
                                if (!qqbUrl.toLowerCase().startsWith("http") && !qqbUrl.toLowerCase().startsWith("https")) {
                                    try {
                                        protocolIndex = qqbUrl.split(",")[1].substring(0, 1);
                                        Logger.debug(TAG, "mutualInfoClick: " + protocolIndex);
                                        requestRiskQuestions(protocolIndex);
                                    } catch (Exception e) {
                                        protocolIndex = "1";
                                        Logger.debug(TAG, "mutualInfoClick: " + protocolIndex);
                                        requestRiskQuestions(protocolIndex);
                                    }
                                } else {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(qqbUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                    String mutualBJ = app.gpAccountInfo.mBasicInfo.MutualBJ; // 互动标识
                    // Depends on interaction: when MutualBJ is "1", codes "0", "1" and "2" report
                    // the choice through sendMutualInfo, and "1" and "2" then continue the login.
                    // Codes "3" and "4" behave as in the forced case.
                    if("2".equals(ForceRiskBJ)){//强制风险揭示为2:根据互动
                        if ("0".equals(result.code)) {
                            if ("1".equals(mutualBJ))
                                sendMutualInfo(result.code);
                        } else if ("1".equals(result.code)) {
                            if ("1".equals(mutualBJ)) {
                                sendMutualInfo(result.code);
                                proceedLogin();// 发送互动后登录
                            } else {
                                proceedLogin();
                            }
                        } else if ("2".equals(result.code)) {
                            if ("1".equals(mutualBJ)) {
                                sendMutualInfo(result.code);
                                proceedLogin();// 发送互动后登录
                            } else {
                                proceedLogin();
                            }
                        } else if ("3".equals(result.code)) {
                            String qqbUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqbUrl)) {
                                if (!qqbUrl.toLowerCase().startsWith("http") && !qqbUrl.toLowerCase().startsWith("https")) {
                                    try {
                                        protocolIndex = qqbUrl.split(",")[1].substring(0, 1);
                                        Logger.debug(TAG, "mutualInfoClick: " + protocolIndex);
                                        requestRiskQuestions(protocolIndex);
                                    } catch (Exception e) {
                                        protocolIndex = "1";
                                        Logger.debug(TAG, "mutualInfoClick: " + protocolIndex);
                                        requestRiskQuestions(protocolIndex);
                                    }
                                } else {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(qqbUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                }
                            }
                        } else if ("4".equals(result.code)) {
                            String qqbUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqbUrl)) {
                                if (!qqbUrl.toLowerCase().startsWith("http") && !qqbUrl.toLowerCase().startsWith("https")) {
                                    try {
                                        protocolIndex = qqbUrl.split(",")[1].substring(0, 1);
                                        Logger.debug(TAG, "mutualInfoClick: " + protocolIndex);
                                        requestRiskQuestions(protocolIndex);
                                    } catch (Exception e) {
                                        protocolIndex = "1";
                                        Logger.debug(TAG, "mutualInfoClick: " + protocolIndex);
                                        requestRiskQuestions(protocolIndex);
                                    }
                                } else {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(qqbUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        }
    }

    /**
     * loginType "1" requires a new command password first, and the login then finishes in the
     * FN_MODIFY_PWD reply; any other value finishes at once.
     */
    private void proceedLogin() {
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
            // 修改交易口令
            showModifyPwdDialog();
        } else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }

    /**
     * Only authType 0 with authCodeMode 1 is checked, and it needs a non-empty exact match with
     * captchaCode. A wrong code draws a new captcha so the same code cannot be retried; every
     * other combination passes.
     */
    private boolean checkAuthCode() {
        if (authType != 0) {
            return true;
        }
        String inputCode = authCodeInput.getText().toString().trim();
        if (authCodeMode != 1) return true;
        if (inputCode.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        }  else {
            if (!captchaCode.equals(inputCode)) {
                showMessage("验证码不正确!");

                refreshAuthCode();

                return false;
            }
        }
        return true;
    }

    /**
     * Uses ZJZH and PassWord stored when arg1 1 arrived, so it must run only after a successful
     * login reply.
     */
    private void requestModifyPwd(String oldPwd, String newPwd, int modifyType) {
        app.mTradegpNet.setHandler(netHandler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        bean.pwd = oldPwd;
        bean.newPwd = newPwd;
        bean.pwdType = modifyType;
        app.mTradegpNet.modifyPassword(bean);
    }

    /**
     * Order: save the account preference, update the saved-account slots, post LoginEvent(2, 3),
     * record time and branch, then close the activity, which must happen last.
     */
    private void onLoginSuccess() {
        app.spUtils.putString("account_gp", encryptedAccount);
        saveGpAccount();
        EventBus.getDefault().post(new LoginEvent(2, 3)); //登录成功发送消息
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }

    /**
     * Stores the local login time under login_time_gp in the pattern yyyy-MM-dd HH:mm:ss.
     */
    private void saveLoginTime() {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String str = sdf.format(date);
        Logger.info("当前时间：" + str);
        app.spUtils.putString("login_time_gp", str + "");
    }

    /**
     * The branch index is saved only when branch selection is enabled, and getBusinessCode reads
     * it back.
     */
    private void saveBusinessCode() {
        if (bizMode == 1) {
            app.spUtils.putInt("Busines_Code", selectedBranchIndex);
        }
    }

    /**
     * Reads the static branchNames; getItem returns only the position, and the spinner's selection
     * is turned into a branch code in getView.
     */
    private class BranchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return branchNames == null ? 0 : branchNames.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            //convertView为null的时候初始化convertView。
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Null entries come from empty dep values in the config and are shown as blank rows.
            if (branchNames[position] == null) {
                holder.textView.setText("");
                return convertView;
            }
            // Drawing the selected row also sets selectedBranch, selectedBranchIndex and
            // app.yybCode from the key part. Example: "North,12" shows "North" and sets yybCode to
            // "12". yybCode is sent with the login, so it changes only when the spinner draws its
            // selection.
            String[] value = branchNames[position].split(",");
            if (position == branchSpinner.getSelectedItemPosition()) {
                selectedBranch = branchNames[position];
                selectedBranchIndex = position;
                app.yybCode = value[1];
            }
            holder.textView.setText("" + value[0]);
            return convertView;
        }

        public final class ViewHolder {
            public TextView textView;
        }
    }

    /**
     * "yes" at login/是否需要设置营业部 enables branch selection. DepAccount gives the count N, and keys
     * dep1..depN each supply a name (field 1) and a key (field 3), stored as "name,key". Example:
     * DepAccount=2 reads dep1 and dep2 into a two-slot array.
     */
    private void initBusinessDept() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }
        String yybMode = tradeConfig.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(yybMode, "yes")) {
            bizMode = 1;
        } else {
            bizMode = -1;
        }

        if (bizMode == 1) {
            branchLayout.setVisibility(View.VISIBLE);
            bizConfig = app.getTradZtMIniFile();
            int count = bizConfig.getInt("trade_zhongtai", "DepAccount", 0);
            String key;
            String value;
            branchNames = new String[count];
            for (int i = 0; i < count; i++) {
                key = "dep" + (i + 1);
                value = bizConfig.getString("trade_zhongtai", key, "");
                if (value.length() > 0) {
                    String qsName = StringUtils.getField(value, 1, ',');
                    int ctKey = StringUtils.getIntField(value, 3, ',');
                    branchNames[i] = qsName + "," + ctKey;
                }
            }

            branchAdapter = new BranchAdapter();
            branchSpinner.setAdapter(branchAdapter);
            // Restores the branch position saved by saveBusinessCode.
            branchSpinner.setSelection(getBusinessCode());
        } else {
            branchLayout.setVisibility(View.GONE);
        }
    }

    private int getBusinessCode() {
        // Returns the stored Busines_Code integer, which setSelection uses as a spinner position.
        String Busines_Code = app.spUtils.getInt("Busines_Code") + "";
        return !TextUtils.isEmpty(Busines_Code) ? app.spUtils.getInt("Busines_Code") : 0;
    }

    private void saveGpAccount() {
        // Scans slots GP_Account0..COUNTGP and removes the first whose accName equals
        // encryptedAccount, so the same account is not listed twice. Example: COUNTGP 2 with the
        // account in slot 1 clears slot 1, and the new record goes to slot 3.
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.load(gson, cache, "GP_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.load(gson, cache, "GP_Account" + i).accName, encryptedAccount)) {
                    AccountStore.remove(cache, "GP_Account" + i);
                    break;
                }
            }
        }
        saveAccountInfo();
        // Saves the count after saveAccountInfo has raised it, so the next scan covers the new
        // slot.
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);//股票账号总数
    }

    private void saveAccountInfo() {
        // The count is raised before saving, so the new record goes to the slot one above the
        // previous highest.
        app.COUNTGP++;
        Account account = new Account();
        account.accName = encryptedAccount;
        account.accPwd = password;
        // Each holder code in gdzhList becomes one Shares entry on the saved account.
        for (AccountInfo.StockHolderInfo info : app.gpAccountInfo.gdzhList) {
            Shares shares = new Shares();
            shares.shaName = info.gdzh;
            account.lst.add(shares);
        }
        AccountStore.save(account, gson, cache, "GP_Account" + app.COUNTGP);
    }

    private void refreshAuthCode() {
        // Draws a new 4-character code as the button background. In debug builds with authType 0
        // the field is pre-filled with it; in other builds the field is cleared.
        captchaCode = captchaGenerator.createCode(4);
        authCodeButton.setBackgroundDrawable(captchaGenerator.createDrawable(captchaCode));
        captchaGenerator.createDrawable(captchaCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeInput.setText(captchaCode);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * 选择验证方式
     */
    private void showAuthTypePicker(final SparseArray<LoginOption> authTypes) {
        String[] labels = new String[authTypes.size()];
        int index = 0;
        for (int i = 0; i < authTypes.size(); i++) {
            if (authTypes.get(i).code == authType) {
                index = i;
            }
            labels[i] = authTypes.get(i).label;
        }
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(labels, index, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String result, int which) {
                app.spUtils.putInt("auth_code_gp", authTypes.get(which).code);
                authType = authTypes.get(which).code;

                if (authTypes.get(which).code == 0) {
                    authCodeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeButton.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                checkButton.setText(result);
            }
        });
        dialog.show();
    }

    /**
     * Preselects the current accountType. A choice is saved as account_type_gp for
     * initAccountTypes and updates the label, with code 7 showing the customer-number form.
     */
    private void showAccountTypePicker(final SparseArray<LoginOption> loginTypes) {
        String[] labels = new String[loginTypes.size()];
        int index = 0;
        for (int i = 0; i < loginTypes.size(); i++) {
            if (loginTypes.get(i).code == accountType) {
                index = i;
            }
            labels[i] = loginTypes.get(i).label;
        }
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(labels, index, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String result, int which) {
                app.spUtils.putInt("account_type_gp", loginTypes.get(which).code);
                accountType = loginTypes.get(which).code;

                if (loginTypes.get(which).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Shows the broker name and the icon appicon_<qsdm> from mipmap, or a default icon when that
     * resource is missing. It then rebuilds the stock server list and reloads the trade config for
     * this broker.
     */
    private void showBroker(BrokersInfo broker) {
        brokerNameView.setText(broker.qsName);
        app.mBrokersInfo = broker;

        String imgUrl = "appicon_" + broker.qsdm;
        int imgId = getResources().getIdentifier(imgUrl, "mipmap", context.getPackageName());
        Logger.verbose(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            brokerIcon.setImageResource(R.mipmap.login_icon);
        } else {
            brokerIcon.setImageResource(imgId);
        }

        Set<String> serverAddrs = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.verbose(TAG, "serverAddrList=" + serverAddrList);
            // The number of "|" characters sets the upper bound for addr1..addrN, and the loop
            // stops at the first missing key. Entries that lack the broker name or contain 期权
            // (options) are skipped, and only the part before the first "|" is kept.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String addrName = "addr" + i;
                String addrItem = StringUtils.getValue(serverAddrList, addrName, '=', ',');
                if (TextUtils.isEmpty(addrItem)) break;
                if (!addrItem.contains(broker.qsName)) continue;
                if (addrItem.contains("期权")) continue; // 去掉期权

                Logger.verbose(TAG, "serveraddr:" + addrItem);
                addrItem = addrItem.split("\\|")[0];
                serverAddrs.add(addrItem);
            }
        }
        IniFile iniFile = new IniFile();
        // The bundled brokers.cfg adds addresses under addr_list/add, filtered the same way as the
        // saved list.
        iniFile.load(iniFile.readFile(context, "brokers.cfg"));
        String addrList = iniFile.getString("addr_list", "add", "");
        Logger.verbose(TAG, "addrList=" + addrList);

        int count = countOccurrences(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String addrName = "addr" + i;
            String addrItem = StringUtils.getValue(addrList, addrName, '=', ',');
            if (TextUtils.isEmpty(addrItem)) break;
            if (!addrItem.contains(broker.qsName)) continue;
            if (addrItem.contains("期权")) continue;

            Logger.verbose(TAG, "localaddr:" + addrItem);
            addrItem = addrItem.split("\\|")[0];
            serverAddrs.add(addrItem);
        }

        // The HashSet removes duplicates from the two sources but keeps no order, so the saved
        // list order can differ from the config order.
        List<String> item = new ArrayList<>();
        item.addAll(serverAddrs);

        for (String addr : item) {
            Logger.verbose(TAG, "Final addr--->" + addr);
        }

        app.spUtils.putList(item, "addr_trade_gp");

        Logger.verbose(TAG, "读取配置文件:" + "trade_server" + broker.qsdm + ".ini");
        // The configuration is reset before getTradeCfg so tradeConfig belongs to the new broker;
        // initAccountTypes then rebuilds the types, auth options and branches from it.
        app.resetConfigurationFile();
        tradeConfig = app.getTradeCfg();

        initAccountTypes();
    }

    // 请求发送协议C
    private void requestRiskQuestions(String proticalIndex) {
        // This and the next three requests each point the connection handler at this fragment
        // first, so their replies arrive in handleMessage under arg1.
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = proticalIndex;
        app.mTradegpNet.queryRiskQuestions(sdxInfo);
    }

    // 请求发送协议D
    private void requestRiskAnswers(String proticalIndex) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = proticalIndex;
        app.mTradegpNet.queryRiskAnswers(sdxInfo);
    }

    // 请求发送协议E
    private void requestRiskPaper(String proticalIndex) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = proticalIndex;
        app.mTradegpNet.queryRiskPaper(sdxInfo);
    }

    // 互动信息
    private void sendMutualInfo(String mutualValue) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = mutualValue;
        app.mTradegpNet.sendMutualValue(sdxInfo);
    }

    public void loginTradeServer(final String account, final String pwd, final int loginType) {
        // Read on the UI thread before the task starts; only the IP lookup and the send run in the
        // background.
        loginMac = DeviceUtils.getMacAddress(getActivity());
        loginSafePwd = authCodeInput.getText().toString().trim();
        AsyncRunner.execute(new AsyncRunner.TaskCallback() {
            @Override
            public void run() {
                String address = DeviceUtils.getIpAddress();
                sendTradeLogin(account, pwd, loginType, address);
            }
        });
    }

    private void sendTradeLogin(String gpAccount, String pwd, int accountType, String ip) {
        // Builds the login request from the fields and app-wide device values. att and market are
        // fixed at 0, and code_yyb is whatever the branch spinner last set.
        app.mTradegpNet.setHandler(netHandler);
        TradeLoginBean tradeLoginBean = new TradeLoginBean();
        tradeLoginBean.type = accountType;
        tradeLoginBean.att = 0;
        tradeLoginBean.market = 0;
        tradeLoginBean.account = gpAccount;
        tradeLoginBean.tradePwd = pwd;
        tradeLoginBean.phone = app.spUtils.getString("phone");
        tradeLoginBean.ip = ip;
        tradeLoginBean.mac = loginMac;
        tradeLoginBean.imei = app.IMEI;
        tradeLoginBean.imsi = app.IMSI;
        tradeLoginBean.iccid = app.ICCID;
        tradeLoginBean.lineNumber = app.LINENUMBER;
        tradeLoginBean.version = "V5.6.0.50(20201203)";//交易登录时填写当前客户端版本号
        tradeLoginBean.code_yyb = app.yybCode;
        tradeLoginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only authType 4 sends the typed safe password; every other method sends an empty one.
        if (authType == 4) {
            tradeLoginBean.safeType = authType;
            tradeLoginBean.safePwd = loginSafePwd;
        } else {
            tradeLoginBean.safeType = authType;
            tradeLoginBean.safePwd = "";
        }
        tradeLoginBean.fileVersion = app.fileVersion;
        app.mTradegpNet.login(tradeLoginBean, 5);

        // The request is saved as JSON under gplogin_info after it has been sent.
        String jsonStr = new Gson().toJson(tradeLoginBean);
        app.spUtils.putString("gplogin_info", jsonStr);
    }

    /**
     * 计算字符出现次数
     *
     * @param inputStr    输入字符串
     * @param countSource 计算来源字符串
     * @return result 计算结果
     */
    private int countOccurrences(String inputStr, String countSource) {
        // currpos -2 marks the first pass, so the first search starts at index 0; each later
        // search starts one character after the last match. Example: "a|b|c" with "|" finds 1 and
        // 3, giving 2. Because each search restarts one character after the last match,
        // overlapping matches count: "aaa" with "aa" gives 2.
        int count = 0;
        int currpos = -2;
        while (currpos != -1) {
            if (currpos == -2) {
                currpos = -1;
            }
            currpos = inputStr.indexOf(countSource, currpos + 1);
            if (currpos != -1) {
                count += 1;
            }
        }
        return count;
    }
}
