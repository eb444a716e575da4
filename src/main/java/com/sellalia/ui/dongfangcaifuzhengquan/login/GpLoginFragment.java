/*
 * Runs the stock trading login screen. It builds the broker, account-type, security-method and
 * branch choices from INI configuration and SharedPreferences, then checks the user's input,
 * including a captcha drawn on the device. Once the input passes, it opens the trading connection
 * and sends the login packet on a background thread. Server replies come back through
 * handleMessage, which turns a successful connection into the login request, and a successful
 * login into optional hint and risk dialogs and then into finishGpLogin. Fields such as authType,
 * accountType, account, password and addressList are shared between UI callbacks and those
 * replies.
 */
package com.sellalia.ui.dongfangcaifuzhengquan.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Built on BaseFragment's hooks: getLayoutId sets up mApp and miniFile, initViews looks up views
 * and reads the captcha switch, initData loads the broker and the options, and handleMessage
 * receives trade network replies through netHandler.
 */
public class GpLoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = TradeLoginFragment.class.getSimpleName();

    private Spinner branchSpinner; //营业部下拉列表
    private ImageView branchIcon; //营业部选择按钮
    private RelativeLayout branchLayout; //营业部布局

    private ImageView userIcon; //选择登录用户图标
    private RelativeLayout authCodeLayout;  //验证码区域
    private ImageView authCodeIcon; //验证码图标

    private EditText authCodeEdit; //验证码输入
    /**
     * Static, so every instance of this fragment shares it. Each entry is "name,code" built by
     * initBranchSpinner, or null where the depN config value was empty.
     */
    private static String[] branchNames = null;
    /**
     * selectedBranch and selectedBranchIndex are written by BranchAdapter.getView when it draws
     * the selected row, not by a selection listener. saveBranchCode persists the index.
     */
    private String selectedBranch = "";
    private int selectedBranchIndex = -1;
    private BranchAdapter branchAdapter = null;
    private int branchMode = -1; //营业部选择框启用标志 1-启用

    /**
     * 是否需要显示验证码
     */
    private int authCodeMode = -1;
    /**
     * Holds the saved GP_Account slots. It is assigned in initViews, so saving accounts depends on
     * the views having been set up first.
     */
    public CacheStore fileCache;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * The last captcha text generated. checkAuthCode compares the typed code with it using an
     * exact, case-sensitive equals.
     */
    private String authCode;

    protected IniFile tradeZtIniFile;

    // 验证方式配置参数
    private Button authCheckButton;
    /**
     * Fetched lazily from the app. applyBrokerInfo replaces it after the app reloads the
     * configuration for a newly chosen broker.
     */
    private IniFile tradeCfg = null;
    ProgressPopup popupProgress;

    /**
     * Keyed by position 0..n-1 in config order, so the dialogs can map a list position straight to
     * its option with get(pos).
     */
    private SparseArray<AuthOption> accountTypes = new SparseArray<>();

    /**
     * Security-method options built in the same way as accountTypes but from a different config
     * key. updateAuthUi and showAuthTypeDialog read them to set authType.
     */
    private SparseArray<AuthOption> authOptions = new SparseArray<>();

    /**
     * Filled across three network replies: questions first, then answers attached by question
     * number, then handed to RiskCheckActivity together with the paper title.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();

    public Gson gson = new Gson();
    private QlMobileApp mApp;
    /**
     * The real account number behind the masked text in accountEdit. At login,
     * AccountCrypto.unmask uses it to recover the real account from the field.
     */
    private String zjzh;
    private String account;
    /**
     * Set from the auth field when the connection succeeds, and from the new password during a
     * change. It is copied into the shared account info after login or after a successful change.
     */
    private String commandPwd;
    private int accountType;
    /**
     * 0 selects the local captcha check. 4 sends the typed auth field as safePwd, and every other
     * value sends an empty safePwd. The server error path in handleMessage can switch it to 1.
     */
    private int authType;
    /**
     * loginMac and loginSafePwd are captured on the calling thread in loginTrade before the
     * background task reads them in doTradeLogin.
     */
    private String loginMac;
    private String loginSafePwd;
    private TextView titleText;
    private TextView backButton;
    private TextView brokerNameText;
    private ImageView brokerIcon;
    private EditText accountEdit;
    private EditText pwdEdit;
    private TextView accountTypeText;
    private Button loginButton;
    private LinearLayout loginLayout;
    private TextView progressMinuteText;
    private TextView clearButton;
    /**
     * Candidate trade server addresses passed to startTradeLogin. initData narrows the list with
     * filterAddresses, and applyBrokerInfo rebuilds it from the broker's address sources.
     */
    private List<String> addressList;
    private DialogUtils errorDialog;
    /**
     * True while the server picker is open, which stops showErrorDialog from stacking another
     * dialog. Picking an address or pressing login resets it.
     */
    private boolean selectingAddress;
    /**
     * A single character taken from the risk URL. The answer and paper requests that follow the
     * question reply reuse it.
     */
    private String protocolIndex;

    /**
     * 仅用于监听控件变化
     */
    TextWatcher authWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Shows the clear-account button for any non-empty text and hides it once the field is
            // empty, including when the clear button itself empties it.
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * The trimmed password, read on the login click and again when the connection succeeds. After
     * login it is stored in the account info, saved per account, and saved in the GP_Account slot.
     */
    private String password;

    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens broker selection. The chosen broker comes back as a BrokersEvent handled by
            // onEvent, not as an activity result.
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * 刷新验证码
     */
    private void refreshAuthCode() {
        // Makes a four-character code and shows its drawable as the captcha icon's background.
        authCode = captchaGenerator.createCode(4);
        authCodeIcon.setBackgroundDrawable(captchaGenerator.createDrawable(authCode));
        captchaGenerator.createDrawable(authCode).getBitmap().recycle();
        // In debug builds the field is prefilled only when captcha auth is selected, so
        // checkAuthCode passes without typing. Outside debug the field is cleared, so each new
        // image needs fresh input.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * 获取营业部默认Code
     */
    private int getBranchCode() {
        // Returns the value saved by saveBranchCode under Busines_Code. initBranchSpinner uses it
        // as the spinner's starting position, so it is a list position, not the branch code
        // itself.
        return TextUtils.isEmpty("" + mApp.spUtils.getInt("Busines_Code")) ? 0 : mApp.spUtils.getInt("Busines_Code");
    }

    private void saveBranchCode() {
        // Saves only when the branch spinner is enabled. The stored value is the position
        // BranchAdapter last drew as selected.
        if (branchMode == 1) {
            mApp.spUtils.putInt("Busines_Code", selectedBranchIndex);
        }
    }

    /**
     * One configured choice: the label shown in the dialogs and the numeric type that is stored in
     * preferences and sent with the login.
     */
    private class AuthOption {
        public String label = "";
        public int type;
    }

    /**
     * 保存当前登录账号
     */
    private void saveGpAccount() {
        // Scans slots GP_Account0 to GP_Account(COUNTGP) and removes the first saved entry with
        // the same account name, then writes a new highest slot. Example: COUNTGP is 3 and the
        // account sits in slot 2; slot 2 is removed and saveAccountToSp writes slot 4.
        for (int i = 0; i < mApp.COUNTGP + 1; i++) {
            if (AccountStore.load(gson, fileCache, "GP_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.load(gson, fileCache, "GP_Account" + i).accName, account)) {
                    AccountStore.remove(fileCache, "GP_Account" + i);
                    break;
                }
            }
        }

        saveAccountToSp();
        // Saves the counter after saveAccountToSp has incremented it, so initViews restores the
        // highest slot number used so far.
        mApp.spUtils.putInt("GPACCOUNTVELUE", mApp.COUNTGP);
    }

    /**
     * 保存当前登录用户的密码和股东账号
     */
    private void saveAccountToSp() {
        // Incremented before saving, so the new entry goes to the slot after the last one used.
        mApp.COUNTGP++;
        Account accountInfo = new Account();
        accountInfo.accName = account;
        accountInfo.accPwd = password;
        // Copies each shareholder account number from gdzhList. gpAccountInfo must already hold
        // the login reply's data.
        for (AccountInfo.StockHolderInfo stockHolderInfo : mApp.gpAccountInfo.gdzhList) {
            Shares shares = new Shares();
            shares.shaName = stockHolderInfo.gdzh;
            accountInfo.lst.add(shares);
        }
        AccountStore.save(accountInfo, gson, fileCache, "GP_Account" + mApp.COUNTGP);
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Stores the moment of login as a local-time string under login_time_gp.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String str = formatter.format(curDate);
        Logger.info("当前时间：" + str);
        mApp.spUtils.putString("login_time_gp", "" + str);
    }

    /**
     * 初始化配置的账号类型和验证方式
     */
    private void initAccountConfig() {
        // Each config value is a '|' separated list whose items are comma-separated fields.
        if (tradeCfg == null) {
            tradeCfg = mApp.getTradeCfg();
        }

        String accountTypesConfig = tradeCfg.getString("login", "账号类型", "");
        String authTypesConfig = tradeCfg.getString("login", "安全方式", "");
        mApp.fileVersion = tradeCfg.getString("base", "ver", "");

        // Account-type items are read as field 1 for the label and field 2 for the type. Example:
        // "Fund,1|Customer,7" gives two options with types 1 and 7.
        String[] logins = accountTypesConfig.split("\\|");
        accountTypes.clear();
        if (logins.length > 0) {
            for (int i = 0; i < logins.length; i++) {
                AuthOption option = new AuthOption();
                option.label = StringUtils.getField(logins[i], 1, ',');
                option.type = StringUtils.getIntField(logins[i], 2, ',');
                int accType = StringUtils.getIntField(logins[i], 3, ',');

                accountTypes.put(i, option);
            }
        }

        // A type saved by showAccountTypeDialog wins; with none saved, the first configured type
        // is used. Type 7 gets the customer-number label and any other type gets the fund-account
        // label.
        int loginType = mApp.spUtils.getInt("account_type_gp", -1);

        if (loginType == -1) {
            loginType = accountTypes.get(0).type;
        }
        if (loginType == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType = loginType;

        // Security-method items use a different field order: field 1 is the label and field 3 the
        // type.
        String[] auths = authTypesConfig.split("\\|");
        authOptions.clear();
        if (logins.length > 0) {
            for (int i = 0; i < auths.length; i++) {
                AuthOption option = new AuthOption();
                option.label = StringUtils.getField(auths[i], 1, ',');
                option.type = StringUtils.getIntField(auths[i], 3, ',');
                int accType = StringUtils.getIntField(auths[i], 2, ',');

                authOptions.put(i, option);
            }
        }

        // Has to come after authOptions is rebuilt, because updateAuthUi reads it to set the
        // button, the auth field and authType.
        updateAuthUi();

        initBranchSpinner();
    }

    /**
     * 初始化营业部下拉列表
     */
    private void initBranchSpinner() {

        if (tradeCfg == null) {
            tradeCfg = mApp.getTradeCfg();
        }

        // Only the literal value "yes" enables branch selection. A missing key falls back to "no",
        // which hides the branch row.
        String statusStr = tradeCfg.getString("login", "是否需要设置营业部", "no");    // 是否需要设置营业部

        if (TextUtils.equals(statusStr, "yes")) {
            branchMode = 1;
        } else {
            branchMode = -1;
        }

        if (branchMode == 1) {

            branchLayout.setVisibility(View.VISIBLE);
            tradeZtIniFile = mApp.getTradZtMIniFile();

            // DepAccount gives how many depN keys to read, from dep1 to depN. Example: a dep2
            // value of "Name,x,1234" becomes "Name,1234" at index 1. An empty value leaves a null
            // slot.
            int dep_account = tradeZtIniFile.getInt("trade_zhongtai", "DepAccount", 0);
            branchNames = new String[dep_account];
            for (int i = 0; i < dep_account; i++) {
                String key = "dep" + (i + 1);
                String value = tradeZtIniFile.getString("trade_zhongtai", key, "");
                if (value.length() > 0) {
                    String bussinessName = StringUtils.getField(value, 1, ',');
                    int bussinessCode = StringUtils.getIntField(value, 3, ',');
                    branchNames[i] = bussinessName + "," + (bussinessCode);
                }

            }
            branchAdapter = new BranchAdapter();
            branchSpinner.setAdapter(branchAdapter);
            //初始化时，设置当前的地点
            branchSpinner.setSelection(getBranchCode());
        } else {
            branchLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Lists every stored GP server, marking and preselecting the one currently connected. Nothing
     * is shown when no address is stored.
     */
    private void showServerAddressDialog() {
        List<String> addresses = mApp.spUtils.getStringList("addr_trade_gp");
        String serverAddress = mApp.mConnectAddress.gpAddress;
        if (addresses != null && addresses.size() >= 1) {
            List<String> addrs = new ArrayList<>();
            int selIndex = 0;
            for (int i = 0, size = addresses.size(); i < size; i++) {
                String addr = addresses.get(i);
                String display = addr;
                if (TextUtils.equals(addr, serverAddress)) {
                    display += " (当前连接服务器)";
                    selIndex = i;
                }
                addrs.add(display);
            }

            // Set before the picker appears, so showErrorDialog stays quiet while it is open.
            selectingAddress = true;
            AddressPickerDialog addressPickerDialog = new AddressPickerDialog(context);
            addressPickerDialog.setTitle("选择交易服务器");
            addressPickerDialog.setItems(addrs, selIndex, new AddressPickerDialog.AddressPickListener() {
                @Override
                public void onPick(String address, int position) {
                    // The position indexes the raw address list, not the display list with its
                    // suffix, so login is started against the plain address alone.
                    List<String> al = new ArrayList<>();
                    al.add(addresses.get(position));
                    Logger.verbose("address==选择==>" + al.get(0));
                    startTradeLogin(al);
                    selectingAddress = false;
                }
            });
            addressPickerDialog.show();

        }
    }

    private class BranchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Follows branchNames, which initBranchSpinner replaces before it creates a new
            // adapter.
            return branchNames == null ? 0 : branchNames.length;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            ViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, viewGroup, false);
                holder = new ViewHolder();
                holder.textView = view.findViewById(R.id.tv_text);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            String branch = branchNames[i];
            if (branch == null) {
                holder.textView.setText("");
                return view;
            }
            String[] temps = branch.split(",");
            // Side effect: drawing the currently selected row makes it the active branch and puts
            // its second comma field into mApp.yybCode. The selection is recorded here rather than
            // in a listener, so it updates whenever the spinner redraws.
            if (i == branchSpinner.getSelectedItemPosition()) {
                selectedBranch = branch;
                selectedBranchIndex = i;
                mApp.yybCode = temps[1];
            }
            holder.textView.setText("" + temps[0]);
            return view;
        }

        public final class ViewHolder {
            public TextView textView;
        }
    }

    /**
     * 显示修改口令对话框
     */
    private void showModifyPwdDialog() {
        // Shown when goLogin finds the server's loginType is 1. Confirming the dialog runs
        // modfiyPwd on the dialog's own view.
        @SuppressLint("InflateParams") View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        OptionDialog alertDialog = new OptionDialog(getActivity());
        alertDialog.setTitle("修改口令");
        alertDialog.setCustomView(view, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String item, int pos) {
                modfiyPwd(view);
            }
        });
        alertDialog.show();
    }

    /**
     * 校验输入并提交口令修改
     */
    public void modfiyPwd(View view) {
        EditText et_password_old = (EditText) view.findViewById(R.id.et_pwd);
        EditText et_password = (EditText) view.findViewById(R.id.et_newPwd);
        EditText et_password_confirm = (EditText) view.findViewById(R.id.et_confirmPwd);
        // The checks run in order: old password, new password, confirmation, then whether the two
        // new entries match. The first failure shows a message and stops without sending anything.
        String pwd_old = et_password_old.getText().toString().trim();
        if (TextUtils.isEmpty(pwd_old)) {
            showMessage("请输入原密码");
            return;
        }
        String pwd = et_password.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showMessage("请输入新密码");
            return;
        }
        String pwd_confirm = et_password_confirm.getText().toString().trim();
        if (TextUtils.isEmpty(pwd_confirm)) {
            showMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(pwd, pwd_confirm)) {
            showMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Kept so the FN_MODIFY_PWD reply can copy the new password into the account info.
        commandPwd = pwd;
        modifyPassword(pwd_old, pwd, 4);

    }

    protected void bindClickListeners() {
        // Every listener routes to onClick, which dispatches on the view id. This must run after
        // initViews has looked up each view.
        backButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        branchLayout.setOnClickListener(this);
        branchIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatches on resultCode. Result 0 for request 1, the phone verification started in
        // getLayoutId, closes the whole activity. An account picked in AccountManageActivity fills
        // the field in masked form and keeps the real number in zjzh.
        switch (resultCode) {
            case 0:
                if (requestCode == 1) {
                    getActivity().finish();
                }
                break;
            case AccountManageActivity.RESULT_ACCOUNT:
                // data must not be null for this result.
                zjzh = data.getStringExtra("account_gp_zjzh");
                accountEdit.setText(AccountCrypto.mask(data.getStringExtra("account_gp_zjzh")));
                accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }

    }

    /**
     * 此点击按钮点击事件
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login_trade) { //股票登录
            selectingAddress = false;
            // The login checks run in order: network, account, password, then captcha. Each
            // failure shows a message and returns.
            final String accountWithGdzh = accountEdit.getText().toString().trim();
            password = pwdEdit.getText().toString().trim();
            if (!DeviceUtils.isNetworkConnected(context)) {
                showMessage("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(accountWithGdzh)) {
                showMessage("输入账户不能为空！");
                return;
            }

            // The field may hold a masked account, so unmask rebuilds the real value with the help
            // of zjzh.
            account = AccountCrypto.unmask(accountWithGdzh, zjzh);
            if (TextUtils.isEmpty(password)) {
                showMessage("输入密码不能为空！");
                return;
            }

            if (!checkAuthCode()) {
                return;
            }

            // 请求读取手机状态权限
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Logger.verbose(TAG, "READ_PHONE_STATE Permission Denied");
                // Login continues in onRequestPermissionsResult under request code 122, so both a
                // grant and a denial still end in startTradeLogin.
                ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.READ_PHONE_STATE}, 122);
            } else { //已授权准备登录
                Logger.verbose(TAG, "READ_PHONE_STATE Permission 已授权");
                // The device identifiers are stored on the app object, and doTradeLogin copies
                // them into the login packet.
                mApp.IMEI = DeviceUtils.getImei(getActivity());
                mApp.IMSI = DeviceUtils.getImsi(getActivity());
                mApp.ICCID = DeviceUtils.getIccid(getActivity());
                mApp.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                startTradeLogin(addressList);
            }
        } else if (id == R.id.iv_user) {
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            // The chosen account comes back through onActivityResult with RESULT_ACCOUNT.
            startActivityForResult(intent, 2);
        } else if (id == R.id.iv_authCode) {  //验证码图标刷新
            refreshAuthCode();
        } else if (id == com.mszq.sjqqb.R.id.iv_accType) { //账号类型
            // The chooser opens only when more than one option is configured; with a single option
            // there is nothing to pick.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {  //验证方式
            if (authOptions.size() <= 1) {
                return;
            }
            showAuthTypeDialog(authOptions);
        } else if (id == R.id.layout_logingp_on) {  //股票交易默认分钟设置
            popupProgress = new ProgressPopup(getActivity(), 1);
            popupProgress.setAnimationStyle(R.style.PopupAnimation);
            if (popupProgress.isShowing()) {
                popupProgress.dismiss();
            } else {
                popupProgress.showAtLocation(loginLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupProgress.isShowing();
                popupProgress.setMinuteSelectListener(new ProgressPopup.MinuteSelectListener() {
                    @Override
                    public void onMinuteSelected(String item) {
                        // Shows the chosen minute count, saves it under ProgressTimeGP_progress
                        // and applies it to the app; initData restores it on the next visit.
                        progressMinuteText.setText(item + "分钟");
                        mApp.spUtils.putString("ProgressTimeGP_progress", item);
                        mApp.ProgressTimeGP = item;
                    }
                });
            }
        } else if (id == R.id.iv_yyb2) {
            // Tapping the branch icon opens the spinner's dropdown.
            branchSpinner.performClick();
        } else if (id == R.id.tv_clear) { //账号输入一键清除
            accountEdit.setText("");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        // Runs on the main thread and ignores a null broker. Otherwise it applies the broker
        // (icon, addresses, configuration) and saves its code and name so initBrokers can restore
        // it later.
        BrokersInfo broker = event.getBrokers();
        if (broker == null) {
            return;
        }
        applyBrokerInfo(broker);

        //保存到本地
        mApp.spUtils.putInt("brokers_code", broker.qsdm);
        mApp.spUtils.putString("brokers_name", broker.qsName);
    }

    /**
     * 申请所需的Android权限后回调函数，进行相关处理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 122: //READ_PHONE_STATE Permission
            // A denial still logs in, but sends fixed placeholder strings and empty values in
            // place of the device identifiers.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mApp.IMEI = DeviceUtils.getImei(getActivity());
                mApp.IMSI = DeviceUtils.getImsi(getActivity());
                mApp.ICCID = DeviceUtils.getIccid(getActivity());
                mApp.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                startTradeLogin(addressList);
            } else { //拒绝权限
                mApp.IMEI = "NoPermissionGetIMEI";
                mApp.IMSI = "NoPermissionGetIMSI";
                mApp.ICCID = "";
                mApp.LINENUMBER = "";
                startTradeLogin(addressList);
            }
            break;
        default:
            break;
    }
    }

    /**
     * 初始化券商配置
     */
    public void initBrokers() {
        // Broker selection applies only when the INI login qsdm is 0. Any other value, including
        // the default -1 when the key is missing, returns at once.
        if (miniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }

        int brokersCode = mApp.spUtils.getInt("brokers_code");

        // A saved non-zero brokers_code restores that broker through applyBrokerInfo, which also
        // rebuilds the addresses and reloads the configuration.
        if (brokersCode != 0) {
            mApp.mBrokersInfo = new BrokersInfo();
            mApp.mBrokersInfo.qsdm = mApp.spUtils.getInt("brokers_code");
            mApp.mBrokersInfo.qsName = mApp.spUtils.getString("brokers_name");
            applyBrokerInfo(mApp.mBrokersInfo);
        } else {
            brokerNameText.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);

        // 已登录，不允许品牌切换
        if (mApp.mBrokersInfo == null || !mApp.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
        }
    }

    private void startTradeLogin(List<String> addr) {
        // Builds the GP trade connection for the given addresses and sends its replies to
        // netHandler. If it is not connected it connects, and handleMessage treats case 100 with
        // arg1 0 as success and calls loginTrade. If it is already connected it sends the version
        // packet instead.
        this.showProgress("登录中，请稍侯...");
        mApp.initGpTradeNet(addr);
        if (mApp.mTradegpNet != null) {
            mApp.mTradegpNet.setHandler(netHandler);
            Logger.verbose(TAG, "是否断开连接：" + mApp.mTradegpNet.isConnected());
            // 连接服务器
            if (!mApp.mTradegpNet.isConnected()) { //如果GP没有连接上服务器
                mApp.mTradegpNet.connect();
            }//如果连接上服务器,准备登录
            else {
                mApp.mTradegpNet.sendVersion(Packet.VERSION, 5);
            }
        } else {
            // A null connection object means it could not be built from the addresses. The
            // progress indicator is dismissed so the screen can be used again.
            this.showMessage("无股票交易连接地址");
            dismissProgress();
        }

    }

    /**
     * 修改口令
     */
    private void modifyPassword(String commandPassword, String newCommandPassword, int passwordType) {
        // Reattaches the handler so the FN_MODIFY_PWD reply reaches this fragment. The fund
        // account and trade password come from the stored login reply.
        mApp.mTradegpNet.setHandler(netHandler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = mApp.gpAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = mApp.gpAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = commandPassword;
        modfiyPwdBean.newPwd = newCommandPassword;
        modfiyPwdBean.pwdType = passwordType;
        mApp.mTradegpNet.modifyPassword(modfiyPwdBean);
    }

    /**
     * 登录
     */
    private void goLogin() {
        // Per its comment, loginType "1" marks the default command password. The user must change
        // it first, and completion then happens in the FN_MODIFY_PWD branch of handleMessage.
        if ("1".equals(mApp.gpAccountInfo.mBasicInfo.loginType)) { //默认口令
            showModifyPwdDialog();
        } else {
            mApp.isGpLogin = true;
            finishGpLogin();
        }
    }

    private boolean checkAuthCode() {
        // Only captcha auth (type 0) is checked here, and only when authCodeMode is 1. A wrong
        // code draws a new captcha and returns false.
        if (authType != 0)
            return true;

        String code = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {
            if (code.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            }

            if (!authCode.equals(code)) {
                showMessage("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    /**
     * 完成登录之后的操作
     */
    private void finishGpLogin(){
        // Order: save the account name, update the account slots, start the heartbeat, post a
        // LoginEvent, record the time and branch, then close the activity.
        mApp.spUtils.putString("account_gp", account);
        //将登录的账号密码保存至本地
        saveGpAccount();
        // The heartbeat is started on a new thread rather than the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mApp.mTradegpNet.startHeartbeat();
            }
        }).start();
        EventBus.getDefault().post(new LoginEvent(2, 3));
        //记录登陆点击的时间
        saveLoginTime();
        saveBranchCode();
        getActivity().finish();

    }

    /**
     * 风险测评提示
     */
    private void checkRiskInfo() {

        // Non-empty RiskInfo text opens a dialog whose button text comes from MutualInfo. With no
        // text, goLogin runs directly.
        String mutualInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(mutualInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", mutualInfo);
            bundle.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);

            RiskInfoDialog dialog = RiskInfoDialog.newInstance(bundle);
            // ForceRiskBJ decides how result codes are handled. Empty or "0" logs in on any result
            // except "0". "1" logs in on results 1 or 2 and opens the risk test on 3 or 4. "2"
            // behaves the same way and also reports the result when MutualBJ is "1"; there, result
            // "0" only reports and does not log in.
            String forceRiskBj = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;//强制执行
            dialog.setListener(new RiskInfoDialog.ConfirmListener() {
                @Override
                public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                    dialog.dismiss();
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) { //强制执行为空表示普通登录
                        if ("0".equals(result.code)) { //取消按钮
                            return;
                        }
                        goLogin();
                    }
                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(result.code)) {
                            return;
                        }
                        if ("1".equals(result.code) || "2".equals(result.code)) {
                            goLogin();
                        }
                        if("3".equals(result.code) || "4".equals(result.code)){
                            String url = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if(!TextUtils.isEmpty(url)){
                                // An http or https URL opens in a browser. Any other value is
                                // split on commas, and the first character of its second field
                                // becomes protocolIndex, which starts the question, answer and
                                // paper requests. Example: "x,3abc" gives protocolIndex "3".
                                if(url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")){
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri contentUrl = Uri.parse(url);
                                    intent.setData(contentUrl);
                                    startActivity(intent);
                                }else{
                                    String[] testStr = url.split(",");
                                    protocolIndex = testStr[1].substring(0, 1);
                                    Logger.debug(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestRiskQuestions(protocolIndex);
                                }
                            }
                        }
                    }
                    // Read after the "1" branch, so it only affects the "2" branch below, which
                    // decides whether the result is reported to the server.
                    String MutualBj = app.gpAccountInfo.mBasicInfo.MutualBJ;
                    //忽略答题按钮
                    if ("2".equals(forceRiskBj)){
                        if("0".equals(result.code)){
                            if ("1".equals(MutualBj)) {
                                sendMutualValue(result.code);
                            }
                        } else if ("1".equals(result.code) || "2".equals(result.code)) {
                            if ("1".equals(MutualBj)) {
                                sendMutualValue(result.code);
                                goLogin();
                            } else {
                                goLogin();
                            }
                        } else if ("3".equals(result.code) || "4".equals(result.code)) {
                            String url = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri contentUrl = Uri.parse(url);
                                    intent.setData(contentUrl);
                                    startActivity(intent);
                                } else {
                                    String[] testStr = url.split(",");
                                    protocolIndex = testStr[1].substring(0, 1);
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
            goLogin();
        }
    }

    private void sendMutualValue(String ResultID){
        // Reports the risk dialog's result code to the server, using the logged-in account and
        // trade password.
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdxInfo = new SdxInfo();
        AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
        sdxInfo.zjzh = basicInfo.ZJZH;
        sdxInfo.tradePwd = basicInfo.PassWord;
        sdxInfo.mutualValue = ResultID;
        app.mTradegpNet.sendMutualValue(sdxInfo);
    }

    private void requestRiskQuestions(String ProtocolIndex){
        // The first of three requests. Each reply in handleMessage sends the next one with the
        // same protocolIndex.
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdxInfo = new SdxInfo();
        AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
        sdxInfo.zjzh = basicInfo.ZJZH;
        sdxInfo.tradePwd = basicInfo.PassWord;
        sdxInfo.ProtocalIndex = ProtocolIndex;
        app.mTradegpNet.queryRiskQuestions(sdxInfo);
    }

    private void requestRiskAnswers(String ProtocolIndex){
        // Sent once the question reply has filled riskQuestions; its reply attaches answer text to
        // those questions.
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdxInfo = new SdxInfo();
        AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
        sdxInfo.zjzh = basicInfo.ZJZH;
        sdxInfo.tradePwd = basicInfo.PassWord;
        sdxInfo.ProtocalIndex = ProtocolIndex;
        app.mTradegpNet.queryRiskAnswers(sdxInfo);
    }

    private void requestRiskPaper(String ProtocolIndex){
        // The last request. Its reply supplies the paper title and opens RiskCheckActivity.
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdxInfo = new SdxInfo();
        AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
        sdxInfo.zjzh = basicInfo.ZJZH;
        sdxInfo.tradePwd = basicInfo.PassWord;
        sdxInfo.ProtocalIndex = ProtocolIndex;
        app.mTradegpNet.queryRiskPaper(sdxInfo);
    }

    @Override
    public int getLayoutId() {
        // Also sets mApp and miniFile, which initViews and initData read. With the SMS switch on
        // and no saved phone, it starts phone verification with request code 1.
        mApp = app;
        miniFile = mApp.getMIniFile();

        if (miniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            //手机号码
            String phoneText = mApp.spUtils.getString("phone");

            if (TextUtils.isEmpty(phoneText)) {
                final Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }

        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void initData() {
        // initBrokers may already reload the configuration and call initAccountConfig through
        // applyBrokerInfo. The second call rebuilds the options from whatever tradeCfg is current.
        initBrokers();
        initAccountConfig();

        titleText.setText(R.string.ql_gp_trade_login);
        // Restores the last logged-in account, keeping the real value in zjzh and showing it
        // masked.
        String savedAccount = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(savedAccount)) {
            zjzh = savedAccount;
            accountEdit.setText(AccountCrypto.mask(savedAccount));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }

        // authCodeMode was read from the INI in initViews. A value of 1 shows the captcha row and
        // draws the first code.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // A saved minute setting overrides the app's default, which is shown when nothing is
        // saved.
        String progressTime = mApp.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progressTime)) {

            progressMinuteText.setText(progressTime + "分钟");
            mApp.ProgressTimeGP = progressTime;
        } else {

            progressMinuteText.setText(mApp.ProgressTimeGP + "分钟");
        }

        // If a server was explicitly selected, the list shrinks to the first stored address that
        // contains it; otherwise every stored address is kept.
        addressList = mApp.spUtils.getStringList("addr_trade_gp");
        String selectedAddress = mApp.spUtils.getString("select_addr_trade_gp");
        addressList = filterAddresses(addressList, selectedAddress);
    }

    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // Read here because initData and checkAuthCode depend on it; only the value 1 turns the
        // captcha on.
        authCodeMode = miniFile.getInt("LoginAuthCode", "authcode", 0);

        titleText = rootView.findViewById(R.id.tv_title);
        backButton = rootView.findViewById(R.id.tv_back);
        brokerNameText = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountEdit = rootView.findViewById(R.id.et_user);
        pwdEdit = rootView.findViewById(R.id.et_pwd);
        accountTypeText = rootView.findViewById(R.id.tv_type);

        loginButton = rootView.findViewById(R.id.btn_login_trade);
        loginLayout = rootView.findViewById(R.id.layout_logingp_on);
        progressMinuteText = rootView.findViewById(R.id.tv_logingp_minute);

        branchSpinner = rootView.findViewById(R.id.spinner_yyb);
        TextView tvBranch = rootView.findViewById(R.id.tv_yyb);
        branchLayout = rootView.findViewById(R.id.rl_yyb_code);
        branchIcon = rootView.findViewById(R.id.iv_yyb2);

        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeIcon = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearButton = rootView.findViewById(R.id.tv_clear);
        fileCache = CacheStore.getInstance(getActivity());
        // Restores the account slot counter that saveGpAccount saved.
        mApp.COUNTGP=mApp.spUtils.getInt("GPACCOUNTVELUE");

        authCheckButton = rootView.findViewById(R.id.bt_check);

        accountEdit.addTextChangedListener(authWatcher);

        bindClickListeners();
    }

    private int countOccurrences(String str, String findStr) {
        // The -2 sentinel makes the first search start at index 0; later searches start one past
        // the last hit. Example: "a|b|c" with "|" returns 2.
        int lastIndex = -2;
        int count = 0;
        while (lastIndex != -1) {
            if (lastIndex == -2) {
                lastIndex = -1;
            }
            lastIndex = str.indexOf(findStr, lastIndex + 1);
            if (lastIndex != -1) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void handleMessage(Message msg) {
        // Within case 100, arg1 tells apart a connection, a login, and the later replies to
        // password and risk requests.
        switch (msg.what) {
            case 100:
                int connResult = msg.arg1;
                if (connResult == 0) {  //成功
                    password = pwdEdit.getText().toString().trim();
                    // The auth field is read here as the command password.
                    commandPwd = authCodeEdit.getText().toString().trim();
                    loginTrade(account, password, accountType);
                } else if (connResult == 1) {  //登录成功
                    dismissProgress();

                    // The login details go into the shared account info, which later calls such as
                    // modifyPassword and the risk queries read.
                    mApp.gpAccountInfo.mBasicInfo.safeType = authType;
                    mApp.gpAccountInfo.mBasicInfo.accountType = accountType;
                    mApp.gpAccountInfo.mBasicInfo.PassWord = password;
                    mApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;

                    //登录成功后，保存当前账号
                    mApp.spUtils.putString("ACCOUNT" + account, password);
                    // With gpSdxEnable on, an optional account-hint dialog comes first and then
                    // checkRiskInfo. With it off, login completes through goLogin.
                    if(app.gpSdxEnable) {
                        String accountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));

                            RiskInfoDialog dialog = RiskInfoDialog.newInstance(bundle);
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
                    }else{
                        goLogin();
                    }

                } else if (connResult == Packet.FN_MODIFY_PWD) {  //口令修改成功
                    // The new command password replaces the stored one and the login completes
                    // without asking again.
                    showMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    mApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    mApp.isGpLogin = true;
                    finishGpLogin();
                    //记录登陆点击的时间
                    saveLoginTime();
                    saveBranchCode();
                    getActivity().finish();
                } else if (connResult == Packet.FN_RISK_QUESTIONS) {  //取试题信息成功
                    Logger.info(TAG, "handlerRecvMsg: 取试题信息成功");
                    TradeResponse response = (TradeResponse) msg.obj;
                    riskQuestions.clear();
                    // Questions are numbered 1 to n in reply order and titled with that number.
                    // questNo keeps the server's code so the answers can be matched to them.
                    int iCount = response.getRowCount();
                    for (int i = 0; i < iCount; i++) {
                        response.moveTo(i);
                        int questionCode = response.getInt(Packet.F_QUEST_NO);//题目编号
                        String questionText = response.getString(Packet.F_QUEST_TITLE);//题目内容
                        RiskCheckData data = new RiskCheckData();
                        data.questNo = questionCode;
                        data.orderNum = i + 1;
                        data.title = data.orderNum + "、" + questionText;
                        riskQuestions.add(data);
                    }
                    requestRiskAnswers(protocolIndex);
                } else if (connResult == Packet.FN_RISK_ANSWERS) {  //取答案信息成功
                    Logger.info(TAG, "handlerRecvMsg: 取取答案信息成功");
                    TradeResponse response = (TradeResponse) msg.obj;
                    int iCount = response.getRowCount();
                    for (int i = 0; i < iCount; i++) {
                        response.moveTo(i);
                        String answerText = response.getString(Packet.F_ANSWER);//答案内容
                        int questionCode = response.getInt(Packet.F_QUEST_NO);//题目编号

                        // Each answer is attached to its question by the server's number; an
                        // answer whose number matches no question is dropped.
                        RiskCheckData data = RiskCheckData.getDataFromQuestNo(questionCode, riskQuestions);
                        if (data != null) {
                            data.chooseItem.add(answerText);
                        }
                    }
                    requestRiskPaper(protocolIndex);
                } else if (connResult == Packet.FN_RISK_PAPER) {  //风险测评
                    Logger.info(TAG, "handlerRecvMsg: 取试卷信息成功");
                    TradeResponse response = (TradeResponse) msg.obj;
                    // Opens the questionnaire with the collected questions, passing the list as a
                    // Serializable extra. Exceptions while starting it are printed and otherwise
                    // ignored.
                    String paperValue = response.getString(Packet.F_PAPER_TITLE);//试卷标题
                    try {
                        Intent riskCheckIntent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle args = new Bundle();
                        args.putString("paper_title", paperValue);
                        args.putString("protical_index", protocolIndex);
                        args.putInt("from_where", 2);
                        args.putSerializable("paper_item", (Serializable) riskQuestions);
                        riskCheckIntent.putExtras(args);
                        getActivity().startActivity(riskCheckIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 107:
                dismissProgress();
                String data = "";
                // If arg1 is not 1, the server's text is shown when one is supplied. If arg1 is 1,
                // the connection error dialog appears, and its OK opens the server picker. Either
                // way a new captcha is drawn.
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        data = (String) msg.obj;
                        showMessage(data);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 205:
                dismissProgress();
                // Separates a dead network, reported with a toast, from a server that cannot be
                // reached, reported with the picker dialog.
                if (DeviceUtils.isNetworkConnected(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String errMsg = (String) msg.obj;
                    // When the INI broker code is 34 and the error says the account is bound to a
                    // device, authType switches to 1 and login is retried at once. The progress
                    // indicator stays up during the retry.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 &&
                            errMsg.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authType = 1;
                        loginTrade(account, password, accountType);
                        return;
                    }
                    dismissProgress();
                    // A connection-failure message opens the server picker dialog and returns
                    // without drawing a new captcha.
                    if (errMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                }

                refreshAuthCode();
                break;
        }
    }

    public void loginTrade(final String zh, final String pass, final int accountTypes) {

        // Values that come from the UI (the MAC address and the auth field) are read here on the
        // calling thread. The packet is built and sent on AsyncRunner's thread together with the
        // device IP.
        loginMac = DeviceUtils.getMacAddress(getActivity());
        loginSafePwd = authCodeEdit.getText().toString().trim();
        AsyncRunner.execute(new AsyncRunner.TaskCallback() {
            @Override
            public void run() {
                doTradeLogin(zh, pass, accountTypes, DeviceUtils.getIpAddress());
            }
        });
    }

    private void doTradeLogin(String zh, String pass, int accountType, String ip) {

        // Reattached on every send so the reply goes to this fragment's handler.
        mApp.mTradegpNet.setHandler(netHandler);

        TradeLoginBean loginBean = new TradeLoginBean();
        loginBean.type = accountType;
        loginBean.att = 0;
        loginBean.market = 0;
        loginBean.account = zh;
        loginBean.tradePwd = pass;
        loginBean.phone = mApp.spUtils.getString("phone");
        loginBean.ip = ip;
        loginBean.mac = loginMac;
        loginBean.imei = mApp.IMEI;
        loginBean.imsi = mApp.IMSI;
        loginBean.iccid = mApp.ICCID;
        loginBean.lineNumber = mApp.LINENUMBER;
        loginBean.version = "V5.6.0.50(20201203)";
        loginBean.code_yyb = mApp.yybCode;
        loginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;

        // safeType always carries the current authType. Only type 4 also sends the typed auth
        // field as safePwd; every other type sends an empty safePwd.
        if (authType == 4) {
            loginBean.safeType = authType;
            loginBean.safePwd = loginSafePwd;
        } else {
            loginBean.safeType = authType;
            loginBean.safePwd = "";
        }

        loginBean.fileVersion = mApp.fileVersion;
        // After sending, the same bean is cached as JSON under gplogin_info.
        mApp.mTradegpNet.login(loginBean, 5);
        //缓存登录参数
        mApp.spUtils.putString("gplogin_info", new Gson().toJson(loginBean));

    }

    private List<String> filterAddresses(List<String> data, String selectedAddress) {
        // Returns a one-element list holding the first address that contains the selected text, or
        // the original list when nothing is selected or nothing matches. Example: selecting
        // "hostB" from [hostA, hostB] gives [hostB].
        List<String> addrs = new ArrayList<>();
        if (!TextUtils.isEmpty(selectedAddress)) {
            for (String str : data) {
                if (str.contains(selectedAddress)) {
                    addrs.add(str);
                    break;
                }
            }
        }

        if (addrs.size() == 0) {
            return data;
        } else {
            return addrs;
        }
    }

    private void applyBrokerInfo(BrokersInfo broker) {
        // 更新当前券商信息
        brokerNameText.setText(broker.qsName);
        mApp.mBrokersInfo = broker;

        // 更新券商图标
        String key = "appicon_" + broker.qsdm;
        Resources res = getResources();
        int imgId = res.getIdentifier(key, "mipmap", context.getPackageName());
        Logger.verbose(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        brokerIcon.setImageResource(imgId);

        // A HashSet merges the addresses from both sources without duplicates, but its iteration
        // order is unspecified, so the order of addressList is not guaranteed.
        Set<String> addresses = new HashSet<>();

        //第一步：先从缓存的addr_list中读取地址
        String serverAddrList = mApp.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.verbose(TAG, "serverAddrList=" + serverAddrList);
            // Entries are named addrN. The number of '|' characters caps how many are tried, and
            // the scan stops at the first missing addrN. Only entries that name this broker and do
            // not contain 期权 are kept, and only the part before the first '|' is stored.
            final int maxAddressCount = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= maxAddressCount; i++) {
                String addr = StringUtils.getValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                if (addr.contains(broker.qsName) && !addr.contains("期权")) {
                    Logger.verbose(TAG, "serveraddr:" + addr);
                    //ip|port => ip
                    String ip = addr.split("\\|")[0];
                    addresses.add(ip);
                }
            }
        }

        //第二步：从brokers.cfg中读取地址
        IniFile tradeAddrsFile = new IniFile();
        // The second source is the bundled brokers.cfg, which is filtered with the same rules.
        tradeAddrsFile.load(tradeAddrsFile.readFile(context, "brokers.cfg"));
        String addrList = tradeAddrsFile.getString("addr_list", "add", "");
        Logger.verbose(TAG, "addrList=" + addrList);
        final int maxAddressCount = countOccurrences(addrList, "|");
        for (int i = 1; i <= maxAddressCount; i++) {
            String addr = StringUtils.getValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(broker.qsName) && !addr.contains("期权")) {
                Logger.verbose(TAG, "localaddr:" + addr);
                //ip|port => ip
                String ip = addr.split("\\|")[0];
                addresses.add(ip);
            }
        }

        addressList = new ArrayList<>();
        addressList.addAll(addresses);
        for (String text : addressList) {
            Logger.verbose(TAG, "Final addr--->" + text);
        }
        // This saved list is what showServerAddressDialog and initData read back.
        mApp.spUtils.putList(addressList, "addr_trade_gp");

        // Steps that follow: reload the configuration, refresh tradeCfg, then rerun
        // initAccountConfig, so the account types, security methods and branch list come from the
        // new broker's file.
        Logger.verbose(TAG, "读取配置文件:trade_server" + broker.qsdm + ".ini");

        //重新读取配置文件，不同券商配置不同的，需要切换
        mApp.resetConfigurationFile();

        //----------------------重新设置配置信息-----------------------
        tradeCfg = mApp.getTradeCfg();
        //设置券商支持的验证方式
        initAccountConfig();
    }

    private void showAuthTypeDialog(final SparseArray<AuthOption> options) {
        // Preselects the option whose type equals authType; the last match wins, and the first
        // option is preselected when nothing matches.
        String[] labels = new String[options.size()];
        int selected = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).type == authType) {
                selected = i;
            }
            labels[i] = options.get(i).label;
        }
        OptionDialog dlg = new OptionDialog(getActivity());
        dlg.setItems(labels, selected, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String item, int pos) {
                // Saves the type under auth_code_gp for updateAuthUi. Type 0 shows the captcha
                // with numeric input and draws a new code. Any other type hides the captcha,
                // switches to a numeric password field and clears it.
                mApp.spUtils.putInt("auth_code_gp", options.get(pos).type);

                authType = options.get(pos).type;

                if (options.get(pos).type == 0) {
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

                authCheckButton.setText(item);
            }
        });
        dlg.show();
    }

    private void updateAuthUi() {

        if (authOptions.size() > 0) {
            // A saved auth_code_gp wins over the first option's type. With several options the
            // button shows the matching label and stays visible.
            int loginType = mApp.spUtils.getInt("auth_code_gp", -1);

            if (loginType == -1) {
                loginType = authOptions.get(0).type;
            }
            if (authOptions.size() != 1) {
                for (int i = 0; i < authOptions.size(); i++) {
                    if (authOptions.get(i).type == loginType) {
                        authCheckButton.setText(authOptions.get(i).label);
                        break;
                    }
                }

                //图片和输入框变化
                if (loginType == 0) {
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
            } else {
                //只有一种验证方式
                if (authOptions.get(0).type == 0) {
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
                    authCheckButton.setText(authOptions.get(0).label);
                }

            }

            // authType always ends up as the loginType worked out above.
            authType = loginType;
        }
    }

    private void showAccountTypeDialog(final SparseArray<AuthOption> options) {
        // Works like the auth dialog: preselects the option matching accountType, then saves the
        // pick under account_type_gp and updates accountType and the label, with type 7 showing
        // the customer-number label.
        String[] labels = new String[options.size()];
        int selected = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).type == accountType) {
                selected = i;
            }
            labels[i] = options.get(i).label;
        }
        OptionDialog dlg = new OptionDialog(getActivity());
        dlg.setItems(labels, selected, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String item, int pos) {
                mApp.spUtils.putInt("account_type_gp", options.get(pos).type);
                accountType = options.get(pos).type;
                if (options.get(pos).type == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dlg.show();
    }


    /**
     * 显示错误对话框，确定后可选择交易服务器
     *
     * @param text 提示文本
     */
    private void showErrorDialog(String text) {
        // Suppressed while the server picker is open.
        if (selectingAddress) {
            return;
        }

        try {
            // Any open error dialog is closed first so that only one exists. Its OK button opens
            // the server picker so the user can retry against another address.
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }

            errorDialog = new DialogUtils(context, text, "提示", null, true);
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
            Logger.info(TAG + "--->DialogShow:" + e.toString());
        }
    }

}
