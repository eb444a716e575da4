/*
 * Runs the stock trading login screen: it builds the account-type, security-mode and yyb pickers
 * from the trade config, checks the account, password and captcha, then points app.mTradegpNet at
 * a server list and sends a TradeLoginBean from an AsyncRunner task. Server replies reach
 * handleMessage by message code, which retries, reports errors, offers a server picker after
 * connection failures, or on success goes through the account hint, the risk dialog and an
 * optional command-password change before finishLoginSuccess stores the account and closes the
 * activity. Most state lives in QlMobileApp (app) and its spUtils preferences; the broker applied
 * in showBrokerInfo decides the address list and the tradeCfg that initAccountTypes parses.
 * getLayoutId assigns app and miniFile, which initViews and initData read, so it has to run before
 * them.
 */
package com.sellalia.ui.wukuang.login;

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

import base.app.account.util.crypto.AccountCrypto;

import com.google.gson.Gson;
import com.mszq.sjqqb.R;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.Account;
import com.sellalia.common.bean.BrokersEvent;
import com.sellalia.common.bean.BrokersInfo;
import com.sellalia.common.bean.ModfiyPwdBean;
import com.sellalia.common.bean.Shares;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.RiskInfoDialog;
import com.sellalia.common.view.AddressPickerDialog;
import com.sellalia.common.view.ProgressPopup;
import com.sellalia.common.view.OptionDialog;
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
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.CacheStore;
import com.sellalia.utils.StringUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.IniFile;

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
 * One onClick handles every view bound in bindClickListeners by comparing view ids; only the
 * broker row uses its own listener, brokerClickListener.
 */
public class GpLoginFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Shared by updateStoredAccount and saveAccountCache for AccountStore load and save;
     * sendTradeLogin builds its own Gson.
     */
    public Gson gson = new Gson();
    private EditText accountEdit;
    private EditText pwdEdit;
    private TextView titleView;
    private TextView backView;
    private TextView accountTypeView;
    private Button loginButton;
    private RelativeLayout authCodeLayout;
    private Spinner yybSpinner;
    private LinearLayout gpOnLayout;
    private RelativeLayout yybLayout;
    private ImageView yybIcon;
    private ImageView userIcon;
    private ImageView authCodeIcon;
    private EditText authCodeEdit;
    private TextView qsNameView;
    private ImageView qsIcon;
    private TextView clearView;//清除账户
    /**
     * Servers for the next startTradeLogin. Set in initData and again in each showBrokerInfo call,
     * and narrowed by filterAddresses to the last chosen server when one matches.
     */
    private List<String> addressList;
    /**
     * Static, so all instances share it. Each entry is "name,code" built in setupYybSpinner; a
     * slot whose dep key is empty stays null, and both the adapter and the selection listener
     * allow for that.
     */
    private static String[] yybItems = null;
    /**
     * 1 when the trade config asks for a yyb to be set, otherwise -1; saveBusinessCode writes the
     * index only in mode 1.
     */
    private int businessMode = -1;
    private String selectedYyb = "";
    /**
     * Stays -1 until the spinner reports a selection. It is saved as Busines_Code on success and
     * read back through getBusinessCode.
     */
    private int selectedYybIndex = -1;
    private QlMobileApp app;
    private String account_gp;
    private String accName;
    private DialogUtils dialog;
    /**
     * True while the server picker is open, so showConnectErrorDialog ignores further failure
     * messages. It is cleared when a server is picked and at every startTradeLogin.
     */
    private boolean addressDialogShowing;
    public CacheStore cacheStore;
    /**
     * Selected security-mode code. 0 is the picture captcha that validateAuthCode checks on the
     * device; other codes skip that check. sendTradeLogin sends the typed safePwd only for code 4.
     */
    private int authType;
    /**
     * loginMac and loginSafePwd are captured in loginTrade before the background task starts, so
     * sendTradeLogin does not read views off the calling thread.
     */
    private String loginMac;
    private String loginSafePwd;
    /**
     * Text of the current captcha from refreshAuthCode; validateAuthCode compares it with
     * String.equals, so case counts.
     */
    private String authCode;//验证码
    /**
     * Code 7 labels the account field as a customer number and any other code as a fund account;
     * it is persisted as account_type_gp.
     */
    private int accountType;
    private TextView minuteView;//限制登录时间
    ProgressPopup timePopup;//登录时间选择器
    /**
     * The tag is built from TradeLoginFragment's simple name, so log lines from this class appear
     * under that name.
     */
    private static final String TAG = TradeLoginFragment.class.getSimpleName();
    /**
     * Trade password of the latest attempt. After success it is copied into gpAccountInfo, the
     * ACCOUNT-prefixed preference and the account cache.
     */
    private String password;
    /**
     * Read from LoginAuthCode/authcode in the mini config. 1 shows the captcha row and makes
     * validateAuthCode enforce the code; any other value hides the row.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    private Button authCheckButton;
    /**
     * Holds the auth field's text on a retry, or the new value typed in the change dialog; it is
     * stored as CommandPassWord once the server accepts it.
     */
    private String commandPassword;

    /**
     * Fetched lazily from app.getTradeCfg. showBrokerInfo replaces it after resetting the config
     * files, so the pickers follow the newly chosen broker.
     */
    private IniFile tradeCfg = null;
    /**
     * Both arrays are keyed 0..n-1 in parse order, so get(i) in the loops and get(0) as the
     * default act like list access.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray<>();
    private SparseArray<AccountTypeItem> authTypes = new SparseArray<>();
    protected IniFile zhongtaiConfig;

    /**
     * The clear button is visible only while the account field holds text, and it is hidden again
     * when the field is emptied.
     */
    TextWatcher clearWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if ((editable.length()) > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Makes a new four-character code and sets its drawable as the icon background. In debug
     * builds the field is filled with the code when authType is 0; in other builds it is emptied,
     * so the previous entry cannot be resubmitted.
     */
    private void refreshAuthCode() {
        authCode = captchaGenerator.createCode(4);
        authCodeIcon.setBackgroundDrawable(captchaGenerator.createDrawable(authCode));
        captchaGenerator.createDrawable(authCode).getBitmap().recycle();//回收bitmap，防止内存溢出
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }


    /**
     * Returns the stored Busines_Code, which is the spinner index saved by saveBusinessCode;
     * setupYybSpinner selects that index.
     */
    private int getBusinessCode() {
        return !TextUtils.isEmpty(app.spUtils.getInt("Busines_Code") + "") ? app.spUtils.getInt("Busines_Code") : 0;
    }

    /**
     * Reads the old, new and confirm fields from the dialog view and stops with a toast at the
     * first empty field or a mismatch. It then keeps the new value in commandPassword for the
     * FN_MODIFY_PWD success branch and sends a request of type 4.
     */
    public void modfiyPwd(View view) {
        EditText pwdEdit = (EditText) view.findViewById(R.id.et_pwd);
        EditText newPwdEdit = (EditText) view.findViewById(R.id.et_newPwd);
        EditText confirmPwdEdit = (EditText) view.findViewById(R.id.et_confirmPwd);
        String pwd = pwdEdit.getText().toString().trim();
        if (pwd != null && pwd.length() == 0) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = newPwdEdit.getText().toString().trim();
        if (newPwd != null && newPwd.length() == 0) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = confirmPwdEdit.getText().toString().trim();
        if (confirmPwd != null && confirmPwd.length() == 0) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Set before sending because the success branch copies commandPassword, not the dialog
        // text, into the account info.
        commandPassword = newPwd;
        requestModifyPwd(pwd, newPwd, 4);
    }

    /**
     * Has to run after initViews has looked these views up; otherwise each setOnClickListener call
     * would hit a null field.
     */
    protected void bindClickListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        gpOnLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        // Hides the fragment's own title bar; titleView is still filled in initData.
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeMode = miniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        backView = (TextView) rootView.findViewById(R.id.tv_back);
        qsNameView = (TextView) rootView.findViewById(R.id.tv_qs);
        qsIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        accountEdit = (EditText) rootView.findViewById(R.id.et_user);
        pwdEdit = (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeView = (TextView) rootView.findViewById(R.id.tv_type);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
        gpOnLayout = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        minuteView = (TextView) rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        TextView yyb = (TextView) rootView.findViewById(R.id.tv_yyb);
        yybLayout = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);
        yybIcon = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        userIcon = (ImageView) rootView.findViewById(R.id.iv_user);
        authCodeEdit = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeIcon = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        clearView = (TextView) rootView.findViewById(R.id.tv_clear);
        cacheStore = CacheStore.getInstance(getActivity());
        // Restores the count of cached stock accounts. updateStoredAccount scans GP_Account0
        // through GP_Account{COUNTGP}, and saveAccountCache appends at COUNTGP+1.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");//缓存的股票账户计数
        authCheckButton = (Button) rootView.findViewById(R.id.bt_check);
        //账号输入框监听
        accountEdit.addTextChangedListener(clearWatcher);
        bindClickListeners();
    }

    public void initBrokers() {
        // Unless login/qsdm in the mini config is 0 (missing counts as -1), this returns at once
        // and leaves the broker label, icon and address list untouched.
        if (miniFile.getInt("login", "qsdm", -1) != 0) return;
        // A stored non-zero brokers_code rebuilds BrokersInfo from preferences. showBrokerInfo
        // then reloads the addresses and the trade config for that broker.
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            showBrokerInfo(app.mBrokersInfo);
        } else {
            qsNameView.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The account row opens the broker list only while no broker is set or the trade session
        // is not logged in.
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * The broker chosen in QLSelectBrokersActivity comes back through onEvent(BrokersEvent), not
     * through an activity result.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * One label/code pair parsed from a '|'-separated config entry of comma fields.
     */
    private class AccountTypeItem {
        public String label = "";
        public int code;
    }

    /**
     * Parses login/账号类型 and login/安全方式 from tradeCfg. Account types take field 1 as label and
     * field 2 as code; security modes take field 1 as label and field 3 as code.
     */
    private void initAccountTypes() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String str = tradeCfg.getString("login", "账号类型", "");
        String str2 = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");
        // 账号类型
        String[] arrStr = str.split("\\|");
        accountTypes.clear();
        if (arrStr.length > 0) {
            for (int i = 0; i < arrStr.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = StringUtils.getField(arrStr[i], 1, ',');
                item.code = StringUtils.getIntField(arrStr[i], 2, ',');
                StringUtils.getIntField(arrStr[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        // Uses the saved account_type_gp when present, otherwise the code of the first configured
        // type.
        int code = app.spUtils.getInt("account_type_gp", -1);
        if (code == -1) {
            code = accountTypes.get(0).code;
        }
        // Example: a saved or default code of 7 gives the customer-number label; a code of 1 gives
        // the fund-account label.
        if (code == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = code;

        // 安全方式
        String[] authTypeStr = str2.split("\\|");
        authTypes.clear();
        if (arrStr.length > 0) {
            for (int i = 0; i < authTypeStr.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = StringUtils.getField(authTypeStr[i], 1, ',');
                item.code = StringUtils.getIntField(authTypeStr[i], 3, ',');
                StringUtils.getIntField(authTypeStr[i], 2, ',');
                authTypes.put(i, item);
            }
        }
        // authTypes must be filled before updateAuthCodeView reads it. The yyb row is set up next,
        // from the same tradeCfg.
        updateAuthCodeView();

        setupYybSpinner();
    }


    /**
     * Besides returning the layout, this binds app and miniFile for the later init methods. When
     * SmsSwitch is 1 and no phone is stored, it opens AuthCodeActivity with request code 1, and
     * onActivityResult closes the host if that returns result 0.
     */
    @Override
    public int getLayoutId() {
        app = super.app;
        miniFile = app.getMIniFile();
        int isOpenSms = miniFile.getInt("SmsSwitch", "switch", 0);
        if (isOpenSms == 1) {
            String phone = app.spUtils.getString("phone");
            if (TextUtils.isEmpty(phone)) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void initData() {
        // initBrokers can replace tradeCfg and the address list through showBrokerInfo, so it runs
        // before initAccountTypes reads the config.
        initBrokers();//初始化头数据
        initAccountTypes();//安全方式与账户类型初始化
        titleView.setText(R.string.ql_gp_trade_login);
        String account = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(account)) {
            account_gp = account;
            // The field shows AccountCrypto.mask of the stored account while account_gp keeps the
            // stored value; onClick passes both to AccountCrypto.unmask to get accName.
            accountEdit.setText(AccountCrypto.mask(account));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());//光标位置
        }

        // Only authCodeMode 1 shows the captcha row and draws a first code.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        //显示上次选择的登录限制时间
        String time = app.spUtils.getString("ProgressTimeGP_progress");
        // A saved minute choice overrides app.ProgressTimeGP; without one the app's current value
        // is shown unchanged.
        if (!TextUtils.isEmpty(time)) {
            minuteView.setText(time + "分钟");
            app.ProgressTimeGP = time;
        } else {
            minuteView.setText(app.ProgressTimeGP + "分钟");
        }
        // Rebuilds addressList from the stored addr_trade_gp, narrowed to the last server saved as
        // select_addr_trade_gp.
        List<String> addressListTmp = app.spUtils.getStringList("addr_trade_gp");
        String lastAddress = app.spUtils.getString("select_addr_trade_gp");
        addressList = filterAddresses(addressListTmp, lastAddress);
    }

    /**
     * 根据上次选择的地址,过滤出要连接的地址
     */
    private List<String> filterAddresses(List<String> addresses, String lastAddress) {
        // Keeps only the first address that contains lastAddress as a substring. When lastAddress
        // is empty or nothing matches, the input list is returned as it is. Example: ["a:1","b:2"]
        // with "b" gives ["b:2"]; with "c" it gives both entries.
        List<String> filteredAddress = new ArrayList<String>();
        if (!TextUtils.isEmpty(lastAddress)) {
            for (String address : addresses) {
                if (address.contains(lastAddress)) {
                    filteredAddress.add(address);
                    break;
                }
            }
        }
        int count = filteredAddress.size();
        return count == 0 ? addresses : filteredAddress;
    }


    @Override
    public void handleMessage(Message msg) {
        // The cases are 107, 100 (with arg1 sub-codes 0, 1 and FN_MODIFY_PWD), 102 carrying text,
        // and 205. Most failure paths end in refreshAuthCode, so each new attempt needs a fresh
        // captcha.
        switch (msg.what) {
            case 107:
                // Clears the stock login flag before reporting. arg1 1 goes to the server-picker
                // dialog, and any other arg1 shows a String obj as a toast.
                app.isGpLogin = false;
                dismissProgress();
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                } else {
                    //连接失败回调
                    showConnectErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 100:
                switch (msg.arg1) {
                    // Resends the login with the current password, and takes the auth field as the
                    // command password; loginTrade reads that same field again as safePwd.
                    case 0://由用户输入的密码与口令重新登录
                        password = pwdEdit.getText().toString().trim();
                        commandPassword = authCodeEdit.getText().toString().trim();
                        loginTrade(accName, password, accountType);
                        break;
                    // Records the modes and passwords in gpAccountInfo and caches the password
                    // under "ACCOUNT"+accName. With gpSdxEnable it shows AccountHint first, if
                    // there is one, then checkRiskInfo; without gpSdxEnable it goes straight to
                    // continueLogin.
                    case 1://登录成功
                        dismissProgress();
                        app.gpAccountInfo.mBasicInfo.safeType = authType;
                        app.gpAccountInfo.mBasicInfo.accountType = accountType;

                        app.gpAccountInfo.mBasicInfo.PassWord = password;//保存交易密码
                        app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPassword;//存入指令密码
                        app.spUtils.putString("ACCOUNT" + accName, password);//缓存密码，键名加ACCOUNT前缀
                        if (app.gpSdxEnable) {
                            String hint = app.gpAccountInfo.mBasicInfo.AccountHint;//账号提示信息
                            if (!TextUtils.isEmpty(hint)) {
                                Bundle bundle = new Bundle();
                                bundle.putString("dialog_content", hint);
                                bundle.putString("dialog_button", getString(R.string.ql_ok));
                                final RiskInfoDialog hintDialog = RiskInfoDialog.newInstance(bundle);
                                hintDialog.setListener(new RiskInfoDialog.ConfirmListener() {
                                    @Override
                                    public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                                        hintDialog.dismiss();
                                        checkRiskInfo();
                                    }
                                });
                                hintDialog.show(getFragmentManager(), "accounthint");
                            } else {
                                checkRiskInfo();
                            }
                        } else {
                            continueLogin();
                        }
                        break;
                    // Reached after the dialog from showModifyPwdDialog succeeds; the new value
                    // kept in commandPassword is stored before the login is completed.
                    case Packet.FN_MODIFY_PWD://修改认证口令成功
                        showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                        app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPassword;//存入指令密码
                        app.isGpLogin = true;
                        finishLoginSuccess();
                        saveLoginTime();
                        saveBusinessCode();
                        getActivity().finish();
                }
                break;
            case 102://连接交易服务器失败或其他错误返回
                if (msg.obj instanceof String) {
                    String msgStr = (String) msg.obj;
                    // When login/qsdm in the mini config is 34, a machine-binding reply switches
                    // authType to 1 and sends the login again at once, keeping the progress popup
                    // open.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34) {
                        if (msgStr.contains("您的账户已做过机器绑定")) {
                            Logger.log("您的账户已做过机器绑定");
                            authType = 1;
                            loginTrade(accName, password, accountType);
                            return;
                        }
                    }

                    dismissProgress();
                    // Connection-failure text goes to the server-picker dialog. Other text is
                    // shown only when no DialogUtils dialog is up, so only one error box appears
                    // at a time.
                    if (msgStr.contains("连接交易服务器失败")) {
                        showConnectErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (dialog == null || !dialog.isShowing()) {
                        showMessage((String) msg.obj);
                    }
                }

                refreshAuthCode();
                break;
            case 205:
                dismissProgress();
                // With a network the user is offered another server; without one a toast asks them
                // to check the network.
                if (DeviceUtils.isNetworkConnected(context)) {
                    showConnectErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * 发送修改密码请求
     */
    private void requestModifyPwd(String pwd, String newPwd, int i) {
        // Sends the change over the same connection with the logged-in account number and the
        // trade password. Success is handled in handleMessage as code 100 with arg1
        // Packet.FN_MODIFY_PWD.
        app.mTradegpNet.setHandler(netHandler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        bean.pwd = pwd;
        bean.newPwd = newPwd;
        bean.pwdType = i;
        app.mTradegpNet.modifyPassword(bean);
    }


    /**
     * 切换验证码的类型，输入框的类型变化，验证码图片的显示或隐藏
     */
    private void updateAuthCodeView() {
        // Uses the saved auth_code_gp, or the first configured mode when none is saved. Code 0
        // gets a numeric captcha field with its picture; other codes get a hidden numeric password
        // field with no picture, and the field is emptied.
        if (authTypes.size() > 0) {
            int code = app.spUtils.getInt("auth_code_gp", -1);
            if (code == -1) {
                code = authTypes.get(0).code;
            }
            // With one mode, the switch button is hidden for a captcha mode but shown with the
            // mode's label for a password mode. onClick ignores taps on it unless more than one
            // mode exists.
            if (authTypes.size() == 1) {
                if (authTypes.get(0).code == 0) {//显示验证码，图片与提交按钮隐藏
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCheckButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {//显示口令，显示验证提交按钮
                    authCodeIcon.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");

                    authCheckButton.setText(authTypes.get(0).label);
                }
            } else if (authTypes.size() > 1) {
                // With several modes the button always shows the selected mode's label. Example:
                // modes {0,4} with 4 saved gives mode 4's label, a hidden picture and a cleared
                // field.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == code) {
                        authCheckButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (code == 0) {//显示验证码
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
            // authType takes the resolved code even when it matched none of the configured
            // entries.
            authType = code;
        }
    }

    private void showAuthTypePicker(final SparseArray<AccountTypeItem> data) {
        // Preselects the entry whose code equals authType, or the first entry when none does, and
        // lists the labels in SparseArray order.
        String[] items = new String[data.size()];
        int position = 0;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).code == authType) {
                position = i;
            }
            items[i] = data.get(i).label;
        }

        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(items, position, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String text, int position) {
                // The choice is saved as auth_code_gp so updateAuthCodeView restores it next time.
                // Code 0 also draws a new captcha, because the stored authCode has to match the
                // new picture.
                app.spUtils.putInt("auth_code_gp", data.get(position).code);
                authType = data.get(position).code;
                if (data.get(position).code == 0) {//如果是验证码需要更新验证码图片，并设置验证码输入方式
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {//验证码图片隐藏，并设置输入口令方式，输入框为空
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                authCheckButton.setText(text);
            }
        });
        dialog.show();
    }

    private void showAccountTypePicker(final SparseArray<AccountTypeItem> data) {
        // Preselects the current accountType the same way. A choice is saved as account_type_gp
        // and relabels the field, with code 7 as customer number.
        String[] items = new String[data.size()];
        int position = 0;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).code == accountType) {
                position = i;
            }
            items[i] = data.get(i).label;
        }

        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(items, position, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String text, int position) {
                app.spUtils.putInt("account_type_gp", data.get(position).code);
                accountType = data.get(position).code;
                if (data.get(position).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * @param account 账号
     * @param pwd     交易密码
     * @param type    账户类型
     */
    public void loginTrade(final String account, final String pwd, final int type) {
        // Reads the MAC and the auth field on the calling thread, then resolves the IP and sends
        // the login inside an AsyncRunner task.
        loginMac = DeviceUtils.getMacAddress(getActivity());
        loginSafePwd = authCodeEdit.getText().toString().trim();
        AsyncRunner.execute(new AsyncRunner.TaskCallback() {
            @Override
            public void run() {
                final String client_ip = DeviceUtils.getIpAddress();
                sendTradeLogin(account, pwd, type, client_ip);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request 122 comes from the login button. The login goes on either way; when
            // permission is denied IMEI and IMSI get fixed marker texts and ICCID and line number
            // stay empty.
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 权限申请成功，可以做对应的处理
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    app.ICCID = DeviceUtils.getIccid(getActivity());
                    app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                    startTradeLogin(addressList);
                } else {
                    // Permission Denied
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    startTradeLogin(addressList);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        // Request 1 is the phone capture from getLayoutId; result 0 posts LoginEvent(0,0) and
        // closes the host activity.
        if (requestCode == 1 && resultCode == 0) {
            EventBus.getDefault().post(new LoginEvent(0, 0));
            activity.finish();
            return;
        }

        // Checked for any request code. The account returned by AccountManageActivity replaces
        // account_gp and is shown masked, with the cursor at the end.
        if (resultCode == AccountManageActivity.RESULT_ACCOUNT) {
            account_gp = data.getStringExtra("account_gp_zjzh");//获取资金账号
            accountEdit.setText(AccountCrypto.mask(data.getStringExtra("account_gp_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());//光标位置
        }

        // Request 101 matches the risk-check launch in checkRiskInfo; -1 (RESULT_OK) resumes the
        // login flow.
        if (requestCode == 101 && resultCode == -1) {//选择配置账号返回
            continueLogin();
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();

        if (i == R.id.btn_login_trade) {//登录按钮
            String account = accountEdit.getText().toString().trim();
            // The password is stored in the field before validation, so handleMessage later uses
            // the same value even if a check below stops this attempt.
            password = pwdEdit.getText().toString().trim();

            // Checks run in order: network, account, password, captcha. Each failure returns
            // before any connection is made.
            if (!DeviceUtils.isNetworkConnected(context)) {
                showMessage("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            }

            // Recovers the real account from the possibly masked text and the stored account_gp.
            accName = AccountCrypto.unmask(account, account_gp);
            if (TextUtils.isEmpty(password)) {
                showToast("输入密码不能为空！");
                return;
            }

            if (!validateAuthCode()) {
                return;
            }
            // READ_PHONE_STATE is needed to read the device identifiers. When it is not granted
            // the login continues in onRequestPermissionsResult; when it is granted they are read
            // here and the login starts at once.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // 没有权限, 申请之
                Logger.info(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                //授权结果在onRequestPermissionsResult里执行startTradeLogin(addressList)
            } else {
                Logger.info(TAG, "READ_PHONE_STATE Permission 已授权");
                // 有权限了，去放肆吧
                app.IMEI = DeviceUtils.getImei(getActivity());
                app.IMSI = DeviceUtils.getImsi(getActivity());
                app.ICCID = DeviceUtils.getIccid(getActivity());
                app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                startTradeLogin(addressList);
            }
        } else if (i == R.id.layout_logingp_on) {//选择延时登录时间
            timePopup = new ProgressPopup(getActivity(), 1);
            timePopup.setAnimationStyle(R.style.PopupAnimation);
            if (timePopup.isShowing()) {
                timePopup.dismiss();
            } else {
                timePopup.showAtLocation(gpOnLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                timePopup.isShowing();
                // The chosen minutes are shown, saved as ProgressTimeGP_progress and put in
                // app.ProgressTimeGP; initData restores them from the same key.
                timePopup.setMinuteSelectListener(new ProgressPopup.MinuteSelectListener() {
                    @Override
                    public void onMinuteSelected(String data) {
                        minuteView.setText(data + "分钟");//显示
                        app.spUtils.putString("ProgressTimeGP_progress", data);//保存
                        app.ProgressTimeGP = data;//传入
                    }
                });
            }
        } else if (i == R.id.iv_yyb2) {//营业部选择
            // Opens the spinner's own dropdown, whose selection listener is set in
            // setupYybSpinner.
            yybSpinner.performClick();
        } else if (i == R.id.iv_user) {//账户选择
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);//传递股票账号标识
            // The chosen account comes back in onActivityResult as RESULT_ACCOUNT.
            startActivityForResult(intent, 2);
        } else if (i == R.id.iv_authCode) {//图片验证码刷新
            refreshAuthCode();
        } else if (i == R.id.iv_accType) {//账户类型选择
            // Each picker opens only when there is more than one option to choose from.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypePicker(accountTypes);
        } else if (i == R.id.bt_check) {//安全方式
            if (authTypes.size() <= 1) {
                return;
            }
            showAuthTypePicker(authTypes);
        } else if (i == R.id.tv_clear) {
            // Emptying the text also hides the clear button through clearWatcher.
            accountEdit.setText("");
        }
    }

    /**
     * Shows the name part of each "name,code" entry in yybItems. getItem returns the position, so
     * the selection listener reads yybItems directly.
     */
    private class YybAdapter extends BaseAdapter {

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
            YybAdapter.ViewHolder holder;

            // Reuses the row and its ViewHolder when convertView is given, and inflates a new row
            // only when it is null.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.ql_spinner_yyb_item, parent, false);
                holder = new YybAdapter.ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (YybAdapter.ViewHolder) convertView.getTag();
            }
            // Example: "Dept,12" shows "Dept"; a null slot becomes "", which splits into one empty
            // piece and shows empty text.
            String s[] = (yybItems[position] == null ? "" : yybItems[position]).split(",");
            holder.textView.setText("" + s[0]);

            return convertView;
        }
    }

    private YybAdapter yybAdapter = null;

    private void setupYybSpinner() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // The yyb row is used only when login/是否需要设置营业部 equals "yes"; any other value or a missing
        // key hides it.
        if (TextUtils.equals(tradeCfg.getString("login", "是否需要设置营业部", "no"), "yes")) {
            businessMode = 1;
        } else {
            businessMode = -1;
        }
        if (businessMode == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            // Reads DepAccount and the keys dep1..depN from the section of the config returned by
            // app.getTradZtMIniFile, keeping field 1 as name and field 3 as code.
            zhongtaiConfig = app.getTradZtMIniFile();
            int DepAccount = zhongtaiConfig.getInt("trade_zhongtai", "DepAccount", 0);
            //营业部选择项(配置文件存在多个范围项)
            yybItems = new String[DepAccount];
            // Example: DepAccount 2 reads dep1 into slot 0 and dep2 into slot 1; an empty value
            // leaves its slot null. DepAccount 0 gives an empty adapter.
            for (int p = 0; p < DepAccount; p++) {
                String key = "dep" + (p + 1);
                String value = zhongtaiConfig.getString("trade_zhongtai", key, "");
                if (value.length() > 0) {
                    String name = StringUtils.getField(value, 1, ',');
                    int code = StringUtils.getIntField(value, 3, ',');
                    yybItems[p] = name + "," + code;
                }
            }
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Null slots are skipped, so selecting one keeps the previous yyb and code.
                    if (yybItems[position] == null) {
                        return;
                    }
                    selectedYyb = yybItems[position];
                    selectedYybIndex = position;
                    // split(",")[1] is the code part, which sendTradeLogin sends as code_yyb.
                    app.yybCode = selectedYyb.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the saved index so the selection listener can set app.yybCode again.
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 保存营业部Code
     */
    private void saveBusinessCode() {
        // Saves -1 when the spinner never reported a selection.
        if (businessMode == 1) {
            app.spUtils.putInt("Busines_Code", selectedYybIndex);
        }
    }

    /**
     * 保存最后一次账户的登录时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        //获取当前时间
        Date date = new Date(System.currentTimeMillis());
        // Formats the current time with the pattern yyyy-MM-dd HH:mm:ss and stores it as
        // login_time_gp.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = formatter.format(date);
        Logger.log("当前时间：" + time);
        app.spUtils.putString("login_time_gp", time + "");
    }

    /**
     * 显示地址列表
     */
    private void showAddressDialog() {
        // Uses the full stored list, not the filtered addressList. The entry equal to
        // app.mConnectAddress.gpAddress is tagged as the current server and preselected; with no
        // stored addresses no dialog is shown.
        List<String> addressList = app.spUtils.getStringList("addr_trade_gp");

        String connectedAddress = app.mConnectAddress.gpAddress;
        if (addressList == null || addressList.size() < 1)
            return;
        int selectedItem = 0;
        int i = 0;
        List<String> addrs = new ArrayList<String>();
        for (String addr : addressList) {//扫描地址，如果是当前地址，则加上标识
            String name = addr;
            String selected = "";
            if (TextUtils.equals(addr, connectedAddress)) {
                selected = " (当前连接服务器)";
                selectedItem = i;
            }
            i++;
            name = name + selected;
            addrs.add(name);
        }
        // Set before showing, so failure messages that arrive while the user picks do not open
        // more dialogs.
        addressDialogShowing = true;
        final AddressPickerDialog dialog = new AddressPickerDialog(context);
        dialog.setTitle("选择交易服务器");
        final List<String> finalAdrs = addrs;
        final List<String> finalAddressList = addressList;
        dialog.setItems(finalAdrs, selectedItem, new AddressPickerDialog.AddressPickListener() {
            @Override
            public void onPick(String text, final int position) {
                List<String> newAddr = new ArrayList<String>();
                // Logs in again against the picked address alone; the choice is not written to
                // select_addr_trade_gp here.
                newAddr.add(finalAddressList.get(position));//选中的地址
                Logger.info("address==选择==>" + newAddr.get(0));
                startTradeLogin(newAddr);//更换服务器连接
                addressDialogShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * 继续登录,loginType为1时弹出修改口令界面
     */
    private void continueLogin() {
        // With loginType "1" the login completes only after the command password is changed
        // through the dialog and the FN_MODIFY_PWD reply arrives; any other value completes it
        // now.
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
            showModifyPwdDialog();
        } else {
            app.isGpLogin = true;
            finishLoginSuccess();
        }
    }

    /**
     * 显示修改口令输入框
     */
    private void showModifyPwdDialog() {
        // Inflated without a parent. The callback passes this view to modfiyPwd, which reads its
        // three password fields.
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String text, int position) {
                //检查数据填写完整度并作相应的提示
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Saves accName, refreshes the account cache, posts LoginEvent(2,3), starts the heartbeat on a
     * new thread, records the time and yyb index, and finishes the host activity.
     */
    private void finishLoginSuccess() {
        app.isGpLogin = true;
        app.spUtils.putString("account_gp", accName);//保存账号
        updateStoredAccount();//更新存储的股票用户数据
        EventBus.getDefault().post(new LoginEvent(2, 3));
        //启动心跳包发送
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradegpNet.startHeartbeat();
                Logger.debug(TAG, "run: 开始发送心跳");
            }
        }).start();
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }

    private void checkRiskInfo() {
        // An empty RiskInfo continues the login directly. Otherwise the dialog shows it with
        // MutualInfo as the button text and branches on the result code.
        String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;//风险信息需显示在客户端
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);//按钮显示
            final RiskInfoDialog riskDialog = RiskInfoDialog.newInstance(bundle);
            riskDialog.setListener(new RiskInfoDialog.ConfirmListener() {
                @Override
                public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                    riskDialog.dismiss();
                    // Codes 1 and 2 continue the login and codes 3 and 4 open the evaluation. Any
                    // other code only closes the dialog, so the login stays open.
                    if ("1".equals(result.code) || "2".equals(result.code)) {
                        //继续操作
                        continueLogin();
                    } else if ("3".equals(result.code) || "4".equals(result.code)) {
                        //跳转到风险测评界面
                        String url = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(url)) {
                            // A URL starting with http, which also covers https, opens through
                            // ACTION_VIEW. Other values are split on commas, and the first
                            // character of the second field becomes the protocol index; for
                            // example "x,25" gives "2".
                            if (url.toLowerCase().startsWith("http")
                                    || url.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(url);
                                intent.setData(content_url);
                                startActivity(intent);
                            } else {
                                String strProticalIndex = (url.split(","))[1].substring(0, 1);
                                Logger.debug(TAG, "mutualInfoClick: " + strProticalIndex);
                                Intent intent = null;
                                try {
                                    intent = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle mbundle = new Bundle();
                                    mbundle.putString("protical_index", strProticalIndex);
                                    mbundle.putInt("from_where", 2);
                                    intent.putExtras(mbundle);
                                    // Started from the activity with request code 101, which
                                    // matches the branch in onActivityResult that resumes
                                    // continueLogin.
                                    getActivity().startActivityForResult(intent, 101);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });
            riskDialog.show(getFragmentManager(), "riskInfo");
        } else {
            continueLogin();
        }
    }

    /**
     * 验证码判断
     */
    private boolean validateAuthCode() {
        // Only captcha mode 0 is checked, and only when authCodeMode is 1; otherwise any input
        // passes. A wrong code shows a message and draws a new captcha, so the next entry must
        // match the new picture.
        if (authType != 0) {//口令
            return true;
        }
        String input = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {
            if (input.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            }

            if (!authCode.equals(input)) {
                showMessage("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {//券商列表界面返回
        // Runs on the main thread. It applies the broker and saves its code and name, which
        // initBrokers reads back on the next start.
        BrokersInfo info = event.getBrokers();
        if (info == null) return;
        showBrokerInfo(info);
        app.spUtils.putInt("brokers_code", info.qsdm);
        app.spUtils.putString("brokers_name", info.qsName);
    }


    /**
     * 连接失败提示对话框
     */
    private void showConnectErrorDialog(String msg) {
        // Replaces any open DialogUtils dialog with a new one whose OK opens the server list and
        // whose cancel only closes it. Exceptions while showing are only logged.
        if (addressDialogShowing) {//防止接口重复出错调用，弹一次对话框即可
            return;
        }
        try {
            if (dialog != null && dialog.isShowing()) {//对话框显示
                dialog.cancel();//先关闭
                dialog.dismiss();
                dialog = null;//置空重来
            }
            dialog = new DialogUtils(context, msg, "提示", null,
                    true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressDialog();//显示地址列表
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            Logger.log(TAG + "--->DialogShow:" + e.toString());
        }

    }

    /**
     * 更新缓存的股票账户
     */
    private void updateStoredAccount() {
        // Removes the first cached entry among GP_Account0..GP_Account{COUNTGP} whose accName
        // equals the current one, then appends a new entry and saves the raised count. Example:
        // COUNTGP 2 with the account in slot 1 removes slot 1 and writes slot 3.
        for (int i = 0; i < app.COUNTGP + 1; i++) {//存在账号情况下，进行删除操作，覆盖相同账号的缓存
            if (AccountStore.load(gson, cacheStore, "GP_Account" + i) != null) {
                String account_value = AccountStore.load(gson, cacheStore, "GP_Account" + i).accName;//缓存中的账号
                if (TextUtils.equals(account_value, accName)) {
                    AccountStore.remove(cacheStore, "GP_Account" + i);
                    break;
                }
            }
        }
        saveAccountCache();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    private int countSubstring(String subject, String search) {
        // Starting at -2 makes the first search begin at index 0. Each later search starts one
        // past the last hit, so overlapping matches count; "a|b|" with "|" gives 2.
        int count = 0, fromIndex = -2;
        while ((fromIndex = subject.indexOf(search, fromIndex + 1)) != -1) {
            count++;
        }
        return count;
    }

    /**
     * 保存账号与密码到缓存
     */
    private void saveAccountCache() {
        // COUNTGP is raised first, so the new entry takes the next slot number. The entry stores
        // accName, password and each gdzh in gdzhList as a Shares item.
        app.COUNTGP++;
        Account account = new Account();
        account.accName = accName;
        account.accPwd = password;
        for (int i = 0; i < app.gpAccountInfo.gdzhList.size(); i++) {//保存股东账号列表
            Shares shares = new Shares();
            shares.shaName = app.gpAccountInfo.gdzhList.get(i).gdzh;
            account.lst.add(shares);
        }
        AccountStore.save(account, gson, cacheStore, "GP_Account" + app.COUNTGP);
    }

    /**
     * 发送登录
     *
     * @param account       账户号
     * @param password      密码
     * @param accountType   账户类型
     * @param clientAddress 客户端IP地址
     */
    private void sendTradeLogin(String account, String password, int accountType, String clientAddress) {
        // Fills the bean from the arguments, the app-wide device fields, the stored phone and
        // app.yybCode. After login(bean, 5) the whole bean, password included, is stored as JSON
        // in gplogin_info.
        app.mTradegpNet.setHandler(netHandler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = accountType;//类型
        bean.att = 0;
        bean.market = 0;
        bean.account = account;
        bean.tradePwd = password;
        bean.phone = app.spUtils.getString("phone");//上次的手机号码
        bean.ip = clientAddress;
        bean.mac = loginMac;
        bean.imei = app.IMEI;
        bean.imsi = app.IMSI;
        bean.iccid = app.ICCID;
        bean.lineNumber = app.LINENUMBER;
        bean.version = "V5.6.0.50(20201203)";
        bean.code_yyb = app.yybCode;
        bean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;//手机系列,以及Android版本系统
        // Only mode 4 sends the auth field as safePwd; every other mode sends the mode with an
        // empty safePwd.
        if (authType == 4) {//口令登录
            bean.safeType = authType;
            bean.safePwd = loginSafePwd;
        } else {
            bean.safeType = authType;//方式
            bean.safePwd = "";
        }
        bean.fileVersion = app.fileVersion;//股票配置文件版本号
        app.mTradegpNet.login(bean, 5);
        Gson gson = new Gson();
        String tradeLoginString = gson.toJson(bean);
        app.spUtils.putString("gplogin_info", tradeLoginString);//保存登录信息
    }

    private void startTradeLogin(List<String> addressList) {
        // Shows progress and rebuilds the trade connection for the given addresses with netHandler
        // as receiver. An open connection gets the version packet, and a closed one is asked to
        // connect.
        addressDialogShowing = false;
        showProgress("登录中，请稍侯...");
        app.initGpTradeNet(addressList);
        // A null connection after initGpTradeNet means no address could be used, so progress is
        // closed and a toast is shown.
        if (app.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissProgress();
            return;
        }
        app.mTradegpNet.setHandler(netHandler);
        Logger.info(TAG, "是否断开连接：" + !app.mTradegpNet.isConnected());
        if (app.mTradegpNet.isConnected()) {
            app.mTradegpNet.sendVersion(Packet.VERSION, 5);
        } else {
            app.mTradegpNet.connect();
        }
    }

    private void showBrokerInfo(BrokersInfo info) {
        qsNameView.setText(info.qsName);//券商简称
        app.mBrokersInfo = info;

        // Looks up a mipmap named appicon_<qsdm>; getIdentifier returns 0 when there is no such
        // resource, and login_icon is used instead.
        String name = "appicon_" + info.qsdm;
        int imgId = getResources().getIdentifier(name, "mipmap", context.getPackageName());
        Logger.info(TAG, "imgId:" + imgId);
        qsIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        // Addresses from the stored addr_list and from brokers.cfg go into one set, so duplicates
        // merge. Keys addr1..addrN are read, with N the count of "|" in the text, stopping at the
        // first missing key.
        HashSet<String> addrSet = new HashSet<String>();
        String serverAddrList = app.spUtils.getString("addr_list");//all可用地址
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.info(TAG, "serverAddrList=" + serverAddrList);
            int count = countSubstring(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String addrTmp = StringUtils.getValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addrTmp)) {
                    break;
                }
                //选中券商查询
                if (addrTmp.contains(info.qsName) && !addrTmp.contains("期权")) {
                    Logger.info(TAG, "serveraddr:" + addrTmp);
                    addrSet.add(addrTmp.split("\\|")[0]);
                }
            }
        }

        IniFile iniFile = new IniFile();
        String fileName = "brokers.cfg";
        String iniText = iniFile.readFile(context, fileName);
        iniFile.load(iniText);
        String addrList = iniFile.getString("addr_list", "add", "");//地址配置文件读取
        Logger.info(TAG, "addrList=" + addrList);

        int count = countSubstring(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String addrTmp = StringUtils.getValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addrTmp)) {
                break;
            }

            if (addrTmp.contains(info.qsName) && !addrTmp.contains("期权")) {
                Logger.info(TAG, "localaddr:" + addrTmp);
                addrSet.add(addrTmp.split("\\|")[0]);
            }
        }

        // HashSet order is not defined, so the saved order of addr_trade_gp can change from one
        // run to the next.
        List<String> addrList2 = new ArrayList<String>();
        addrList2.addAll(addrSet);
        for (String addr : addrList2) {
            Logger.info(TAG, "Final addr--->" + addr);
        }

        // Saves the list and narrows it to the last chosen server. It then resets and reloads the
        // trade config, so initAccountTypes parses the new broker's settings.
        app.spUtils.putList(addrList2, "addr_trade_gp");//将读取到的地址保存,名为addr_trade_gp
        addressList = filterAddresses(addrList2, app.spUtils.getString("select_addr_trade_gp"));
        Logger.info(TAG, "读取配置文件:" + "trade_server" + info.qsdm + ".ini");
        app.resetConfigurationFile();//重置配置文件

        tradeCfg = app.getTradeCfg();//配置文件指向
        initAccountTypes();
    }

}
