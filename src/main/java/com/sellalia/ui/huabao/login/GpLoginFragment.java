/*
 * Runs the stock-trading login screen: it collects the account, trade password and verification
 * input, opens the trade connection and sends a login request, then reacts to the replies that
 * arrive in handleMessage. A login starts in onClick, which validates input, settles the
 * phone-state permission and calls startGpTrade. A code 100 reply with arg1 0 triggers
 * tradeLoginWithIp, and arg1 1 leads through optional suitability dialogs to proceedLogin and
 * doLogin, which persist the account and close the activity. A broker chosen elsewhere arrives as
 * a BrokersEvent; applyBrokers then rebuilds the server list and reloads the trade config, account
 * types, auth types and branch spinner. Shared fields such as accountName, accountPwd, authType,
 * accountType, addresses and protocalIndex carry state between these callbacks.
 */
package com.sellalia.ui.huabao.login;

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

/**
 * Acts as the single click listener for most views on the screen, branching on view id in onClick,
 * and as the receiver of trade-network messages through handleMessage.
 */
public class GpLoginFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = GpLoginFragment.class.getSimpleName();

    /**
     * 缓存帮助类
     */
    public CacheStore cacheHelper;
    /**
     * One Gson instance is shared by every AccountStore load and save, so stored accounts are
     * written and read with the same mapping.
     */
    public Gson gson = new Gson();

    /**
     * Holds the real account number, while userEdit only shows AccountCrypto.mask of it; onClick
     * passes it to AccountCrypto.unmask to turn the shown text back into the account to log in
     * with.
     */
    private String zjzh;//资金账号，用于界面显示
    /**
     * Set in onClick just before login and then reused by tradeLoginWithIp, saveGpAccount, the
     * ACCOUNT preference key and the account_gp preference, so every one of them refers to the
     * same account.
     */
    private String accountName;//登录账号
    private String accountPwd;
    /**
     * Filled from authCodeEdit when the login request is sent, or with the new password in
     * modfiyPwd, and copied into the account's basic info once the server confirms.
     */
    private String commandPwd;

    /**
     * Becomes 1 only when the trade config's login section says "yes" for branch selection; it
     * decides whether the branch row is shown and whether saveBusinessCode writes anything.
     */
    private int businessType = -1;    //营业部

    private Button loginButton;

    private TextView qsNameView;
    private ImageView qsIconView;

    private TextView minuteView;
    private LinearLayout loginOnLayout;

    private EditText userEdit;
    private EditText pwdEdit;

    private RelativeLayout yybLayout;
    private Spinner yybSpinner;
    private ImageView yybIcon2;
    private YybAdapter yybAdapter = null;
    /**
     * Static, so the options survive across fragment instances and are replaced each time
     * setupBusinessSpinner runs; each entry is "name,number", or null when the matching dep line
     * in the config is empty.
     */
    private static String[] yybOptions = null;
    private String selectedYyb = "";//选择的营业部
    /**
     * Index of the spinner choice; saveBusinessCode stores it as Busines_Code, and getBusinessCode
     * reads it back to restore the selection on the next visit.
     */
    private int selectedYybIndex = -1;//选择的营业部序号
    private ImageView userIcon;

    private TextView backView;
    private TextView titleView;

    private TextView accountTypeView;

    /**
     * Read from LoginAuthCode/authcode in initViews; only the value 1 shows the captcha row and
     * makes validateAuthCode compare input against captcha.
     */
    private int authCodeMode = -1;// 0关闭验证码 1启用验证码
    /**
     * The last generated four-character code; validateAuthCode compares it with the user's input
     * using case-sensitive equals.
     */
    private String captcha;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();

    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    private RelativeLayout authCodeLayout;

    /**
     * Loaded lazily from mainApp.getTradeCfg(); applyBrokers reloads it after
     * resetConfigurationFile so a broker switch reads the new broker's settings.
     */
    private IniFile tradeCfg = null;//交易配置文件

    protected IniFile tradZtIni;

    ProgressPopup timePopup;

    /**
     * Taken in checkRiskInfo from QQBIniURL and passed unchanged to the question, answer and paper
     * requests and to RiskCheckActivity, so it must be set before the questionnaire chain starts.
     */
    private String protocalIndex;//适当性检查安全认证的参数值，后续3个接口需要使用

    private QlMobileApp mainApp;

    /**
     * 账户类型列表
     */
    private SparseArray<SelectOption> accountTypes = new SparseArray<SelectOption>();
    /**
     * 认证选择列表
     */
    private SparseArray<SelectOption> authTypes = new SparseArray<SelectOption>();
    /**
     * 安全类型
     */
    private int authType;
    /**
     * 账号类型
     */
    private int accountType;

    private TextView clearView;
    private Button authCheckButton;

    /**
     * Cleared and rebuilt when the question list arrives, extended with options when answers
     * arrive, and handed to RiskCheckActivity as one Serializable once the paper title is
     * received.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();

    /**
     * Candidate trade-server addresses passed to startGpTrade; it is either the full stored list
     * or a one-element list picked by filterAddresses.
     */
    private List<String> addresses;
    /**
     * Captured on the UI thread in tradeLoginWithIp so the background task that sends the login
     * does not read views or device state itself.
     */
    private String loginMac;
    private String loginSafePwd;

    /**
     * Besides returning the layout, this assigns mainApp and miniFile, which initViews reads at
     * once. When the SMS switch is 1 and no phone number is saved, AuthCodeActivity is started
     * with request code 1; onActivityResult closes the host activity if that screen returns result
     * code 0.
     */
    @Override
    public int getLayoutId() {
        mainApp = app;
        miniFile = mainApp.getMIniFile();
        if (miniFile.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(mainApp.spUtils.getString("phone"))) {
            Intent authCodeIntent = new Intent(getActivity(), AuthCodeActivity.class);
            authCodeIntent.putExtra("from_which_page", 10);
            startActivityForResult(authCodeIntent, 1);
        }
        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void initViews() {

        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);

        // Read here, before initData, so the captcha row visibility and refreshAuthCode in
        // initData see the configured mode.
        authCodeMode = miniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = rootView.findViewById(R.id.tv_title);
        backView = rootView.findViewById(R.id.tv_back);

        qsNameView = rootView.findViewById(R.id.tv_qs);
        qsIconView = rootView.findViewById(R.id.iv_qsicon);

        userEdit = rootView.findViewById(R.id.et_user);
        pwdEdit = rootView.findViewById(R.id.et_pwd);

        accountTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        loginOnLayout = rootView.findViewById(R.id.layout_logingp_on);
        minuteView = rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = rootView.findViewById(R.id.spinner_yyb);
        TextView yybTitle = rootView.findViewById(R.id.tv_yyb);
        yybLayout = rootView.findViewById(R.id.rl_yyb_code);
        yybIcon2 = rootView.findViewById(R.id.iv_yyb2);
        userIcon = rootView.findViewById(R.id.iv_user);

        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeIcon = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);

        clearView = rootView.findViewById(R.id.tv_clear);

        // The cache holds the saved GP_Account slots that saveGpAccount scans and rewrites.
        cacheHelper = CacheStore.getInstance(getActivity());        //用户信息的本地缓存文件
        // COUNTGP is the highest slot number used so far; saveGpAccount scans slots 0 to COUNTGP
        // and writes the new entry one past it.
        mainApp.COUNTGP = mainApp.spUtils.getInt("GPACCOUNTVELUE");

        authCheckButton = rootView.findViewById(R.id.bt_check);

        // The watcher only toggles clearView, so the clear control appears exactly while the
        // account field has text.
        userEdit.addTextChangedListener(accountWatcher);

        bindClickListeners();
    }

    /**
     * Runs after initViews. loadBrokerSelection may call applyBrokers, which already calls
     * loadAccountTypes; the second call below then rebuilds the same option lists from the now
     * current config, so the end state is the same either way.
     */
    @Override
    public void initData() {
        //券商信息
        loadBrokerSelection();

        //增加账号类型和安全认证的选择功能
        loadAccountTypes();

        titleView.setText(R.string.ql_gp_trade_login);

        // Restores the last logged-in account: the raw value goes into zjzh for later unmasking
        // and only the masked form is shown, with the cursor moved to the end.
        String zjzh = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(zjzh)) {
            this.zjzh = zjzh;
            userEdit.setText(AccountCrypto.mask(zjzh));
            userEdit.setSelection(userEdit.getText().toString().trim().length());
        }

        // With the captcha enabled a fresh code is drawn right away, so validateAuthCode always
        // has a captcha to compare against.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // A saved progress time wins over the app's current value and is copied into
        // mainApp.ProgressTimeGP, keeping the label and the app state in agreement.
        String timeProgress = mainApp.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(timeProgress)) {
            minuteView.setText(timeProgress + "分钟");
            mainApp.ProgressTimeGP = timeProgress;
        } else {
            minuteView.setText(mainApp.ProgressTimeGP + "分钟");
        }

        // Reads the stored server list and narrows it to the address chosen earlier, if one is
        // saved and found; see filterAddresses.
        addresses = mainApp.spUtils.getStringList("addr_trade_gp");
        addresses = filterAddresses(addresses, mainApp.spUtils.getString("select_addr_trade_gp"));
    }

    /**
     * 券商信息
     */
    public void loadBrokerSelection() {
        // Broker handling only runs when the login section's qsdm setting is 0. A stored
        // brokers_code of 0 is treated as no broker chosen, which leaves the "please choose"
        // prompt in place.
        if (miniFile.getInt("login", "qsdm", -1) == 0) {//券商信息
            if (mainApp.spUtils.getInt("brokers_code") != 0) {
                mainApp.mBrokersInfo = new BrokersInfo();
                mainApp.mBrokersInfo.qsdm = mainApp.spUtils.getInt("brokers_code");
                mainApp.mBrokersInfo.qsName = mainApp.spUtils.getString("brokers_name");
                applyBrokers(mainApp.mBrokersInfo);
            } else {
                qsNameView.setText("请选择券商");
            }
            rootView.findViewById(R.id.iv_accType).setOnClickListener(this);

            // The broker row opens the broker chooser only while no broker is set or no trade
            // login is active, so the broker cannot be changed from here after logging in.
            if (mainApp.mBrokersInfo == null || !mainApp.isTradeLogin) {
                rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }
        }
    }

    /**
     * Every view registered here routes to onClick, which tells them apart by id; the broker row
     * uses brokerClickListener instead.
     */
    protected void bindClickListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginOnLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon2.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * Completes a successful login. The heartbeat is started on its own thread so this method does
     * not wait on the network. Then the account name is stored, the account list is updated, a
     * LoginEvent(2, 3) is posted, the login time and branch are saved, and the host activity is
     * finished. saveGpAccount needs gpAccountInfo's holder list, so it must run only after the
     * server has filled that in.
     */
    private void doLogin() {
        mainApp.isGpLogin = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (app != null && app.mTradegpNet != null) {
                    app.mTradegpNet.startHeartbeat();
                }
            }
        }).start();
        //记录账号名称
        mainApp.spUtils.putString("account_gp", accountName);        //用于账号下拉列表的更新
        saveGpAccount();
        EventBus.getDefault().post(new LoginEvent(2, 3));
        // 保存交易时间
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }

    /**
     * 修改营业部下拉框的显示
     */
    private void setupBusinessSpinner() {
        // Builds the branch spinner from the trade config. With "yes" under login, the count comes
        // from DepAccount in the trade_zhongtai section and each depN line gives a name (field 1)
        // and a number (field 3), stored as "name,number". The spinner shows the part before the
        // comma; choosing a row puts the part after it into mainApp.yybCode, for example "X,12"
        // shows "X" and sets yybCode to "12". Otherwise the row is hidden and yybCode is left as
        // it was.
        if (tradeCfg == null) {
            tradeCfg = mainApp.getTradeCfg();
        }

        String businessString = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(businessString, "yes")) {
            businessType = 1;
        } else {
            businessType = -1;
        }

        if (businessType == 1) { // 有营业部：显示营业部选择框
            int businessCode = getBusinessCode();
            yybLayout.setVisibility(View.VISIBLE);
            tradZtIni = mainApp.getTradZtMIniFile();
            int depAccount = tradZtIni.getInt("trade_zhongtai", "DepAccount", 0);
            yybOptions = new String[depAccount];
            for (int i = 0; i < depAccount; i++) {
                String dep = "dep" + (i + 1);
                String business = tradZtIni.getString("trade_zhongtai", dep, "");
                if (business.length() > 0) {
                    String businessName = StringUtils.getField(business, 1, ',');
                    int businessNum = StringUtils.getIntField(business, 3, ',');
                    yybOptions[i] = businessName + "," + businessNum;
                }
            }

            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedYyb = yybOptions[position];
                    selectedYybIndex = position;
                    // Entries are null when their depN line was empty, so choosing such a row
                    // records the index but leaves yybCode unchanged.
                    if (selectedYyb != null) {
                        mainApp.yybCode = selectedYyb.split(",")[1];            //用于营业部代码
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // The index saved by saveBusinessCode restores the previous branch choice, which also
            // fires onItemSelected and so sets yybCode.
            yybSpinner.setSelection(businessCode);
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 获取营业部的代码
     *
     * @return 营业部代码
     */
    private int getBusinessCode() {
        String businessCode = "" + mainApp.spUtils.getInt("Busines_Code");
        int code = 0;

        if (!TextUtils.isEmpty(businessCode)) {
            code = mainApp.spUtils.getInt("Busines_Code");
        }
        return code;
    }

    //登录
    @Override
    public void onClick(View view) {
        int mainId = view.getId();
        if (mainId == R.id.btn_login_trade) {
            String userType = userEdit.getText().toString().trim();
            accountPwd = pwdEdit.getText().toString().trim();

            if (!DeviceUtils.isNetworkConnected(context)) {
                showToast("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(userType)) {
                showMessage("输入账户不能为空！");
                return;
            }

            // Turns the masked text shown in the field back into the real account, using zjzh as
            // the reference value.
            accountName = AccountCrypto.unmask(userType, zjzh);

            if (TextUtils.isEmpty(accountPwd)) {
                showMessage("输入密码不能为空！");
                return;
            }

            if (!validateAuthCode()) {
                return;
            }

            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                mainApp.IMEI = DeviceUtils.getImei(getActivity());
                mainApp.IMSI = DeviceUtils.getImsi(getActivity());
                mainApp.ICCID = DeviceUtils.getIccid(getActivity());
                mainApp.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                startGpTrade(addresses);
            }

        } else if (mainId == R.id.layout_logingp_on) {    // 登录中 进度和隐藏
            // The popup is created once and reused; each tap on the row toggles it. The chosen
            // minutes are written to the label, the ProgressTimeGP_progress preference and
            // mainApp.ProgressTimeGP together, so initData restores the same value next time.
            if (timePopup == null) {
                timePopup = new ProgressPopup(getActivity(), 1);
            }
            timePopup.setAnimationStyle(R.style.PopupAnimation);
            if (timePopup.isShowing()) {
                timePopup.dismiss();
            } else {
                timePopup.showAtLocation(loginOnLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                timePopup.isShowing();
                timePopup.setMinuteSelectListener(new ProgressPopup.MinuteSelectListener() {
                    @Override
                    public void onMinuteSelected(String data) {
                        minuteView.setText(data + "分钟");
                        mainApp.spUtils.putString("ProgressTimeGP_progress", data);
                        mainApp.ProgressTimeGP = data;
                    }
                });
            }
        } else if (mainId == R.id.iv_yyb2) {// 下拉营业部
            yybSpinner.performClick();
        } else if (mainId == R.id.iv_user) {  // 选择资金账号
            // Request code 2 opens the saved-account list; the answer is recognised in
            // onActivityResult by the RESULT_ACCOUNT result code, not by the request code.
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 2);
        } else if (mainId == R.id.iv_authCode) {// 验证码
            refreshAuthCode();
        } else if (mainId == R.id.iv_accType) {// 账户类型
            // With one option or none there is nothing to choose, so the account-type dialog is
            // not shown; the auth-type branch below uses the same rule.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (mainId == R.id.bt_check) {
            if (authTypes.size() <= 1) {
                return;
            }
            showAuthTypeDialog(authTypes);
        } else if (mainId == R.id.tv_clear) {
            userEdit.setText("");
        }
    }

    /**
     * Returns a one-element list holding the first address that contains filter, and the input
     * list unchanged when filter is empty or nothing matches. For example, ["a:1","b:2"] with
     * filter "b" gives ["b:2"], and with filter "c" gives the original two-element list.
     */
    private List<String> filterAddresses(List<String> addresses, String filter) {
        List<String> addressList = new ArrayList<>();

        if (!TextUtils.isEmpty(filter)) {
            for (String addr : addresses) {
                if (addr.contains(filter)) {
                    addressList.add(addr);
                    return addressList;
                }
            }
        }

        if (addressList.size() == 0) {
            return addresses;
        }

        return addressList;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == 0) {
            getActivity().finish();
        } else if (resultCode == AccountManageActivity.RESULT_ACCOUNT) {//选择了账户
            zjzh = data.getStringExtra("account_gp_zjzh");
            userEdit.setText(AccountCrypto.mask(data.getStringExtra("account_gp_zjzh")));
            userEdit.setSelection(userEdit.getText().toString().trim().length());
        }
    }


    /**
     * 权限申请处理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Login goes ahead whether or not READ_PHONE_STATE was granted; on denial fixed
        // placeholder strings and empty values stand in for the device identifiers that
        // sendTradeLogin puts into the request.
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mainApp.IMEI = DeviceUtils.getImei(getActivity());
                    mainApp.IMSI = DeviceUtils.getImsi(getActivity());
                    mainApp.ICCID = DeviceUtils.getIccid(getActivity());
                    mainApp.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                    startGpTrade(addresses);
                } else {
                    mainApp.IMEI = "NoPermissionGetIMEI";
                    mainApp.IMSI = "NoPermissionGetIMSI";
                    mainApp.ICCID = "";
                    mainApp.LINENUMBER = "";
                    startGpTrade(addresses);
                }
                break;
        }
    }

    /**
     * 券商选择结果
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokers = event.getBrokers();
        if (brokers == null) {
            return;
        }
        applyBrokers(brokers);
        addresses = filterAddresses(mainApp.spUtils.getStringList("addr_trade_gp"), mainApp.spUtils.getString("select_addr_trade_gp"));
        mainApp.spUtils.putInt("brokers_code", brokers.qsdm);
        mainApp.spUtils.putString("brokers_name", brokers.qsName);
    }

    /**
     * 启动各种登陆交易初始化
     */
    private void startGpTrade(List<String> list) {

        addressPicking = false;
        showProgress("登录中，请稍侯...");
        //初始化网络
        mainApp.initGpTradeNet(list);

        if (mainApp.mTradegpNet == null) {
            showMessage("无股票交易连接地址");
            dismissProgress();
            return;
        }

        mainApp.mTradegpNet.setHandler(netHandler);

        Logger.debug(TAG, "是否断开连接：" + mainApp.mTradegpNet.isConnected());
        if (!mainApp.mTradegpNet.isConnected()) {
            mainApp.mTradegpNet.connect();
        } else {
            mainApp.mTradegpNet.sendVersion(Packet.VERSION, 5);
        }

    }


    /**
     * 认证码生成刷新
     */
    private void refreshAuthCode() {
        captcha = captchaGenerator.createCode(4);
        authCodeIcon.setBackgroundDrawable(captchaGenerator.createDrawable(captcha));
        captchaGenerator.createDrawable(captcha).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeEdit.setText(captcha);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * 保存登录的用户
     */
    private void saveGpAccount() {
        for (int i = 0; i < mainApp.COUNTGP + 1; i++) {
            Account account = AccountStore.load(gson, cacheHelper, "GP_Account" + i);
            if (account != null && TextUtils.equals(AccountStore.load(gson, cacheHelper, "GP_Account" + i).accName, accountName)) {
                AccountStore.remove(cacheHelper, "GP_Account" + i);
                break;
            }
        }

        saveAccountInfo();
        mainApp.spUtils.putInt("GPACCOUNTVELUE", mainApp.COUNTGP);
    }

    /**
     * 保存用户资料
     */
    private void saveAccountInfo() {
        mainApp.COUNTGP++;
        Account account = new Account();
        account.accName = accountName;
        account.accPwd = accountPwd;
        List<AccountInfo.StockHolderInfo> gdzhList = mainApp.gpAccountInfo.gdzhList;
        for (int i = 0; i < gdzhList.size(); i++) {
            AccountInfo.StockHolderInfo stockHolderInfo = gdzhList.get(i);
            Shares shares = new Shares();
            shares.shaName = stockHolderInfo.gdzh;
            account.lst.add(shares);
        }

        AccountStore.save(account, gson, cacheHelper, "GP_Account" + mainApp.COUNTGP);
    }

    /**
     * 保存交易时间到本机
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 设置时间格式
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        String dateTime = formatter.format(curDate);// 将当前时间格式化为需要的类型
        Logger.log("当前时间：" + dateTime);

        mainApp.spUtils.putString("login_time_gp", dateTime + "");
    }

    /**
     * 保存选择营业部信息
     */
    private void saveBusinessCode() {
        if (businessType == 1) { // 有选择营业部
            mainApp.spUtils.putInt("Busines_Code", selectedYybIndex);       //用于保存登录的营业部
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100: {
                int type = msg.arg1;
                if (type == 0) {
                    // Reads both fields again at send time, so edits made while the connection was
                    // opening are the ones sent.
                    accountPwd = pwdEdit.getText().toString().trim();            //交易密码
                    commandPwd = authCodeEdit.getText().toString().trim();        //认证口令
                    tradeLoginWithIp(accountName, accountPwd, accountType);
                } else if (type == 1) { // 登录成功
                    dismissProgress();
                    // 登录成功保存基础资料
                    mainApp.gpAccountInfo.mBasicInfo.safeType = authType;
                    mainApp.gpAccountInfo.mBasicInfo.accountType = accountType;
                    mainApp.gpAccountInfo.mBasicInfo.PassWord = accountPwd;
                    mainApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    mainApp.spUtils.putString("ACCOUNT" + accountName, accountPwd);    //用于保存交易密码

                    //适当性管理
                    if (app.gpSdxEnable) {
                        String accountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            final Bundle a = new Bundle();
                            a.putString("dialog_content", accountHint);
                            a.putString("dialog_button", getString(R.string.ql_ok));

                            final RiskInfoDialog dialog = RiskInfoDialog.newInstance(a);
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
                } else if (type == Packet.FN_MODIFY_PWD) {//修改口令成功
                    // The new command password set in modfiyPwd is recorded only now, after the
                    // server confirms the change, and doLogin then completes the login that
                    // proceedLogin held back.
                    showMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    mainApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;

                    mainApp.isGpLogin = true;
                    doLogin();

                    // 保存交易时间
                    saveLoginTime();
                    saveBusinessCode();

                    getActivity().finish();

                } else if (type == Packet.FN_RISK_QUESTIONS) {
                    Logger.info(TAG, "handlerRecvMsg: 取试题信息成功");

                    // Each row becomes one question with its server id and a display number, for
                    // example row 0 with title "T" gives orderNum 1 and title "1、T". The answers
                    // are then requested with the same protocalIndex.
                    TradeResponse tradeResponse = (TradeResponse) msg.obj;
                    riskQuestions.clear();
                    int count = tradeResponse.getRowCount();
                    for (int i = 0; i < count; i++) {
                        tradeResponse.moveTo(i);
                        int questNo = tradeResponse.getInt(Packet.F_QUEST_NO);
                        String title = tradeResponse.getString(Packet.F_QUEST_TITLE);

                        RiskCheckData risk = new RiskCheckData();
                        risk.questNo = questNo;//这个是题的序号（id）
                        risk.orderNum = i + 1;//第i+1题
                        risk.title = risk.orderNum + "、" + title;
                        riskQuestions.add(risk);
                    }

                    requestRiskAnswers(protocalIndex);
                } else if (type == Packet.FN_RISK_ANSWERS) {
                    Logger.info(TAG, "handlerRecvMsg: 取取答案信息成功");

                    // Each answer row is attached to the question with the same questNo; rows
                    // whose questNo matches no question are dropped. The paper title is requested
                    // next.
                    TradeResponse tradeResponse = (TradeResponse) msg.obj;

                    int count = tradeResponse.getRowCount();
                    for (int i = 0; i < count; i++) {
                        tradeResponse.moveTo(i);

                        String answerName = tradeResponse.getString(Packet.F_ANSWER);
                        int questNo = tradeResponse.getInt(Packet.F_QUEST_NO);
                        RiskCheckData findRisk = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                        if (findRisk != null) {
                            findRisk.chooseItem.add(answerName);
                        }
                    }
                    requestRiskPaper(protocalIndex);
                } else if (type == Packet.FN_RISK_PAPER) {
                    Logger.info(TAG, "handlerRecvMsg: 取试卷信息成功");

                    // The last step of the questionnaire chain opens RiskCheckActivity with the
                    // paper title, the protocol index, the origin value 2 and the question list.
                    TradeResponse tradeResponse = (TradeResponse) msg.obj;
                    String title = tradeResponse.getString(Packet.F_PAPER_TITLE);

                    try {
                        Intent riskIntent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", title);
                        bundle.putString("protical_index", protocalIndex);
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        riskIntent.putExtras(bundle);
                        getActivity().startActivity(riskIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
            case 102: {
                Object obj = msg.obj;
                if (obj instanceof String) {
                    String info = (String) obj;

                    // For the broker with qsdm 34, a binding refusal is retried at once with auth
                    // type 1. The method returns before the progress is dismissed and before the
                    // captcha refresh, so the wait continues into the second login attempt.
                    if (this.app.getMIniFile().getInt("login", "qsdm", 0) == 34 && info.contains("您的账户已做过机器绑定")) {
                        Logger.log("您的账户已做过机器绑定");

                        authType = 1;
                        tradeLoginWithIp(accountName, accountPwd, accountType);
                        return;
                    }

                    dismissProgress();
                    if (info.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // A plain message is skipped while the connection error dialog is up, so only
                    // one notice is on screen at a time.
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        showMessage(info);
                    }
                }
                refreshAuthCode();
            }
            break;
            case 107: {
                dismissProgress();
                // arg1 of 1 is treated as a server connection failure and offers the server
                // picker; any other value shows the attached text, if there is one.
                if (msg.arg1 != 1) {
                    Object obj = msg.obj;
                    if (obj instanceof String) {
                        showMessage((String) obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
            }
            break;
            case 205:
                dismissProgress();
                // The failure is shown as a connection error with the server picker only when the
                // device has a network; otherwise a toast asks the user to check the network.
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

    //请求试题信息
    private void requestRiskQuestions(String protocolIndex) {

        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdx = new SdxInfo();
        sdx.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdx.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdx.ProtocalIndex = protocolIndex;
        app.mTradegpNet.queryRiskQuestions(sdx);
    }

    //发送请求答案信息
    private void requestRiskAnswers(String protocolIndex) {

        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdx = new SdxInfo();
        sdx.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdx.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdx.ProtocalIndex = protocolIndex;
        app.mTradegpNet.queryRiskAnswers(sdx);
    }

    //发送请求试卷信息
    private void requestRiskPaper(String protocolIndex) {

        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdx = new SdxInfo();
        sdx.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdx.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdx.ProtocalIndex = protocolIndex;
        app.mTradegpNet.queryRiskPaper(sdx);
    }

    /**
     * A login type of "1" makes the user change the command password first; the login then
     * completes only when the FN_MODIFY_PWD reply arrives. Any other value finishes the login at
     * once.
     */
    private void proceedLogin() {
        String safeMethod = mainApp.gpAccountInfo.mBasicInfo.loginType;
        if ("1".equals(safeMethod)) {
            showChangePwdDialog();
        } else {
            mainApp.isGpLogin = true;
            doLogin();
        }
    }

    /**
     * 修改口令的弹框
     */
    private void showChangePwdDialog() {
        View changePwd = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        final OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setTitle("修改口令");
        dialog.setCustomView(changePwd, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String data, int position) {
                modfiyPwd(changePwd);
            }
        });
        dialog.show();
    }

    /**
     * 重置密码
     */
    public void modfiyPwd(View changePwd) {
        EditText etOldPwd = changePwd.findViewById(R.id.et_pwd);
        EditText etNewPwd = changePwd.findViewById(R.id.et_newPwd);
        EditText etConfirmPwd = changePwd.findViewById(R.id.et_confirmPwd);
        String oldPassword = etOldPwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPassword)) {
            showMessage("请输入原密码");
            return;
        }

        String newPassword = etNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPassword)) {
            showMessage("请输入新密码");
            return;
        }

        String confirmPassword = etConfirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPassword)) {
            showMessage("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPassword, confirmPassword)) {
            showMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newPassword;
        modifyPassword(oldPassword, newPassword, 4);
    }

    /**
     * 修改密码发送
     */
    private void modifyPassword(String pwd, String newPwd, int pwdType) {
        mainApp.mTradegpNet.setHandler(netHandler);
        ModfiyPwdBean data = new ModfiyPwdBean();
        data.zjzh = mainApp.gpAccountInfo.mBasicInfo.ZJZH;
        data.tradePwd = mainApp.gpAccountInfo.mBasicInfo.PassWord;
        data.pwd = pwd;
        data.newPwd = newPwd;
        data.pwdType = pwdType;
        mainApp.mTradegpNet.modifyPassword(data);
    }

    /**
     * Shows the server's risk text when there is one, with MutualInfo as the button text; without
     * it, login finishes directly. The dialog result code and ForceRiskBJ decide what follows:
     * code "0" never continues the login, "1" or "2" continue it, and "3" or "4" open QQBIniURL.
     * An http or https value is opened as a web page; any other value starts the questionnaire
     * with the first character after its first comma, for example "p,Abc" gives protocalIndex "A".
     */
    private void checkRiskInfo() {
        String riskInfo = this.app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            final Bundle a = new Bundle();
            a.putString("dialog_content", riskInfo);
            a.putString("dialog_button", this.app.gpAccountInfo.mBasicInfo.MutualInfo);

            final RiskInfoDialog dialog = RiskInfoDialog.newInstance(a);
            final String forceRiskBj = this.app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setListener(new RiskInfoDialog.ConfirmListener() {
                @Override
                public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                    dialog.dismiss();

                    // An empty or "0" ForceRiskBJ continues the login for any result code except
                    // "0"; the checks for "1" and "2" below then match nothing.
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                        if ("0".equals(result.code)) {
                            return;
                        } else {
                            proceedLogin();
                        }
                    }

                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(result.code)) {
                            return;
                        } else if ("1".equals(result.code) || "2".equals(result.code)) {
                            proceedLogin();
                        } else if ("3".equals(result.code) || "4".equals(result.code)) {
                            String mutualInfo = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(mutualInfo)) {
                                if (mutualInfo.toLowerCase().startsWith("http") || mutualInfo.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(mutualInfo);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {//为协议index C
                                    protocalIndex = mutualInfo.split(",")[1].substring(0, 1);
                                    Logger.verbose(TAG, "mutualInfoClick: " + protocalIndex);
                                    requestRiskQuestions(protocalIndex);
                                }
                            }
                            return;
                        }
                    }

                    String mutualBj = app.gpAccountInfo.mBasicInfo.MutualBJ;
                    // ForceRiskBJ "2" behaves like "1", except that when MutualBJ is "1" the
                    // result code is also reported to the server with sendMutualValue, even when
                    // the user declines with "0".
                    if ("2".equals(forceRiskBj)) {
                        if ("0".equals(result.code)) {
                            if ("1".equals(mutualBj)) {
                                sendMutualValue(result.code);
                            }
                        } else if ("1".equals(result.code) || "2".equals(result.code)) {
                            if ("1".equals(mutualBj)) {
                                sendMutualValue(result.code);
                                proceedLogin();
                            } else {
                                proceedLogin();
                            }
                        } else if ("3".equals(result.code) || "4".equals(result.code)) {
                            String mutualInfo = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(mutualInfo)) {
                                if (mutualInfo.toLowerCase().startsWith("http") || mutualInfo.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(mutualInfo);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {//为协议index C
                                    protocalIndex = mutualInfo.split(",")[1].substring(0, 1);
                                    Logger.verbose(TAG, "mutualInfoClick: " + protocalIndex);
                                    requestRiskQuestions(protocalIndex);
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

    /**
     * Reports the user's answer to the risk dialog for the logged-in account; the handler is
     * re-set so any reply reaches this fragment.
     */
    private void sendMutualValue(String a) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdx = new SdxInfo();
        sdx.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdx.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdx.mutualValue = a;
        app.mTradegpNet.sendMutualValue(sdx);
    }

    /**
     * 校验验证码
     *
     * @return 是否通过校验
     */
    private boolean validateAuthCode() {
        if (authType != 0) {
            // 口令验证码
            return true;
        }
        String zhCode = authCodeEdit.getText().toString().trim();

        if (authCodeMode == 1) { // 启用验证码
            if (zhCode.length() < 1) {
                showToast("请输入验证码!");
                return false;
            } else if (!captcha.equals(zhCode)) {
                showToast("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }

        return true;
    }

    /**
     * Shows the clear control only while the account field has text; tapping it empties the field,
     * which hides the control again.
     */
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * 券商的选择
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rl_account) {
                Intent intent = new Intent(context, QLSelectBrokersActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * 券商信息修改
     */
    private void applyBrokers(BrokersInfo brokersInfo) {
        qsNameView.setText(brokersInfo.qsName);
        mainApp.mBrokersInfo = brokersInfo;

        String filename = "appicon_" + brokersInfo.qsdm;
        int imgId = getResources().getIdentifier(filename, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        qsIconView.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        Set<String> templates = new HashSet<>();
        String addr_list = mainApp.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(addr_list)) {
            Logger.debug(TAG, "serverAddrList=" + addr_list);
            int addrListItems = countOccurrences(addr_list, "|");
            for (int i = 1; i <= addrListItems; ++i) {
                String sname = StringUtils.getValue(addr_list, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(sname)) {
                    break;
                }
                if (sname.contains(brokersInfo.qsName) && !sname.contains("期权")) {
                    Logger.debug(TAG, "serveraddr:" + sname);
                    String serverAddr = sname.split("\\|")[0];
                    templates.add(serverAddr);
                }
            }
        }

        IniFile iniFile = new IniFile();
        iniFile.load(iniFile.readFile(context, "brokers.cfg"));
        String addr_list2 = iniFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addr_list2);
        int addrListItems = countOccurrences(addr_list2, "|");
        for (int i = 1; i <= addrListItems; ++i) {
            String sname = StringUtils.getValue(addr_list2, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(sname)) {
                break;
            }
            if (sname.contains(brokersInfo.qsName) && !sname.contains("期权")) {
                Logger.debug(TAG, "localaddr:" + sname);
                String serverAddr = sname.split("\\|")[0];
                templates.add(serverAddr);
            }
        }

        List<String> addrList = new ArrayList<>();
        addrList.addAll(templates);
        for (String s : addrList) {
            Logger.debug(TAG, "Final addr--->" + s);
        }
        // The merged list replaces addr_trade_gp, which filterAddresses and
        // showServerAddressDialog read, before the trade config is reset and the option lists are
        // reloaded for the new broker.
        mainApp.spUtils.putList(addrList, "addr_trade_gp");

        Logger.debug(TAG, "读取配置文件:trade_server" + brokersInfo.qsdm + ".ini");

        mainApp.resetConfigurationFile();

        tradeCfg = mainApp.getTradeCfg();
        loadAccountTypes();
    }


    // 统计 target 在 src 中出现的次数
    private int countOccurrences(String src, String target) {
        int count = 0;
        int start = -2;
        while (start != -1) {
            if (start == -2) start = -1;
            start = src.indexOf(target, start + 1);
            if (start != -1) count++;
        }
        return count;
    }

    /**
     * 选择项：显示名称和类型值
     */
    private class SelectOption {
        public int type;
        public String label = "";
    }

    /**
     * 加载账号类型和安全认证的选择数据
     */
    private void loadAccountTypes() {

        if (tradeCfg == null) {
            tradeCfg = mainApp.getTradeCfg();
        }

        String accountsStr = tradeCfg.getString("login", "账号类型", "");

        String authTypesStr = tradeCfg.getString("login", "安全方式", "");

        mainApp.fileVersion = tradeCfg.getString("base", "ver", "");

        String[] accounts = accountsStr.split("\\|");

        accountTypes.clear();

        if (accounts.length > 0) {
            for (int i = 0; i < accounts.length; i++) {
                SelectOption option = new SelectOption();
                option.label = StringUtils.getField(accounts[i], 1, ',');
                option.type = StringUtils.getIntField(accounts[i], 2, ',');
                StringUtils.getIntField(accounts[i], 3, ',');
                accountTypes.put(i, option);
            }
        }

        int accountType = mainApp.spUtils.getInt("account_type_gp", -1);
        if (accountType == -1) {
            accountType = accountTypes.get(0).type;
        }
        if (accountType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        this.accountType = accountType;

        String[] auths = authTypesStr.split("\\|");

        authTypes.clear();
        if (accounts.length > 0) {
            for (int i = 0; i < auths.length; i++) {
                SelectOption option = new SelectOption();
                option.label = StringUtils.getField(auths[i], 1, ',');
                option.type = StringUtils.getIntField(auths[i], 3, ',');
                StringUtils.getIntField(auths[i], 2, ',');
                authTypes.put(i, option);
            }
        }

        setupAuthCodeView();

        setupBusinessSpinner();
    }

    /**
     * 设置安全效验
     */
    private void setupAuthCodeView() {
        if (authTypes.size() > 0) {
            int authType = mainApp.spUtils.getInt("auth_code_gp", -1);
            if (authType == -1) {
                authType = authTypes.get(0).type;
            }
            if (authTypes.size() == 1) {
                if (authTypes.get(0).type == 0) {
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
                    if (authTypes.get(i).type == authType) {
                        authCheckButton.setText(authTypes.get(i).label);
                        break;
                    }
                }

                if (authType == 0) {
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

            this.authType = authType;
        }
    }

    /**
     * 显示帐户类型选择框
     */
    private void showAccountTypeDialog(final SparseArray<SelectOption> options) {
        int selected = 0;
        final String[] items = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).type == this.accountType) {
                selected = i;
            }
            items[i] = (options.get(i).label);
        }

        final OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(items, selected, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String data, int position) {
                mainApp.spUtils.putInt("account_type_gp", options.get(position).type);
                accountType = options.get(position).type;
                if (options.get(position).type == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * 显示安全方式选择框
     */
    private void showAuthTypeDialog(final SparseArray<SelectOption> options) {
        int selected = 0;
        final String[] items = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).type == this.authType) {
                selected = i;
            }
            items[i] = (options.get(i).label);
        }

        final OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(items, selected, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String data, int position) {
                mainApp.spUtils.putInt("auth_code_gp", options.get(position).type);
                authType = options.get(position).type;
                if (options.get(position).type == 0) {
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
                authCheckButton.setText(data);
            }
        });
        dialog.show();
    }

    // 对话框
    private DialogUtils errorDialog;

    //连接失败时弹出提示，确认后可重新选择交易服务器
    private void showErrorDialog(String msg) {
        if (addressPicking) { // 服务器地址选择框打开时不再弹出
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
                    showServerAddressDialog();
                    errorDialog.dismiss();
                }
            });

            errorDialog.show();
        } catch (Exception e) {
            Logger.log(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Set when the server picker is shown; it is cleared again only by a pick or by the next
     * startGpTrade.
     */
    private boolean addressPicking;

    /**
     * Lists the whole stored addr_trade_gp list, not the filtered one, and marks and preselects
     * the address in use now. Picking a row starts a new attempt with only that address. Nothing
     * is shown when the list is missing or empty.
     */
    private void showServerAddressDialog() { // 选择服务器地址
        List<String> serverAddresses = mainApp.spUtils.getStringList("addr_trade_gp");
        String currentAddress = mainApp.mConnectAddress.gpAddress;
        if (serverAddresses == null || serverAddresses.size() < 1) {
            return;
        }

        List<String> addressList = new ArrayList<>();
        int currentItem = 0;
        int count = 0;
        for (String addr : serverAddresses) {
            String serverName = addr;
            if (TextUtils.equals(addr, currentAddress)) {
                serverName = serverName + " (当前连接服务器)";
                currentItem = count;
            }
            addressList.add(serverName);
            count++;
        }

        addressPicking = true;
        final AddressPickerDialog dialog = new AddressPickerDialog(context);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(addressList, currentItem, new AddressPickerDialog.AddressPickListener() {
            @Override
            public void onPick(String address, int position) {
                List<String> addresses = new ArrayList<>();
                addresses.add(serverAddresses.get(position));
                Logger.log("address==选择==>" + addresses.get(0));
                startGpTrade(addresses);
                addressPicking = false;
            }
        });
        dialog.show();
    }

    // 使用IP账号登录
    public void tradeLoginWithIp(final String account, final String tradePwd, final int type) {
        loginMac = DeviceUtils.getMacAddress(getActivity());
        loginSafePwd = authCodeEdit.getText().toString().trim();
        AsyncRunner.execute(new AsyncRunner.TaskCallback() {
            @Override
            public void run() {
                String ip = DeviceUtils.getIpAddress();
                sendTradeLogin(account, tradePwd, type, ip);
            }
        });
    }

    // 发送登陆请求
    private void sendTradeLogin(String firmUser, String firmUserPwd, int accountType, String ip) {
        mainApp.mTradegpNet.setHandler(netHandler);
        TradeLoginBean data = new TradeLoginBean();
        data.type = accountType;
        data.att = 0;
        data.market = 0;
        data.account = firmUser;        //资金账号
        data.tradePwd = firmUserPwd;    //交易密码
        data.phone = mainApp.spUtils.getString("phone");                //手机号码
        data.ip = ip;
        data.mac = loginMac;
        data.imei = mainApp.IMEI;
        data.imsi = mainApp.IMSI;
        data.iccid = mainApp.ICCID;
        data.lineNumber = mainApp.LINENUMBER;
        data.version = "V5.6.0.50(20201203)";
        data.code_yyb = mainApp.yybCode;
        data.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (authType == 4) {
            data.safeType = authType;
            data.safePwd = loginSafePwd;
        } else {
            data.safeType = authType;
            data.safePwd = "";
        }
        data.fileVersion = mainApp.fileVersion;

        mainApp.mTradegpNet.login(data, 5);

        Gson gson = new Gson();
        String result = gson.toJson(data);
        mainApp.spUtils.putString("gplogin_info", result);
    }

    /**
     * 营业部选项
     */
    private class YybAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return yybOptions == null ? 0 : yybOptions.length;
        }

        @Override
        public Object getItem(int arg0) {
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {
            // Reuses the row view and its holder when the spinner passes one back, inflating only
            // new rows. Each row shows the name before the comma, or nothing for a null entry.
            ViewHolder holder = null;
            if (arg1 == null) {
                holder = new ViewHolder();
                arg1 = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, arg2, false);
                holder.text = (TextView) arg1.findViewById(R.id.tv_text);
                arg1.setTag(holder);
            } else {
                holder = (ViewHolder) arg1.getTag();
            }
            String item = yybOptions[arg0];

            holder.text.setText(item == null ? "" : item.split(",")[0]);

            return arg1;
        }

        public final class ViewHolder {
            public TextView text;
        }

    }
}
