/*
 * Runs the stock-trading login screen. Startup loads the chosen broker, merges its server
 * addresses, and reads the trade config, which supplies the account-type and security-method
 * options. A login click checks the input and the locally drawn captcha, then connects (or
 * re-sends the version on a live connection) through app.mTradegpNet. The replies come back
 * through handleMessage: a 100 reply with arg1 0 sends the credential login, and one with arg1 1
 * stores the session and runs the hint, risk and password-change dialogs before onLoginSuccess.
 * Most steps share state through the app object and through fields such as safeType, accountType,
 * accountName and tradePassword, so the order of these calls matters.
 */
package com.sellalia.ui.huarong.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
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
 * Fragment that receives the trade network's replies through handleMessage and the view clicks
 * through onClick.
 */
public class GpLoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = GpLoginFragment.class.getSimpleName();
    /**
     * True while the server picker is open. showConnectError returns early while it is true, so a
     * failed connect cannot put an error dialog over the picker.
     */
    private boolean addressDialogShowing;
    private QlMobileApp app;
    private TextView minuteView;
    private DialogUtils dialogUtils;
    /**
     * Popup for choosing the minute value shown in minuteView. A new one is built on each click of
     * the anchor row.
     */
    ProgressPopup minutePopup;
    public CacheStore sharedStore;
    // gson实例
    public Gson gson = new Gson();
    private BranchSpinnerAdapter branchAdapter = null;
    private RelativeLayout branchLayout;
    private Spinner branchSpinner;
    protected IniFile zhongtaiIni;
    /**
     * Set to 1 when the trade config asks for a branch, otherwise -1. saveBusinessCode persists
     * the spinner position only when this is 1.
     */
    private int needBranch = -1;
    /**
     * The depItems entry picked in the branch spinner, in "name,code" form. It can be null when
     * that config slot was empty.
     */
    private String selectedBranch = "";
    /**
     * Spinner position of the chosen branch, saved as "Busines_Code" after login.
     */
    private int branchIndex = -1;

    /**
     * Server addresses handed to connectGpTrade. filterAddresses narrows them to one entry when
     * the saved selection matches an address.
     */
    private List<String> addressList;
    /**
     * Captured on the calling thread in loginAfterCheck and read later on the worker thread by
     * sendTradeLogin.
     */
    private String loginMac;
    /**
     * The auth input text at the time loginAfterCheck runs. sendTradeLogin sends it only when
     * safeType is 4.
     */
    private String loginSafePwd;
    private ImageView userIcon;
    private TextView titleView;
    private TextView backView;
    private TextView brokerNameView;
    private ImageView brokerIcon;
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    private Button loginButton;
    private EditText accountEdit;
    private EditText pwdEdit;
    private TextView accountTypeView;
    private LinearLayout popupAnchor;
    private RelativeLayout authCodeLayout;

    /**
     * Value 1 shows the captcha row and makes validateAuthCode compare the input. Any other value
     * hides the row and skips the check.
     */
    private int authCodeMode = -1;
    /**
     * Text of the captcha currently drawn in authCodeIcon. refreshAuthCode replaces it.
     */
    private String authCode;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    private IniFile tradeCfg = null;
    private ImageView branchIcon;
    /**
     * accountType is the value sent as the login type. safeType is the chosen security method: 0
     * means the local captcha, and 4 means the typed code is sent as safePwd.
     */
    private int accountType, safeType;
    private String tradePassword;
    private String accountName;// 登录名
    /**
     * Keyed by position 0..n-1, so get(i) works like a list index. loadTradeConfig rebuilds both
     * arrays.
     */
    private SparseArray<OptionItem> accountTypes = new SparseArray<>();
    private SparseArray<OptionItem> authTypes = new SparseArray<>();
    private Button authTypeButton;
    /**
     * The full account behind the masked text in accountEdit. The login click passes it to
     * AccountCrypto.unmask together with the edit text.
     */
    private String savedAccount;
    /**
     * The auth input taken on the first login reply, or the new password from modfiyPwd. It is
     * stored as CommandPassWord once the login or the change succeeds.
     */
    private String commandPwd;
    /**
     * First character of the second comma field of a non-http QQBIniURL. It is passed to
     * RiskCheckActivity.
     */
    private String protocolIndex;
    private TextView clearView;

    /**
     * Dispatches the trade network's replies by msg.what. Every error branch ends with a fresh
     * captcha, so a code used once cannot be sent again.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Login error. arg1 1 is treated as a connection failure and offers the server picker.
            // Otherwise any String payload is shown as text.
            case 107:// 登录错误
                app.isGpLogin = false;
                dismissProgress();
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        String msgStr = (String) msg.obj;
                        showMessage(msgStr);
                    }
                } else {
                    showConnectError("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 102:// 连接错误
                if (msg.obj instanceof String) {
                    String errMsg = (String) msg.obj;
                    // With broker code 34 in the main ini, a reply containing the machine-binding
                    // text is not shown as an error. safeType becomes 1 and the login is sent
                    // again while the progress stays open.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && errMsg.contains("您的账户已做过机器绑定")) {
                        Logger.log("您的账户已做过机器绑定");
                        safeType = 1;
                        loginAfterCheck(accountName, tradePassword, accountType);
                        return;
                    }
                    dismissProgress();
                    // Connection failures get the retry dialog instead of plain text. The check
                    // below avoids replacing a retry dialog that is already showing.
                    if (errMsg.contains("连接交易服务器失败")) {
                        showConnectError("连接交易服务器失败!");
                        return;
                    }
                    if (dialogUtils == null || !dialogUtils.isShowing()) {
                        showMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 100:// 登录成功
                // arg1 0 re-reads the password and the auth input from the views and sends the
                // credential login. arg1 1 means that login was accepted, so the session data is
                // stored on gpAccountInfo.
                if (msg.arg1 == 0) {
                    tradePassword = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    loginAfterCheck(accountName, tradePassword, accountType);
                } else if (msg.arg1 == 1) {
                    dismissProgress();
                    app.gpAccountInfo.mBasicInfo.safeType = safeType;
                    app.gpAccountInfo.mBasicInfo.accountType = accountType;
                    app.gpAccountInfo.mBasicInfo.PassWord = tradePassword;
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    // The password is also kept in spUtils, keyed by "ACCOUNT" plus the login
                    // name.
                    app.spUtils.putString("ACCOUNT" + accountName, tradePassword);
                    // With gpSdxEnable set, a non-empty AccountHint is shown first, and its button
                    // leads on to checkRiskInfo. Without the flag, risk checks are skipped and
                    // proceedLogin runs directly.
                    if (app.gpSdxEnable) {
                        String accountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            RiskInfoDialog dialog = RiskInfoDialog.newInstance(bundle);
                            dialog.setListener(result -> {
                                dialog.dismiss();
                                checkRiskInfo();
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            checkRiskInfo();
                        }
                    } else {
                        proceedLogin();
                    }
                } else if (msg.arg1 == Packet.FN_MODIFY_PWD) {
                    showMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                }
                break;
            // Failure while handling received data. The network check decides between the
            // server-retry dialog and a short toast.
            case 205:// 处理接收数据错误
                dismissProgress();
                if (DeviceUtils.isNetworkConnected(context)) {
                    showConnectError("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * Counts the matches of sub in str, searching again from one past each hit, so overlapping
     * matches count. The -2 start is only a marker that turns into a first search from 0. Example:
     * "a|b|c" with "|" hits at 1 and 3, then misses, so it returns 2. An empty str returns 0.
     */
    private int countOccurrences(String str, String sub) {
        int lastIndex = -2;
        int count = 0;
        while (lastIndex != -1) {
            if (lastIndex == -2)
                lastIndex = -1;
            lastIndex++;
            lastIndex = str.indexOf(sub, lastIndex);
            if (lastIndex != -1)
                count++;
        }
        return count;
    }

    /**
     * Sends a password change together with the stored fund account and trade password. The reply
     * arrives in handleMessage as 100 with arg1 FN_MODIFY_PWD.
     */
    private void sendModifyPwd(String pwd, String newPwd, int pwdType) {
        app.mTradegpNet.setHandler(netHandler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        bean.pwd = pwd;
        bean.newPwd = newPwd;
        bean.pwdType = pwdType;
        app.mTradegpNet.modifyPassword(bean);
    }

    /**
     * Routes these views to onClick. The broker row gets its own listener in loadBrokerInfo.
     */
    protected void setClickListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        popupAnchor.setOnClickListener(this);
        branchLayout.setOnClickListener(this);
        branchIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authTypeButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * Runs before initViews, so it also sets app and miniFile here. When the SMS switch is 1 and
     * no phone is stored, it opens AuthCodeActivity with request 1, and a cancelled result
     * finishes the host activity.
     */
    @Override
    public int getLayoutId() {
        app = super.app;
        miniFile = app.getMIniFile();
        if (miniFile.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(app.spUtils.getString("phone"))) {
            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }
        return R.layout.ql_activity_login_gp;
    }

    /**
     * Reads authCodeMode before initData uses it. It also restores the saved account counter into
     * app.COUNTGP, which updateAccountRecords needs.
     */
    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeMode = miniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        backView = (TextView) rootView.findViewById(R.id.tv_back);
        brokerNameView = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountEdit = rootView.findViewById(R.id.et_user);
        pwdEdit = rootView.findViewById(R.id.et_pwd);
        accountTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        popupAnchor = rootView.findViewById(R.id.layout_logingp_on);
        minuteView = rootView.findViewById(R.id.tv_logingp_minute);
        branchSpinner = rootView.findViewById(R.id.spinner_yyb);
        TextView tv_yyb = rootView.findViewById(R.id.tv_yyb);
        branchLayout = rootView.findViewById(R.id.rl_yyb_code);
        branchIcon = rootView.findViewById(R.id.iv_yyb2);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeIcon = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearView = rootView.findViewById(R.id.tv_clear);
        sharedStore = CacheStore.getInstance(getActivity());
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        authTypeButton = rootView.findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(textWatcher);
        setClickListeners();
    }

    /**
     * loadBrokerInfo runs first because applyBroker may reset the trade config and replace
     * tradeCfg. Only after that does loadTradeConfig build the option lists.
     */
    @Override
    public void initData() {
        loadBrokerInfo();
        loadTradeConfig();

        titleView.setText(R.string.ql_gp_trade_login);
        // A saved account is shown only in masked form. savedAccount keeps the full value so the
        // login click can recover it.
        String account = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(account)) {
            savedAccount = account;
            String accountInfo = AccountCrypto.mask(account);
            accountEdit.setText(accountInfo);
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        // The captcha is drawn only in mode 1. Otherwise the whole row is hidden.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // A minute value picked earlier overrides the app default, and it is copied back into
        // app.ProgressTimeGP.
        String minuteStr1 = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(minuteStr1)) {
            minuteView.setText(minuteStr1 + "分钟");
            app.ProgressTimeGP = minuteStr1;
        } else {
            minuteView.setText(app.ProgressTimeGP + "分钟");
        }

        // The saved server choice narrows the stored address list to one entry. When nothing
        // matches, the whole list is used.
        addressList = addressList = filterAddresses(app.spUtils.getStringList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));
    }

    /**
     * Reads the three fields of the change-password view and checks them in order: old, new,
     * confirm, then that new equals confirm. The first failure shows a message and stops.
     * commandPwd is set before sending, so the success reply can store it.
     */
    public void modfiyPwd(View view) {
        EditText et_pwd = view.findViewById(R.id.et_pwd);
        EditText et_newPwd = view.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = view.findViewById(R.id.et_confirmPwd);
        String pwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showMessage("请输入原密码");
            return;
        }
        String newPwd = et_newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showMessage("请输入新密码");
            return;
        }
        String confirmPwd = et_confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newPwd;
        sendModifyPwd(pwd, newPwd, 4);
    }

    /**
     * Handles three requests. Request 1 closes the screen on a cancelled SMS check. A
     * RESULT_ACCOUNT reply fills the account field. Request 102 with RESULT_OK (-1) from the risk
     * test continues the login.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        if (resultCode == 0 && requestCode == 1) {
            getActivity().finish();
        } else if (resultCode == AccountManageActivity.RESULT_ACCOUNT) {
            savedAccount = data.getStringExtra("account_gp_zjzh");
            String acc = AccountCrypto.mask(data.getStringExtra("account_gp_zjzh"));
            accountEdit.setText(acc);
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        if (requestCode == 102 && resultCode == -1) {
            proceedLogin();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login_trade:
                // Checks run in this order: network, empty account, unmask, empty password,
                // captcha, phone-state permission. accountName is set before the password check,
                // so it can change even when the login stops there.
                String account = accountEdit.getText().toString().trim();
                tradePassword = pwdEdit.getText().toString().trim();
                boolean hasNet = DeviceUtils.isNetworkConnected(context);
                if (!hasNet) {
                    showMessage("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(account)) {
                    showMessage("输入账户不能为空！");
                    return;
                }

                accountName = AccountCrypto.unmask(account, savedAccount);
                if (TextUtils.isEmpty(tradePassword)) {
                    showMessage("输入密码不能为空！");
                    return;
                }

                if (!validateAuthCode()) return;

                int permissionCheck1 = ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_PHONE_STATE);
                // Without the permission, the request with code 122 continues the login in
                // onRequestPermissionsResult. With it, the device identifiers are read now and the
                // connect starts.
                if (permissionCheck1 != PackageManager.PERMISSION_GRANTED) {
                    Logger.info(TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    Logger.info(TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    app.ICCID = DeviceUtils.getIccid(getActivity());
                    app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                    connectGpTrade(addressList);
                }

                break;
            // Builds the minute popup. A chosen value updates the label, spUtils and
            // app.ProgressTimeGP together.
            case R.id.layout_logingp_on:
                minutePopup = new ProgressPopup(getActivity(), 1);
                minutePopup.setAnimationStyle(R.style.PopupAnimation);
                // 显示PopupWindow
                if (minutePopup.isShowing()) {
                    minutePopup.dismiss();
                } else {
                    minutePopup.showAtLocation(popupAnchor, 81, 0, 10);
                    minutePopup.isShowing();
                    minutePopup.setMinuteSelectListener((time) -> {
                        minuteView.setText(time + "分钟");
                        app.spUtils.putString("ProgressTimeGP_progress", time);
                        app.ProgressTimeGP = time;
                    });
                }
                break;
            case R.id.iv_yyb2:
                branchSpinner.performClick();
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
                // The picker opens only when the config gave more than one option. With one option
                // there is nothing to choose.
                if (accountTypes.size() <= 1) return;
                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check:
                if (authTypes.size() <= 1) return;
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
     * Receives the broker the user picked, on the main thread. applyBroker rebuilds the stored
     * address list, so the filter runs again afterwards. The saved code and name let
     * loadBrokerInfo restore this broker next time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokers = event.getBrokers();
        if (brokers == null) return;
        applyBroker(brokers);
        addressList = filterAddresses(app.spUtils.getStringList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));
        app.spUtils.putInt("brokers_code", brokers.qsdm);
        app.spUtils.putString("brokers_name", brokers.qsName);
    }

    /**
     * Both outcomes connect. A denial sends fixed placeholder identifiers and empty ICCID and line
     * number instead of stopping.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {// 权限被允许
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    app.ICCID = DeviceUtils.getIccid(getActivity());
                    app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                    connectGpTrade(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectGpTrade(addressList);
                }
                break;
            }
        }
    }

    /**
     * One choice parsed from the trade config: the text shown in pickers and the number sent or
     * compared.
     */
    private class OptionItem {
        public String label = "";
        public int value;
    }

    /**
     * Shows the first comma field of each depItems entry. A null entry, from an empty config slot,
     * shows as blank text.
     */
    private class BranchSpinnerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return depItems == null ? 0 : depItems.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself. The selection listener reads depItems by position
            // instead.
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
                holder.textView = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.textView.setText(depItems[position] == null ? "" : depItems[position].split(",")[0]);
            return convertView;
        }


        public final class ViewHolder {
            public TextView textView;
        }
    }

    /**
     * Static, so it is shared by every instance of this fragment. setupBranchSpinner replaces it
     * each time the config needs a branch.
     */
    private static String[] depItems = null;

    /**
     * Increments COUNTGP first, so the record goes into a new slot. Example: COUNTGP 3 stores the
     * account and its holder accounts (gdzh) under "GP_Account4".
     */
    private void saveGpAccount() {
        app.COUNTGP++;
        Account acc = new Account();
        acc.accName = accountName;
        acc.accPwd = tradePassword;
        List<AccountInfo.StockHolderInfo> accounts = app.gpAccountInfo.gdzhList;
        for (AccountInfo.StockHolderInfo holder : accounts) {
            Shares shares = new Shares();
            shares.shaName = holder.gdzh;
            acc.lst.add(shares);
        }
        AccountStore.save(acc, gson, sharedStore, "GP_Account" + app.COUNTGP);
    }

    /**
     * Clears the picker flag and shows progress. It then builds the trade connection from the
     * given addresses, and a null result means no address was usable. The handler is set before
     * connecting so the replies reach handleMessage. A live connection only gets the version
     * packet again.
     */
    private void connectGpTrade(List<String> addressList) {
        addressDialogShowing = false;
        showProgress("登录中，请稍侯...");
        app.initGpTradeNet(addressList);
        if (app.mTradegpNet == null) {
            showMessage("无股票交易连接地址");
            dismissProgress();
            return;
        }
        app.mTradegpNet.setHandler(netHandler);
        Logger.info(TAG, "是否断开连接：" + app.mTradegpNet.isConnected());
        if (!app.mTradegpNet.isConnected()) {
            app.mTradegpNet.connect();
        } else {
            app.mTradegpNet.sendVersion(Packet.VERSION, 5);
        }
    }

    /**
     * 设置业务代码
     */
    private void saveBusinessCode() {
        // Only branch-based configs store the spinner position. setupBranchSpinner restores it
        // through getSavedBusinessCode.
        if (needBranch == 1) {
            app.spUtils.putInt("Busines_Code", branchIndex);
        }
    }

    /**
     * Returns the stored branch position, which becomes the spinner's first selection.
     */
    private int getSavedBusinessCode() {
        if (!TextUtils.isEmpty(app.spUtils.getInt("Busines_Code") + "")) {
            return app.spUtils.getInt("Busines_Code");
        } else {
            return 0;
        }
    }

    /**
     * Shows the clear button only while the account field has text.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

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
     * 刷新验证码
     */
    private void refreshAuthCode() {
        // Draws a new 4-character code. In debug builds it is pre-filled when safeType is 0.
        // Otherwise the field is emptied, so the user must type the new code.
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
     * Non-zero safeType skips the check because the field then holds a command password. Only mode
     * 1 compares the input, exactly and case-sensitively. A wrong code is replaced at once.
     */
    private boolean validateAuthCode() {
        if (safeType != 0) return true;

        String inputCode = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {
            if (inputCode.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            } else if (!authCode.equals(inputCode)) {
                showMessage("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the broker's name and its icon, found by resource name with a default fallback. It
     * then collects that broker's server addresses from spUtils "addr_list" and from the bundled
     * brokers.cfg. Afterwards it reloads the broker's trade config and rebuilds the option lists.
     */
    private void applyBroker(BrokersInfo brokers) {
        brokerNameView.setText(brokers.qsName);
        app.mBrokersInfo = brokers;
        String imgBroker = "appicon_" + brokers.qsdm;
        int imgId = getResources().getIdentifier(imgBroker, "mipmap", context.getPackageName());
        Logger.info(TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        List<String> addressList = new ArrayList<>();
        HashSet<String> set = new HashSet<>();
        String addrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(addrList)) {
            Logger.info(TAG, "serverAddrList=" + addrList);
            // The number of "|" characters bounds the keys tried, addr1..addrN. Example: three "|"
            // try addr1, addr2 and addr3. The loop stops at the first empty value. Entries without
            // the broker name, or containing the options marker, are skipped. Only the text before
            // the first "|" is kept.
            int num = countOccurrences(addrList, "|");
            for (int i = 1; i <= num; i++) {
                String addrInfo = StringUtils.getValue(addrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addrInfo)) {
                    break;
                }
                if (!addrInfo.contains(brokers.qsName) || addrInfo.contains("期权")) {
                    continue;
                }
                Logger.info(TAG, "serveraddr:" + addrInfo);
                String to1 = addrInfo.split("\\|")[0];
                set.add(to1);
            }
        }
        // The same parsing runs on the bundled list. Both sources go into one HashSet, so
        // duplicates collapse and the stored order is not the source order.
        IniFile addrIni = new IniFile();
        String addrPath = addrIni.readFile(context, "brokers.cfg");
        addrIni.load(addrPath);
        String addrList1 = addrIni.getString("addr_list", "add", "");
        Logger.info(TAG, "addrList=" + addrList1);
        int num1 = countOccurrences(addrList1, "|");
        for (int i = 1; i <= num1; i++) {
            String addrInfo = StringUtils.getValue(addrList1, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addrInfo)) {
                break;
            }
            if (!addrInfo.contains(brokers.qsName) || addrInfo.contains("期权")) {
                continue;
            }
            Logger.info(TAG, "localaddr:" + addrInfo);
            String to2 = addrInfo.split("\\|")[0];
            set.add(to2);
        }
        addressList.addAll(set);
        for (String addr : addressList) {
            Logger.info(TAG, "Final addr--->" + addr);
        }
        // Stored as "addr_trade_gp", the key that filterAddresses callers and showAddressPicker
        // read.
        app.spUtils.putList(addressList, "addr_trade_gp");
        Logger.info(TAG, "读取配置文件:trade_server" + brokers.qsdm + ".ini");
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * Parses "|"-separated entries with ","-separated fields. An account entry uses field 1 as its
     * label and field 2 as its value. An auth entry uses field 1 and field 3. Since "".split
     * returns one empty element, accountTypes always gets at least one entry, so get(0) below
     * exists even for an empty key.
     */
    private void loadTradeConfig() {
        if (tradeCfg == null) tradeCfg = app.getTradeCfg();
        String type = tradeCfg.getString("login", "账号类型", "");
        String auth = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");
        String[] accountArrays = type.split("\\|");
        accountTypes.clear();
        if (accountArrays.length > 0) {
            for (int i = 0; i < accountArrays.length; i++) {
                OptionItem item = new OptionItem();
                item.label = StringUtils.getField(accountArrays[i], 1, ',');
                item.value = StringUtils.getIntField(accountArrays[i], 2, ',');
                StringUtils.getIntField(accountArrays[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        // Uses the saved account type, or else the first configured one. The value 7 picks the
        // customer-number label, and any other value the fund-account label.
        int savedAccountType = app.spUtils.getInt("account_type_gp", -1);
        if (savedAccountType == -1) {
            savedAccountType = accountTypes.get(0).value;
        }
        if (savedAccountType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = savedAccountType;
        String[] safeType1 = auth.split("\\|");
        authTypes.clear();
        if (accountArrays.length > 0) {
            for (int i = 0; i < safeType1.length; i++) {
                OptionItem item = new OptionItem();
                item.label = StringUtils.getField(safeType1[i], 1, ',');
                item.value = StringUtils.getIntField(safeType1[i], 3, ',');
                StringUtils.getIntField(safeType1[i], 2, ',');
                authTypes.put(i, item);
            }
        }
        // These need the freshly built authTypes and tradeCfg, so they run last.
        refreshAuthUi();
        setupBranchSpinner();
    }

    /**
     * Picks the saved auth method, or the first one. A single option hides the chooser when it is
     * the captcha (0); otherwise its label is shown. With several options the label of the
     * matching value is shown. The value ends up in safeType, for example a saved 4 makes the
     * field a numeric password input.
     */
    private void refreshAuthUi() {
        if (authTypes.size() <= 0) return;
        int authCode = app.spUtils.getInt("auth_code_gp", -1);
        if (authCode == -1) {
            authCode = authTypes.get(0).value;
        }
        if (authTypes.size() == 1) {
            if (authTypes.get(0).value == 0) {
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                authTypeButton.setVisibility(View.GONE);
                authCodeIcon.setVisibility(View.VISIBLE);
                authCodeEdit.setHint("请输入验证码");
            } else {
                authCodeIcon.setVisibility(View.GONE);
                authTypeButton.setVisibility(View.VISIBLE);
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                authCodeEdit.setHint("请口令验证码");
                authCodeEdit.setText("");
                authTypeButton.setText(authTypes.get(0).label);
            }
        } else {
            for (int i = 0; i < authTypes.size(); i++) {
                if (authTypes.get(i).value == authCode) {
                    authTypeButton.setText(authTypes.get(i).label);
                    break;
                }
            }
            if (authCode == 0) {
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                authCodeIcon.setVisibility(View.VISIBLE);
                authTypeButton.setVisibility(View.VISIBLE);
                authCodeEdit.setHint("请输入验证码");
            } else {
                authCodeIcon.setVisibility(View.GONE);
                authTypeButton.setVisibility(View.VISIBLE);
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                authCodeEdit.setHint("请输入口令验证码");
                authCodeEdit.setText("");
            }
        }
        safeType = authCode;
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String newTime = df.format(new Date());// new Date()为获取当前系统时间
        Logger.log("当前时间：" + newTime);
        app.spUtils.putString("login_time_gp", newTime + "");
    }

    /**
     * Scans slots 0..COUNTGP, removes the first record with the same login name, then appends a
     * new one and persists the counter. Example: COUNTGP 2 and a match in GP_Account1 remove that
     * slot and write GP_Account3, saving 3. Freed slots stay empty, and load skips them as null.
     */
    private void updateAccountRecords() {
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.load(gson, sharedStore, "GP_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.load(gson, sharedStore, "GP_Account" + i).accName, accountName)) {
                    AccountStore.remove(sharedStore, "GP_Account" + i);
                    break;
                }
            }
        }
        saveGpAccount();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * Shows RiskInfo with MutualInfo as the button text. Empty RiskInfo continues the login at
     * once. The dialog result code, read together with ForceRiskBJ and MutualBJ, decides whether
     * to stop, continue, send a confirmation or open the risk test.
     */
    private void checkRiskInfo() {
        AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
        String tips = basicInfo.RiskInfo;
        if (!TextUtils.isEmpty(tips)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", tips);
            bundle.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            RiskInfoDialog dialog = RiskInfoDialog.newInstance(bundle);
            String forceRiskBJ = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setListener(result -> {
                dialog.dismiss();
                // 不强制测评
                if (TextUtils.isEmpty(forceRiskBJ) || "0".equals(forceRiskBJ)) {
                    if ("0".equals(result.code)) {
                        return;
                    }
                    proceedLogin();
                }
                // 强制测评
                if ("1".equals(forceRiskBJ)) {
                    if ("0".equals(result.code)) {
                        return;
                    } else if ("1".equals(result.code) || "2".equals(result.code)) {
                        proceedLogin();
                    } else if ("3".equals(result.code) || "4".equals(result.code)) {
                        String url = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(url)) {
                            if (!url.toLowerCase().startsWith("http") &&
                                    !url.toLowerCase().startsWith("https")) {
                                protocolIndex = url.split(",")[1].substring(0, 1);
                                Logger.debug(TAG, "mutualInfoClick: " + protocolIndex);
                                try {
                                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle bundle1 = new Bundle();
                                    bundle1.putString("protical_index", protocolIndex);
                                    bundle1.putInt("from_where", 2);
                                    intent.putExtras(bundle1);
                                    startActivityForResult(intent, 102);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                            }
                        }
                        return;
                    }
                }
                String mutualBJ = app.gpAccountInfo.mBasicInfo.MutualBJ;
                // Mode "2" acts like the forced case, but MutualBJ "1" also sends the chosen code
                // to the server. A result of "0" only sends the confirmation and never continues
                // the login.
                if ("2".equals(forceRiskBJ)) {
                    if ("0".equals(result.code)) {
                        if ("1".equals(mutualBJ)) {
                            sendRiskConfirm(result.code);
                        }
                    } else if ("1".equals(result.code) || "2".equals(result.code)) {
                        if ("1".equals(mutualBJ)) {
                            sendRiskConfirm(result.code);
                            proceedLogin();
                        } else {
                            proceedLogin();
                        }
                    } else if ("3".equals(result.code) || "4".equals(result.code)) {
                        String url = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(url)) {
                            if (!url.toLowerCase().startsWith("http") &&
                                    !url.toLowerCase().startsWith("https")) {
                                protocolIndex = url.split(",")[1].substring(0, 1);
                                Logger.debug(TAG, "mutualInfoClick: " + protocolIndex);
                                try {
                                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle bundle1 = new Bundle();
                                    bundle1.putString("protical_index", protocolIndex);
                                    bundle1.putInt("from_where", 2);
                                    intent.putExtras(bundle1);
                                    startActivityForResult(intent, 102);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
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
     * Opened when loginType is "1". Its confirm callback reads the fields from the inflated view
     * through modfiyPwd.
     */
    private void showChangePwdDialog() {
        View v = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setTitle("修改口令");
        dialog.setCustomView(v, (text, index) -> modfiyPwd(v));
        dialog.show();
    }

    /**
     * Finishes only when no command-password change is required. The change path completes through
     * the FN_MODIFY_PWD reply instead.
     */
    private void proceedLogin() {
        AccountInfo.BasicInfo accInfo = app.gpAccountInfo.mBasicInfo;
        if ("1".equals(accInfo.loginType)) {
            showChangePwdDialog();
        } else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }

    /**
     * 登录成功事件
     */
    private void onLoginSuccess() {
        app.isGpLogin = true;
        app.spUtils.putString("account_gp", accountName);
        updateAccountRecords();

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (app != null && app.mTradegpNet != null) {
                    app.mTradegpNet.startHeartbeat();
                    Logger.debug(TAG, "run: 开始发送心跳");
                }
            }
        }).start();

        EventBus.getDefault().post(new LoginEvent(2, 3));
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }

    /**
     * Runs only when the main ini broker code is 0, meaning the user picks the broker. It restores
     * a previously picked broker, or asks for one.
     */
    private void loadBrokerInfo() {
        int code = miniFile.getInt("login", "qsdm", -1);
        if (code != 0) return;
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            applyBroker(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }

        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row opens the broker list only while no broker is set or the trade side is
        // not logged in.
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };


    /**
     * Lists the stored addresses and marks the current server, which is also preselected. Picking
     * one reconnects with a one-element list, so only that server is tried.
     */
    private void showAddressPicker() {
        List<String> addressList = app.spUtils.getStringList("addr_trade_gp");
        String current = app.mConnectAddress.gpAddress;
        if (addressList == null || addressList.size() < 1) {
            return;
        }
        final List<String> address = addressList;

        List<String> items = new ArrayList<>();
        int index = 0;
        int i = 0;
        for (String item : address) {
            String ip = item;
            if (TextUtils.equals(item, current)) {
                ip += " (当前连接服务器)";
                index = i;
            }
            items.add(ip);
            i++;
        }

        addressDialogShowing = true;
        AddressPickerDialog dialog = new AddressPickerDialog(context);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(items, index, (text, position) -> {
            List<String> address12 = new ArrayList<>();
            address12.add(address.get(position));
            Logger.info("address==选择==>" + address12.get(0));
            connectGpTrade(address12);
            addressDialogShowing = false;
        });
        dialog.show();
    }


    /**
     * Preselects the entry matching safeType. Picking saves the value and switches the field
     * between the captcha (0) and password-style input, redrawing the captcha when it is needed.
     */
    private void showAuthTypeDialog(SparseArray<OptionItem> options) {
        String[] items = new String[options.size()];
        int selectedIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            OptionItem item = options.get(i);
            if (item.value == safeType) {
                selectedIndex = i;
            }
            items[i] = options.get(i).label;
        }
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(items, selectedIndex, (text, position) -> {
            app.spUtils.putInt("auth_code_gp", options.get(position).value);
            safeType = options.get(position).value;
            if (options.get(position).value == 0) {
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
            authTypeButton.setText(text);
        });
        dialog.show();
    }

    /**
     * Preselects the current accountType. Picking saves the value, and 7 selects the
     * customer-number label.
     */
    private void showAccountTypeDialog(SparseArray<OptionItem> options) {
        String[] items = new String[options.size()];
        int selectedIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            OptionItem item = options.get(i);
            if (item.value == accountType) {
                selectedIndex = i;
            }
            items[i] = options.get(i).label;
        }
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(items, selectedIndex, (text, position) -> {
            app.spUtils.putInt("account_type_gp", options.get(position).value);
            accountType = options.get(position).value;
            if (options.get(position).value == 7) {
                accountTypeView.setText("账户类型(客户号)");
            } else {
                accountTypeView.setText("账户类型(资金账号)");
            }
        });
        dialog.show();
    }

    /**
     * The MAC address and the auth text are read on the calling thread. The IP lookup and the send
     * run through AsyncRunner.
     */
    public void loginAfterCheck(String account, String password, int accountType) {
        loginMac = DeviceUtils.getMacAddress(getActivity());
        loginSafePwd = authCodeEdit.getText().toString().trim();
        AsyncRunner.execute(new AsyncRunner.TaskCallback() {
            @Override
            public void run() {
                String clientIp = DeviceUtils.getIpAddress();
                sendTradeLogin(account, password, accountType, clientIp);

            }
        });
    }


    /**
     * Fills the login request from the arguments, the app's device fields and the branch code.
     * Only safeType 4 carries the typed code as safePwd; other types send it empty. A JSON copy of
     * the whole request is stored as "gplogin_info".
     */
    private void sendTradeLogin(String account, String tradePassword, int accountType, String clientIp) {
        app.mTradegpNet.setHandler(netHandler);
        TradeLoginBean loginBean = new TradeLoginBean();
        loginBean.type = accountType;
        loginBean.att = 0;
        loginBean.market = 0;
        loginBean.account = account;
        loginBean.tradePwd = tradePassword;
        loginBean.phone = app.spUtils.getString("phone");
        loginBean.ip = clientIp;
        loginBean.mac = loginMac;
        loginBean.imei = app.IMEI;
        loginBean.imsi = app.IMSI;
        loginBean.iccid = app.ICCID;
        loginBean.lineNumber = app.LINENUMBER;
        loginBean.version = "V5.6.0.50(20201203)"; // v5.6.0.50
        loginBean.code_yyb = app.yybCode;
        loginBean.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;
        if (safeType == 4) {
            loginBean.safeType = safeType;
            loginBean.safePwd = loginSafePwd;
        } else {
            loginBean.safeType = safeType;
            loginBean.safePwd = "";
        }
        loginBean.fileVersion = app.fileVersion; // 配置文件的版本号
        app.mTradegpNet.login(loginBean, 5);
        String loginString = new Gson().toJson(loginBean);
        app.spUtils.putString("gplogin_info", loginString);
    }

    /**
     * A "yes" config loads dep1..depN from the zhongtai ini. Each entry is kept as name (field 1)
     * plus integer code (field 3). Example: "Main,x,1001" becomes "Main,1001" and selecting it
     * sets yybCode "1001". Empty slots stay null, and selecting one leaves yybCode as it was.
     */
    private void setupBranchSpinner() {
        if (tradeCfg == null) tradeCfg = app.getTradeCfg();
        String key = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(key, "yes")) {
            needBranch = 1;
        } else {
            needBranch = -1;
        }
        if (needBranch == 1) {
            branchLayout.setVisibility(View.VISIBLE);
            zhongtaiIni = app.getTradZtMIniFile();
            int accountCount = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            depItems = new String[accountCount];
            for (int i = 0; i < accountCount; i++) {
                String account = zhongtaiIni.getString("trade_zhongtai", "dep" + (i + 1), "");
                if (account.length() > 0) {
                    String name = StringUtils.getField(account, 1, ',');
                    int code = StringUtils.getIntField(account, 3, ',');
                    depItems[i] = name + "," + code;
                }
            }
            branchAdapter = new BranchSpinnerAdapter();
            branchSpinner.setAdapter(branchAdapter);
            branchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedBranch = depItems[position];
                    branchIndex = position;
                    if (selectedBranch != null) {
                        app.yybCode = selectedBranch.split(",")[1];
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            branchSpinner.setSelection(getSavedBusinessCode());
        } else {
            branchLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns a list holding only the first address that contains s. When s is empty or nothing
     * matches, the input list itself is returned. Example: ["a:1","b:2"] with "b" gives ["b:2"].
     */
    private List<String> filterAddresses(List<String> addresses, String s) {
        List<String> filtered = new ArrayList<>();
        if (!TextUtils.isEmpty(s)) {
            for (String addr : addresses) {
                if (addr.contains(s)) {
                    filtered.add(addr);
                    break;
                }
            }
        }
        return filtered.size() == 0 ? addresses : filtered;
    }


    /**
     * Sends the chosen risk result code with the stored fund account and trade password.
     */
    private void sendRiskConfirm(String mutualValue) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        info.mutualValue = mutualValue;
        app.mTradegpNet.sendMutualValue(info);
    }

    /**
     * Skipped while the server picker is open. An existing dialog is closed and replaced. OK opens
     * the picker to try another server, and any exception while showing is only logged.
     */
    private void showConnectError(String desc) {
        if (addressDialogShowing) return;
        try {
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(context, desc, "提示", null, true);
            dialogUtils.setonClick(new IClickCallBack() {

                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressPicker();
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            Logger.log(TAG + "--->DialogShow:" + e.toString());
        }
    }
}
