/*
 * Drives a trading-account login screen from start to finish. It builds choices from config,
 * validates input, connects the shared app.mTradegpNet client and sends a login request. Replies
 * come back in handleMessage, which may chain into risk disclosure dialogs, a forced
 * command-password change or a risk-questionnaire fetch before onLoginSuccess saves state and
 * finishes the activity. Chosen broker, account type, auth method, address, lock minutes and
 * business code are saved in app.spUtils, so the next visit restores them. The fields account,
 * password, commandPwd, authType and protocolIndex carry values from one step of this asynchronous
 * chain to the next.
 */
package com.sellalia.ui.luzheng.login;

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

import net.alvotec.Packet;
import net.alvotec.TradeNetClient;
import net.alvotec.TradeResponse;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 登录窗口
 */
public class GpLoginFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The tag comes from TradeLoginFragment, so log lines from this screen appear under that
     * class's simple name.
     */
    private static final String TAG = TradeLoginFragment.class.getSimpleName();

    private TextView titleView;
    private TextView backView;
    private EditText accountInput;
    private EditText passwordInput;
    private Button loginButton;
    private TextView brokerNameView;
    private ImageView brokerIcon;
    private TextView accountTypeView;
    private Spinner yybSpinner;
    private ImageView yybArrow;
    private TextView timeView;
    private ImageView accountManageButton;
    private EditText authCodeInput;
    private ImageView authCodeImage;
    private TextView clearView;
    private Button authCheckButton;
    private LinearLayout timeLayout;
    private RelativeLayout yybLayout;
    private RelativeLayout authCodeLayout;
    /**
     * Holds saved-account entries that AccountStore reads and writes under the keys "GP_Account"
     * plus a counter.
     */
    public CacheStore accountStore;
    public Gson gson = new Gson();
    ProgressPopup progressPopup;
    /**
     * Static, so every instance of this fragment shares one array; initBusinessCode refills it and
     * YybAdapter reads it by spinner position.
     */
    private static String[] yybOptions = null;
    private YybAdapter yybAdapter = null;

    /**
     * Set to 1 only when the trade config says a yyb must be chosen; saveBusinessCode writes the
     * code only in that case.
     */
    private int needBusinessCode = -1;
    private String selectedYyb = "";
    /**
     * Holds the spinner position last chosen, not the code parsed from the option; getBusinessCode
     * reads it back to restore the selection.
     */
    private int businessCode = -1;

    /**
     * Set to 1 only from the "LoginAuthCode" config; any other value hides the captcha row and
     * turns checkCaptcha off.
     */
    private int authCodeEnabled = -1;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Set only by refreshCaptcha and compared word for word in checkCaptcha, so initData must call
     * refreshCaptcha before any check runs while captchas are on.
     */
    private String captchaCode;
    private IniFile tradeCfg = null;
    /**
     * Both arrays are keyed 0..n-1 in config order, so get(i) in the choosers and the UI code
     * lines up with the dialog index.
     */
    private SparseArray<LoginOption> accTypeOptions = new SparseArray<>();
    private SparseArray<LoginOption> authCodeOptions = new SparseArray<>();

    /**
     * account is the unmasked value that is actually sent; zjAccount remembers the real saved
     * account while the input box shows only its masked form.
     */
    private String account, password, commandPwd, zjAccount;
    private int accountType;

    /**
     * 0 selects the image captcha; 4 sends the typed code as safePwd; other values come from
     * config or from the machine-binding retry in handleMessage.
     */
    private int authType;
    private String loginMac;
    private String loginSafePwd;
    private List<RiskCheckData> riskQuestions = new ArrayList<>();
    /**
     * Addresses used for the next connect attempt; reduced to the one saved address when that
     * address is still in the list.
     */
    private List<String> addressList;
    private DialogUtils errorDialog;
    /**
     * While true, showErrorDialog does nothing, so a failed connect cannot stack an error dialog
     * over the address picker.
     */
    private boolean addrDialogShown = false;
    protected IniFile zhongtaiCfg;

    /**
     * Assigns miniFile, which initViews and initBrokers read later. When the "SmsSwitch" config is
     * on and no phone number is saved, it first opens AuthCodeActivity with request code 1;
     * onActivityResult closes the host activity if that screen returns result code 0.
     */
    @Override
    public int getLayoutId() {
        miniFile = app.getMIniFile();
        if (miniFile.getInt("SmsSwitch","switch",0) == 1 ) {
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_gp;
    }

    /**
     * Looks up the views, reads the captcha switch and the saved-account counter, and wires the
     * listeners; initData depends on these fields being set first.
     */
    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeEnabled = miniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);

        backView = (TextView) rootView.findViewById(R.id.tv_back);
        brokerNameView = (TextView) rootView.findViewById(R.id.tv_qs);
        brokerIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        accountInput = (EditText) rootView.findViewById(R.id.et_user);
        passwordInput = (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeView = (TextView) rootView.findViewById(R.id.tv_type);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
        timeLayout = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        timeView = (TextView) rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        TextView yybNameView = (TextView) rootView.findViewById(R.id.tv_yyb);
        yybLayout = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);
        yybArrow = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        accountManageButton = (ImageView) rootView.findViewById(R.id.iv_user);
        authCodeInput = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeImage = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        clearView = (TextView) rootView.findViewById(R.id.tv_clear);
        accountStore = CacheStore.getInstance(getActivity());
        // Restores how many "GP_Account" slots have been used, so saveAccount keeps numbering from
        // where the last session stopped.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        authCheckButton = (Button) rootView.findViewById(R.id.bt_check);
        // Keeps the clear button in step with whether the account box holds any text.
        accountInput.addTextChangedListener(textWatcher);
        bindListeners();
    }

    /**
     * Restores saved state into the views. initBrokers can call initAccountTypes again through
     * showBroker; each run clears the option arrays first, so the second run rebuilds them rather
     * than appending.
     */
    @Override
    public void initData() {
        initBrokers();
        initAccountTypes();

        titleView.setText(R.string.ql_gp_trade_login);
        String account =app.spUtils.getString("account_gp");
        // The box shows only the masked account, while zjAccount keeps the full value that
        // AccountCrypto.unmask recovers at login.
        if (!TextUtils.isEmpty(account)) {
            zjAccount = account;
            accountInput.setText(AccountCrypto.mask(account));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }

        // The captcha is generated here so that captchaCode is set before checkCaptcha can compare
        // against it.
        if (authCodeEnabled == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshCaptcha();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // A saved lock time wins and is also copied into app.ProgressTimeGP; otherwise the app's
        // current value is shown unchanged.
        String Progresstime = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(Progresstime)) {
            timeView.setText(Progresstime + "分钟");
            app.ProgressTimeGP = Progresstime;
        } else {
            timeView.setText(app.ProgressTimeGP + "分钟");
        }
        // Narrows the saved address list to the one saved address if it matches; the result is
        // what the login button connects with.
        addressList = filterAddresses(app.spUtils.getStringList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));
    }

    /**
     * iv_accType is wired here and again in initBrokers; setting the same listener twice only
     * replaces it.
     */
    protected void bindListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybArrow.setOnClickListener(this);
        accountManageButton.setOnClickListener(this);
        accountManageButton.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {


        }

        // Shows the clear button only while the account box is non-empty, so it vanishes once
        // tv_clear empties the box.
        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0 ) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Makes a new 4-character code and sets it as the background of the captcha image. In debug
     * builds with authType 0 it fills the input with the code; otherwise it clears the input, so
     * the user must retype after every refresh.
     */
    private void refreshCaptcha() {
        captchaCode = captchaGenerator.createCode(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createDrawable(captchaCode));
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
     * Concatenating with "" always gives a non-empty string, so the first branch always runs and
     * the stored "Busines_Code" int is returned as is.
     */
    private int getBusinessCode() {
        String businessCode = "" + app.spUtils.getInt("Busines_Code");
        if (!TextUtils.isEmpty(businessCode)) {
            businessCode = "" + app.spUtils.getInt("Busines_Code");
        } else {
            businessCode ="0";
        }
        return Integer.parseInt(businessCode);
    }

    // 校验验证码
    private boolean checkCaptcha() {
        // Only the image-captcha method (authType 0) is checked here; other methods accept any
        // input and pass it on as the safe password.
        if(authType !=0){
            return true;
        }
        String code = authCodeInput.getText().toString().trim();
        if (authCodeEnabled != 1) {
            return true;
        }
        if (code.length() < 1) {
            showToast("请输入验证码!");
            return false;
        } else if (!captchaCode.equals(code)) {
            showToast("验证码不正确!");
            refreshCaptcha();
            return false;
        }
        return true;
    }

    /**
     * Raises COUNTGP first, so each save takes a fresh slot: with COUNTGP 3, the account is stored
     * under "GP_Account4". The Account holds the name, the password and one Shares entry for each
     * gdzh in app.gpAccountInfo.gdzhList.
     */
    private void saveAccount() {
        app.COUNTGP ++;
        Account ac = new Account();
        ac.accName = this.account;
        ac.accPwd = this.password;
        List<Shares> list = ac.lst;
        for (AccountInfo.StockHolderInfo shareHeld : app.gpAccountInfo.gdzhList) {
            Shares sh = new Shares();
            sh.shaName = shareHeld.gdzh;
            list.add(sh);
        }
        //存储最新的账户
        AccountStore.save(ac, gson, accountStore, "GP_Account" + app.COUNTGP);      }


    // 保存营业部编号
    private void saveBusinessCode() {
        // The stored value is the spinner position, which initBusinessCode restores through
        // getBusinessCode.
        if (needBusinessCode == 1) {
            app.spUtils.putInt("Busines_Code", businessCode);
        }
    }

    //提交修改口令
    public void  modfiyPwd(View v){
        EditText et_pwd = v.findViewById(R.id.et_pwd);
        EditText et_newPwd = v.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = v.findViewById(R.id.et_confirmPwd);
        String oldPwd = et_pwd.getText().toString().trim();
        if(TextUtils.isEmpty(oldPwd)){
            showMessage("请输入原密码");
            return;
        }
        String newPwd = et_newPwd.getText().toString().trim();
        if(TextUtils.isEmpty(newPwd)){
            showMessage("请输入新密码");
            return;
        }
        String confirmPwd = et_confirmPwd.getText().toString().trim();
        if(TextUtils.isEmpty(confirmPwd)){
            showMessage("请输入确认密码");
            return;
        }
        if(!TextUtils.equals(newPwd,confirmPwd)){
            showMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newPwd;
        changePassword(oldPwd,newPwd,4);
    }

    /**
     * Request code 1 with result 0 closes the host activity, which makes the SMS step in
     * getLayoutId required. An account picked in AccountManageActivity is shown masked, and the
     * full value is kept in zjAccount.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        if (requestCode == 1 && resultCode == 0) {
            getActivity().finish();
        } else if (resultCode == AccountManageActivity.RESULT_ACCOUNT){
            zjAccount = data.getStringExtra("account_gp_zjzh");
            accountInput.setText(AccountCrypto.mask(data.getStringExtra("account_gp_zjzh")));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View v) {
        // Each case matches a view wired in bindListeners or initBrokers; ids that have no case
        // fall through to default and do nothing.
        switch (v.getId()) {
            case R.id.btn_login_trade:
                // 登录
                String user = accountInput.getText().toString().trim();
                // The password is read before any check and is read again from the box when the
                // connection-success message arrives.
                password = passwordInput.getText().toString().trim();
                if (!DeviceUtils.isNetworkConnected(context)) {
                    showToast("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(user)) {
                    showMessage("输入账户不能为空！");
                    return;
                }
                // Uses the typed text and the remembered full account to get the account that
                // login will send.
                account = AccountCrypto.unmask(user,zjAccount);

                if (TextUtils.isEmpty(password)) {
                    showMessage("输入密码不能为空！");
                    return;
                }
                // The captcha check runs last, after the network, account and password checks, so
                // a failed captcha is the only check here that also makes a new code.
                if (!checkCaptcha()) return;

                // 检查是否已授予READ_PHONE_STATE权限
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                            != PackageManager.PERMISSION_GRANTED) {
                    // Without permission, the connect is put off to onRequestPermissionsResult
                    // (request code 122); that method connects whether the user grants or refuses.
                    Logger.log(TAG, "READ_PHONE_STATE Permission Denied");
                    // 未授予权限,向用户请求该权限
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE},
                    122);
                    } else {
                    Logger.log(TAG, "READ_PHONE_STATE Permission 已授权");
                    // Device identifiers are read into app fields here because sendTradeLogin
                    // copies them into the login bean later.
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    app.ICCID = DeviceUtils.getIccid(getActivity());
                    app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                    // Connecting does not log in by itself; the login request goes out only when
                    // handleMessage gets what 100 with arg1 0.
                    connectWithAddresses(addressList);
                }
                break;
            case R.id.layout_logingp_on: {
                // 弹出分钟自锁
                progressPopup = new ProgressPopup(getActivity(), 1);
                progressPopup.setAnimationStyle(R.style.PopupAnimation);
                if (progressPopup.isShowing()) {
                    progressPopup.dismiss();
                } else {
                    progressPopup.showAtLocation(timeLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    progressPopup.isShowing();
                    progressPopup.setMinuteSelectListener(new ProgressPopup.MinuteSelectListener() {
                        @Override
                        public void onMinuteSelected(String minute) {
                            timeView.setText(minute + "分钟");
                            app.spUtils.putString("ProgressTimeGP_progress", minute);
                            app.ProgressTimeGP = minute;
                        }
                    });
                }
                break;
            }
            case R.id.iv_yyb2:
                // 展开营业部列表
                yybSpinner.performClick();
                break;
            case R.id.iv_user:
                // Result code 2 is not checked in onActivityResult; the result code RESULT_ACCOUNT
                // alone decides whether the picked account is used.
                Intent intent1 = new Intent(getActivity(), AccountManageActivity.class);
                intent1.putExtra("from_which_page_account", 14);
                startActivityForResult(intent1, 2);
                break;
            case R.id.iv_authCode:
                //刷新验证码
                refreshCaptcha();
                break;
            case R.id.iv_accType:
                // 切换账号类型
                if (this.accTypeOptions.size() <= 1) return;
                showAccountTypeChooser(this.accTypeOptions);
                break;
            case R.id.bt_check:
                //安全方式
                if (this.authCodeOptions.size() <= 1) return;
                showAuthCodeChooser(this.authCodeOptions);
                break;
            case R.id.tv_clear:
                accountInput.setText("");
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokersInfo = event.getBrokers();
        if (brokersInfo == null) {
            return;
        }
        showBroker(brokersInfo);
        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putString("brokers_name", brokersInfo.qsName);
    }

    /**
     * Branches on msg.what and then msg.arg1. Under what 100, arg1 0 starts the login and arg1 1
     * completes it; the FN_* arg1 values chain the password change and the three
     * risk-questionnaire requests, which must run in order. The what values 107, 102 and 205 each
     * close the progress popup, except for the machine-binding retry, and make a new captcha.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100: {
                if (msg.arg1 == 0) {//交易服务器连接成功
                    // The password and the command code are read again from the inputs at the
                    // moment of connection, so edits made while connecting are the ones sent.
                    password = passwordInput.getText().toString().trim();
                    commandPwd = authCodeInput.getText().toString().trim();
                    login(account,password,accountType);
                } else if (msg.arg1 == 1) {//登录成功
                    dismissProgress();
                    // Saves the chosen auth and account types and both passwords into the shared
                    // account info; changePassword and the risk requests read PassWord from there
                    // later.
                    app.gpAccountInfo.mBasicInfo.safeType = authType;
                    app.gpAccountInfo.mBasicInfo.accountType = accountType;
                    app.gpAccountInfo.mBasicInfo.PassWord = password;
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.spUtils.putString("ACCOUNT"+account, password);

                    String message;

                    // With gpSdxEnable on, an AccountHint dialog is shown first if there is one,
                    // then showRiskInfo; otherwise login completes at once through proceedLogin.
                    if (app.gpSdxEnable) {
                        message = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(message)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", message);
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
                }else if (msg.arg1 == Packet.FN_MODIFY_PWD) {//登录成功：用于提示修改密码后需要再次登录
                    showMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.mBasicInfo.CommandPassWord=commandPwd;
                    app.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                } else if (msg.arg1 == Packet.FN_RISK_QUESTIONS) {
                    Logger.info(TAG, "handlerRecvMsg: 取试题信息成功");
                    TradeResponse response = (TradeResponse) msg.obj;
                    // Clears the list so that repeated fetches don't add duplicate questions; the
                    // answers step then finds each question by its quest number.
                    riskQuestions.clear();
                    int count = response.getRowCount();
                    for (int i = 0; i < count; ++i) {
                        response.moveTo(i);
                        int questNo = response.getInt(Packet.F_QUEST_NO);
                        String title = response.getString(Packet.F_QUEST_TITLE);
                        RiskCheckData data = new RiskCheckData();
                        data.questNo = questNo;
                        // orderNum counts from 1 in the order the rows came back and is put before
                        // the title: row 0 titled T shows as "1、T".
                        data.orderNum = i+1;
                        data.title = data.orderNum + "、" + title;
                        riskQuestions.add(data);
                    }
                    // Asks for the answers only after the questions are stored, because each
                    // answer row is attached to a question that is already in riskQuestions.
                    requestRiskAnswers(protocolIndex);
                } else if (msg.arg1 == Packet.FN_RISK_ANSWERS) {
                    Logger.info(TAG,"handlerRecvMsg: 取取答案信息成功");
                    TradeResponse response = (TradeResponse)msg.obj;
                    int count = response.getRowCount();
                    for (int i=0;i<count;++i) {
                        response.moveTo(i);
                        String answer = response.getString(Packet.F_ANSWER);
                        // Answer rows whose quest number matches no stored question are dropped.
                        RiskCheckData data = RiskCheckData.getDataFromQuestNo(response.getInt(Packet.F_QUEST_NO),riskQuestions);
                        if (data != null) {
                            data.chooseItem.add(answer);
                        }
                    }
                    // The paper request comes last; its reply opens RiskCheckActivity with the
                    // finished question list.
                    requestRiskPaper(protocolIndex);
                } else if (msg.arg1 == Packet.FN_RISK_PAPER) {
                    Logger.info(TAG,"handlerRecvMsg: 取试卷信息成功");
                    TradeResponse response = (TradeResponse)msg.obj;
                    String paperTitle = response.getString(Packet.F_PAPER_TITLE);
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title",paperTitle);
                        bundle.putString("protical_index",protocolIndex);
                        bundle.putInt("from_where",2);
                        // The list is cast to Serializable for the Bundle; it is an ArrayList of
                        // RiskCheckData, and any failure in building or starting the intent is
                        // only printed.
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 107: {
                dismissProgress();
                // When arg1 is 1, the generic connection-failure dialog is shown; otherwise a
                // String payload, if any, is shown as a message.
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showMessage((String)msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshCaptcha();
                break;
            }
            // Shows a String payload as the error, or the connection-failure dialog when the text
            // contains that phrase; non-string payloads show nothing and only make a new captcha.
            case 102: {
                if (msg.obj instanceof String) {
                    String str = (String)msg.obj;

                    // Only for the broker configured with qsdm 34: a machine-binding error sets
                    // authType to 1 and sends the login again at once, keeping the progress popup
                    // up and returning before the captcha refresh.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34) {
                        if (str.contains("您的账户已做过机器绑定")) {
                            Logger.info("您的账户已做过机器绑定");
                            authType = 1;
                            login(account,password, accountType);
                            return;
                        }
                    }
                    dismissProgress();
                    if (str.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    showMessage(str);
                }
                refreshCaptcha();
                break;
            }
            // Uses the current network state to decide between the server-error dialog, which
            // offers the address picker, and a plain no-network toast.
            case 205:
                dismissProgress();
                if (DeviceUtils.isNetworkConnected(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshCaptcha();
                break;
        }
    }

    /**
     * Both outcomes connect. A refusal stores fixed marker strings for IMEI and IMSI and empty
     * ICCID and line number, so the login bean still gets non-null values for them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122: {
                // 权限请求被取消时,grantResults会是空的
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)  {
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    app.ICCID = DeviceUtils.getIccid(getActivity());
                    app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                    connectWithAddresses(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectWithAddresses(addressList);
                }
            }
        }
    }

    /**
     * Builds the account-type and auth-method choices from the "login" section of the trade
     * config, where options are separated by "|" and fields by ",". Account types take their type
     * from field 2, auth methods from field 3. The saved type, or else the first option's type,
     * becomes accountType. Then it updates the auth UI and the yyb picker.
     */
    private void initAccountTypes() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String typeList = tradeCfg.getString("login", "账号类型","");
        String codeList = tradeCfg.getString("login", "安全方式","");
        // app.fileVersion is sent as loginBean.fileVersion, so it must be set before any login.
        app.fileVersion = tradeCfg.getString("base", "ver", "");

        int i ;
        String[] arrType = typeList.split("\\|");
        accTypeOptions.clear();
        if (arrType.length > 0) {
            for ( i = 0; i < arrType.length; i++) {
                LoginOption opt = new LoginOption();
                opt.label = StringUtils.getField(arrType[i], 1, ',');
                opt.type = StringUtils.getIntField(arrType[i], 2, ',');
                StringUtils.getIntField(arrType[i], 3, ',');
                accTypeOptions.put(i, opt);
            }
        }

        // -1 means nothing is saved yet, and then the first config option is the default; an empty
        // option array would make get(0) return null here.
        int accType = app.spUtils.getInt("account_type_gp", -1);
        if (accType == -1) {
            accType = accTypeOptions.get(0).type;
        }
        // Type 7 picks the customer-number label; every other type uses the fund-account label,
        // both here and in showAccountTypeChooser.
        if (accType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = accType;

        String[] arrCode = codeList.split("\\|");
        authCodeOptions.clear();
        i = 0;
        if (arrType.length > 0) {
            for (; i < arrCode.length; i++) {
                LoginOption opt = new LoginOption();
                opt.label = StringUtils.getField(arrCode[i], 1, ',');
                opt.type = StringUtils.getIntField(arrCode[i], 3, ',');
                StringUtils.getIntField(arrCode[i], 2, ',');
                authCodeOptions.put(i, opt);
            }
        }
        initAuthCodeUi();
        initBusinessCode();
    }

    /**
     * Removes at most one earlier slot with the same account name, scanning keys 0..COUNTGP, then
     * appends a new slot through saveAccount and saves the new counter. Example: with COUNTGP 3
     * and the account in slot 1, slot 1 is removed, slot 4 is written and 4 is saved.
     */
    private void updateSavedAccounts() {
        for (int i = 0 ; i < app.COUNTGP+1; i++) {
            Account ac1 = AccountStore.load(gson, accountStore, "GP_Account" + i);
            if (ac1 != null) {
                if (TextUtils.equals(ac1.accName, account)) {
                    AccountStore.remove(accountStore, "GP_Account" + i);//删重
                    break;
                }
            }
        }
        saveAccount();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * Called on both the normal path and the password-change path. It saves the account, starts
     * the heartbeat off the UI thread, posts LoginEvent(2, 3) to EventBus subscribers, saves the
     * time and business code, and closes the host activity.
     */
    private void onLoginSuccess() {
        app.spUtils.putString("account_gp", account);
        updateSavedAccounts();
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradegpNet.startHeartbeat();
            }
        }).start();
        EventBus.getDefault().post(new LoginEvent(2, 3));
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }

    // 登录类型为1时需先修改口令
    private void proceedLogin() {
        // Only loginType "1" forces the command-password dialog; the login stays unfinished until
        // the FN_MODIFY_PWD reply arrives.
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
            showCommandPwdDialog();
        } else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }

    private void showCommandPwdDialog() {
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setTitle("修改口令");
        dialog.setCustomView(dialogView, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String text, int index) {
                // Selecting in the dialog sends the change; modfiyPwd returns early on any bad
                // input, and that returns no result to the dialog.
                modfiyPwd(dialogView);
            }
        });
        dialog.show();
    }

    /**
     * Does nothing if there are no auth options, so authType keeps its earlier value. With one
     * option, the chooser button is hidden only for type 0. With several, the button shows the
     * label of the option matching the saved or default type. Only type 0 shows the captcha image;
     * other types use a hidden numeric input that is cleared.
     */
    private void initAuthCodeUi() {
        int authCodeType;
        int i;
        if (authCodeOptions.size() > 0) {
            authCodeType = app.spUtils.getInt("auth_code_gp", -1);
            if (authCodeType == -1) {
                authCodeType = authCodeOptions.get(0).type;
            }
            if (authCodeOptions.size() == 1) {
                LoginOption loginOption = authCodeOptions.get(0);
                if (loginOption.type == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCheckButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    authCheckButton.setText(authCodeOptions.get(0).label);
                }
            } else {
                int index;
                // If no option matches the saved type, the button keeps its earlier text, yet
                // authType still takes the saved value.
                for (i = 0; i < authCodeOptions.size(); i++) {
                    LoginOption loginOption = authCodeOptions.get(i);
                    if (loginOption.type == authCodeType) {
                        index = i;
                        authCheckButton.setText(authCodeOptions.get(index).label);
                        break;
                    }
                }
                if (authCodeType == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            authType = authCodeType;
        }
    }



    /**
     * Replaces any open error dialog instead of stacking a second one. Its OK button opens the
     * server picker, and any exception while showing it is only logged.
     */
    private void showErrorDialog(String message) {
        if (addrDialogShown) {
            return;
        }
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(context, message, "提示", null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressDialog();//显示选择服务器
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            Logger.info(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Lists the saved addresses and marks and preselects the one in use. Picking one reconnects
     * with a list holding only that address. An empty or missing list means no dialog opens.
     */
    private void showAddressDialog() {
        List<String> addressList = app.spUtils.getStringList("addr_trade_gp");
        String currentAddr = app.mConnectAddress.gpAddress;
        if (addressList == null || addressList.size() < 1) {
            return;
        }
        List<String> itemList = new ArrayList<>();
        int i;
        int selectItem = 0;
        for (i = 0; i < addressList.size(); i++) {
            String addr = addressList.get(i);
            String title = addr;
            if (TextUtils.equals(addr, currentAddr)) {
                selectItem = i;
                title += " (当前连接服务器)";
            }
            itemList.add(title);
        }
        // Set before showing, so connect failures that arrive while the picker is open do not open
        // error dialogs over it.
        addrDialogShown = true;
        //显示dialog
        AddressPickerDialog dialog = new AddressPickerDialog(context);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(itemList, selectItem, new AddressPickerDialog.AddressPickListener() {
            @Override
            public void onPick(String addr, int index) {
                List<String> list = new ArrayList<>();
                list.add(addressList.get(index));
                Logger.log("address==选择==>" + list.get(0));
                connectWithAddresses(list);
                addrDialogShown = false;
            }
        });
        dialog.show();
    }



    /**
     * Rebuilds the shared client from the given addresses. It reuses an open connection by sending
     * the version packet; otherwise it connects. Either path is followed by handleMessage; a null
     * client means no address was usable and the progress popup is closed.
     */
    private void connectWithAddresses(List<String> addresses) {
        addrDialogShown = false;
        showProgress("登录中，请稍侯...");
        app.initGpTradeNet(addresses);
        if (app.mTradegpNet == null) {
            showMessage("无股票交易连接地址");
            dismissProgress();
            return;
        }

        // The client belongs to the app, so the handler is set again so that its replies come to
        // this fragment.
        app.mTradegpNet.setHandler(netHandler);
        Logger.log(TAG, "是否断开连接：" + app.mTradegpNet.isConnected());
        if (!app.mTradegpNet.isConnected()) {
            app.mTradegpNet.connect();
        } else {
            app.mTradegpNet.sendVersion(Packet.VERSION, 5);
        }
    }


    /**
     * The MAC and safe password are read on the calling thread, before the work moves off it; the
     * IP lookup and sendTradeLogin run through AsyncRunner.
     */
    public void login(String account, String password, int accType) {
        loginMac = DeviceUtils.getMacAddress(getActivity());
        loginSafePwd = authCodeInput.getText().toString().trim();
        AsyncRunner.execute(new AsyncRunner.TaskCallback() {
            @Override
            public void run() {
                String localIP = DeviceUtils.getIpAddress();
                sendTradeLogin(account, password, accType, localIP);
            }
        });
    }

    /**
     * Fills the login bean from the arguments, the device fields saved in app, the yyb code and
     * the config file version. It sends the bean with 5 as the second argument and saves it as
     * JSON under "gplogin_info".
     */
    private void sendTradeLogin(String account, String password, int accType, String localIP) {
        TradeNetClient client = app.mTradegpNet;
        client.setHandler(netHandler);

        TradeLoginBean loginBean = new TradeLoginBean();
        loginBean.type = accType;
        loginBean.att = 0;
        loginBean.market = 0;
        loginBean.account = account;
        loginBean.tradePwd = password;
        loginBean.phone= app.spUtils.getString("phone");
        loginBean.ip = localIP;
        loginBean.mac = loginMac;
        loginBean.imei = app.IMEI;
        loginBean.imsi = app.IMSI;
        loginBean.iccid = app.ICCID;
        loginBean.lineNumber = app.LINENUMBER;
        loginBean.version = "V5.6.0.50(20201203)";
        loginBean.code_yyb = app.yybCode;//营业部编号
        loginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only auth type 4 sends the typed code as safePwd; every other type sends safeType with
        // an empty safePwd.
        if(authType ==4){//操作口令验证方式
            loginBean.safeType = authType;
            loginBean.safePwd = loginSafePwd;
        }
        else{
            loginBean.safeType = authType;
            loginBean.safePwd = "";
        }
        loginBean.fileVersion = app.fileVersion;

        app.mTradegpNet.login(loginBean, 5);
        app.spUtils.putString("gplogin_info",new Gson().toJson(loginBean));//保存登录信息
    }

    // 修改口令
    private void changePassword(String oldPwd, String newPwd, int pwdType) {
        TradeNetClient client = app.mTradegpNet;
        client.setHandler(netHandler);

        ModfiyPwdBean bean = new ModfiyPwdBean();
        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        bean.pwd = oldPwd;
        bean.newPwd = newPwd;
        bean.pwdType = pwdType;

        app.mTradegpNet.modifyPassword(bean);
    }


    // 安全方式
    private void showAuthCodeChooser(final SparseArray<LoginOption> options) {
        String[] items = new String[options.size()];
        int defIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            LoginOption opt = options.get(i);
            if (opt.type == authType) {
                defIndex = i;
            }
            items[i] = options.get(i).label;
        }
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(items, defIndex, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String text, int index) {
                app.spUtils.putInt("auth_code_gp", options.get(index).type);
                authType = options.get(index).type;
                if (options.get(index).type == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    refreshCaptcha();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                authCheckButton.setText(text);

            }
        });
        dialog.show();
    }


    // 账号类型
    private void showAccountTypeChooser(final SparseArray<LoginOption> options) {
        String[] items = new String[options.size()];
        int defIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            LoginOption opt = options.get(i);
            if (opt.type == accountType) {
                defIndex = i;
            }
            items[i] = opt.label;
        }
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(items, defIndex, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String text, int index) {
                app.spUtils.putInt("account_type_gp", options.get(index).type);
                accountType = options.get(index).type;
                if (options.get(index).type == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }

            }
        });
        dialog.show();
    }

    // 获取协议编号
    private String protocolIndex;

    /**
     * Shows RiskInfo with the MutualInfo button text and branches on ForceRiskBJ and the returned
     * code. Empty or "0": code "0" stops, anything else proceeds. "1": "1"/"2" proceed, while
     * "3"/"4" open QQBIniURL or start the questionnaire. "2": like "1", but when MutualBJ is "1"
     * it reports the code first, and code "0" reports without proceeding.
     */
    private void showRiskInfo() {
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

                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                        if ("0".equals(result.code)) {
                            return;
                        }
                        proceedLogin();
                    }

                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(result.code)) {
                            return;
                        }
                        if ("1".equals(result.code) || "2".equals(result.code)) {
                            proceedLogin();
                        } else if ("3".equals(result.code) || "4".equals(result.code)) {
                            String riskUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(riskUrl)) {
                                if (riskUrl.toLowerCase().startsWith("http") || riskUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(riskUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    // For a URL without an http prefix, the first character of its
                                    // second comma field becomes the protocol index: "p,7x" gives
                                    // "7". The three risk requests reuse this value.
                                    protocolIndex = riskUrl.split(",")[1].substring(0, 1);
                                    Logger.debug(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestRiskQuestions(protocolIndex);
                                }
                            }
                            return;
                        }
                    }

                    String mutualBj = app.gpAccountInfo.mBasicInfo.MutualBJ;
                    if ("2".equals(forceRiskBj)) {
                        if ("0".equals(result.code)) {
                            if ("1".equals(mutualBj)) {
                                sendRiskMutual(result.code);
                            }
                        } else if ("1".equals(result.code) || "2".equals(result.code)) {
                            if ("1".equals(mutualBj)) {
                                sendRiskMutual(result.code);
                                proceedLogin();
                            } else {
                                proceedLogin();
                            }
                        } else if ("3".equals(result.code) || "4".equals(result.code)) {
                            String riskUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(riskUrl)) {
                                if (riskUrl.toLowerCase().startsWith("http") || riskUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(riskUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = riskUrl.split(",")[1].substring(0, 1);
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
            proceedLogin();
        }
    }

    /**
     * Reports the user's dialog choice using the stored ZJZH and trade password; the reply goes to
     * netHandler.
     */
    private void sendRiskMutual(String code) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        info.mutualValue = code;
        app.mTradegpNet.sendMutualValue(info);
    }

    /**
     * First of the three questionnaire requests; its FN_RISK_QUESTIONS reply starts the answers
     * request.
     */
    private void requestRiskQuestions(String protocol) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = protocol;
        app.mTradegpNet.queryRiskQuestions(info);
    }

    /**
     * Shows the yyb picker only when the config value is exactly "yes". Options are read from keys
     * dep1..depN, where N is DepAccount, and stored as "name,code". Picking one saves the position
     * and sets app.yybCode, which the login bean sends.
     */
    private void  initBusinessCode() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String hasbusinessCode = tradeCfg.getString("login", "是否需要设置营业部","no");
        if (TextUtils.equals(hasbusinessCode, "yes")) {
            needBusinessCode = 1;
        } else {
            needBusinessCode = -1;
        }

        int maxDeep ;
        if (needBusinessCode == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            zhongtaiCfg = app.getTradZtMIniFile();
            maxDeep= zhongtaiCfg.getInt("trade_zhongtai", "DepAccount", 0);
            // Entries with an empty config value stay null; the adapter shows them as blank, and
            // selecting one is ignored.
            yybOptions = new String[maxDeep];
            for (int i = 0 ; i < maxDeep; i++) {
                String optionKey = "dep" + (i+1);
                String option = zhongtaiCfg.getString("trade_zhongtai",optionKey,"");
                if (option.length() > 0) {
                    String yybName = StringUtils.getField(option,1,',');
                    int yybCode = StringUtils.getIntField(option,3,',');
                    yybOptions[i] = yybName + "," + yybCode;
                }
            }
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (yybOptions[position] == null) {
                        return;
                    }
                    selectedYyb = yybOptions[position];
                    // The position, not the parsed code, is what saveBusinessCode stores and
                    // setSelection restores.
                    businessCode = position;
                    // Takes the part after the first comma: option "A,12" sets app.yybCode to
                    // "12".
                    app.yybCode = selectedYyb.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    //请求试卷
    private void requestRiskPaper(String protical) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = protical;
        app.mTradegpNet.queryRiskPaper(info);
    }


    // 请求答案
    private void requestRiskAnswers(String protocol) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = protocol;
        app.mTradegpNet.queryRiskAnswers(info);
    }
    /**
     * Feeds the spinner straight from the static yybOptions array; each row shows only the name
     * before the first comma, or blank for a null entry.
     */
    private class YybAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (yybOptions == null) {
                return 0;
            }
            return yybOptions.length;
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
            // Inflates a row only when no recycled view is given, and caches its TextView in the
            // tag for reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String option = yybOptions[position];
            String text = option == null ? "" : option.split(",")[0];
            holder.textView.setText("" + text);
            return convertView;
        }

        public final class ViewHolder {
            public TextView textView;
        }
    }

    /**
     * One config choice: a label for the dialogs and the int type saved and sent in the login.
     */
    private class LoginOption {
        public String label = "";
        public int type;
    }

    /**
     * Returns the full list when no address is saved or none contains it. Otherwise it returns a
     * new list with only the first entry that contains the saved text: for entries [x1, x2] where
     * only x2 contains the saved text, the result is [x2].
     */
    private List<String> filterAddresses(List<String> addressList, String selectAddr) {
        List<String> newList = new ArrayList<>();

        if (TextUtils.isEmpty(selectAddr)) {
            return addressList;
        }

        for (String str : addressList) {
            if (str.contains(selectAddr)) {
                newList.add(str);
                break;
            }
        }

        if (newList.size() == 0) {
            return addressList;
        }
        return newList;
    }

    /**
     * Runs only when the "login" qsdm config value is 0. A broker code saved in spUtils is
     * restored and shown, which also reloads addresses and config; otherwise a prompt is shown.
     * The account row opens the broker picker only while no broker is set or trade login is off.
     */
    public void initBrokers(){
        // Turning the int into a string and parsing it back gives the same int, so the default -1
        // also returns early.
        String value = miniFile.getInt("login", "qsdm", -1) + "";
        if(Integer.parseInt(value) !=0){
            return;
        }
        int spValue = app.spUtils.getInt("brokers_code");

        if (spValue != 0 ) {//缓存中如果有且不为空，则显示
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            showBroker(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        if (app.mBrokersInfo == null || (app.mBrokersInfo != null && !app.isTradeLogin)) {//为空或者券商信息非空且没有登录
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * Opens the broker picker; the chosen broker comes back through the BrokersEvent handler, not
     * through an activity result.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.rl_account:{

                    Intent intent = new Intent(context, QLSelectBrokersActivity.class);
                    startActivity(intent);
                    break;
                }

            }
        }
    };
    /**
     * Shows the broker's name and its icon, falling back to login_icon when "appicon_"+qsdm has no
     * resource. It gathers server addresses whose entry contains the broker name and not "期权",
     * from both the saved "addr_list" and the local brokers.cfg. The text before the first "|" of
     * each entry is kept, with duplicates removed through a HashSet, whose order is not fixed. It
     * then saves and filters the list, reloads the trade config and rebuilds the login options.
     */
    private void showBroker(BrokersInfo b) {
        brokerNameView.setText(b.qsName);
        app.mBrokersInfo = b;

        String imgName = "appicon_" + b.qsdm;
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        Logger.log(TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        HashSet<String> set = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list" );
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.log(TAG, "serverAddrList=" + serverAddrList);
            // The count of "|" characters is the upper bound for the keys addr1..addrN, and the
            // loop stops at the first missing key.
            int cntServer = countOccurrences(serverAddrList, "|");//分割服务器地址
            for (int i = 1; i <= cntServer; i++) {
                String tmpServer = StringUtils.getValue(serverAddrList, "addr"+i, '=', ',');//提取对应key值的服务器
                if (TextUtils.isEmpty(tmpServer)) {
                    break;
                }
                if (tmpServer.contains(b.qsName) && !tmpServer.contains("期权")) {
                    Logger.log(TAG, "serveraddr:" + tmpServer);
                    String[] arr = tmpServer.split("\\|");
                    set.add(arr[0]);
                }
            }
        }
        //本地配置的服务器
        IniFile iniFile = new IniFile();
        iniFile.load(iniFile.readFile(context, "brokers.cfg"));
        String addrList = iniFile.getString("addr_list","add","");
        Logger.log(TAG, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String server = StringUtils.getValue(addrList, "addr"+i, '=', ',');
            if (TextUtils.isEmpty(server)) {
                break;
            }
            if (server.contains(b.qsName) && !server.contains("期权")) {
                Logger.log(TAG, "localaddr:" + server);
                String[] arr = server.split("\\|");
                set.add(arr[0]);
            }
        }
        List<String> addrList2 = new ArrayList<>();
        addrList2.addAll(set);
        for (String s : addrList2) {
            Logger.log(TAG, "Final addr--->" + s);
        }
        // Saves the merged list where showAddressDialog and initData read it.
        app.spUtils.putList(addrList2, "addr_trade_gp");
        addressList = filterAddresses(addrList2, app.spUtils.getString("select_addr_trade_gp"));
        Logger.log(TAG, "读取配置文件:trade_server" + b.qsdm + ".ini");
        // Reloads the trade config for the new broker before initAccountTypes reads its options.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();

        initAccountTypes();
    }

    /**
     * Counts non-overlapping occurrences of sub. For "a|b|c" and "|", it finds index 1, then
     * searches from 2 and finds 3, then searches from 4 and finds nothing, so it returns 2. The -2
     * start value only marks the first pass so that the search begins at index 0.
     */
    private int countOccurrences(String str, String sub) {
        int cnt = 0;
        int start = -2;
        while (start != -1) {
            if (start == -2) {
                start = -1;
            }
            start++;
            start = str.indexOf(sub, start);
            if (start != -1) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Saves local time as "yyyy-MM-dd HH:mm:ss" under "login_time_gp"; a new formatter is created
     * on each call.
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String nowTime = sdf.format(new Date());
        Logger.info("当前时间：" + nowTime);
        app.spUtils.putString("login_time_gp",""+nowTime);
    }
}
