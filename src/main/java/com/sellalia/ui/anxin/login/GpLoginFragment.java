/*
 * Runs a stock trading login screen. It reads the trade config to build the account-type and
 * safety-method choices, the yyb spinner and the captcha. It gathers server addresses for the
 * chosen broker, checks the user's input, then connects through app.mTradegpNet with netHandler
 * set. Replies come back through handleMessage: a login reply leads to a pending-tasks query, then
 * either to an agency screen or to dispatchLogin, which ends in onLoginSuccess or a forced
 * command-password change. State is shared through the app object and app.spUtils. getLayoutId
 * must set app and miniFile before initViews and initData read them.
 */
package com.sellalia.ui.anxin.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import net.alvotec.TradeMarkSender;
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
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.AddressPickerDialog;
import com.sellalia.common.view.ProgressPopup;
import com.sellalia.common.view.OptionDialog;
import com.sellalia.login.RiskCheckData;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.ui.anxin.sdx.AnXinAgencyActivity;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.DeviceUtils;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.AsyncRunner;
import com.sellalia.utils.CacheStore;
import com.sellalia.utils.StringUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.AccountStore;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.login.LoginEvent;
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
 * Fragment that owns every view on the login form, the options built from config and the
 * credentials typed in. One onClick handles most taps, and handleMessage receives all network
 * replies for this screen.
 */
public class GpLoginFragment extends BaseFragment implements View.OnClickListener {

    private static final String LOG_TAG = GpLoginFragment.class.getSimpleName();

    public Gson gson = new Gson();

    private QlMobileApp app;

    private TextView titleView;
    private TextView backView;
    private TextView brokersNameView;
    private ImageView brokersIcon;
    private EditText accountInput;
    private EditText pwdInput;
    private TextView accountTypeView;
    private Button loginButton;

    /**
     * 进度条时间设置布局
     */
    private LinearLayout timeLayout;
    private TextView minuteView;
    private Spinner yybSpinner;
    private RelativeLayout yybLayout;
    private ImageView yybArrow;
    private ImageView userIcon;

    /**
     * Static, so every instance of this fragment shares it. Each entry has the form "name,code".
     * Entries whose dep key is empty in the config stay null, and the adapter shows them as blank
     * rows.
     */
    private static String[] yybList = null;
    private YybAdapter yybAdapter = null;

    /**
     * Set to 1 only when the trade config value "是否需要设置营业部" equals "yes", otherwise -1.
     * saveBusinessCode stores the spinner index only when this is 1.
     */
    private int busiFlag = -1;
    /**
     * currentYyb and yybIndex are written by YybAdapter.getView when it renders the spinner's
     * selected row, not by a selection listener.
     */
    private String currentYyb = "";
    private int yybIndex = -1;
    protected IniFile tradeZtIniFile;
    private int accountType;
    /**
     * 账号
     */
    private String accountNo;

    /**
     * 交易账户
     */
    private String loginAccount;
    /**
     * 交易密码
     */
    private String password;
    /**
     * 命令密码
     */
    private String commandPwd;
    /**
     * Read from miniFile section LoginAuthCode, key authcode, in initViews. When it is 1, the
     * captcha layout is shown and checkAuthCode compares the typed code against authCode.
     */
    private int authCodeMode = -1;
    private EditText authCodeInput;
    private ImageView authCodeImage;
    /**
     * The captcha text most recently produced by refreshAuthCode. It is replaced on every refresh,
     * so a code that failed cannot be reused.
     */
    private String authCode;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    private IniFile tradeCfg = null;

    private RelativeLayout authCodeLayout;
    private  TextView clearButton;
    private List<String> addressList;

    private DialogUtils msgDialog;
    /**
     * True while the server picker dialog is open. While it is set, showErrorDialog returns
     * without showing anything. It is cleared on a pick and on every login tap.
     */
    private boolean addressDialogShowing;
    /**
     * The selected safety method. 0 means the local image captcha, and 4 makes doTradeLogin send
     * the typed safe password. The machine-binding retry in handleMessage sets it to 1.
     */
    private int safeType;
    /**
     * loginMac and loginSafePwd are captured on the calling thread in loginWithAccount, so the
     * background task does not have to touch views.
     */
    private String loginMac;
    private String loginSafePwd;
    private Button checkButton;
    /**
     * Sent as the protocol index in both risk requests and handed to RiskCheckActivity as
     * "protical_index".
     */
    private String protocolIndex;

    /**
     * Keys run from 0 to n-1 in config order, so get(i) works like a list index and size() gives
     * the option count.
     */
    private SparseArray<SelectOption> accountTypes = new SparseArray<SelectOption>();
    private SparseArray<SelectOption> authTypes = new SparseArray<SelectOption>();

    /**
     * Shows the clear button only while the account field holds text. The tv_clear click empties
     * the field, which hides the button again.
     */
    TextWatcher clearWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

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
    public CacheStore cacheStore;
    ProgressPopup popupWindow;

    /**
     * Cleared and rebuilt from each questions reply, then filled with answers by question number.
     * It is passed whole to RiskCheckActivity when the paper arrives.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();

    /**
     * Attached to the broker row only by restoreBrokers, and only when no broker is set or the
     * trade account is not logged in.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context,QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Used after the pending-tasks step: when there are no tasks, when the pending-tasks query
     * fails, or when the agency screen returns RESULT_OK for request 103. A loginType of "1"
     * forces the command-password change dialog, and login completes only after the change
     * succeeds.
     */
    private void dispatchLogin() {
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
            showModifyPwdDialog();
        } else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }

    /**
     * Rebuilds both option lists from the trade config, then refreshes the captcha and yyb views.
     * applyBrokers calls this again after switching config, so it must tolerate being run more
     * than once.
     */
    private void loadTradeConfig() {
        if (tradeCfg == null) tradeCfg = app.getTradeCfg();

        // 加载配置账号类型
        String account_types = tradeCfg.getString("login", "账号类型", "");
        // 加载配置安全方式
        String safe_type = tradeCfg.getString("login", "安全方式", "");
        // Kept on app so doTradeLogin can send it as acc.fileVersion.
        app.fileVersion = tradeCfg.getString("base", "ver", "");

        // Entries are separated by "|". Within an entry, comma field 1 is the label and field 2 is
        // the type.
        String[] account_split = account_types.split("\\|");
        accountTypes.clear();
        if (account_split.length > 0) {
            for (int i = 0; i < account_split.length; i++) {
                SelectOption option = new SelectOption();
                option.label = StringUtils.getField(account_split[i], 1, ',');
                option.type = StringUtils.getIntField(account_split[i], 2, ',');
                StringUtils.getIntField(account_split[i], 3, ',');
                accountTypes.put(i, option);
            }
        }

        // 默认就用列表的第一个
        int last_accounttype = app.spUtils.getInt("account_type_gp", -1);
        // A stored choice from showAccountTypePicker takes precedence. -1 means nothing was
        // stored, so the first configured type is used.
        if (last_accounttype == -1)
            last_accounttype = accountTypes.get(0).type;

        // Type 7 gets the customer-number label. Every other type gets the fund-account label, and
        // the same rule is used in showAccountTypePicker.
        if (last_accounttype == 7)
            accountTypeView.setText("账户类型(客户号)");
        else
            accountTypeView.setText("账户类型(资金账号)");

        accountType = last_accounttype;

        String[] safes_split = safe_type.split("\\|");

        authTypes.clear();

        if (account_split.length > 0) {
            // Safe-type entries take their type from comma field 3, unlike account entries, which
            // use field 2.
            for (int i = 0; i < safes_split.length; i++) {
                SelectOption option = new SelectOption();
                option.label = StringUtils.getField(safes_split[i], 1, ',');
                option.type = StringUtils.getIntField(safes_split[i], 3, ',');
                StringUtils.getIntField(safes_split[i], 2, ',');
                authTypes.put(i, option);
            }
        }

        // 验证码
        setupAuthCodeView();

        // 营业部
        setupBusinessSpinner();
    }

    /**
     * Keeps at most one saved slot per account. Slots 0 to COUNTGP are scanned, and the first slot
     * whose accName equals loginAccount is removed before a new record is appended. Example:
     * COUNTGP 3 with the account in slot 2 removes GP_Account2, saves GP_Account4 and stores 4 as
     * GPACCOUNTVELUE. Slot numbers only grow, and removed slots stay empty.
     */
    private void saveAccountSlot() {
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.load(gson, cacheStore, "GP_Account" + i) != null
                    && TextUtils.equals(AccountStore.load(gson, cacheStore, "GP_Account" + i).accName, loginAccount)) {
                AccountStore.remove(cacheStore, "GP_Account" + i);
                break;
            }
        }

        saveAccountRecord();
        // Persisted so that initViews can restore app.COUNTGP on the next launch.
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * Makes the captcha row match the safety method. With a single option, type 0 shows the image
     * and hides the picker button, and any other type shows a numeric password field with the
     * button labelled. With several options, the button takes the stored option's label, and the
     * image is shown only for type 0.
     */
    private void setupAuthCodeView() {
        if (authTypes.size() > 0) {
            // 默认使用用户最后一次选择的安全方式
            int last_authtype = app.spUtils.getInt("auth_code_gp", -1);
            if (last_authtype == -1)
                last_authtype = authTypes.get(0).type;

            if (authTypes.size() == 1) {
                if (authTypes.get(0).type == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    checkButton.setText(authTypes.get(0).label);
                }
            } else {
                // If no option matches the stored type, the button keeps whatever text it had
                // before.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).type == last_authtype) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }

                if (last_authtype == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            // safeType takes the stored or default value, and checkAuthCode and doTradeLogin read
            // it.
            safeType = last_authtype;
        }
    }

    private void saveBusinessCode() {
        // yybIndex comes from YybAdapter.getView, so the index saved is whichever row the spinner
        // last rendered as selected.
        if (busiFlag == 1) {
            app.spUtils.putInt("Busines_Code", yybIndex);
        }
    }

    private void saveAccountRecord() {
        // The counter is raised first, so the new record's key uses the new value. Example:
        // COUNTGP 4 becomes 5 and the record is saved as GP_Account5.
        app.COUNTGP++;
        Account account = new Account();
        account.accName = loginAccount;
        account.accPwd = password;

        // Adds one Shares entry per gdzh in gdzhList, which the login reply must already have
        // filled.
        for (AccountInfo.StockHolderInfo shs : app.gpAccountInfo.gdzhList) {
            String sha = shs.gdzh;
            Shares shares_t = new Shares();
            shares_t.shaName = sha;
            account.lst.add(shares_t);
        }

        AccountStore.save(account, gson, cacheStore, "GP_Account" + app.COUNTGP);
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // The format gives strings such as "2000-01-02 03:04:05", stored under login_time_gp.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //定义日期格式
        String sDate = sDateFormat.format(new Date()); //获取当前日期字符串
        Logger.info("当前时间：" + sDate);
        app.spUtils.putString("login_time_gp", sDate + "");
    }

    /**
     * Runs after a successful login reply. The query's result comes back to handleMessage as arg1
     * FN_PENDING_TASKS, or as failure case 102 with arg2 GROUP_MARK.
     */
    private void sendTradeLogin() {
        app.mTradegpNet.setHandler(netHandler);
        AccountInfo acc = app.gpAccountInfo;
        TradeMarkSender.queryPendingTasks(app.mTradegpNet, acc.mBasicInfo.ZJZH,
                acc.mBasicInfo.PassWord, "0");
    }

    /**
     * 初始化营业部spinner
     */
    private void setupBusinessSpinner() {
        if (tradeCfg == null)
            tradeCfg = app.getTradeCfg();

        String busines_flag = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(busines_flag, "yes")) {
            busiFlag = 1;
        } else {
            busiFlag = -1;
        }

        // Reads the DepAccount count and the keys dep1 to depN. Example: DepAccount 2 reads dep1
        // and dep2 into yybList[0] and yybList[1], each as name plus "," plus the integer from
        // field 3. The spinner then restores the stored index.
        if (busiFlag == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            tradeZtIniFile = this.app.getTradZtMIniFile();
            int dep_count = tradeZtIniFile.getInt("trade_zhongtai", "DepAccount",
                    0);
            yybList = new String[dep_count];
            for (int i = 0; i < dep_count; i++) {
                String dep_key = "dep" + (i + 1);
                String info = tradeZtIniFile.getString("trade_zhongtai", dep_key,
                        "");

                if (info.length() > 0) {
                    String yyb_name = StringUtils.getField(info, 1, ',');
                    int zt_code = StringUtils.getIntField(info, 3, ',');

                    yybList[i] = yyb_name + "," + zt_code;
                }
            }
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            yybSpinner.setSelection(getBusinessIndex());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Lists the saved broker addresses, marks the one currently connected and preselects it.
     * Nothing is shown when the list is null or empty, and addressDialogShowing is set only when
     * the dialog actually opens.
     */
    private void showAddressDialog() {
        final List<String> addresses = app.spUtils.getStringList("addr_trade_gp");
        String connectedAddress = app.mConnectAddress.gpAddress;

        if (addresses != null && addresses.size() >= 1) {
            int index = 0;
            int defSelect = 0;
            List<String> addressDisplay = new ArrayList<>();
            for (String address : addresses) {
                String address_new = address;

                if (TextUtils.equals(address, connectedAddress)) {
                    defSelect = index;
                    address_new += " (当前连接服务器)";
                }
                addressDisplay.add(address_new);
                index++;
            }
            addressDialogShowing = true;

            AddressPickerDialog addressPickerDialog = new AddressPickerDialog(context);
            addressPickerDialog.setTitle("选择交易服务器");
            // A pick starts login with a one-element list, so initGpTradeNet is built from only
            // the chosen server.
            addressPickerDialog.setItems(addressDisplay, defSelect, new AddressPickerDialog.AddressPickListener() {

                @Override
                public void onPick(String noticeValue, int position) {
                    List<String> singleList = new ArrayList<>();
                    singleList.add(addresses.get(position));
                    Logger.debug("address==选择==>" + singleList.get(0));

                    startLogin(singleList);

                    addressDialogShowing = false;
                }
            });
            addressPickerDialog.show();
        }
    }

    /**
     * Because code is built from an int, it is never empty, so the stored Busines_Code value is
     * what gets returned.
     */
    private int getBusinessIndex() {
        int index = 0;
        String code = "" + app.spUtils.getInt("Busines_Code");
        if (!TextUtils.isEmpty(code)) {
            index = app.spUtils.getInt("Busines_Code");
        }
        return index;
    }

    /**
     * 初始化修改密码
     */
    private void showModifyPwdDialog() {
        final View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);

        final OptionDialog optionDialog = new OptionDialog(getActivity());
        optionDialog.setTitle("修改口令");
        // Any selection in the dialog runs modfiyPwd on the inflated view, which reads the three
        // password fields from it.
        optionDialog.setCustomView(view, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String s, int i) {
                modfiyPwd(view);
            }
        });
        optionDialog.show();
    }

    /**
     * 修改认证口令
     */
    public void modfiyPwd(View view) {
        EditText pwdEdit = view.findViewById(R.id.et_pwd);
        EditText newPwdEdit = view.findViewById(R.id.et_newPwd);
        EditText confirmPwdEdit = view.findViewById(R.id.et_confirmPwd);

        String pwd = pwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = newPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = confirmPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }

        commandPwd = newPwd;
        sendModifyPwd(pwd, newPwd, 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 0 for request 1 is the AuthCodeActivity started in getLayoutId being left without
        // a result, and the host activity closes. RESULT_ACCOUNT comes from the account list
        // opened with request 2.
        switch (resultCode) {
            case 0:
                if (requestCode == 1) {
                    getActivity().finish();
                }
                break;
            case AccountManageActivity.RESULT_ACCOUNT:
                // The real account is kept in accountNo and only a masked form is shown. The login
                // click uses accountNo to unmask the field.
                accountNo = data.getStringExtra("account_gp_zjzh");
                accountInput.setText(AccountCrypto.mask(data
                        .getStringExtra("account_gp_zjzh")));
                accountInput.setSelection(accountInput.getText().toString()
                        .trim().length());
                break;
        }
        // This switch runs separately from the one above. Request 103 is the agency screen, and
        // RESULT_OK from it resumes login through dispatchLogin.
        switch (requestCode) {
            case 103:
                if (resultCode == Activity.RESULT_OK) {
                    dispatchLogin();
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Checks run in order: network, account, unmask, password, captcha, phone-state
        // permission. Any failure returns before a connection is attempted.
        if (id == R.id.btn_login_trade) {// 交易登陆
            addressDialogShowing = false;
            String account = accountInput.getText().toString().trim();// 账户
            password = pwdInput.getText().toString().trim();// 密码

            if (!DeviceUtils.isNetworkConnected(context)) {
                showMessage("请检查网络是否连接!");
                return;
            }

            if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            }

            // Turns the masked text back into the real account using accountNo, which initData or
            // the account list set.
            loginAccount = AccountCrypto.unmask(account, accountNo);

            if (TextUtils.isEmpty(password)) {
                showToast("输入密码不能为空！");
                return;
            }

            if (!checkAuthCode())
                return;

            int hasPermission = ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_PHONE_STATE);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(LOG_TAG, "READ_PHONE_STATE Permission Denied");
                // Request code 122 matches onRequestPermissionsResult, which continues the login
                // whether the permission is granted or not.
                ActivityCompat
                        .requestPermissions(
                                getActivity(),
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                122);// 自定义的code
            } else {
                Logger.debug(LOG_TAG, "READ_PHONE_STATE Permission 已授权");

                app.IMEI = DeviceUtils.getImei(getActivity());
                app.IMSI = DeviceUtils.getImsi(getActivity());
                app.ICCID = DeviceUtils.getIccid(getActivity());
                app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());

                startLogin(addressList);
            }
        } else if (id == R.id.layout_logingp_on) {// 选择超时时间
            popupWindow = new ProgressPopup(getActivity(), 1);
            popupWindow.setAnimationStyle(R.style.PopupAnimation); // 添加动画
            if (popupWindow.isShowing()) {
                popupWindow.dismiss(); // 关闭
            } else {
                popupWindow.showAtLocation(timeLayout,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10); // 显示
                popupWindow.isShowing();
                // The chosen minutes are saved to ProgressTimeGP_progress and app.ProgressTimeGP,
                // and initData reads them back into the label.
                popupWindow
                        .setMinuteSelectListener(new ProgressPopup.MinuteSelectListener() {

                            @Override
                            public void onMinuteSelected(String minute) {
                                minuteView.setText(minute + "分钟");
                                app.spUtils.putString("ProgressTimeGP_progress", minute);
                                app.ProgressTimeGP = minute;
                            }
                        });
            }
        } else if (id == R.id.iv_yyb2) { // 点击营业部右边的箭头，弹出营业部列表
            yybSpinner.performClick();
        } else if (id == R.id.iv_user) { // 点击用户名右边的箭头，进入历史用户列表
            // Request 2 is answered through the RESULT_ACCOUNT branch of onActivityResult.
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 2);
        } else if (id == R.id.iv_authCode) {// 验证码刷新
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            // A picker opens only when there is more than one option to choose from. The same rule
            // applies to the safety-method picker below.
            if (accountTypes.size() <= 1)
                return;

            showAccountTypePicker(accountTypes);
        } else if (id == R.id.bt_check) {
            if (authTypes.size() <= 1)
                return;

            showAuthTypePicker(authTypes);
        } else if (id == R.id.tv_clear) {
            accountInput.setText("");
        }
    }

    /**
     * Delivered on the main thread, so views can be updated directly. The broker code and name are
     * stored so restoreBrokers can rebuild the broker on the next launch.
     */
    @Subscribe(threadMode=ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokersInfo = event.getBrokers();
        if (brokersInfo == null) return;
        applyBrokers(brokersInfo);

        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putString("brokers_name", brokersInfo.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // When the permission is denied, login still proceeds, with placeholder IMEI and IMSI
        // strings and an empty ICCID and line number.
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) // 同意权限申请
                {
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    app.ICCID = DeviceUtils.getIccid(getActivity());
                    app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());

                    startLogin(addressList);
                } else {// 拒绝权限的申请
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";

                    startLogin(addressList);
                }
                break;
        }
    }

    /**
     * Serves yybList to the spinner. Rendering the selected row also updates currentYyb, yybIndex
     * and app.yybCode, which is how doTradeLogin gets code_yyb.
     */
    private class YybAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return yybList == null ? 0 : yybList.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the entry. The data is read straight from yybList
            // in getView.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (yybList[position] == null) {
                holder.textView.setText("");
                return convertView;
            }
            // temp[0] is the shown name, and temp[1] is the code part that is stored as
            // app.yybCode.
            String[] temp = yybList[position].split(",");
            if (position == yybSpinner.getSelectedItemPosition()) {
                currentYyb = yybList[position];
                yybIndex = position;
                app.yybCode = temp[1];
            }
            holder.textView.setText("" + temp[0]);

            return convertView;
        }

        public final class ViewHolder {
            public TextView textView;
        }
    }

    /**
     * One configured choice. type keeps the int default of 0 unless it is parsed, and 0 is the
     * value the safety-method code treats as the image captcha.
     */
    private class SelectOption {
        public String label;
        public int type;

        public SelectOption() {
            this.label = "";
        }
    }

    @Override
    public int getLayoutId() {
        // app and miniFile are set here, before the layout is built, because initViews and
        // initData both read them.
        app = super.app;
        miniFile = app.getMIniFile();

        int isSwitchOn = miniFile.getInt("SmsSwitch", "switch", 0);

        // When the SMS switch is 1 and no phone number is saved, phone entry is opened with
        // request 1. Leaving it with result 0 closes the host activity.
        if (isSwitchOn == 1 && TextUtils.isEmpty(app.spUtils.getString("phone"))) {// 开启短信开关，并且未填手机号

            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }
        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void initData() {
        // restoreBrokers may call applyBrokers, which itself runs loadTradeConfig and replaces
        // addressList. Both are then rebuilt here.
        restoreBrokers();
        loadTradeConfig();

        titleView.setText(R.string.ql_gp_trade_login);

        String tempAccount = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(tempAccount)) {
            accountNo = tempAccount;
            accountInput.setText(AccountCrypto.mask(tempAccount));
            // 光标移动到末尾
            accountInput.setSelection(accountInput.getText().toString().trim()
                    .length());
        }
        // authCodeMode comes from initViews, which must run before this.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        String progress = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progress)) {
            minuteView.setText(progress + "分钟");
            app.ProgressTimeGP = progress;
        } else {
            minuteView.setText(app.ProgressTimeGP + "分钟");
        }

        // Replaces any list applyBrokers set, using the saved addresses narrowed by
        // select_addr_trade_gp.
        addressList = app.spUtils.getStringList("addr_trade_gp");
        String selectAddress = app.spUtils.getString("select_addr_trade_gp");
        addressList = filterAddresses(addressList,selectAddress);
    }

    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // authCodeMode, cacheStore and app.COUNTGP are set here. initData and saveAccountSlot rely
        // on them.
        authCodeMode = miniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        backView = (TextView) rootView.findViewById(R.id.tv_back);
        brokersNameView = (TextView) rootView.findViewById(R.id.tv_qs);
        brokersIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        accountInput = (EditText) rootView.findViewById(R.id.et_user);
        pwdInput = (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeView = (TextView) rootView.findViewById(R.id.tv_type);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
        timeLayout = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        minuteView = (TextView) rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        TextView yybTextView = (TextView) rootView.findViewById(R.id.tv_yyb);
        yybLayout = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);
        yybArrow = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        userIcon = (ImageView) rootView.findViewById(R.id.iv_user);
        authCodeInput = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeImage = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearButton = rootView.findViewById(R.id.tv_clear);
        cacheStore = CacheStore.getInstance(getActivity());
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = (Button) rootView.findViewById(R.id.bt_check);

        accountInput.addTextChangedListener(clearWatcher);
        bindClickListeners();
    }

    public void restoreBrokers() {
        // Runs only when the mini config's login qsdm is 0. Any other value returns before any
        // view is changed.
        if (miniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }

        // A stored code other than 0 rebuilds BrokersInfo and applies it. Otherwise the user is
        // prompted to choose a broker.
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");

            applyBrokers(app.mBrokersInfo);
        }else {
            brokersNameView.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);

        // 如果没有登录过，则可以让选择券商
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * Shared by every control that onClick dispatches by view id.
     */
    protected void bindClickListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybArrow.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * 开始登录
     */
    private void startLogin(List<String> addressList) {

        showProgress("登录中，请稍侯...");
        // initGpTradeNet builds the connection from the list. A null connection means there was no
        // usable address.
        app.initGpTradeNet(addressList); // 加载网络;
        if(app.mTradegpNet == null){
            showToast("无股票交易连接地址");
            dismissProgress();
            return;
        }
        app.mTradegpNet.setHandler(netHandler);
        Logger.debug(LOG_TAG, "是否断开连接：" + app.mTradegpNet.isConnected());
        // When the connection is closed, connect is called and the outcome arrives through
        // netHandler. When it is already open, the version packet is sent directly. The later
        // account login is sent from handleMessage's case 100 with arg1 0.
        if (!app.mTradegpNet.isConnected()) {
            app.mTradegpNet.connect(); // 连接交易网络
        } else {
            app.mTradegpNet.sendVersion(Packet.VERSION, 5);
        }
    }

    /**
     * 请求风险测评答案
     *
     * @param type 协议序号
     */
    private void requestRiskAnswers(String type) {
        // Points replies back at this fragment. Each request method does this because other
        // screens may have taken over the handler.
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = type;
        // The reply arrives as arg1 FN_RISK_ANSWERS, and that branch then requests the paper.
        app.mTradegpNet.queryRiskAnswers(sdxInfo);
    }

    /**
     * 请求风险测评试卷
     *
     * @param type 协议序号
     */
    private void requestRiskPaper(String type) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = type;
        // The reply arrives as arg1 FN_RISK_PAPER, which launches RiskCheckActivity.
        app.mTradegpNet.queryRiskPaper(sdxInfo);
    }

    /**
     * 修改请求
     */
    private void sendModifyPwd(final String oldPwd, final String newPwd, final int type) {
        app.mTradegpNet.setHandler(netHandler);
        ModfiyPwdBean modfiyPwd = new ModfiyPwdBean();
        modfiyPwd.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        modfiyPwd.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        modfiyPwd.pwd = oldPwd;
        modfiyPwd.newPwd = newPwd;
        modfiyPwd.pwdType = type;
        // Success arrives as arg1 FN_MODIFY_PWD in handleMessage.
        app.mTradegpNet.modifyPassword(modfiyPwd);
    }

    private int countOccurrences(String str, String key) {
        // The -2 sentinel makes the first search start at index 0. Each later search resumes one
        // character after the last match. Example: "a|b|c" with "|" finds 1 and 3, then -1, giving
        // 2. Overlapping matches are each counted.
        int count = 0, temp = -2;
        while (temp != -1) {
            if (temp == -2)
                temp = -1;
            temp = str.indexOf(key, temp + 1);
            if (temp != -1)
                count++;
        }
        return count;
    }

    private boolean checkAuthCode() {
        // The local captcha is checked only when safeType is 0 and authCodeMode is 1. In every
        // other case the login goes ahead.
        if (safeType == 0) {// 验证码
            String input = authCodeInput.getText().toString().trim();
            if (authCodeMode == 1) {
                if (input.length() < 1) {
                    showMessage("请输入验证码!");
                    return false;
                }
                // An exact, case-sensitive comparison. A mismatch also makes a new code, so the
                // wrong guess cannot simply be retried.
                if (!authCode.equals(input)) {
                    showMessage("验证码不正确!");
                    refreshAuthCode();
                    return false;
                }
            }
        }

        return true;
    }

    private void refreshAuthCode() {
        // Four characters. In a debug build the field is prefilled when safeType is 0. In release
        // the field is cleared, and in debug with another safeType it is left as it is.
        authCode = captchaGenerator.createCode(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createDrawable(authCode));
        captchaGenerator.createDrawable(authCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0)
                authCodeInput.setText(authCode);
        } else {
            authCodeInput.setText("");
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Clears isGpLogin. arg1 1 shows the connection-failure dialog, whose OK opens the
            // server picker. Otherwise only a String obj is shown as a toast. A new captcha
            // follows either way.
            case 107:
                app.isGpLogin = false;

                dismissProgress();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 100: {
                // arg1 0 continues after the connection step. The password and command password
                // are read again from the fields before the account login is sent.
                if (msg.arg1 == 0) {
                    password = pwdInput.getText().toString().trim();// 密码
                    commandPwd = authCodeInput.getText().toString().trim();// 命令密码
                    loginWithAccount(loginAccount, password, accountType);
                } else if (msg.arg1 == 1) {// 交易登录
                    dismissProgress();// 取消登陆提示

                    // On login success, the options and passwords are copied onto gpAccountInfo so
                    // later requests such as the pending-tasks query can reuse them. The password
                    // is also stored in prefs under "ACCOUNT" plus the account.
                    app.gpAccountInfo.mBasicInfo.safeType = safeType;// 保存安全类型
                    app.gpAccountInfo.mBasicInfo.accountType = accountType;// 保存账户类型
                    app.gpAccountInfo.mBasicInfo.PassWord = password;// 保存密码
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;// 保存命令密码
                    app.spUtils.putString("ACCOUNT" + loginAccount, password);
                    app.isGpLogin = true;

                    sendTradeLogin();
                } else if (msg.arg1 == Packet.FN_MODIFY_PWD) {
                    // After a successful change, the new command password is stored and login
                    // completes. This is the only way out of the forced change in dispatchLogin.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");

                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;// 保存命令密码
                    app.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                } else if (msg.arg1 == Packet.FN_RISK_QUESTIONS) {// 获取题目
                    Logger.info(LOG_TAG, "handlerRecvMsg: 取试题信息成功");
                    TradeResponse trdResult = (TradeResponse) msg.obj;

                    // 构建试卷
                    riskQuestions.clear();

                    // Questions are numbered in reply order from 1. Example: row 0 with title "X"
                    // becomes orderNum 1 and title "1、X". questNo keeps the server's number, which
                    // the answers branch matches on.
                    int recordCount = trdResult.getRowCount();
                    for (int i = 0; i < recordCount; i++) {
                        trdResult.moveTo(i);
                        int questNo = trdResult.getInt(Packet.F_QUEST_NO);
                        String title = trdResult.getString(Packet.F_QUEST_TITLE);

                        RiskCheckData data = new RiskCheckData();
                        data.questNo = questNo;
                        data.orderNum = i + 1;
                        // 拼装标题
                        data.title = data.orderNum + "、" + title;

                        riskQuestions.add(data);
                    }

                    requestRiskAnswers(protocolIndex);
                } else if (msg.arg1 == Packet.FN_RISK_ANSWERS) {// 获取答案
                    Logger.info(LOG_TAG, "handlerRecvMsg: 取取答案信息成功");
                    RiskCheckData riskCheckData = null;
                    TradeResponse trdResult = (TradeResponse) msg.obj;
                    int recordCount = trdResult.getRowCount();
                    // Each answer row is added to the question with the same questNo, so one
                    // question can collect several choices. Rows with no matching question are
                    // dropped.
                    for (int i = 0; i < recordCount; i++) {
                        trdResult.moveTo(i);
                        String answer = trdResult.getString(Packet.F_ANSWER);

                        int questNo = trdResult.getInt(Packet.F_QUEST_NO);
                        riskCheckData = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                        if (riskCheckData != null) {
                            riskCheckData.chooseItem.add(answer);
                        }
                    }

                    requestRiskPaper(protocolIndex);// 获取试卷
                } else if (msg.arg1 == Packet.FN_RISK_PAPER) {// 获取试卷
                    Logger.info(LOG_TAG, "handlerRecvMsg: 取试卷信息成功");
                    TradeResponse trdResult = (TradeResponse) msg.obj;

                    String paperTitle = trdResult.getString(Packet.F_PAPER_TITLE);

                    try {
                        // Hands the built list and the paper title to RiskCheckActivity.
                        // from_where is 2, and failures are only printed.
                        Intent choose_intent = new Intent(getActivity(),
                                RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item",
                                (Serializable) riskQuestions);
                        choose_intent.putExtras(bundle);
                        getActivity().startActivity(choose_intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (msg.arg1 == Packet.FN_PENDING_TASKS) {
                    // When there is at least one pending task, the agency screen opens for request
                    // 103, and login resumes from onActivityResult. With none, dispatchLogin runs
                    // at once.
                    if (msg.obj instanceof TradeResponse) {
                        int cnt = ((TradeResponse) msg.obj).getRowCount();
                        if (cnt > 0) {
                            Intent intent = new Intent(getActivity(), AnXinAgencyActivity.class);
                            intent.putExtra("from_where", "from_gp");
                            intent.putExtra("token_flag", "1");
                            intent.putExtra("title", getString(R.string.txt_sdx_dbsx));
                            startActivityForResult(intent, 103);
                        } else {
                            dispatchLogin();
                        }
                    }
                }
                break;
            }
            case 102:// 登录失败
                if (msg.obj instanceof String) {
                    String errMsg = (String) msg.obj;
                    // When mini config qsdm is 34 and the error mentions machine binding, safeType
                    // becomes 1 and the login is resent. The progress stays up and no captcha
                    // refresh happens.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && errMsg.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        safeType = 1;
                        loginWithAccount(loginAccount, password, accountType);
                        return;
                    }
                    dismissProgress();// 取消登陆提示
                    // A connection failure shows the dialog and returns, skipping the captcha
                    // refresh below.
                    if (errMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                }
                // A failed pending-tasks query does not stop login, because dispatchLogin still
                // runs.
                if (msg.arg2 == Packet.GROUP_MARK && msg.arg1 == Packet.FN_PENDING_TASKS) {
                    dispatchLogin();
                }
                refreshAuthCode();
                break;
            case 205:
                dismissProgress();
                // A live network means the server could not be reached, so the dialog offers the
                // picker. With no network, only a toast is shown.
                if (DeviceUtils.isNetworkConnected(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * The current safeType's row is preselected, falling back to row 0. A choice is stored under
     * auth_code_gp, which setupAuthCodeView reads back. Choosing type 0 also makes a fresh
     * captcha.
     */
    private void showAuthTypePicker(final SparseArray<SelectOption> options) {
        String[] content = new String[options.size()];
        int selIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).type == safeType)
                selIndex = i;
            content[i] = options.get(i).label;
        }

        final OptionDialog optionDialog = new OptionDialog(getActivity());
        optionDialog.setItems(content, selIndex,
                new OptionDialog.OnOptionSelectListener() {
                    @Override
                    public void onSelect(String result, int positon) {
                        app.spUtils.putInt("auth_code_gp",
                                options.get(positon).type);
                        safeType = options.get(positon).type;
                        if (options.get(positon).type == 0) {
                            authCodeImage.setVisibility(View.VISIBLE);
                            authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                            authCodeInput.setHint("请输入验证码");
                            refreshAuthCode();
                        } else {
                            authCodeImage.setVisibility(View.GONE);
                            authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                            authCodeInput.setHint("请输入口令验证码");
                            authCodeInput.setText("");
                        }
                        checkButton.setText(result);
                    }
                });
        optionDialog.show();
    }

    /**
     * The current accountType's row is preselected. A choice is stored under account_type_gp,
     * which loadTradeConfig reads back on the next launch.
     */
    private void showAccountTypePicker(final SparseArray<SelectOption> options) {
        String[] content = new String[options.size()];
        int selIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).type == accountType)
                selIndex = i;
            content[i] = options.get(i).label;
        }

        final OptionDialog optionDialog = new OptionDialog(getActivity());
        optionDialog.setItems(content, selIndex,
                new OptionDialog.OnOptionSelectListener() {
                    @Override
                    public void onSelect(String result, int positon) {
                        app.spUtils.putInt("account_type_gp",
                                options.get(positon).type);
                        accountType = options.get(positon).type;
                        if (options.get(positon).type == 7) {
                            accountTypeView.setText("账户类型(客户号)");
                        } else {
                            accountTypeView.setText("账户类型(资金账号)");
                        }
                    }
                });
        optionDialog.show();
    }

    public void loginWithAccount(final String account, final String tradePwd, final int type) {
        // The MAC and the safe password field are read here, on the calling thread. Only the IP
        // lookup and sending run inside the AsyncRunner task.
        loginMac = DeviceUtils.getMacAddress(getActivity());
        loginSafePwd = authCodeInput.getText().toString().trim();
        AsyncRunner.execute(new AsyncRunner.TaskCallback() {
            @Override
            public void run() {
                String ip = DeviceUtils.getIpAddress();
                doTradeLogin(account, tradePwd, type, ip);
            }
        });
    }

    /**
     * Runs on the AsyncRunner task. It fills a TradeLoginBean from the arguments, the saved device
     * ids, app.yybCode and safeType, then sends it with login(acc, 5). The reply comes back
     * through netHandler.
     */
    private void doTradeLogin(final String account, final String tradePwd, final int type, final String ip) {
        // 交易登录
        app.mTradegpNet.setHandler(netHandler);
        TradeLoginBean acc = new TradeLoginBean();

        acc.type = type;
        acc.att = 0;
        acc.market = 0;
        acc.account = account;
        acc.tradePwd = tradePwd;

        acc.phone = app.spUtils.getString("phone");
        acc.ip = ip;
        acc.mac = loginMac;
        acc.imei = app.IMEI;
        acc.imsi = app.IMSI;
        acc.iccid = app.ICCID;
        acc.lineNumber = app.LINENUMBER;
        acc.version = "V5.6.0.50(20201203)";
        acc.code_yyb = app.yybCode;

        // Device model and OS release joined by a comma.
        acc.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;

        // The typed safe password is sent only for safeType 4. Every other type sends an empty
        // string.
        if (safeType == 4) {
            acc.safeType = safeType;
            acc.safePwd = loginSafePwd;
        } else {
            acc.safeType = safeType;
            acc.safePwd = "";
        }

        acc.fileVersion = app.fileVersion;// 从本地配置中读取
        app.mTradegpNet.login(acc, 5);

        // The whole bean is stored as JSON under gplogin_info.
        app.spUtils.putString("gplogin_info", new Gson().toJson(acc));
    }

    /**
     * Shows the broker, then rebuilds that broker's address list from two sources, then resets and
     * reloads the trade config for it. The result is stored under addr_trade_gp and in
     * addressList.
     */
    private void applyBrokers(BrokersInfo brokersInfo) {
        brokersNameView.setText(brokersInfo.qsName);
        app.mBrokersInfo = brokersInfo;

        // 券商图标，找不到时使用默认图标
        String iconName = "appicon_" + brokersInfo.qsdm;
        // getIdentifier returns 0 when there is no appicon_ plus qsdm image, and the default icon
        // is used instead.
        int imgId = getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
        Logger.debug(LOG_TAG, "imgId:" + imgId);
        brokersIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        // 收集该券商的非期权服务器地址
        HashSet<String> addrSet = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(LOG_TAG, "serverAddrList=" + serverAddrList);
            // The number of "|" sets how many keys are tried. Example: three "|" means addr1 to
            // addr3 are looked up, and the loop stops early at the first empty value.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String addr = StringUtils.getValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                // Kept only when the entry contains the broker name and not "期权". The part before
                // the first "|" is stored.
                if (addr.contains(brokersInfo.qsName) && !addr.contains("期权")) {
                    Logger.debug(LOG_TAG, "serveraddr:" + addr);
                    addrSet.add(addr.split("\\|")[0]);
                }
            }
        }

        // The same filtering is applied to the bundled brokers.cfg list, and the HashSet drops
        // duplicates from either source.
        IniFile brokersCfg = new IniFile();
        brokersCfg.load(brokersCfg.readFile(context, "brokers.cfg"));
        String localAddrList = brokersCfg.getString("addr_list", "add", "");
        Logger.debug(LOG_TAG, "addrList=" + localAddrList);
        int localCount = countOccurrences(localAddrList, "|");
        for (int i = 1; i <= localCount; i++) {
            String addr = StringUtils.getValue(localAddrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(brokersInfo.qsName) && !addr.contains("期权")) {
                Logger.debug(LOG_TAG, "localaddr:" + addr);
                addrSet.add(addr.split("\\|")[0]);
            }
        }

        // HashSet iteration order decides the saved order, so it can differ from the order in
        // config.
        List<String> finalList = new ArrayList<>();
        finalList.addAll(addrSet);
        for (String addr : finalList) {
            Logger.debug(LOG_TAG, "Final addr--->" + addr);
        }
        app.spUtils.putList(finalList, "addr_trade_gp");
        addressList = finalList;

        Logger.debug(LOG_TAG, "读取配置文件:trade_server" + brokersInfo.qsdm + ".ini");
        // Reloads config for the new broker before loadTradeConfig rebuilds the options from it.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    private void showErrorDialog(final String str) {
        // Nothing is shown while the server picker is open, so an error cannot hide it.
        if (addressDialogShowing) {
            return;
        }

        try {
            // Any dialog still showing is closed first, so only one error dialog exists at a time.
            if (msgDialog != null && msgDialog.isShowing()) {
                msgDialog.cancel();
                msgDialog.dismiss();
                msgDialog = null;
            }
            msgDialog = new DialogUtils(context, str, "提示",
                    null, true);
            msgDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    msgDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    // OK opens the server picker so the user can retry on another address.
                    showAddressDialog();
                    msgDialog.dismiss();
                }
            });
            msgDialog.show();
        } catch (Exception e) {
            Logger.info(this.LOG_TAG + "--->DialogShow:" + e.toString());
        }
    }

    private void onLoginSuccess() {
        // Order matters: the account and slots are saved, the heartbeat starts on its own thread,
        // then a sticky LoginEvent is posted so subscribers that register later still receive it.
        // The time and yyb index are stored last, before the host closes.
        app.isGpLogin = true;
        app.spUtils.putString("account_gp", loginAccount);// 保存账户
        saveAccountSlot();// 记录匹配账户密码
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 获取资金账户
                app.mTradegpNet.startHeartbeat();
            }
        }).start();

        EventBus.getDefault().postSticky(new LoginEvent(2, 3));

        saveLoginTime();
        // 保存登录成功的营业部
        saveBusinessCode();
        getActivity().finish();
    }

    /**
     * When the selector is non-empty, only the first address containing it is kept. Otherwise, or
     * when nothing matches, the input list is returned. Example: ["a:1","b:2"] with "b" gives
     * ["b:2"], and with "c" it gives the original list.
     */
    private List<String> filterAddresses(List<String> addresses, String zjzh) {
        List<String> listCut = new ArrayList<>();

        if (!TextUtils.isEmpty(zjzh)) {
            for (String address : addresses) {
                if (address.contains(zjzh)) {
                    listCut.add(address);
                    break;
                }
            }
        }
        if (listCut.size() == 0) {
            return addresses;
        } else {
            return listCut;
        }
    }
}
