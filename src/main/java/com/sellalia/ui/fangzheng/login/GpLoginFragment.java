/*
 * Runs the stock-trading login screen, from building the form to handing off after a successful
 * login. The broker's trade config drives the form: it supplies the account types, the safety
 * modes, an optional branch spinner and a local captcha. A login tap validates the input and
 * gathers device identifiers, asking for READ_PHONE_STATE first when it is missing. It then
 * connects through app.mTradegpNet, whose replies arrive in handleMessage and are dispatched on
 * msg.what and msg.arg1. The version reply starts loginTrade. The login reply stores the
 * credentials and walks the account-hint and risk-disclosure dialogs. These end in either a
 * command-password change or onGpLoginSuccess. Fields such as accName, tradePwd, safeType,
 * protocolIndex and riskQuestions carry state between these asynchronous replies.
 */
package com.sellalia.ui.fangzheng.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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

public class GpLoginFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Tag passed to Logger calls so this screen's log lines can be told apart.
     */
    private static final String logTag = GpLoginFragment.class.getSimpleName();

    /**
     * Shared Gson used by AccountStore to read and write the saved account records.
     */
    public Gson gson = new Gson();
    private TextView titleView;
    private TextView backView;
    private ImageView brokerIcon; // 券商图标
    private TextView brokerNameView; // 券商名称
    private EditText accountEdit; // 交易帐号输入框
    private EditText pwdEdit; // 交易密码输入框
    private TextView accountTypeView; // 帐号类型
    private Button loginButton;
    private LinearLayout loginOnLayout;
    private TextView minuteView;
    /**
     * Rebuilt on every tap of layout_logingp_on; it lets the user pick the progress time shown in
     * minuteView.
     */
    ProgressPopup timePopup;

    private Spinner yybSpinner;
    private RelativeLayout yybLayout;
    private ImageView yybIcon; // 下拉营业部
    private ImageView userIcon; // 选择用户
    /**
     * Addresses passed to connectTradeServer on login; initData fills it from preferences and
     * showBroker replaces it after a broker is chosen.
     */
    private List<String> addrList; // 登录地址列表
    protected IniFile tradeIniFile;
    private YybAdapter yybAdapter;
    /**
     * Static, so every instance of this fragment shares it; each entry is "name,value", and an
     * entry stays null when its dep line in the config is empty.
     */
    private static String[] depAccounts = null;
    /**
     * Set only by initBusinessSpinner from the "yes"/"no" config flag; saveBusinessCode reads it
     * to decide whether the spinner position is persisted.
     */
    private int busiCodeFlag = -1; // 是否维护了营业部==1表示有营业部 ==-1表示无营业部
    private String selectedYyb = "";
    /**
     * Spinner position of the chosen branch; saveBusinessCode persists it as Busines_Code, and
     * getBusinessCode restores it on the next visit.
     */
    private int selectedYybIndex = -1;

    /**
     * Read from miniFile in initViews; initData shows the captcha layout only when it is 1, and
     * checkAuthCode enforces the captcha only in that case.
     */
    private int authCodeMode = -1;//验证码模式, 1:使用验证码
    private EditText authCodeEdit; // 验证码
    private ImageView authCodeIcon; // 验证码图标
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Text of the captcha currently drawn; checkAuthCode compares the user's entry against it
     * exactly, case included.
     */
    private String authCode; // 验证码值
    /**
     * 0 selects the local captcha; 4 makes doLogin send the code field as safePwd; any other value
     * sends an empty safePwd. It is set by updateAuthView and the safety-mode picker, and forced
     * to 1 on a machine-binding error.
     */
    private int safeType; // 用户选择的认证方式
    private String loginMac;
    /**
     * Captured on the UI thread in loginTrade so that doLogin, which runs on a background thread,
     * does not have to touch the views.
     */
    private String loginSafePwd;
    private int accountType; // 用户选择的账户类型
    /**
     * Holds the code-field text at the version reply or the new password from modfiyPwd; it is
     * copied into mBasicInfo.CommandPassWord when the login or change reply arrives.
     */
    private String commandPwd;
    private TextView clearView; // 清除键

    private Button authCheckButton; // 安全方式
    private RelativeLayout authCodeLayout; // 验证码控件

    private QlMobileApp app;
    private IniFile tradeCfg = null;
    private DialogUtils errorDialog;

    /**
     * Keeps the clear button visible only while the account field holds text.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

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
     * Trimmed trading password, read on the login tap and read again when the version reply
     * arrives.
     */
    private String tradePwd;
    /**
     * Plain account number obtained by unmasking the field text; it keys the saved records and the
     * "ACCOUNT"+accName preference.
     */
    private String accName;
    public CacheStore accountDb;
    /**
     * True while the server picker is open, so showErrorDialog does not stack an error dialog over
     * it; it is cleared when an address is picked or login is tapped again.
     */
    private boolean addrSelecting;
    /**
     * Keyed by positions 0..n-1 in config order, so the pickers can call get(i) with a plain
     * index.
     */
    private SparseArray<AuthType> accountTypes = new SparseArray<AuthType>();
    private SparseArray<AuthType> authTypes = new SparseArray<AuthType>();
    /**
     * One character cut from QQBIniURL; it is reused by the question, answer and paper requests of
     * the risk test.
     */
    private String protocolIndex;
    /**
     * Filled by the FN_RISK_QUESTIONS reply, given answer choices by FN_RISK_ANSWERS, and then
     * passed to RiskCheckActivity.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList();
    /**
     * Unmasked account behind the masked text in accountEdit; AccountCrypto.unmask uses it to
     * recover accName on the login tap.
     */
    private String zjAccount;

    /**
     * Generates a new 4-character captcha and draws it on the icon. Debug builds prefill the field
     * when the mode is captcha, while release builds clear it so the old answer cannot be reused.
     */
    private void refreshAuthCode() {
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
     * Handles only rl_account, which opens broker selection; the chosen broker comes back as a
     * BrokersEvent to onEvent.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_account:
                    Intent intent1 = new Intent(context, QLSelectBrokersActivity.class);
                    startActivity(intent1);
                    break;
            }
        }
    };

    /**
     * Returns the saved spinner position written by saveBusinessCode, which initBusinessSpinner
     * uses to reselect the last branch.
     */
    private int getBusinessCode(){
        int code = 0;
        if (!TextUtils.isEmpty(app.spUtils.getInt("Busines_Code") + "")) {
            code = app.spUtils.getInt("Busines_Code");
        }
        return code;
    }

    /**
     * When the account info's loginType is "1", the command-password dialog is shown and success
     * waits for the FN_MODIFY_PWD reply; for any other value login completes at once.
     */
    private void routeAfterCheck(){
        if("1".equals(app.gpAccountInfo.mBasicInfo.loginType)){
            showChangePwdDialog();
        }else{
            onGpLoginSuccess();
        }
    }

    /**
     * Builds accountTypes and authTypes from the pipe-separated login entries of the trade config,
     * with comma fields inside each item, and picks the current account type. Because Java's split
     * turns "" into one empty item, aTypeCount is at least 1, so both lists always get an entry.
     * Example: "a|b|c" gives three items stored under keys 0, 1 and 2.
     */
    private void loadTradeConfig() {
        if (tradeCfg == null){
            tradeCfg = app.getTradeCfg();
        }

        String aType = tradeCfg.getString("login", "账号类型", "");
        String sType = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");

        String[] items = aType.split("\\|");
        int aTypeCount = items.length;
        accountTypes.clear();
        if (aTypeCount > 0) {
            for (int i = 0; i < items.length; i++) {
                AuthType authType = new AuthType();
                authType.label = StringUtils.getField(items[i], 1, ',');
                authType.type = StringUtils.getIntField(items[i], 2, ',');
                StringUtils.getIntField(items[i], 3, ',');

                accountTypes.put(i, authType);
            }
        }

        // A type the user saved earlier wins over the config; otherwise the first configured type
        // is the default.
        int type = app.spUtils.getInt("account_type_gp", -1);
        if (type == -1) {
            type = accountTypes.get(0).type;
        }

        // Type 7 is labeled as customer number; every other type is labeled as fund account.
        // showAccountTypePicker applies the same rule.
        if(type == 7){
            accountTypeView.setText("账户类型(客户号)");
        }else{
            accountTypeView.setText("账户类型(资金账号)");
        }

        accountType = type;

        // For safety modes the type is read from field 3, while for account types it comes from
        // field 2.
        items = sType.split("\\|");

        authTypes.clear();
        if (aTypeCount > 0) {
            for (int i = 0; i < items.length; i++) {
                AuthType authType = new AuthType();
                authType.label = StringUtils.getField(items[i], 1, ',');
                authType.type = StringUtils.getIntField(items[i], 3, ',');
                StringUtils.getIntField(items[i], 2, ',');
                authTypes.put(i, authType);
            }
        }

        // updateAuthView needs authTypes already rebuilt, and the branch spinner is set up last
        // from the same config.
        updateAuthView();

        initBusinessSpinner();

    }

    /**
     * 保存交易账户
     */
    private void saveGpAccount() {
        // Removes the first saved slot among GP_Account0..COUNTGP whose account matches, then
        // appends a fresh record and persists the counter. Example: COUNTGP is 3 and slot 2
        // matches; slot 2 is removed, the new record goes to GP_Account4, and GPACCOUNTVELUE
        // becomes 4.
        String zjzh = accName;
        for (int i = 0; i < app.COUNTGP + 1; i++) {

            // Slots removed earlier load as null and are skipped.
            if (AccountStore.load(gson, accountDb, "GP_Account" + i) == null)
                continue;
            String name = AccountStore.load(gson, accountDb, "GP_Account" + i).accName;
            if (TextUtils.equals(name, zjzh)) {
                AccountStore.remove(accountDb, "GP_Account" + i);
                break;
            }
        }
        saveAccountRecord();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * Applies the safety mode: the saved auth_code_gp if present, otherwise the first configured
     * one. With a single mode the picker button is hidden for the captcha mode and shown only as a
     * label for any other mode. With several modes the button shows the label that matches.
     * safeType changes only when at least one mode exists.
     */
    private void updateAuthView() {

        if (authTypes.size() > 0) {
            int authType = app.spUtils.getInt("auth_code_gp", -1);

            if (authType == -1) {
                authType = authTypes.get(0).type;
            }

            if (authTypes.size() == 1) {
                if (authTypes.get(0).type == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCheckButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {

                    authCodeIcon.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    authCheckButton.setText(authTypes.get(0).label);
                }
            } else {

                // If the saved type matches no entry, the button keeps its previous label.
                for (int i = 0; i < authTypes.size(); i++) {

                    if (authTypes.get(i).type == authType) {
                        authCheckButton.setText(authTypes.get(i).label);
                        break;
                    }
                }

                // Mode 0 shows the captcha image with plain digits; any other mode hides the image
                // and masks the digits as a password.
                if (authType == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }

            safeType = authType;
        }
    }

    /**
     * 保存用户选择的营业部代码
     */
    private void saveBusinessCode(){
        // Nothing is persisted unless the branch spinner was enabled by the config.
        if (busiCodeFlag == 1) { // 保存用户选择的营业部代码
            app.spUtils.putInt("Busines_Code", selectedYybIndex);
        }
    }

    /**
     * 保存交易账号记录
     */
    private void saveAccountRecord(){
        // The counter is incremented first, so the record lands in the next unused slot; the
        // record keeps the password and every holder account from gdzhList.
        app.COUNTGP++;
        Account accInfo = new Account();
        accInfo.accName = this.accName;
        accInfo.accPwd = this.tradePwd;
        for (AccountInfo.StockHolderInfo stockHolderInfo : app.gpAccountInfo.gdzhList) {
            Shares shares = new Shares();
            shares.shaName = stockHolderInfo.gdzh;
            accInfo.lst.add(shares);
        }

        AccountStore.save(accInfo, gson, accountDb, "GP_Account" + app.COUNTGP);
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime(){
        // Saves the time as "yyyy-MM-dd HH:mm:ss" under login_time_gp.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = sDateFormat.format(new Date());
        Logger.log("当前时间：" + time);
        app.spUtils.putString("login_time_gp", time + "");
    }

    /**
     * The branch spinner appears only when the config flag is "yes". Branches come from the
     * trade_zhongtai section: DepAccount gives the count, and keys dep1..depN give the lines.
     * Example: DepAccount=2 reads dep1 and dep2 into depAccounts[0] and depAccounts[1].
     */
    private void initBusinessSpinner(){
        if (tradeCfg == null){
            tradeCfg = app.getTradeCfg();
        }

        String config = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(config, "yes"))// 是否维护了营业部
            busiCodeFlag = 1;
        else {
            busiCodeFlag = -1;
        }

        if (busiCodeFlag == 1) { // 是否维护了营业部

            yybLayout.setVisibility(View.VISIBLE);
            tradeIniFile = app.getTradZtMIniFile();
            int depCount = tradeIniFile.getInt("trade_zhongtai", "DepAccount", 0);
            depAccounts = new String[depCount];
            String tempDepAccount = "";
            for (int i = 0; i < depCount; i++) {
                tempDepAccount = "dep" + (i + 1);
                String line = tradeIniFile.getString("trade_zhongtai", tempDepAccount, "");
                if (line.length() > 0) {
                    String depName = StringUtils.getField(line, 1, ',');
                    int exchangeValue = StringUtils.getIntField(line, 3, ',');
                    // Keeps field 1 as the display name and field 3 as a number; the part after
                    // the comma becomes app.yybCode when the entry is selected.
                    depAccounts[i] = depName + "," + exchangeValue;
                }
            }

            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedYyb = depAccounts[position];
                    selectedYybIndex = position;
                    // A null entry, left by an empty config line, leaves app.yybCode as it was.
                    if (selectedYyb != null) {
                        app.yybCode = selectedYyb.split(",")[1];
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            int businesCode = getBusinessCode();
            // Restores the last saved branch position.
            yybSpinner.setSelection(businesCode);
        } else {
            yybLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Lists the saved addresses, marks and preselects the one currently connected, and reconnects
     * using only the picked address. It returns silently when no addresses are stored. Example:
     * list [a, b, c] with b current gives labels a, "b (当前连接服务器)", c and preselects index 1.
     */
    private void showAddressDialog() {

        final List<String> addrList = app.spUtils.getStringList("addr_trade_gp");
        String selected = app.mConnectAddress.gpAddress;

        if (addrList == null || addrList.size() < 1) {
            return;
        }

        List<String> serverAddrList = new ArrayList<>();
        int selectedServerNo = 0;
        int addrNum = 0;
        for (String item : addrList) {

            String serveraddr = item;
            if (TextUtils.equals(item, selected)) {

                serveraddr += " (当前连接服务器)";

                selectedServerNo = addrNum;
            }

            serverAddrList.add(serveraddr);

            addrNum++;
        }

        addrSelecting = true;

        AddressPickerDialog addressPicker = new AddressPickerDialog(context);

        addressPicker.setTitle("选择交易服务器");
        addressPicker.setItems(serverAddrList, selectedServerNo, new AddressPickerDialog.AddressPickListener() {

            @Override
            public void onPick(String serverName, int position) {

                List<String> selectedAddr = new ArrayList<String>();
                // Takes the raw entry from addrList, because the displayed label may carry the
                // current-server suffix.
                selectedAddr.add(addrList.get(position));
                Logger.verbose("address==选择==>" + selectedAddr.get(0));
                connectTradeServer(selectedAddr);

                addrSelecting = false;
            }
        });
        addressPicker.show();
    }

    /**
     * 显示修改口令dialog
     */
    private void showChangePwdDialog() {
        // Field checks and the send happen in modfiyPwd, which reads the three password fields
        // from this inflated view.
        final View pwdView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setTitle("修改口令");
        dialog.setCustomView(pwdView, new OptionDialog.OnOptionSelectListener(){
            @Override
            public void onSelect(String label, int where) {
                modfiyPwd(pwdView);
            }
        });
        dialog.show();

    }

    /**
     * Marks the stock account as logged in, remembers it, and saves it to the account list. The
     * LoginEvent is posted sticky, so subscribers registered later still receive it. The heartbeat
     * is started off the UI thread, and the hosting activity is then closed.
     */
    private void onGpLoginSuccess() {

        app.isGpLogin = true;
        app.spUtils.putString("account_gp", accName);

        saveGpAccount();
        EventBus.getDefault().postSticky(new LoginEvent(2, 3));
        saveLoginTime();
        saveBusinessCode();

        new Thread(new Runnable() {

            @Override
            public void run() {
                app.mTradegpNet.startHeartbeat();
            }
        }).start();

        getActivity().finish();
    }

    /**
     * With no RiskInfo, login proceeds at once. Otherwise a dialog shows RiskInfo with MutualInfo
     * as its button text, and ForceRiskBJ plus the result code decide what follows. Code "0"
     * always stays on the screen. Codes 1 and 2 continue the login. Codes 3 and 4 open the risk
     * link or test.
     */
    private void showRiskInfo() {

        String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;

        if (!TextUtils.isEmpty(riskInfo)) {

            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);

            RiskInfoDialog dialog = RiskInfoDialog.newInstance(bundle);
            String forceRisk = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setListener(new RiskInfoDialog.ConfirmListener() {
                @Override
                public void onConfirm(RiskInfoDialog.ConfirmResult confirmResult) {
                    dialog.dismiss();
                    // An empty or "0" ForceRiskBJ matches neither of the later "1" and "2" blocks,
                    // so routeAfterCheck runs at most once per confirmation.
                    if (TextUtils.isEmpty(forceRisk) || "0".equals(forceRisk)) {
                        if ("0".equals(confirmResult.code)) {
                            return;
                        } else {
                            routeAfterCheck();
                        }
                    }
                    //如果是1 需要判断
                    if ("1".equals(forceRisk)) {
                        if ("0".equals(confirmResult.code)) {
                            return;
                        } else if ("1".equals(confirmResult.code) || "2".equals(confirmResult.code)) {
                            routeAfterCheck();
                        } else if ("3".equals(confirmResult.code) || "4".equals(confirmResult.code)) {
                            String url = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(url)) {
                                // Links starting with http open in a browser; any other value is
                                // treated as a comma list that names the risk test to fetch.
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri uri = Uri.parse(url);
                                    intent.setData(uri);
                                    startActivity(intent);
                                } else {
                                    // Takes the first character of the second comma field.
                                    // Example: "x,5abc" splits into [x, 5abc], giving "5".
                                    protocolIndex = (url.split(","))[1].substring(0, 1);
                                    Logger.debug(logTag, "mutualInfoClick: " + protocolIndex);
                                    requestRiskQuestions(protocolIndex);
                                }
                            }
                        }
                    }

                    // With ForceRiskBJ "2" and MutualBJ "1", the user's result code is sent to the
                    // server before any other step, even for code "0".
                    String mutual = app.gpAccountInfo.mBasicInfo.MutualBJ;
                    //如果是2需要判断
                    if ("2".equals(forceRisk)) {
                        if ("0".equals(confirmResult.code)) {
                            if ("1".equals(mutual)) {
                                sendMutualValue(confirmResult.code);
                            }
                            return;
                        } else if ("1".equals(confirmResult.code) || "2".equals(confirmResult.code)) {
                            if ("1".equals(mutual)) {
                                sendMutualValue(confirmResult.code);
                                routeAfterCheck();
                            } else {
                                routeAfterCheck();
                            }
                        } else if ("3".equals(confirmResult.code) || "4".equals(confirmResult.code)) {
                            String url = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri uri = Uri.parse(url);
                                    intent.setData(uri);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = (url.split(","))[1].substring(0, 1);
                                    Logger.debug(logTag, "mutualInfoClick: " + protocolIndex);
                                    requestRiskQuestions(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            routeAfterCheck();
        }

    }

    /**
     * Passes unless the mode is captcha (safeType 0) and authCodeMode is 1. A wrong entry
     * regenerates the captcha, so the user must read a new one before retrying.
     */
    private boolean checkAuthCode() {

        if (safeType != 0)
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
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * All three fields must be non-empty and the new and confirm values must match. The new
     * password is kept in commandPwd before sending, so the FN_MODIFY_PWD reply can store it. Type
     * 4 is passed as the password type.
     */
    public void modfiyPwd(View v) {
        EditText etPwd  = (EditText) v.findViewById(R.id.et_pwd);
        EditText etNewPwd = (EditText) v.findViewById(R.id.et_newPwd);
        EditText etConfirmPwd = (EditText) v.findViewById(R.id.et_confirmPwd);

        String oldPwd = etPwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToast("请输入原密码");
            return;
        }

        String newPwd = etNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }

        String confirmPwd = etConfirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }

        commandPwd = newPwd;
        modifyPwd(oldPwd, newPwd, 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The account picker's result is recognized by resultCode alone. The picked account is
        // shown masked and kept unmasked in zjAccount for unmask on login.
        if (resultCode == AccountManageActivity.RESULT_ACCOUNT) { // 账号管理
            zjAccount = data.getStringExtra("account_gp_zjzh");
            accountEdit.setText(AccountCrypto.mask(data.getStringExtra("account_gp_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        } else if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:
                // Checks run in order: network, account, password, captcha, then permission. The
                // first failure stops the login with a message.
                addrSelecting = false;
                String account = accountEdit.getText().toString().trim(); // 账户
                tradePwd = pwdEdit.getText().toString().trim(); // 交易密码

                if (!DeviceUtils.isNetworkConnected(context)) {
                    showMessage("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(account)) {
                    showToast("输入账户不能为空！");
                    return;
                }

                // Recovers the real account from the masked field text and the remembered
                // zjAccount.
                accName = AccountCrypto.unmask(account, zjAccount);

                if (TextUtils.isEmpty(tradePwd)) {
                    showToast("输入密码不能为空！");
                    return;
                }

                if (!checkAuthCode()) {
                    return;
                }
                // Request code 122 is matched in onRequestPermissionsResult, which continues the
                // connection whether or not permission is granted.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {// 未授权
                    Logger.verbose(logTag, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            122);
                } else {
                    Logger.verbose(logTag, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    app.ICCID = DeviceUtils.getIccid(getActivity());
                    app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                    connectTradeServer(addrList);
                }
                break;
            case R.id.layout_logingp_on:
                timePopup = new ProgressPopup(getActivity(),1);
                // 设置动画效果
                timePopup.setAnimationStyle(R.style.PopupAnimation);
                if (timePopup.isShowing()) {
                    // 隐藏窗口
                    timePopup.dismiss();
                } else {
                    // 在屏幕底部居中显示窗口
                    timePopup.showAtLocation(loginOnLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    timePopup.isShowing();
                    // The chosen minute value is persisted and mirrored into app.ProgressTimeGP;
                    // initData restores it on the next visit.
                    timePopup.setMinuteSelectListener(new ProgressPopup.MinuteSelectListener(){
                        @Override
                        public void onMinuteSelected(String minute) {
                            minuteView.setText(minute+"分钟");
                            app.spUtils.putString("ProgressTimeGP_progress", minute);
                            app.ProgressTimeGP = minute;
                        }
                    });
                }
                break;
            case R.id.iv_yyb2:
                yybSpinner.performClick();
                break;
            case R.id.iv_user:
                // 跳转到用户界面选取用户
                Intent intent = new Intent(getActivity(), AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);
                // Request code 2; onActivityResult picks up the result through the RESULT_ACCOUNT
                // resultCode.
                startActivityForResult(intent, 2);
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                // A picker is shown only when there is more than one account type; the same rule
                // applies to safety modes below.
                if (accountTypes.size() <= 1) {
                    return;
                }
                showAccountTypePicker(accountTypes);
                break;
            case R.id.bt_check:
                if (authTypes.size() <= 1) {
                    return;
                }
                showAuthTypePicker(authTypes);
                break;
            case R.id.tv_clear:
                accountEdit.setText("");
                break;
        }
    }

    /**
     * Receives the broker picked in the broker selection screen, on the main thread because it
     * updates views. The code and name are saved so initBroker can restore them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent brokersEvent){
        BrokersInfo brokersInfo = brokersEvent.getBrokers();
        if (brokersInfo == null) return;

        showBroker(brokersInfo);

        // 保存选中的券商代码和名称
        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putString("brokers_name", brokersInfo.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // When granted, real device identifiers are read; when denied, placeholder
                // identifiers are sent instead. Both paths connect with the current addrList.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    app.ICCID = DeviceUtils.getIccid(getActivity());
                    app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                    connectTradeServer(addrList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTradeServer(addrList);
                }
                break;
        }
    }

    /**
     * 初始化券商信息
     */
    public void initBroker(){
        // Runs only when the "login" section's qsdm is 0; any other value, or a missing key
        // (default -1), returns before any broker is restored or any listener is wired.
        if (miniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        // A saved non-zero broker code rebuilds the broker info, and showBroker then reloads the
        // address list and the trade config for it.
        if (app.spUtils.getInt("brokers_code") != 0) {
            // 初始化选中的券商信息
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            showBroker(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        // 未选中券商或未登录交易时，可点击跳转到选择券商页面
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row opens broker selection only while no broker is set or trading is not
        // logged in.
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * 初始化点击事件
     */
    protected void bindClickListeners() {
        // Every listener routes to onClick, which has no case for backView or yybLayout, so taps
        // on those do nothing here.
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginOnLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * Shows progress and builds the stock connection from the given addresses; a null connection
     * means there was no usable address. The handler is bound so that replies reach handleMessage.
     * A new connection is opened when needed, while an open one gets sendVersion directly. The
     * what 100, arg1 0 reply then calls loginTrade.
     */
    private void connectTradeServer(List<String> addrList) {
        showProgress("登录中，请稍侯...");
        app.initGpTradeNet(addrList);
        if (app.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissProgress();
            return;
        }
        app.mTradegpNet.setHandler(netHandler);
        Logger.verbose(logTag, "是否已连接：" + app.mTradegpNet.isConnected());

        if (!app.mTradegpNet.isConnected()){
            app.mTradegpNet.connect();
        }else{
            app.mTradegpNet.sendVersion(Packet.VERSION, 5);
        }
    }

    /**
     * Each risk request rebinds the handler and sends the ZJZH and PassWord that the login reply
     * stored in mBasicInfo.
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
     * First step of the risk-test chain: questions, then answers, then paper, each request sent
     * from the previous reply in handleMessage.
     */
    private void requestRiskQuestions(String protocolIndex) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        app.mTradegpNet.queryRiskQuestions(sdxInfo);
    }

    private void requestRiskAnswers(String protocolIndex) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        app.mTradegpNet.queryRiskAnswers(sdxInfo);
    }

    @Override
    public int getLayoutId() {
        // Also sets app and miniFile, which initViews and initBroker read later. With SmsSwitch 1
        // and no saved phone, identity verification opens as request 1.
        app = super.app;
        miniFile = app.getMIniFile();
        if (miniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                //跳转到身份验证页面
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void initData() {

        // initBroker may call showBroker, which already runs loadTradeConfig. The explicit call
        // here makes sure the form is configured even when no broker is restored.
        initBroker();
        loadTradeConfig();
        titleView.setText(R.string.ql_gp_trade_login);
        String account = app.spUtils.getString("account_gp");
        // Restores the last logged-in account, shown masked, with the cursor placed at its end.
        if (!TextUtils.isEmpty(account)) {
            zjAccount = account;
            accountEdit.setText(AccountCrypto.mask(account));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }

        // Relies on authCodeMode having been read in initViews.
        if (authCodeMode == 1) { // 使用验证码
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // 股票交易登录界面进度条显示时间
        String progressTime = app.spUtils.getString("ProgressTimeGP_progress");
        // A saved progress time overrides app.ProgressTimeGP; otherwise the app's current value is
        // shown.
        if (!TextUtils.isEmpty(progressTime)) {
            minuteView.setText(progressTime + "分钟");
            app.ProgressTimeGP =progressTime;
        } else {
            minuteView.setText(app.ProgressTimeGP + "分钟");
        }

        // Uses the stored address list, narrowed to the preferred address when one was selected
        // earlier.
        addrList = filterAddrList(app.spUtils.getStringList("addr_trade_gp"),
                app.spUtils.getString("select_addr_trade_gp"));
    }

    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // Read before any view work so initData can decide on the captcha layout.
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
        TextView yybChoice = (TextView) rootView.findViewById(R.id.tv_yyb);
        yybLayout = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code); // 营业部布局
        yybIcon = (ImageView) rootView.findViewById(R.id.iv_yyb2); // 营业部下拉图标

        userIcon = (ImageView) rootView.findViewById(R.id.iv_user); // 选择用户图标

        accountDb = CacheStore.getInstance(getActivity());

        authCodeEdit = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeIcon = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout)rootView.findViewById(R.id.rl_login_authcode);
        clearView = (TextView) rootView.findViewById(R.id.tv_clear);

        // Restores the saved-account counter that saveGpAccount advances and persists.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");

        authCheckButton = (Button) rootView.findViewById(R.id.bt_check);

        accountEdit.addTextChangedListener(textWatcher);
        bindClickListeners();
    }


    /**
     * 修改密码
     */
    private void modifyPwd(String pwd, String newPwd, int type) {
        app.mTradegpNet.setHandler(netHandler);
        ModfiyPwdBean pwdBean = new ModfiyPwdBean();
        pwdBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        pwdBean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;

        pwdBean.pwd = pwd;
        pwdBean.newPwd = newPwd;
        pwdBean.pwdType = type;

        app.mTradegpNet.modifyPassword(pwdBean);
    }

    /**
     * Counts matches by searching again from one past each hit, so overlapping matches count.
     * Example: "a|b|c" with "|" finds index 1, then 3, then -1, and returns 2; "aaa" with "aa"
     * returns 2.
     */
    private int countOccurrences(String str, String subString) {
        int pos1 = -2;
        int count = 0;
        while (pos1 != -1) {
            if (pos1 == -2)
                pos1 = -1;
            pos1++;
            pos1 = str.indexOf(subString, pos1);
            if (pos1 == -1)
                break;
            count++;
        }
        return count;
    }

    @Override
    public void handleMessage(Message msg) {
        // what 100 carries success replies, dispatched on arg1; 102 carries error text; 107
        // reports connection or login failure; 205 reports a lost connection.
        switch (msg.what) {
            case 100:
                switch (msg.arg1) {
                    case 0:
                        // The version reply: password and code field are read again and the login
                        // request is sent.
                        tradePwd = pwdEdit.getText().toString().trim();
                        commandPwd = authCodeEdit.getText().toString().trim();
                        loginTrade(accName, tradePwd, accountType);
                        break;
                    case 1:
                        // The login reply: the choices and passwords are stored in the shared
                        // account info, which later risk, mutual and password requests read.
                        dismissProgress();

                        app.gpAccountInfo.mBasicInfo.safeType = safeType;
                        app.gpAccountInfo.mBasicInfo.accountType = accountType;
                        app.gpAccountInfo.mBasicInfo.PassWord = tradePwd;
                        app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                        // Stores the password in preferences under "ACCOUNT" plus the account.
                        app.spUtils.putString("ACCOUNT" + accName, tradePwd);
                        // With gpSdxEnable, a non-empty AccountHint is shown first and its
                        // confirmation leads to showRiskInfo; without it, routeAfterCheck runs
                        // directly.
                        if (app.gpSdxEnable) {
                            String AccountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                            if (!TextUtils.isEmpty(AccountHint)) {
                                Bundle bundle = new Bundle();
                                bundle.putString("dialog_content", AccountHint);
                                bundle.putString("dialog_button", getString(R.string.ql_ok));

                                RiskInfoDialog dialog = RiskInfoDialog.newInstance(bundle);

                                dialog.setListener(new RiskInfoDialog.ConfirmListener() {
                                    @Override
                                    public void onConfirm(RiskInfoDialog.ConfirmResult confirmResult) {
                                        dialog.dismiss();
                                        showRiskInfo();
                                    }
                                });

                                dialog.show(getFragmentManager(), "accounthint");
                            } else {
                                showRiskInfo();
                            }
                        } else {
                            routeAfterCheck();
                        }
                        break;
                    // 修改密码响应
                    case Packet.FN_MODIFY_PWD:
                        showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                        app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                        onGpLoginSuccess();

                        saveLoginTime();
                        saveBusinessCode();
                        getActivity().finish();
                        break;
                    // Questions get 1-based order numbers used as title prefixes. Example: row 0
                    // with quest no 12 and title T becomes orderNum 1, title "1、T", questNo 12.
                    case Packet.FN_RISK_QUESTIONS:
                        Logger.info(logTag, "handlerRecvMsg: 取试题信息成功");
                        TradeResponse questResponse = (TradeResponse) msg.obj;
                        riskQuestions.clear();
                        int questCount = questResponse.getRowCount();
                        for (int i = 0; i < questCount; i++) {
                            questResponse.moveTo(i);
                            int questNo = questResponse.getInt(Packet.F_QUEST_NO);
                            String questTitle = questResponse.getString(Packet.F_QUEST_TITLE);
                            RiskCheckData questData = new RiskCheckData();
                            questData.questNo = questNo;
                            questData.orderNum = i + 1;
                            questData.title = questData.orderNum + "、" + questTitle;
                            riskQuestions.add(questData);
                        }
                        requestRiskAnswers(protocolIndex);
                        break;
                    // Each answer row is attached to the question with the same quest no; rows
                    // with no matching question are dropped.
                    case Packet.FN_RISK_ANSWERS:
                        Logger.info(logTag, "handlerRecvMsg: 取取答案信息成功");
                        TradeResponse answerResponse = (TradeResponse) msg.obj;
                        int answerCount = answerResponse.getRowCount();
                        for (int i = 0; i < answerCount; i++) {
                            answerResponse.moveTo(i);
                            String answer = answerResponse.getString(Packet.F_ANSWER);
                            int questNo = answerResponse.getInt(Packet.F_QUEST_NO);
                            RiskCheckData questData = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                            if (questData != null) {
                                questData.chooseItem.add(answer);
                            }
                        }
                        requestRiskPaper(protocolIndex);
                        break;
                    // The paper title, protocol index and the filled question list are handed to
                    // RiskCheckActivity with from_where 2.
                    case Packet.FN_RISK_PAPER:
                        Logger.info(logTag, "handlerRecvMsg: 取试卷信息成功");
                        TradeResponse tradeResponse = (TradeResponse) msg.obj;
                        String paperTitle = tradeResponse.getString(Packet.F_PAPER_TITLE);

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
                        break;
                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String errorInfo = (String) msg.obj;
                    // For broker 34, a machine-binding error switches safeType to 1 and retries
                    // the login at once, keeping the progress shown and the captcha unchanged.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34
                            && errorInfo.contains("您的账户已做过机器绑定")) {
                        Logger.log("您的账户已做过机器绑定");
                        safeType = 1;
                        loginTrade(accName, tradePwd, accountType);
                        return;
                    }
                    dismissProgress();
                    // A connection failure shows the error dialog whose OK opens the server
                    // picker; any other text is shown only when no error dialog is already up.
                    if (errorInfo.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        //登录错误，直接提示错误信息
                        showMessage((String) msg.obj);
                    }
                }
                // Each failed attempt regenerates the captcha, except the machine-binding retry,
                // which returns earlier.
                refreshAuthCode();
                break;
            case 107:
                // Clears the logged-in flag; arg1 1 means a connection failure, and anything else
                // shows the text as a toast.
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
            case 205:
                dismissProgress();
                // The network state decides between the server-picker dialog, when the network is
                // up, and a plain toast when it is down.
                if (DeviceUtils.isNetworkConnected(context))
                    showErrorDialog("连接交易服务器失败!");
                else
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();

                refreshAuthCode();
                break;
        }
    }

    private void requestRiskPaper(String protocolIndex) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        app.mTradegpNet.queryRiskPaper(sdxInfo);
    }

    /**
     * Label and numeric type pair used by both the account-type list and the safety-mode list.
     */
    private class AuthType {
        public String label = "";
        public int type;
    }

    // 选择账号类型
    private void showAccountTypePicker(final SparseArray<AuthType> types) {
        String[] items = new String[types.size()];
        int checkedIndex = 0;
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).type == accountType) {
                checkedIndex = i;
            }

            items[i] = types.get(i).label;
        }

        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(items, checkedIndex, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String label, int where) {
                app.spUtils.putInt("account_type_gp", types.get(where).type);

                accountType = types.get(where).type;
                if(types.get(where).type == 7){
                    accountTypeView.setText("账户类型(客户号)");
                }else{
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    // 选择登录方式
    private void showAuthTypePicker(final SparseArray<AuthType> types) {
        String[] items = new String[types.size()];
        int checkedIndex = 0;
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).type == safeType) {
                checkedIndex = i;
            }

            items[i] = types.get(i).label;
        }

        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(items, checkedIndex, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String label, int where) {
                app.spUtils.putInt("auth_code_gp", types.get(where).type);

                safeType = types.get(where).type;
                if (types.get(where).type == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");

                    refreshAuthCode();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");

                    authCodeEdit.setText("");
                }

                authCheckButton.setText(label);
            }
        });
        dialog.show();
    }

    /**
     * Returns a one-item list holding the first address that contains filter. If filter is empty
     * or nothing matches, the input list is returned unchanged. Example: [a:1, b:2] with "b" gives
     * [b:2].
     */
    private List<String>  filterAddrList(List<String> list, String filter) {
        final List<String> filterAddr = new ArrayList<String>();

        if (!TextUtils.isEmpty(filter)) {
            for (String addr : list) {

                if (addr.contains(filter)) {

                    filterAddr.add(addr);
                    break;
                }
            }
        }

        if (filterAddr.size() == 0) {
            return list;
        }

        return filterAddr;
    }

    /**
     * Skipped while the server picker is open. Any dialog already showing is replaced, and OK
     * opens the server picker. Failures to show the dialog are logged instead of thrown.
     */
    private void showErrorDialog(String msg) {

        if (addrSelecting) {
            return;
        }

        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }

            errorDialog = new DialogUtils(context, msg, "提示", null, true);
            errorDialog.setonClick(new IClickCallBack() {

                @Override
                public void onClickOk() {
                    showAddressDialog();
                    errorDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            Logger.log(logTag + "--->DialogShow:" + e.toString());
        }

    }

    /**
     * 登录
     */
    public void loginTrade(final String zjzh, final String pwd, final int accType) {
        loginMac = DeviceUtils.getMacAddress(getActivity());
        loginSafePwd = authCodeEdit.getText().toString().trim();
        AsyncRunner.execute(new AsyncRunner.TaskCallback() {

            @Override
            public void run() {
                String ip = DeviceUtils.getIpAddress();
                doLogin(zjzh, pwd, accType, ip);
            }
        });
    }

    /**
     * 发送登录请求
     */
    private void doLogin(String zjzh, String pwd, int accountType, String ip) {
        app.mTradegpNet.setHandler(netHandler);
        com.sellalia.common.bean.TradeLoginBean loginBean = new com.sellalia.common.bean.TradeLoginBean();
        loginBean.type = accountType;
        loginBean.att = 0;
        loginBean.market = 0;
        loginBean.account = zjzh;
        loginBean.tradePwd = pwd;
        loginBean.phone = app.spUtils.getString("phone");
        loginBean.ip = ip;
        loginBean.mac = loginMac;
        loginBean.imei = app.IMEI;
        loginBean.imsi = app.IMSI;
        loginBean.iccid = app.ICCID;
        loginBean.lineNumber = app.LINENUMBER;
        loginBean.version = "V5.6.0.50(20201203)";
        loginBean.code_yyb = app.yybCode;
        loginBean.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;

        if (safeType == 4) {
            loginBean.safeType = safeType;
            loginBean.safePwd = loginSafePwd;
        } else {
            loginBean.safeType = safeType;
            loginBean.safePwd = "";
        }

        loginBean.fileVersion = app.fileVersion;

        app.mTradegpNet.login(loginBean, 5);

        app.spUtils.putString("gplogin_info", new Gson().toJson(loginBean));
    }

    /**
     * 显示券商信息
     * @param brokersInfo 券商信息
     */
    private void showBroker(BrokersInfo brokersInfo) {
        brokerNameView.setText(brokersInfo.qsName);
        app.mBrokersInfo = brokersInfo;

        int brokersCode = brokersInfo.qsdm;
        String resPicName = "appicon_" + brokersCode;
        int imgId = getResources().getIdentifier(resPicName, "mipmap",
                context.getPackageName());

        Logger.verbose(logTag, "imgId:" + imgId);

        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        // 服务器地址
        Set<String> addrSet = new HashSet<String>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {

            Logger.verbose(logTag, "serverAddrList=" + serverAddrList);
            // Keys addr1..addrN are tried, with N equal to the number of "|" in the list; the scan
            // stops at the first missing key.
            int total = countOccurrences(serverAddrList, "|");

            for (int i = 1; i <= total; i++) {
                String key = "addr" + i;
                String serveraddr = StringUtils.getValue(serverAddrList, key, '=', ',');
                if (TextUtils.isEmpty(serveraddr)) {
                    break;
                }
                // Keeps entries that name this broker but not the options (期权) servers, storing
                // only the text before the first "|".
                if (serveraddr.contains(brokersInfo.qsName) && !serveraddr.contains("期权")) {
                    Logger.verbose(logTag, "serveraddr:" + serveraddr);
                    addrSet.add(serveraddr.split("\\|")[0]);
                }
            }
        }

        IniFile localBrokersFile = new IniFile();
        String configStr = localBrokersFile.readFile(context, "brokers.cfg");
        localBrokersFile.load(configStr);

        // 服务器地址列表
        String addrList = localBrokersFile.getString("addr_list", "add", "");
        Logger.verbose(logTag, "addrList=" + addrList);
        int addrNum = countOccurrences(addrList, "|");

        for (int i = 1; i <= addrNum; i++) {
            String key = "addr" + i;
            String tempServerAddr = StringUtils.getValue(addrList, key, '=', ',');
            if (TextUtils.isEmpty(tempServerAddr)) {
                break;
            }
            if (tempServerAddr.contains(brokersInfo.qsName) && !tempServerAddr.contains("期权")) {
                Logger.verbose(logTag, "localaddr:" + tempServerAddr);
                addrSet.add(tempServerAddr.split("\\|")[0]);
            }
        }

        List<String> finalAddrList = new ArrayList<>();
        finalAddrList.addAll(addrSet);
        for (String item : finalAddrList) {
            Logger.verbose(logTag, "Final addr--->" + item);
        }

        // Saves the merged list as addr_trade_gp, which showAddressDialog and initData read back,
        // and narrows it to the preferred address for the next connect.
        app.spUtils.putList(finalAddrList, "addr_trade_gp");
        this.addrList = filterAddrList(finalAddrList, app.spUtils.getString("select_addr_trade_gp"));

        // 加载券商配置信息
        Logger.verbose(logTag, "读取配置文件:" + "trade_server" + brokersInfo.qsdm + ".ini");
        // The configuration is reset before reading so that loadTradeConfig sees the newly chosen
        // broker's trade config.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * Spinner adapter over the static depAccounts. Views are reused through a holder. Null entries
     * show blank text, and other entries show the name before the comma.
     */
    private class YybAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return depAccounts == null ? 0 : depAccounts.length;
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
            YybViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.ql_spinner_yyb_item, parent, false);

                holder = new YybViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (YybViewHolder) convertView.getTag();
            }
            if (depAccounts[position] == null) {
                holder.text.setText("");
                return convertView;
            }

            String[] depName = depAccounts[position].split(",");
            holder.text.setText(depName[0] + "");
            return convertView;
        }

        public final class YybViewHolder {
            public TextView text;
        }
    }
}
