/*
 * Runs the stock trading login screen, from setting up the form out of config files through to
 * finishing the host activity once login completes. `getLayoutId` sets `app` and `miniFile`, which
 * `initViews` uses, and `initData` then fills views found by `initViews`, so these three must run
 * in that order. Config read by `initAccountTypes`, `initAuthCodeView` and `initYybSpinner`
 * decides which account types, security modes and branch spinner the form offers. A login tap
 * checks the inputs and the phone-state permission, then calls `connectTrade`, which points the
 * shared `app.mTradegpNet` client at `netHandler`. Replies come back through `handleMessage`,
 * which sends the login request, then runs the hint, risk and password-change dialogs before
 * `finishLogin`. The fragment shares state with the `app` singleton throughout: preferences, the
 * account info returned by the server, the trade client and counters.
 */
package com.sellalia.ui.zhongyuang.login;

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

import net.alvotec.Packet;
import net.alvotec.TradeNetClient;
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
import com.sellalia.common.view.AddressPickerDialog;
import com.sellalia.common.view.OptionDialog;
import com.sellalia.common.view.ProgressPopup;
import com.sellalia.common.view.RiskInfoDialog;
import com.sellalia.login.LoginEvent;
import com.sellalia.login.RiskCheckData;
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

public class GpLoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = GpLoginFragment.class.getSimpleName();
    /**
     * Static, so every instance of this fragment shares it. Each entry holds "name,code" built in
     * `initYybSpinner`, or stays null when that config slot is empty.
     */
    private static String[] yybItems = null;
    public CacheStore accountStore;
    public Gson gson = new Gson();
    ProgressPopup popupWindow;
    protected IniFile ztIniFile;
    private YybAdapter yybAdapter = null;
    /**
     * Set to 1 only when the trade config asks for a branch to be chosen, otherwise -1.
     * `saveBusiCode` writes nothing unless it is 1.
     */
    private int busiFlag = -1;
    private String selectedYyb = "";
    /**
     * Spinner position of the chosen branch, not the branch code itself. `getBusiCode` reads it
     * back to restore the selection.
     */
    private int busiCode = -1;
    private QlMobileApp app;
    private TextView minuteView;
    private LinearLayout loginOnLayout;
    private TextView backView;
    private TextView titleView;
    private DialogUtils errorDialog;
    /**
     * True while the server address picker is open. `showErrorDialog` checks it so no error dialog
     * is stacked over the picker.
     */
    private boolean addrDialogShowing;
    private RelativeLayout yybLayout;
    private ImageView yybImage;
    private Spinner yybSpinner;
    private ImageView userImage;
    private RelativeLayout authCodeLayout;
    private String zjAccount;
    /**
     * Read from miniFile section LoginAuthCode, key authcode, in `initViews`. Only the value 1
     * shows the captcha row and turns on the check in `checkAuthCodeInput`.
     */
    private int authCodeSwitch = -1;
    private EditText authCodeInput;
    private ImageView authCodeImage;
    /**
     * The captcha text currently drawn, which `checkAuthCodeInput` compares against the user's
     * input.
     */
    private String authCode;
    /**
     * Server addresses handed to `connectTrade`. `initData` and `updateBrokerView` set it through
     * `filterAddrList`, so it is either the one selected address or the full saved list.
     */
    private java.util.List<String> addrList;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Keyed by position 0..n-1 in config order, so `get(i)` behaves like an array index in the
     * pickers and loops.
     */
    private SparseArray<AuthTypeItem> accTypes = new SparseArray<>();
    private SparseArray<AuthTypeItem> authTypes = new SparseArray<>();
    private IniFile tradeCfg = null;
    private List<RiskCheckData> riskQuestions = new ArrayList<>();
    /**
     * Code of the chosen account type, sent as the login type. It comes from the saved preference
     * or else the first config entry.
     */
    private int accountType;
    private EditText userInput;
    private EditText pwdInput;
    private TextView accTypeView;
    private Button loginButton;
    private Button checkButton;
    private String password;
    private TextView brokerNameView;
    private ImageView brokerIcon;
    /**
     * The real account number, recovered by `AccountCrypto.unmask`. The input field only ever
     * shows the masked form.
     */
    private String account;
    /**
     * Code of the chosen security mode. 0 means the locally drawn captcha, and only 4 sends the
     * typed command password with the login request.
     */
    private int safeType;
    private String loginMac;
    private String loginSafePwd;
    /**
     * Command password kept until a server reply arrives. It is set from the auth input before
     * login and from the new password during a password change.
     */
    private String commandPwd;
    /**
     * Index of the risk protocol parsed from `QQBIniURL`. It is shared by the three-step request
     * chain for questions, answers and paper.
     */
    private String protocolIndex;
    private TextView clearButton;
    /**
     * Shows the clear button whenever the account field has any text, and hides it when the field
     * is empty.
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
    // 选择券商
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Draws a fresh four-character captcha and keeps its text in `authCode`. Debug builds prefill
     * the input only when safeType is 0, and leave any other input untouched. Other builds always
     * clear the input, so the user must retype after every refresh.
     */
    private void refreshAuthCode() {
        authCode = captchaGenerator.createCode(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createDrawable(authCode));
        captchaGenerator.createDrawable(authCode).getBitmap().recycle();
        //为了方便测试阶段的输入验证码，设置输入框默认显示验证码
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeInput.setText(authCode);
            }
        } else {
            authCodeInput.setText("");
        }

    }

    /**
     * Returns the branch spinner position saved by `saveBusiCode`, which `initYybSpinner` uses to
     * restore the last selection.
     */
    private int getBusiCode() {
        String string = app.spUtils.getInt("Busines_Code") + "";
        if (TextUtils.isEmpty(string)) {
            return 0;
        } else {
            return app.spUtils.getInt("Busines_Code");
        }
    }

    /**
     * 修改密码或者风险警示
     */
    private void loginFlow() {
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
            showModifyPwdDialog();
        } else {
            app.isGpLogin = true;
            finishLogin();
        }
    }

    /**
     * 初始化账户类型
     */
    private void initAccountTypes() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accTypesStr = tradeCfg.getString("login", "\u8d26\u53f7\u7c7b\u578b", "");
        String authTypesStr = tradeCfg.getString("login", "\u5b89\u5168\u65b9\u5f0f", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");

        String[] accTypes = accTypesStr.split("\\|");
        this.accTypes.clear();
        if (accTypes.length > 0) {
            for (int i = 0; i < accTypes.length; i++) {
                AuthTypeItem item = new AuthTypeItem();
                item.label = StringUtils.getField(accTypes[i], 1, ',');
                item.code = StringUtils.getIntField(accTypes[i], 2, ',');
                StringUtils.getIntField(accTypes[i], 3, ',');

                this.accTypes.put(i, item);
            }
        }
        // A saved choice wins over config. Without one (-1), the first configured account type's
        // code becomes the default.
        int type = app.spUtils.getInt("account_type_gp", -1);
        if (type == -1) {
            type = this.accTypes.get(0).code;
        }
        // Code 7 selects one label text and every other code the alternative, matching the same
        // rule in `showAccTypePicker`.
        if (type == 7) {
            accTypeView.setText("\u8d26\u6237\u7c7b\u578b(\u5ba2\u6237\u53f7)");
        } else {
            accTypeView.setText("\u8d26\u6237\u7c7b\u578b(\u8d44\u91d1\u8d26\u53f7)");
        }
        accountType = type;

        String[] authTypes = authTypesStr.split("\\|");
        this.authTypes.clear();
        if (accTypes.length > 0) {
            for (int i = 0; i < authTypes.length; i++) {
                AuthTypeItem item = new AuthTypeItem();
                item.label = StringUtils.getField(authTypes[i], 1, ',');
                item.code = StringUtils.getIntField(authTypes[i], 3, ',');
                StringUtils.getIntField(authTypes[i], 2, ',');

                this.authTypes.put(i, item);
            }
        }

        // Runs last because both calls depend on the freshly filled `authTypes` list and on
        // `tradeCfg`.
        initAuthCodeView();
        initYybSpinner();
    }

    /**
     * 保存股票的账号信息
     */
    private void saveGpAccount() {

        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.load(gson, accountStore, "GP_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.load(gson, accountStore, "GP_Account" + i).accName, account)) {
                    //如果存在就删除以前保存的再重新保存
                    AccountStore.remove(accountStore, "GP_Account" + i);
                    break;
                }
            }
        }
        saveAccountToStore();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }


    /**
     * 初始化验证码view
     */
    private void initAuthCodeView() {
        if (authTypes.size() > 0) {
            int index = app.spUtils.getInt("auth_code_gp", -1);
            if (index == -1) {
                index = authTypes.get(0).code;
            }
            if (authTypes.size() == 1) {
                if (authTypes.get(0).code == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("\u8bf7\u53e3\u4ee4\u9a8c\u8bc1\u7801");
                    authCodeInput.setText("");
                    checkButton.setText(authTypes.get(0).label);
                }
            } else {
                for (int i = 0; i < authTypes.size(); i++) {
                    int code = authTypes.get(i).code;
                    if (code == index) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (index == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("\u8bf7\u8f93\u5165\u53e3\u4ee4\u9a8c\u8bc1\u7801");
                    authCodeInput.setText("");
                }
            }
            safeType = index;
        }
    }

    //保存上一次使用的营业部代码
    private void saveBusiCode() {
        //如果开关开着 就获取开关的值
        if (busiFlag == 1) {
            app.spUtils.putInt("Busines_Code", busiCode);
        }
    }

    /**
     * Increments `COUNTGP` first, so the new record lands one slot past the highest slot used so
     * far. Each stock holder account in `gpAccountInfo.gdzhList` becomes a `Shares` entry, so the
     * server's account info must already be filled in.
     */
    private void saveAccountToStore() {
        app.COUNTGP++;
        Account account = new Account();
        account.accName = GpLoginFragment.this.account;
        account.accPwd = GpLoginFragment.this.password;
        for (AccountInfo.StockHolderInfo stockHolderInfo : app.gpAccountInfo.gdzhList) {
            Shares shares = new Shares();
            shares.shaName = stockHolderInfo.gdzh;
            account.lst.add(shares);
        }
        AccountStore.save(account, gson, accountStore, "GP_Account" + app.COUNTGP);
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date();
        String str = formatter.format(curDate);
        Logger.info("\u5f53\u524d\u65f6\u95f4\uff1a" + str);
        app.spUtils.putString("login_time_gp", "" + str);
    }

    /**
     * The branch row is shown only when the config flag equals "yes"; any other value or a missing
     * key hides it. Branch entries come from the trade_zhongtai section: DepAccount gives the
     * count N, and keys dep1..depN each hold a comma row. Field 1 (name) and field 3 (code) are
     * joined as "name,code". An empty value leaves its slot null, which the adapter shows as blank
     * and the selection listener ignores.
     */
    private void initYybSpinner() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        //是否需要选择营业部
        String qsbz = tradeCfg.getString("login", "\u662f\u5426\u9700\u8981\u8bbe\u7f6e\u8425\u4e1a\u90e8", "no");
        if (TextUtils.equals(qsbz, "yes")) {
            busiFlag = 1;
        } else {
            busiFlag = -1;
        }
        if (busiFlag == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            ztIniFile = app.getTradZtMIniFile();
            int count = ztIniFile.getInt("trade_zhongtai", "DepAccount", 0);
            yybItems = new String[count];
            for (int i = 0; i < count; i++) {
                String key = "dep" + (i + 1);
                String value = ztIniFile.getString("trade_zhongtai", key, "");
                if (value.length() > 0) {
                    String itemname = StringUtils.getField(value, 1, ',');
                    int itemcode = StringUtils.getIntField(value, 3, ',');
                    yybItems[i] = itemname + "," + itemcode;
                }
            }
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A null slot is skipped, so the previous branch selection and `app.yybCode`
                    // stay in place.
                    if (yybItems[position] == null) {
                        return;
                    }
                    selectedYyb = yybItems[position];
                    busiCode = position;
                    // The branch code after the comma becomes `app.yybCode`, which
                    // `sendTradeLogin` later sends. For example, the entry "Branch,12" sets "12".
                    app.yybCode = selectedYyb.split(",")[1]; //营业部代码
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            yybSpinner.setSelection(getBusiCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    //地址选择对话
    private void showAddrDialog() {
        final List<String> savedAddrs = app.spUtils.getStringList("addr_trade_gp");
        String curAddr = app.mConnectAddress.gpAddress;
        if (savedAddrs == null || savedAddrs.size() < 1) {
            return;
        }
        List<String> addrs = new ArrayList<>();
        int position = 0, selPosition = 0;
        for (String addr : savedAddrs) {
            String localAddr = addr;
            if (TextUtils.equals(addr, curAddr)) {
                localAddr += " (\u5f53\u524d\u8fde\u63a5\u670d\u52a1\u5668)";
                selPosition = position;
            }
            addrs.add(localAddr);
            position++;
        }
        addrDialogShowing = true;
        AddressPickerDialog dialog = new AddressPickerDialog(context);
        dialog.setTitle("\u9009\u62e9\u4ea4\u6613\u670d\u52a1\u5668");
        dialog.setItems(addrs, selPosition, new AddressPickerDialog.AddressPickListener() {
            @Override
            public void onPick(String s, int position) {
                List<String> addrList = new ArrayList<>();
                addrList.add(savedAddrs.get(position));
                Logger.verbose("address==\u9009\u62e9==>" + addrList.get(0));
                connectTrade(addrList);
                addrDialogShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * Inflates the three-field password layout and passes that same view to `modfiyPwd` when the
     * dialog reports a selection, so the fields are read from this instance.
     */
    private void showModifyPwdDialog() {
        final View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        // 初始化密码对话框
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setTitle("\u4fee\u6539\u53e3\u4ee4");
        dialog.setCustomView(view, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String selItem, int position) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Starts the client heartbeat on its own thread and stores the account under account_gp, which
     * `initData` shows masked on the next visit. It then saves the account list and posts
     * `LoginEvent(2, 3)` for subscribers. Last, it records the time and branch and closes the host
     * activity, which needs the fragment to still be attached.
     */
    private void finishLogin() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradegpNet.startHeartbeat();
            }
        }).start();
        app.spUtils.putString("account_gp", account);
        saveGpAccount();
        EventBus.getDefault().post(new LoginEvent(2, 3));
        saveLoginTime();
        saveBusiCode();
        getActivity().finish();
    }

    /**
     * 风险警示信息
     */
    private void checkRiskInfo() {
        String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle arg = new Bundle();
            arg.putString("dialog_content", riskInfo);
            arg.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            final RiskInfoDialog dialog = RiskInfoDialog.newInstance(arg);
            final String forceRiskBj = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setListener(new RiskInfoDialog.ConfirmListener() {
                @Override
                public void onConfirm(RiskInfoDialog.ConfirmResult confirmResult) {
                    dialog.dismiss();
                    // ForceRiskBJ 为空或者为0  如果用户点了“取消”，则关闭，即无操作
                    // 否则进行下一步
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                        if ("0".equals(confirmResult.code)) {
                            return;
                        }
                        loginFlow();
                    }
                    // ForceRiskBJ 为1，  进行“取消”，什么都不用做
                    // 如果用户点了“确认”或“再也不提示”，则进行下一步，调登录
                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(confirmResult.code)) {
                            // 点了取消，什么都不用做
                            return;
                        } else if ("1".equals(confirmResult.code) || "2".equals(confirmResult.code)) {
                            // 点了“确认”或“再也不提示”
                            loginFlow();
                        } else if ("3".equals(confirmResult.code) || "4".equals(confirmResult.code)) {
                            // 点了“互联网电商专用签名”或“知识手册”
                            String qqUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            /**
                             * QQBIniURL字段返回的可能是url，也可能是 0,ProtocolIndex 需要分别处理
                             */
                            if (!TextUtils.isEmpty(qqUrl)) {
                                // The "http" prefix test already matches "https" too. Such values
                                // open in a viewer through ACTION_VIEW.
                                if (qqUrl.toLowerCase().startsWith("http") || qqUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(qqUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    // 0,ProtocolIndex
                                    String[] strings = qqUrl.split(",");
                                    // Keeps only the first character of the second comma field.
                                    // For example, "0,5" gives protocolIndex "5", which starts the
                                    // questions, answers and paper request chain.
                                    protocolIndex = strings[1].substring(0, 1);
                                    Logger.debug(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestRiskQuestions(protocolIndex);
                                }
                            }
                            return;
                        }
                    }

                    // 互联网电商专用签名 MutualBJ
                    String mutualBj = app.gpAccountInfo.mBasicInfo.MutualBJ;

                    // "2" behaves like "1", except that when `MutualBJ` is "1` the cancel, confirm
                    // and never-remind choices are also reported to the server through
                    // `sendMutualInfo`. The report goes out before `loginFlow` runs.
                    if ("2".equals(forceRiskBj)) {
                        if ("0".equals(confirmResult.code)) {
                            // 点了取消
                            if ("1".equals(mutualBj)) {
                                sendMutualInfo(confirmResult.code);
                            }
                            return;
                        } else if ("1".equals(confirmResult.code) || "2".equals(confirmResult.code)) {
                            if ("1".equals(mutualBj)) {
                                // 点了“确认”或“再也不提示”且“互联网电商专用签名”可见
                                sendMutualInfo(confirmResult.code);
                                loginFlow();
                            } else {
                                loginFlow();
                            }
                        } else if ("3".equals(confirmResult.code) || "4".equals(confirmResult.code)) {
                            // 点了“互联网电商专用签名”或“知识手册”
                            String qqUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            /**
                             * QQBIniURL字段返回的可能是url，也可能是 0,ProtocolIndex 需要分别处理
                             */
                            if (!TextUtils.isEmpty(qqUrl)) {
                                if (qqUrl.toLowerCase().startsWith("http") || qqUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(qqUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    // 0,ProtocolIndex
                                    String[] strings = qqUrl.split(",");
                                    protocolIndex = strings[1].substring(0, 1);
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
            loginFlow();
        }
    }

    /**
     * 检查验证码的合法性
     */
    private boolean checkAuthCodeInput() {
        if (safeType != 0) {
            return true;
        }
        String authCode = authCodeInput.getText().toString().trim();
        // 是否需要验证码校验 0--否 1--是
        if (authCodeSwitch != 1)
            return true;
        if (authCode.length() < 1) {
            showToast("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801!");
            return false;
        } else if (!(this.authCode.equals(authCode))) {
            showToast("\u9a8c\u8bc1\u7801\u4e0d\u6b63\u786e!");
            refreshAuthCode();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks the old, new and confirm fields in that order, stopping at the first empty one or
     * when new and confirm differ. The new password is held in `commandPwd` so the FN_MODIFY_PWD
     * reply can store it. The value 4 is sent as the password type.
     */
    public void modfiyPwd(View view) {
        EditText et_pwd = (EditText) view.findViewById(R.id.et_pwd);
        EditText et_newPwd = (EditText) view.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = (EditText) view.findViewById(R.id.et_confirmPwd);

        String pwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showMessage("\u8bf7\u8f93\u5165\u539f\u5bc6\u7801");
            return;
        }
        String newPwd = et_newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showMessage("\u8bf7\u8f93\u5165\u65b0\u5bc6\u7801");
            return;
        }
        String confirmPwd = et_confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showMessage("\u8bf7\u8f93\u5165\u786e\u8ba4\u5bc6\u7801");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showMessage("\u65b0\u5bc6\u7801\u4e0e\u786e\u8ba4\u5bc6\u7801\u4e0d\u4e00\u81f4,\u8bf7\u91cd\u65b0\u8f93\u5165");
            return;
        }
        commandPwd = newPwd;
        modifyPwdRequest(pwd, newPwd, 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
            return;
        }
        if (resultCode == AccountManageActivity.RESULT_ACCOUNT) {
            zjAccount = data.getStringExtra("account_gp_zjzh");
            userInput.setText(AccountCrypto.mask(data.getStringExtra("account_gp_zjzh")));
            int pos = userInput.getText().toString().trim().length();
            userInput.setSelection(pos);  //将光标移至文字末尾
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Checks run in order: network, account, password, captcha, then permission. Missing
        // phone-state permission triggers a request with code 122, and login continues in
        // `onRequestPermissionsResult`. When the permission is already granted, device identifiers
        // are read into `app` before connecting.
        if (id == R.id.btn_login_trade) {
            String user = userInput.getText().toString().trim();
            password = pwdInput.getText().toString().trim();
            if (!DeviceUtils.isNetworkConnected(context)) {
                showToast("\u8bf7\u68c0\u67e5\u7f51\u7edc\u662f\u5426\u8fde\u63a5!");
                return;
            }
            if (TextUtils.isEmpty(user)) {
                showMessage("\u8f93\u5165\u8d26\u6237\u4e0d\u80fd\u4e3a\u7a7a\uff01");
                return;
            }
            // The typed text may still be the masked form, so it is resolved against `zjAccount`
            // before being used as the account.
            account = AccountCrypto.unmask(user, zjAccount);
            if (TextUtils.isEmpty(password)) {
                showMessage("\u8f93\u5165\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a\uff01");
                return;
            }
            if (!checkAuthCodeInput()) {
                return;
            }
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                //申请READ_PHONE_STATE权限
                Logger.verbose(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.verbose(TAG, "READ_PHONE_STATE Permission \u5df2\u6388\u6743");
                app.IMEI = DeviceUtils.getImei(getActivity());
                app.IMSI = DeviceUtils.getImsi(getActivity());
                app.ICCID = DeviceUtils.getIccid(getActivity());
                app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                connectTrade(addrList);
            }
        } else if (id == R.id.layout_logingp_on) {
            // 显示弹出窗口
            popupWindow = new ProgressPopup(getActivity(), 1);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAtLocation(loginOnLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();
                //选择时间
                popupWindow.setMinuteSelectListener(new ProgressPopup.MinuteSelectListener() {
                    @Override
                    public void onMinuteSelected(String s) {
                        minuteView.setText(s + "\u5206\u949f");
                        app.spUtils.putString("ProgressTimeGP_progress", s);
                        app.ProgressTimeGP = s;
                    }
                });
            }
        } else if (id == R.id.iv_yyb2) {    //营业部选择
            yybSpinner.performClick();
        } else if (id == R.id.iv_user) {  //账户管理
            Intent manageIntent = new Intent(getActivity(), AccountManageActivity.class);
            manageIntent.putExtra("from_which_page_account", 14);
            startActivityForResult(manageIntent, 2);
        } else if (id == R.id.iv_authCode) {  //验证码
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            // The pickers open only when more than one choice is configured; with one choice the
            // tap does nothing.
            if (accTypes.size() <= 1) {
                return;
            }
            showAccTypePicker(accTypes);
        } else if (id == R.id.bt_check) {
            if (authTypes.size() <= 1) {
                return;
            }
            showAuthTypePicker(authTypes);
        } else if (id == R.id.tv_clear) {
            userInput.setText("");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo info = event.getBrokers();
        if (info == null) return;
        updateBrokerView(info);
        app.spUtils.putInt("brokers_code", info.qsdm);
        app.spUtils.putString("brokers_name", info.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // Login goes ahead whether or not the permission was granted. A refusal sends
                // fixed placeholder text for IMEI and IMSI and empty ICCID and line number.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //权限被授予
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
            default:
                break;
        }
    }

    /**
     * Continues only when miniFile login/qsdm is exactly 0; a missing key (-1) or any other value
     * returns at once. A nonzero stored broker code restores the broker and runs
     * `updateBrokerView`; otherwise a prompt to choose a broker is shown. The broker row becomes
     * clickable only when no broker is set or no trade login is active.
     */
    public void initBrokerInfo() {
        int createCount = miniFile.getInt("login", "qsdm", -1);
        if (createCount != 0) return;
        if (app.spUtils.getInt("brokers_code") != 0) {
            // 券商信息
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            updateBrokerView(app.mBrokersInfo);
        } else {
            brokerNameView.setText("\u8bf7\u9009\u62e9\u5238\u5546");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // 交易登录后不能切换
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * 绑定监听器
     */
    protected void bindClickListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginOnLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybImage.setOnClickListener(this);
        userImage.setOnClickListener(this);
        // Binds the same user-icon listener twice; the second call replaces the first with the
        // same listener.
        userImage.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * Clears the address-picker flag so failure dialogs can show again. `app` builds the client
     * from the address list, and a null client means no stock trade address was available. The
     * handler is set before connecting so every reply reaches `handleMessage`. An existing
     * connection is reused by sending the version packet instead of reconnecting.
     */
    private void connectTrade(List<String> addrList) {
        addrDialogShowing = false;
        showProgress("\u767b\u5f55\u4e2d\uff0c\u8bf7\u7a0d\u4faf...");
        app.initGpTradeNet(addrList);
        TradeNetClient client = app.mTradegpNet;
        if (client == null) {
            showMessage("\u65e0\u80a1\u7968\u4ea4\u6613\u8fde\u63a5\u5730\u5740");
            dismissProgress();
            return;
        }
        client.setHandler(netHandler);
        Logger.verbose(TAG, "\u662f\u5426\u65ad\u5f00\u8fde\u63a5\uff1a" + app.mTradegpNet.isConnected());
        if (!app.mTradegpNet.isConnected()) {
            app.mTradegpNet.connect();
        } else {
            app.mTradegpNet.sendVersion(Packet.VERSION, 5);
        }
    }

    /**
     * Reports the risk dialog's choice code to the server, signed with the account and password
     * from the server-returned basic info.
     */
    private void sendMutualInfo(String value) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdx = new SdxInfo();
        sdx.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdx.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdx.mutualValue = value;
        app.mTradegpNet.sendMutualValue(sdx);
    }

    // 请求风险测评试题
    private void requestRiskQuestions(String protocolIndex) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdx = new SdxInfo();
        sdx.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdx.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdx.ProtocalIndex = protocolIndex;
        app.mTradegpNet.queryRiskQuestions(sdx);
    }

    private void requestRiskAnswers(String protocolIndex) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdx = new SdxInfo();
        sdx.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdx.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdx.ProtocalIndex = protocolIndex;
        app.mTradegpNet.queryRiskAnswers(sdx);
    }

    @Override
    public int getLayoutId() {
        this.app = super.app;
        miniFile = app.getMIniFile();
        int smsSwitch = miniFile.getInt("SmsSwitch", "switch", 0);
        if (smsSwitch == 1 && TextUtils.isEmpty(app.spUtils.getString("phone"))) {
            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }
        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void initData() {
        initBrokerInfo();
        initAccountTypes();
        titleView.setText(R.string.ql_gp_trade_login);

        String account = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(account)) {
            zjAccount = account;
            userInput.setText(AccountCrypto.mask(account));
            int pos = userInput.getText().toString().trim().length();
            userInput.setSelection(pos);  //将光标移至文字末尾
        }

        //验证码是否显示加载
        if (authCodeSwitch == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        //读取改变的股票账户的预警时间
        String time = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(time)) {
            minuteView.setText(time + "\u5206\u949f");
            app.ProgressTimeGP = time;
        } else {
            minuteView.setText(app.ProgressTimeGP + "\u5206\u949f");
        }

        List<String> list2 = app.spUtils.getStringList("addr_trade_gp");
        String curAddrs = app.spUtils.getString("select_addr_trade_gp");
        addrList = filterAddrList(list2, curAddrs);
    }

    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeSwitch = miniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        backView = (TextView) rootView.findViewById(R.id.tv_back);
        brokerNameView = (TextView) rootView.findViewById(R.id.tv_qs);
        brokerIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        userInput = (EditText) rootView.findViewById(R.id.et_user);
        pwdInput = (EditText) rootView.findViewById(R.id.et_pwd);
        accTypeView = (TextView) rootView.findViewById(R.id.tv_type);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
        loginOnLayout = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        minuteView = (TextView) rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        TextView mySpinner = (TextView) rootView.findViewById(R.id.tv_yyb);
        yybLayout = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);
        yybImage = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        userImage = (ImageView) rootView.findViewById(R.id.iv_user);
        authCodeInput = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeImage = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        clearButton = (TextView) rootView.findViewById(R.id.tv_clear);
        //获取存进去的股票账号的数量
        accountStore = CacheStore.getInstance(getActivity());
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = (Button) rootView.findViewById(R.id.bt_check);

        userInput.addTextChangedListener(accountWatcher);
        bindClickListeners();
    }

    /**
     * Sends a password change signed with the stored account and trade password. The reply comes
     * back as arg1 FN_MODIFY_PWD under what 100.
     */
    private void modifyPwdRequest(String pwd, String newPwd, int pwdType) {
        app.mTradegpNet.setHandler(netHandler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        AccountInfo.BasicInfo mBasicInfo = app.gpAccountInfo.mBasicInfo;
        modfiyPwdBean.zjzh = mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = mBasicInfo.PassWord;
        modfiyPwdBean.pwd = pwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = pwdType;
        app.mTradegpNet.modifyPassword(modfiyPwdBean);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Clears the logged-in flag and closes the progress dialog. arg1 1 shows the
            // connection-failure dialog, and otherwise a text payload is shown as a message. The
            // captcha is always redrawn.
            case 107: {
                app.isGpLogin = false;
                dismissProgress();
                if (msg.arg1 == 1) {
                    showErrorDialog("\u8fde\u63a5\u4ea4\u6613\u670d\u52a1\u5668\u5931\u8d25!");
                } else if (msg.obj instanceof String) {
                    String obj = (String) msg.obj;
                    showMessage(obj);
                }
                //刷新验证码
                refreshAuthCode();
                break;
            }
            case 102: {
                if (msg.obj instanceof String) {
                    String obj = (String) msg.obj;
                    // When miniFile login/qsdm equals 34 and the reply contains one specific text,
                    // login is retried at once with `safeType` 1. The progress dialog stays up and
                    // the captcha is not redrawn.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34) {
                        if (obj.contains("\u60a8\u7684\u8d26\u6237\u5df2\u505a\u8fc7\u673a\u5668\u7ed1\u5b9a")) {
                            Logger.info("\u60a8\u7684\u8d26\u6237\u5df2\u505a\u8fc7\u673a\u5668\u7ed1\u5b9a");
                            safeType = 1;
                            loginTrade(account, password, accountType);
                            return;
                        }
                    }
                    dismissProgress();
                    if (obj.contains("\u8fde\u63a5\u4ea4\u6613\u670d\u52a1\u5668\u5931\u8d25")) {
                        showErrorDialog("\u8fde\u63a5\u4ea4\u6613\u670d\u52a1\u5668\u5931\u8d25!");
                        return;
                    }

                    // Other text is toasted only when no error dialog is on screen, so the message
                    // is not shown twice.
                    if (errorDialog == null) {
                        showToast((String) msg.obj);
                    } else if (!errorDialog.isShowing()) {
                        showToast((String) msg.obj);
                    }
                }
                //刷新验证码
                refreshAuthCode();
                break;
            }
            case 100: {
                // arg1 0 sends the login request. The password and command password are read again
                // from the inputs at this point, so edits made while connecting are picked up.
                if (msg.arg1 == 0) {
                    password = pwdInput.getText().toString().trim();
                    commandPwd = authCodeInput.getText().toString().trim();
                    loginTrade(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    // arg1 1 copies the mode, type and both passwords into the server-returned
                    // basic info and saves the password under "ACCOUNT" plus the account. When
                    // `gpSdxEnable` is set, an `AccountHint` dialog (if any) comes first and its
                    // confirm leads to `checkRiskInfo`; otherwise login goes straight to
                    // `loginFlow`.
                    dismissProgress();
                    app.gpAccountInfo.mBasicInfo.safeType = safeType;
                    app.gpAccountInfo.mBasicInfo.accountType = accountType;
                    app.gpAccountInfo.mBasicInfo.PassWord = password;
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.spUtils.putString("ACCOUNT" + account, password);
                    if (app.gpSdxEnable) {
                        String accountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle arg = new Bundle();
                            arg.putString("dialog_content", accountHint);
                            arg.putString("dialog_button", getString(R.string.ql_ok));
                            final RiskInfoDialog dialog = RiskInfoDialog.newInstance(arg);
                            dialog.setListener(new RiskInfoDialog.ConfirmListener() {
                                @Override
                                public void onConfirm(RiskInfoDialog.ConfirmResult confirmResult) {
                                    dialog.dismiss();
                                    checkRiskInfo();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            checkRiskInfo();
                        }
                    } else {
                        loginFlow();
                    }
                } else if (msg.arg1 == Packet.FN_MODIFY_PWD) {
                    // A successful password change stores the new command password and completes
                    // the login.
                    showMessage("\u8ba4\u8bc1\u53e3\u4ee4\u4fee\u6539\u6210\u529f\uff0c\u8bf7\u4e0b\u6b21\u4f7f\u7528\u4fee\u6539\u540e\u7684\u65b0\u8ba4\u8bc1\u53e3\u4ee4\u767b\u5f55\u4ea4\u6613");
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isGpLogin = true;

                    finishLogin();
                    saveLoginTime();
                    saveBusiCode();
                    getActivity().finish();
                } else if (msg.arg1 == Packet.FN_RISK_QUESTIONS) {
                    Logger.info(TAG, "handlerRecvMsg: \u53d6\u8bd5\u9898\u4fe1\u606f\u6210\u529f");
                    TradeResponse response = (TradeResponse) msg.obj;
                    // Rebuilds the question list from scratch. `orderNum` counts from 1 for
                    // display, while `questNo` keeps the server's number for matching answers. For
                    // example, with three rows the titles start with 1, 2 and 3 whatever their
                    // `questNo` values are.
                    riskQuestions.clear();
                    int rowCount = response.getRowCount();
                    for (int i = 0; i < rowCount; i++) {
                        response.moveTo(i);
                        // 题号
                        int questNo = response.getInt(Packet.F_QUEST_NO);
                        // 题目
                        String questItem = response.getString(Packet.F_QUEST_TITLE);
                        RiskCheckData item = new RiskCheckData();
                        item.questNo = questNo;
                        item.orderNum = i + 1;
                        item.title = item.orderNum + "\u3001" + questItem;
                        riskQuestions.add(item);
                    }
                    requestRiskAnswers(protocolIndex);
                } else if (msg.arg1 == Packet.FN_RISK_ANSWERS) {
                    Logger.info(TAG, "handlerRecvMsg: \u53d6\u53d6\u7b54\u6848\u4fe1\u606f\u6210\u529f");
                    TradeResponse response = (TradeResponse) msg.obj;
                    int rowCount = response.getRowCount();
                    for (int i = 0; i < rowCount; i++) {
                        response.moveTo(i);
                        String answerItem = response.getString(Packet.F_ANSWER);
                        // 题号
                        int questNo = response.getInt(Packet.F_QUEST_NO);
                        // Each answer is attached to the question with the same `questNo`. Answers
                        // with no matching question are dropped.
                        RiskCheckData item = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                        if (item != null) {
                            item.chooseItem.add(answerItem);
                        }
                    }

                    requestRiskPaper(protocolIndex);
                } else if (msg.arg1 == Packet.FN_RISK_PAPER) {
                    Logger.info(TAG, "handlerRecvMsg: \u53d6\u8bd5\u5377\u4fe1\u606f\u6210\u529f");
                    TradeResponse response = (TradeResponse) msg.obj;
                    // 试卷标题
                    String paperTitle = response.getString(Packet.F_PAPER_TITLE);

                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        // The list is passed as `Serializable` through the bundle, which works
                        // because it is an `ArrayList`. Failures starting the activity are caught
                        // so the handler keeps running.
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 205: {
                // When the device still has a network connection, the failure is treated as a
                // server problem and the dialog offers the address picker; otherwise a short
                // network toast appears. The captcha is redrawn either way.
                dismissProgress();
                if (DeviceUtils.isNetworkConnected(context)) {
                    showErrorDialog("\u8fde\u63a5\u4ea4\u6613\u670d\u52a1\u5668\u5931\u8d25!");
                } else {
                    Toast.makeText(context, "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38,\u8bf7\u68c0\u67e5\u7f51\u7edc", Toast.LENGTH_SHORT).show();
                }
                //刷新验证码
                refreshAuthCode();

                break;
            }

            default:
                break;
        }
    }

    /**
     * Last step of the risk chain. Its FN_RISK_PAPER reply opens the questionnaire screen.
     */
    private void requestRiskPaper(String protocolIndex) {
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdx = new SdxInfo();
        sdx.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdx.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdx.ProtocalIndex = protocolIndex;
        app.mTradegpNet.queryRiskPaper(sdx);
    }

    /**
     * Preselects the entry whose code equals `safeType`, falling back to position 0 when none
     * matches. A pick saves the code under auth_code_gp, so `initAuthCodeView` restores it next
     * time. Code 0 shows the captcha and draws a new one; any other code switches the input to a
     * hidden numeric field.
     */
    private void showAuthTypePicker(final SparseArray<AuthTypeItem> items) {
        String[] strings = new String[items.size()];
        int index = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == safeType)
                index = i;
            strings[i] = items.get(i).label;
        }
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(strings, index, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String selItem, int position) {
                app.spUtils.putInt("auth_code_gp", items.get(position).code);
                safeType = items.get(position).code;
                if (items.get(position).code == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801");

                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("\u8bf7\u8f93\u5165\u53e3\u4ee4\u9a8c\u8bc1\u7801");
                    authCodeInput.setText("");
                }
                checkButton.setText(selItem);
            }
        });
        dialog.show();
    }

    /**
     * Does nothing while the address picker is open. Any visible error dialog is replaced, so only
     * one is on screen at a time. OK opens the address picker so the user can try another server.
     * Exceptions while showing are logged rather than thrown.
     */
    private void showErrorDialog(String msg) {
        if (addrDialogShowing) return;
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            DialogUtils dialog = new DialogUtils(context, msg, "\u63d0\u793a", null, true);
            errorDialog = dialog;
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddrDialog();
                    errorDialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            Logger.info(TAG + "--->DialogShow:" + e.toString());
        }

    }

    /**
     * Preselects the entry whose code equals `accountType`, falling back to position 0. A pick
     * saves the code under account_type_gp and relabels the view, with 7 getting its own label.
     */
    private void showAccTypePicker(final SparseArray<AuthTypeItem> items) {
        String[] strings = new String[items.size()];
        int index = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == accountType)
                index = i;
            strings[i] = items.get(i).label;
        }
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(strings, index, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String selItem, int position) {
                app.spUtils.putInt("account_type_gp", items.get(position).code);
                accountType = items.get(position).code;
                if (items.get(position).code == 7) {
                    accTypeView.setText("\u8d26\u6237\u7c7b\u578b(\u5ba2\u6237\u53f7)");
                } else {
                    accTypeView.setText("\u8d26\u6237\u7c7b\u578b(\u8d44\u91d1\u8d26\u53f7)");
                }
            }
        });
        dialog.show();
    }

    /**
     * The MAC address and the typed safe password are read here on the calling thread, before the
     * network send moves to `AsyncRunner`.
     */
    public void loginTrade(final String accountNo, final String password, final int type) {
        loginMac = DeviceUtils.getMacAddress(getActivity());
        loginSafePwd = authCodeInput.getText().toString().trim();
        AsyncRunner.execute(new AsyncRunner.TaskCallback() {
            @Override
            public void run() {
                sendTradeLogin(accountNo, password, type, DeviceUtils.getIpAddress());
            }
        });
    }

    /**
     * Sets this fragment as the reply handler, then builds the request from the arguments, the
     * device identifiers held in `app`, the branch code and the device model and OS version. Only
     * mode 4 sends the safe password; every other mode sends an empty string. After sending, the
     * whole request is stored as JSON under gplogin_info.
     */
    private void sendTradeLogin(String account, String pwd, int type, String ip) {
        app.mTradegpNet.setHandler(netHandler);

        TradeLoginBean loginBean = new TradeLoginBean();
        loginBean.type = type;
        loginBean.att = 0;
        loginBean.market = 0;
        loginBean.account = account;
        loginBean.tradePwd = pwd;
        loginBean.phone = app.spUtils.getString("phone");
        loginBean.ip = ip;
        loginBean.mac = loginMac;
        loginBean.imei = app.IMEI;
        loginBean.imsi = app.IMSI;
        loginBean.iccid = app.ICCID;
        loginBean.lineNumber = app.LINENUMBER;
        loginBean.version = "V5.6.0.50(20201203)";
        loginBean.code_yyb = app.yybCode; //营业部代码

        String PHONE_CODE = Build.MODEL + "," + Build.VERSION.RELEASE;
        loginBean.phoneOs = PHONE_CODE;

        if (safeType == 4) {
            loginBean.safeType = safeType;//认证口令登录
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
     * 更新券商界面
     */
    private void updateBrokerView(BrokersInfo info) {
        brokerNameView.setText(info.qsName);
        app.mBrokersInfo = info;
        String iconName = "appicon_" + info.qsdm;

        int imgId = getResources().getIdentifier(iconName, "mipmap",
                context.getPackageName());
        Logger.verbose(TAG, "imgId:" + imgId);

        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        // 看是否有券商的地址或端口变更
        Set<String> resultAddr = new HashSet<>();
        String serverAddrs = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrs)) {
            Logger.verbose(TAG, "serverAddrList=" + serverAddrs);

            // The number of "|" characters caps how many rows, addr1 upward, are read. Reading
            // stops early at the first missing row.
            int maxItems = countOccurrences(serverAddrs, "|");
            for (int index = 1; index <= maxItems; index++) {
                String row = StringUtils.getValue(serverAddrs, "addr" + index, '=', ',');
                if (TextUtils.isEmpty(row))
                    break;
                if (row.contains(info.qsName) && !row.contains("\u671f\u6743")) {
                    Logger.verbose(TAG, "serveraddr:" + row);
                    String addr = row.split("\\|")[0];
                    resultAddr.add(addr);
                }
            }
        }
        IniFile mIniFile = new IniFile();
        String buffer = mIniFile.readFile(context, "brokers.cfg");
        mIniFile.load(buffer);
        String addrList = mIniFile.getString("addr_list", "add", "");
        Logger.verbose(TAG, "addrList=" + addrList);
        int maxItems = countOccurrences(addrList, "|");
        for (int index = 1; index <= maxItems; index++) {
            String row = StringUtils.getValue(addrList, "addr" + index, '=', ',');
            if (TextUtils.isEmpty(row))
                break;
            if (row.contains(info.qsName) && !row.contains("\u671f\u6743")) {
                Logger.verbose(TAG, "localaddr:" + row);
                String addr = row.split("\\|")[0];
                resultAddr.add(addr);
            }
        }
        java.util.List<String> addrlist = new ArrayList<>();
        addrlist.addAll(resultAddr);
        for (String addr : addrlist) {
            Logger.verbose(TAG, "Final addr--->" + addr);
        }
        app.spUtils.putList(addrlist, "addr_trade_gp");
        // Saves the merged list, narrows it to the selected server, then reloads the broker's
        // trade config. It rebuilds the account types because they depend on that config.
        this.addrList = filterAddrList(addrlist, app.spUtils.getString("select_addr_trade_gp"));
        Logger.verbose(TAG, "\u8bfb\u53d6\u914d\u7f6e\u6587\u4ef6:trade_server" + info.qsdm + ".ini");
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        initAccountTypes();
    }


    // 计算指定的字符在字符串中出现的次数
    private int countOccurrences(String str, String key) {
        int count = 0;
        int last = -2;
        while (last != -1) {
            if (last == -2)
                last = -1;
            int index = str.indexOf(key, last + 1);
            if (index != -1) {
                count++;
            }
            last = index;
        }
        return count;
    }

    /**
     * Returns a one-item list holding the first saved address that contains `curAddr`. When
     * `curAddr` is empty or nothing matches, it returns `savedAddrs` itself unchanged.
     */
    private java.util.List<String> filterAddrList(java.util.List<String> savedAddrs,
                                                  String curAddr) {
        java.util.List<String> addrs = new ArrayList<>();
        if (!TextUtils.isEmpty(curAddr)) {
            for (String addr : savedAddrs) {
                if (addr.contains(curAddr)) {
                    addrs.add(addr);
                    break;
                }
            }
        }
        if (addrs.size() == 0)
            return savedAddrs;
        return addrs;
    }

    /**
     * Serves the static `yybItems` array, showing only the name part of each "name,code" entry. A
     * null array counts as empty.
     */
    private class YybAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (yybItems == null) {
                return 0;
            }
            return yybItems.length;
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself rather than the entry; the selection listener reads
            // `yybItems` directly instead.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A null slot is treated as an empty string, which shows a blank row instead of
            // failing.
            String[] values = (yybItems[position] == null ? "" : yybItems[position]).split(",");
            holder.textView.setText(("" + values[0]));
            return convertView;
        }

        public final class ViewHolder {
            public TextView textView;

        }
    }

    /**
     * One config choice: the text shown in pickers and the numeric code stored in preferences and
     * sent at login.
     */
    private class AuthTypeItem {
        public String label = "";
        public int code;
    }
}
