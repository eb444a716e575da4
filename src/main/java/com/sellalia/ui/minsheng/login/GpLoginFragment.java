/*
 * Drives the stock-trading login screen: it restores saved settings into the form, connects to a
 * trade server, sends the login, and then finishes the hosting activity once the server accepts
 * it. getLayoutId and initViews read the ini flags, and initData fills in the saved account, the
 * auth options from the trade config and the candidate server addresses for the chosen broker. The
 * login click validates the input and the local captcha, gathers device identifiers once
 * READ_PHONE_STATE is settled, and calls connectTradeServer. From then on handleMessage drives the
 * flow. A connect reply sends the login on a background thread, and a success reply walks the
 * account-hint and risk dialogs to proceedLogin, which may first demand a command-password change.
 * The steps share state through fields such as accountNumber, password, safeType, accountType and
 * addressList, and through the app singleton.
 */
package com.sellalia.ui.minsheng.login;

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
import java.util.List;

import net.alvotec.Packet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 功能：登录股票交易界面
 */
public class GpLoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = GpLoginFragment.class.getSimpleName();
    private Button loginButton;
    private EditText accountEdit;
    private EditText pwdEdit;
    private TextView accTypeText;
    private TextView titleText, backText;
    private LinearLayout loginGpLayout;
    private ImageView qsIcon, userIcon;
    private TextView qsText;
    private Spinner yybSpinner;
    private ImageView yybIcon;
    private RelativeLayout yybLayout;
    //记录每次选择的营业部的账号、名称、索引
    private String selectedYyb = "";
    /**
     * Static, so it is shared by every instance of this fragment. initYybSpinner rebuilds it from
     * the ini file. Each entry reads "field1,field3" and stays null when its depN line is empty.
     * YybAdapter and the spinner listener both read it.
     */
    private static String[] depAccounts = null;
    /**
     * Spinner position of the last non-null selection, or -1 before any selection.
     * saveBusinessCode persists it as "Busines_Code", but only when needBranchCode is 1.
     */
    private int yybIndex = -1;
    /**
     * Full, unmasked account that backs the masked text shown in accountEdit. It comes from the
     * "account_gp" preference or from the account-manager result, and AccountCrypto.unmask uses it
     * at login.
     */
    private String account;
    /**
     * Account value that is actually sent in the login packet and written to preferences and the
     * account cache. onClick derives it from the edit text and the field above.
     */
    private String accountNumber;
    private String password;
    /**
     * Command/auth password. handleMessage reads it from authCodeEdit before the login, and
     * modfiyPwd replaces it with the new value.
     */
    private String commandPwd;

    private ImageView authCodeIcon;//验证码
    private EditText authCodeEdit;//验证码
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Current four-character captcha. refreshAuthCode regenerates it and checkAuthCode compares
     * input against it exactly.
     */
    private String authCodeText;
    private IniFile tradeCfg = null;
    /**
     * Keyed by position 0..n-1, in the order the entries appear in the "账号类型" config string. The
     * dialog index maps straight onto the key.
     */
    private SparseArray<AuthOption> accountTypes = new SparseArray<>();//账户类型
    private int accountType;//登录所需的账户类型
    private SparseArray<AuthOption> authCodes = new SparseArray<>();//登录认证方式
    /**
     * Set by updateAuthCodeView and by the auth dialog. Only 4 makes sendTradeLogin send the typed
     * code, and only 0 triggers the local captcha check. The case-102 retry sets it to 1.
     */
    private int safeType;//登录所需的安全认证方式(0显示图片验证码)
    private String loginMac;
    private String loginSafePwd;
    /**
     * Read from the LoginAuthCode ini section in initViews. initData shows the captcha area and
     * checkAuthCode enforces it only when the value is 1.
     */
    private int authCodeMode = -1;//为1时显示验证码区域
    private RelativeLayout authCodeLayout;//验证码区域


    ProgressPopup minutePopup;
    private TextView minuteText;// 分钟数
    private Button checkButton;//验证类型按钮

    public CacheStore accountStore;//保存交易的账户
    public Gson gson = new Gson();

    //营业部信息
    private YybAdapter yybAdapter = null;
    /**
     * Becomes 1 when the trade config answers "yes" to the 营业部 question and -1 otherwise. It
     * decides whether the yyb spinner shows and whether its position is saved after login.
     */
    private int needBranchCode = -1; //默认-1，表示不需要
    protected IniFile zhongtaiIniFile;
    private QlMobileApp app;
    private List<String> addressList;
    /**
     * First character of the second comma field of QQBIniURL. It is passed to RiskCheckActivity as
     * "protical_index".
     */
    private String protocolIndex;//适当性评估，风险揭示书索引

    /**
     * 功能：get方法 获取营业部编号
     *
     * @return 营业部编号
     */
    private int getBusinessCode() {
        // Returns the spinner position that saveBusinessCode stored after an earlier login.
        // initYybSpinner uses it to restore the previous yyb selection.
        String business = app.spUtils.getInt("Busines_Code") + "";
        if (!TextUtils.isEmpty(business)) {
            return app.spUtils.getInt("Busines_Code");
        } else {
            return 0;
        }
    }

    public void loginAsync(final String account, final String tradePwd, final int type) {
        // Reads the MAC and the typed code here, on the calling thread, because the EditText must
        // not be read from the background task below. sendTradeLogin then uses these fields.
        loginMac = DeviceUtils.getMacAddress(getActivity());
        loginSafePwd = authCodeEdit.getText().toString().trim();
        // The IP lookup and the network send run inside AsyncRunner, off the caller's thread.
        AsyncRunner.execute(new AsyncRunner.TaskCallback() {
            @Override
            public void run() {
                String ip = DeviceUtils.getIpAddress();
                sendTradeLogin(account, tradePwd, type, ip);
            }
        });
    }

    /**
     * Narrows the list to the first address containing selectAddr. If selectAddr is empty or
     * nothing matches, the input list itself comes back. For example, ["a:1","b:2"] with "b" gives
     * ["b:2"], while "x" gives the original list.
     */
    private List<String> filterAddresses(List<String> addressList, String selectAddr) {
        List<String> filterList = new ArrayList<>();

        if (!TextUtils.isEmpty(selectAddr)) {
            for (String addr : addressList) {
                if (addr.contains(selectAddr)) {
                    filterList.add(addr);
                    break;
                }
            }
        }

        // The fallback keeps the full list, so a stale saved selection never leaves the connection
        // with zero addresses.
        if (filterList.size() == 0) {
            return addressList;
        } else {
            return filterList;
        }
    }

    /**
     * 功能：发送登录数据
     */
    private void sendTradeLogin(String account, String tradePwd, int type, String ip) {
        // Fixed client version string placed in tradeLoginBean.version.
        String ver = "V5.6.0.50(20201203)";
        // Points the connection's replies back to this fragment's netHandler before the login
        // packet goes out.
        app.mTradegpNet.setHandler(netHandler);

        // 登录
        TradeLoginBean tradeLoginBean = new TradeLoginBean();
        tradeLoginBean.type = type;
        tradeLoginBean.att = 0;// attribute
        tradeLoginBean.market = 0;
        tradeLoginBean.account = account;
        tradeLoginBean.tradePwd = tradePwd;
        tradeLoginBean.phone = app.spUtils.getString("phone");
        tradeLoginBean.ip = ip;
        tradeLoginBean.mac = loginMac;
        tradeLoginBean.imei = app.IMEI;
        tradeLoginBean.imsi = app.IMSI;
        tradeLoginBean.iccid = app.ICCID;
        tradeLoginBean.lineNumber = app.LINENUMBER;
        tradeLoginBean.version = ver;
        tradeLoginBean.code_yyb = app.yybCode;
        tradeLoginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        //输入并传送验证码
        if (safeType == 4) {
            tradeLoginBean.safeType = safeType;
            String safePwd = loginSafePwd;
            tradeLoginBean.safePwd = safePwd;
        } else {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = "";
        }
        // fileVersion was read from the trade config's base/ver key in initAccountTypes.
        tradeLoginBean.fileVersion = app.fileVersion;

        app.mTradegpNet.login(tradeLoginBean, 5);
        //缓存数据
        app.spUtils.putString("gplogin_info", new Gson().toJson(tradeLoginBean));
    }

    @Override
    public int getLayoutId() {
        // Assigns app and miniFile here. initViews, initBrokerView and initAccountTypes all read
        // them afterwards.
        miniFile = (app = super.app).getMIniFile();
        int smsSwitch = miniFile.getInt("SmsSwitch", "switch", 0);
        // When the SMS switch is 1 and no phone number is saved, AuthCodeActivity opens with
        // request code 1. If it comes back RESULT_CANCELED, onActivityResult finishes the
        // activity, so login cannot proceed without a phone.
        if (smsSwitch == 1 && TextUtils.isEmpty(app.spUtils.getString("phone"))) {
            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }
        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void initData() {
        // initBrokerView can call applyBroker, which already runs initAccountTypes. In that case
        // the type lists are built twice, and the second run uses the reloaded trade config.
        initBrokerView();
        initAccountTypes();

        titleText.setText(R.string.ql_gp_trade_login);
        String loginAccount = app.spUtils.getString("account_gp");
        // Only the masked form is displayed. The full value is kept in account so unmask can
        // recover it when the login button is pressed.
        if (!TextUtils.isEmpty(loginAccount)) {
            account = loginAccount;
            String shortAccount = AccountCrypto.mask(loginAccount);
            accountEdit.setText(shortAccount);
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        // authCodeMode is loaded in initViews, so that method must have run before this check.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // A saved progress minute overrides app.ProgressTimeGP. Without one, the app's current
        // value is shown unchanged.
        String minute = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(minute)) {
            minuteText.setText(minute + "分钟");
            app.ProgressTimeGP = minute;
        } else {
            minuteText.setText(app.ProgressTimeGP + "分钟");
        }
        // The address list that applyBroker saved is narrowed here to the previously chosen
        // server, if that server is still present.
        List<String> addressList = app.spUtils.getStringList("addr_trade_gp");
        String selectAddr = app.spUtils.getString("select_addr_trade_gp");
        this.addressList = filterAddresses(addressList, selectAddr);
    }


    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);

        // Missing key yields 0, which keeps the captcha area hidden.
        authCodeMode = miniFile.getInt("LoginAuthCode", "authcode", 0);
        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        backText = rootView.findViewById(R.id.tv_back);
        qsText = rootView.findViewById(R.id.tv_qs);
        qsIcon = rootView.findViewById(R.id.iv_qsicon);
        accountEdit = (EditText) rootView.findViewById(R.id.et_user);
        pwdEdit = rootView.findViewById(R.id.et_pwd);
        accTypeText = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        loginGpLayout = rootView.findViewById(R.id.layout_logingp_on);
        minuteText = rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        TextView yybText = (TextView) rootView.findViewById(R.id.tv_yyb);
        yybLayout = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);
        yybIcon = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeIcon = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        clearButton = rootView.findViewById(R.id.tv_clear);
        accountStore = CacheStore.getInstance(getActivity());

        // COUNTGP is the highest GP_Account slot number used so far. persistGpAccount scans slots
        // up to it and writes the next one.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = (Button) rootView.findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(accountTextWatcher);
        bindClickListeners();
    }

    /**
     * 功能：初始化券商显示
     */
    public void initBrokerView() {
        // Broker display and selection are set up only when the ini login/qsdm value is exactly 0.
        // A missing key reads as -1 and returns immediately.
        if (miniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        // A saved non-zero brokers_code rebuilds BrokersInfo from preferences and applies it,
        // which reloads the addresses and the trade config.
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            applyBroker(app.mBrokersInfo);
        } else {
            qsText.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row opens the broker list only when no broker is known or no trade session is
        // logged in.
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /*
     * 功能：绑定点击事件
     */
    protected void bindClickListeners() {
        backText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginGpLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The login branch checks, in order: network, non-empty account, unmask, non-empty
        // password, captcha, then permission. Each failed check returns before any connection is
        // attempted.
        int id = v.getId();
        if (id == R.id.btn_login_trade) {//登录按钮
            String account = accountEdit.getText().toString().trim();
            password = pwdEdit.getText().toString().trim();
            if (!DeviceUtils.isNetworkConnected(context)) {
                showMessage("请检查网络是否连接!");
                return;
            }

            if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            }
            // accountNumber comes from the typed text plus the stored full account via
            // AccountCrypto.unmask. From here on, accountNumber, not the typed text, is sent and
            // saved.
            accountNumber = AccountCrypto.unmask(account, this.account);

            if (TextUtils.isEmpty(password)) {
                showToast("输入密码不能为空！");
                return;
            }
            if (!checkAuthCode()) {
                return;
            }
            int hasReadPhoneStatePermission = ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_PHONE_STATE);
            // Without the permission, the request goes out with code 122 and
            // onRequestPermissionsResult continues the login whichever way the user answers.
            if (hasReadPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceUtils.getImei(getActivity());
                app.IMSI = DeviceUtils.getImsi(getActivity());
                app.ICCID = DeviceUtils.getIccid(getActivity());
                app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                // Device identifiers are stored on app before connecting because sendTradeLogin
                // copies them from there into the packet.
                connectTradeServer(addressList);
            }
        } else if (id == R.id.layout_logingp_on) {// 进度更新分钟数、
            minutePopup = new ProgressPopup(getActivity(), 1);
            minutePopup.setAnimationStyle(R.style.PopupAnimation);
            if (minutePopup.isShowing()) {
                minutePopup.dismiss();
            } else {
                minutePopup.showAtLocation(loginGpLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                minutePopup.isShowing();
                // The chosen minute is saved under "ProgressTimeGP_progress" so initData shows it
                // on the next visit.
                minutePopup.setMinuteSelectListener(new ProgressPopup.MinuteSelectListener() {
                    @Override
                    public void onMinuteSelected(String minute) {
                        minuteText.setText(minute + "分钟");
                        app.spUtils.putString("ProgressTimeGP_progress", minute);
                        app.ProgressTimeGP = minute;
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
        } else if (id == R.id.iv_accType) {// 账户类型选择
            // With zero or one account type there is nothing to choose, so no dialog opens.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {//登录认证方式选择
            // Same rule for the auth options: the dialog opens only with two or more entries.
            if (authCodes.size() <= 1) {
                return;
            }
            showAuthTypeDialog(authCodes);
        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo info = event.getBrokers();
        if (info == null) {
            return;
        }
        applyBroker(info);
        app.spUtils.putInt("brokers_code", info.qsdm);
        app.spUtils.putString("brokers_name", info.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // Both outcomes continue to connectTradeServer. On denial, fixed placeholder text
                // goes out as IMEI and IMSI, and ICCID and line number go out empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {// 用户同意
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    app.ICCID = DeviceUtils.getIccid(getActivity());
                    app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                    connectTradeServer(addressList);
                } else {// 用户不同意
                    app.IMEI = "NoPermissionGetIMEI";//当获取不到imei时
                    app.IMSI = "NoPermissionGetIMSI";//当获取不到imsi时
                    app.ICCID = "";//当获取不到iccid时
                    app.LINENUMBER = "";//当获取不到号码时
                    connectTradeServer(addressList);
                }
                break;
        }
    }

    /**
     * 功能：连接交易服务器
     */
    private void connectTradeServer(List<String> addressList) {
        // Clears the picker flag so that failures from this attempt can show the error dialog
        // again.
        addressSelecting = false;
        showProgress("登录中，请稍侯...");
        // initGpTradeNet builds the connection from the given list. A null mTradegpNet afterwards
        // means no usable address, and the attempt stops there.
        app.initGpTradeNet(addressList);
        if (app.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissProgress();
            return;
        }
        app.mTradegpNet.setHandler(netHandler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradegpNet.isConnected());
        // An existing connection is reused by sending only the version packet. Otherwise connect()
        // opens a new one, and the login follows from the handler's replies.
        if (!app.mTradegpNet.isConnected()) {
            app.mTradegpNet.connect();
        } else {
            app.mTradegpNet.sendVersion(Packet.VERSION, 5);
        }
    }

    /**
     * 功能：风险测评信息
     */
    private void sendMutualInfo(final String mutualValue) {
        // Credentials come from gpAccountInfo, which handleMessage fills on login success, so this
        // is only meaningful after that point.
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdxInfo = new SdxInfo();
        AccountInfo accountInfo = app.gpAccountInfo;
        sdxInfo.zjzh = accountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = accountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = mutualValue;
        app.mTradegpNet.sendMutualValue(sdxInfo);
    }

    private DialogUtils errorDialog;
    private boolean addressSelecting;

    /**
     * 功能：交易服务器连接失败提示对话框
     *
     * @param msg 错误信息
     */
    private void showErrorDialog(final String msg) {
        // While the address picker is open, errors are swallowed. showAddressChooser sets the
        // flag, and a pick or a new connect clears it.
        if (addressSelecting) {
            return;
        }
        try {
            // Any dialog already showing is closed and replaced, so at most one error dialog is on
            // screen at a time.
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
                    // Confirming opens the server picker so the user can retry against a specific
                    // address.
                    showAddressChooser();
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            Logger.info(TAG + "--->" + "DialogShow:" + e.toString());
        }
    }

    /**
     * 功能：登录成功
     */
    private void onLoginSuccess() {
        // Marks the session, saves the account, appends it to the account cache, starts the
        // heartbeat, announces the login, records time and yyb position, then closes the activity.
        app.isGpLogin = true;
        app.spUtils.putString("account_gp", accountNumber);
        persistGpAccount();
        // 登录成功后启动交易心跳
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (app != null) {
                    if (app.mTradegpNet != null) {
                        app.mTradegpNet.startHeartbeat();
                        Logger.info(TAG, "run: 开始发送心跳");
                    }
                }
            }
        }).start();
        EventBus.getDefault().post(new LoginEvent(2, 3));
        saveLoginTime(); //保存登录时间
        saveBusinessCode(); //保存营业部编号

        getActivity().finish();
    }

    /**
     * 功能：消息处理
     *
     * @param msg
     */
    @Override
    public void handleMessage(Message msg) {
        // what 100 carries progress in arg1 (0 connected, 1 logged in, FN_MODIFY_PWD for a command
        // change). 102 carries failure text. 107 means closed or error. 205 means connect failure.
        // Other codes are ignored.
        switch (msg.what) {
            case 100:
                int type = msg.arg1;
                if (type == 0) {// 首次连接服务器
                    // Values are re-read from the views at connect time, so edits made while
                    // connecting are the ones sent.
                    password = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    loginAsync(accountNumber, password, accountType);
                } else if (type == 1) {// 登录成功
                    dismissProgress();
                    // Copies this login's choices and secrets into gpAccountInfo. sendMutualInfo
                    // and modifyPassword later take their credentials from there.
                    app.gpAccountInfo.mBasicInfo.safeType = safeType;
                    app.gpAccountInfo.mBasicInfo.accountType = accountType;
                    app.gpAccountInfo.mBasicInfo.PassWord = password;
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    // Stores the password in preferences under "ACCOUNT" followed by the account
                    // number.
                    app.spUtils.putString("ACCOUNT" + accountNumber, password);
                    // With gpSdxEnable, a non-empty AccountHint is shown first and its confirm
                    // leads to showRiskInfo. Without it, login completes through proceedLogin
                    // directly.
                    if (app.gpSdxEnable) {
                        String hintMsg = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(hintMsg)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", hintMsg);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final RiskInfoDialog dialog = RiskInfoDialog.newInstance(bundle);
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
                        proceedLogin();
                    }

                } else if (type == Packet.FN_MODIFY_PWD) {// 口令修改成功
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isGpLogin = true;
                    onLoginSuccess(); // 登录成功
                    saveLoginTime(); // 保存登录时间
                    saveBusinessCode(); // 保存营业部编号
                    getActivity().finish();
                }
                break;

            case 102:
                if (msg.obj instanceof String) { //登录没有成功
                    String message = (String) msg.obj;
                    // Only for qsdm 34, a message containing the machine-binding text triggers a
                    // new login with safeType set to 1. The progress indicator stays up and the
                    // captcha is not refreshed.
                    int currentQsdm = app.getMIniFile().getInt("login", "qsdm", 0);
                    if (currentQsdm == 34 && message.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        safeType = 1;
                        loginAsync(accountNumber, password, accountType);
                        return;
                    }
                    dismissProgress();
                    // Connection failures get the dialog with the server-picker option. Other
                    // texts are shown as plain messages.
                    if (message.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // Skips the message while an error dialog is already on screen, so the two
                    // never stack.
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        showMessage((String) msg.obj);
                    }
                }
                // Every failure generates a fresh captcha, so a code can't be reused for the next
                // attempt.
                refreshAuthCode();
                break;

            case 107:
                app.isGpLogin = false;
                dismissProgress();
                int errorNo2 = msg.arg1;
                // arg1 of 1 marks a closed connection and offers the server picker. Otherwise any
                // text in obj becomes a toast.
                if (errorNo2 == 1) {// 连接交易服务器关闭
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    String message = (String) msg.obj;
                    showToast(message);
                }
                refreshAuthCode();
                break;

            case 205:
                dismissProgress();
                // Distinguishes a server problem, which gets the picker dialog, from the device
                // being offline, which gets just a toast.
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
     * 功能：保存股票账户，先去掉重复的旧记录
     */
    private void persistGpAccount() {
        // Scans slots GP_Account0..GP_AccountCOUNTGP and removes the first record whose accName
        // equals accountNumber, then appends the account to a new slot. For example, with COUNTGP
        // 3 and the account in slot 2, slot 2 is removed, the record goes to slot 4, and 4 is
        // saved.
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            String name = "GP_Account";
            // Empty slots load as null and are skipped, so gaps left by earlier removals are
            // harmless.
            if (AccountStore.load(gson, accountStore, name + i) != null) {
                if (TextUtils.equals(AccountStore.load(gson, accountStore, name + i).accName,
                        accountNumber)) {
                    AccountStore.remove(accountStore, name + i);
                    break;
                }
            }
        }
        saveAccountToCache();
        // Persisted after saveAccountToCache has incremented the counter, so the saved value names
        // the slot just written.
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * 功能：缓存登录账号、密码和股东账号
     */
    private void saveAccountToCache() {
        // Incremented before saving, so the new record always lands in the slot after the current
        // highest.
        app.COUNTGP++;
        Account account = new Account();
        account.accName = accountNumber;
        account.accPwd = password;
        // One Shares entry is added per stock-holder record in gdzhList, holding only its gdzh.
        for (AccountInfo.StockHolderInfo stockHolder : app.gpAccountInfo.gdzhList) {
            Shares shares = new Shares();
            shares.shaName = stockHolder.gdzh;

            account.lst.add(shares);
        }
        AccountStore.save(account, gson, accountStore, "GP_Account" + app.COUNTGP);
    }

    /**
     * 功能：保存登录时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Stored as local time in the pattern above under "login_time_gp".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String str = formatter.format(curDate);
        Logger.info("当前时间：" + str);
        app.spUtils.putString("login_time_gp", str + "");
    }

    /**
     * 功能：条件符合时才保存营业部编号
     */
    private void saveBusinessCode() {
        // Only screens that show the yyb spinner save its position. Otherwise the earlier saved
        // value is left untouched.
        if (needBranchCode == 1) {
            app.spUtils.putInt("Busines_Code", yybIndex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the SMS verification from getLayoutId, and cancelling it closes the login.
        // RESULT_ACCOUNT comes from the account manager opened with request 2.
        if (requestCode == 1 && resultCode == getActivity().RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == AccountManageActivity.RESULT_ACCOUNT) {//账户选择
            // The full account is kept in the field and only its masked form is displayed,
            // matching what initData does with the saved account.
            account = data.getStringExtra("account_gp_zjzh");
            String shortAccount = AccountCrypto.mask(data.getStringExtra("account_gp_zjzh"));
            accountEdit.setText(shortAccount);
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        // RiskCheckActivity, started with request 102 from showRiskInfo, returning OK resumes the
        // login.
        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            proceedLogin();
        }
    }

    /**
     * Counts matches by searching again one character past each hit, starting from index 0. For
     * "a|b|c" and "|", hits fall at 1 and 3, then -1, giving 2. An empty source returns 0.
     */
    private int countOccurrences(String source, String target) {
        int lastIndex = -2;
        int count = 0;

        while (lastIndex != -1) {
            if (lastIndex == -2) {
                lastIndex = -1;
            }
            lastIndex += 1;

            lastIndex = source.indexOf(target, lastIndex);

            if (lastIndex != -1) {
                count++;
            }
        }
        return count;
    }

    //股票交易账号账户类型、登录方式
    private void initAccountTypes() {
        // applyBroker reloads tradeCfg before calling this method. The lazy load here covers the
        // first call from initData.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // Both strings hold '|'-separated entries of comma fields. For account types, field 1 is
        // the label and field 2 the type. For auth options, field 1 is the label and field 3 the
        // type.
        String accountTypeTitle = tradeCfg.getString("login", "账号类型", "");
        String authCodeTitle = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");
        String[] s2Array = accountTypeTitle.split("\\|");
        accountTypes.clear();
        // split always returns at least one element, so accountTypes gets an entry even from an
        // empty config string. That keeps accountTypes.get(0) below from returning null.
        if (s2Array.length > 0) {
            for (int i = 0; i < s2Array.length; i++) {
                AuthOption op = new AuthOption();
                op.label = StringUtils.getField(s2Array[i], 1, ',');
                op.type = StringUtils.getIntField(s2Array[i], 2, ',');
                StringUtils.getIntField(s2Array[i], 3, ',');
                accountTypes.put(i, op);
            }
        }

        // A saved choice of -1 means none, and the first configured type is used. Type 7 gets the
        // 客户号 label, and every other type the 资金账号 label.
        int selAccType = app.spUtils.getInt("account_type_gp", -1);
        if (selAccType == -1) {
            selAccType = accountTypes.get(0).type;
        }
        if (selAccType == 7) {
            accTypeText.setText("账户类型(客户号)");
        } else {
            accTypeText.setText("账户类型(资金账号)");
        }
        accountType = selAccType;

        String[] s1Array = authCodeTitle.split("\\|");
        authCodes.clear();
        if (s2Array.length > 0) {
            for (int i = 0; i < s1Array.length; i++) {
                AuthOption op = new AuthOption();
                op.label = StringUtils.getField(s1Array[i], 1, ',');
                op.type = StringUtils.getIntField(s1Array[i], 3, ',');
                StringUtils.getIntField(s1Array[i], 2, ',');
                authCodes.put(i, op);
            }
        }
        // updateAuthCodeView sets safeType from the freshly built authCodes, and the spinner setup
        // then reads the same reloaded config.
        updateAuthCodeView();
        initYybSpinner();
    }

    private TextView clearButton;
    TextWatcher accountTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        // The clear button shows only while the account field has text.
        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * 刷新验证码
     */
    private void refreshAuthCode() {
        // Creates a new four-character code and draws it as the image's background.
        authCodeText = captchaGenerator.createCode(4);
        authCodeIcon.setBackgroundDrawable(captchaGenerator.createDrawable(authCodeText));
        captchaGenerator.createDrawable(authCodeText).getBitmap().recycle();
        // In debug builds the code is pre-filled for captcha type 0 so the check passes untouched.
        // In release builds the field is cleared, which also wipes any typed command code.
        if (QlMobileApp.getInstance().getIsDebug()) { // debug模式，直接显示验证码值
            if (safeType == 0) { // 强制验证码
                authCodeEdit.setText(authCodeText);
            }
        } else { // 非debug模式，不显示验证码值
            authCodeEdit.setText("");
        }
    }

    /**
     * 功能：检查验证码输入是否正确
     */
    private boolean checkAuthCode() {
        // Only captcha type 0 with authCodeMode 1 is checked here. Other safe types are checked by
        // the server through safePwd.
        if (safeType != 0) {
            return true;
        }
        String inputCode = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {
            if (inputCode.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            }
            // Exact, case-sensitive comparison. A wrong entry also generates a new captcha.
            if (!authCodeText.equals(inputCode)) {
                showMessage("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    /**
     * 功能：账户类型、安全方式的选项
     */
    private class AuthOption {
        public String label = "";
        public int type;
    }

    /**
     * 功能：安全方式选择
     *
     * @param authcodes 安全方式选项
     */
    private void showAuthTypeDialog(final SparseArray<AuthOption> authcodes) {
        // Preselects the entry whose type equals safeType, the last one if several match, and
        // defaults to 0. Labels are taken in key order 0..n-1.
        String[] options = new String[authcodes.size()];
        int index = 0;
        for (int i = 0; i < authcodes.size(); ++i) {
            if (authcodes.get(i).type == safeType) {
                index = i;
            }
            options[i] = authcodes.get(i).label;
        }
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(options, index, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String option, int which) {
                // The pick is saved under "auth_code_gp" so updateAuthCodeView restores it for the
                // next login.
                app.spUtils.putInt("auth_code_gp", authcodes.get(which).type);
                safeType = authcodes.get(which).type;
                // Type 0 shows the captcha image with numeric input. Any other type hides the
                // image and switches to masked numeric input for a typed command code.
                if (authcodes.get(which).type == 0) {// 0为直接显示验证码图片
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
                checkButton.setText(option);
            }
        });
        dialog.show();
    }

    /**
     * 功能：更新认证方式显示
     */
    private void updateAuthCodeView() {
        // Chooses the type from "auth_code_gp", falling back to the first entry. With an empty
        // list nothing changes, including safeType.
        if (authCodes.size() > 0) {
            int selAuthType = app.spUtils.getInt("auth_code_gp", -1);
            if (selAuthType == -1) {
                selAuthType = authCodes.get(0).type;
            }
            // With one option, the choice button is hidden only when that option is captcha type
            // 0. Otherwise it stays visible with that option's label.
            if (authCodes.size() == 1) {
                if (authCodes.get(0).type == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authCodes.get(0).label);
                }
            } else {
                // With several options, the button shows the label of the entry matching the
                // chosen type. If none matches, the label is left as is.
                for (int i = 0; i < authCodes.size(); ++i) {
                    if (authCodes.get(i).type == selAuthType) {
                        checkButton.setText(authCodes.get(i).label);
                        break;
                    }
                }
                if (selAuthType == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            // safeType ends as the chosen type, and both sendTradeLogin and checkAuthCode act on
            // it.
            safeType = selAuthType;
        }
    }

    /**
     * 功能：股票修改密码
     */
    public void modfiyPwd(View view) {
        // Reads the three fields from the dialog view passed in by showChangePwdDialog, not from
        // the login form.
        EditText oldPwdEditText = (EditText) view.findViewById(R.id.et_pwd);
        EditText newPwdEditText = (EditText) view.findViewById(R.id.et_newPwd);
        EditText confirmPwdEditText = (EditText) view.findViewById(R.id.et_confirmPwd);
        String oldPwd = oldPwdEditText.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToast("请输入原密码");
            return;
        }

        String newPwd = newPwdEditText.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }

        String confirmPwd = confirmPwdEditText.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }

        // All three fields must be non-empty and the new and confirm values must match before
        // anything is sent.
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Set before sending so the FN_MODIFY_PWD reply can copy the new value into gpAccountInfo.
        commandPwd = newPwd;
        // Password type 4 is what this screen sends for the command password.
        modifyPassword(oldPwd, newPwd, 4);
    }

    /**
     * 功能：交易密码修改
     *
     * @param oldPwd  原交易密码
     * @param newPwd  新交易密码
     * @param pwdType 密码的类型
     */
    private void modifyPassword(String oldPwd, String newPwd, int pwdType) {
        // Authenticates with ZJZH and PassWord from gpAccountInfo, which the login-success branch
        // has just filled.
        app.mTradegpNet.setHandler(netHandler);
        ModfiyPwdBean modfiyPasswordBean = new ModfiyPwdBean();
        AccountInfo accountInfo = app.gpAccountInfo;
        modfiyPasswordBean.zjzh = accountInfo.mBasicInfo.ZJZH;
        modfiyPasswordBean.tradePwd = accountInfo.mBasicInfo.PassWord;
        modfiyPasswordBean.pwd = oldPwd;
        modfiyPasswordBean.newPwd = newPwd;
        modfiyPasswordBean.pwdType = pwdType;
        app.mTradegpNet.modifyPassword(modfiyPasswordBean);
    }

    /**
     * 功能：请选择登录账号类型
     */
    private void showAccountTypeDialog(final SparseArray<AuthOption> accountTypes) {
        // Preselects the entry matching the current accountType, defaulting to 0.
        String[] options = new String[accountTypes.size()];
        int index = 0;
        for (int i = 0; i < accountTypes.size(); ++i) {
            if (accountTypes.get(i).type == accountType) {
                index = i;
            }
            options[i] = accountTypes.get(i).label;
        }
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(options, index, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String option, int which) {
                // Saved under "account_type_gp" so initAccountTypes restores the choice, and used
                // for the next login.
                app.spUtils.putInt("account_type_gp", accountTypes.get(which).type);
                accountType = accountTypes.get(which).type;
                if (accountTypes.get(which).type == 7) {
                    accTypeText.setText("账户类型(客户号)");
                } else {
                    accTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * 功能：显示券商信息，整理该券商的交易地址并重新读取配置
     */
    private void applyBroker(BrokersInfo info) {
        qsText.setText(info.qsName);
        app.mBrokersInfo = info;
        // The icon is looked up by name from qsdm. A lookup result of 0 means no such resource, so
        // the default login icon is shown.
        String iconName = "appicon_" + info.qsdm;
        int iconId = getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + iconId);
        qsIcon.setImageResource(iconId == 0 ? R.mipmap.login_icon : iconId);
        // Collects server addresses for this broker from two sources, the "addr_list" preference
        // and brokers.cfg. The HashSet drops duplicates between them.
        HashSet<String> addressSet = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // The number of '|' characters bounds how many addrN keys are tried. For example,
            // three bars try addr1..addr3, stopping early at the first empty value.
            int serverCount = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= serverCount; i++) {
                String addr = StringUtils.getValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                // Keeps entries whose text contains the broker name but not 期权, storing only the
                // part before the first '|'.
                if (addr.contains(info.qsName) && !addr.contains("期权")) {
                    Logger.debug(TAG, "serveraddr:" + addr);
                    addressSet.add(addr.split("\\|")[0]);
                }
            }
        }
        IniFile brokersCfg = new IniFile();
        brokersCfg.load(brokersCfg.readFile(context, "brokers.cfg"));
        String localAddrList = brokersCfg.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + localAddrList);
        int localCount = countOccurrences(localAddrList, "|");
        for (int i = 1; i <= localCount; i++) {
            String addr = StringUtils.getValue(localAddrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(info.qsName) && !addr.contains("期权")) {
                Logger.debug(TAG, "localaddr:" + addr);
                addressSet.add(addr.split("\\|")[0]);
            }
        }
        List<String> list = new ArrayList<>();
        // Copied from a HashSet, so the list order does not follow either source.
        list.addAll(addressSet);
        for (String addr : list) {
            Logger.debug(TAG, "Final addr--->" + addr);
        }
        // The full list is saved for showAddressChooser, and addressList gets the version narrowed
        // by the saved selection.
        app.spUtils.putList(list, "addr_trade_gp");
        addressList = filterAddresses(list, app.spUtils.getString("select_addr_trade_gp"));
        Logger.debug(TAG, "读取配置文件:trade_server" + info.qsdm + ".ini");
        // Reloads the broker's trade config and rebuilds the account-type, auth and yyb choices
        // from it.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        initAccountTypes();
    }

    /**
     * 功能：显示、查看券商列表
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Broker selection comes back through the BrokersEvent handled in onEvent, not through
            // an activity result.
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * 功能：初始化营业部spinner
     */
    private void initYybSpinner() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // Any value other than "yes", including a missing key, hides the yyb row and disables
        // saving its position.
        String yybStr = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(yybStr, "yes")) {
            needBranchCode = 1;
        } else {
            needBranchCode = -1;
        }

        if (needBranchCode == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            //添加营业部--ini
            zhongtaiIniFile = app.getTradZtMIniFile();
            // Reads DepAccount entries dep1..depN. Each non-empty one is stored as field 1 and
            // field 3 joined by a comma.
            int count = zhongtaiIniFile.getInt("trade_zhongtai", "DepAccount", 0);
            depAccounts = new String[count];
            //储存自动配置上的营业部信息
            for (int i = 0; i < count; i++) {
                int index = i + 1;
                String title = "dep" + index;
                String depInfo = zhongtaiIniFile.getString("trade_zhongtai", title, "");
                if (depInfo.length() > 0) {
                    String dep = StringUtils.getField(depInfo, 1, ',');
                    int code = StringUtils.getIntField(depInfo, 3, ',');
                    depAccounts[i] = dep + "," + code;
                }
            }

            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Null entries from empty ini lines are ignored, leaving the previous
                    // selection and app.yybCode in place.
                    if (depAccounts[position] == null) {
                        return;
                    }
                    selectedYyb = depAccounts[position];
                    yybIndex = position;
                    // The part after the comma, field 3 of the ini entry, becomes app.yybCode,
                    // which sendTradeLogin sends as code_yyb.
                    app.yybCode = selectedYyb.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the position saved by saveBusinessCode after an earlier login.
            int index = getBusinessCode();
            yybSpinner.setSelection(index);
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    private void showAddressChooser() {
        // Uses the full saved broker list, not the narrowed addressList, so every candidate is
        // offered.
        final List<String> addressList = app.spUtils.getStringList("addr_trade_gp");
        String currAddress = app.mConnectAddress.gpAddress;
        if (addressList == null || addressList.size() < 1) {
            return;
        }
        List<String> addrList = new ArrayList<>();
        int currentIndex = 0;
        int index = 0;
        for (String addr : addressList) {
            String addrName = addr;
            // The current server is found by exact string match and marked with a suffix. That
            // marked entry is also preselected.
            if (TextUtils.equals(addr, currAddress)) {
                currentIndex = index;
                addrName = addrName + " (当前连接服务器)";
            }
            addrList.add(addrName);
            index++;
        }

        // Set while the picker is open so connection errors don't pop the error dialog over it.
        addressSelecting = true;
        AddressPickerDialog dialog = new AddressPickerDialog(context);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(addrList, currentIndex, new AddressPickerDialog.AddressPickListener() {
            @Override
            public void onPick(String address, int index) {
                List<String> selectAddrList = new ArrayList<>();
                // Looks up the original address by index, because the label list may carry the
                // appended suffix.
                selectAddrList.add(addressList.get(index));
                Logger.debug("address==选择==>" + selectAddrList.get(0));
                connectTradeServer(selectAddrList);
                addressSelecting = false;
            }
        });
        dialog.show();
    }

    /**
     * 营业部选择器适配器
     */
    private class YybAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Sized by the static depAccounts array, which initYybSpinner fills before installing
            // this adapter.
            return depAccounts == null ? 0 : depAccounts.length;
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
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;

            // A holder is created only when a row is inflated. Recycled rows already carry theirs
            // in the tag.
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(
                        R.layout.ql_spinner_yyb_item, parent, false);
                holder.textView = (TextView) view.findViewById(R.id.tv_text);
                view.setTag(holder);
            }
            holder = (ViewHolder) view.getTag();
            // Shows only the first comma field, with an empty label for null entries.
            String[] items = (depAccounts[position] == null ? "" : depAccounts[position]).split(",");
            holder.textView.setText(items[0] + "");
            return view;
        }

        public final class ViewHolder {
            public TextView textView;
        }
    }

    /**
     * 功能：显示风险揭示信息，并按选择结果继续登录或进行风险测评
     */
    private void showRiskInfo() {
        // Empty RiskInfo skips the dialog and continues the login. Otherwise the dialog button
        // text is MutualInfo, and the next step depends on ForceRiskBJ and result.code.
        String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            final RiskInfoDialog dialog = RiskInfoDialog.newInstance(bundle);
            final String forceRiskBj = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setListener(new RiskInfoDialog.ConfirmListener() {
                @Override
                public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                    dialog.dismiss();
                    // ForceRiskBJ empty or "0": code "0" stays on the screen, and any other code
                    // continues the login.
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                        if ("0".equals(result.code)) return;
                        proceedLogin();
                    }
                    // ForceRiskBJ "1": "0" stays, "1" or "2" continue, and "3" or "4" open the
                    // assessment. An http or https QQBIniURL opens in a viewer, and anything else
                    // starts RiskCheckActivity with request 102.
                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(result.code)) {
                            return;
                        } else if ("1".equals(result.code) || "2".equals(result.code)) {
                            proceedLogin();
                        } else if ("3".equals(result.code) || "4".equals(result.code)) {
                            String startUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(startUrl)) {
                                if (startUrl.toLowerCase().startsWith("http") || startUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri uri = Uri.parse(startUrl);
                                    intent.setData(uri);
                                    startActivity(intent);
                                } else {
                                    // Takes the first character of the second comma field. For
                                    // example, a value of "risk,3x" gives "3".
                                    protocolIndex = startUrl.split(",")[1].substring(0, 1);
                                    Logger.info(TAG, "mutualInfoClick: " + protocolIndex);
                                    try {
                                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("protical_index", protocolIndex);
                                        bundle.putInt("from_where", 2);
                                        intent.putExtras(bundle);
                                        startActivityForResult(intent, 102);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            return;
                        }
                    }
                    String mutualInfoClick = app.gpAccountInfo.mBasicInfo.MutualBJ;
                    // ForceRiskBJ "2": when MutualBJ is "1", the result code is reported via
                    // sendMutualInfo. Code "0" only reports, "1" or "2" also continue, and "3" or
                    // "4" open the assessment as above.
                    if ("2".equals(forceRiskBj)) {
                        if ("0".equals(result.code)) {
                            if ("1".equals(mutualInfoClick)) {
                                sendMutualInfo(result.code);
                            }
                        } else if ("1".equals(result.code) || "2".equals(result.code)) {
                            if ("1".equals(mutualInfoClick)) {
                                sendMutualInfo(result.code);
                                proceedLogin();
                            } else {
                                proceedLogin();
                            }
                        } else if ("3".equals(result.code) || "4".equals(result.code)) {
                            String startUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(startUrl)) {
                                if (startUrl.toLowerCase().startsWith("http") || startUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri uri = Uri.parse(startUrl);
                                    intent.setData(uri);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = startUrl.split(",")[1].substring(0, 1);
                                    Logger.info(TAG, "mutualInfoClick: " + protocolIndex);
                                    try {
                                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("protical_index", protocolIndex);
                                        bundle.putInt("from_where", 2);
                                        intent.putExtras(bundle);
                                        startActivityForResult(intent, 102);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }

    }

    private void proceedLogin() {
        // loginType "1" forces a command-password change first. Login then completes in
        // handleMessage's FN_MODIFY_PWD branch instead of here.
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            app.isGpLogin = true;
            onLoginSuccess(); // 登录成功
        }
    }

    private void showChangePwdDialog() {
        // The inflated dialog layout supplies the three password fields that modfiyPwd reads when
        // an option is selected.
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String option, int which) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }
}
