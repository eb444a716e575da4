/*
 * Runs the stock-trading login screen: it builds its choices from the trade config, sends the
 * login over the shared trade connection, then walks the user through the server's follow-up
 * dialogs. initData and applyBrokerInfo fill the account types, auth types, business-department
 * spinner and candidate server addresses. A login click checks the input, captcha and phone-state
 * permission, and then login() hands netHandler to app.mTradegpNet. handleMessage continues the
 * flow: the version reply triggers startTradeLogin, and a login reply leads through the risk and
 * evaluation dialogs to checkLoginMode. checkLoginMode ends either in a forced command-password
 * change or in onLoginSuccess, which saves the account and finishes the activity. State is shared
 * through the QlMobileApp singleton and its spUtils preference keys, and every failure reply shows
 * a fresh captcha.
 */
package com.sellalia.ui.qlmoni.login;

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
import com.sellalia.common.bean.TradeBaseBean;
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
import com.sellalia.utils.AsyncRunner;
import com.sellalia.utils.CacheStore;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.DeviceUtils;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Description: 股票交易登录界面
 */
public class GpLoginFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = GpLoginFragment.class.getSimpleName();

    private TextView titleText;
    private TextView backText;
    private TextView brokerNameText;
    private ImageView brokerIcon;
    private EditText accountEdit;
    private EditText pwdEdit;
    private Button loginButton;
    private TextView minuteText;
    private LinearLayout loginOnLayout;
    /**
     * Created anew on each tap of the keep-time row; it is kept only so the popup can be referred
     * to after it is shown.
     */
    ProgressPopup loginPopup;

    private RelativeLayout yybLayout;
    private Spinner yybSpinner;
    private TextView accountTypeText;
    private YybAdapter yybAdapter = null;
    /**
     * 1 when the trade config asks for a business department and -1 otherwise; saveBusinessCode
     * persists the spinner index only when this is 1.
     */
    private int needDept = -1;
    private ImageView yybArrow;

    private ImageView userImage;
    private EditText authCodeEdit;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;

    public CacheStore storage;
    public Gson gson = new Gson();
    private TextView clearText;

    /**
     * Real account text sent to the server and used as the saved-account key; onClick derives it
     * from the edit field and zjzh, because the field may show only a masked form.
     */
    private String account;
    /**
     * Full account loaded from preferences or returned by the account manager, while accountEdit
     * shows AccountCrypto.mask of it.
     */
    private String zjzh;
    private String tradePwd;
    /**
     * Auth-field text sent with the login; modfiyPwd replaces it with the new value before a
     * command-password change is sent.
     */
    private String commandPwd;
    /**
     * Static, so it is shared by every instance of this fragment. Each entry is "name,code", and
     * it stays null where the department key in the ini was empty.
     */
    private static String[] yybItems = null;
    private String yybSelected = "";
    /**
     * Set by YybAdapter.getView when it draws the selected row, not by a selection listener;
     * saveBusinessCode stores it.
     */
    private int yybIndex = -1;

    private int accountType;
    /**
     * Type code taken from the auth-type config entries. validateAuthCode checks the local captcha
     * only for 0, and sendTradeLogin sends the typed safe password only for 4.
     */
    private int authType;
    /**
     * Captured on the main thread by startTradeLogin so the background send does not have to touch
     * views or the activity.
     */
    private String loginMac;
    private String loginSafePwd;
    /**
     * Text of the captcha image currently shown; validateAuthCode compares the typed code against
     * it exactly.
     */
    private String authCode;
    /**
     * Read from the mini ini in initViews; only 1 shows the captcha layout and turns on captcha
     * validation.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator captcha = new CaptchaGenerator();

    private Button checkButton;
    private QlMobileApp app;
    private DialogUtils dialog;
    protected IniFile zhongtaiIni;
    private IniFile tradeConfig = null;

    /**
     * Keyed 0..n-1 in config order and used like a list; the dialogs and initAuthType index it by
     * position.
     */
    private SparseArray<TypeItem> accountTypes = new SparseArray<TypeItem>();
    private SparseArray<TypeItem> authTypes = new SparseArray<TypeItem>();
    /**
     * Candidate server addresses handed to login(); applyBrokerInfo and filterAddresses may narrow
     * it to the one preferred address.
     */
    private List<String> addressList;
    /**
     * True while the server picker is open, so showErrorDialog stays quiet; login() clears it
     * again.
     */
    private boolean addressSelecting;

    /**
     * 更新验证码
     */
    private void refreshAuthCode() {
        // Makes a new 4-character code and shows it as the image background, so the old code no
        // longer passes validateAuthCode.
        authCode = captcha.createCode(4);
        authCodeImage.setBackgroundDrawable(captcha.createDrawable(authCode));
        captcha.createDrawable(authCode).getBitmap().recycle();
        // In debug builds the field is prefilled, and only when authType is 0; in release builds
        // it is cleared so each new image needs new input.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    @Override
    public int getLayoutId() {
        // Also assigns app and miniFile here, and initViews and initBrokerInfo read miniFile
        // later.
        app = super.app;
        miniFile = app.getMIniFile();
        int isTime = miniFile.getInt("SmsSwitch", "switch", 0);
        // When the SMS switch is 1 and no phone number is stored, phone verification is started
        // with request code 1, and onActivityResult closes the host if the user cancels it.
        if (isTime == 1 && TextUtils.isEmpty(app.spUtils.getString("phone"))) {
            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }

        return R.layout.ql_activity_login_gp;
    }

    /**
     * One option parsed from a config entry: the label shown in the option dialog and the type
     * code sent to the server.
     */
    private class TypeItem {
        public String label = "";
        public int type;
    }

    @Override
    public void initData() {
        // initBrokerInfo can itself call initAccountTypes through applyBrokerInfo, so a restored
        // broker's config is loaded before this second call.
        initBrokerInfo();
        initAccountTypes();
        titleText.setText(R.string.ql_gp_trade_login);
        String zjzh = app.spUtils.getString("account_gp");
        // A saved account restores zjzh, shows its masked form and puts the cursor at the end.
        if (!TextUtils.isEmpty(zjzh)) {
            this.zjzh = zjzh;
            accountEdit.setText(AccountCrypto.mask(zjzh));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // A saved keep-time minute value takes priority over app.ProgressTimeGP and is copied into
        // it; without one, the app default is shown.
        String minute = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(minute)) {
            minuteText.setText(minute + "分钟");
            app.ProgressTimeGP = minute;
        } else {
            minuteText.setText(app.ProgressTimeGP + "分钟");
        }
        // The saved server list is narrowed to the user's chosen address when one matches; for
        // example, the list [a:1, b:2] with choice "b" gives [b:2].
        addressList = addressList = filterAddresses(app.spUtils.getStringList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));
    }

    private void initAccountTypes() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();//获取配置文件
        }

        // Both settings are '|'-separated entries with ','-separated fields, and the file version
        // kept on app is sent with each login.
        String accountTypes = tradeConfig.getString("login", "账号类型", "");
        String authTypes = tradeConfig.getString("login", "安全方式", "");
        app.fileVersion = tradeConfig.getString("base", "ver", "");

        String[] list = accountTypes.split("\\|");
        this.accountTypes.clear();
        if (list.length > 0) {
            // Field 1 is the label and field 2 is the type code; for example,
            // "Fund,0,x|Client,7,y" gives item 0 with type 0 and item 1 with type 7. Field 3 is
            // read but not kept.
            for (int i = 0; i < list.length; i++) {
                TypeItem item = new TypeItem();
                item.label = StringUtils.getField(list[i], 1, ',');
                item.type = StringUtils.getIntField(list[i], 2, ',');
                StringUtils.getIntField(list[i], 3, ',');
                this.accountTypes.put(i, item);
            }
        }
        // A type saved by showAccountTypeDialog wins; otherwise the first config entry's type is
        // used. Type 7 gets the customer-number caption and every other type the fund-account
        // caption.
        int accountType = app.spUtils.getInt("account_type_gp", -1);
        if (accountType == -1) {
            accountType = this.accountTypes.get(0).type;
        }
        if ((accountType == 7)) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        this.accountType = accountType;

        String[] authList = authTypes.split("\\|");
        this.authTypes.clear();
        if (list.length > 0) {
            // For auth types the field order differs from account types: the type code is field 3,
            // not field 2.
            for (int i = 0; i < authList.length; i++) {
                TypeItem item = new TypeItem();
                item.label = StringUtils.getField(authList[i], 1, ',');
                item.type = StringUtils.getIntField(authList[i], 3, ',');
                StringUtils.getIntField(authList[i], 2, ',');
                this.authTypes.put(i, item);
            }
        }
        // Both calls need tradeConfig and the filled auth types, so they must stay after the
        // parsing above.
        initAuthType();
        initBusinessDept();

    }

    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // Read before the views are bound; initData uses it to show or hide the captcha layout.
        authCodeMode = miniFile.getInt("LoginAuthCode", "authcode", 0);
        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        backText = (TextView) rootView.findViewById(R.id.tv_back);
        brokerNameText = (TextView) rootView.findViewById(R.id.tv_qs);
        brokerIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        accountEdit = (EditText) rootView.findViewById(R.id.et_user);
        pwdEdit = (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeText = ((TextView) rootView.findViewById(R.id.tv_type));
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
        loginOnLayout = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        minuteText = (TextView) rootView.findViewById(R.id.tv_logingp_minute);

        yybSpinner = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        TextView yybTextView = (TextView) rootView.findViewById(R.id.tv_yyb);
        yybLayout = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);
        yybArrow = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        userImage = (ImageView) rootView.findViewById(R.id.iv_user);

        authCodeEdit = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeImage = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        clearText = (TextView) rootView.findViewById(R.id.tv_clear);
        // Cache that AccountStore uses to hold saved accounts in slots named GP_Account plus a
        // number; app.COUNTGP is the highest slot used so far.
        storage = CacheStore.getInstance(getActivity());
        //如果不为0说明已经存储账号信息
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");

        checkButton = (Button) rootView.findViewById(R.id.bt_check);
        // Shows the clear button only while the account field has text.
        accountEdit.addTextChangedListener(accountTextWatcher);

        bindClickListeners();
    }

    public void initBrokerInfo() {
        // Broker restoring runs only when the mini ini's qsdm is exactly 0; a missing key reads as
        // -1 and returns at once.
        int qsdm = miniFile.getInt("login", "qsdm", -1);
        if (qsdm != 0) {
            return;
        }
        int spCode = app.spUtils.getInt("brokers_code");
        // A saved broker code rebuilds app.mBrokersInfo from preferences and applies it, which
        // also loads that broker's addresses and config.
        if (spCode != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            applyBrokerInfo(app.mBrokersInfo);
        } else {
            brokerNameText.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row opens the broker picker only when no broker is set or no trade login is
        // active.
        if (app.mBrokersInfo == null || !app.isTradeLogin)
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
    }

    TextWatcher accountTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                clearText.setVisibility(View.VISIBLE);
            } else {
                clearText.setVisibility(View.GONE);
            }
        }
    };

    /**
     * 选择券商点击事件
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The chosen broker comes back as a BrokersEvent, which onEvent handles.
            switch (v.getId()) {
                case R.id.rl_account:
                    startActivity(new Intent(context, QLSelectBrokersActivity.class));
                    break;
            }
        }
    };

    protected void bindClickListeners() {
        backText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginOnLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybArrow.setOnClickListener(this);
        userImage.setOnClickListener(this);
        // The user image opens the account manager and the auth-code image refreshes the captcha;
        // both are routed through onClick.
        userImage.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearText.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        // Request 1 is the phone verification started in getLayoutId; cancelling it closes the
        // whole host activity.
        if (resultCode == Activity.RESULT_CANCELED && requestCode == 1) {
            activity.finish();
        } else if (resultCode == AccountManageActivity.RESULT_ACCOUNT) {
            zjzh = data.getStringExtra("account_gp_zjzh");
            accountEdit.setText(AccountCrypto.mask(data.getStringExtra("account_gp_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:
                // The checks run in order: network, non-empty account, password, then captcha; the
                // first failure shows a message and stops the login.
                String accountText = accountEdit.getText().toString().trim();
                tradePwd = pwdEdit.getText().toString().trim();
                if (!DeviceUtils.isNetworkConnected(context)) {
                    showToast("请检查网络是否连接!");
                    return;
                } else if (TextUtils.isEmpty(accountText)) {
                    showMessage("输入账户不能为空！");
                    return;
                }
                // The typed text and the stored full account zjzh go to AccountCrypto.unmask, so a
                // masked prefill still yields the real account.
                account = AccountCrypto.unmask(accountText, zjzh);

                if (TextUtils.isEmpty(tradePwd)) {
                    showMessage("输入密码不能为空！");
                    return;
                }
                if (!validateAuthCode()) {
                    return;
                }

                // Without phone-state permission a request with code 122 is made, and
                // onRequestPermissionsResult then continues the login; with it, device ids are
                // read first.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    app.ICCID = DeviceUtils.getIccid(getActivity());
                    app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                    login(addressList);
                }
                break;
            case R.id.layout_logingp_on:
                loginPopup = new ProgressPopup(getActivity(), 1);
                loginPopup.setAnimationStyle(R.style.PopupAnimation);
                if (loginPopup.isShowing()) {
                    loginPopup.dismiss();
                } else {
                    loginPopup.showAtLocation(loginOnLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    loginPopup.isShowing();
                    // A chosen minute value is written to the label, to preferences and to
                    // app.ProgressTimeGP, so initData restores it next time.
                    loginPopup.setMinuteSelectListener(new ProgressPopup.MinuteSelectListener() {
                        @Override
                        public void onMinuteSelected(String minute) {
                            minuteText.setText(minute + "分钟");
                            app.spUtils.putString("ProgressTimeGP_progress", minute);
                            app.ProgressTimeGP = minute;
                        }
                    });
                }
                break;
            case R.id.iv_yyb2:
                yybSpinner.performClick();
                break;
            case R.id.iv_user:
                Intent intent = new Intent(getActivity(), AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);
                startActivityForResult(intent, 2);
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                // With one or no account types there is nothing to choose, so the tap is ignored;
                // the auth-type button does the same.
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
     * Runs on the main thread because it updates views; persisting the broker lets initBrokerInfo
     * restore it on a later visit.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo mBrokersInfo = event.getBrokers();
        if (mBrokersInfo == null)
            return;
        applyBrokerInfo(mBrokersInfo);
        app.spUtils.putInt("brokers_code", mBrokersInfo.qsdm);
        app.spUtils.putString("brokers_name", mBrokersInfo.qsName);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122: {
                // Login goes ahead either way; when permission is denied, fixed placeholder
                // strings and empty values stand in for the device ids.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    app.ICCID = DeviceUtils.getIccid(getActivity());
                    app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                    login(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    login(addressList);
                }
                break;
            }
        }
    }

    /**
     * 登录
     */
    private void login(List<String> addressList) {
        // Clears the picker flag so errors from this attempt can show the error dialog again.
        addressSelecting = false;
        showProgress("登录中，请稍侯...");
        // The connection is rebuilt from the given address list; a null result means no usable
        // address, and the progress dialog is closed.
        app.initGpTradeNet(addressList);
        if (app.mTradegpNet == null) {
            showMessage("无股票交易连接地址");
            dismissProgress();
            return;
        }
        // Replies from the trade connection are posted to netHandler and reach handleMessage.
        app.mTradegpNet.setHandler(netHandler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradegpNet.isConnected());
        // When already connected, the version packet is sent at once; its reply in handleMessage
        // starts the actual trade login.
        if (!app.mTradegpNet.isConnected()) {
            app.mTradegpNet.connect();
        } else {
            app.mTradegpNet.sendVersion(Packet.VERSION, 5);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Message codes come from the trade connection; every failure branch here refreshes the
        // captcha, because the used code must not be reused.
        switch (msg.what) {
            case 205:
                dismissProgress();
                // A live network means the server could not be reached, so the dialog with its
                // server-picker option is shown; otherwise only a toast appears.
                if (DeviceUtils.isNetworkConnected(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 107:
                // Marks the stock account as logged out before the error is reported.
                app.isGpLogin = false;
                dismissProgress();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showMessage((String) msg.obj);
                }
                refreshAuthCode();
                break;
            case 100: {
                if (msg.arg2 == Packet.GROUP && msg.arg1 == Packet.FN_VERSION) {
                    // The password and auth field are read again now, so values edited while the
                    // version exchange ran are the ones sent.
                    String tempPwd = pwdEdit.getText().toString().trim();//保存上一次登录的密码,用于修改交易密码成功后直接进行登录
                    String tempCommandPwd = authCodeEdit.getText().toString().trim();
                    tradePwd = tempPwd;
                    commandPwd = tempCommandPwd;
                    startTradeLogin(account, tradePwd, accountType);
                } else if (msg.arg1 == 1) {
                    // Login accepted: the session's auth type, account type and passwords are
                    // stored on gpAccountInfo, and the password is saved under "ACCOUNT" plus the
                    // account.
                    dismissProgress();
                    app.gpAccountInfo.mBasicInfo.safeType = authType;
                    app.gpAccountInfo.mBasicInfo.accountType = accountType;
                    app.gpAccountInfo.mBasicInfo.PassWord = tradePwd;
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.spUtils.putString("ACCOUNT" + account, tradePwd);
                    // When gpSdxEnable is set, an account hint dialog (if present) is shown first
                    // and then the risk prompts; otherwise login finishes through checkLoginMode.
                    if (app.gpSdxEnable) {
                        String accountHint = app.gpAccountInfo.mBasicInfo.AccountHint;

                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", accountHint);
                            args.putString("dialog_button", getString(R.string.ql_ok));
                            final RiskInfoDialog dialog = RiskInfoDialog.newInstance(args);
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
                        checkLoginMode();
                    }
                } else if (msg.arg1 == Packet.FN_MODIFY_PWD) { //认证口令修改成功
                    showMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    // The new command password chosen in modfiyPwd becomes the session value; the
                    // user is then marked logged in, and the login state is saved before the host
                    // finishes.
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();//保存营业部
                    getActivity().finish();
                } else if (msg.arg2 == Packet.GROUP_EVALUATION && msg.arg1 == Packet.FN_EVALUATION && msg.obj instanceof TradeResponse) {
                    // The reply to the evaluation query sent from checkRiskInfo; the prompt shown
                    // is the account's Compwdforcmodiflag text.
                    showDynamicEvaluation(app.gpAccountInfo.mBasicInfo.Compwdforcmodiflag);
                }
                break;
            }
            case 102:
                if (msg.obj instanceof String) {
                    String str = (String) msg.obj;
                    // For mini-ini qsdm 34, a machine-binding error switches authType to 1 and
                    // retries the login at once, leaving the progress dialog open.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34
                            && str.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authType = 1;
                        startTradeLogin(account, tradePwd, accountType);
                        return;
                    }
                    dismissProgress();
                    if (str.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // A toast is shown only when no error dialog is already up, so the two never
                    // stack.
                    if (dialog == null || !dialog.isShowing()) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
        }
    }

    private void showAuthTypeDialog(final SparseArray<TypeItem> types) {
        // The index of the current authType is preselected; if none matches, the first item is
        // preselected, and with duplicates the last match wins.
        int index = 0;
        final String[] items = new String[types.size()];
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).type == authType) {
                index = i;
            }
            items[i] = types.get(i).label;
        }

        OptionDialog optionDialog = new OptionDialog(getActivity());
        optionDialog.setItems(items, index, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String text, int position) {
                // The choice is persisted so initAuthType restores it. Type 0 shows the numeric
                // captcha with a fresh image; any other type hides the image and turns the field
                // into a cleared numeric password input.
                app.spUtils.putInt("auth_code_gp", types.get(position).type);
                authType = types.get(position).type;
                if (types.get(position).type == 0) {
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
                checkButton.setText(text);
            }
        });
        optionDialog.show();
    }

    private void showAccountTypeDialog(final SparseArray<TypeItem> types) {
        int index = 0;
        final String[] items = new String[types.size()];
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).type == accountType) {
                index = i;
            }
            items[i] = types.get(i).label;
        }

        OptionDialog optionDialog = new OptionDialog(getActivity());
        optionDialog.setItems(items, index, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String text, int position) {
                // The chosen type is persisted under "account_type_gp"; type 7 switches the
                // caption to the customer-number form, matching initAccountTypes.
                app.spUtils.putInt("account_type_gp", types.get(position).type);
                accountType = types.get(position).type;
                if ((types.get(position).type == 7)) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        optionDialog.show();
    }

    private void checkLoginMode() {
        // A server loginType of "1" blocks completion until the command password is changed; its
        // reply is handled in handleMessage.
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {//是否强制修改口令
            showModifyPwdDialog();
        } else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }

    /**
     * 修改口令
     */
    private void showModifyPwdDialog() {
        // The inflated view holds the three password fields that modfiyPwd reads when the dialog
        // is confirmed.
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        OptionDialog optionDialog = new OptionDialog(getActivity());
        optionDialog.setTitle("修改口令");
        optionDialog.setCustomView(view, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String text, int position) {
                modfiyPwd(view);
            }
        });
        optionDialog.show();
    }

    private void showRiskTable() {
        Bundle args = new Bundle();
        args.putString("dialog_title", "风险等级对照表");
        args.putString("data_url", getString(R.string.feng_xian_url));
        // The button spec is a '|'-separated list of "code,label" pairs; confirming here runs
        // checkRiskInfo again, so the risk notice reappears.
        args.putString("dialog_button", "5,确认|");
        final RiskInfoDialog dialog = RiskInfoDialog.newInstance(args);
        dialog.setListener(new RiskInfoDialog.ConfirmListener() {
            @Override
            public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                try {
                    checkRiskInfo();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getFragmentManager(), "");
    }

    /**
     * 从服务器获取到风险特性后进行提示
     */
    private void checkRiskInfo() {
        // With no risk text from the server, the login goes straight to checkLoginMode.
        final String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", riskInfo);
            args.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            final RiskInfoDialog dialog = RiskInfoDialog.newInstance(args);
            final String forceRiskBj = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setListener(new RiskInfoDialog.ConfirmListener() {
                @Override
                public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                    refreshAuthCode();
                    dialog.dismiss();
                    String temprotocolBj = app.gpAccountInfo.mBasicInfo.MutualBJ;
                    // Code 0 closes the dialog and sends the choice back only when MutualBJ is
                    // "1"; login does not continue from this branch.
                    if ("0".equals(result.code)) {//关闭
                        if ("1".equals(temprotocolBj)) {
                            sendRiskMutual(result.code);
                        }
                    } else if ("1".equals(result.code) || "2".equals(result.code)) {
                        if ("1".equals(temprotocolBj)) {
                            sendRiskMutual(result.code);
                            checkLoginMode();
                        } else {
                            checkLoginMode();
                        }
                    } else if ("3".equals(result.code) || "4".equals(result.code)) {
                        // Codes 3 and 4 open the QQBIniURL as a web page when it starts with
                        // "http"; any other non-empty value opens RiskCheckActivity. Neither path
                        // continues the login here.
                        final String qqurl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(qqurl)) {
                            if (qqurl.toLowerCase().startsWith("http") || qqurl.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(qqurl);
                                intent.setData(content_url);
                                startActivity(intent);
                            } else {
                                Intent intent;
                                try {
                                    intent = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle datas = new Bundle();
                                    datas.putInt("from_where", 2);
                                    intent.putExtras(datas);
                                    getActivity().startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if ("99".equals(result.code)) {//风险等级对照表
                        showRiskTable();
                    } else if ("8".equals(result.code)) {
                        TradeBaseBean tradeBaseBean = new TradeBaseBean();
                        tradeBaseBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
                        tradeBaseBean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
                        app.mTradegpNet.queryEvaluation(tradeBaseBean);
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            checkLoginMode();
        }
    }

    public void modfiyPwd(View view) {
        EditText et_pwd = (EditText) view.findViewById(R.id.et_pwd);
        EditText et_new_pwd = (EditText) view.findViewById(R.id.et_newPwd);
        EditText et_confirm_pwd = (EditText) view.findViewById(R.id.et_confirmPwd);
        // Checks run in order: old, new and confirmation fields must be non-empty, and new must
        // equal confirmation; the first failure shows a message and sends nothing.
        String oldPwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showMessage("请输入原密码");
            return;
        }
        String newPwd = et_new_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showMessage("请输入新密码");
            return;
        }
        String oldConfirmPwd = et_confirm_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldConfirmPwd)) {
            showMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, oldConfirmPwd)) {
            showMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        // commandPwd is set before sending so the success reply can store the new value as the
        // session command password.
        commandPwd = newPwd;
        sendModifyPwd(oldPwd, newPwd, 4);
    }

    private void sendModifyPwd(String oldPwd, String newPwd, int commandtype) {
        // The request uses the fund account and trade password from the accepted login, and the
        // password type is passed in by the caller.
        app.mTradegpNet.setHandler(netHandler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        bean.pwd = oldPwd;
        bean.newPwd = newPwd;
        bean.pwdType = commandtype;
        app.mTradegpNet.modifyPassword(bean);
    }

    private void sendTradeLogin(String account, String tradePwd, int accountType, String ip) {
        // Runs on the AsyncRunner background thread; it uses only values captured earlier and
        // fields already on app.
        app.mTradegpNet.setHandler(netHandler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = accountType;
        bean.att = 0;//是否带帐户属性标志
        bean.market = 0;//市场标志(交易所)
        bean.account = account;
        bean.tradePwd = tradePwd;
        bean.phone = app.spUtils.getString("phone");//存储用户手机号
        bean.ip = ip;
        bean.mac = loginMac;
        bean.imei = app.IMEI;
        bean.imsi = app.IMSI;
        bean.iccid = app.ICCID;
        bean.lineNumber = app.LINENUMBER;
        bean.version = "V5.6.0.50(20201203)";
        bean.code_yyb = app.yybCode;
        bean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        // The typed safe password is sent only for auth type 4; every other type sends an empty
        // string.
        if (authType == 4) {
            bean.safeType = authType;
            bean.safePwd = loginSafePwd;
        } else {
            bean.safeType = authType;
            bean.safePwd = "";
        }
        bean.fileVersion = app.fileVersion;
        app.mTradegpNet.login(bean, 5);
        // The request is also written to preferences as JSON under "gplogin_info" after it has
        // been sent.
        app.spUtils.putString("gplogin_info", new Gson().toJson(bean));
    }

    /**
     * 显示动态测评内容
     */
    private void showDynamicEvaluation(final String content) {
        Bundle args = new Bundle();
        args.putString("dialog_title", "动态测评");
        args.putString("dialog_content", content);
        args.putString("dialog_button", "0,确认|1,取消");
        final RiskInfoDialog dialog = RiskInfoDialog.newInstance(args);
        dialog.setListener(new RiskInfoDialog.ConfirmListener() {
            @Override
            public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                try {
                    // Only code 0 confirms the evaluation and continues the login; the cancel
                    // button just closes the dialog, and exceptions are printed.
                    if ("0".equals(result.code)) {
                        TradeBaseBean tradeBaseBean = new TradeBaseBean();
                        tradeBaseBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
                        tradeBaseBean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
                        app.mTradegpNet.confirmEvaluation(tradeBaseBean);
                        checkLoginMode();
                    }
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getFragmentManager(), "");
    }

    private void sendRiskMutual(String mutualValue) {
        // Sends the user's risk-dialog choice to the server with the logged-in fund account and
        // password.
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = mutualValue;
        app.mTradegpNet.sendMutualValue(sdxInfo);
    }


    //进行客户端登入
    public void startTradeLogin(final String account, final String tradePwd, final int accountType) {
        // The MAC address and auth-field text are read here on the calling thread; the IP lookup
        // and the send run in the background.
        loginMac = DeviceUtils.getMacAddress(getActivity());
        loginSafePwd = authCodeEdit.getText().toString().trim();
        AsyncRunner.execute(new AsyncRunner.TaskCallback() {
            @Override
            public void run() {
                sendTradeLogin(account, tradePwd, accountType, DeviceUtils.getIpAddress());
            }
        });
    }

    /**
     * 营业部设置
     */
    private void initBusinessDept() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();//获取配置文件
        }
        // Only the exact value "yes" turns the department spinner on; a missing key defaults to
        // "no".
        String dept = tradeConfig.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(dept, "yes")) {
            needDept = 1;
        } else {
            needDept = -1;
        }
        if (needDept == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            //营业部的特殊配置文件
            zhongtaiIni = app.getTradZtMIniFile();
            // DepAccount gives the number N of keys dep1..depN. For each key, fields 1 and 3
            // become "name,code"; for example, "East,x,101" becomes "East,101".
            int qsdm = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            yybItems = new String[qsdm];
            for (int i = 0; i < qsdm; i++) {
                String key = "dep" + (i + 1);
                String dep = zhongtaiIni.getString("trade_zhongtai", key, "");
                if (dep.length() > 0) {
                    String name = StringUtils.getField(dep, 1, ',');
                    int code = StringUtils.getIntField(dep, 3, ',');
                    yybItems[i] = name + "," + code;
                }
            }
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            // The saved spinner index is restored, and the adapter then copies the code of that
            // row into app.yybCode.
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 数据适配器
     */
    private class YybAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reads the static yybItems, so the count follows the latest initBusinessDept call.
            return yybItems == null ? 0 : yybItems.length;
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
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A null entry splits to [""], so its row shows an empty name and it is never recorded
            // as the selection.
            String[] tmp = (yybItems[position] == null ? "" : yybItems[position]).split(",");
            // Drawing the selected row is what records yybSelected, yybIndex and app.yybCode (the
            // code part after the comma).
            if (position == yybSpinner.getSelectedItemPosition() && yybItems[position] != null) {
                yybSelected = yybItems[position];
                yybIndex = position;
                app.yybCode = tmp[1];
            }
            holder.nameView.setText("" + tmp[0]);
            return convertView;
        }

        public final class ViewHolder {
            public TextView nameView;
        }
    }

    /**
     * 验证验证码
     */
    private boolean validateAuthCode() {
        // Captcha checking applies only to auth type 0 with authCodeMode 1; every other case
        // passes.
        if (authType != 0) {
            return true;
        }
        String code = authCodeEdit.getText().toString().trim();
        if (authCodeMode != 1) {
            return true;
        }
        if (code.length() < 1) {
            showToast("请输入验证码!");
            return false;
        }
        // The match is exact and case-sensitive, and a wrong code gets a new image at once.
        if (!authCode.equals(code)) {
            showToast("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    private int getBusinessCode() {
        // Returns the spinner index that saveBusinessCode stored under "Busines_Code".
        String business_code = app.spUtils.getInt("Busines_Code") + "";
        if (!TextUtils.isEmpty(business_code)) {
            return app.spUtils.getInt("Busines_Code");
        }
        return 0;
    }

    private void saveLoginTime() {
        // Stores the login moment as "yyyy-MM-dd HH:mm:ss" text under "login_time_gp".
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String str = sdf.format(date);
        Logger.info("当前时间：" + str);
        app.spUtils.putString("login_time_gp", "" + str);
    }

    private void saveGpAccount() {
        // Slots GP_Account0 to GP_Account{COUNTGP} are scanned, and the first one holding this
        // account is removed. For example, with COUNTGP 2 and the account in slot 1, slot 1 is
        // removed, the account is saved as slot 3 and 3 is stored as the count.
        for (int i = 0; i < (app.COUNTGP + 1); i++) {
            if (AccountStore.load(gson, storage, "GP_Account" + i) != null) {
                String accountStr = AccountStore.load(gson, storage, "GP_Account" + i).accName;
                if (TextUtils.equals(accountStr, account)) {
                    AccountStore.remove(storage, "GP_Account" + i);
                    break;
                }
            }
        }
        saveAccountInfo();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * 保存营业部信息
     */
    private void saveBusinessCode() {
        if (needDept == 1) {
            // Saves the index recorded by YybAdapter.getView, so getBusinessCode restores it next
            // time.
            app.spUtils.putInt("Busines_Code", yybIndex);
        }
    }

    /**
     * 保存账号信息
     */
    private void saveAccountInfo() {
        // The counter is raised first, so the new slot number always equals the updated COUNTGP
        // that saveGpAccount then persists.
        app.COUNTGP++;
        Account account0 = new Account();
        account0.accName = account;
        account0.accPwd = tradePwd;
        // Each shareholder account from the login reply is stored with the account.
        for (AccountInfo.StockHolderInfo s : app.gpAccountInfo.gdzhList) {
            Shares shares = new Shares();
            shares.shaName = s.gdzh;
            account0.lst.add(shares);
        }
        AccountStore.save(account0, gson, storage, "GP_Account" + app.COUNTGP);
    }

    private void initAuthType() {
        if (authTypes.size() > 0) {
            // A type saved by showAuthTypeDialog wins; otherwise the first config entry's type is
            // used.
            int authType = app.spUtils.getInt("auth_code_gp", -1);
            if (authType == -1) {
                authType = authTypes.get(0).type;
            }
            // With several auth types, the button is always visible and shows the matching label,
            // and the input mode follows the chosen type.
            if (authTypes.size() != 1) {
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).type == authType) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                this.authType = authType;
                if (authType == 0) {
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
            } else {
                this.authType = authType;
                // With a single auth type, the UI follows that entry's type: for captcha type 0
                // the chooser button is hidden; otherwise it shows the entry's label.
                if (authTypes.get(0).type == 0) {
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
                    checkButton.setText(authTypes.get(0).label);

                }
            }
        }
    }

    /**
     * 弹出错误提示框
     */
    private void showErrorDialog(String msg) {
        // No error dialog is shown while the server picker is open.
        if (addressSelecting) {
            return;
        }
        try {
            // Any dialog already open is closed and replaced, so only the latest error is shown.
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(context, msg, "提示", null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    // Confirming the error offers the server picker so the user can retry with
                    // another address.
                    showAddressChooser();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            Logger.info(TAG + "--->DialogShow:" + e.toString());
        }
    }

    private void showAddressChooser() {
        // The full saved list is used here, not the filtered addressList, so every server can be
        // picked.
        final List<String> addresses = app.spUtils.getStringList("addr_trade_gp");
        String address = app.mConnectAddress.gpAddress;
        if (addresses == null || addresses.size() < 1) {
            return;
        }
        List<String> items = new ArrayList<>();
        int index = 0;
        for (int i = 0, length = addresses.size(); i < length; i++) {
            String item = addresses.get(i);
            String name = item;
            // The server the app is connected to is preselected and marked as the current one.
            if (TextUtils.equals(item, address)) {
                index = i;
                name += " (当前连接服务器)";
            }
            items.add(name);
        }
        addressSelecting = true;
        AddressPickerDialog dialog = new AddressPickerDialog(context);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(items, index, new AddressPickerDialog.AddressPickListener() {
            @Override
            public void onPick(String formatted, int which) {
                List<String> addressList = new ArrayList<>();
                // The login is retried with a one-element list holding only the picked server.
                addressList.add(addresses.get(which));
                Logger.debug("address==选择==>" + addressList.get(0));
                login(addressList);
                addressSelecting = false;
            }
        });
        dialog.show();
    }

    /**
     * 登录成功
     */
    private void onLoginSuccess() {
        app.spUtils.putString("account_gp", account);
        saveGpAccount();
        saveLoginTime();//保存登录时间
        saveBusinessCode();//保存营业部
        // Posted as sticky, so subscribers that register after the activity closes still get the
        // login event.
        EventBus.getDefault().postSticky(new LoginEvent(2, 3));
        getActivity().finish();
    }

    private int countSubstring(String str, String key) {
        int count = 0;
        // -2 marks the first pass, so the first search starts at index 0. For example, "a|b|" with
        // "|" counts 2.
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = str.indexOf(key, index + 1);
            if (index != -1) {
                count += 1;
            }
        }
        return count;
    }

    private void applyBrokerInfo(BrokersInfo info) {
        brokerNameText.setText(info.qsName);
        app.mBrokersInfo = info;
        String imgName = "appicon_" + info.qsdm;
        // Looks up a mipmap named "appicon_" plus the broker code; 0 means no such resource, so
        // the default login icon is used.
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        imgId = imgId == 0 ? R.mipmap.login_icon : imgId;
        brokerIcon.setImageResource(imgId);

        String addrName;
        String addr;
        HashSet<String> paths = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // Address entries are named addr1..addrN, with N equal to the number of '|' in the
            // list; the loop stops at the first missing entry.
            int count = countSubstring(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                addr = StringUtils.getValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                // Only entries mentioning the broker's name and not options (期权) are kept, and of
                // these only the text before the first '|'.
                if (addr.contains(info.qsName) && !addr.contains("期权")) {
                    Logger.debug(TAG, "serveraddr:" + addr);
                    String[] values = addr.split("\\|");
                    paths.add(values[0]);
                }
            }
        }
        // Addresses from the bundled brokers.cfg are merged with the server-supplied ones by the
        // same rules.
        IniFile cfgFile = new IniFile();
        cfgFile.load(cfgFile.readFile(context, "brokers.cfg"));
        String addrList = cfgFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        int count = countSubstring(addrList, "|");
        for (int i = 1; i <= count; i++) {
            addr = StringUtils.getValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(info.qsName) && !addr.contains("期权")) {
                Logger.debug(TAG, "localaddr:" + addr);
                String[] values = addr.split("\\|");
                paths.add(values[0]);
            }
        }
        // The HashSet removes duplicates, so the saved order follows the set rather than the
        // source lists.
        ArrayList<String> addresses = new ArrayList<>();
        addresses.addAll(paths);
        for (String a : addresses) {
            Logger.debug(TAG, "Final addr--->" + a);
        }
        app.spUtils.putList(addresses, "addr_trade_gp");
        addressList = filterAddresses(addresses, app.spUtils.getString("select_addr_trade_gp"));
        Logger.debug(TAG, "读取配置文件:" + "trade_server" + info.qsdm + ".ini");
        // The broker-specific trade config is reloaded and the account and auth types rebuilt from
        // it.
        app.resetConfigurationFile();//更新配置文件
        tradeConfig = app.getTradeCfg();//更新刷新
        initAccountTypes();
    }

    private List<String> filterAddresses(List<String> addresses, String address) {
        List<String> results = new ArrayList<>();
        // When a preferred address is given, the result is a one-element list with the first entry
        // that contains it; for example, with "b", [a:1, b:2] gives [b:2].
        if (!TextUtils.isEmpty(address)) {
            for (String addr : addresses) {
                if (addr.contains(address)) {
                    results.add(addr);
                    break;
                }
            }
        }
        // With no preferred address, or no match, the full list is returned unchanged.
        if (results.size() == 0) {
            return addresses;
        }
        return results;
    }
}
