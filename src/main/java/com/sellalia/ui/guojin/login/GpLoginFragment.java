/*
 * Runs the stock-trading login screen: it builds the account-type, safe-mode and yyb choices from
 * the broker's config files, checks the typed account, password and captcha, and then connects
 * through mainApp.mTradegpNet. Replies from the network come back through netHandler into
 * handleMessage, which moves through the steps version reply → tradeLogin → login reply → optional
 * account hint and risk dialogs → dispatchLogin → finishLogin. State shared with the rest of the
 * app lives on mainApp: gpAccountInfo, mTradegpNet, COUNTGP, yybCode and the spUtils preferences.
 * getLayoutId must run before initViews and initData, because it assigns the mainApp and miniFile
 * fields that both of them read.
 */
package com.sellalia.ui.guojin.login;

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

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.alvotec.Packet;
import net.alvotec.TradeResponse;

import com.google.gson.Gson;
import com.mszq.sjqqb.R;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.Account;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.BrokersEvent;
import com.sellalia.common.bean.BrokersInfo;
import com.sellalia.common.bean.ModfiyPwdBean;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.bean.Shares;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.view.RiskInfoDialog;
import com.sellalia.common.view.AddressPickerDialog;
import com.sellalia.common.view.ProgressPopup;
import com.sellalia.common.view.OptionDialog;
import com.sellalia.login.LoginEvent;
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

    private static final String TAG = GpLoginFragment.class.getSimpleName();

    /**
     * Used by AccountStore to serialize and deserialize the saved Account objects kept in
     * cacheStore.
     */
    public Gson gson = new Gson();
    /**
     * Kept between clicks so that a second tap on the progress row can find the popup that is
     * showing and close it.
     */
    ProgressPopup progressPopup;


    //营业部
    private LoginSpinnerAdapter yybAdapter = null;
    /**
     * Holds one "name,code" string per yyb entry, indexed by spinner position. It is filled by
     * initYybSpinner and read by LoginSpinnerAdapter. A slot stays null when its ini entry is
     * empty. Because the field is static, every instance of this fragment shares the last list
     * built.
     */
    private static String[] yybNames = null;
    /**
     * Set only by initYybSpinner from tradeCfg; saveBusinessCode persists the spinner position
     * only while this is 1.
     */
    private int businessFlag = -1;                 //是否显示营业部(1表示显示，-1表示不显示)
    /**
     * Written by the adapter's getView when it draws the selected row; it holds the raw
     * "name,code" string of that row.
     */
    private String yybCurrent = "";
    /**
     * Spinner position of the selected yyb, written as a side effect of getView. It stays -1 until
     * the spinner has drawn its selected row.
     */
    private int yybIndex = -1;
    /**
     * Read from miniFile in initViews. A value of 1 shows the captcha row and makes checkAuthCode
     * compare the input; any other value skips that check.
     */
    private int authCodeMode = -1;                 //交易验证码
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();

    /**
     * Holds the saved trading accounts under keys "GP_Account" + n, which saveGpAccount and
     * storeAccount manage.
     */
    public CacheStore cacheStore;
    /**
     * The server list that the login button and the permission callback pass to connectTrade. It
     * is narrowed by filterAddresses to the user's preferred server when a match exists.
     */
    private List<String> addressList;
    private QlMobileApp mainApp;
    /**
     * Loaded lazily from mainApp.getTradeCfg(); updateBroker replaces it after resetting the
     * configuration for a new broker.
     */
    private IniFile tradeCfg = null;
    /**
     * The account actually sent to the server. It is set on each login tap from the unmasked input
     * and reused for saving accounts and for the machine-binding retry.
     */
    private String accountNumber;
    private String tradePwd;
    /**
     * Text of the captcha currently drawn; checkAuthCode compares the input against it with a
     * case-sensitive equals.
     */
    private String authCode;
    /**
     * Code of the chosen safe mode. 0 means captcha login and 4 makes sendTradeLogin send the safe
     * password. The machine-binding retry in handleMessage forces it to 1.
     */
    private int safeType;
    /**
     * Login account-type code sent in the login bean; code 7 switches the label to the
     * customer-number wording.
     */
    private int accountType;
    /**
     * Filled from the safe-code input when the version reply arrives, or with the new password
     * from the modify dialog, and then copied into mBasicInfo.CommandPassWord.
     */
    private String commandPwd;
    /**
     * Full account kept beside the masked text shown in accountInput, so AccountCrypto.unmask can
     * rebuild the real account from what is displayed.
     */
    private String savedAccount;
    /**
     * Both values are read on the UI thread in tradeLogin, so that the background task only uses
     * stored fields.
     */
    private String loginMac;
    private String loginSafePwd;

    //营业部 ini
    protected IniFile zhongtaiIni;

    /**
     * The error dialog that is currently open, if any. Case 102 of handleMessage checks it so that
     * a toast is not shown on top of a visible dialog.
     */
    private DialogUtils dialog;
    /**
     * True while the server picker is open. showErrorDialog returns early in that case so that two
     * dialogs do not stack; connectTrade and onPick clear it.
     */
    private boolean addressDialogShown;


    private TextView titleView;
    private TextView backView;
    private TextView brokerNameView;
    private ImageView brokerIcon;
    private EditText accountInput;
    private EditText pwdInput;
    private TextView accountTypeView;
    private Button loginButton;
    private LinearLayout progressLayout;
    private TextView progressMinuteView;
    private RelativeLayout yybLayout;
    private Spinner yybSpinner;
    private ImageView yybIcon;
    private ImageView userButton;
    private EditText authCodeInput;
    private ImageView authCodeButton;
    private RelativeLayout authCodeLayout;
    private TextView clearButton;
    private Button authTypeButton;

    /**
     * Request code for the account manager screen. onActivityResult closes the activity for any
     * other request that returns result code 0, so this code is what stops a cancelled account
     * pick from closing the screen.
     */
    private static final int
            CONFIRM_REQUEST = 2;


    /**
     * Keyed 0..n-1 in config order, so get(i) doubles as lookup by list index in the dialogs.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray<>();

    /**
     * Safe modes parsed from the same config line format as accountTypes, but with the code taken
     * from field 3 instead of field 2.
     */
    private SparseArray<AccountTypeItem> authTypes = new SparseArray<>();


    /**
     * Shows the clear button only while the account field holds text; the clear action itself
     * empties the field, and this watcher then hides the button again.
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
     * Besides returning the layout, this assigns mainApp and miniFile for the later init calls.
     * When SmsSwitch is 1 and no phone is stored, it starts AuthCodeActivity with request 1. If
     * that screen returns result code 0, onActivityResult sees a request other than
     * CONFIRM_REQUEST and closes the activity.
     */
    @Override
    public int getLayoutId() {

        mainApp = app;
        miniFile = mainApp.getMIniFile();
        if (miniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(mainApp.spUtils.getString("phone"))) {
                Intent authCodeIntent = new Intent(getActivity(), AuthCodeActivity.class);
                authCodeIntent.putExtra("from_which_page", 10);
                startActivityForResult(authCodeIntent, 1);
            }
        }

        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void initData() {
        // initBrokerView may already rebuild the type lists through updateBroker; this call makes
        // sure they are built when initBrokerView returns early.
        initBrokerView();
        initAccountTypes();

        titleView.setText(R.string.ql_gp_trade_login);
        //设置用户名
        String savedAccount = app.spUtils.getString("account_gp");

        // Only the masked form is shown. The full value stays in this.savedAccount so the login
        // tap can recover it.
        if (!TextUtils.isEmpty(savedAccount)) {
            this.savedAccount = savedAccount;
            accountInput.setText(AccountCrypto.mask(savedAccount));
            // Puts the cursor after the last character of the masked text.
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
        // authCodeMode was read earlier in initViews, so the captcha row is decided here after the
        // views exist.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        //设置读取进度条的数值
        String Progresstime = mainApp.spUtils.getString("ProgressTimeGP_progress");
        // A stored choice wins and is copied to mainApp.ProgressTimeGP. Otherwise the label shows
        // whatever default mainApp already holds.
        if (!TextUtils.isEmpty(Progresstime)) {
            progressMinuteView.setText(Progresstime + "分钟");
            mainApp.ProgressTimeGP = Progresstime;
        } else {
            progressMinuteView.setText(mainApp.ProgressTimeGP + "分钟");//设置初始值
        }

        // Reads the broker's server list and narrows it to the server whose text contains the
        // stored preferred value, if one does.
        addressList = mainApp.spUtils.getStringList("addr_trade_gp");
        addressList = filterAddresses(addressList, mainApp.spUtils.getString("select_addr_trade_gp"));
    }

    @Override
    public void initViews() {
        // Hides the title bar for this embedded screen; titleView is still filled in initData.
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // Must be read before initData, which decides on this value whether to show the captcha
        // row.
        authCodeMode = miniFile.getInt("LoginAuthCode", "authcode", 0);

        titleView = (TextView) rootView.findViewById(R.id.tv_title);//标题
        backView = (TextView) rootView.findViewById(R.id.tv_back);//返回按钮
        brokerNameView = (TextView) rootView.findViewById(R.id.tv_qs);//券商名称
        brokerIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);//券商图标
        accountInput = (EditText) rootView.findViewById(R.id.et_user);//资金账号输入框
        pwdInput = (EditText) rootView.findViewById(R.id.et_pwd);//交易密码输入框
        accountTypeView = (TextView) rootView.findViewById(R.id.tv_type);//账号类型
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);//登录按钮
        progressLayout = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);//进度条布局
        progressMinuteView = (TextView) rootView.findViewById(R.id.tv_logingp_minute);//进度条数值
        yybSpinner = (Spinner) rootView.findViewById(R.id.spinner_yyb);//营业部选择
        TextView tv_yyb = (TextView) rootView.findViewById(R.id.tv_yyb);
        yybLayout = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);//营业部控件
        yybIcon = (ImageView) rootView.findViewById(R.id.iv_yyb2);//营业部控件
        userButton = (ImageView) rootView.findViewById(R.id.iv_user);//用户
        authCodeInput = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeButton = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        clearButton = (TextView) rootView.findViewById(R.id.tv_clear);

        cacheStore = CacheStore.getInstance(getActivity()); //初始化缓存文件

        // Number of the highest account slot used so far; saveGpAccount scans slots 0 up to this
        // value plus one.
        mainApp.COUNTGP = mainApp.spUtils.getInt("GPACCOUNTVELUE");

        authTypeButton = rootView.findViewById(R.id.bt_check);
        accountInput.addTextChangedListener(accountWatcher);
        // Every control here is routed to onClick, which dispatches on the view id.
        bindClickListeners();
    }

    /********************************************
     * 功能描述： 初始化券商选择
     *********************************************/
    public void initBrokerView() {

        // The broker chooser is set up only when login/qsdm is exactly 0. The default -1 and any
        // fixed broker code return at once.
        if (miniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }


        // A stored code of 0 means no broker has been picked yet, so the label asks the user to
        // choose one.
        int code = mainApp.spUtils.getInt("brokers_code");
        if (code != 0) {
            mainApp.mBrokersInfo = new BrokersInfo();
            mainApp.mBrokersInfo.qsdm = mainApp.spUtils.getInt("brokers_code");
            mainApp.mBrokersInfo.qsName = mainApp.spUtils.getString("brokers_name");
            updateBroker(mainApp.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }

        //加载登陆的方式
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);

        // The broker row opens the broker list only when none is set or no trade session is
        // active, so a logged-in broker cannot be switched from here.
        if (mainApp.mBrokersInfo == null || !mainApp.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }

    }


    protected void bindClickListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        progressLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userButton.setOnClickListener(this);
        userButton.setOnClickListener(this);
        authCodeButton.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authTypeButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }



    /**
     * Creates a new 4-character code and draws it on the captcha button. In debug builds with
     * captcha login the code is typed in for the user. In release builds the input is always
     * cleared, while in debug builds with another safe mode the input is left as it is.
     */
    private void refreshAuthCode() {
        authCode = captchaGenerator.createCode(4);
        authCodeButton.setBackgroundDrawable(captchaGenerator.createDrawable(authCode));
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
     * Parses "|"-separated entries, each a comma list. For account types field 1 is the label and
     * field 2 the code; for safe modes field 1 is the label and field 3 the code. An entry such as
     * "Label,7,x" therefore becomes an account type labelled Label with code 7. Because
     * String.split on an empty config string returns one empty entry, get(0) below always exists.
     */
    private void initAccountTypes() {

        //加载tradecfg配置文件
        if (null == tradeCfg) {
            tradeCfg = mainApp.getTradeCfg();
        }
        // Both keys come from the current broker's trade config, which updateBroker swaps out;
        // that is why this method is run again after a broker change.
        String accountTypeStr = tradeCfg.getString("login", "账号类型", "");
        String authTypeStr = tradeCfg.getString("login", "安全方式", "");
        mainApp.fileVersion = tradeCfg.getString("base", "ver", "");
        String[] accountTypeStrs = accountTypeStr.split("\\|");
        //账号类型
        accountTypes.clear();
        if (accountTypeStrs.length > 0) {
            for (int i = 0; i < accountTypeStrs.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.typeLabel = StringUtils.getField(accountTypeStrs[i], 1, ',');
                item.typeCode = StringUtils.getIntField(accountTypeStrs[i], 2, ',');
                StringUtils.getIntField(accountTypeStrs[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        // A saved choice wins. Otherwise the first configured type is the default, and code 7
        // picks the customer-number label.
        int code = mainApp.spUtils.getInt("account_type_gp", -1);
        if (code == -1) {
            code = accountTypes.get(0).typeCode;//获取账号类型
        }
        if (code == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = code;//默认账号类型
        //安全方式
        String[] authTypeStrs = authTypeStr.split("\\|");
        authTypes.clear();
        if (authTypeStrs.length > 0) {
            for (int i = 0; i < authTypeStrs.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.typeLabel = StringUtils.getField(authTypeStrs[i], 1, ',');
                item.typeCode = StringUtils.getIntField(authTypeStrs[i], 3, ',');
                StringUtils.getIntField(authTypeStrs[i], 2, ',');
                authTypes.put(i, item);
            }
        }
        //安全方式
        initAuthCodeView();
        //初始化营业部
        initYybSpinner();
    }


    /**
     * Returns the stored spinner position that initYybSpinner restores as the selected yyb.
     */
    private int getBusinessCode() {
        int code = 0;
        if (!TextUtils.isEmpty(mainApp.spUtils.getInt("Busines_Code") + "")) {
            code = mainApp.spUtils.getInt("Busines_Code");
        }
        return code;
    }

    /**
     * A loginType of "1" from the server forces a change of the command password before the
     * session counts as logged in. Any other value marks the login done and saves it.
     */
    private void dispatchLogin() {

        if ("1".equals(mainApp.gpAccountInfo.mBasicInfo.loginType)) {
            showModifyPwdDialog();
        } else {
            mainApp.isGpLogin = true;
            finishLogin();
        }
    }


    /**
     * Removes the first saved slot whose accName equals the current account, then appends the
     * account as a new slot and persists the counter. For example, with COUNTGP 3 and a match in
     * slot 2, slot 2 is removed, the account is stored in slot 4 and the counter becomes 4.
     * Removed slots leave gaps, which is why null slots are skipped.
     */
    private void saveGpAccount() {

        for (int i = 0; i < mainApp.COUNTGP + 1; i++) {
            if (AccountStore.load(gson, cacheStore, "GP_Account" + i) == null) {
                continue;
            }
            if (TextUtils.equals(AccountStore.load(gson, cacheStore, "GP_Account" + i).accName, accountNumber)) {
                AccountStore.remove(cacheStore, "GP_Account" + i);
                break;
            }
        }
        storeAccount();
        mainApp.spUtils.putInt("GPACCOUNTVELUE", mainApp.COUNTGP);
    }


    /**
     * Sets up the safe-code row. With one configured mode the choice is fixed. With several, the
     * saved or first mode picks the button label and the input style. Code 0 means a numeric
     * captcha and any other code a hidden numeric password. safeType is left unchanged when no
     * modes are configured.
     */
    private void initAuthCodeView() {
        if (authTypes.size() > 0) {
            int code = mainApp.spUtils.getInt("auth_code_gp", -1);
            if (code == -1) {
                code = authTypes.get(0).typeCode;
            }
            if (authTypes.size() == 1) {
                //只有一种登录方式
                if (authTypes.get(0).typeCode == 0) {
                    //普通登录
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authTypeButton.setVisibility(View.GONE);
                    authCodeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeButton.setVisibility(View.GONE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    authTypeButton.setText(authTypes.get(0).typeLabel);
                }
            } else {
                // If no configured mode matches the saved code, the button keeps its previous
                // label but the input style still follows that code.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).typeCode == code) {
                        authTypeButton.setText(authTypes.get(i).typeLabel);
                        break;
                    }
                }
                if (code == 0) {
                    //普通登录
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeButton.setVisibility(View.VISIBLE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeButton.setVisibility(View.GONE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            //记录当前的安全方式
            safeType = code;
        }
    }

    /**
     * The position stored here is what getBusinessCode later hands back to setSelection.
     */
    private void saveBusinessCode() {
        if (businessFlag == 1) {
            mainApp.spUtils.putInt("Busines_Code", yybIndex);
        }
    }

    /**
     * The counter is incremented before saving, so each call writes a new slot and never
     * overwrites one. The shares list copies the gdzh of every holder entry in
     * mainApp.gpAccountInfo.gdzhList.
     */
    private void storeAccount() {
        mainApp.COUNTGP++;
        Account account = new Account();
        account.accName = accountNumber;
        account.accPwd = tradePwd;
        for (AccountInfo.StockHolderInfo info : mainApp.gpAccountInfo.gdzhList) {
            Shares shares = new Shares();
            shares.shaName = info.gdzh;
            account.lst.add(shares);
        }
        AccountStore.save(account, gson, cacheStore, "GP_Account" + mainApp.COUNTGP);
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdf.format(new Date());
        Logger.info("当前时间：" + date);
        mainApp.spUtils.putString("login_time_gp", "" + date);
    }

    private void initYybSpinner() {
        if (null == tradeCfg) {
            tradeCfg = mainApp.getTradeCfg();
        }
        // Only the exact text "yes" turns the yyb picker on; a missing key yields "no".
        String showYYB = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(showYYB, "yes")) {
            businessFlag = 1;
        } else {
            businessFlag = -1;
        }
        if (businessFlag == 1) {
            //设置选择营业部可见
            yybLayout.setVisibility(View.VISIBLE);
            zhongtaiIni = mainApp.getTradZtMIniFile();
            int count = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            //集成所有的营业部名称
            yybNames = new String[count];
            for (int i = 0; i < count; i++) {
                int yingyebuId = i + 1;
                String yyb = zhongtaiIni.getString("trade_zhongtai", "dep" + yingyebuId, "");
                if (yyb.length() > 0) {
                    String yybName = StringUtils.getField(yyb, 1, ',');//营业部名称
                    int yybCode = StringUtils.getIntField(yyb, 3, ',');//营业部编号
                    yybNames[i] = yybName + "," + yybCode;
                }
            }
            yybAdapter = new LoginSpinnerAdapter();
            yybSpinner.setAdapter(yybAdapter);
            // Restores the last saved position. The adapter then writes yybIndex and
            // mainApp.yybCode when it draws that row.
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Counts matches by searching again from one past each hit; the -2 start value makes the first
     * search begin at index 0. For example, "a|b|" with key "|" gives 2. For keys longer than one
     * character, overlapping matches are counted too.
     */
    private int countOccurrences(String str, String key) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = str.indexOf(key, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /********************************************
     * 功能描述： 显示连接服务器
     *********************************************/

    private void showAddressPicker() {
        //获取备选服务器列表
        final List<String> addresses = mainApp.spUtils.getStringList("addr_trade_gp");
        //获取当前正在使用的服务器
        final String currentAddress = mainApp.mConnectAddress.gpAddress;
        // With no stored servers there is nothing to pick, so no dialog opens.
        if (addresses == null || addresses.size() < 1) {
            return;
        }
        //获取已有选择，默认为当前所使用的服务器
        int select = 0;
        List<String> addressList = new ArrayList<>();
        int idx = 0;
        for (String address : addresses) {
            //将服务器中文名显示出来
            String showText = address;
            if (TextUtils.equals(address, currentAddress)) {
                showText += " (当前连接服务器)";
                select = idx;
            }
            addressList.add(showText);
            idx++;
        }
        addressDialogShown = true;
        AddressPickerDialog addrDialog = new AddressPickerDialog(context);
        addrDialog.setTitle("选择交易服务器");
        addrDialog.setItems(addressList, select, new AddressPickerDialog.AddressPickListener() {
            @Override
            public void onPick(String addressText, int idx) {
                List<String> address = new ArrayList<>();
                // idx indexes the unmodified address list, whose order matches the labels built
                // above.
                address.add(addresses.get(idx));
                Logger.debug("address==选择==>" + address.get(0));
                connectTrade(address);
                addressDialogShown = false;
            }
        });
        addrDialog.show();
    }


    /**
     * Shows the three-field password layout. Its confirm action hands the inflated view to
     * modfiyPwd, which reads the fields back by id.
     */
    private void showModifyPwdDialog() {
        final View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        OptionDialog optionDialog = new OptionDialog(getActivity());
        optionDialog.setTitle("修改口令");
        optionDialog.setCustomView(view, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String str, int position) {
                modfiyPwd(view);
            }
        });
        optionDialog.show();
    }


    /********************************************
     * 功能描述： 风险等级对照表
     *********************************************/

    /**
     * 风险等级对照表
     */
    private void showRiskTable() {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "风险等级对照表");
        bundle.putString("data_url", getString(R.string.feng_xian_url));
        bundle.putString("dialog_button", "5,确认|");
        final RiskInfoDialog riskDialog = RiskInfoDialog.newInstance(bundle);
        riskDialog.setListener(new RiskInfoDialog.ConfirmListener() {
            @Override
            public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                try {
                    checkRiskInfo();
                    riskDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        riskDialog.show(getFragmentManager(), "");
    }


    /**
     * Shows the server's risk notice with the buttons the server supplies and acts on the chosen
     * code. 0 only sends the mutual confirmation when MutualBJ is "1" and does not log in. 1 or 2
     * sends it when needed and then logs in. 3 or 4 opens the assessment. 99 shows the risk table.
     * 8 asks for an evaluation, whose reply handleMessage turns into showRiskDialog. With no
     * notice text the login proceeds at once.
     */
    private void checkRiskInfo() {
        String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            final RiskInfoDialog riskDialog = RiskInfoDialog.newInstance(bundle);
            final String needConfirm = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;//强制风险揭示标记
            riskDialog.setListener(new RiskInfoDialog.ConfirmListener() {
                @Override
                public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                    // A new captcha is drawn before any outcome, because most branches leave the
                    // screen open for another attempt.
                    refreshAuthCode();
                    riskDialog.dismiss();
                    String mutual = app.gpAccountInfo.mBasicInfo.MutualBJ;//互斥标记

                    if ("0".equals(result.code)) {
                        if ("1".equals(mutual)) {
                            confirmMutual(result.code);
                        }
                    } else if ("1".equals(result.code) || "2".equals(result.code)) {
                        if ("1".equals(mutual)) {
                            confirmMutual(result.code);
                            dispatchLogin();
                        } else {
                            dispatchLogin();
                        }
                    } else if ("3".equals(result.code) || "4".equals(result.code)) {
                        String qqUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(qqUrl)) {
                            if (qqUrl.toLowerCase().startsWith("http") || qqUrl.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri url = Uri.parse(qqUrl);
                                intent.setData(url);
                                startActivity(intent);
                            } else {
                                try {
                                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle b = new Bundle();
                                    b.putInt("from_where", 2);
                                    intent.putExtras(b);
                                    getActivity().startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if ("99".equals(result.code)) {
                        showRiskTable();
                    } else if ("8".equals(result.code)) {
                        TradeBaseBean bean = new TradeBaseBean();
                        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
                        bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
                        mainApp.mTradegpNet.queryEvaluation(bean);
                    }
                }
            });
            riskDialog.show(getFragmentManager(), "riskInfo");
        } else {
            dispatchLogin();
        }
    }


    /********************************************
     * 功能描述：检查验证码是否正确
     *********************************************/
    private boolean checkAuthCode() {
        if (safeType != 0) {//口令登录信息
            return true;
        }
        String input = authCodeInput.getText().toString().trim();
        if (authCodeMode == 1) {
            if (input.length() < 1) {
                showToast("请输入验证码!");
                return false;
            }
            if (!authCode.equals(input)) {
                showToast("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }


    /********************************************
     * 功能描述：修改用户的口令
     *********************************************/
    public void modfiyPwd(View view) {
        EditText oldPwdEt = view.findViewById(R.id.et_pwd);
        EditText newPwdEt = view.findViewById(R.id.et_newPwd);
        EditText confirmPwdEt = view.findViewById(R.id.et_confirmPwd);
        String oldPwd = oldPwdEt.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showMessage("请输入原密码");
            return;
        }
        String newPwd = newPwdEt.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showMessage("请输入新密码");
            return;
        }
        String confirmPwd = confirmPwdEt.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Kept so the success branch in handleMessage can store the new command password.
        commandPwd = newPwd;
        sendModifyPwd(oldPwd, confirmPwd, 4);
    }


    private void sendModifyPwd(String oldPwd, String newPwd, int pwdType) {
        // Points the network replies back at this fragment before the request goes out.
        mainApp.mTradegpNet.setHandler(netHandler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        bean.zjzh = mainApp.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = mainApp.gpAccountInfo.mBasicInfo.PassWord;
        bean.pwd = oldPwd;
        bean.newPwd = newPwd;
        bean.pwdType = pwdType;
        mainApp.mTradegpNet.modifyPassword(bean);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity tmp = getActivity();
        if (requestCode != CONFIRM_REQUEST && resultCode == 0) {
            tmp.finish();
        } else if (resultCode == AccountManageActivity.RESULT_ACCOUNT) {
            savedAccount = data.getStringExtra("account_gp_zjzh");
            accountInput.setText(AccountCrypto.mask(data.getStringExtra("account_gp_zjzh")));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_login_trade:

                // This is the displayed and possibly masked text, not yet the real account.
                String mobileNumber = accountInput.getText().toString().trim();

                tradePwd = pwdInput.getText().toString().trim();

                //判断网络状态的变化
                if (!DeviceUtils.isNetworkConnected(context)) {
                    showToast("请检查网络是否连接!");
                    return;
                }
                //判断账户是否为空
                if (TextUtils.isEmpty(mobileNumber)) {
                    showMessage("输入账户不能为空！");
                    return;
                }
                //加密
                accountNumber = AccountCrypto.unmask(mobileNumber, savedAccount);
                //判断密码是否为空
                if (TextUtils.isEmpty(tradePwd)) {
                    showMessage("输入密码不能为空！");
                    return;
                }
                //判断验证码是否正确
                if (!checkAuthCode()) {
                    return;
                }

                //    *********************       登陆交易服务器          *********************
                // 检查该权限是否已经获取
                int permissionLogin = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_PHONE_STATE);
                // 权限是否已经 授权 GRANTED---授权  DINIED---拒绝
                if (permissionLogin != PackageManager.PERMISSION_GRANTED) {
                    // 如果没有授予该权限，就去提示用户请求
                    Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                    // 0x7A is the request code that onRequestPermissionsResult matches.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.READ_PHONE_STATE}, 0x7A);
                } else {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                    mainApp.IMEI = DeviceUtils.getImei(getActivity());
                    mainApp.IMSI = DeviceUtils.getImsi(getActivity());
                    mainApp.ICCID = DeviceUtils.getIccid(getActivity());
                    mainApp.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                    connectTrade(addressList);
                }
                break;
            case R.id.layout_logingp_on:
                // A new popup is made unless one is showing, so the same tap either opens a fresh
                // picker or closes the visible one.
                if (progressPopup == null || !progressPopup.isShowing()) {
                    progressPopup = new ProgressPopup(getActivity(), 1);
                }
                progressPopup.setAnimationStyle(R.style.PopupAnimation);
                if (progressPopup.isShowing()) {
                    progressPopup.dismiss();
                } else {
                    progressPopup.showAtLocation(progressLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    progressPopup.isShowing();
                    progressPopup.setMinuteSelectListener(new ProgressPopup.MinuteSelectListener() {
                        @Override
                        public void onMinuteSelected(String minute) {
                            // The chosen minutes are saved both to preferences and to mainApp, the
                            // same two places initData reads them back from.
                            progressMinuteView.setText(minute + "分钟");
                            mainApp.spUtils.putString("ProgressTimeGP_progress", minute);
                            mainApp.ProgressTimeGP = minute;
                        }
                    });
                }


                break;
            case R.id.iv_yyb2:
                yybSpinner.performClick();
                break;
            case R.id.iv_user://用户
                Intent intent = new Intent(getActivity(), AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);
                // Uses CONFIRM_REQUEST so that backing out of the account manager does not close
                // this screen in onActivityResult.
                startActivityForResult(intent, CONFIRM_REQUEST);
                break;

            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                // With one or no configured account type there is nothing to choose, so no dialog
                // opens.
                if (accountTypes.size() <= 1) {
                    break;
                }
                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check:
                //安全方式
                if (authTypes.size() <= 1) {
                    break;
                }
                showAuthTypeDialog(authTypes);
                break;
            case R.id.tv_clear://清空用户输入的账号
                accountInput.setText("");
                break;
        }

    }


    /**
     * 当券商账号选择时，更新券商信息
     *
     * @param brokers
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent brokers) {
        BrokersInfo event = brokers.getBrokers();
        if (event == null) {
            return;
        }
        updateBroker(event);
        addressList = mainApp.spUtils.getStringList("addr_trade_gp");
        addressList = filterAddresses(addressList, mainApp.spUtils.getString("select_addr_trade_gp"));

        //保存用户最后选择的券商号
        mainApp.spUtils.putInt("brokers_code", event.qsdm);
        mainApp.spUtils.putString("brokers_name", event.qsName);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 0x7A: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mainApp.IMEI = DeviceUtils.getImei(getActivity());
                    mainApp.IMSI = DeviceUtils.getImsi(getActivity());
                    mainApp.ICCID = DeviceUtils.getIccid(getActivity());
                    mainApp.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                    connectTrade(addressList);
                } else {
                    mainApp.IMEI = "NoPermissionGetIMEI";
                    mainApp.IMSI = "NoPermissionGetIMSI";
                    mainApp.ICCID = "";
                    mainApp.LINENUMBER = "";
                    connectTrade(addressList);
                }
                return;
            }
        }
    }

    /********************************************
     * 功能描述： 显示用户的错误信息内容
     *********************************************/
    private void showErrorDialog(String message) {
        if (addressDialogShown) {
            return;
        }
        //验证码刷新放在接收网络消息那里了
        try {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.cancel();
                    dialog.dismiss();
                    dialog = null;
                }
            }
            dialog = new DialogUtils(context, message, "提示", null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressPicker();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            Logger.info(TAG + "--->DialogShow:" + e.toString());
        }
    }


    /********************************************
     * 功能描述：保存登录信息并关闭页面
     *********************************************/
    private void finishLogin() {
        mainApp.spUtils.putString("account_gp", accountNumber);
        saveGpAccount();
        saveLoginTime();
        saveBusinessCode();
        EventBus.getDefault().postSticky(new LoginEvent(2, 3));
        getActivity().finish();
    }


    //连接交易服务器
    private void connectTrade(List<String> address) {
        addressDialogShown = false;
        showProgress("登录中，请稍侯...");
        mainApp.initGpTradeNet(address);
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

    /********************************************
     * 功能描述：动态测评提示
     *********************************************/
    private void showRiskDialog(String content) {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "动态测评");
        bundle.putString("dialog_content", content);
        bundle.putString("dialog_button", "0,确认|1,取消");
        final RiskInfoDialog riskDialog = RiskInfoDialog.newInstance(bundle);
        riskDialog.setListener(new RiskInfoDialog.ConfirmListener() {
            @Override
            public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                try {
                    if ("0".equals(result.code)) {
                        TradeBaseBean bean = new TradeBaseBean();
                        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
                        bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
                        app.mTradegpNet.confirmEvaluation(bean);
                        dispatchLogin();
                    }
                    riskDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        riskDialog.show(getFragmentManager(), "");


    }


    /********************************************
     * 功能描述： 发送互斥确认
     *********************************************/
    private void confirmMutual(String mutualValue) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        info.mutualValue = mutualValue;
        app.mTradegpNet.sendMutualValue(info);
    }


    /********************************************
     * 功能描述：处理网络消息
     *********************************************/
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 107: {
                app.isGpLogin = false;
                dismissProgress();
                int errorCode = msg.arg1;
                // arg1 of 1 gets the error dialog with the server picker; any other failure shows
                // the text the message carries, if it is a String.
                if (errorCode == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showMessage((String) msg.obj);
                }
                refreshAuthCode();
                break;
            }
            case 100: {
                int line = msg.arg2;
                int function = msg.arg1;
                // The version reply means the link is ready. The password and safe-code inputs are
                // read again at this moment, so edits made while connecting are used.
                if (line == Packet.GROUP && function == Packet.FN_VERSION) {
                    tradePwd = pwdInput.getText().toString().trim();
                    commandPwd = authCodeInput.getText().toString().trim();
                    tradeLogin(accountNumber, tradePwd, accountType);
                } else {
                    // Function 1 is handled as the login reply. It copies the login choices into
                    // mBasicInfo and stores the password in preferences under "ACCOUNT" plus the
                    // account.
                    if (function == 1) {
                        dismissProgress();
                        mainApp.gpAccountInfo.mBasicInfo.safeType = safeType;
                        mainApp.gpAccountInfo.mBasicInfo.accountType = accountType;
                        mainApp.gpAccountInfo.mBasicInfo.PassWord = tradePwd;
                        mainApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                        mainApp.spUtils.putString("ACCOUNT" + accountNumber, tradePwd);

                        //判断是否启用风险测评
                        if (app.gpSdxEnable) {
                            String accountHit = app.gpAccountInfo.mBasicInfo.AccountHint;
                            if (!TextUtils.isEmpty(accountHit)) {
                                final Bundle bundle = new Bundle();
                                bundle.putString("dialog_content", accountHit);
                                bundle.putString("dialog_button", getString(R.string.ql_ok));
                                final RiskInfoDialog riskDialog = RiskInfoDialog.newInstance(bundle);
                                riskDialog.setListener(new RiskInfoDialog.ConfirmListener() {
                                    @Override
                                    public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                                        riskDialog.dismiss();
                                        checkRiskInfo();
                                    }
                                });
                                riskDialog.show(getFragmentManager(), "accounthint");
                            } else {
                                checkRiskInfo();
                            }
                        } else {
                            dispatchLogin();
                        }
                    } else if (function == Packet.FN_MODIFY_PWD) {
                        showMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                        mainApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                        mainApp.isGpLogin = true;
                        finishLogin();
                        saveLoginTime();
                        saveBusinessCode();
                        getActivity().finish();
                    } else {
                        // The evaluation reply carries a TradeResponse and is shown through
                        // showRiskDialog using the Compwdforcmodiflag text.
                        if (msg.arg2 == Packet.GROUP_EVALUATION && function == Packet.FN_EVALUATION && msg.obj instanceof TradeResponse) {
                            showRiskDialog(app.gpAccountInfo.mBasicInfo.Compwdforcmodiflag);
                        }
                    }
                }
                break;
            }
            // For broker code 34, the machine-binding error text triggers a silent retry with safe
            // mode 1. The progress popup stays up and the captcha is not refreshed on that path,
            // because the method returns early.
            case 102: {
                if (msg.obj instanceof String) {
                    String msgStr = (String) msg.obj;
                    //账户已做过机器绑定时改用安全方式1重新登录
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && msgStr.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        safeType = 1;
                        tradeLogin(accountNumber, tradePwd, accountType);
                        return;
                    }
                    dismissProgress();
                    //连接交易服务器失败
                    if (msgStr.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // The toast is skipped only while the error dialog is showing.
                    if (dialog == null) {
                        showToast((String) msg.obj);
                    } else if (!dialog.isShowing()) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            }
            // Shows the server-picker dialog when the device is online; otherwise a short network
            // toast is shown.
            case 205: {
                dismissProgress();
                if (DeviceUtils.isNetworkConnected(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            }
        }
    }


    /********************************************
     * 功能描述：选择安全方式
     *********************************************/

    /**
     * 选择安全方式的弹出框
     */
    private void showAuthTypeDialog(final SparseArray<AccountTypeItem> items) {
        int i;
        int select = 0;
        String[] types = new String[items.size()];
        int size = items.size();
        for (i = 0; i < size; i++) {//通过下标循环查找
            if (items.get(i).typeCode == safeType) {
                select = i;
            }
            types[i] = items.get(i).typeLabel;
        }
        //每次创建出一个弹出框选择框
        OptionDialog accountDialog = new OptionDialog(getActivity());

        accountDialog.setItems(types, select, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String str, int position) {
                mainApp.spUtils.putInt("auth_code_gp", items.get(position).typeCode);
                safeType = items.get(position).typeCode;
                if (items.get(position).typeCode == 0) {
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
                authTypeButton.setText(str);

            }
        });
        accountDialog.show();
    }


    /********************************************
     * 功能描述： 展示用户类型
     *********************************************/
    private void showAccountTypeDialog(final SparseArray<AccountTypeItem> items) {
        int i;
        int select = 0;
        String[] types = new String[items.size()];
        int size = items.size();
        for (i = 0; i < size; i++) {
            if (items.get(i).typeCode == accountType) {
                select = i;
            }
            types[i] = items.get(i).typeLabel;
        }
        //弹出选择界面
        OptionDialog accountDialog = new OptionDialog(getActivity());

        accountDialog.setItems(types, select, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String str, int position) {
                mainApp.spUtils.putInt("account_type_gp", items.get(position).typeCode);
                accountType = items.get(position).typeCode;
                if (items.get(position).typeCode == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        accountDialog.show();
    }


    /********************************************
     * 功能描述：登录交易服务器
     *********************************************/
    public void tradeLogin(final String userName, final String userPwd,
                           final int accountType) {
        loginMac = DeviceUtils.getMacAddress(getActivity());
        loginSafePwd = authCodeInput.getText().toString().trim();
        // 网络操作放在其他的线程中进行
        AsyncRunner.execute(new AsyncRunner.TaskCallback() {
            @Override
            public void run() {
                String mac = null;
                // The variable named mac carries the IP address; sendTradeLogin stores it in
                // bean.ip, while the real MAC comes from loginMac.
                mac = DeviceUtils.getIpAddress();
                // 验证完成后，发送查询帐号
                sendTradeLogin(userName, userPwd, accountType, mac);
            }
        });
    }

    /**
     * Fills the login bean from the arguments, the device fields on mainApp, the stored phone and
     * the selected yybCode, then sends it. The safe password is sent only for safe mode 4 and is
     * left empty otherwise. The whole bean is also saved as JSON under gplogin_info.
     */
    private void sendTradeLogin(String userName, String userPwd, int accountType,
                                String mac) {
        // 登陆
        mainApp.mTradegpNet.setHandler(netHandler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = accountType;
        bean.att = 0;
        bean.market = 0;
        bean.account = userName;
        bean.tradePwd = userPwd;
        bean.phone = mainApp.spUtils.getString("phone");
        bean.ip = mac;
        bean.mac = loginMac;
        bean.imei = mainApp.IMEI;
        bean.imsi = mainApp.IMSI;
        bean.iccid = mainApp.ICCID;
        bean.lineNumber = mainApp.LINENUMBER;
        bean.version = "V5.6.0.50(20201203)";
        bean.code_yyb = mainApp.yybCode;
        bean.phoneOs = android.os.Build.MODEL + "," + Build.VERSION.RELEASE;
        if (safeType == 4) {
            bean.safeType = safeType;
            bean.safePwd = loginSafePwd;
        } else {
            bean.safeType = safeType;
            bean.safePwd = "";
        }
        bean.fileVersion = mainApp.fileVersion;
        mainApp.mTradegpNet.login(bean, 5);
        String strJson = new Gson().toJson(bean);
        mainApp.spUtils.putString("gplogin_info", strJson);
    }


    /**
     * Shows the broker's name and its icon, falling back to login_icon when no "appicon_" + qsdm
     * mipmap exists. It then gathers the broker's server addresses, stores them as addr_trade_gp,
     * reloads the trade config and rebuilds the type and yyb lists for that broker.
     */
    private void updateBroker(BrokersInfo brokers) {
        brokerNameView.setText(brokers.qsName);
        mainApp.mBrokersInfo = brokers;
        String icon = "appicon_" + brokers.qsdm;
        int imgId = getResources().getIdentifier(icon, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        brokerIcon.setImageResource(imgId);
        //获取所有的券商地址
        Set<String> addresses = new HashSet<>();
        String addr_list = mainApp.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(addr_list)) {
            Logger.debug(TAG, "serverAddrList=" + addr_list);
            // The number of "|" characters sets how many keys addr1, addr2, … are tried; the loop
            // stops at the first empty value.
            int addrCnt = countOccurrences(addr_list, "|");
            for (int i = 1; i <= addrCnt; i++) {
                String serveraddr = StringUtils.getValue(addr_list, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serveraddr)) {
                    break;
                }
                // An address is kept when its text contains the broker name and does not mention
                // options (期权). Only the part before the first "|" is kept.
                if (serveraddr.contains(brokers.qsName)) {
                    //不包含期权
                    if (!serveraddr.contains("期权")) {
                        Logger.debug(TAG, "serveraddr:" + serveraddr);
                        addresses.add(serveraddr.split("\\|")[0]);
                    }
                }
            }
        }

        // The bundled brokers.cfg is merged with the downloaded list. The HashSet removes
        // duplicates, so the saved order does not follow either source.
        IniFile tradeServers = new IniFile();
        tradeServers.load(tradeServers.readFile(context, "brokers.cfg"));

        String addrList = tradeServers.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        int addrCnt = countOccurrences(addrList, "|");
        for (int i = 1; i <= addrCnt; i++) {
            String serveraddr = StringUtils.getValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(serveraddr)) {
                break;
            }
            if (serveraddr.contains(brokers.qsName)) {
                //不包含期权
                if (!serveraddr.contains("期权")) {
                    Logger.debug(TAG, "localaddr:" + serveraddr);
                    addresses.add(serveraddr.split("\\|")[0]);
                }
            }
        }
        List<String> address = new ArrayList<>();
        address.addAll(addresses);
        for (String addr : address) {
            Logger.debug(TAG, "Final addr--->" + addr);
        }
        mainApp.spUtils.putList(address, "addr_trade_gp");

        Logger.debug(TAG, "读取配置文件:" + "trade_server" + brokers.qsdm + ".ini");
        // The configuration is reset before tradeCfg is reloaded, so initAccountTypes reads the
        // new broker's settings.
        mainApp.resetConfigurationFile();
        tradeCfg = mainApp.getTradeCfg();

        initAccountTypes();
    }



    /**
     * One choice parsed from the config: the label shown in dialogs and the code sent to the
     * server.
     */
    private static class AccountTypeItem {
        public String typeLabel = "";
        public int typeCode;
    }

    /**
     * 适配器
     */
    private class LoginSpinnerAdapter extends BaseAdapter {
        public LoginSpinnerAdapter() {
        }

        @Override
        public int getCount() {
            return yybNames == null ? 0 : yybNames.length;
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
            SpinnerViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new SpinnerViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (SpinnerViewHolder) convertView.getTag();
            }
            //设置spinner显示文本
            if (yybNames[position] == null) {
                holder.label.setText("");
                return convertView;
            }
            String[] yybs = yybNames[position].split(",");
            if (position == yybSpinner.getSelectedItemPosition()) {
                yybCurrent = yybNames[position];
                yybIndex = position;
                // Part 1 of "name,code" is the code passed to the login bean as code_yyb.
                mainApp.yybCode = yybs[1];
            }
            holder.label.setText(yybs[0] + "");
            return convertView;
        }

        public final class SpinnerViewHolder {
            public TextView label;
        }
    }

    //只保留第一个包含指定前缀的地址，没有则返回原列表
    private List<String> filterAddresses(List<String> address, String pre) {
        List<String> ret = new ArrayList<>();
        if (!TextUtils.isEmpty(pre)) {
            for (String addr : address) {
                if (addr.contains(pre)) {
                    ret.add(addr);
                    break;
                }
            }
        }
        if (ret.size() == 0) {
            return address;
        }
        return ret;
    }

    /**
     * Opens the broker list; the chosen broker comes back as a BrokersEvent handled by onEvent.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_account: {
                    //跳转到页面选择券商
                    Intent intent = new Intent(context, QLSelectBrokersActivity.class);
                    startActivity(intent);
                    break;
                }
            }
        }
    };
}
