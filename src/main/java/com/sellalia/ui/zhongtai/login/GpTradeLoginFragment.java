/*
 * Drives the stock trading login screen: it builds account-type, security-method and yyb choices
 * from ini and preference data, checks the typed input and a locally drawn captcha, then connects
 * through app.mTradegpNet and sends a TradeLoginBean. Network replies come back through
 * handleMessage, which sends the login once arg1 0 arrives and, on arg1 1 acceptance, runs hint
 * and risk dialogs, the question/answer/paper fetch chain, or a password-change dialog before
 * onLoginSuccess stores the account, starts the heartbeat, posts a LoginEvent and finishes the
 * activity. The fields accountNo, password, accountType, authCodeType, protocolIndex and
 * serverAddrList carry state between these callbacks, and yybItems is static, so it is shared by
 * every instance. getLayoutId must run before initViews, and initViews before initData, because
 * each reads fields the previous one sets (app and miniFile, then the views and authCodeMode).
 */
package com.sellalia.ui.zhongtai.login;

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
 * Implements View.OnClickListener so a single onClick switch serves every view registered with
 * this; handleMessage is overridden to receive the replies of app.mTradegpNet, whose handler is
 * reset to netHandler before each request.
 */
public class GpTradeLoginFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = TradeLoginFragment.class.getSimpleName();

    /**
     * One parsed entry of a '|'-separated config list: label is what the choosers display, type is
     * the code persisted in preferences and sent to the server. Both accountTypes and
     * authCodeTypes hold these.
     */
    private class AccountOption {
        public String label = "";
        public int type;
    }

    /**
     * Spinner adapter over the static yybItems array, where each entry is "name,code". Only the
     * name part is drawn, and getItem returns the position itself, so selection code reads
     * yybItems directly.
     */
    private class YybSpinnerAdapter extends BaseAdapter {

        public final class ViewHolder {
            public TextView textView;
        }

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
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A null slot (an empty dep entry in the config) is drawn as empty text; splitting ""
            // still yields one element, and entries built as name + "," + code always have index
            // 0, so array_yyb[0] exists.
            String[] array_yyb = (yybItems[position] == null ? "" : yybItems[position]).split(",");
            holder.textView.setText(array_yyb[0] + "");
            return convertView;
        }
    }

    /**
     * Shows the clear button only while the account field has text; clicking it empties the field,
     * which hides the button again through this watcher.
     */
    TextWatcher accountTextWatcher = new TextWatcher() {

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
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Bound to rl_account in initBrokers only while no broker is set or no trade login is active;
     * a broker chosen later is applied by onEvent when a BrokersEvent is posted.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {// 切换券商
            if (v.getId() == R.id.rl_account) {
                Intent intent = new Intent(context, QLSelectBrokersActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Real account number; the input only shows AccountCrypto.mask of it, so onClick passes this
     * value to AccountCrypto.unmask together with the displayed text to get the account that is
     * sent.
     */
    private String zjzhAccount; // 上次保存的资金账号

    private TextView titleView, backView; // 标题布局控件
    private TextView brokerNameView; // 券商名称
    private ImageView brokerIcon; // 券商图标
    private EditText accountInput; // 账号
    private EditText passwordInput; // 密码
    private TextView accountTypeView; // 账户类型
    private Button loginButton; // 登录
    private LinearLayout loginLayout; // 交易超时时间选择
    private TextView minuteView; // 用户选择的交易超时时间
    private ImageView userIcon; // 用户头像

    /**
     * Static, so it outlives a fragment instance and is replaced each time initBusinessSpinner
     * runs with yyb enabled; slots stay null where the dep entry in the config was empty.
     */
    private static String[] yybItems = null;
    private ImageView yybIcon;

    ProgressPopup timePopup;

    public Gson gson = new Gson();
    public CacheStore localStore;

    private String accountNo; // 账户账号
    private String password; // 账户密码

    private EditText authCodeInput; // 验证码
    private ImageView authCodeIcon; // 验证码图片

    private YybSpinnerAdapter yybAdapter = null;
    /**
     * 1 when the trade config answers "yes" for yyb selection, otherwise -1; saveBusinessCode
     * persists the spinner position only when it is 1.
     */
    private int businessState = -1;
    private String selectedYyb = "";
    private int selectedYybIndex = -1;
    /**
     * Read from the LoginAuthCode section in initViews; 1 shows the captcha layout in initData and
     * makes checkAuthCode compare the typed code.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    private RelativeLayout yybLayout;
    private Spinner yybSpinner;
    /**
     * Text of the captcha currently drawn on authCodeIcon; refreshAuthCode replaces it, and
     * checkAuthCode compares the typed value against it.
     */
    private String authCodeValue;// 验证码

    private TextView clearView; // 清空
    private QlMobileApp app;
    private IniFile tradeCfg = null;
    private List<String> serverAddrList;
    private DialogUtils messageDialog;
    /**
     * True while the server picker is open, so showErrorDialog does not stack a new error dialog
     * over it; cleared again by loginTrade and by a pick.
     */
    private boolean addressDialogShowing;
    /**
     * Single character cut from QQBIniURL in checkRiskInfo; each of the three risk requests and
     * the RiskCheckActivity extras use the same value.
     */
    private String protocolIndex;

    /**
     * Both arrays are keyed 0..n-1 by list position, so get(i) in the loops below is lookup by
     * index, not by type code.
     */
    private SparseArray<AccountOption> accountTypes = new SparseArray<>();
    private SparseArray<AccountOption> authCodeTypes = new SparseArray<>();
    private int accountType;
    /**
     * 0 selects the local captcha (checkAuthCode only validates in that case), 4 sends the typed
     * text as safePwd in doTradeLogin, and the reply handler forces 1 for a retry on broker 34.
     */
    private int authCodeType;
    private String loginMac;
    private String loginSafePwd;
    /**
     * Holds the command password: the authCodeInput text when a login is sent, or the new password
     * during a change, later written to mBasicInfo.CommandPassWord.
     */
    private String commandPassword;
    private Button checkButton;
    private RelativeLayout authCodeLayout;

    /**
     * Filled by the FN_RISK_QUESTIONS reply, given answer options by FN_RISK_ANSWERS and handed to
     * RiskCheckActivity as a Serializable after FN_RISK_PAPER.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>(); // 存放风险问题

    protected IniFile ztIniFile; // 中泰配置文件

    /**
     * Runs before the views exist, so it also sets app and miniFile for initViews. With SmsSwitch
     * 1 and no saved phone it starts AuthCodeActivity with request code 1, and onActivityResult
     * finishes the host activity if that returns result 0.
     */
    @Override
    public int getLayoutId() {
        app = super.app;
        miniFile = app.getMIniFile();
        if (miniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {// 电话号码为空时先验证短信验证码
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void initData() {
        // initBrokers may call showBrokerInfo, which rebuilds the server list and already runs
        // initAccountTypes once; the second call here reads the same tradeCfg and sets the same
        // labels.
        initBrokers();
        initAccountTypes();
        titleView.setText(R.string.ql_gp_trade_login); // 初始化标题布局
        String account = app.spUtils.getString("account_gp"); // 获取上一次登录的账户账号
        if (!TextUtils.isEmpty(account)) {
            zjzhAccount = account;
            // Only the masked form is shown; zjzhAccount keeps the real number, and the cursor is
            // placed after the last character.
            accountInput.setText(AccountCrypto.mask(account));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // A saved timeout overrides app.ProgressTimeGP, e.g. a stored "15" shows "15分钟" and sets
        // ProgressTimeGP to "15"; otherwise the app's current value is shown unchanged.
        String progressTime = app.spUtils.getString("ProgressTimeGP_progress"); // 获取历史超时时间
        if (!TextUtils.isEmpty(progressTime)) {
            minuteView.setText(progressTime + "分钟");
            app.ProgressTimeGP = progressTime;
        } else {
            minuteView.setText(app.ProgressTimeGP + "分钟");
        }
        List<String> addrs = app.spUtils.getStringList("addr_trade_gp");
        // Narrows the saved addresses to the one containing the select_addr_trade_gp tag, or keeps
        // the whole list when there is no tag or no match.
        serverAddrList = filterServerAddrs(addrs, app.spUtils.getString("select_addr_trade_gp"));
    }

    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);  // 隐藏掉公用的标题
        // Read here, not in initData, because initData decides the captcha layout visibility from
        // it and runs after this method.
        authCodeMode = miniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        backView = (TextView) rootView.findViewById(R.id.tv_back);
        brokerNameView = (TextView) rootView.findViewById(R.id.tv_qs);
        brokerIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        accountInput = (EditText) rootView.findViewById(R.id.et_user);
        passwordInput = (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeView = (TextView) rootView.findViewById(R.id.tv_type);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
        loginLayout = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        minuteView = (TextView) rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        TextView tvYyb = (TextView)rootView.findViewById(R.id.tv_yyb);
        yybLayout = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);
        yybIcon = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        userIcon = (ImageView) rootView.findViewById(R.id.iv_user);
        authCodeInput = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeIcon = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        clearView = (TextView) rootView.findViewById(R.id.tv_clear);
        localStore = CacheStore.getInstance(getActivity());
        // COUNTGP is the highest GP_Account slot number used so far; updateSavedAccounts scans
        // slots up to it and createGpAccount writes the next one.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");

        checkButton = (Button) rootView.findViewById(R.id.bt_check);
        accountInput.addTextChangedListener(accountTextWatcher);
        bindClickListeners();
    }

    /**
     * Every listener registered here is this fragment, so all these views end up in the onClick
     * switch; rl_account gets a separate listener in initBrokers.
     */
    protected void bindClickListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    // 获取券商名称图标  券商类型切换
    public void initBrokers() {
        // Returns unless the login/qsdm ini value is exactly 0; a missing key reads as -1 and also
        // returns, leaving broker name, icon and server list untouched.
        if (miniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        // A non-zero saved brokers_code rebuilds app.mBrokersInfo from preferences and applies it,
        // which also rebuilds addr_trade_gp and reloads the trade config.
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            showBrokerInfo(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // Broker switching stays disabled while a broker is known and a trade login is active.
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() { // 交易账户 保存登录的时间
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sDateFormat.format(new Date());
        Logger.info("当前时间：" + date);
        app.spUtils.putString("login_time_gp" , date + "");
    }

    /**
     * Any authCodeType other than 0 passes at once because those methods are sent to the server.
     * With type 0 and authCodeMode 1, empty input fails, and a mismatch under exact,
     * case-sensitive equals fails and draws a new captcha, so each wrong guess costs the current
     * code.
     */
    private boolean checkAuthCode() { // 校验验证码
        if (authCodeType != 0) {
            return true;
        }
        String authCodeInputValue = authCodeInput.getText().toString().trim();//输入的验证码
        if (authCodeMode == 1) {
            if (authCodeInputValue.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            } else if (!authCodeValue.equals(authCodeInputValue)) {
                showMessage("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:// 交易账户 登录按钮点击事件
                // Steps run in order: network check, non-empty account, unmask, non-empty
                // password, captcha check, then the permission gate; each failure returns before
                // any connection is made.
                accountNo = accountInput.getText().toString().trim();
                password = passwordInput.getText().toString().trim();
                // 交易账号密码校验
                String account = accountInput.getText().toString().trim();
                String password = passwordInput.getText().toString().trim();
                if (!DeviceUtils.isNetworkConnected(context)) {
                    showMessage("请检查网络是否连接!");
                    return;
                }
                // 判断用户的输入是否合法
                if (TextUtils.isEmpty(account)) {
                    showToast("输入账户不能为空！");
                    return;
                }

                // The displayed text may be the masked form of zjzhAccount; unmask receives both,
                // and its result is what accountNo holds for the login and later for storage.
                accountNo = AccountCrypto.unmask(account, zjzhAccount);

                if (TextUtils.isEmpty(password)) {
                    showToast("输入密码不能为空！");
                    return;
                }

                if(!checkAuthCode()){
                    return;
                }

                // Without READ_PHONE_STATE the login is deferred: request code 122 is answered in
                // onRequestPermissionsResult, which calls loginTrade whether or not the permission
                // is granted.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    Logger.verbose(TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    Logger.verbose(TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    app.ICCID = DeviceUtils.getIccid(getActivity());
                    app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                    loginTrade(serverAddrList);
                }

                break;

            case R.id.layout_logingp_on:
                timePopup = new ProgressPopup(getActivity(), 1);
                // 设置动画
                timePopup.setAnimationStyle(R.style.PopupAnimation);
                if (timePopup.isShowing()) {
                    timePopup.dismiss();
                } else {
                    timePopup.showAtLocation(loginLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    timePopup.isShowing();
                    // 用户选择交易超时时间
                    timePopup.setMinuteSelectListener(new ProgressPopup.MinuteSelectListener() {
                        @Override
                        public void onMinuteSelected(String minute) {
                            minuteView.setText(minute + "分钟");
                            app.spUtils.putString("ProgressTimeGP_progress", minute);
                            app.ProgressTimeGP = minute;
                        }
                    });
                }

                break;
            case R.id.iv_yyb2:
                // The arrow icon just opens the spinner's own dropdown.
                yybSpinner.performClick();
                break;

            case R.id.iv_user: // 交易账户 跳转到用户管理页
                // Request code 2; a picked account comes back with result RESULT_ACCOUNT and the
                // real number in the account_gp_zjzh extra.
                Intent intent = new Intent(getActivity(), AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);
                startActivityForResult(intent, 2);
                break;

            case R.id.iv_authCode: // 交易账户 刷新验证码
                refreshAuthCode();
                break;

            case R.id.iv_accType: // 账户类型 切换（客户账号/资金账号 ）
                // With one option or none there is nothing to switch, so no chooser is shown; the
                // same rule applies to the security-method button below.
                if (accountTypes.size() <= 1)
                    return;
                showAccountTypeChooser(accountTypes);//账户类型切换
                break;

            case R.id.bt_check:
                if (authCodeTypes.size() <= 1)
                    return;
                showAuthCodeChooser(authCodeTypes);
                break;
            case R.id.tv_clear:// 清除账号
                accountInput.setText("");
                break;
            default:
                break;
        }
    }

    // 文件配置中加载账号类型  显示账户类型
    private void initAccountTypes() {
        // Lazily takes the config from the app; showBrokerInfo reloads tradeCfg first, so a broker
        // change is picked up here.
        if (tradeCfg == null)
            tradeCfg = app.getTradeCfg();
        String strAccountTypes = tradeCfg.getString("login", "账号类型", "");
        String strAuthCodeTypes = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");

        // An empty config value still splits into one entry [""], so accountTypes always has key 0
        // and the fallback get(0) below is never null.
        String[] items = strAccountTypes.split("\\|");
        accountTypes.clear();
        if (items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                AccountOption item = new AccountOption();
                item.label = StringUtils.getField(items[i], 1, ',');
                item.type = StringUtils.getIntField(items[i], 2, ',');
                StringUtils.getIntField(items[i], 3, ',');
                accountTypes.put(i, item);
            }
        }

        // The saved account_type_gp wins; -1 falls back to the type of the first option. Type 7 is
        // labelled customer number, every other type fund account.
        int currentType = app.spUtils.getInt("account_type_gp", -1);
        if (currentType == -1) {
            currentType = accountTypes.get(0).type;
        }
        if (currentType == 7) {// type = 7 客户号登录  其他资金账号登录
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }

        accountType = currentType;

        // Security methods use the same '|' list format, but the code is read from field 3 instead
        // of field 2.
        String[] authItems = strAuthCodeTypes.split("\\|");
        authCodeTypes.clear();
        if (items.length > 0) {
            for (int i = 0; i < authItems.length; i++) {
                AccountOption item = new AccountOption();
                item.label = StringUtils.getField(authItems[i], 1, ',');
                item.type = StringUtils.getIntField(authItems[i], 3, ',');
                StringUtils.getIntField(authItems[i], 2, ',');
                authCodeTypes.put(i, item);
            }
        }

        // initAuthCodeMode needs authCodeTypes filled above, and initBusinessSpinner reads the
        // same tradeCfg, so both follow the parsing.
        initAuthCodeMode();
        initBusinessSpinner();
    }

    // 修改认证口令
    public void modfiyPwd(View view) {
        final EditText defPwd = (EditText) view.findViewById(R.id.et_pwd);
        final EditText newPwd = (EditText) view.findViewById(R.id.et_newPwd);
        final EditText confirmPwd = (EditText) view.findViewById(R.id.et_confirmPwd);
        String pwd = defPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String nPwd = newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(nPwd)) {
            showToast("请输入新密码");
            return;
        }
        String cPwd = confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(cPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(nPwd, cPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPassword = nPwd;

        modifyPassword(pwd , nPwd , 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        switch (resultCode) {
            case 0:
                if (requestCode == 1) {
                    getActivity().finish();
                }
                break;
            case AccountManageActivity.RESULT_ACCOUNT:
                zjzhAccount = data.getStringExtra("account_gp_zjzh");
                accountInput.setText(AccountCrypto.mask(data.getStringExtra("account_gp_zjzh")));
                accountInput.setSelection(accountInput.getText().toString().trim().length());
                break;
        }
    }

    /**
     * Runs on the main thread because it touches views; a null broker is ignored. Code and name
     * are persisted so initBrokers can restore this broker on the next start.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo info = event.getBrokers();
        if (info == null) {
            return;
        }
        showBrokerInfo(info);
        app.spUtils.putInt("brokers_code" , info.qsdm);
        app.spUtils.putString("brokers_name" , info.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    app.ICCID = DeviceUtils.getIccid(getActivity());
                    app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                    loginTrade(serverAddrList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    loginTrade(serverAddrList);
                }
                break;
            default:
                break;
        }
    }

    /**
     * what 100 carries progress: arg1 0 sends the login, arg1 1 means it was accepted, and the
     * Packet.FN_* values carry risk and password replies. 107, 205 and 102 are failure paths that
     * close the progress popup, show the error and redraw the captcha.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100:
                switch (msg.arg1) {
                    case 0:
                        // The password and command password are read again from the views at send
                        // time; accountNo still holds the unmasked value set in onClick.
                        password = passwordInput.getText().toString().trim();
                        commandPassword = authCodeInput.getText().toString().trim();
                        loginAsync(accountNo, password, accountType);
                        break;
                    case 1:
                        // Copies the chosen methods and credentials into
                        // app.gpAccountInfo.mBasicInfo, which the later risk and password requests
                        // read ZJZH and PassWord from, and stores the password under "ACCOUNT" +
                        // accountNo.
                        dismissProgress();
                        app.gpAccountInfo.mBasicInfo.safeType = authCodeType;
                        app.gpAccountInfo.mBasicInfo.accountType = accountType;
                        app.gpAccountInfo.mBasicInfo.PassWord = password;
                        app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                        app.spUtils.putString("ACCOUNT" + accountNo , password);

                        // When gpSdxEnable is set, a non-empty AccountHint is shown first and
                        // checkRiskInfo runs only after it is confirmed; the early return keeps
                        // checkRiskInfo from running twice.
                        if (app.gpSdxEnable) {// 启动风险提示
                            String hint = app.gpAccountInfo.mBasicInfo.AccountHint;
                            if (!TextUtils.isEmpty(hint)) {
                                Bundle bundle = new Bundle();
                                bundle.putString("dialog_content", hint);
                                bundle.putString("dialog_button", getString(R.string.ql_ok));
                                final RiskInfoDialog dialog = RiskInfoDialog.newInstance(bundle);
                                dialog.setListener(new RiskInfoDialog.ConfirmListener() {
                                    @Override
                                    public void onConfirm(RiskInfoDialog.ConfirmResult confirmResult) {
                                        dialog.dismiss();
                                        checkRiskInfo();
                                    }
                                });
                                dialog.show(getFragmentManager(), "accounthint");
                                return;
                            }

                            checkRiskInfo(); // 检测风险提示
                        } else {
                            doLoginFlow(); // 登录 保存上一次登录信息
                        }

                        break;
                    // Rebuilds riskQuestions from the reply rows; orderNum is 1-based, so row 0
                    // titled T becomes "1、T". The chain then asks for answers, then for the paper,
                    // all with protocolIndex.
                    case Packet.FN_RISK_QUESTIONS:
                        Logger.info(TAG, "handlerRecvMsg: 取试题信息成功");
                        TradeResponse questions = (TradeResponse) msg.obj;

                        riskQuestions.clear();
                        int questionCount = questions.getRowCount();
                        for (int i = 0; i < questionCount; ++i) {
                            questions.moveTo(i);
                            int questNo = questions.getInt(Packet.F_QUEST_NO);
                            String title = questions.getString(Packet.F_QUEST_TITLE);

                            RiskCheckData data = new RiskCheckData();
                            data.questNo = questNo;
                            data.orderNum = i + 1;
                            data.title = data.orderNum + "、" + title;
                            riskQuestions.add(data);
                        }

                        requestRiskAnswers(protocolIndex);
                        break;
                    case Packet.FN_RISK_ANSWERS:
                        Logger.info(TAG, "handlerRecvMsg: 取取答案信息成功");
                        TradeResponse answers = (TradeResponse) msg.obj;
                        int answerCount = answers.getRowCount();
                        for (int i = 0; i < answerCount; ++i) {
                            answers.moveTo(i);
                            String answer = answers.getString(Packet.F_ANSWER);
                            // Each answer is attached to the question with the same questNo; an
                            // answer whose questNo matches no question is dropped.
                            RiskCheckData data = RiskCheckData.getDataFromQuestNo(answers.getInt(Packet.F_QUEST_NO), riskQuestions);
                            if (data != null) {
                                data.chooseItem.add(answer);
                            }
                        }

                        requestRiskPaper(protocolIndex);
                        break;
                    case Packet.FN_RISK_PAPER:
                        Logger.info(TAG, "handlerRecvMsg: 取试卷信息成功");
                        TradeResponse paper = (TradeResponse) msg.obj;
                        String paperTitle = paper.getString(Packet.F_PAPER_TITLE);

                        // The cast passes the ArrayList itself as the paper_item extra; any
                        // exception while starting RiskCheckActivity is only printed, and the
                        // login screen stays open.
                        try {
                            Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("paper_title", paperTitle);
                            bundle.putString("protical_index", protocolIndex);
                            bundle.putInt("from_where", 2);
                            bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                            intent.putExtras(bundle);
                            getActivity().startActivity(intent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    // A successful command password change ends the login: the new value is
                    // stored, the account is marked logged in, and onLoginSuccess saves data and
                    // finishes the activity.
                    case Packet.FN_MODIFY_PWD: // 认证口令修改成功
                        showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                        app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                        app.isGpLogin = true;
                        onLoginSuccess();
                        saveLoginTime();
                        saveBusinessCode();
                        getActivity().finish();
                        break;
                }
                break;
            case 107:
                // arg1 1 opens the failure dialog, whose OK button leads to the server picker; a
                // String payload is only toasted. The captcha is redrawn in every case.
                dismissProgress();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    String szMsg = (String) msg.obj;
                    showToast(szMsg);
                }
                refreshAuthCode();
                break;
            case 205:
                dismissProgress();
                // The same failure shows the server-choice dialog only while a network is
                // available; otherwise a plain toast asks the user to check the network.
                if (DeviceUtils.isNetworkConnected(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String szMsg = (String) msg.obj;
                    // For broker 34 a machine-binding message triggers a new login with
                    // authCodeType 1, keeping the progress popup open; no error is shown for it.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34
                            && szMsg.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authCodeType = 1;
                        loginAsync(accountNo, password, accountType);
                        return;
                    }
                    dismissProgress();
                    // A connection-failure text opens the server dialog and returns before the
                    // captcha redraw; other text goes to showMessage, and the captcha is redrawn.
                    if (szMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    showMessage(szMsg);
                }
                refreshAuthCode();
                break;
            default:
                break;
        }
    }

    /**
     * Skipped while the server picker is open. Any showing dialog is closed first so only one is
     * visible; OK opens the server picker. Exceptions while showing are logged, not thrown.
     */
    private void showErrorDialog(String message) {
        try {
            if (addressDialogShowing)
                return;

            if (messageDialog != null && messageDialog.isShowing()) {
                messageDialog.cancel();
                messageDialog.dismiss();
                messageDialog = null;
            }
            messageDialog = new DialogUtils(context, message, "提示", null, true);
            messageDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    messageDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showServerDialog();
                    messageDialog.dismiss();
                }
            });
            messageDialog.show();
        } catch (Exception e) {
            Logger.info(TAG + "--->DialogShow:" + e.toString());
        }
    }

    // 选择交易服务器重新连接
    private void showServerDialog() {
        // Lists every saved address, tagging the one equal to the current connection and
        // preselecting it; e.g. saved [A, B] connected to B gives items A and "B (当前连接服务器)" with
        // index 1. With no saved addresses nothing opens and addressDialogShowing stays false.
        final List<String> savedAddrs = app.spUtils.getStringList("addr_trade_gp");
        String connectedAddr = app.mConnectAddress.gpAddress; // 当前连接地址
        if (savedAddrs != null && savedAddrs.size() >= 1) {
            List<String> items = new ArrayList<>();
            int defaultIndex = 0;
            int i = 0;
            for (String addr : savedAddrs) {
                String addrShort = addr;
                if (TextUtils.equals(addr, connectedAddr)) {
                    addrShort += " (当前连接服务器)";
                    defaultIndex = i;
                }
                items.add(addrShort);
                i++;
            }

            addressDialogShowing = true;
            AddressPickerDialog addressDialog = new AddressPickerDialog(context);
            addressDialog.setTitle("选择交易服务器");
            addressDialog.setItems(items, defaultIndex, new AddressPickerDialog.AddressPickListener() {
                @Override
                public void onPick(String addr, int index) {
                    List<String> items = new ArrayList<>();
                    // Uses savedAddrs.get(index) rather than the shown label, so the
                    // current-server suffix never reaches loginTrade; the reconnect targets
                    // exactly that one address.
                    items.add(savedAddrs.get(index));
                    Logger.verbose("address==选择==>" + items.get(0));
                    loginTrade(items);
                    addressDialogShowing = false;
                }
            });
            addressDialog.show();
        }
    }

    /**
     * Preselects the option whose type equals accountType (index 0 if none does); a selection
     * persists to account_type_gp and relabels the view with the same type-7 rule as
     * initAccountTypes.
     */
    private void showAccountTypeChooser(SparseArray<AccountOption> options) {
        String[] items = new String[options.size()];
        int defaultIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).type == accountType) {
                defaultIndex = i;
            }
            items[i] = options.get(i).label;
        }
        OptionDialog optionDialog = new OptionDialog(getActivity());
        optionDialog.setItems(items, defaultIndex, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String label, int which) {
                app.spUtils.putInt("account_type_gp" , options.get(which).type);
                accountType = options.get(which).type;
                if (options.get(which).type == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        optionDialog.show();
    }

    /**
     * MAC and the typed security code are read on the calling thread, which is required for the
     * EditText; the IP lookup and the send run on an AsyncRunner worker.
     */
    public void loginAsync(final String account, final String pwd, final int type) {
        loginMac = DeviceUtils.getMacAddress(getActivity());
        loginSafePwd = authCodeInput.getText().toString().trim();
        AsyncRunner.execute(new AsyncRunner.TaskCallback() {
            @Override
            public void run() {
                String localIp = DeviceUtils.getIpAddress();
                doTradeLogin(account, pwd, type, localIp); // 发起交易登录
            }
        });
    }

    /**
     * Builds the request from the given account, password and type plus device values stored on
     * app. safePwd carries the typed code only for type 4, otherwise it is empty. After
     * app.mTradegpNet.login, the whole bean is kept in gplogin_info as Gson JSON.
     */
    private void doTradeLogin(String account, String pwd, int type, String ip) { // 向服务器发送登录信息
        app.mTradegpNet.setHandler(netHandler);
        TradeLoginBean info = new TradeLoginBean();
        info.type = type;
        info.att = 0;
        info.market = 0;
        info.account = account;
        info.tradePwd = pwd; // 密码
        info.phone = app.spUtils.getString("phone"); // 电话
        info.ip = ip;
        info.mac = loginMac; // mac
        info.imei = app.IMEI;
        info.imsi = app.IMSI;
        info.iccid = app.ICCID;
        info.lineNumber = app.LINENUMBER;
        info.version = "V5.6.0.50(20201203)"; // 版本号
        // app.yybCode is set when a spinner entry is selected; when yyb selection is off it keeps
        // whatever the app already held.
        info.code_yyb = app.yybCode; // 营业部id
        info.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;// 机型及系统版本
        if (authCodeType == 4) { // 认证口令
            info.safeType = authCodeType; // 安全认证
            info.safePwd = loginSafePwd; // 安全口令
        } else {
            info.safeType = authCodeType;
            info.safePwd = "";
        }
        info.fileVersion = app.fileVersion;
        app.mTradegpNet.login(info, 5);
        String loginInfo = new Gson().toJson(info); // 保存登录信息
        app.spUtils.putString("gplogin_info", loginInfo);
    }

    /**
     * Applies a broker: name, icon resource "appicon_" + qsdm (e.g. qsdm 12 gives appicon_12,
     * falling back to login_icon when missing), then rebuilds the server list. Addresses come from
     * the addr_list preference and the bundled brokers.cfg, keeping those that contain the broker
     * name and not "期权". Finally it reloads the trade config and reruns initAccountTypes.
     */
    private void showBrokerInfo(BrokersInfo info) {
        brokerNameView.setText(info.qsName);
        app.mBrokersInfo = info;
        String imgName = "appicon_" + info.qsdm;
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        Logger.verbose(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        brokerIcon.setImageResource(imgId);

        Set<String> addrs = new HashSet<>();
        String svrAddr = app.spUtils.getString("addr_list");

        if (!TextUtils.isEmpty(svrAddr)) {
            Logger.verbose(TAG, "serverAddrList=" + svrAddr);
            // The number of '|' characters bounds the keys addr1..addrN that are tried; the first
            // missing key ends the scan early.
            int cnt = countOccurrences(svrAddr, "|");
            for (int i = 1; i <= cnt; ++i) {
                String addr = StringUtils.getValue(svrAddr, "addr" + (i), '=', ',');
                if (!TextUtils.isEmpty(addr)) {
                    if (addr.contains(info.qsName) && !addr.contains("期权")) {
                        Logger.verbose(TAG, "serveraddr:" + addr);
                        // Only the part before the first '|' is stored, e.g. "x|y" gives "x". The
                        // HashSet removes duplicates from both sources but does not keep their
                        // order.
                        addrs.add(addr.split("\\|")[0]);
                    }
                } else {
                    break;
                }
            }
        }


        IniFile defaultIniFile = new IniFile();
        defaultIniFile.load(defaultIniFile.readFile(context, "brokers.cfg"));
        String addrList = defaultIniFile.getString("addr_list", "add", "");
        Logger.verbose(TAG, "addrList=" + addrList);
        int cnt = countOccurrences(addrList, "|");
        for (int i = 1; i <= cnt; ++i) {
            String addr = StringUtils.getValue(addrList, "addr" + i, '=', ',');
            if (!TextUtils.isEmpty(addr)) {
                if (addr.contains(info.qsName) && !addr.contains("期权")) {
                    Logger.verbose(TAG, "localaddr:" + addr);
                    addrs.add(addr.split("\\|")[0]);
                }
            } else {
                break;
            }
        }

        List<String> addrList1 = new ArrayList<>();
        addrList1.addAll(addrs);
        for (String addr : addrList1) {
            Logger.verbose(TAG, "Final addr--->" + addr);
        }

        app.spUtils.putList(addrList1, "addr_trade_gp");
        // The rebuilt list is saved as addr_trade_gp, which the server picker reads, and filtered
        // by the saved tag for the next loginTrade.
        serverAddrList = filterServerAddrs(addrList1, app.spUtils.getString("select_addr_trade_gp"));

        Logger.verbose(TAG, "读取配置文件:trade_server" + info.qsdm + ".ini");

        // The configuration is reset before tradeCfg is fetched again, so the initAccountTypes
        // call below parses the selected broker's settings.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        initAccountTypes();
    }

    /**
     * Counts matches of find in src, e.g. "a|b|c" with "|" gives 2 and "" gives 0. The -2 start
     * value is turned into -1 so the first search begins at index 0.
     */
    private int countOccurrences(String src, String find) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = src.indexOf(find, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns a one-element list with the first address containing tag, e.g. tag "B" on [A1, B1,
     * B2] gives [B1]. An empty tag or no match returns the input list object itself.
     */
    private List<String> filterServerAddrs(List<String> addrs, String tag) { // 按已选地址过滤服务器地址
        List<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(tag)) {
            for (String addr : addrs) {
                if (addr.contains(tag)) {
                    list.add(addr);
                    break;
                }
            }
        }
        if (list.size() == 0)
            return addrs;
        return list;
    }

    // 初始化验证码：读取缓存中的安全方式并显示对应的输入方式
    private void initAuthCodeMode() {
        // Also reached when the security config is empty, since that splits into one entry whose
        // type comes from parsing "".
        if (authCodeTypes.size() <= 0) {
            return;
        }
        // The saved auth_code_gp type wins; -1 falls back to the first option's type.
        int currentType = app.spUtils.getInt("auth_code_gp", -1);
        if (currentType == -1) {
            currentType = authCodeTypes.get(0).type;
        }
        // With one option the button only shows its label: type 0 shows the captcha image and
        // hides the button, any other type hides the image and asks for a numeric password code.
        if (authCodeTypes.size() == 1) {
            if (authCodeTypes.get(0).type == 0) {
                authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                checkButton.setVisibility(View.GONE);
                authCodeIcon.setVisibility(View.VISIBLE);
                authCodeInput.setHint("请输入验证码");
            } else {
                authCodeIcon.setVisibility(View.GONE);
                checkButton.setVisibility(View.VISIBLE);
                authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                authCodeInput.setHint("请口令验证码");
                authCodeInput.setText("");
                checkButton.setText(authCodeTypes.get(0).label);
            }
        } else {
            // With several options the button shows the label matching currentType; if none
            // matches, its text is left unchanged.
            for (int i = 0; i < authCodeTypes.size(); i++) {
                if (authCodeTypes.get(i).type == currentType) {
                    checkButton.setText(authCodeTypes.get(i).label);
                    break;
                }
            }
            if (currentType == 0) {
                authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                authCodeIcon.setVisibility(View.VISIBLE);
                checkButton.setVisibility(View.VISIBLE);
                authCodeInput.setHint("请输入验证码");
            } else {
                authCodeIcon.setVisibility(View.GONE);
                checkButton.setVisibility(View.VISIBLE);
                authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                authCodeInput.setHint("请输入口令验证码");
                authCodeInput.setText("");
            }
        }
        // Set last, so the layout above reflects the same type that checkAuthCode and doTradeLogin
        // will use.
        authCodeType = currentType;
    }

    /**
     * Preselects the current method; a choice persists to auth_code_gp and switches the field
     * between a visible numeric captcha (a fresh code is drawn) and a cleared numeric password
     * input.
     */
    private void showAuthCodeChooser(SparseArray<AccountOption> options) { // 安全方式选择
        final String[] items = new String[options.size()];
        int defaultIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).type == authCodeType) {
                defaultIndex = i;
            }
            items[i] = options.get(i).label;
        }
        OptionDialog optionDialog = new OptionDialog(getActivity());
        optionDialog.setItems(items, defaultIndex, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String label, int which) {
                app.spUtils.putInt("auth_code_gp" , options.get(which).type);
                authCodeType = options.get(which).type;
                if (options.get(which).type == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                checkButton.setText(label);
            }
        });
        optionDialog.show();
    }

    /**
     * yyb selection is on only when the trade config value is exactly "yes"; the default "no"
     * hides the layout and leaves yybItems and app.yybCode as they were.
     */
    private void initBusinessSpinner() {
        if (tradeCfg == null)
            tradeCfg = app.getTradeCfg();

        //营业部设置
        String cfgYyb = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(cfgYyb, "yes")) {
            businessState = 1;
        } else {
            businessState = -1;
        }
        if (businessState == 1) {
            yybLayout.setVisibility(View.VISIBLE); // 营业部显示
            ztIniFile = app.getTradZtMIniFile();
            // Reads DepAccount entries from keys dep1..depN, keeping fields 1 and 3 as
            // "name,code"; e.g. DepAccount 2 with an empty dep2 leaves yybItems[1] null.
            int depcount = ztIniFile.getInt("trade_zhongtai", "DepAccount", 0); // 营业部数量
            yybItems = new String[depcount]; // 每项为 "名称,代码"
            for (int i = 0 ; i < depcount ; i++) {
                String key = "dep" + (i + 1);
                String yyb = ztIniFile.getString("trade_zhongtai",
                        key, "");
                if (yyb.length() > 0) {
                    String name = StringUtils.getField(yyb, 1,
                            ',');
                    int code = StringUtils.getIntField(yyb, 3,
                            ',');
                    yybItems[i] = name + "," + code + "";
                }
            }
            yybAdapter = new YybSpinnerAdapter();
            yybSpinner.setAdapter(yybAdapter);
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A null slot is ignored, so the previous selection and app.yybCode stay in
                    // effect.
                    if (yybItems[position] == null) {
                        return;
                    }
                    selectedYyb = yybItems[position];
                    selectedYybIndex = position;
                    // The code after the comma becomes app.yybCode, sent as code_yyb in the next
                    // login; selectedYybIndex is what saveBusinessCode stores.
                    app.yybCode = selectedYyb.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the position saved by saveBusinessCode after a successful login.
            yybSpinner.setSelection(getBusinessCode()); // 默认选中的营业部
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the spinner position stored under Busines_Code.
     */
    private int getBusinessCode() {
        return !TextUtils.isEmpty("" + app.spUtils.getInt("Busines_Code")) ? app.spUtils.getInt("Busines_Code") : 0;
    }

    /**
     * Stores selectedYybIndex, which stays -1 if no entry was ever selected.
     */
    private void saveBusinessCode() {
        if (businessState == 1) {
            app.spUtils.putInt("Busines_Code" ,  selectedYybIndex);
        }
    }

    private void refreshAuthCode() {
        // Draws a new four-character code onto authCodeIcon and remembers its text for
        // checkAuthCode.
        authCodeValue = captchaGenerator.createCode(4);
        authCodeIcon.setBackgroundDrawable(captchaGenerator.createDrawable(authCodeValue));
        captchaGenerator.createDrawable(authCodeValue).getBitmap().recycle();
        // Debug builds prefill the input with the code when the captcha method is active, so
        // checkAuthCode passes; release builds clear the input for a fresh entry.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                authCodeInput.setText(authCodeValue);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    // 登录后的风险提示
    private void checkRiskInfo() {
        // With no RiskInfo the login completes at once. Otherwise the dialog's button text is
        // MutualInfo, and ForceRiskBJ picks how each result code is handled.
        final String riskinfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskinfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskinfo);
            bundle.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo); // 按钮
            final RiskInfoDialog dialog = RiskInfoDialog.newInstance(bundle);
            final String forceRiskBJ = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setListener(new RiskInfoDialog.ConfirmListener() {
                @Override
                public void onConfirm(RiskInfoDialog.ConfirmResult confirmResult) {
                    dialog.dismiss();
                    // Empty or "0" ForceRiskBJ: result "0" leaves the user on this screen, any
                    // other code completes the login; the checks that follow match neither of
                    // these values.
                    if (TextUtils.isEmpty(forceRiskBJ) || "0".equals(forceRiskBJ)) {
                        if ("0".equals(confirmResult.code)) {
                            return;
                        }
                        doLoginFlow();
                    }

                    // "1": result "0" stays here, "1" or "2" completes the login, and "3" or "4"
                    // opens QQBIniURL or starts the questionnaire.
                    if ("1".equals(forceRiskBJ)) {
                        if ("0".equals(confirmResult.code)) {
                            return;
                        }

                        if ("1".equals(confirmResult.code) || "2".equals(confirmResult.code)) {
                            doLoginFlow();
                        }

                        if ("3".equals(confirmResult.code) || "4".equals(confirmResult.code)) {
                            String qqbUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqbUrl)) {
                                // A URL starting with "http" opens in a browser. Otherwise the
                                // first character of its second comma field becomes protocolIndex,
                                // e.g. "x,3abc" gives "3", and the question, answer and paper
                                // chain starts.
                                if (qqbUrl.toLowerCase().startsWith("http") ||
                                        qqbUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(qqbUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = qqbUrl.split(",")[1].substring(0, 1);
                                    Logger.debug(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestRiskQuestions(protocolIndex);
                                }
                            }
                        }
                    }

                    // "2": like "1", but when MutualBJ is "1" the result code is first reported
                    // through sendMutualValue, even for result "0" where the login does not
                    // continue.
                    String MutualBJ = app.gpAccountInfo.mBasicInfo.MutualBJ;
                    if ("2".equals(forceRiskBJ)) {
                        if ("0".equals(confirmResult.code)) {
                            if ("1".equals(MutualBJ)) {
                                sendMutualValue(confirmResult.code);
                            }
                        }

                        if ("1".equals(confirmResult.code) || "2".equals(confirmResult.code)) {
                            if ("1".equals(MutualBJ)) {
                                sendMutualValue(confirmResult.code);
                                doLoginFlow();
                            } else {
                                doLoginFlow();
                            }
                        }

                        if ("3".equals(confirmResult.code) || "4".equals(confirmResult.code)) {
                            String qqbUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqbUrl)) {
                                if (qqbUrl.toLowerCase().startsWith("http") ||
                                        qqbUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(qqbUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = qqbUrl.split(",")[1].substring(0, 1);
                                    Logger.debug(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestRiskQuestions(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });

            dialog.show(getFragmentManager(), "riskInfo");

        } else {
            doLoginFlow();
        }
    }

    /**
     * Sends the old and new values with the ZJZH and login password stored at acceptance; the
     * FN_MODIFY_PWD reply completes the login in handleMessage.
     */
    private void modifyPassword(String oldPwd, String newPwd, int type) {
        app.mTradegpNet.setHandler(netHandler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord; // 交易密码
        bean.pwd = oldPwd; // 原密码
        bean.newPwd = newPwd; // 新密码
        bean.pwdType = type;
        app.mTradegpNet.modifyPassword(bean);
    }

    // 发送交互确认值到服务器
    private void sendMutualValue(String mutualvalue) {
        // Reports the risk dialog's result code with the account and login password; the handler
        // is reset so any reply reaches this fragment.
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        info.mutualValue = mutualvalue;
        app.mTradegpNet.sendMutualValue(info);
    }

    /**
     * Second step of the risk chain, sent from the FN_RISK_QUESTIONS reply; its own reply fills
     * the answer options.
     */
    private void requestRiskAnswers(String index) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = index;
        app.mTradegpNet.queryRiskAnswers(info);
    }

    /**
     * Third step, sent from the FN_RISK_ANSWERS reply; its reply carries the paper title and opens
     * RiskCheckActivity.
     */
    private void requestRiskPaper(String index) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = index;
        app.mTradegpNet.queryRiskPaper(info);
    }

    // 按协议序号向服务器请求适当性试题
    private void requestRiskQuestions(String index) {
        // First step of the chain, started from checkRiskInfo; every step sends the same ZJZH,
        // login password and protocol index.
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = index;
        app.mTradegpNet.queryRiskQuestions(info);
    }

    private void doLoginFlow() {
        // loginType "1" requires a command password change first, and completion then happens in
        // the FN_MODIFY_PWD reply; any other value completes the login now.
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType))
        {
            showChangePasswordDialog(); // 用户修改口令
        } else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }

    private void onLoginSuccess() {
        // accountNo is saved before the stored list is updated, so the next start prefills the
        // same account in initData.
        app.spUtils.putString("account_gp" , accountNo);
        updateSavedAccounts(); // 更新用户列表

        // The heartbeat is started from a separate thread; LoginEvent(2, 3) is then posted for
        // other subscribers before the activity is finished.
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradegpNet.startHeartbeat();
            }
        }).start();

        EventBus.getDefault().post(new LoginEvent(2 , 3));
        saveLoginTime(); // 登录保存时间

        saveBusinessCode();

        getActivity().finish();
    }



    /**
     * Scans GP_Account0..GP_AccountCOUNTGP and removes the first slot holding the same account,
     * then appends it in a new slot and saves the counter. E.g. COUNTGP 3 with the account in slot
     * 2: slot 2 is removed, the new one goes to slot 4, and GPACCOUNTVELUE becomes 4.
     */
    private void updateSavedAccounts() {
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            Account tempAccount = AccountStore.load(gson, localStore,
                    "GP_Account" + i);
            if (tempAccount != null && TextUtils.equals(tempAccount.accName, accountNo)) {
                AccountStore.remove(localStore, "GP_Account" + i); // 删除对应的账户
                break;
            }
        }

        createGpAccount();  // 保存本次登录的交易账号
        app.spUtils.putInt("GPACCOUNTVELUE" , app.COUNTGP);
    }

    // 保存账户及股东账号
    private void createGpAccount() {
        // The counter is raised before saving, so the new account takes slot COUNTGP + 1 and
        // earlier slots are never reused.
        app.COUNTGP++;
        Account temp = new Account();
        temp.accName = accountNo;
        temp.accPwd = password;
        // One Shares entry is added per item of gdzhList, keeping its gdzh value.
        for (AccountInfo.StockHolderInfo info : app.gpAccountInfo.gdzhList) {
            Shares shares = new Shares();
            shares.shaName = info.gdzh;
            temp.lst.add(shares);
        }

        AccountStore.save(temp, gson, localStore, "GP_Account" + app.COUNTGP);
    }

    // 显示修改口令
    private void showChangePasswordDialog() {
        // Confirming the dialog passes its inflated view to modfiyPwd, which reads the three
        // password fields from it.
        final View view = LayoutInflater.from(context).inflate(R.layout
                .ql_dialog_command_pwd, null);
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String label, int which) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    private void loginTrade(List<String> addrList) {
        // Clears the picker flag and shows progress before building the connection for the given
        // addresses. A null mTradegpNet means no address was usable, so progress closes. An open
        // connection only resends the version; otherwise connect is called, and either reply
        // returns through handleMessage.
        addressDialogShowing = false;
        showProgress("登录中，请稍侯...");
        app.initGpTradeNet(addrList);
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
}
