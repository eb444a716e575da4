/*
 * Drives the stock-trading login screen: it fills the form from saved broker, account,
 * login-option and server settings, checks the input, and connects to a trade server to send the
 * login request. It then walks the reply through hint, risk-disclosure, evaluation and
 * command-password dialogs before it saves the account and closes the activity. Replies arrive in
 * handleMessage as Message objects, and their what, arg1 and arg2 values pick the next step, so
 * each request first sets netHandler on app.mTradegpNet. State is shared through the app object
 * and app.spUtils keys that later launches read back. getLayoutId must run before initViews and
 * initData, because it sets the app and miniFile that both use.
 */
package com.sellalia.ui.datong.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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

import net.alvotec.Packet;
import net.alvotec.TradeResponse;

import base.app.account.util.crypto.AccountCrypto;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GpLoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = GpLoginFragment.class.getSimpleName();
    private TextView titleText;
    private TextView backText;
    private TextView qsNameText;
    private EditText accountEdit;
    private EditText pwdEdit;
    /**
     * Filled by initBusinessSpinner from app.getTradZtMIniFile; it supplies the DepAccount count
     * and the dep1..depN branch entries.
     */
    protected IniFile tradeZtIni;
    private RelativeLayout yybLayout;
    private ImageView userIcon;
    /**
     * A new ProgressPopup is built on each tap of the minutes row, so this holds only the most
     * recent one.
     */
    ProgressPopup popup;
    private LinearLayout minuteLayout;
    private TextView minuteText;
    private ImageView yybIcon;
    private EditText authCodeEdit;//验证码
    private ImageView authCodeIcon;//验证码图片
    private RelativeLayout authCodeLayout;//验证码
    private Button loginBtn;
    private TextView accTypeText;//账号类型
    /**
     * Full account number used for login and for saving the account record. onClick builds it by
     * unmasking the displayed text with zjzh.
     */
    private String accountNo;
    /**
     * Trimmed text of pwdEdit. It is read on the login tap and read again when the version
     * exchange completes, just before startLogin.
     */
    private String password;
    /**
     * Backing store passed to every AccountStore call for the GP_Account slots; initViews creates
     * it.
     */
    public CacheStore storageHelper;
    private Spinner yybSpinner;//营业部Spinner
    /**
     * Each entry is a "name,code" string, or null when its config value was empty. The field is
     * static, so every instance shares it until initBusinessSpinner rebuilds it.
     */
    private static String[] yybList = null;//营业部List
    private Button authTypeBtn;
    private ImageView brokerIcon;
    private TextView clearIcon;//清空账户
    /**
     * Holds at most one error dialog. showErrorDialog replaces it, and the 102 branch of
     * handleMessage checks it so a second message is not stacked on top.
     */
    private DialogUtils errorDialog;
    public Gson gson = new Gson();
    /**
     * True while the server picker is open. showErrorDialog returns early in that state so an
     * error dialog cannot cover the picker.
     */
    private boolean addrDialogShowing;
    /**
     * Unmasked account number behind the masked text in accountEdit. It is loaded from account_gp
     * or from an AccountManageActivity result and passed to AccountCrypto.unmask on login.
     */
    private String zjzh;
    private GpBusinessAdapter yybAdapter = null;
    private List<String> addrList;
    /**
     * 1 when the trade config asks for a branch, otherwise -1. It controls whether the branch row
     * is shown and whether saveBusinessCode persists anything.
     */
    private int needBranch = -1;//是否需要设置营业部
    private String selectedYybInfo = "";//选中的营业部
    /**
     * Written by GpBusinessAdapter.getView when it draws the spinner's selected row, and saved as
     * Busines_Code by saveBusinessCode.
     */
    private int selectedYybIndex = -1; //选中营业部的index
    /**
     * Code of the chosen account type. 7 makes the label read as customer number and any other
     * value as fund account; it is sent as TradeLoginBean.type.
     */
    private int accType;//账户类型
    /**
     * Code of the chosen security mode. 0 means the local captcha, and only 4 makes sendTradeLogin
     * include the typed safe password; the 102 branch of handleMessage can switch it to 1 for a
     * retry.
     */
    private int safeType;//安全方式
    private String loginMac;
    private String loginSafePwd;
    /**
     * Command password kept for gpAccountInfo. It is taken from authCodeEdit after the version
     * exchange, or set to the new value typed in the modify dialog.
     */
    private String commandPwd; //认证口令
    /**
     * Captcha text last drawn by refreshAuthCode. checkAuthCodeInput compares the typed code
     * against it exactly.
     */
    private String authCode;//验证码
    /**
     * Read from miniFile LoginAuthCode/authcode in initViews. Only 1 shows the captcha row and
     * turns on captcha checking.
     */
    private int authCodeMode = -1;//验证码显示方式 0-不显示 1-显示
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();

    /**
     * Label/code pair for one entry in the account-type or security-mode pickers, parsed from the
     * trade config in initAccountTypes.
     */
    private class TypeOption {
        public String label = "";
        public int code;
    }

    //类型配置列表
    private SparseArray<TypeOption> accTypeOptions = new SparseArray<>();
    /**
     * Both option tables are keyed by position 0..n-1, so get(i) in the pickers and in
     * updateAuthCodeUi works like list indexing, and get(0) is the first configured entry.
     */
    private SparseArray<TypeOption> authTypeOptions = new SparseArray<>();

    private QlMobileApp app;
    /**
     * Trade config for the current broker. It is loaded lazily, and showBroker reloads it after
     * app.resetConfigurationFile so options match the newly chosen broker.
     */
    private IniFile tradeCfg = null;

    // 监听账号输入框
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Shows the clear button only while the account field has text; tapping it empties the
        // field, which hides the button again through this callback.
        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearIcon.setVisibility(View.VISIBLE);
            } else {
                clearIcon.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Draws a new 4-character captcha as the icon background. In debug builds with captcha mode
     * (safeType 0) the field is pre-filled with the answer; in release builds it is cleared so
     * each new image needs fresh input.
     */
    private void refreshAuthCode() {
        authCode = captchaGenerator.createCode(4);
        authCodeIcon.setBackgroundDrawable(captchaGenerator.createDrawable(authCode));
        Bitmap bit = captchaGenerator.createDrawable(authCode).getBitmap();
        bit.recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0)
                authCodeEdit.setText(authCode);
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Returns the branch spinner position saved under Busines_Code by saveBusinessCode, so
     * initBusinessSpinner can restore the last selection.
     */
    private int getBusinessCode() {
        String busines_code = "" + app.spUtils.getInt("Busines_Code");
        if (!TextUtils.isEmpty(busines_code)) {
            return app.spUtils.getInt("Busines_Code");
        }
        return 0;
    }

    /**
     * 判断口令类型
     */
    private void checkLoginType() {
        // Last step after the risk dialogs. When the login reply's loginType is "1", the user must
        // change the command password first and finishLogin runs only after FN_MODIFY_PWD
        // succeeds. Any other value marks the stock login done at once.
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
            showModifyPwdDialog();
        } else {
            app.isGpLogin = true;
            finishLogin();
        }
    }

    /**
     * Builds both option tables from the "login" section of the trade config and restores the
     * saved choices. The account-type string and the security-mode string are '|' lists whose
     * pieces are comma-separated fields. It ends by refreshing the security-mode views and the
     * branch spinner, so it also reruns when showBroker switches broker.
     */
    private void initAccountTypes() {
        if (tradeCfg == null)
            tradeCfg = app.getTradeCfg();
        String accountString = tradeCfg.getString("login", "账号类型", "");
        String authCodeString = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");

        // String.split on an empty setting returns one empty piece, so the table always gets at
        // least one entry and accTypeOptions.get(0) below is not null.
        String[] accountsTypes = accountString.split("\\|");
        accTypeOptions.clear();
        if (accountsTypes.length > 0) {
            for (int i = 0; i < accountsTypes.length; i++) {
                TypeOption sortType = new TypeOption();
                sortType.label = StringUtils.getField(accountsTypes[i], 1, ',');
                sortType.code = StringUtils.getIntField(accountsTypes[i], 2, ',');
                int t = StringUtils.getIntField(accountsTypes[i], 3, ',');
                accTypeOptions.put(i, sortType);
            }
        }
        // 账户类型
        int saveType = app.spUtils.getInt("account_type_gp", -1);
        // With no saved choice (-1), the code of the first configured account type becomes the
        // default.
        if (saveType == -1) // 首次没有数据就读取第一条.
            saveType = accTypeOptions.get(0).code;
        if (saveType == 7) {
            accTypeText.setText("账户类型(客户号)");
        } else {
            accTypeText.setText("账户类型(资金账号)");
        }
        accType = saveType;

        // Security-mode pieces keep the code in field 3, not field 2 as the account types do, so
        // the two loops read different field indexes.
        String authCodeTypes[] = authCodeString.split("\\|");
        authTypeOptions.clear();
        if (accountsTypes.length > 0) {
            for (int i = 0; i < authCodeTypes.length; i++) {
                TypeOption option = new TypeOption();
                option.label = StringUtils.getField(authCodeTypes[i], 1, ',');
                option.code = StringUtils.getIntField(authCodeTypes[i], 3, ',');
                int t = StringUtils.getIntField(authCodeTypes[i], 2, ',');
                authTypeOptions.put(i, option);
            }
        }
        // Must run after authTypeOptions is filled, since updateAuthCodeUi reads it to pick the
        // saved mode and set safeType.
        updateAuthCodeUi();
        initBusinessSpinner();
    }

    /**
     * 保存账号记录,如果之前已经保存该账号,则先删除该账号再添加,即更新最新的账号
     */
    private void saveAccountRecord() {

        // Scans slots GP_Account0..GP_Account{COUNTGP} and removes the first slot holding this
        // account name, so the account is stored only once. For example, with COUNTGP 3 and the
        // account in slot 1, slot 1 is removed and saveAccountInfo then writes slot 4.
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (null != AccountStore.load(gson, storageHelper, "GP_Account" + i)
                    && TextUtils.equals(AccountStore.load(gson, storageHelper, "GP_Account" + i).accName, accountNo)) {
                AccountStore.remove(storageHelper, "GP_Account" + i);
                break;
            }
        }
        // saveAccountInfo increments app.COUNTGP before saving, so the counter written here is the
        // index of the slot just used; initViews reloads it on the next launch.
        saveAccountInfo();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * Sets the security-mode views from the saved auth_code_gp value, or from the first option
     * when none is saved. With several options the picker button shows the label whose code
     * matches. Code 0 shows the captcha image with a plain numeric field, and any other code hides
     * the image and masks the field as a numeric password.
     */
    private void updateAuthCodeUi() {
        if (authTypeOptions.size() > 0) {
            int saveAuthCode = app.spUtils.getInt("auth_code_gp", -1);
            if (saveAuthCode == -1) // 首次没有数据就读取第一条.
                saveAuthCode = authTypeOptions.get(0).code;
            // The picker button stays visible here because a choice exists; with exactly one
            // option it is hidden only when that option is captcha mode.
            if (authTypeOptions.size() != 1) {
                for (int i = 0; i < authTypeOptions.size(); i++) {
                    if (authTypeOptions.get(i).code == saveAuthCode) {
                        authTypeBtn.setText(authTypeOptions.get(i).label);
                        break;
                    }
                }
                if (saveAuthCode == 0) { // 验证码
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authTypeBtn.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authTypeBtn.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            } else if (authTypeOptions.get(0).code == 0) {
                // Single option with code 0: captcha only, so there is nothing to pick and the
                // button is hidden.
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                authTypeBtn.setVisibility(View.GONE);
                authCodeIcon.setVisibility(View.VISIBLE);
                authCodeEdit.setHint("请输入验证码");
            } else {
                // Single non-captcha option: the button stays visible only as a label showing that
                // mode's name.
                authCodeIcon.setVisibility(View.GONE);
                authTypeBtn.setVisibility(View.VISIBLE);
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                authCodeEdit.setHint("请口令验证码");
                authCodeEdit.setText("");
                authTypeBtn.setText(authTypeOptions.get(0).label);
            }
            // safeType takes the saved or first code in both cases, and checkAuthCodeInput and
            // sendTradeLogin branch on it.
            safeType = saveAuthCode;
        }
    }

    /**
     * 保存营业部信息
     */
    private void saveBusinessCode() {
        // Saves the spinner position only when the branch row is in use, so an unneeded branch
        // never overwrites a stored choice.
        if (needBranch == 1) {
            app.spUtils.putInt("Busines_Code", selectedYybIndex);
        }
    }

    /**
     * 保存账户信息到本地
     */
    private void saveAccountInfo() {
        // Increments the shared counter first, so the new record lands in a slot above every slot
        // scanned in saveAccountRecord.
        app.COUNTGP++;
        Account account = new Account();
        account.accName = accountNo;// 用户
        account.accPwd = password;
        // Copies the shareholder code (gdzh) of every StockHolderInfo from the login reply into
        // the saved account's share list.
        Iterator localIterator = app.gpAccountInfo.gdzhList.iterator();
        // 加载可用的股东代码
        while (localIterator.hasNext()) {
            String code = ((AccountInfo.StockHolderInfo) localIterator.next()).gdzh;
            Shares s = new Shares();
            s.shaName = code;
            account.lst.add(s);
        }
        AccountStore.save(account, gson, storageHelper, "GP_Account" + app.COUNTGP);
    }

    /**
     * Stores the current local time as "yyyy-MM-dd HH:mm:ss" under login_time_gp after each
     * completed login.
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        String format2 = format.format(new Date());
        Logger.info("当前时间：" + format2);
        app.spUtils.putString("login_time_gp", "" + format2);
    }

    @Override
    public int getLayoutId() {
        // Sets app and miniFile before the layout is inflated; initViews and initData both read
        // them. When SmsSwitch/switch is 1 and no phone number is stored, it opens
        // AuthCodeActivity with request code 1, and onActivityResult closes the host activity if
        // that step is cancelled.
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
        // initBrokerInfo can call showBroker, which already runs initAccountTypes. The call below
        // then rebuilds the option tables again from the same tradeCfg.
        initBrokerInfo();
        initAccountTypes();//初始化账户类型，登录方式
        titleText.setText(R.string.ql_gp_trade_login);
        //加载账号
        String account = app.spUtils.getString("account_gp");
        // The stored full account is kept in zjzh, while the field shows only the masked form with
        // the cursor at its end.
        if (!TextUtils.isEmpty(account)) {
            zjzh = account;
            accountEdit.setText(AccountCrypto.mask(account));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        //验证码默认为不显示状态
        if (authCodeMode == 1) {
            // Captcha row shown only when authCodeMode is 1, and a first image is drawn at once so
            // authCode is set before any check.
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        //加载保存的分钟数
        String ProgressTime = app.spUtils.getString("ProgressTimeGP_progress");
        // A minutes value picked earlier in the popup overrides app.ProgressTimeGP; without one
        // the app's current value is shown.
        if (!TextUtils.isEmpty(ProgressTime)) {
            minuteText.setText(ProgressTime + "分钟");
            app.ProgressTimeGP = ProgressTime;
        } else {
            minuteText.setText(app.ProgressTimeGP + "分钟");
        }
        // 取交易地址
        List<String> addrList = app.spUtils.getStringList("addr_trade_gp");
        String selectAddr = app.spUtils.getString("select_addr_trade_gp");
        // When a server was picked before (select_addr_trade_gp), the login uses only the first
        // saved address containing it, as filterAddresses does.
        addrList = filterAddresses(addrList, selectAddr);
        this.addrList = addrList;
    }

    /**
     * Binds all views and listeners. It relies on getLayoutId having set miniFile, because
     * authCodeMode is read from it first. app.COUNTGP is loaded here so saveAccountRecord scans
     * all existing account slots.
     */
    @Override
    public void initViews() {
        //登录不需要Title
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        //验证码显示方式 0-不显示 1-显示
        authCodeMode = miniFile.getInt("LoginAuthCode", "authcode", 0);

        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        backText = (TextView) rootView.findViewById(R.id.tv_back);
        qsNameText = (TextView) rootView.findViewById(R.id.tv_qs);
        brokerIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        accountEdit = (EditText) rootView.findViewById(R.id.et_user);
        pwdEdit = (EditText) rootView.findViewById(R.id.et_pwd);
        accTypeText = (TextView) rootView.findViewById(R.id.tv_type);
        loginBtn = (Button) rootView.findViewById(R.id.btn_login_trade);
        minuteLayout = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        minuteText = (TextView) rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        TextView yybText = (TextView) rootView.findViewById(R.id.tv_yyb);
        yybLayout = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);
        yybIcon = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        userIcon = (ImageView) rootView.findViewById(R.id.iv_user);
        authCodeEdit = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeIcon = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        clearIcon = (TextView) rootView.findViewById(R.id.tv_clear);

        storageHelper = CacheStore.getInstance(getActivity());
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");

        authTypeBtn = (Button) rootView.findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(accountWatcher);
        bindClickListeners();
    }

    /**
     * Runs only when the login/qsdm setting in miniFile is 0. It restores the broker saved by
     * onEvent (brokers_code and brokers_name) through showBroker, or asks the user to pick one.
     * The account row opens the broker selector only while no broker is set or app.isTradeLogin is
     * false.
     */
    public void initBrokerInfo() {
        if (miniFile.getInt("login", "qsdm", -1) != 0)
            return;
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            showBroker(app.mBrokersInfo);
        } else {
            qsNameText.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        if (app.mBrokersInfo == null || !app.isTradeLogin)
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
    }

    /**
     * Routes every tappable view to onClick, which dispatches on the view id.
     */
    protected void bindClickListeners() {
        backText.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
        minuteLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authTypeBtn.setOnClickListener(this);
        clearIcon.setOnClickListener(this);
    }

    /**
     * 统计字符串中包含某个指定字符串的个数。
     *
     * @param str   指定字符串
     * @param reg   要统计的字符串
     */
    private int countOccurrences(String str, String reg) {
        // Index -2 marks the first pass; it is reset to -1 so the first search starts at 0. Each
        // later search starts one past the last hit, so overlaps count: "aaa" with "aa" gives 2,
        // and "a|b|c" with "|" gives 2.
        int index = -2;
        int count = 0;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = str.indexOf(reg, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * 修改密码
     */
    private void modifyPassword(String pwd, String newpwd, int type) {
        // Routes the reply to netHandler, where arg1 FN_MODIFY_PWD completes the login. The
        // request carries the account and trade password from the login reply plus the old and new
        // values; modfiyPwd passes type 4.
        app.mTradegpNet.setHandler(netHandler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        bean.pwd = pwd; //旧密码
        bean.newPwd = newpwd; //新密码
        bean.pwdType = type;
        app.mTradegpNet.modifyPassword(bean);
    }

    //营业部
    private class GpBusinessAdapter extends BaseAdapter {
        /**
         * A null yybList (no branch config loaded) gives an empty spinner rather than an error.
         */
        @Override
        public int getCount() {
            return yybList == null ? 0 : yybList.length;
        }

        @Override
        public Object getItem(int i) {
            // The item is its position; the branch text comes from yybList inside getView.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Reuses the row view through a ViewHolder stored as its tag, so findViewById runs
            // only when a row is first inflated.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, viewGroup, false);
                holder = new ViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Null entries come from empty depN values in initBusinessSpinner and show as blank
            // rows.
            if (yybList[i] == null) {
                holder.nameText.setText("");
                return convertView;
            }
            String[] dep = yybList[i].split(",");
            // Drawing the selected row is what records the chosen branch. Its code part (after the
            // comma) goes into app.yybCode, which sendTradeLogin sends as code_yyb. For
            // "name,123", yybCode becomes "123".
            if (i == yybSpinner.getSelectedItemPosition()) {
                selectedYybInfo = yybList[i];
                selectedYybIndex = i;
                app.yybCode = dep[1];
            }


            holder.nameText.setText("" + dep[0]);
            return convertView;
        }

        public final class ViewHolder {
            public TextView nameText;
        }
    }

    // 选择券商
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        // The broker chosen in QLSelectBrokersActivity comes back as a BrokersEvent handled by
        // onEvent.
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    // 选择交易服务器
    private void showAddressDialog() {
        // Lists the saved servers and tags the one app.mConnectAddress reports as current. Picking
        // one reconnects with a one-element list, so connectTrade tries only that server. It does
        // nothing when no server list is stored.
        final List<String> addrs = app.spUtils.getStringList("addr_trade_gp");
        String currentAddr = app.mConnectAddress.gpAddress;
        if (addrs == null || addrs.size() < 1) {
            return;
        }
        List<String> addrNames = new ArrayList<>();
        int index = 0;
        int selectIndex = 0;
        for (String addr : addrs) {
            String mixName = addr;
            // selectIndex defaults to 0, so when the current server is not in the list the first
            // entry is preselected.
            if (TextUtils.equals(addr, currentAddr)) {
                mixName += " (当前连接服务器)";
                selectIndex = index;
            }
            addrNames.add(mixName);
            ++index;
        }

        // Set before showing so showErrorDialog stays silent while the picker is up. Both onPick
        // and onDismiss clear it.
        addrDialogShowing = true;
        AddressPickerDialog dialog = new AddressPickerDialog(context);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(addrNames, selectIndex, new AddressPickerDialog.AddressPickListener() {
            @Override
            public void onPick(String address, int index) {
                List<String> mAddress = new ArrayList<>();
                mAddress.add(addrs.get(index));
                Logger.debug("address==选择==>" + mAddress.get(0));
                connectTrade(mAddress);
                addrDialogShowing = false;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                addrDialogShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * 展示修改口令的Dialog
     */
    private void showModifyPwdDialog() {
        // Forced command-password change, shown when loginType is "1". The dialog's option
        // callback passes the inflated view to modfiyPwd, which reads the three fields.
        final View contentView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setTitle("修改口令");
        dialog.setCustomView(contentView, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String option, int index) {
                modfiyPwd(contentView);
            }
        });
        dialog.show();
    }

    // 风险等级对照表
    private void showRiskTable() {
        // The fixed "5,确认|" button spec gives this table a single confirm button. Confirming goes
        // back to the risk-information dialog, so the user still has to answer it.
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "风险等级对照表");
        bundle.putString("data_url", getString(R.string.feng_xian_url));
        bundle.putString("dialog_button", "5,确认|");
        final RiskInfoDialog dialog = RiskInfoDialog.newInstance(bundle);
        dialog.setListener(new RiskInfoDialog.ConfirmListener() {
            @Override
            public void onConfirm(RiskInfoDialog.ConfirmResult data) {
                try {
                    showRiskInfoThenLogin();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getFragmentManager(), "");
    }

    // 风险提示信息
    private void showRiskInfoThenLogin() {
        // Shows the server's risk text with buttons built from MutualInfo, and acts on the code of
        // the button pressed. With no risk text it goes straight to checkLoginType.
        String mutualinfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(mutualinfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", mutualinfo);
            bundle.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            final RiskInfoDialog dialog = RiskInfoDialog.newInstance(bundle);
            String fourcerisk = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;

            dialog.setListener(new RiskInfoDialog.ConfirmListener() {
                @Override
                public void onConfirm(RiskInfoDialog.ConfirmResult data) {
                    // The captcha is renewed on every answer, so a retry after this dialog needs
                    // fresh input.
                    refreshAuthCode();
                    dialog.dismiss();

                    String mutual = app.gpAccountInfo.mBasicInfo.MutualBJ;
                    // 0,不同意
                    // 3,外链评测
                    // 4,内链评测
                    // 99，风险等级对照表
                    if ("0".equals(data.code)) {
                        // Refusal (0) reports the answer when MutualBJ is "1" but does not
                        // continue the login, so the activity stays open.
                        if ("1".equals(mutual)) {
                            sendSdxConfirm(data.code);
                        }
                    } else if ("1".equals(data.code) || "2".equals(data.code)) {
                        // Codes 1 and 2 continue to checkLoginType. The answer is first sent to
                        // the server only when MutualBJ is "1".
                        if ("1".equals(mutual)) {
                            sendSdxConfirm(data.code);
                            checkLoginType();
                        } else {
                            checkLoginType();
                        }
                    } else if ("3".equals(data.code) || "4".equals(data.code)) {
                        // Codes 3 and 4 open an evaluation. A QQBIniURL starting with "http" goes
                        // to a browser through ACTION_VIEW; any other non-empty value opens
                        // RiskCheckActivity with from_where 2. Neither path calls checkLoginType.
                        String QQBURL = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(QQBURL)) {
                            boolean isValidUrl = QQBURL.toLowerCase().startsWith("http")
                                    || QQBURL.toLowerCase().startsWith("https");
                            if (isValidUrl) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(QQBURL);
                                intent.setData(content_url);
                                startActivity(intent);
                            } else {
                                try {
                                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("from_where", 2);
                                    intent.putExtras(bundle);
                                    getActivity().startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if ("99".equals(data.code)) {
                        showRiskTable();
                    } else if ("8".equals(data.code)) {
                        // Code 8 asks the server for the evaluation state. The reply reaches
                        // handleMessage with GROUP_EVALUATION/FN_EVALUATION and opens
                        // showEvaluationDialog.
                        TradeBaseBean bean = new TradeBaseBean();
                        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
                        bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
                        app.mTradegpNet.queryEvaluation(bean);
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            checkLoginType();
        }

    }

    // 校验验证码输入
    private boolean checkAuthCodeInput() {
        // Checks only in captcha mode (safeType 0) with the captcha row shown (authCodeMode 1).
        // Every other combination passes, leaving the typed value, if any, to the server.
        if (safeType != 0) {
            return true;
        }
        String code = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {
            if (code.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            }
            // The comparison is exact and case-sensitive. On a mismatch a new image is drawn, so
            // the old answer no longer works.
            if (!authCode.equals(code)) {
                showMessage("验证码不正确!");
                refreshAuthCode();
                return false;
            }
            return true;
        }

        return true;
    }

    /**
     * Validates the modify-password dialog: every field must be non-empty after trimming, and the
     * new value must equal the confirmation. Each failure shows a toast and leaves the dialog
     * input in place.
     */
    public void modfiyPwd(View contentView) {
        EditText editText1 = (EditText) contentView.findViewById(R.id.et_pwd);
        EditText editText2 = (EditText) contentView.findViewById(R.id.et_newPwd);
        EditText editText = (EditText) contentView.findViewById(R.id.et_confirmPwd);
        String temp1 = editText1.getText().toString().trim();
        if (TextUtils.isEmpty(temp1)) {
            showToast("请输入原密码");
            return;
        }
        String temp2 = editText2.getText().toString().trim();
        if (TextUtils.isEmpty(temp2)) {
            showToast("请输入新密码");
            return;
        }
        String temp3 = editText.getText().toString().trim();
        if (TextUtils.isEmpty(temp3)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(temp2, temp3)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }

        // commandPwd is set before sending, so the FN_MODIFY_PWD reply can store the new value in
        // gpAccountInfo.
        commandPwd = temp2;
        modifyPassword(temp1, temp2, 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        // Request 1 is the phone-verification screen opened in getLayoutId; cancelling it closes
        // the whole activity, so login cannot go on without that step.
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == AccountManageActivity.RESULT_ACCOUNT) { // 保存账号返回，自动填充当前用户账号
            // Result from the account list (request 2): keeps the full number in zjzh and shows
            // the masked form, as initData does.
            zjzh = data.getStringExtra("account_gp_zjzh");
            accountEdit.setText(AccountCrypto.mask(data.getStringExtra("account_gp_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    /**
     * Dispatches taps by view id. The login button runs the checks in order (network, account,
     * password, captcha) and stops at the first failure before anything is sent.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login_trade) {
            String user = accountEdit.getText().toString().trim();
            password = pwdEdit.getText().toString().trim();
            // The network check comes first, so an offline tap never reaches the other checks.
            if (!DeviceUtils.isNetworkConnected(context)) {
                showMessage("请检查网络是否连接!");
                return;
            }

            if (TextUtils.isEmpty(user)) {
                showToast("输入账户不能为空！");
                return;
            } else {
                // The field may hold the masked text, so it is unmasked with zjzh to get the real
                // account number.
                accountNo = AccountCrypto.unmask(user, zjzh);
            }

            if (TextUtils.isEmpty(password)) {
                showToast("输入密码不能为空！");
                return;
            }

            if (!checkAuthCodeInput()) {
                return;
            }
            // Request code 122 matches onRequestPermissionsResult, which connects whether or not
            // the permission is granted. Only when it is already granted are the identifiers read
            // and the connection made here.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceUtils.getImei(getActivity());
                app.IMSI = DeviceUtils.getImsi(getActivity());
                app.ICCID = DeviceUtils.getIccid(getActivity());
                app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                connectTrade(addrList);
            }
        } else if (id == R.id.layout_logingp_on) {
            // The minutes picker stores its choice under ProgressTimeGP_progress and in
            // app.ProgressTimeGP, which initData restores on the next launch.
            popup = new ProgressPopup(getActivity(), 1);
            popup.setAnimationStyle(R.style.PopupAnimation);
            if (popup.isShowing()) {
                popup.dismiss();
            } else {
                popup.showAtLocation(minuteLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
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
        } else if (id == R.id.iv_yyb2) {
            // The arrow icon opens the same branch spinner as tapping the spinner itself.
            yybSpinner.performClick();
        } else if (id == R.id.iv_user) {
            // Request code 2; the chosen account returns in onActivityResult as RESULT_ACCOUNT.
            Intent i = new Intent(getActivity(), AccountManageActivity.class);
            i.putExtra("from_which_page_account", 14);
            startActivityForResult(i, 2);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            // With one or no option there is nothing to choose, so the pickers open only for two
            // or more entries.
            if (accTypeOptions.size() <= 1)
                return;
            showAccTypePicker(accTypeOptions);
        } else if (id == R.id.bt_check) {
            if (authTypeOptions.size() <= 1)
                return;
            showAuthTypePicker(authTypeOptions);
        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    /**
     * Receives the broker picked in QLSelectBrokersActivity on the main thread. It updates the
     * screen and address list through showBroker and saves the code and name that initBrokerInfo
     * reads on the next launch. A null broker is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokers = event.getBrokers();
        if (brokers == null) {
            return;
        }
        showBroker(brokers);

        app.spUtils.putInt("brokers_code", brokers.qsdm);
        app.spUtils.putString("brokers_name", brokers.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // When permission is granted the real device identifiers are read; when it is
                // refused fixed placeholder values are used. Either way the login goes on with the
                // same address list.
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
        }
    }


    // 连接交易服务器
    private void connectTrade(List<String> addrList) {
        // Creates the trade connection for the given address list and sends progress and results
        // to netHandler. A fresh connection starts with connect; an open one sends the version
        // packet at once. Either way the version reply in handleMessage triggers startLogin.
        showProgress("登录中，请稍侯...");
        app.initGpTradeNet(addrList);
        // initGpTradeNet leaves mTradegpNet null when it cannot build a connection, for example
        // from an empty list, so the progress is closed and nothing is sent.
        if (app.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissProgress();
            return;
        }
        app.mTradegpNet.setHandler(netHandler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradegpNet.isConnected());
        if (!app.mTradegpNet.isConnected()) {
            app.mTradegpNet.connect();
        } else {
            app.mTradegpNet.sendVersion(Packet.VERSION, 5);
        }
    }

    //动态测评弹框
    private void showEvaluationDialog(String Compwdforcmodiflag) {
        // Shows the dynamic evaluation text with confirm (0) and cancel (1). Only confirm tells
        // the server and continues to checkLoginType; cancel just closes, leaving the login
        // unfinished.
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "动态测评");
        bundle.putString("dialog_content", Compwdforcmodiflag);
        bundle.putString("dialog_button", "0,确认|1,取消");
        final RiskInfoDialog dialog = RiskInfoDialog.newInstance(bundle);
        dialog.setListener(new RiskInfoDialog.ConfirmListener() {
            @Override
            public void onConfirm(RiskInfoDialog.ConfirmResult data) {
                try {
                    if ("0".equals(data.code)) {
                        TradeBaseBean bean = new TradeBaseBean();
                        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
                        bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
                        app.mTradegpNet.confirmEvaluation(bean);
                        checkLoginType();
                    }
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getFragmentManager(), "");
    }

    // 同意或者不同意风险提示信息
    private void sendSdxConfirm(String mutualValue) {
        // Sends the risk-disclosure answer code with the account and trade password from the login
        // reply. netHandler is set again so any reply comes back here.
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = mutualValue;
        app.mTradegpNet.sendMutualValue(sdxInfo);
    }

    /**
     * Shows one error dialog at a time, replacing any open one. Its OK button opens the server
     * picker so the user can retry on another server. It does nothing while the picker is already
     * open, and display errors are only logged.
     */
    private void showErrorDialog(String string) {
        if (addrDialogShowing) {
            return;
        }
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(context, string, "提示", null, true);
            errorDialog.setonClick(new IClickCallBack() {

                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressDialog();
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            Logger.info(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Saves the account (account_gp, the GP_Account slot, the login time and the branch choice),
     * then posts a sticky LoginEvent(2, 3) so subscribers that register later still get it, and
     * closes the host activity.
     */
    private void finishLogin() {
        app.spUtils.putString("account_gp", accountNo);
        // 保存账号信息
        saveAccountRecord();
        // 保存登陆时间
        saveLoginTime();
        saveBusinessCode();
        EventBus.getDefault().postSticky(new LoginEvent(2, 3));
        getActivity().finish();
    }

    /**
     * Handles network results by what value. 100 moves the login forward by arg1/arg2, 107 and 205
     * report connection failures, and 102 reports a server message. Every failure path redraws the
     * captcha so the next try needs fresh input.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // The version reply means the connection is ready. Password and command password
                // are read again from the fields here because the user could edit them while
                // connecting.
                if (msg.arg2 == Packet.GROUP && msg.arg1 == Packet.FN_VERSION) {
                    password = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    startLogin(accountNo, password, accType);
                } else if (msg.arg1 == 1) {
                    dismissProgress();
                    // Copies the chosen modes and secrets into gpAccountInfo so later trade
                    // requests (risk answers, password change, evaluation) can reuse them.
                    app.gpAccountInfo.mBasicInfo.safeType = safeType;
                    app.gpAccountInfo.mBasicInfo.accountType = accType;
                    app.gpAccountInfo.mBasicInfo.PassWord = password;
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    String USER_PASSWORD = "ACCOUNT" + accountNo;
                    app.spUtils.putString(USER_PASSWORD, password);
                    // With gpSdxEnable, an AccountHint is shown first and the risk dialog opens
                    // after it is confirmed. Without gpSdxEnable the risk steps are skipped and
                    // checkLoginType runs directly.
                    if (app.gpSdxEnable) {
                        String accountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final RiskInfoDialog dialog = RiskInfoDialog.newInstance(bundle);
                            dialog.setListener(new RiskInfoDialog.ConfirmListener() {
                                @Override
                                public void onConfirm(RiskInfoDialog.ConfirmResult data) {
                                    dialog.dismiss();
                                    showRiskInfoThenLogin();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfoThenLogin();
                        }
                    } else {
                        checkLoginType();
                    }
                } else if (msg.arg1 == Packet.FN_MODIFY_PWD) {
                    // The password change finishes the forced-change path from checkLoginType, so
                    // the login completes here.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isGpLogin = true;
                    finishLogin();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                } else if (msg.arg2 == Packet.GROUP_EVALUATION && msg.arg1 == Packet.FN_EVALUATION && msg.obj instanceof TradeResponse) {
                    showEvaluationDialog(app.gpAccountInfo.mBasicInfo.Compwdforcmodiflag);
                }
                break;
            // Clears isGpLogin so the stock login does not count as done. arg1 1 offers the server
            // picker, and other cases show the message text when the reply carries one.
            case 107:
                app.isGpLogin = false;
                dismissProgress();
                switch (msg.arg1) {
                    case 1:
                        showErrorDialog("连接交易服务器失败!");
                        break;
                    default:
                        if (msg.obj instanceof String)
                            showToast((String) msg.obj);
                        break;
                }
                refreshAuthCode();
                break;

            case 102:
                if (msg.obj instanceof String) {
                    String msgStr = (String) msg.obj;
                    int qsdm = app.getMIniFile().getInt("login", "qsdm", 0);
                    // For qsdm 34 only, a machine-binding message makes the login retry at once
                    // with safeType 1. Progress stays up because a new request is being sent.
                    if (qsdm == 34 && msgStr.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        safeType = 1;
                        startLogin(accountNo, password, accType);
                        return;
                    }

                    dismissProgress();
                    // Connection failures reported as text also get the error dialog, so the user
                    // can choose another server.
                    if (msgStr.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // Plain messages are not shown over an open error dialog.
                    if (null == errorDialog || !errorDialog.isShowing()) {
                        showMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;

            case 205:
                dismissProgress();
                // Shows the server dialog only when the device is online; otherwise the cause is
                // local, so a toast asks the user to check the network.
                if (DeviceUtils.isNetworkConnected(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;

        }
    }

    // 安全类型
    private void showAuthTypePicker(final SparseArray<TypeOption> options) {
        // Preselects the option whose code equals safeType, or the first one when none matches. A
        // choice saves auth_code_gp, switches the captcha views the same way updateAuthCodeUi
        // does, and draws a new captcha when captcha mode (0) is chosen.
        String i[] = new String[options.size()];
        int defIndex = 0;
        for (int j = 0; j < options.size(); j++) {
            if (options.get(j).code == safeType) {
                defIndex = j;
            }
            i[j] = options.get(j).label;
        }
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(i, defIndex, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String option, int index) {
                app.spUtils.putInt("auth_code_gp", options.get(index).code);
                safeType = options.get(index).code;
                if (options.get(index).code == 0) {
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
                authTypeBtn.setText(option);
            }
        });
        dialog.show();
    }

    // 账号类型
    private void showAccTypePicker(final SparseArray<TypeOption> options) {
        // Same picker pattern for account types: it preselects accType, saves account_type_gp and
        // sets the label, with code 7 shown as customer number.
        String i[] = new String[options.size()];
        int defIndex = 0;
        for (int j = 0; j < options.size(); j++) {
            if (options.get(j).code == accType) {
                defIndex = j;
            }
            i[j] = options.get(j).label;
        }
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(i, defIndex, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String option, int index) {
                app.spUtils.putInt("account_type_gp", options.get(index).code);
                accType = options.get(index).code;
                if (options.get(index).code == 7) {
                    accTypeText.setText("账户类型(客户号)");
                } else {
                    accTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * The MAC address and the typed safe password are read before the task starts, so views are
     * touched only on the calling thread. The IP lookup and the send run inside the task passed to
     * AsyncRunner.execute.
     */
    public void startLogin(final String account, final String tradePwd, final int type) {
        loginMac = DeviceUtils.getMacAddress(getActivity());
        loginSafePwd = authCodeEdit.getText().toString().trim();
        AsyncRunner.execute(new AsyncRunner.TaskCallback() {
            @Override
            public void run() {
                String user_ip = DeviceUtils.getIpAddress();
                sendTradeLogin(account, tradePwd, type, user_ip);
            }
        });
    }


    /**
     * Builds the login request from the form, the device identifiers set in onClick or
     * onRequestPermissionsResult, app.yybCode from the spinner adapter and app.fileVersion from
     * initAccountTypes. The reply comes back to netHandler.
     */
    private void sendTradeLogin(String account, String tradePwd, int type, String user_ip) {
        app.mTradegpNet.setHandler(netHandler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = type;
        bean.att = 0;
        bean.market = 0;
        bean.account = account;
        bean.tradePwd = tradePwd;
        bean.phone = app.spUtils.getString("phone");
        bean.ip = user_ip;
        bean.mac = loginMac;
        bean.imei = app.IMEI;
        bean.imsi = app.IMSI;
        bean.iccid = app.ICCID;
        bean.lineNumber = app.LINENUMBER;
        bean.version = "V5.6.0.50(20201203)";
        bean.code_yyb = app.yybCode;
        // phoneOs is the model and the OS release joined by a comma.
        String str1 = Build.MODEL; // 手机型号
        String str2 = Build.VERSION.RELEASE; // 手机系统版本
        bean.phoneOs = str1 + "," + str2;
        // Only mode 4 sends the typed value as safePwd; every other mode sends an empty string.
        if (safeType == 4) {
            bean.safeType = safeType;
            bean.safePwd = loginSafePwd;
        } else {
            bean.safeType = safeType;
            bean.safePwd = "";
        }
        bean.fileVersion = app.fileVersion;
        app.mTradegpNet.login(bean, 5);
        String tradeInfo = new Gson().toJson(bean);
        app.spUtils.putString("gplogin_info", tradeInfo);
    }

    // 显示券商信息并读取其交易地址
    private void showBroker(BrokersInfo info) {
        // Shows the broker's name and icon, collects its trade servers, and reloads that broker's
        // trade config and login options. The icon is the mipmap named appicon_ plus the broker
        // code; getIdentifier returns 0 when it is absent, so the default icon is used.
        qsNameText.setText(info.qsName);

        app.mBrokersInfo = info;
        int imgId;

        String iconName = "appicon_" + info.qsdm;
        imgId = getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        brokerIcon.setImageResource(imgId);
        // 地址信息
        Set<String> tempAddrs = new HashSet<>();
        //取已保存的地址列表
        String serverAddrList = app.spUtils.getString("addr_list");
        // Servers come from two sources: the saved addr_list string and the bundled brokers.cfg.
        // Both use keys addr1..addrN, and N is the count of '|' characters in the string.
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // The loop stops at the first missing key, so a gap in the numbering hides every later
            // entry.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String s = StringUtils.getValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(s))
                    break;
                // Keeps entries that contain the broker name and not 期权, storing only the text
                // before the first '|'. For "host:port|NameX" with qsName "NameX", "host:port" is
                // added.
                if (!s.contains(info.qsName) || s.contains("期权")) {
                    continue;
                } else {
                    Logger.debug(TAG, "serveraddr:" + s);
                    tempAddrs.add(s.split("\\|")[0]);
                }
            }
        }
        //取本地
        IniFile addrFile = new IniFile();
        addrFile.load(addrFile.readFile(context, "brokers.cfg"));
        String addrList = addrFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String s = StringUtils.getValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(s))
                break;
            if (!s.contains(info.qsName) || s.contains("期权")) {
                continue;
            } else {
                Logger.debug(TAG, "localaddr:" + s);
                tempAddrs.add(s.split("\\|")[0]);
            }
        }
        //地址转成List
        List<String> addrNames = new ArrayList<>();
        // The HashSet removes duplicates found in both sources, so the list order follows the set,
        // not the config order.
        addrNames.addAll(tempAddrs);
        for (String s : addrNames) {
            Logger.debug(TAG, "Final addr--->" + s);
        }
        // Saved under addr_trade_gp for the server picker and initData, and kept in addrList for
        // the next login tap.
        app.spUtils.putList(addrNames, "addr_trade_gp");
        this.addrList = addrNames;
        Logger.debug(TAG, "读取配置文件:" + "trade_server" + info.qsdm + ".ini");
        //重置下配置文件
        app.resetConfigurationFile();
        // The configuration is reset before reloading, so the account types, security modes and
        // branch list rebuilt below match the new broker.
        tradeCfg = app.getTradeCfg();
        initAccountTypes();
    }

    /**
     * Narrows the list to the first entry containing addr. An empty addr or no match returns the
     * given list unchanged. For example, ["a:1", "b:2"] with "b" gives ["b:2"], and with "c" it
     * gives the original list.
     */
    private List<String> filterAddresses(List<String> addrList, String addr) {
        List<String> addrs = new ArrayList<>();
        if (!TextUtils.isEmpty(addr)) {
            // 只取第一个匹配的地址
            for (String address : addrList) {
                if (address.contains(addr)) {
                    addrs.add(address);
                    break;
                }
            }
        }
        if (addrs.size() == 0) {
            return addrList;
        }
        return addrs;
    }

    //营业部选择
    private void initBusinessSpinner() {
        // Shows the branch row only when the trade config's branch setting is exactly "yes".
        // yybList is then rebuilt from the DepAccount count and entries dep1..depN, and the
        // adapter is attached with the saved position selected.
        if (tradeCfg == null)
            tradeCfg = app.getTradeCfg();
        String yybNeed = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(yybNeed, "yes")) {
            needBranch = 1;
        } else {
            needBranch = -1;
        }
        if (needBranch == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            tradeZtIni = app.getTradZtMIniFile();
            int count = tradeZtIni.getInt("trade_zhongtai", "DepAccount", 0);
            // The array is sized by DepAccount, so a missing or zero count gives an empty spinner.
            yybList = new String[count];
            // The key is built with a pre-increment, so keys run dep1..depN while the array is
            // filled at i - 1, starting at 0.
            for (int i = 0; i < count; ) {
                String key = "dep" + (++i);
                String val = tradeZtIni.getString("trade_zhongtai", key, "");
                if (val.length() > 0) {
                    String depName = StringUtils.getField(val, 1, ',');
                    // Only the name (field 1) and code (field 3) are kept, joined as "name,code",
                    // which is the format GpBusinessAdapter splits on.
                    int depCode = StringUtils.getIntField(val, 3, ',');
                    yybList[i - 1] = depName + "," + depCode;
                }
            }
            yybAdapter = new GpBusinessAdapter();
            yybSpinner.setAdapter(yybAdapter);
            // Selecting the saved position makes the adapter draw that row as selected, which sets
            // app.yybCode before any login request.
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }
}
