/*
 * Runs the stock-trading login screen. It builds the account-type and auth-type choices from the
 * trade config, collects trade server addresses for the chosen broker, checks the form and a
 * locally drawn captcha, connects the trade client and sends the login request off the main
 * thread. Replies arrive in handleMessage. On success it copies the credentials into
 * app.gpAccountInfo, may show hint and risk dialogs, and may demand a new command password. It
 * then saves the account, starts heartbeats and finishes the activity. Most shared state lives on
 * app and in app.spUtils preferences; fields such as authType, accountType, tradePwd and addresses
 * are passed between click, message and dialog callbacks.
 */
package com.sellalia.ui.zhongxinjiantou.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import net.alvotec.TradeNetClient;

import com.geemee.devices.NetworkChange;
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
import com.sellalia.common.bean.Shares;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.AddressPickerDialog;
import com.sellalia.common.view.OptionDialog;
import com.sellalia.common.view.ProgressPopup;
import com.sellalia.common.view.RiskInfoDialog;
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
 * Serves as the click listener for every control wired in bindClickListeners, so one onClick
 * dispatches on the view id.
 */
public class GpTradeLoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = TradeLoginFragment.class.getSimpleName();
    private TextView titleText;
    private TextView backText;
    private TextView brokersNameText;
    private ImageView brokersIcon;
    // 登录表单
    private EditText accountEdit;
    private EditText pwdEdit;
    private TextView accountTypeText;
    private Button loginButton;
    // 营业部
    private LinearLayout progressLayout;
    private TextView progressMinuteText;
    private Spinner yybSpinner;
    private RelativeLayout yybLayout;
    private ImageView yybArrow;
    private ImageView accountManageIcon;
    private EditText authCodeEdit;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    private TextView clearButton;
    private Button authTypeButton;
    /**
     * A new popup is built on each tap of the progress-time row; its minute callback writes the
     * chosen value to preferences and app.ProgressTimeGP.
     */
    ProgressPopup progressPopup;
    /**
     * Cache used with AccountStore under keys "GP_Account" plus a slot number; saveGpAccount and
     * addGpAccount are its only writers here.
     */
    public CacheStore accountStore;
    public Gson gson = new Gson();
    private QlMobileApp app;
    /**
     * Static, so it outlives a single fragment instance and YybAdapter reads it directly. Each
     * slot holds "name,code", or null when the matching dep entry in the ini is blank.
     */
    private static String[] depItems = null;
    private YybAdapter yybAdapter = null;
    private DialogUtils dialogUtils;
    /**
     * True while the server picker is open; showConnectFailDialog returns early in that state so a
     * failed connection does not stack a second dialog on the picker.
     */
    private boolean addressDialogShowing;
    /**
     * Text of the captcha last drawn by refreshAuthCode; checkAuthCode compares the typed value
     * against it.
     */
    private String authCode;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    private static final String[] permissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE
    };
    private IniFile tradeConfig = null;
    /**
     * Read from miniFile in initViews; 1 shows the captcha row and turns on the captcha check, any
     * other value hides it. It stays -1 until initViews runs.
     */
    private int authCodeMode = -1;
    /**
     * zjzhAccount holds the saved account in clear form while the edit box shows its masked form;
     * loginAccount is what the login tap resolves from the two.
     */
    private String loginAccount, zjzhAccount;
    /**
     * 1 when the trade config asks for a branch choice; saveBusinessCode only stores the spinner
     * position in that case.
     */
    private int businessFlag = -1;
    protected IniFile ztIniFile;
    private String selectedYyb = "";
    private int selectedYybIndex = -1;
    /**
     * Taken from the password box on the login tap and again when the connect reply arrives, so
     * the later read is the one sent.
     */
    private String tradePwd;
    /**
     * The auth field text at connect time, or the new password typed in the modify dialog; the
     * message handler caches it in mBasicInfo.
     */
    private String commandPwd;
    private int accountType;
    /**
     * 0 selects the picture captcha (checked locally) and 4 sends the typed text as safePwd. It
     * comes from the saved "auth_code_gp" value or the first configured option, and is set to 1
     * for the device-binding retry.
     */
    private int authType;
    private String loginMac;
    private String loginSafePwd;
    /**
     * Server list that connectTrade receives; set in initData and updateBrokers, both times
     * through filterAddresses.
     */
    private List<String> addresses;

    /**
     * One choice parsed from a comma-separated config entry: the label shown in pickers and the
     * numeric value stored and sent.
     */
    private class LoginOption {
        public String label = "";
        public int value;
    }

    /**
     * Keys run 0..n-1 in config order, so get(i) matches both the parse index and the picker
     * position.
     */
    private SparseArray<LoginOption> accountTypes = new SparseArray<>();
    private SparseArray<LoginOption> authTypes = new SparseArray<>();
    com.geemee.devices.a_2 deviceInfo = null;
    /**
     * Passed to NetworkChange in initDevices and again in onDestroy; its callback only logs and
     * changes no state.
     */
    com.geemee.devices.b_2 networkListener = new com.geemee.devices.b_2() {
        @Override
        public void a(int mobile, int wifi, int none, int unknown, int netType) {
                // netType is compared against the code values handed in with it, so the branches
                // do not depend on fixed numbers.
                if (netType == none) {
                    Logger.info("没有网络" + netType);
                }
                if (netType == wifi) {
                    Logger.info("移动" + netType);
                }
                if (netType == mobile) {
                    Logger.info("移动" + netType);
                    if (unknown == wifi) {
                        Logger.info("移动" + netType);
                    }
                }
        }
    };

    /**
     * Opens this app's system details page so the user can grant a denied permission by hand;
     * reached only from showPermissionDialog.
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", this.getContext().getPackageName(), null));
        startActivity(intent);
    }

    /**
     * A loginType of "1" in the server's basic info means a new command password is required
     * first. That path runs showModifyPwdDialog, modfiyPwd, the FN_MODIFY_PWD reply and then
     * doGpLogin. Any other value completes the login at once.
     */
    private void handleLogin() {
        String loginType = app.gpAccountInfo.mBasicInfo.loginType;
        if ("1".equals(loginType)) {
            showModifyPwdDialog();
        } else {
            app.isGpLogin = true;
            doGpLogin();
        }
    }

    /**
     * Entries in each config string are split on '|' and their fields on ','. Account types take
     * their value from field 2 and auth types from field 3, as StringUtils numbers them. An empty
     * config string still splits into one empty element, so each array gets one entry.
     */
    private void initLoginConfig() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }
        String accountTypeStr = tradeConfig.getString("login", "账号类型", "");

        String authTypeStr = tradeConfig.getString("login", "安全方式", "");
        // Kept on app so sendTradeLogin can put it into the request as fileVersion.
        app.fileVersion = tradeConfig.getString("base", "ver", "");
        // 解析登陆账户类型
        String[] accountTypeAry = accountTypeStr.split("\\|");
        accountTypes.clear();
        if (accountTypeAry.length > 0) {
            for (int i = 0; i < accountTypeAry.length; i++) {
                LoginOption option = new LoginOption();
                option.label = StringUtils.getField(accountTypeAry[i], 1, ',');
                option.value = StringUtils.getIntField(accountTypeAry[i], 2, ',');
                StringUtils.getIntField(accountTypeAry[i], 3, ',');
                accountTypes.put(i, option);
            }
        }
        // A saved choice wins. -1 means nothing is saved yet, so the first configured option is
        // used. Value 7 selects the client-number label and any other value selects the
        // fund-account label.
        int value_type = app.spUtils.getInt("account_type_gp", -1);
        if (value_type == -1) {
            value_type = accountTypes.get(0).value;
        }
        if (value_type == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType = value_type;

        // 解析账户认证类型
        String[] authTypeAry = authTypeStr.split("\\|");
        authTypes.clear();
        if (accountTypeAry.length > 0) {
            for (int i = 0; i < authTypeAry.length; i++) {
                LoginOption option = new LoginOption();
                option.label = StringUtils.getField(authTypeAry[i], 1, ',');
                option.value = StringUtils.getIntField(authTypeAry[i], 3, ',');
                StringUtils.getIntField(authTypeAry[i], 2, ',');
                authTypes.put(i, option);
            }
        }

        // Must follow the parse above, because updateAuthCodeInput reads authTypes; the spinner
        // setup reuses tradeConfig loaded at the top.
        updateAuthCodeInput();
        setupBusinessSpinner();
    }

    /**
     * Value 0 shows the captcha image with plain numeric input; any other value hides the image
     * and masks the input as a numeric password. With several options the button shows the label
     * whose value matches the saved choice. With one option the button is hidden only when that
     * option is the captcha.
     */
    private void updateAuthCodeInput() {
        if (authTypes.size() > 0) {
            int value_auth = app.spUtils.getInt("auth_code_gp", -1);
            if (value_auth == -1) {
                value_auth = authTypes.get(0).value;
            }
            // Example: options with values 0 and 4 and a saved 4. The button shows the value-4
            // label, the image is hidden, input is masked and the field is cleared.
            if (authTypes.size() != 1) {
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).value == value_auth) {
                        authTypeButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (value_auth == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            } else {
                if (authTypes.get(0).value == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authTypeButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    authTypeButton.setText(authTypes.get(0).label);
                }
            }
            authType = value_auth;
        }
    }

    /**
     * Called from onCreate, before any view exists, so it only asks for permissions, sets up
     * deviceInfo and registers networkListener.
     */
    private void initDevices() {
        requestPhonePermission();
        deviceInfo = com.geemee.devices.a_2.a(getContext());
        deviceInfo.b();
        NetworkChange.a().a(getContext());
        NetworkChange.a().b(networkListener);
    }

    private void requestPhonePermission() {
        // Runtime permission requests exist only from API 23; below that the platform grants
        // manifest permissions at install. Code 1 is answered in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(getActivity(), permissions, 1);
        }
    }

    /**
     * Stores the spinner position rather than the branch code; getBusinessCode hands it back to
     * setupBusinessSpinner on the next open.
     */
    private void saveBusinessCode() {
        // 存储登录成功的营业部Code
        if (businessFlag == 1) {
            app.spUtils.putInt("Busines_Code", selectedYybIndex);
        }
    }

    /**
     * Runs on the main thread because updateBrokers touches views. The code and name are saved so
     * initBrokers can rebuild the broker on the next open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo info = event.getBrokers();
        if (info == null) {
            return;
        }
        updateBrokers(info);
        app.spUtils.putInt("brokers_code", info.qsdm);
        app.spUtils.putString("brokers_name", info.qsName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDevices();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NetworkChange.a().a(networkListener);
    }

    /**
     * Code 1 answers the two permissions asked for in initDevices. Code 122 answers
     * READ_PHONE_STATE asked for on the login tap. For 122 the login goes on either way: denied
     * means fixed marker strings for IMEI and IMSI and empty ICCID and line number.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Results are judged only when one arrives per requested permission; any other
                // length, such as an empty array from an interrupted request, shows neither toast.
                if (grantResults.length == this.permissions.length) {
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            showPermissionDialog();
                            Toast.makeText(this.getContext(), "请求权限被拒绝", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Toast.makeText(this.getContext(), "已授权", Toast.LENGTH_LONG).show();
                }
                break;
            case 122:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    app.ICCID = DeviceUtils.getIccid(getActivity());
                    app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                    // Reuses the addresses field prepared by initData or updateBrokers, since the
                    // request callback has no list of its own.
                    connectTrade(addresses);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTrade(addresses);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Scans slots 0..COUNTGP and removes the first whose accName matches loginAccount, then
     * appends the account as a new slot. Example: COUNTGP 2 with the account in slot 1 removes
     * slot 1, writes slot 3 and saves a count of 3. Removed slots stay empty, and the null check
     * skips them on later scans.
     */
    private void saveGpAccount() {
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            Account acc = AccountStore.load(gson, accountStore, "GP_Account" + i);
            if (acc != null && TextUtils.equals(acc.accName, loginAccount)) {
                // 如果账户被修改
                // 删除原来存储的账户
                AccountStore.remove(accountStore, "GP_Account" + i);
                break;
            }
        }
        // 添加登录账户
        addGpAccount();
        // 保存账户数目
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * The count is raised before saving, so the new slot number equals the new count. Each
     * shareholder entry of gpAccountInfo.gdzhList becomes one Shares item.
     */
    private void addGpAccount() {
        app.COUNTGP++;
        Account acc = new Account();
        acc.accName = loginAccount;
        acc.accPwd = tradePwd;
        for (AccountInfo.StockHolderInfo stockHolderInfo : app.gpAccountInfo.gdzhList) {
            Shares shares = new Shares();
            shares.shaName = stockHolderInfo.gdzh;
            acc.lst.add(shares);
        }
        // 存储进缓存文件
        AccountStore.save(acc, gson, accountStore, "GP_Account" + app.COUNTGP);
    }

    /**
     * Local time as "yyyy-MM-dd HH:mm:ss", stored under "login_time_gp".
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        Date curDate = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String vardate = format.format(curDate);
        Logger.error("当前时间：" + vardate);
        app.spUtils.putString("login_time_gp", vardate + "");
    }

    /**
     * The config value "yes" turns on branch selection; any other value, including a missing key
     * (default "no"), hides the row. With it on, DepAccount in the branch ini sets the count, and
     * keys dep1..depN fill slots 0..N-1 as "name,code".
     */
    private void setupBusinessSpinner() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }
        // yes读取zhongtai.ini文件中加载营业部选项,no不显示
        String str = tradeConfig.getString("login", "是否需要设置营业部",
                "no");
        if (TextUtils.equals(str, "yes")) {
            businessFlag = 1;
        } else {
            businessFlag = -1;
        }
        if (businessFlag == 1) {
            yybLayout.setVisibility(View.VISIBLE);

            ztIniFile = app.getTradZtMIniFile();
            int DepAccount = ztIniFile.getInt("trade_zhongtai",
                    "DepAccount", 0);
            // A DepAccount of 0 yields an empty array, so the adapter reports no rows.
            depItems = new String[DepAccount];
            for (int j = 0, i = 1; j < DepAccount; j++, i++) {
                String depIni = "dep" + (i);
                String tmpStr = ztIniFile.getString("trade_zhongtai",
                        depIni, "");
                if (tmpStr.length() > 0) {
                    String str2 = StringUtils.getField(tmpStr, 1, ',');
                    int yyb = StringUtils.getIntField(tmpStr, 3, ',');
                    depItems[j] = str2 + "," + yyb;
                }
            }
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Blank ini entries leave null slots; picking one keeps the previous branch
                    // and code.
                    if (depItems[position] == null) {
                        return;
                    }
                    selectedYyb = depItems[position];
                    selectedYybIndex = position;
                    // The text after the comma becomes app.yybCode, which sendTradeLogin sends as
                    // code_yyb. Example: "Main,1001" gives "1001".
                    app.yybCode = selectedYyb.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the position saved after the last successful login.
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Not cancelable, so the user must answer; "yes" leads to openAppSettings.
     */
    private void showPermissionDialog() {
        AlertDialog mAlertDialog = new AlertDialog.Builder(getContext())
                .setMessage("手机READ_PHONE_STATE权限，是否去设置？")
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openAppSettings();
                    }
                }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(false).show();
    }

    /**
     * Hands back the position stored under "Busines_Code" for the spinner to select.
     */
    private int getBusinessCode() {
        if (!TextUtils.isEmpty(app.spUtils.getInt("Busines_Code") + "")) {
            return app.spUtils.getInt("Busines_Code");
        }
        return 0;
    }

    /**
     * Lists the full stored server list, not the filtered one, and marks and preselects the
     * address in use. Picking an entry reconnects with only that address. An empty or missing list
     * returns silently and leaves addressDialogShowing false.
     */
    private void showAddressDialog() {
        final List<String> strAddresses = app.spUtils
                .getStringList("addr_trade_gp");
        String strIp = app.mConnectAddress.gpAddress;

        if (strAddresses == null || strAddresses.size() < 1)
            return;
        List<String> wrapAddress = new ArrayList<String>();

        int selected = 0;
        for (int i = 0; i < strAddresses.size(); i++) {
            String address = strAddresses.get(i);

            String ip = address;
            if (TextUtils.equals(address, strIp)) {
                ip = ip + " (当前连接服务器)";
                selected = i;
            }

            wrapAddress.add(ip);
        }

        // Set before the dialog opens so a failure during the reconnect cannot open the connection
        // dialog over it.
        addressDialogShowing = true;
        AddressPickerDialog apDialog = new AddressPickerDialog(context);
        apDialog.setTitle("选择交易服务器");
        apDialog.setItems(wrapAddress, selected,
                new AddressPickerDialog.AddressPickListener() {
                    @Override
                    public void onPick(String value, int index) {
                        List<String> address = new ArrayList<String>();
                        address.add(strAddresses.get(index));
                        Logger.info("address==选择==>" + address.get(0));
                        connectTrade(address);
                        addressDialogShowing = false;
                    }
                });
        apDialog.show();
    }

    /**
     * The custom view carries the old, new and confirm fields; the dialog's select callback hands
     * that view to modfiyPwd.
     */
    private void showModifyPwdDialog() {
        final View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        OptionDialog optionDialog = new OptionDialog(getActivity());
        optionDialog.setTitle("修改口令");
        optionDialog.setCustomView(view, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String string, int position) {
                modfiyPwd(view);
            }
        });
        optionDialog.show();
    }

    /**
     * Saves the account before posting LoginEvent(2, 3) so listeners see the stored list. The
     * heartbeat starts on its own thread to keep it off the main thread. The activity is finished
     * last.
     */
    private void doGpLogin() {
        // 登录成功后的操作
        app.isGpLogin = true;
        app.spUtils.putString("account_gp", loginAccount);
        // 存储账户
        saveGpAccount();
        // 发送登录结果
        EventBus.getDefault().post(new LoginEvent(2, 3));
        // 开启线程发送心跳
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

    /**
     * A non-empty RiskInfo shows a dialog whose button text is MutualInfo. Result codes "1" and
     * "2" go on to handleLogin; "3" and "4" open QQBIniURL; any other code only closes the dialog.
     */
    private void showRiskInfo() {
        AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
        String riskInfo = basicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            // 组装弹框所需的参数
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", basicInfo.MutualInfo);
            // 去展示弹框
            final RiskInfoDialog dialog = RiskInfoDialog.newInstance(bundle);
            dialog.setListener(new RiskInfoDialog.ConfirmListener() {
                @Override
                public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                    dialog.dismiss();
                    String verifyStatus = result.code;
                    if ("1".equals(verifyStatus) || "2".equals(verifyStatus)) {
                        handleLogin();
                    } else if ("3".equals(verifyStatus) || "4".equals(verifyStatus)) {
                        String url = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(url)) {
                            // A URL starting with http is opened in a browser; anything else is
                            // read as a comma list.
                            if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                            } else {
                                String[] strArry = url.split(",");
                                // The first character of the second comma field becomes the
                                // protocol index; example: "a,2b" gives "2".
                                String protocalIndex = strArry[1].substring(0, 1);
                                Logger.debug(TAG, "mutualInfoClick: " + protocalIndex);
                                try {
                                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("protical_index", protocalIndex);
                                    bundle.putInt("from_where", 2);
                                    intent.putExtras(bundle);
                                    // Request code 101; a RESULT_OK for 101 in onActivityResult
                                    // resumes the login through handleLogin.
                                    getActivity().startActivityForResult(intent, 101);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            handleLogin();
        }
    }

    /**
     * Code 100 carries the function in arg1: 0 means the connection is ready, 1 means the login
     * was accepted, FN_MODIFY_PWD means the password change was accepted. 107, 102 and 205 are
     * failures, and most failure paths redraw the captcha so an old code cannot be reused.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {

            case 100:
                int function = msg.arg1;
                if (function == 0) {
                    // Re-reading the fields here means edits made between the tap and the connect
                    // reply are what get sent.
                    tradePwd = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    loginTrade(loginAccount, tradePwd, accountType);
                } else if (function == 1) {
                    dismissProgress();
                    // Copies the login choices into the shared gpAccountInfo for later screens and
                    // saves the trade password under "ACCOUNT" plus the account.
                    app.gpAccountInfo.mBasicInfo.safeType = authType;
                    app.gpAccountInfo.mBasicInfo.accountType = accountType;
                    app.gpAccountInfo.mBasicInfo.PassWord = tradePwd;
                    // 缓存口令
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.spUtils.putString("ACCOUNT" + loginAccount, tradePwd);
                    // 判断风险提示是否打开
                    if (app.gpSdxEnable) {
                        String hintInfo = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(hintInfo)) {
                            // 组装弹框所需的参数
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", hintInfo);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            // 去展示弹框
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
                        handleLogin();
                    }
                } else if (function == Packet.FN_MODIFY_PWD) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    // 缓存口令
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isGpLogin = true;
                    doGpLogin();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                }
                break;
            // 交易连接断开
            case 107:
                app.isGpLogin = false;
                dismissProgress();
                if (msg.arg1 == 1) {
                    showConnectFailDialog("连接交易服务器失败!");
                } else {
                    Object obj = msg.obj;
                    if (obj instanceof String) {
                        showToast((String) obj);
                    }
                }
                refreshAuthCode();
                break;
            // 交易登录失败
            case 102:
                if (msg.obj instanceof String) {
                    String obj = (String) msg.obj;
                    // When the main ini's qsdm is 34 and the message contains the device-binding
                    // text, authType becomes 1 and the login is resent with the progress still
                    // shown. The return skips the captcha refresh.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34
                            && obj.contains("您的账户已做过机器绑定")) {
                        Logger.error("您的账户已做过机器绑定");
                        authType = 1;
                        loginTrade(loginAccount, tradePwd, accountType);
                        return;
                    } else {
                        dismissProgress();
                    }
                    // Connection failures reported as login errors go to the server-choice dialog
                    // and return without redrawing the captcha.
                    if (obj.contains("连接交易服务器失败")) {
                        showConnectFailDialog("连接交易服务器失败!");
                        return;
                    }
                    // Holds back the message while the connection dialog is up, so the two do not
                    // overlap.
                    if (dialogUtils == null || !dialogUtils.isShowing()) {
                        showMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;

            // Tells an offline device, shown as a toast, apart from an unreachable server, which
            // offers the server dialog.
            case 205:
                dismissProgress();
                if (DeviceUtils.isNetworkConnected(context)) {
                    showConnectFailDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * The progress popup shows before the client is built so every path below can close it. When
     * the client is already connected, sending the version takes it straight to the handshake;
     * otherwise connect starts a new session. The handler is set each time so replies come back to
     * this fragment.
     */
    private void connectTrade(List<String> list) {
        addressDialogShowing = false;
        showProgress("登录中，请稍侯...");
        app.initGpTradeNet(list);
        TradeNetClient mTradegpNet = app.mTradegpNet;
        if (mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissProgress();
            return;
        }
        mTradegpNet.setHandler(netHandler);
        Logger.info(TAG, "是否断开连接：" + !app.mTradegpNet.isConnected());
        if (app.mTradegpNet.isConnected()) {
            app.mTradegpNet.sendVersion(Packet.VERSION, 5);
        } else {
            app.mTradegpNet.connect();
        }
    }

    /**
     * Any dialog already showing is closed and replaced. OK opens the server picker, and errors
     * while building or showing are logged, not thrown.
     */
    private void showConnectFailDialog(final String msg) {
        if (addressDialogShowing)
            return;
        try {
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }

            dialogUtils = new DialogUtils(context, msg, "提示", null,
                    true);
            dialogUtils.setonClick(new IClickCallBack() {

                @Override
                public void onClickOk() {
                    showAddressDialog();
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            Logger.error(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * This is where app and miniFile are assigned; initViews, initData and initBrokers all read
     * them. With the SMS switch on and no saved phone, AuthCodeActivity starts with request 1, and
     * a result code of 0 for it closes this screen.
     */
    @Override
    public int getLayoutId() {
        // 短信开关打开且未保存手机号时进入验证码页面
        app = super.app;
        miniFile = app.getMIniFile();
        if (miniFile.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(app.spUtils
                .getString("phone"))) {
            Intent authCodeIntent = new Intent(getActivity(), AuthCodeActivity.class);
            authCodeIntent.putExtra("from_which_page", 10);
            startActivityForResult(authCodeIntent, 1);
        }
        return R.layout.ql_activity_login_gp;
    }

    /**
     * initBrokers can run updateBrokers, which reloads the config and the server list, before
     * initLoginConfig builds the options. The saved progress minutes, when present, replace
     * app.ProgressTimeGP.
     */
    @Override
    public void initData() {
        initBrokers();
        initLoginConfig();
        titleText.setText(R.string.ql_gp_trade_login);
        // 读取登录账号
        String zh = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(zh)) {
            zjzhAccount = zh;
            // The box shows the masked form, and zjzhAccount keeps the clear form for the login
            // tap.
            accountEdit.setText(AccountCrypto.mask(zh));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        String times = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(times)) {
            progressMinuteText.setText(times + "分钟");
            app.ProgressTimeGP = times;
        } else {
            progressMinuteText.setText(app.ProgressTimeGP + "分钟");
        }
        addresses = app.spUtils.getStringList("addr_trade_gp");
        addresses = filterAddresses(addresses, app.spUtils.getString("select_addr_trade_gp"));
    }

    // 返回第一个包含所选地址的项，没有时返回原列表
    private List<String> filterAddresses(List<String> list, String filter) {
        // Example: list ["hostA:80", "hostB:80"] with filter "hostB" returns ["hostB:80"]; an
        // empty or unmatched filter returns the given list itself. contains matches substrings, so
        // "host" would pick the first item.
        List<String> addresses = new ArrayList<>();

        if (!TextUtils.isEmpty(filter)) {
            for (String item : list) {
                if (item.contains(filter)) {
                    addresses.add(item);
                    break;
                }
            }
        }

        if (addresses.size() == 0) {
            return list;
        } else {
            return addresses;
        }
    }

    /**
     * Restores app.COUNTGP from preferences, so saveGpAccount numbers new slots after those
     * already stored.
     */
    @Override
    public void initViews() {

        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeMode = miniFile.getInt("LoginAuthCode", "authcode", 0);
        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        backText = (TextView) rootView.findViewById(R.id.tv_back);
        brokersNameText = (TextView) rootView.findViewById(R.id.tv_qs);
        brokersIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        // 账号
        accountEdit = (EditText) rootView.findViewById(R.id.et_user);
        pwdEdit = (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeText = (TextView) rootView.findViewById(R.id.tv_type);
        // 登录
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);

        // 进度时间
        progressLayout = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        progressMinuteText = (TextView) rootView.findViewById(R.id.tv_logingp_minute);

        // 营业部
        yybSpinner = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        TextView yybTextView = (TextView) rootView.findViewById(R.id.tv_yyb);
        yybLayout = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);
        yybArrow = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        accountManageIcon = (ImageView) rootView.findViewById(R.id.iv_user);
        authCodeEdit = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeImage = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        clearButton = (TextView) rootView.findViewById(R.id.tv_clear);

        accountStore = CacheStore.getInstance(getActivity());
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");

        authTypeButton = (Button) rootView.findViewById(R.id.bt_check);

        // Shows the clear button only while the account box has text.
        accountEdit.addTextChangedListener(clearVisibilityWatcher);

        bindClickListeners();
    }

    protected void bindClickListeners() {
        backText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        progressLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybArrow.setOnClickListener(this);
        accountManageIcon.setOnClickListener(this);
        accountManageIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authTypeButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * The login tap checks in order: network, account, password, captcha, then READ_PHONE_STATE.
     * With the permission it reads the device identifiers and connects at once; without it, it
     * asks with code 122 and onRequestPermissionsResult connects.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login_trade) {// 登录
            String zh = accountEdit.getText().toString().trim();
            tradePwd = pwdEdit.getText().toString().trim();
            if (!DeviceUtils.isNetworkConnected(context)) {
                showMessage("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(zh)) {
                showToast("输入账户不能为空！");
                return;
            }
            // Built from AccountCrypto.unmask of the box text and zjzhAccount, the saved account
            // whose masked form initData or onActivityResult put in the box.
            loginAccount = AccountCrypto.unmask(zh, zjzhAccount);

            if (TextUtils.isEmpty(tradePwd)) {
                showToast("输入密码不能为空！");
                return;
            }
            if (!checkAuthCode()) {
                return;
            }

            int mPermissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE);
            if (mPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                Logger.info(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE},
                        122);
            } else {
                Logger.info(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceUtils.getImei(getActivity());
                app.IMSI = DeviceUtils.getImsi(getActivity());
                app.ICCID = DeviceUtils.getIccid(getActivity());
                app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                connectTrade(addresses);
            }
        } else if (id == R.id.layout_logingp_on) {// 进度时间
            progressPopup = new ProgressPopup(getActivity(), 1);
            progressPopup.setAnimationStyle(R.style.PopupAnimation);
            if (progressPopup.isShowing()) {
                progressPopup.dismiss();
            } else {
                progressPopup.showAtLocation(progressLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                progressPopup.isShowing();
                progressPopup.setMinuteSelectListener(new ProgressPopup.MinuteSelectListener() {
                    @Override
                    public void onMinuteSelected(String minute) {
                        progressMinuteText.setText(minute + "分钟");
                        app.spUtils.putString("ProgressTimeGP_progress", minute);
                        app.ProgressTimeGP = minute;
                    }
                });
            }
        } else if (id == R.id.iv_yyb2) {//营业部箭头弹出选择
            yybSpinner.performClick();
        } else if (id == R.id.iv_user) {//账户管理
            Intent accountManagerintent = new Intent(getActivity(), AccountManageActivity.class);
            accountManagerintent.putExtra("from_which_page_account", 14);
            // Request code 14; the chosen account comes back with result code RESULT_ACCOUNT.
            startActivityForResult(accountManagerintent, 14);
        } else if (id == R.id.iv_authCode) {//刷新验证码
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {//账户类型
            // The pickers open only when the config offers more than one option.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypePicker(accountTypes);
        } else if (id == R.id.bt_check) {//验证方式
            if (authTypes.size() <= 1) {
                return;
            }
            showAuthTypePicker(authTypes);
        } else if (id == R.id.tv_clear) {//输入框清空
            accountEdit.setText("");
        }
    }

    /**
     * Only when the main ini's qsdm is 0 does the user pick a broker. A saved non-zero broker code
     * rebuilds the broker through updateBrokers. The broker row stays clickable unless a broker is
     * set and the trade login flag is on.
     */
    public void initBrokers() {
        int isShowQsSelect = miniFile.getInt("login", "qsdm", -1);
        if (isShowQsSelect == 0) {//券商交易显示选择证券公司的按钮，这样可以随意选择券商了
            int mainbroker = app.spUtils.getInt("brokers_code");
            if (mainbroker != 0) {
                // 使用已保存的券商
                app.mBrokersInfo = new BrokersInfo();
                app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
                updateBrokers(app.mBrokersInfo);
            } else {
                brokersNameText.setText("请选择券商");
            }

            rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
            //登录过的不让修改券商了
            if (app.mBrokersInfo == null || !app.isTradeLogin) {
                rootView.findViewById(R.id.rl_account).setOnClickListener(brokersClickListener);
            }
        }
    }

    TextWatcher clearVisibilityWatcher = new TextWatcher() {

        public void afterTextChanged(Editable str) {
            if (str.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    };

    private View.OnClickListener brokersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.rl_account) {//选择券商
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Counts non-overlapping matches by searching again one past each hit until indexOf returns
     * -1. Example: "a|b|c" with "|" gives 2, and an empty string gives 0.
     */
    private int countOccurrences(String s, String item) {
        int count1 = 0, pos1 = -2, index = -1;
        do {
            String Str = s;
            pos1 = pos1 == -2 ? Str.indexOf(item) : Str.indexOf(item, pos1 + 1);
            if (pos1 != index) {
                count1++;
            } else {
                break;
            }
        } while (true);
        return count1;
    }

    /**
     * Tries the icon resource "appicon_" plus qsdm and falls back to the default icon when the id
     * is 0. It then gathers trade addresses from the saved "addr_list" preference and the bundled
     * brokers.cfg, saves and filters them, and reloads the login config, since the trade config
     * depends on the broker.
     */
    private void updateBrokers(BrokersInfo info) {

        brokersNameText.setText(info.qsName);
        app.mBrokersInfo = info;
        String imgName = "appicon_" + info.qsdm;
        Integer resId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        Logger.info(TAG, "imgId:" + resId);
        brokersIcon.setImageResource(resId.intValue() == 0 ? R.mipmap.login_icon : resId);

        Set<String> servAddrSet = new HashSet<String>();
        String servAddr = "";
        String serverAddrList = app.spUtils.getString("addr_list");

        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.info(TAG, "serverAddrList=" + serverAddrList);

            // The loop bound is the number of '|' in the whole string. Keys addr1, addr2… are read
            // with StringUtils.getValue and the loop stops at the first empty one. Entries that
            // name this broker and lack the options marker keep the part before their first '|'.
            int pipeline = countOccurrences(serverAddrList, "|");

            //遍历pipeline个数
            for (int i = 1; i <= pipeline; i++) {
                servAddr = StringUtils.getValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(servAddr)) {
                    break;
                }
                if (servAddr.contains(info.qsName) && !servAddr.contains("期权")) {
                    Logger.info(TAG, "serveraddr:" + servAddr);
                    String serv = servAddr.split("\\|")[0];
                    servAddrSet.add(serv);
                }
            }

        }

        String localServerAddrList = "";
        IniFile tmpIni = new IniFile();
        String filePathName = tmpIni.readFile(context, "brokers.cfg");
        tmpIni.load(filePathName);

        localServerAddrList = tmpIni.getString("addr_list", "add", "");
        Logger.info(TAG, "addrList=" + localServerAddrList);

        int count = countOccurrences(localServerAddrList, "|");

        for (int j = 1; j <= count; j++) {
            servAddr = StringUtils.getValue(localServerAddrList, "addr" + j, '=', ',');
            if (TextUtils.isEmpty(servAddr)) {
                break;
            }
            if (servAddr.contains(info.qsName) && !servAddr.contains("期权")) {
                Logger.info(TAG, "localaddr:" + servAddr);
                String serv = servAddr.split("\\|")[0];
                servAddrSet.add(serv);
            }
        }

        // The HashSet drops duplicates from the two sources, but its order is unspecified, so the
        // list order is not the config order.
        List<String> servAddrList = new ArrayList<String>();
        servAddrList.addAll(servAddrSet);
        for (String serv : servAddrList) {
            Logger.info(TAG, "Final addr--->" + serv);
        }

        app.spUtils.putList(servAddrList, "addr_trade_gp");
        addresses = filterAddresses(servAddrList, app.spUtils.getString("select_addr_trade_gp"));

        Logger.info(TAG, "读取配置文件:trade_server" + info.qsdm + ".ini");
        // The trade config belongs to the broker, so it is reset and reread before initLoginConfig
        // rebuilds the options.
        app.resetConfigurationFile();

        tradeConfig = app.getTradeCfg();
        initLoginConfig();
    }

    // 生成本地图形验证码
    private void refreshAuthCode() {
        // Draws a new four-character captcha. Debug builds fill it in when authType is 0; other
        // builds clear the field, even in command-password mode.
        authCode = captchaGenerator.createCode(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createDrawable(authCode));
        captchaGenerator.createDrawable(authCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Passes when authType is not 0 or captcha mode is off. Otherwise the text must be non-empty
     * and match exactly, case included, and a mismatch draws a new code.
     */
    private boolean checkAuthCode() {
        if (authType != 0) {
            return true;
        }
        String authCodeValue = authCodeEdit.getText().toString().trim();
        if (authCodeMode != 1)
            return true;
        if (authCodeValue.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        }
        if (!authCode.equals(authCodeValue)) {
            showMessage("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }


    /**
     * Uses ZJZH and PassWord that the login-accepted reply stored in mBasicInfo; success arrives
     * in handleMessage as FN_MODIFY_PWD.
     */
    private void sendModifyPwd(String oldPwd, String newPwd, int type) {
        app.mTradegpNet.setHandler(netHandler);
        ModfiyPwdBean mModfiyPwdBean = new ModfiyPwdBean();
        mModfiyPwdBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        mModfiyPwdBean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        mModfiyPwdBean.pwd = oldPwd;
        mModfiyPwdBean.newPwd = newPwd;
        mModfiyPwdBean.pwdType = type;
        app.mTradegpNet.modifyPassword(mModfiyPwdBean);
    }

    /**
     * Fields are checked in order and the first problem shows a toast and stops. commandPwd is set
     * before sending, so the success branch caches the new password.
     */
    public void modfiyPwd(View view) {
        EditText editTextPwd = (EditText) view.findViewById(R.id.et_pwd);
        EditText editTextNewPwd = (EditText) view.findViewById(R.id.et_newPwd);
        EditText editTextConfirmPwd = (EditText) view.findViewById(R.id.et_confirmPwd);
        String pwd = editTextPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = editTextNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = editTextConfirmPwd.getText().toString().trim();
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

    /**
     * Dispatches on resultCode first. A result of 0 (RESULT_CANCELED) for request 1 means the SMS
     * check was abandoned, so LoginEvent(0, 0) is posted and the screen closes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case 0:
                if (requestCode == 1) {
                    EventBus.getDefault().post(new LoginEvent(0, 0));
                    getActivity().finish();
                }
                break;
            case AccountManageActivity.RESULT_ACCOUNT:
                zjzhAccount = data.getStringExtra("account_gp_zjzh");
                // Shows the returned account masked and keeps the clear form for the next login
                // tap.
                accountEdit.setText(AccountCrypto.mask(data.getStringExtra("account_gp_zjzh")));
                accountEdit.setSelection(accountEdit.getText().toString().trim().length());
                break;
            case Activity.RESULT_OK:
                if (requestCode == 101) {
                    handleLogin();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Preselects the option matching authType, or position 0 when none matches. Choosing one saves
     * it and switches the input the same way updateAuthCodeInput does; a captcha choice also draws
     * a new code.
     */
    private void showAuthTypePicker(final SparseArray<LoginOption> authTypes) {
        String[] data = new String[authTypes.size()];
        int selected = 0;
        for (int i = 0; i < authTypes.size(); i++) {
            if (authTypes.get(i).value == authType) {
                selected = i;
            }
            data[i] = authTypes.get(i).label;
        }
        OptionDialog dialog = new OptionDialog(this.getActivity());
        dialog.setItems(data, selected, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String data, int position) {
                app.spUtils.putInt("auth_code_gp", authTypes.get(position).value);
                authType = authTypes.get(position).value;
                if (authTypes.get(position).value == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                authTypeButton.setText(data);
            }
        });
        dialog.show();
    }

    /**
     * Same preselection as the auth picker; the choice is saved under "account_type_gp" and 7
     * picks the client-number label.
     */
    private void showAccountTypePicker(final SparseArray<LoginOption> accountTypes) {
        String[] data = new String[accountTypes.size()];
        int selected = 0;
        for (int i = 0; i < accountTypes.size(); i++) {
            if (accountTypes.get(i).value == accountType) {
                selected = i;
            }
            data[i] = accountTypes.get(i).label;
        }
        OptionDialog dialog = new OptionDialog(this.getActivity());
        dialog.setItems(data, selected, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String data, int position) {
                app.spUtils.putInt("account_type_gp", accountTypes.get(position).value);
                accountType = accountTypes.get(position).value;
                if (accountTypes.get(position).value == 7) {//客户号
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    public void loginTrade(final String account, final String password, final int loginType) {
        // The MAC and the auth field are read here, on the calling thread, because views must not
        // be touched from the background task that sends the request.
        loginMac = DeviceUtils.getMacAddress(getActivity());
        loginSafePwd = authCodeEdit.getText().toString().trim();
        AsyncRunner.execute(new AsyncRunner.TaskCallback() {
            @Override
            public void run() {
                sendTradeLogin(account, password, loginType, DeviceUtils.getIpAddress());
            }
        });
    }

    /**
     * 发起交易登录
     *
     * @param account
     * @param tradePwd
     * @param accountType
     * @param ip
     */
    private void sendTradeLogin(String account, String tradePwd, int accountType, String ip) {
        app.mTradegpNet.setHandler(netHandler);
        TradeLoginBean mTradeLoginBean = new TradeLoginBean();
        mTradeLoginBean.type = accountType;
        mTradeLoginBean.att = 0;
        mTradeLoginBean.market = 0;
        mTradeLoginBean.account = account;
        mTradeLoginBean.tradePwd = tradePwd;
        mTradeLoginBean.phone = app.spUtils.getString("phone");
        // deviceInfo is set in initDevices; without it app_sys_info stays unset.
        if (deviceInfo != null) {
            com.geemee.devices.a_2.a(mTradeLoginBean.phone);
            com.geemee.devices.a_2.b("0");
            mTradeLoginBean.app_sys_info = deviceInfo.a();
        }
        mTradeLoginBean.tfi_1_pid = String.valueOf(android.os.Process.myPid());
        // Records the process id and the id of the background thread that builds the request.
        mTradeLoginBean.tfi_1_thread_id = String.valueOf(Thread.currentThread().getId());
        mTradeLoginBean.ip = ip;
        mTradeLoginBean.mac = loginMac;
        mTradeLoginBean.imei = app.IMEI;
        mTradeLoginBean.imsi = app.IMSI;
        mTradeLoginBean.iccid = app.ICCID;
        mTradeLoginBean.lineNumber = app.LINENUMBER;
        mTradeLoginBean.version = "V5.6.0.50(20201203)";
        mTradeLoginBean.code_yyb = app.yybCode;
        mTradeLoginBean.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;
        // 安全验证码方式   0验证码  4口令
        if (authType == 4) {
            mTradeLoginBean.safeType = authType;
            mTradeLoginBean.safePwd = loginSafePwd;
        } else {
            mTradeLoginBean.safeType = authType;
            mTradeLoginBean.safePwd = "";
        }
        mTradeLoginBean.fileVersion = app.fileVersion;
        app.mTradegpNet.login(mTradeLoginBean, 5);
        String sp_key = "gplogin_info";
        // The whole request, trade password included, is stored as JSON under "gplogin_info".
        app.spUtils.putString(sp_key, new Gson().toJson(mTradeLoginBean));
    }

    /**
     * Feeds the branch spinner from the static depItems. getItem and getItemId both return the
     * position, and a view holder avoids repeated lookups on recycled rows.
     */
    private class YybAdapter extends BaseAdapter {
        public final class YybViewHolder {
            public TextView text;
        }

        @Override
        public int getCount() {
            return GpTradeLoginFragment.depItems == null ? 0 : GpTradeLoginFragment.depItems.length;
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
        public View getView(int arg0, View arg1, ViewGroup arg2) {

            YybViewHolder holder = null;
            if ((arg1 == null)) {
                arg1 = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item,
                        arg2, false);
                holder = new YybViewHolder();
                holder.text = (TextView) arg1.findViewById(R.id.tv_text);
                arg1.setTag(holder);
            } else {
                holder = (YybViewHolder) arg1.getTag();
            }

            // A null slot shows as empty text; otherwise only the name before the comma is shown.
            String[] tmp = (depItems[arg0] == null ? "" : depItems[arg0]).split(",");
            holder.text.setText("" + tmp[0]);

            return arg1;
        }
    }

}
