/*
 * Runs the stock-trade login screen. It shows the selected broker and builds that broker's trade
 * server list from stored and bundled config. It also reads the account-type and security-method
 * options and checks the user's input before connecting. A login click checks the network, the
 * input and an optional local captcha, then gets phone-state permission; connectTrade opens the
 * shared app.mTradegpNet connection, whose replies come back through handleMessage. A successful
 * reply stores the credentials on app.gpAccountInfo and may first show risk notices, run a risk
 * questionnaire or ask for a command-password change. Only after that does onLoginSuccess save the
 * account and close the activity.
 */
package com.sellalia.ui.donghai.login;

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

import net.alvotec.Packet;
import net.alvotec.TradeResponse;

import base.app.account.util.crypto.AccountCrypto;

import com.google.gson.Gson;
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
import com.sellalia.login.LoginEvent;
import com.sellalia.login.RiskCheckData;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.CacheStore;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.AsyncRunner;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Much of its state is shared through the app object and app.spUtils keys such as addr_trade_gp,
 * account_gp and account_type_gp, which other screens and later launches of this one read back.
 */
public class GpLoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = GpLoginFragment.class.getSimpleName();
    public Gson gson = new Gson();
    private QlMobileApp app;
    private TextView backText;
    private ImageView brokerIcon;
    private TextView brokerName;
    private Button checkButton;
    private EditText accountEdit;
    private EditText pwdEdit;
    private TextView accountTypeText;
    private Button loginButton;
    private LinearLayout loginOnLayout;
    private TextView minuteText;
    private Spinner yybSpinner;
    private RelativeLayout yybLayout;
    private ImageView yybIcon;
    private ImageView userIcon;
    private DialogUtils errorDialog;
    /**
     * True while the server address picker is open. showErrorDialog does nothing while it is set,
     * so a failed connection does not stack an error dialog over the picker.
     */
    private boolean addrSelecting;
    /**
     * Set to 1 only when the trade config asks for a business branch. saveBusinessCode stores the
     * spinner index only in that case.
     */
    private int needBusinessCode = -1;
    /**
     * Static, so it is shared by every instance of this fragment. Each entry has the form
     * "name,code" and is built in setupBusinessCodeLayout. An entry stays null when its config
     * line is empty.
     */
    private static String[] yybItems = null;
    private YybAdapter yybAdapter = null;
    private String selectedYyb = "";
    /**
     * Position of the last spinner choice. It is persisted as Busines_Code and restored through
     * loadBusinessCode.
     */
    private int selectedIndex = -1;
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    private RelativeLayout authCodeLayout;
    private TextView titleText;
    private TextView clearText;
    /**
     * Read from the LoginAuthCode/authcode setting in initViews. The value 1 turns on the local
     * captcha row; it stays -1 until initViews runs.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator captcha = new CaptchaGenerator();
    /**
     * The last generated four-character captcha. checkAuthCodeInput compares the typed code to it
     * with String.equals, so the match is case-sensitive.
     */
    private String captchaText;

    private IniFile tradeCfg = null;
    protected IniFile zhongtaiCfg;

    /**
     * Account-type options keyed 0..n-1 in config order. Each type value is what
     * TradeLoginBean.type receives when it is selected.
     */
    private SparseArray<TypeOption> accountTypes = new SparseArray<>();
    /**
     * Security-method options, keyed the same way. Type 0 selects the local captcha, and type 4 is
     * the only one whose typed code is sent as safePwd.
     */
    private SparseArray<TypeOption> safeTypes = new SparseArray<>();
    /**
     * Current account and security types. They are restored from prefs in loadAccountConfig and
     * updateAuthCodeView, and changed by the two pickers.
     */
    private int accountType;
    private int safeType;
    /**
     * Captured on the UI thread in tradeLogin before the background task reads them in
     * doTradeLogin.
     */
    private String loginMac;
    private String loginSafePwd;
    /**
     * Candidate server addresses handed to connectTrade on a login click or after the permission
     * result.
     */
    private List<String> addrList;
    /**
     * The real account number, recovered from the masked text in onClick. It is used for login,
     * saving and the prefs key for the password.
     */
    private String account;
    private String tradePwd;
    public CacheStore accountStore;
    ProgressPopup popup;
    /**
     * Full account number behind the masked text in accountEdit. AccountCrypto.unmask needs it to
     * turn the displayed text back into the real number.
     */
    private String zjAccount;
    /**
     * Filled by the risk-question reply, extended with answers by the next reply, and then passed
     * whole to RiskCheckActivity.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();
    /**
     * Protocol index cut from QQBIniURL in showRiskInfoDialog. It is reused by every request in
     * the questionnaire chain.
     */
    private String protocolIndex;

    /**
     * Makes a new code, shows its image and clears the input, so a stale entry is never compared
     * with the new code. Failure paths in handleMessage call this, so the user must retype after
     * each failed attempt.
     */
    private void refreshCaptcha() {
        captchaText = captcha.createCode(4);
        authCodeIcon.setBackgroundDrawable(captcha.createDrawable(captchaText));
        captcha.createDrawable(captchaText).getBitmap().recycle();
        authCodeEdit.setText("");
    }

    /**
     * Runs only when the login/qsdm setting is exactly 0; the default of -1 and any other value
     * skip all of it.
     */
    public void setupBrokerInfo() {
        //登录界面配置
        int isNeed = miniFile.getInt("login", "qsdm", -1);
        if (isNeed != 0) {
            return;
        }
        // A saved broker code of 0 means none was chosen, so the user is asked to pick one.
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            applyBroker(app.mBrokersInfo);
        } else {
            brokerName.setText("请选择券商");
        }
        rootView.findViewById(com.mszq.sjqqb.R.id.iv_accType).setOnClickListener(this);
        // The broker row opens the broker selector only while no broker is set or the app is not
        // yet trade-logged-in.
        if (app.mBrokersInfo == null || app.isTradeLogin == false) {
            rootView.findViewById(com.mszq.sjqqb.R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * Makes the broker current and rebuilds everything that depends on it: icon, address list,
     * config file and login options. It is called on restore and from onEvent.
     */
    private void applyBroker(BrokersInfo mBrokersInfo) {
        brokerName.setText(mBrokersInfo.qsName);
        app.mBrokersInfo = mBrokersInfo;
        // The icon is looked up by name, for example qsdm 12 gives "appicon_12". When no such
        // mipmap exists, getIdentifier returns 0 and the default login icon is used.
        String icoImgUrl = "appicon_" + mBrokersInfo.qsdm;
        int imgId = getResources().getIdentifier(icoImgUrl, "mipmap", context.getPackageName());
        Logger.verbose(TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? com.mszq.sjqqb.R.mipmap.login_icon : imgId);
        // Addresses from server prefs and from the bundled file are merged here. Being a HashSet,
        // it drops duplicates but keeps no order, so the final list order is not the config order.
        HashSet<String> addrSet = new HashSet<>(); //去重
        String serverAddrList = app.spUtils.getString("addr_list"); //获取服务器配置地址
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.verbose(TAG, "serverAddrList=" + serverAddrList);
            // The count of "|" is only an upper bound on the entries. The loop reads keys addr1,
            // addr2 and so on, and stops at the first key with no value.
            int CountOfServerAddr = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= CountOfServerAddr; i++) {
                String address = StringUtils.getValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(address))
                    break;//连完为止
                // Keeps entries that mention this broker's name but not the options marker, and
                // stores only the text before the first "|"; for example "a|b" yields "a".
                if (address.contains(mBrokersInfo.qsName) && !address.contains("期权")) {
                    Logger.verbose(TAG, "serveraddr:" + address);
                    addrSet.add(address.split("\\|")[0]);
                }
            }
        }
        // The bundled brokers.cfg is merged the same way as the server list, with its keys also
        // numbered from 1.
        IniFile addrFile = new IniFile();
        addrFile.load(addrFile.readFile(context, "brokers.cfg"));
        //brokers.cfg地址列表下标从1开始
        String addrList = addrFile.getString("addr_list", "add", "");
        Logger.verbose(TAG, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String address = StringUtils.getValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(address))
                break;//连完为止
            if (address.contains(mBrokersInfo.qsName) && !address.contains("期权")) {
                Logger.verbose(TAG, "localaddr:" + address);
                addrSet.add(address.split("\\|")[0]);
            }
        }

        List<String> addrFilterList = new ArrayList<>(); //过滤后的地址列表
        addrFilterList.addAll(addrSet);
        for (String s : addrFilterList) {
            Logger.verbose(TAG, "Final addr--->" + s);
        }

        // Persisted under addr_trade_gp, which initData and showAddressDialog read back.
        app.spUtils.putList(addrFilterList, "addr_trade_gp");
        this.addrList = addrFilterList;
        //刷新对应的配置文件
        Logger.verbose(TAG, "读取配置文件:trade_server" + mBrokersInfo.qsdm + ".ini");
        // The configuration is reset before getTradeCfg, so tradeCfg refers to the new broker's
        // file when loadAccountConfig rebuilds the options from it.
        app.resetConfigurationFile();
        //根据配置文件显示界面
        tradeCfg = app.getTradeCfg();
        loadAccountConfig();
    }

    //统计子字符串出现次数
    private int countOccurrences(String srcStr, String flag) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;//第一次启动该方法，需要更正索引值
            }
            index++;
            index = srcStr.indexOf(flag, index);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    ///根据已选择的地址过滤交易地址列表，无匹配时返回原列表

    private List<String> filterAddresses(List<String> tradeAddr, String account) {
        List<String> tradeAddrFilterList = new ArrayList<>();
        if (!TextUtils.isEmpty(account)) {
            for (String addr : tradeAddr) {
                if (addr.contains(account)) {
                    tradeAddrFilterList.add(addr);
                    break;
                }
            }
        }
        if (tradeAddrFilterList.size() == 0)
            return tradeAddr;
        return tradeAddrFilterList;
    }

    // 账户监听事件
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

                clearText.setVisibility(View.VISIBLE);
            } else {

                clearText.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public int getLayoutId() {
        app = super.app;
        miniFile = app.getMIniFile();
        int showSmsAuth = miniFile.getInt("SmsSwitch", "switch", 0);

        if (showSmsAuth == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                Intent authIntent = new Intent(getActivity(), AuthCodeActivity.class);
                authIntent.putExtra("from_which_page", 10);
                startActivityForResult(authIntent, 1);
            }
        }
        return com.mszq.sjqqb.R.layout.ql_activity_login_gp;
    }

    @Override
    public void initData() {
        setupBrokerInfo();
        loadAccountConfig();

        //添加title
        titleText.setText(com.mszq.sjqqb.R.string.ql_gp_trade_login);
        // The saved account is shown masked. zjAccount keeps the full value so onClick can unmask
        // it on login.
        String savedAccount = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(savedAccount)) {
            zjAccount = savedAccount;
            accountEdit.setText(AccountCrypto.mask(savedAccount));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }

        // 验证码输入框
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshCaptcha();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // A saved pending-order query time overrides app.ProgressTimeGP; otherwise the app's value
        // is shown.
        String time = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(time)) {
            minuteText.setText(time + "分钟");
            app.ProgressTimeGP = time;
        } else {
            minuteText.setText(app.ProgressTimeGP + "分钟");
        }

        // Narrows the saved address list to the server chosen earlier, if any, using
        // filterAddresses.
        addrList = addrList = filterAddresses(app.spUtils.getStringList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));
    }

    @Override
    public void initViews() {
        rootView.findViewById(com.mszq.sjqqb.R.id.rl_title).setVisibility(View.GONE);
        // Read here because initData, which runs after the views are bound, decides on it whether
        // to show the captcha row.
        authCodeMode = miniFile.getInt("LoginAuthCode", "authcode", 0);

        titleText = rootView.findViewById(com.mszq.sjqqb.R.id.tv_title);
        backText = (TextView) rootView.findViewById(com.mszq.sjqqb.R.id.tv_back);
        brokerName = (TextView) rootView.findViewById(com.mszq.sjqqb.R.id.tv_qs);
        brokerIcon = (ImageView) rootView.findViewById(com.mszq.sjqqb.R.id.iv_qsicon);
        accountEdit = (EditText) rootView.findViewById(com.mszq.sjqqb.R.id.et_user);
        pwdEdit = (EditText) rootView.findViewById(com.mszq.sjqqb.R.id.et_pwd);
        accountTypeText = (TextView) rootView.findViewById(com.mszq.sjqqb.R.id.tv_type);
        loginButton = (Button) rootView.findViewById(com.mszq.sjqqb.R.id.btn_login_trade);
        loginOnLayout = (LinearLayout) rootView.findViewById(com.mszq.sjqqb.R.id.layout_logingp_on);//挂单查询时间
        minuteText = (TextView) rootView.findViewById(com.mszq.sjqqb.R.id.tv_logingp_minute);//分钟 选择
        yybSpinner = (Spinner) rootView.findViewById(com.mszq.sjqqb.R.id.spinner_yyb);
        // 营业部textview
        TextView yybText = (TextView) rootView.findViewById(com.mszq.sjqqb.R.id.tv_yyb);
        yybLayout = (RelativeLayout) rootView.findViewById(com.mszq.sjqqb.R.id.rl_yyb_code);
        //营业部img
        yybIcon = (ImageView) rootView.findViewById(com.mszq.sjqqb.R.id.iv_yyb2);
        // 账户管理入口
        userIcon = (ImageView) rootView.findViewById(com.mszq.sjqqb.R.id.iv_user);

        //验证码输入框
        authCodeEdit = (EditText) rootView.findViewById(com.mszq.sjqqb.R.id.et_authCode);
        // 验证码图片
        authCodeIcon = (ImageView) rootView.findViewById(com.mszq.sjqqb.R.id.iv_authCode);
        // 验证码布局
        authCodeLayout = (RelativeLayout) rootView.findViewById(com.mszq.sjqqb.R.id.rl_login_authcode);
        // 账户清除
        clearText = (TextView) rootView.findViewById(com.mszq.sjqqb.R.id.tv_clear);

        accountStore = CacheStore.getInstance(getActivity());
        // Restores the number of saved account slots, which saveGpAccount uses as its slot
        // counter.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = (Button) rootView.findViewById(com.mszq.sjqqb.R.id.bt_check);


        accountEdit.addTextChangedListener(accountWatcher);

        bindClickListeners();
    }

    /**
     * Routes each clickable view to onClick. The broker row gets its own listener in
     * setupBrokerInfo.
     */
    protected void bindClickListeners() {
        backText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginOnLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(com.mszq.sjqqb.R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearText.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String str;
        int id = view.getId();
        if (id == com.mszq.sjqqb.R.id.btn_login_trade) {// 登陆按钮
            // Cleared so a failure from this attempt can show the error dialog again.
            addrSelecting = false;
            str = accountEdit.getText().toString().trim();
            tradePwd = pwdEdit.getText().toString().trim();
            //检查网络
            if (!DeviceUtils.isNetworkConnected(context)) {
                showToast("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(str)) {
                showMessage("输入账户不能为空！");
                return;
            }
            // Combines the typed text with zjAccount to get the real account number, which may be
            // hidden behind the mask.
            account = AccountCrypto.unmask(str, zjAccount);
            if (TextUtils.isEmpty(tradePwd)) {
                showMessage("输入密码不能为空！");
                return;
            }

            if (!checkAuthCodeInput()) {
                return;
            }
            // Without READ_PHONE_STATE, the connection waits for onRequestPermissionsResult with
            // request code 122. That callback connects whether or not permission is granted.
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                //申请READ_PHONE_STATE权限
                Logger.verbose(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.verbose(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceUtils.getImei(getActivity());
                app.IMSI = DeviceUtils.getImsi(getActivity());
                app.ICCID = DeviceUtils.getIccid(getActivity());
                app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());

                connectTrade(addrList);
            }
        } else if (id == com.mszq.sjqqb.R.id.iv_yyb2) {// 点击spinner
            yybSpinner.performClick();
        } else if (id == com.mszq.sjqqb.R.id.iv_user) {// 跳转到账户管理界面
            Intent accountIntent = new Intent(getActivity(), AccountManageActivity.class);
            accountIntent.putExtra("from_which_page_account", 14);
            startActivityForResult(accountIntent, 2);
        } else if (id == com.mszq.sjqqb.R.id.layout_logingp_on) {// 弹出挂单查询时间
            // The chosen minute count is persisted and copied to app.ProgressTimeGP, the same pair
            // initData restores.
            popup = new ProgressPopup(getActivity(), 1);
            popup.setAnimationStyle(com.mszq.sjqqb.R.style.PopupAnimation);
            // 如果窗口存在，则关闭
            if (popup.isShowing()) {
                popup.dismiss();
            } else {
                // 显示窗口
                popup.showAtLocation(loginOnLayout,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10); // 设置layout在PopupWindow中显示的位置
                popup.isShowing();
                popup.setMinuteSelectListener(new ProgressPopup.MinuteSelectListener() {
                    @Override
                    public void onMinuteSelected(String minute) {
                        minuteText.setText(minute + "分钟");
                        app.spUtils.putString("ProgressTimeGP_progress", minute);
                        app.ProgressTimeGP = minute;
                    }
                });
            }

        } else if (id == com.mszq.sjqqb.R.id.iv_authCode) {// 验证码图片被点击
            refreshCaptcha();
        } else if (id == com.mszq.sjqqb.R.id.iv_accType) {
            // Both pickers open only when there is more than one option to choose from.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypePicker(accountTypes);
        } else if (id == com.mszq.sjqqb.R.id.bt_check) {
            if (safeTypes.size() <= 1) {
                return;
            }
            showAuthCodePicker(safeTypes);
        } else if (id == com.mszq.sjqqb.R.id.tv_clear) {// 清除账号
            accountEdit.setText("");
        }
    }

    // 判断是否显示营业部的spinner
    private void setupBusinessCodeLayout() {
        if (tradeCfg == null)
            tradeCfg = app.getTradeCfg();
        String flag = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(flag, "yes")) {
            needBusinessCode = 1;
        } else {
            needBusinessCode = -1;
        }
        if (needBusinessCode == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            zhongtaiCfg = app.getTradZtMIniFile();
            String str;
            int DepAccount = zhongtaiCfg.getInt("trade_zhongtai", "DepAccount", 0);
            yybItems = new String[DepAccount];
            for (int i = 0; i < DepAccount; i++) {
                str = "dep" + (i + 1);
                String kind = zhongtaiCfg.getString(
                        "trade_zhongtai", str, "");
                // Empty entries stay null. The adapter shows them blank and the selection listener
                // skips them.
                if (kind.length() > 0) {
                    String qsName = StringUtils.getField(kind, 1, ',');
                    int code = StringUtils.getIntField(kind, 3, ',');
                    // Stored as "name,code"; for example a line "X,a,301" becomes "X,301", and
                    // selecting it sets app.yybCode to "301".
                    yybItems[i] = qsName + "," + code;
                }
            }
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedYyb = yybItems[position];
                    selectedIndex = position;
                    if (selectedYyb != null) {
                        app.yybCode = selectedYyb.split(",")[1];
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the index saved by saveBusinessCode, which defaults to 0 when nothing was
            // stored.
            yybSpinner.setSelection(loadBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds both option lists from tradeCfg, restores the saved choices, then refreshes the
     * auth-code view and the business-branch spinner. Entries are separated by "|" and fields by
     * ",".
     */
    private void loadAccountConfig() {
        if (tradeCfg == null)
            tradeCfg = app.getTradeCfg();
        String type = tradeCfg.getString("login", "账号类型", "");
        String auth = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");

        // Account types use field 1 as the label and field 2 as the type. For example "A,1|B,7"
        // gives {0: (A,1), 1: (B,7)}.
        String[] types = type.split("\\|");
        accountTypes.clear();
        if (types.length > 0) {
            for (int i = 0; i < types.length; ++i) {
                TypeOption item = new TypeOption();
                item.label = StringUtils.getField(types[i], 1, ',');
                item.type = StringUtils.getIntField(types[i], 2, ',');
                StringUtils.getIntField(types[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        // Without a saved choice, the first entry's type is used. String.split always returns at
        // least one element, so entry 0 exists.
        int pos = app.spUtils.getInt("account_type_gp", -1);
        if (pos == -1) {
            pos = accountTypes.get(0).type;
        }
        // Type 7 is labelled as a customer number; every other type is labelled as a fund account.
        if (pos == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType = pos;
        String[] auths = auth.split("\\|");
        safeTypes.clear();
        if (types.length > 0) {
            // Security methods take their type from field 3, not field 2 as account types do.
            for (int i = 0; i < auths.length; ++i) {
                TypeOption item = new TypeOption();
                item.label = StringUtils.getField(auths[i], 1, ',');
                item.type = StringUtils.getIntField(auths[i], 3, ',');
                StringUtils.getIntField(auths[i], 2, ',');
                safeTypes.put(i, item);
            }
        }
        updateAuthCodeView();
        setupBusinessCodeLayout();
    }

    /**
     * Enforces the captcha only when the security type is 0 and captcha mode is 1; every other
     * case passes. An empty entry gets a prompt, and a wrong entry gets a prompt plus a new code.
     */
    private boolean checkAuthCodeInput() {
        if (safeType != 0) {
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
        if (!captchaText.equals(code)) {
            showToast("验证码不正确!");
            refreshCaptcha();
            return false;
        }
        return true;
    }

    /**
     * Returns the spinner index saved by saveBusinessCode under Busines_Code.
     */
    private int loadBusinessCode() {

        int selectYybID = 0;
        String selectYybItem = "" + app.spUtils.getInt("Busines_Code");
        if (!TextUtils.isEmpty(selectYybItem)) {
            selectYybID = app.spUtils.getInt("Busines_Code");
        }
        return selectYybID;
    }

    /**
     * Shows the input for the current security type and sets safeType. It uses the saved
     * auth_code_gp choice, or the first option's type when none is saved. With no options, nothing
     * changes and safeType keeps its old value.
     */
    private void updateAuthCodeView() {
        if (safeTypes.size() <= 0) {
            return;
        }
        int pos = app.spUtils.getInt("auth_code_gp", -1);
        if (pos == -1) {
            pos = safeTypes.get(0).type;
        }
        // A single option has no picker. Type 0 shows the captcha image; any other type hides it
        // and turns the field into hidden numeric input, with the button showing that option's
        // label.
        if (safeTypes.size() == 1) {
            if (safeTypes.get(0).type == 0) {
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
                checkButton.setText(safeTypes.get(0).label);
            }
        } else {
            // The button shows the label of the option whose type equals the chosen type. If none
            // matches, the label is left unchanged.
            for (int i = 0; i < safeTypes.size(); ++i) {
                if (safeTypes.get(i).type == pos) {
                    checkButton.setText(safeTypes.get(i).label);
                    break;
                }
            }
            if (pos == 0) {
                //验证码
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
        safeType = pos;
    }

    /**
     * Saves the spinner index only when the branch spinner is in use.
     */
    private void saveBusinessCode() {
        if (needBusinessCode == 1) {
            app.spUtils.putInt("Busines_Code", selectedIndex);
        }
    }

    /**
     * Keeps one slot per account. It scans slots GP_Account0..GP_Account<COUNTGP>, removes the
     * first whose name matches, then appends a new slot. For example, with COUNTGP 2 and the
     * account in slot 1, slot 1 is removed and the account is saved as GP_Account3, with COUNTGP
     * then 3. The count only grows, so removed slots leave gaps.
     */
    private void saveGpAccount() {
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            String strName = "GP_Account" + (i);
            Account tempGPAccount = AccountStore.load(gson, accountStore,
                    strName);
            if (tempGPAccount != null
                    && TextUtils.equals(tempGPAccount.accName, account)) {
                String removestrName = "GP_Account" + (i);
                AccountStore.remove(accountStore, removestrName);
                break;
            }
        }
        saveAccountInfo();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);

    }

    /**
     * Increments COUNTGP first, so the new slot number is one past the highest used. The
     * shareholder account list is copied from the login reply in app.gpAccountInfo.
     */
    private void saveAccountInfo() {
        app.COUNTGP = app.COUNTGP + 1;
        String str = "GP_Account" + app.COUNTGP;

        Account accountBean = new Account();
        accountBean.accName = account;
        accountBean.accPwd = tradePwd;
        for (AccountInfo.StockHolderInfo info : app.gpAccountInfo.gdzhList) {
            Shares mShares = new Shares();
            mShares.shaName = info.gdzh;
            accountBean.lst.add(mShares);
        }

        AccountStore.save(accountBean, gson, accountStore, str);
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String timestamp = sdf.format(date);
        Logger.info("当前时间：" + timestamp);
        app.spUtils.putString("login_time_gp", "" + timestamp);
    }

    /**
     * getItem returns the position, not the entry. getView shows the name before the first comma.
     */
    private class YybAdapter extends BaseAdapter {
        @Override
        public int getCount() {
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
                convertView = LayoutInflater.from(context).inflate(com.mszq.sjqqb.R.layout.ql_spinner_yyb_item,
                        parent, false);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(com.mszq.sjqqb.R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (yybItems[position] == null) {
                holder.text.setText("");
                return convertView;
            }
            holder.text.setText("" + yybItems[position].split(",")[0]);
            return convertView;
        }

        public final class ViewHolder {
            public TextView text;
        }
    }

    // 券商事件
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == com.mszq.sjqqb.R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // arg1 0 re-reads the password and command code from the inputs, then sends the
                // login. account keeps the value set by the login click.
                if (msg.arg1 == 0) {
                    tradePwd = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    tradeLogin(account, tradePwd, accountType);
                } else if (msg.arg1 == 1) {
                    // arg1 1 copies the login choices and passwords into mBasicInfo. The later
                    // password-change and risk requests read ZJZH and PassWord from there.
                    dismissProgress();
                    app.gpAccountInfo.mBasicInfo.safeType = safeType;
                    app.gpAccountInfo.mBasicInfo.accountType = accountType;
                    app.gpAccountInfo.mBasicInfo.PassWord = tradePwd;
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.spUtils.putString("ACCOUNT" + account, tradePwd);//将交易密码存入
                    // With the risk feature on, an AccountHint notice, if any, is shown first and
                    // its confirm leads to showRiskInfoDialog. With the feature off, login goes
                    // straight to loginByType.
                    if (app.gpSdxEnable) {
                        String accountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(com.mszq.sjqqb.R.string.ql_ok));
                            final RiskInfoDialog dialog = RiskInfoDialog.newInstance(bundle);
                            dialog.setListener(new RiskInfoDialog.ConfirmListener() {
                                @Override
                                public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                                    dialog.dismiss();
                                    showRiskInfoDialog();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfoDialog();
                        }
                    } else {
                        loginByType();
                    }
                } else if (msg.arg1 == Packet.FN_MODIFY_PWD) {
                    showMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                }else if (msg.arg1 == Packet.FN_RISK_QUESTIONS) {
                    Logger.info(TAG, "handlerRecvMsg: 取试题信息成功");
                    TradeResponse resp = (TradeResponse) msg.obj;
                    riskQuestions.clear();
                    int nCount = resp.getRowCount();
                    for (int i = 0; i < nCount; i++) {
                        resp.moveTo(i);
                        int questNo = resp.getInt(Packet.F_QUEST_NO);
                        String title = resp.getString(Packet.F_QUEST_TITLE);
                        RiskCheckData data = new RiskCheckData();
                        data.questNo = questNo;
                        data.orderNum = i + 1;
                        data.title = data.orderNum + "、" + title;
                        riskQuestions.add(data);
                    }
                    //取完试题发送试题答案协议
                    requestRiskAnswers(protocolIndex);
                } else if (msg.arg1 == Packet.FN_RISK_ANSWERS) {
                    Logger.info(TAG, "handlerRecvMsg: 取取答案信息成功");
                    TradeResponse resp = (TradeResponse) msg.obj;
                    int nCount = resp.getRowCount();
                    for (int i = 0; i < nCount; i++) {
                        resp.moveTo(i);
                        String answer = resp.getString(Packet.F_ANSWER);
                        //根据试题编号取试题
                        RiskCheckData data = RiskCheckData.getDataFromQuestNo(
                                resp.getInt(Packet.F_QUEST_NO), riskQuestions);
                        if (data != null) {
                            data.chooseItem.add(answer);
                        }
                    }

                    //取完试题答案发送试卷信息协议
                    requestRiskPaper(protocolIndex);
                } else if (msg.arg1 == Packet.FN_RISK_PAPER) {
                    Logger.info(TAG, "handlerRecvMsg: 取试卷信息成功");
                    TradeResponse resp = (TradeResponse) msg.obj;
                    String paperTitle = resp.getString(Packet.F_PAPER_TITLE);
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
            // With the network up, the error dialog offers the server address picker; without a
            // network, only a toast is shown.
            case 205:
                dismissProgress();
                if (DeviceUtils.isNetworkConnected(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshCaptcha();
                break;
            case 107:
                dismissProgress();
                // arg1 1 gets the connection-failure dialog; any other arg1 shows msg.obj only
                // when it is a String.
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showMessage((String) msg.obj);
                    }
                }
                refreshCaptcha();
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String result = (String) msg.obj;
                    //券商代码为34且提示账户已做过机器绑定时，改用安全方式1重新登录
                    if (app.getMIniFile().getInt("login",
                            "qsdm", 0) == 34 && result.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        safeType = 1;
                        tradeLogin(account, tradePwd, accountType);
                        return;
                    }
                    dismissProgress();
                    // A connection-failure text opens the address-picker dialog and returns before
                    // a new captcha is made.
                    if (result.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else {
                        // Other errors are shown only when no error dialog is already visible.
                        if (errorDialog == null || !errorDialog.isShowing()) {
                            showMessage(result);
                        }
                    }
                }
                refreshCaptcha();
                break;
            default:
                break;

        }

    }

    //修改认证口令
    public void modfiyPwd(View view) {

        EditText pwdText = view.findViewById(com.mszq.sjqqb.R.id.et_pwd);
        EditText newPwdText = view.findViewById(com.mszq.sjqqb.R.id.et_newPwd);
        EditText confirmPwdText = view.findViewById(com.mszq.sjqqb.R.id.et_confirmPwd);

        String pwd = pwdText.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showMessage("请输入原密码");
            return;
        }
        String newPwd = newPwdText.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showMessage("请输入新密码");
            return;
        }
        String confirmPwd = confirmPwdText.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newPwd;
        requestModifyPwd(pwd, newPwd, 4);
    }

    /**
     * Routes replies back to this fragment and sends the fund account and login password saved by
     * the arg1 1 reply.
     */
    private void requestModifyPwd(String pwd, String newPwd, int pwdType) {
        app.mTradegpNet.setHandler(netHandler);
        ModfiyPwdBean pwdBean = new ModfiyPwdBean();
        pwdBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        pwdBean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        pwdBean.pwd = pwd;
        pwdBean.newPwd = newPwd;
        pwdBean.pwdType = pwdType;
        app.mTradegpNet.modifyPassword(pwdBean);
    }

    ///登录后操作例如：需要保存的账号信息，显示的界面
    private void onLoginSuccess() {
        app.isGpLogin = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (app != null && app.mTradegpNet != null) {
                    app.mTradegpNet.startHeartbeat();
                }
            }
        }).start();
        app.spUtils.putString("account_gp", account);//保存账号
        saveGpAccount();

        EventBus.getDefault().post(new LoginEvent(2, 3));

        saveLoginTime();//保存登录时间
        saveBusinessCode();//保存选择营业部信息
        getActivity().finish();
    }

    /**
     * Command password sent or being set. It is filled from the input before login and from the
     * new password in modfiyPwd.
     */
    private String commandPwd;

    /**
     * The MAC address and the typed safe code are read on the calling thread, since they use the
     * activity and a view. The network work then runs on an AsyncRunner task with the device IP.
     * The tradePwd parameter hides the field of the same name.
     */
    public void tradeLogin(String accountNo, String tradePwd, int accountType) {
        loginMac = DeviceUtils.getMacAddress(getActivity());
        loginSafePwd = authCodeEdit.getText().toString().trim();
        AsyncRunner.execute(new AsyncRunner.TaskCallback() {
            @Override
            public void run() {
                doTradeLogin(accountNo, tradePwd, accountType, DeviceUtils.getIpAddress());
            }
        });
    }

    /**
     * Builds the login request from the arguments, device fields on app, the branch code and the
     * security type. safePwd is filled only for type 4. After the login call, the same bean is
     * saved as JSON under gplogin_info.
     */
    private void doTradeLogin(String accountNo, String tradePwd, int accountType, String ip) {
        app.mTradegpNet.setHandler(netHandler);

        TradeLoginBean tzlb = new TradeLoginBean();
        tzlb.type = accountType;
        tzlb.att = 0;
        tzlb.market = 0;
        tzlb.account = accountNo;
        tzlb.tradePwd = tradePwd;
        tzlb.phone = app.spUtils.getString("phone");
        tzlb.ip = ip;
        tzlb.mac = loginMac;
        tzlb.imei = app.IMEI;
        tzlb.imsi = app.IMSI;
        tzlb.iccid = app.ICCID;
        tzlb.lineNumber = app.LINENUMBER;
        tzlb.version = "V5.6.0.50(20201203)";
        tzlb.code_yyb = app.yybCode; // 营业部
        tzlb.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;

        if (safeType == 4) {
            tzlb.safeType = safeType;
            tzlb.safePwd = loginSafePwd;
        } else {
            tzlb.safeType = safeType;
            tzlb.safePwd = "";
        }
        tzlb.fileVersion = app.fileVersion;

        app.mTradegpNet.login(tzlb, 5);

        String jsonTradeLoginBean = new com.google.gson.Gson().toJson(tzlb);
        app.spUtils.putString("gplogin_info", jsonTradeLoginBean);
    }

    //账户类型选择弹出框
    private void showAccountTypePicker(SparseArray<TypeOption> items) {
        String[] s_items = new String[items.size()];
        int sel = 0;
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).type == accountType) {
                sel = i;
            }
            s_items[i] = items.get(i).label;
        }

        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(s_items, sel, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String value, int index) {
                app.spUtils.putInt("account_type_gp", items.get(index).type);
                accountType = items.get(index).type;
                if (items.get(index).type == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });

        dialog.show();
    }

    /**
     * Same flow for security methods, persisted under auth_code_gp. Type 0 shows the captcha and
     * makes a fresh code; other types hide the image and clear the field for a hidden numeric
     * code.
     */
    private void showAuthCodePicker(SparseArray<TypeOption> items) {
        String[] s_items = new String[items.size()];
        int sel = 0;
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).type == safeType) {
                sel = i;
            }
            s_items[i] = items.get(i).label;
        }

        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(s_items, sel, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String value, int index) {

                app.spUtils.putInt("auth_code_gp", items.get(index).type);
                safeType = items.get(index).type;
                //判断登录方式 验证码登录
                if (items.get(index).type == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshCaptcha();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(value);
            }
        });
        dialog.show();
    }


    /**
     * Replaces any visible error dialog with a new one whose OK opens the server address picker.
     * It does nothing while the picker is open. An exception while showing is logged and not
     * rethrown.
     */
    private void showErrorDialog(String errClientInfo) {
        if (addrSelecting) {
            return;
        }
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(context, errClientInfo, "提示", null, true);
            errorDialog.setonClick(new IClickCallBack() {

                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressDialog(); //选择地址
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            Logger.info(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Lists the full saved address list, not the filtered one, marks the current server and
     * preselects it. It returns when the list is empty. A pick connects to that single address and
     * then clears addrSelecting.
     */
    private void showAddressDialog() {
        List<String> addrList = app.spUtils.getStringList("addr_trade_gp");
        String curAddr = app.mConnectAddress.gpAddress;
        //地址必须存在
        if (null == addrList || addrList.size() < 1) {
            return;
        }

        List<String> itemList = new ArrayList<>();
        int selected = 0;
        int index = 0;
        for (String item : addrList) {
            String addr = item;

            if (TextUtils.equals(item, curAddr)) {
                addr = addr + " (当前连接服务器)";
                selected = index;
            }
            itemList.add(addr);
            ++index;
        }

        addrSelecting = true;
        final AddressPickerDialog dlg = new AddressPickerDialog(context);
        dlg.setTitle("选择交易服务器");
        dlg.setItems(itemList, selected, new AddressPickerDialog.AddressPickListener() {
            @Override
            public void onPick(String val, int idx) {
                List<String> tmpList = new ArrayList<>();
                tmpList.add(addrList.get(idx));
                Logger.verbose("address==选择==>" + tmpList.get(0));
                connectTrade(tmpList);
                addrSelecting = false;
            }
        });
        dlg.show();
    }


    /**
     * Last request of the questionnaire chain; handleMessage sends it after the answers arrive.
     */
    private void requestRiskPaper(String index) {
        app.mTradegpNet.setHandler(netHandler);

        SdxInfo sdxEntity = new SdxInfo();
        sdxEntity.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxEntity.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxEntity.ProtocalIndex = index;

        app.mTradegpNet.queryRiskPaper(sdxEntity);
    }

    /**
     * Second request of the chain, sent from the question reply with the same protocol index.
     */
    private void requestRiskAnswers(String index) {
        app.mTradegpNet.setHandler(netHandler);

        SdxInfo sdxEntity = new SdxInfo();
        sdxEntity.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxEntity.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxEntity.ProtocalIndex = index;

        app.mTradegpNet.queryRiskAnswers(sdxEntity);
    }

    /**
     * The confirm callback passes the inflated view to modfiyPwd, which reads the three password
     * fields from it.
     */
    private void showModifyPwdDialog() {
        View view = LayoutInflater.from(context).inflate(com.mszq.sjqqb.R.layout.ql_dialog_command_pwd, null);
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String value, int index) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * loginType "1" requires a new command password before login completes; that happens when the
     * FN_MODIFY_PWD reply arrives. Any other value completes login now.
     */
    private void loginByType() {
        String type = app.gpAccountInfo.mBasicInfo.loginType;
        if ("1".equals(type)) {
            showModifyPwdDialog();//认证口令

        } else {
            app.isGpLogin = true;
            onLoginSuccess();//登录成功
        }
    }

    /**
     * Sends the risk dialog's result code back with the account credentials.
     */
    private void sendMutualValue(String code) {
        app.mTradegpNet.setHandler(netHandler);

        SdxInfo sdxEntity = new SdxInfo();
        sdxEntity.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxEntity.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxEntity.mutualValue = code;

        app.mTradegpNet.sendMutualValue(sdxEntity);
    }

    /**
     * Without RiskInfo, login goes straight on. Otherwise ForceRiskBJ decides what each dialog
     * result does. With it empty or "0", code "0" stays on the screen and any other code
     * continues. With "1", codes 1 and 2 continue, while 3 and 4 open QQBIniURL or start the
     * questionnaire. "2" acts like "1" but also reports the code when MutualBJ is "1", and for
     * code "0" it only reports. Any other flag just closes the dialog.
     */
    private void showRiskInfoDialog() {
        String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button",
                    app.gpAccountInfo.mBasicInfo.MutualInfo);

            final RiskInfoDialog dialog = RiskInfoDialog
                    .newInstance(bundle);
            final String forceRisk = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setListener(new RiskInfoDialog.ConfirmListener() {

                @Override
                public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                    dialog.dismiss();
                    if (TextUtils.isEmpty(forceRisk) || "0".equals(forceRisk)) {
                        if ("0".equals(result.code)) {
                            return;
                        } else {
                            loginByType();
                        }

                    }
                    // An empty or "0" flag also reaches these checks. They match only "1" and "2",
                    // so nothing more runs for it.
                    if ("1".equals(forceRisk)) {
                        if ("0".equals(result.code)) {
                            return;
                        } else if ("1".equals(result.code) || "2".equals(result.code)) {
                            loginByType();
                        } else if ("3".equals(result.code) || "4".equals(result.code)) {
                            String url = app.gpAccountInfo.mBasicInfo.QQBIniURL;

                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    // A non-web value yields the first character of its second
                                    // comma field; for example "x,12" gives "1". That character
                                    // then starts the questionnaire chain.
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    Logger.debug(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestRiskQuestions(protocolIndex);
                                }
                            }

                            return;
                        }
                    }
                    String mutualBj = app.gpAccountInfo.mBasicInfo.MutualBJ;
                    if ("2".equals(forceRisk)) {
                        if ("0".equals(result.code)) {
                            if ("1".equals(mutualBj))
                                sendMutualValue(result.code);
                        } else if ("1".equals(result.code) || "2".equals(result.code)) {
                            if ("1".equals(mutualBj)) {
                                sendMutualValue(result.code);
                                loginByType();
                            } else {
                                loginByType();
                            }

                        } else if ("3".equals(result.code)
                                || "4".equals(result.code)) {
                            String url = app.gpAccountInfo.mBasicInfo.QQBIniURL;

                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    Logger.debug(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestRiskQuestions(protocolIndex);
                                }
                            }
                            return;
                        }
                    }

                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            loginByType();
        }
    }

    /**
     * First request of the questionnaire chain. Its reply fills riskQuestions and triggers
     * requestRiskAnswers.
     */
    private void requestRiskQuestions(String index) {
        app.mTradegpNet.setHandler(netHandler);

        SdxInfo sdxEntity = new SdxInfo();
        sdxEntity.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxEntity.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxEntity.ProtocalIndex = index;

        app.mTradegpNet.queryRiskQuestions(sdxEntity);
    }

    /**
     * Shows progress, then has the app build the shared trade connection from the given addresses.
     * A null result means there is nothing to connect to. Replies are routed to this fragment
     * first; then a new connection is opened, or an existing one gets the version packet.
     */
    private void connectTrade(List<String> addrList) {
        showProgress("登录中，请稍侯...");
        app.initGpTradeNet(addrList);
        if (app.mTradegpNet == null) {
            showMessage("无股票交易连接地址");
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

    /**
     * 接收到券商名称改变的消息处理
     *
     * @param event BrokersEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo mBrokersInfo = event.getBrokers();
        if (mBrokersInfo == null) return;
        applyBroker(mBrokersInfo);
        app.spUtils.putInt("brokers_code", mBrokersInfo.qsdm);
        app.spUtils.putString("brokers_name", mBrokersInfo.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            //READ_PHONE_STATE权限申请的回调。
            case 122:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    app.ICCID = DeviceUtils.getIccid(getActivity());
                    app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                    connectTrade(addrList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTrade(addrList);
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == AccountManageActivity.RESULT_ACCOUNT) {
            zjAccount = data.getStringExtra("account_gp_zjzh");

            accountEdit.setText(AccountCrypto.mask(data.getStringExtra("account_gp_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    /**
     * One picker option: the text shown and the numeric type used in requests and prefs.
     */
    private class TypeOption {
        public String label = "";
        public int type;
    }
}
