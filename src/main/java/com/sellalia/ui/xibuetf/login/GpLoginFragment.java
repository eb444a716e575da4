/*
 * Runs the stock-trading login screen. It reads the broker, account-type, security-method and
 * branch options from the app's ini configuration, builds the server address list for the chosen
 * broker, checks the typed input and a locally drawn captcha, then connects the trade network
 * object held on the app and sends a login packet. Replies come back through handleMessage, which
 * steps through the login reply, optional account and risk notices, and a three-request risk
 * questionnaire fetch; finishLogin then saves the account and closes the host activity.
 * getLayoutId must run before initViews, because it assigns app and miniFile, and initViews must
 * run before initData, because it finds the views and reads authCodeMode.
 */
package com.sellalia.ui.xibuetf.login;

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
import android.view.View.OnClickListener;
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
import com.sellalia.utils.CacheStore;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.AsyncRunner;
import com.sellalia.utils.DeviceUtils;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.StringUtils;

import base.app.account.util.crypto.AccountCrypto;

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
 * 股票交易登录 fragment
 */
public class GpLoginFragment extends BaseFragment implements OnClickListener {
    /**
     * Tag passed to every Logger debug, info and error call in this class.
     */
    private static final String LOG_TAG = TradeLoginFragment.class.getSimpleName();

    /**
     * Cache store that holds saved account records under the keys "GP_Account" plus a slot number;
     * assigned in initViews.
     */
    public CacheStore accountStore;

    /**
     * Shared Gson used by AccountStore to serialize and deserialize the saved Account records.
     */
    public Gson gson = new Gson();

    private ImageView userIcon;
    private RelativeLayout yybLayout;
    private Spinner yybSpinner;
    /**
     * Adapter for yybSpinner; built only when the trade config requires a branch.
     */
    private YybAdapter yybAdapter = null;
    /**
     * Static, so the branch list outlives a single fragment instance; entries are "name,code"
     * strings, and an entry stays null when its ini line is blank.
     */
    private static String[] yybList = null;
    /**
     * Set to 1 when the trade config says a branch is required and -1 otherwise; saveBusinessCode
     * and the layout visibility both depend on it.
     */
    private int needYyb = -1;
    /**
     * 保存当前选中的营业部
     */
    private String selectedYyb = "";
    /**
     * Spinner position of the last non-null branch picked; stays -1 until one is picked, and is
     * saved as "Busines_Code" after a successful login.
     */
    private int yybIndex = -1;

    private TextView titleView;
    private TextView backView;
    private TextView brokerNameView;
    private ImageView brokerIcon;
    private EditText accountEdit;
    private EditText pwdEdit;
    private TextView accountTypeView;
    private Button loginButton;
    private LinearLayout loginOnLayout;
    private TextView minuteView;
    private ImageView yybIcon;

    /**
     * Addresses passed to connectTrade on login: all known addresses for the broker, or only the
     * one matching the saved server selection.
     */
    private List<String> addressList;

    private QlMobileApp app;

    ProgressPopup progressPopup;

    /**
     * Unmasked account behind the masked text in accountEdit; used to turn the displayed text back
     * into the real account at login time.
     */
    private String zjAccount;
    /**
     * Real account used for the login packet, the saved account record and the password preference
     * key.
     */
    private String account;
    private String password;
    private int accountType;
    /**
     * Read from the "LoginAuthCode" ini entry in initViews; only the value 1 shows and checks the
     * local captcha.
     */
    private int authCodeMode = -1;
    /**
     * Also loaded from the saved or first configured security method; tradeLogin sends a safe
     * password only when this is 4.
     */
    private int safeType;//0=验证码认证 1=绑定认证
    /**
     * Captured on the calling thread in startLogin so the background login task does not read
     * views or the activity.
     */
    private String loginMac;
    private String loginSafePwd;
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    private RelativeLayout authCodeLayout;
    /**
     * Text of the captcha currently on screen, regenerated by refreshAuthCode and compared with
     * the user's input in checkAuthCode.
     */
    private String authCode;
    /**
     * Command password copied into the account's basic info after the login reply, or after a
     * successful command-password change.
     */
    private String commandPwd;

    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();

    /**
     * Source of the branch list (the DepAccount count and the dep1..depN entries); loaded only
     * when a branch is required.
     */
    protected IniFile zhongtaiIni;
    /**
     * Per-broker trade configuration, loaded lazily and reloaded in applyBroker after the broker
     * changes.
     */
    private IniFile tradeCfg = null;

    /**
     * Keyed 0..n-1 in config order, so get(i) acts as a positional lookup for the pickers.
     */
    private SparseArray<OptionItem> accountTypes = new SparseArray<>();
    private SparseArray<OptionItem> authTypes = new SparseArray<>();

    /**
     * Protocol index taken from QQBIniURL; it is kept so the chained questionnaire requests and
     * the paper screen all use the same value.
     */
    private String protocalIndex;
    /**
     * Filled by the questions reply, added to by the answers reply, then passed whole to the
     * questionnaire activity.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();

    private Button checkButton;
    private TextView clearView;

    @Override
    public int getLayoutId() {
        // These assignments happen before the layout inflates, and initViews depends on both.
        app = super.app;
        miniFile = app.getMIniFile();
        // When the SMS switch is on and no phone number is stored, the phone-entry screen opens
        // with request code 1; cancelling it finishes the host activity in onActivityResult.
        if (miniFile.getInt("SmsSwitch", "switch", 0) == 1 &&
                TextUtils.isEmpty(app.spUtils.getString("phone"))) {//开启了短信认证，但手机号为空，需要强行设置手机号
            Intent intentPhone = new Intent(getActivity(), AuthCodeActivity.class);
            intentPhone.putExtra("from_which_page", 10);
            startActivityForResult(intentPhone, 1);
        }
        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void initData() {
        // loadBrokers may call applyBroker, which reloads tradeCfg and parses the types itself;
        // the next call parses them again from the current config.
        loadBrokers();
        initAccountTypes();
        titleView.setText(R.string.ql_gp_trade_login);
        //账号信息
        String account = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(account)) {
            // The real account is kept in zjAccount, and only its masked form goes into the text
            // field.
            zjAccount = account;
            accountEdit.setText(AccountCrypto.mask(account));
            // Puts the cursor after the last character of the masked text.
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }

        // authCodeMode was read in initViews, which is why initViews has to run before this
        // method.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();//验证码生成
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        String ProgressTimeGP_progress = app.spUtils.getString("ProgressTimeGP_progress");
        // A minute value saved from the popup overrides the app's default ProgressTimeGP and is
        // copied back into it.
        if (!TextUtils.isEmpty(ProgressTimeGP_progress)) {
            minuteView.setText(ProgressTimeGP_progress + "分钟");
            app.ProgressTimeGP = ProgressTimeGP_progress;
        } else {
            minuteView.setText(app.ProgressTimeGP + "分钟");
        }
        //地址信息
        addressList = addressList = filterAddresses(app.spUtils.getStringList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));
    }

    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeMode = miniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        backView = (TextView) rootView.findViewById(R.id.tv_back);
        brokerNameView = (TextView) rootView.findViewById(R.id.tv_qs);
        brokerIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        accountEdit = (EditText) rootView.findViewById(R.id.et_user);
        pwdEdit = (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeView = (TextView) rootView.findViewById(R.id.tv_type);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
        loginOnLayout = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        minuteView = (TextView) rootView.findViewById(R.id.tv_logingp_minute);

        yybSpinner = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        TextView yybText = (TextView) rootView.findViewById(R.id.tv_yyb);
        yybLayout = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);
        yybIcon = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        userIcon = (ImageView) rootView.findViewById(R.id.iv_user);

        authCodeEdit = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeIcon = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        clearView = (TextView) rootView.findViewById(R.id.tv_clear);
        accountStore = CacheStore.getInstance(getActivity());
        // Highest account slot number used so far; saveAccountInfo increments it and saveGpAccount
        // saves it back.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");

        checkButton = (Button) rootView.findViewById(R.id.bt_check);

        accountEdit.addTextChangedListener(accountWatcher);
        bindListeners();
    }

    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button is shown only while the account field holds text.
            if (s.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    public void loadBrokers() {
        // Broker selection is set up only when the ini broker code is 0; a non-zero saved broker
        // code restores the previous broker without asking.
        if (miniFile.getInt("login", "qsdm", -1) == 0) {//证券代码不为0，则不需要选择券商
            if (app.spUtils.getInt("brokers_code") != 0) {
                app.mBrokersInfo = new BrokersInfo();
                app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
                applyBroker(app.mBrokersInfo);
            } else {
                brokerNameView.setText("请选择券商");
            }

            rootView.findViewById(R.id.iv_accType).setOnClickListener(this);

            // The account row opens the broker picker only when no broker is set or the user is
            // not logged in to trading.
            if (app.mBrokersInfo == null || !app.isTradeLogin) {
                rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }
        }
    }

    private OnClickListener brokerClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                // Opens the broker selection screen; this listener does nothing for any other
                // view.
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Runs on the main thread. A null broker is ignored; otherwise the broker is applied and its
     * code and name are saved so loadBrokers can restore it next time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokersInfo = event.getBrokers();
        if (null == brokersInfo) {
            return;
        }
        applyBroker(brokersInfo);
        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putString("brokers_name", brokersInfo.qsName);
    }

    /**
     * Every control here goes through onClick; the broker row uses brokerClickListener, which
     * loadBrokers sets.
     */
    protected void bindListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginOnLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * Sends each click to its action by view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Login checks run in order: network, empty account, unmasking, empty password, captcha,
        // then the phone-state permission; the first failure shows a message and stops.
        if (id == R.id.btn_login_trade) {//点击登录
            String account = accountEdit.getText().toString().trim();
            password = pwdEdit.getText().toString().trim();

            if (!DeviceUtils.isNetworkConnected(context)) {
                showToast("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(account)) {
                showMessage("输入账户不能为空！");
                return;
            }
            // Turns the displayed text back into the real account using the stored zjAccount,
            // before the password check.
            this.account = AccountCrypto.unmask(account, zjAccount);

            if (TextUtils.isEmpty(password)) {
                showMessage("输入密码不能为空！");
                return;
            }

            if (!checkAuthCode()) {
                return;
            }

            // Without the permission, a request is made with code 122 and the login goes on in
            // onRequestPermissionsResult; with it, the device identifiers are read here and the
            // connection starts at once.
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(LOG_TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.debug(LOG_TAG, "READ_PHONE_STATE Permission 已授权");
                //获取手机的IMEI号
                app.IMEI = DeviceUtils.getImei(getActivity());
                //获取手机的Imsi号
                app.IMSI = DeviceUtils.getImsi(getActivity());
                //获取手机的iccid号
                app.ICCID = DeviceUtils.getIccid(getActivity());
                //获取手机的手机号
                app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                connectTrade(addressList);
            }
        } else if (id == R.id.layout_logingp_on) {
            // A new popup is built on each tap; a chosen minute value updates the label, the
            // preference and app.ProgressTimeGP together.
            progressPopup = new ProgressPopup(getActivity(), 1);
            progressPopup.setAnimationStyle(R.style.PopupAnimation);
            if (progressPopup.isShowing()) {
                progressPopup.dismiss();
            } else {
                progressPopup.showAtLocation(loginOnLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                progressPopup.isShowing();
                progressPopup.setMinuteSelectListener(new ProgressPopup.MinuteSelectListener() {
                    @Override
                    public void onMinuteSelected(String minute) {
                        minuteView.setText(minute + "分钟");
                        app.spUtils.putString("ProgressTimeGP_progress", minute);
                        app.ProgressTimeGP = minute;
                    }
                });
            }
        } else if (id == R.id.iv_yyb2) {
            // Tapping the icon opens the branch spinner as if the spinner itself were tapped.
            yybSpinner.performClick();
        } else if (id == R.id.iv_user) {
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            // Request code 2; the chosen account comes back in onActivityResult through
            // RESULT_ACCOUNT.
            startActivityForResult(intent, 2);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {//切换账号类型
            // The picker opens only when there is more than one account type to choose from.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypePicker(accountTypes);
        } else if (id == R.id.bt_check) {
            // The security-method picker also needs at least two configured options.
            if (authTypes.size() <= 1) {
                return;
            }
            showAuthTypePicker(authTypes);
        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 (the required phone number) being cancelled closes the whole screen. The
        // RESULT_ACCOUNT branch checks only the result code, so any request that returns it fills
        // the account field.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == getActivity().RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == AccountManageActivity.RESULT_ACCOUNT) {
            // The real account goes into zjAccount and only the masked form is shown, the same as
            // in initData.
            zjAccount = data.getStringExtra("account_gp_zjzh");
            accountEdit.setText(AccountCrypto.mask(data.getStringExtra("account_gp_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    /**
     * 登陆成功保存新账号
     */
    private void saveGpAccount() {
        // Checks slots 0..COUNTGP and removes the first slot whose account name equals the current
        // account, then appends a new record. For example, with COUNTGP 2 and the same account in
        // slot 1, slot 1 is removed, the record is saved to slot 3 and the count becomes 3. Slots
        // are never compacted, so the count only grows.
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.load(gson, accountStore, "GP_Account" + i) != null) {//保存过账号
                if (TextUtils.equals(AccountStore.load(gson, accountStore, "GP_Account" + i).accName, account)) {//保存过同名账号
                    AccountStore.remove(accountStore, "GP_Account" + i);//删除重复的账号
                    break;
                }
            }
        }
        // saveAccountInfo raises COUNTGP, so the value saved on the next line is already the new
        // count.
        saveAccountInfo();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * 保存账号信息
     */
    private void saveAccountInfo() {
        // Increments first, so the new record goes into a slot number never used before.
        app.COUNTGP = app.COUNTGP + 1;
        Account account = new Account();
        account.accName = this.account;
        account.accPwd = password;
        // Copies each shareholder account from the login reply into the record as a Shares entry.
        for (AccountInfo.StockHolderInfo stockHolderInfo : app.gpAccountInfo.gdzhList) {
            Shares shares = new Shares();
            shares.shaName = stockHolderInfo.gdzh;
            account.lst.add(shares);
        }
        AccountStore.save(account, gson, accountStore, "GP_Account" + app.COUNTGP);
    }

    /**保存登录时间*/
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Local-time stamp in year-month-day hour:minute:second form, saved under "login_time_gp".
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        Logger.info("当前时间：" + timestamp);
        app.spUtils.putString("login_time_gp", timestamp + "");
    }

    /**
     * Parses the '|'-separated "账号类型" and "安全方式" config strings. Each entry is a comma list read
     * with StringUtils: account types take field 1 as the label and field 2 as the type, while
     * security methods take field 1 as the label and field 3 as the type. Splitting an empty
     * string still gives one empty element, so each array gets at least one entry.
     */
    private void initAccountTypes() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String strAccTypes = tradeCfg.getString("login", "账号类型", "");
        String strAuthTypes = tradeCfg.getString("login", "安全方式", "");
        // Config file version, sent later as fileVersion in the login packet.
        app.fileVersion = tradeCfg.getString("base", "ver", "");
        String[] loginType = strAccTypes.split("\\|");
        accountTypes.clear();

        if (loginType.length > 0) {
            for (int i = 0; i < loginType.length; i++) {
                OptionItem item = new OptionItem();
                item.label = StringUtils.getField(loginType[i], 1, ',');
                item.type = StringUtils.getIntField(loginType[i], 2, ',');
                StringUtils.getIntField(loginType[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        // Falls back to the first configured type when no type was saved; type 7 labels the field
        // as a customer number, and any other type labels it as a fund account.
        int type = app.spUtils.getInt("account_type_gp", -1);
        if (type == -1) {
            type = accountTypes.get(0).type;
        }
        if (type == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = type;

        // Security methods are parsed the same way, but they read the type from field 3 rather
        // than field 2.
        String[] authTypeArry = strAuthTypes.split("\\|");
        authTypes.clear();
        if (loginType.length > 0) {
            for (int i = 0; i < authTypeArry.length; i++) {
                OptionItem item = new OptionItem();
                item.label = StringUtils.getField(authTypeArry[i], 1, ',');
                item.type = StringUtils.getIntField(authTypeArry[i], 3, ',');
                StringUtils.getIntField(authTypeArry[i], 2, ',');
                authTypes.put(i, item);
            }
        }
        // Both views depend on the parsed arrays and on tradeCfg, so they are refreshed only after
        // parsing.
        initAuthCodeView();
        initYybSpinner();
    }

    /**
     * With one option, the method button is hidden when the option is captcha (type 0); otherwise
     * the button shows that option's label and the input becomes a numeric password. With several
     * options, the button shows the label of the saved or first type, and only type 0 shows the
     * captcha image. safeType ends as the chosen type even when no option matches it.
     */
    private void initAuthCodeView() {
        if (authTypes.size() > 0) {
            int type = app.spUtils.getInt("auth_code_gp", -1);
            if (type == -1) {
                // Falls back to the first configured security method when none was saved.
                type = authTypes.get(0).type;
            }
            if (authTypes.size() == 1) {
                if (authTypes.get(0).type == 0) {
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
                    checkButton.setText(authTypes.get(0).label);
                }
            } else {
                // Labels the button with the first option whose type matches; when none matches,
                // the button keeps its earlier text.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).type == type) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (type == 0) {//验证码登录
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {//口令密码登录
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            safeType = type;
        }
    }

    /**
     * Runs only when the trade config's branch flag is exactly "yes". It reads DepAccount entries
     * dep1..depN from the zhongtai ini and stores field 1 and field 3 of each as "name,code". For
     * example, with DepAccount 2 and a blank dep2, the list is ["name,code", null]; the null entry
     * shows as an empty row and is ignored when picked.
     */
    private void initYybSpinner() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String strNeedYyb = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(strNeedYyb, "yes")) {
            needYyb = 1;
        } else {
            needYyb = -1;
        }
        if (needYyb == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            zhongtaiIni = app.getTradZtMIniFile();
            int total = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            yybList = new String[total];
            for (int i = 0; i < total; i++) {
                String index = "dep" + (i + 1);
                String tmp = zhongtaiIni.getString("trade_zhongtai", index, "");
                if (tmp.length() > 0) {
                    String name = StringUtils.getField(tmp, 1, ',');
                    int code = StringUtils.getIntField(tmp, 3, ',');
                    yybList[i] = name + "," + code;
                }
            }
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Null entries come from blank ini lines and leave the current selection
                    // unchanged.
                    if (yybList[position] == null) {
                        return;
                    }
                    selectedYyb = yybList[position];
                    yybIndex = position;
                    String[] split = selectedYyb.split(",");
                    // The code part goes into app.yybCode, which tradeLogin sends as code_yyb.
                    app.yybCode = split[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the position that saveBusinessCode stored after the last successful login.
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    // 获取默认值为0
    private int getBusinessCode() {
        String index = "" + app.spUtils.getInt("Busines_Code");
        if (!TextUtils.isEmpty(index)) {
            return app.spUtils.getInt("Busines_Code");
        }
        return 0;
    }

    /**
     * Code 122 is the request made from the login click. When permission is granted, the real
     * identifiers are read; when it is denied, fixed placeholder strings and empty values are
     * used. The login connects in both cases.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122://申请权限
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //获取手机的IMEI号
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    //获取手机的Imsi号
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    //获取手机的iccid号
                    app.ICCID = DeviceUtils.getIccid(getActivity());
                    //获取手机的手机号
                    app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                    connectTrade(addressList);
                } else {//用户不允许权限
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTrade(addressList);
                }
                break;
        }
    }

    /**
     * Clears the address-picker flag so connection errors can show a dialog again. The net object
     * is rebuilt from the given addresses, and a null result means there is no usable address. If
     * already connected, it sends the version packet directly; otherwise it connects. A reply with
     * function 0 in handleMessage then starts the login.
     */
    private void connectTrade(List<String> addrList) {
        addressDialogShowing = false;
        showProgress("登录中，请稍侯...");
        app.initGpTradeNet(addrList);
        if (app.mTradegpNet == null) {
            showMessage("无股票交易连接地址");
            dismissProgress();
            return;
        }
        // Replies must go to this fragment's handler before any traffic, which is why every
        // request method also sets it again.
        app.mTradegpNet.setHandler(netHandler);
        Logger.debug(LOG_TAG, "是否断开连接：" + app.mTradegpNet.isConnected());
        if (!app.mTradegpNet.isConnected()) {
            app.mTradegpNet.connect();
        } else {
            app.mTradegpNet.sendVersion(Packet.VERSION, 5);
        }
    }

    /**
     * 发送互斥值
     */
    private void sendMutualValue(String mutualValue) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = mutualValue;
        app.mTradegpNet.sendMutualValue(sdxInfo);
    }

    /**
     * First of three chained questionnaire requests: the questions reply triggers the answers
     * request, and the answers reply triggers the paper request.
     */
    private void requestRiskQuestions(String protocalIndex) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocalIndex;
        app.mTradegpNet.queryRiskQuestions(sdxInfo);
    }

    /**
     * Second request; its reply adds the answer options to questions that already exist in
     * riskQuestions, so the questions reply must come first.
     */
    private void requestRiskAnswers(String protocalIndex) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocalIndex;
        app.mTradegpNet.queryRiskAnswers(sdxInfo);
    }

    /**
     * 登录结束流程处理
     */
    private void finishLogin() {
        app.isGpLogin = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (app != null && app.mTradegpNet != null) {
                    app.mTradegpNet.disconnect();
                }
            }
        }).start();
        //处理账号密码
        app.spUtils.putString("account_gp", account);
        saveGpAccount();
        EventBus.getDefault().post(new LoginEvent(2, 3));
        /**保存登录时间*/
        saveLoginTime();
        /**保存营业部，下次直接使用*/
        saveBusinessCode();
        getActivity().finish();
    }

    /**
     * Only captcha mode (safeType 0) with authCodeMode 1 is checked; every other mode passes. An
     * empty input gives a prompt, and a wrong input gives a prompt plus a new captcha, so each
     * wrong guess uses up the old code.
     */
    private boolean checkAuthCode() {
        if (safeType != 0)//不是验证码登录
            return true;
        String _authCode = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {
            if (_authCode.length() < 1) {
                showToast("请输入验证码!");
                return false;
            } else if (!authCode.equals(_authCode)) {
                showToast("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    /**
     * 保存营业部编号
     */
    private void saveBusinessCode() {
        // The branch position is saved only when the config required a branch.
        if (needYyb == 1) {//需要设置营业部
            app.spUtils.putInt("Busines_Code", yybIndex);
        }
    }

    /**
     * Creates a 4-character code and shows it as the image background. In a debug build it fills
     * the field when in captcha mode; otherwise it clears the field so each new code has to be
     * typed.
     */
    private void refreshAuthCode() {//刷新验证码
        authCode = captchaGenerator.createCode(4);
        authCodeIcon.setBackgroundDrawable(captchaGenerator.createDrawable(authCode));
        captchaGenerator.createDrawable(authCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Message codes: 100 is a successful reply, with the request function in arg1; 205 is a
     * failure to connect; 107 is a connection error, where arg1 equal to 1 means the server could
     * not be reached; 102 carries a server error message in obj.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100: {
                int function = msg.arg1;
                if (function == 0) {
                    // Reads the fields again when the reply arrives, so edits made while
                    // connecting are what get sent.
                    password = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    startLogin(account, password, accountType);
                } else if (function == 1) {
                    // Function 1 is the login reply. The session values are copied into the
                    // account's basic info, and the password is stored under "ACCOUNT" plus the
                    // account. When the risk-notice feature is on, an account hint (if any) is
                    // shown before the risk notice; otherwise login completes through doLogin.
                    dismissProgress();
                    app.gpAccountInfo.mBasicInfo.safeType = safeType;
                    app.gpAccountInfo.mBasicInfo.accountType = accountType;
                    app.gpAccountInfo.mBasicInfo.PassWord = password;
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.spUtils.putString("ACCOUNT" + account, password);

                    if (app.gpSdxEnable) {
                        String accountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final RiskInfoDialog infoDialog = RiskInfoDialog.newInstance(bundle);
                            infoDialog.setListener(new RiskInfoDialog.ConfirmListener() {
                                @Override
                                public void onConfirm(RiskInfoDialog.ConfirmResult confirmResult) {
                                    infoDialog.dismiss();
                                    showRiskInfo();
                                }
                            });
                            infoDialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    } else {
                        doLogin();
                    }
                } else if (function == Packet.FN_MODIFY_PWD) {//修改认证口令返回，直接登录成功
                    showMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;//保存密码
                    app.isGpLogin = true;
                    finishLogin();
                    /**保存登录时间*/
                    saveLoginTime();
                    /**保存营业部*/
                    saveBusinessCode();
                    getActivity().finish();
                } else if (function == Packet.FN_RISK_QUESTIONS) {//取试题数据
                    Logger.info(LOG_TAG, "handlerRecvMsg: 取试题信息成功");
                    TradeResponse response = (TradeResponse) msg.obj;
                    riskQuestions.clear();
                    int count = response.getRowCount();
                    for (int i = 0; i < count; i++) {
                        response.moveTo(i);
                        int questNo = response.getInt(Packet.F_QUEST_NO);
                        String questDesc = response.getString(Packet.F_QUEST_TITLE);
                        RiskCheckData data = new RiskCheckData();
                        data.questNo = questNo;
                        data.orderNum = i + 1;
                        data.title = data.orderNum + "、" + questDesc;
                        riskQuestions.add(data);
                    }
                    requestRiskAnswers(protocalIndex);
                } else if (function == Packet.FN_RISK_ANSWERS) {
                    Logger.info(LOG_TAG, "handlerRecvMsg: 取取答案信息成功");
                    TradeResponse response = (TradeResponse) msg.obj;
                    int count = response.getRowCount();
                    for (int i = 0; i < count; i++) {
                        response.moveTo(i);
                        String itemData = response.getString(Packet.F_ANSWER);
                        RiskCheckData data = RiskCheckData.getDataFromQuestNo(response.getInt(Packet.F_QUEST_NO), riskQuestions);
                        if (data != null) {
                            data.chooseItem.add(itemData);
                        }
                    }
                    requestRiskPaper(protocalIndex);
                } else if (function == Packet.FN_RISK_PAPER) {
                    Logger.info(LOG_TAG, "handlerRecvMsg: 取试卷信息成功");
                    TradeResponse response = (TradeResponse) msg.obj;
                    String title = response.getString(Packet.F_PAPER_TITLE);
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", title);
                        bundle.putString("protical_index", protocalIndex);
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            // Chooses a server-failure dialog or a network toast based on the current
            // connectivity, then replaces the captcha so the next try needs new input.
            case 205:
                dismissProgress();
                if (DeviceUtils.isNetworkConnected(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 107://连接错误
                dismissProgress();
                // Any arg1 other than 1 shows the server's message text, when there is one.
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showMessage((String) msg.obj);
                    }
                } else {//连接不上交易服务器
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            // For broker code 34, a reply saying the account is already bound to a device retries
            // the login at once with safeType 1. The progress stays up and the early return skips
            // the captcha refresh. Connection-failure text opens the server dialog, and any other
            // text is shown unless a dialog is already open.
            case 102:
                if (msg.obj instanceof String) {
                    String msgSecond = (String) msg.obj;
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && msgSecond.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        safeType = 1;
                        startLogin(account, password, accountType);
                        return;
                    }
                    dismissProgress();
                    if (msgSecond.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (dialog == null || !dialog.isShowing()) {
                        showMessage(msgSecond);
                    }
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * One parsed config option: the text shown in a picker and the numeric type behind it.
     */
    private class OptionItem {
        public String label = "";
        public int type;
    }

    private void requestRiskPaper(String protocalIndex) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocalIndex;
        app.mTradegpNet.queryRiskPaper(sdxInfo);
    }

    /**
     * 修改口令
     */
    public void modfiyPwd(View view) {
        EditText etOldPwd = (EditText) view.findViewById(R.id.et_pwd);
        EditText etNewPwd = (EditText) view.findViewById(R.id.et_newPwd);
        EditText etConfirm = (EditText) view.findViewById(R.id.et_confirmPwd);

        String oldPwd = etOldPwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showMessage("请输入原密码");
            return;
        }
        String authcode_newPwd = etNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(authcode_newPwd)) {
            showMessage("请输入新密码");
            return;
        }
        String authcode_confirmPwd = etConfirm.getText().toString().trim();
        if (TextUtils.isEmpty(authcode_confirmPwd)) {
            showMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(authcode_newPwd, authcode_confirmPwd)) {
            showMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = authcode_newPwd;
        //发送修改口令请求
        modifyPassword(oldPwd, authcode_newPwd, 4/*PwdType*/);
    }

    /**
     * Sends the change request with the fund account and trade password from the login reply; the
     * result comes back as FN_MODIFY_PWD.
     */
    private void modifyPassword(String pwd, String authcode_newPwd, int pwdType) {
        app.mTradegpNet.setHandler(netHandler);
        ModfiyPwdBean modifyPasswordBean = new ModfiyPwdBean();
        modifyPasswordBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        modifyPasswordBean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        modifyPasswordBean.pwd = pwd;
        modifyPasswordBean.newPwd = authcode_newPwd;
        modifyPasswordBean.pwdType = pwdType;
        app.mTradegpNet.modifyPassword(modifyPasswordBean);
    }

    /**
     * Counts matches by searching again one character after each hit. The -2 value only marks the
     * first pass and is turned into -1, so the first search starts at index 0. For example,
     * "a|b|c" with "|" finds index 1, then 3, then -1, which gives 2. An empty text gives 0.
     */
    private int countOccurrences(String text, String string) {
        int count = 0;
        int start = -2;
        while (start != -1) {
            start = start == -2 ? -1 : start;
            if ((start = text.indexOf(string, start + 1)) != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Reads the static yybList directly, so the count is 0 until initYybSpinner builds the list.
     * The item and id are both just the position.
     */
    private class YybAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return yybList == null ? 0 : yybList.length;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Inflates a row only when no recycled view is given; a recycled view keeps its holder
            // as its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (yybList[position] != null) {
                // Shows only the name part, before the first comma.
                String[] split = yybList[position].split(",");
                holder.text.setText("" + split[0]);
            } else {
                holder.text.setText("");
            }
            return convertView;
        }

        public final class ViewHolder {
            public TextView text;
        }
    }

    /**
     * Does nothing while the address picker is open. Otherwise any open dialog is closed and
     * replaced, and the OK button opens the server picker so the user can try another address.
     */
    private void showErrorDialog(String message) {
        if (addressDialogShowing) return;

        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(context, message, "提示", null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressDialog();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            Logger.info(LOG_TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * 切换服务器地址
     */
    private void showAddressDialog() {
        final List<String> addressList = app.spUtils.getStringList("addr_trade_gp");
        final String gpAddress = app.mConnectAddress.gpAddress;
        if (addressList != null && addressList.size() >= 1) {
            final List<String> addresList = new ArrayList<>();
            int initSelection = 0;//当前连接服务器的下标
            int i = 0;
            for (String address : addressList) {
                String addressNoPort = address;
                if (TextUtils.equals(address, gpAddress)) {//当前连接服务器
                    addressNoPort = addressNoPort + " (当前连接服务器)";
                    initSelection = i;
                }
                addresList.add(addressNoPort);
                i++;
            }
            // Set before showing so connection errors raised meanwhile do not stack an error
            // dialog over the picker.
            addressDialogShowing = true;
            AddressPickerDialog addressDialog = new AddressPickerDialog(context);
            addressDialog.setTitle("选择交易服务器");
            addressDialog.setItems(addresList, initSelection, new AddressPickerDialog.AddressPickListener() {
                @Override
                public void onPick(String addrNoPort, int position) {
                    List<String> gpAddrList = new ArrayList<>();
                    // Uses the unmarked address from the saved list at the same position, not the
                    // display text that may carry the current-server mark.
                    gpAddrList.add(addressList.get(position));
                    Logger.debug("address==选择==>" + gpAddrList.get(0));
                    connectTrade(gpAddrList);
                    addressDialogShowing = false;
                }
            });
            addressDialog.show();
        }
    }

    /**
     * The single error dialog; showErrorDialog replaces it, and case 102 checks it so a message is
     * not shown over it.
     */
    private DialogUtils dialog;
    /**
     * True from the moment the address picker opens until an address is picked or connectTrade
     * runs again.
     */
    private boolean addressDialogShowing;

    /**
     * 显示账号类型设置选项
     *
     * @param types
     */
    private void showAccountTypePicker(final SparseArray<OptionItem> types) {
        final String[] options = new String[types.size()];
        int current = 0;
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).type == this.accountType) {
                current = i;
            }
            options[i] = types.get(i).label;
        }

        OptionDialog optionPicker = new OptionDialog(getActivity());
        optionPicker.setItems(options, current, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String text, int position) {
                app.spUtils.putInt("account_type_gp", types.get(position).type);
                accountType = types.get(position).type;
                if (types.get(position).type == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        optionPicker.show();
    }

    /**
     * 显示安全方式设置选项
     *
     * @param types
     */
    private void showAuthTypePicker(final SparseArray<OptionItem> types) {
        final String[] options = new String[types.size()];
        int current = 0;
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).type == this.safeType) {
                current = i;
            }
            options[i] = types.get(i).label;
        }

        OptionDialog optionPicker = new OptionDialog(getActivity());
        optionPicker.setItems(options, current, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String text, int position) {
                app.spUtils.putInt("auth_code_gp", types.get(position).type);
                safeType = types.get(position).type;
                if (types.get(position).type == 0) {//验证码
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {//口令密码
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(text);
            }
        });
        optionPicker.show();
    }

    /**
     * The MAC address and safe password are read here on the calling thread; only the packet
     * building and sending is handed to AsyncRunner, along with the local IP address.
     */
    public void startLogin(final String account, final String password,
                           final int acctType) {
        loginMac = DeviceUtils.getMacAddress(getActivity());
        loginSafePwd = authCodeEdit.getText().toString().trim();
        AsyncRunner.execute(new AsyncRunner.TaskCallback() {
            @Override
            public void run() {
                tradeLogin(account, password, acctType, DeviceUtils.getIpAddress());
            }
        });
    }

    /**
     * Builds the login packet from the arguments, the device identifiers on the app, the branch
     * code and the config version. A safe password is sent only for safeType 4, and an empty one
     * for any other type. After sending, the whole packet is stored as JSON under "gplogin_info".
     */
    private void tradeLogin(final String account, final String password, int accountType, String localIp) {
        app.mTradegpNet.setHandler(netHandler);
        TradeLoginBean loginBean = new TradeLoginBean();
        loginBean.type = accountType;
        loginBean.att = 0;
        loginBean.market = 0;
        loginBean.account = account;
        loginBean.tradePwd = password;
        loginBean.phone = app.spUtils.getString("phone");
        loginBean.ip = localIp;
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

        //存储此次登录的数据
        app.spUtils.putString("gplogin_info", new Gson().toJson(loginBean));
    }

    /**
     * Shows the broker's name and its icon, found by the resource name "appicon_" plus the code,
     * with a default icon when none is found. It then merges addresses from the server-sent list
     * in preferences and from brokers.cfg, keeping entries that contain the broker name and do not
     * contain "期权". Only the text before the first '|' of each entry is kept. The HashSet removes
     * duplicates but does not keep the order.
     */
    private void applyBroker(BrokersInfo brokersInfo) {
        brokerNameView.setText(brokersInfo.qsName);
        app.mBrokersInfo = brokersInfo;
        String iconName = "appicon_" + brokersInfo.qsdm;
        int iconId = getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
        Logger.debug(LOG_TAG, "imgId:" + iconId);
        brokerIcon.setImageResource(iconId == 0 ? R.mipmap.login_icon : iconId);
        HashSet<String> addrSet = new HashSet<>();
        //服务端下发的地址列表
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(LOG_TAG, "serverAddrList=" + serverAddrList);
            // The number of '|' characters sets the upper limit for the addr1..addrN lookups, and
            // the loop stops at the first missing key.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String addr = StringUtils.getValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                if (addr.contains(brokersInfo.qsName) && !addr.contains("期权")) {
                    Logger.debug(LOG_TAG, "serveraddr:" + addr);
                    addrSet.add(addr.split("\\|")[0]);
                }
            }
        }
        //本地配置的地址列表
        IniFile brokersCfg = new IniFile();
        brokersCfg.load(brokersCfg.readFile(context, "brokers.cfg"));
        String localAddrList = brokersCfg.getString("addr_list", "add", "");
        Logger.debug(LOG_TAG, "addrList=" + localAddrList);
        int count = countOccurrences(localAddrList, "|");
        for (int i = 1; i <= count; i++) {
            String addr = StringUtils.getValue(localAddrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(brokersInfo.qsName) && !addr.contains("期权")) {
                Logger.debug(LOG_TAG, "localaddr:" + addr);
                addrSet.add(addr.split("\\|")[0]);
            }
        }
        List<String> finalList = new ArrayList<>();
        finalList.addAll(addrSet);
        for (String addr : finalList) {
            Logger.debug(LOG_TAG, "Final addr--->" + addr);
        }
        // The merged list is saved for the server picker, then filtered for the next login.
        app.spUtils.putList(finalList, "addr_trade_gp");
        addressList = filterAddresses(finalList, app.spUtils.getString("select_addr_trade_gp"));
        Logger.debug(LOG_TAG, "读取配置文件:trade_server" + brokersInfo.qsdm + ".ini");
        // The config is reloaded for the new broker before the account and security types are
        // parsed again from it.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        initAccountTypes();
    }

    /**
     * 有已选地址时只保留第一个包含它的地址，否则返回全部地址
     */
    private List<String> filterAddresses(List<String> addrList, String selectedAddr) {
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(selectedAddr)) {
            for (String addr : addrList) {
                if (addr.contains(selectedAddr)) {
                    result.add(addr);
                    break;
                }
            }
        }
        if (result.size() == 0) {
            return addrList;
        }
        return result;
    }

    /**
     * With loginType "1", the command password must be changed first, and login then completes
     * from the FN_MODIFY_PWD reply; any other value completes login at once.
     */
    private void doLogin() {
        String trdacctStatus = app.gpAccountInfo.mBasicInfo.loginType;
        if ("1".equals(trdacctStatus)) {//登陆类型为1时，先修改口令
            showModifyPwdDialog();
        } else {
            app.isGpLogin = true;
            finishLogin();
        }
    }

    /**
     * Passes the inflated view to modfiyPwd on confirm, so the three password fields are read from
     * this dialog's layout.
     */
    private void showModifyPwdDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.ql_dialog_command_pwd, null);
        OptionDialog dlg = new OptionDialog(getActivity());
        dlg.setTitle("修改口令");
        dlg.setCustomView(view, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String text, int position) {
                modfiyPwd(view);
            }
        });
        dlg.show();
    }

    /**
     * 风险提示处理
     */
    private void showRiskInfo() {
        final String title = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(title)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", title);
            bundle.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            final RiskInfoDialog infoDialog = RiskInfoDialog.newInstance(bundle);
            final String forceRiskBJ = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            infoDialog.setListener(new RiskInfoDialog.ConfirmListener() {
                @Override
                public void onConfirm(RiskInfoDialog.ConfirmResult confirmResult) {
                    infoDialog.dismiss();
                    // After doLogin here, the code goes on to the checks below, which cannot match
                    // since forceRiskBJ is empty or "0".
                    if (TextUtils.isEmpty(forceRiskBJ) || "0".equals(forceRiskBJ)) {
                        if ("0".equals(confirmResult.code)) {
                            return;
                        } else {
                            doLogin();
                        }
                    }
                    if ("1".equals(forceRiskBJ)) {
                        if ("0".equals(confirmResult.code)) {
                            return;
                        } else if ("1".equals(confirmResult.code)
                                || "2".equals(confirmResult.code)) {
                            doLogin();
                        } else if ("3".equals(confirmResult.code)
                                || "4".equals(confirmResult.code)) {
                            String QQBIniURl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(QQBIniURl)) {
                                // A value that begins with http opens in the browser; any other
                                // value is read as protocol data for the questionnaire.
                                if (QQBIniURl.toLowerCase().startsWith("http") ||
                                        QQBIniURl.toLowerCase().startsWith("https")) {// 如果帮助地址是URL格式，则打开浏览器显示
                                    Intent intent_url = new Intent();
                                    intent_url.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(QQBIniURl);
                                    intent_url.setData(content_url);
                                    startActivity(intent_url);
                                } else {//协议书
                                    // Keeps the first character of the second comma field. For
                                    // example, "a,7b" gives "7". That value then starts the
                                    // questions, answers and paper request chain.
                                    protocalIndex = QQBIniURl.split(",")[1].substring(0, 1);
                                    Logger.error(LOG_TAG, "mutualInfoClick: " + protocalIndex);
                                    requestRiskQuestions(protocalIndex);
                                }
                            }
                            return;
                        }
                    }

                    String mutualBJ = app.gpAccountInfo.mBasicInfo.MutualBJ;
                    if ("2".equals(forceRiskBJ)) {
                        if ("0".equals(confirmResult.code)) {
                            // With code 0 the mutual value is sent only when MutualBJ is "1", and
                            // login does not continue.
                            if ("1".equals(mutualBJ)) {
                                sendMutualValue(confirmResult.code);
                            }
                        } else if ("1".equals(confirmResult.code)
                                || "2".equals(confirmResult.code)) {
                            // Codes 1 and 2 always log in; the mutual value is sent first only
                            // when MutualBJ is "1".
                            if ("1".equals(mutualBJ)) {
                                sendMutualValue(confirmResult.code);
                                doLogin();
                            } else {
                                doLogin();
                            }
                        } else if ("3".equals(confirmResult.code)
                                || "4".equals(confirmResult.code)) {
                            String QQBIniURl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(QQBIniURl)) {
                                if (QQBIniURl.toLowerCase().startsWith("http") ||
                                        QQBIniURl.toLowerCase().startsWith("https")) {// 如果帮助地址是URL格式，则打开浏览器显示
                                    Intent intent_url = new Intent();
                                    intent_url.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(QQBIniURl);
                                    intent_url.setData(content_url);
                                    startActivity(intent_url);
                                } else {//协议书
                                    protocalIndex = QQBIniURl.split(",")[1].substring(0, 1);
                                    Logger.error(LOG_TAG, "mutualInfoClick: " + protocalIndex);
                                    requestRiskQuestions(protocalIndex);
                                }
                            }
                            return;
                        }
                    }
                }
            });
            infoDialog.show(getFragmentManager(), "riskInfo");
        } else {
            doLogin();
        }
    }

}
