/*
 * Drives the stock-trade login screen. It loads account-type, security-mode and yyb options from
 * the trade configuration and checks the typed account, password and optional captcha. It then
 * opens the connection through app.mTradegpNet and reacts to the replies in handleMessage. A
 * successful reply may pass through an account hint, a risk notice whose flags decide whether
 * login goes on, and a forced password change, before finishLogin stores the account and closes
 * the activity. Choosing a broker rebuilds the server list and reloads the configuration. State is
 * shared through fields and app.spUtils preferences, so initViews must bind the views before
 * initData loads the configuration.
 */
package com.sellalia.ui.lianchu.login;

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
 * Clicks go through the single onClick switch, and connection replies come in as Message objects
 * to handleMessage, so a login is a chain of asynchronous steps that keep their progress in this
 * fragment's fields.
 */
public class GpLoginFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = GpLoginFragment.class.getSimpleName();
    protected IniFile iniFile;
    /**
     * Login-period picker; onClick creates a new instance each time the period row is clicked.
     */
    ProgressPopup timePopup;
    public Gson gson = new Gson();
    /**
     * Account history storage, opened in initViews; saveGpAccount writes numbered "GP_Account"
     * slots into it.
     */
    public CacheStore accountStore;
    private TextView titleView, backView;
    private TextView qsNameView;
    private ImageView qsIconView;
    private EditText accountEdit;
    private EditText pwdEdit;
    /**
     * 登录账号类型
     */
    private TextView accountTypeView;
    /**
     * 登录账户类型选中标识
     */
    private int accountType;
    /**
     * 安全方式
     */
    private int authCodeType;
    /**
     * 认证口令
     */
    private String commandPwd;

    private Button loginButton;
    private LinearLayout loginLayout;
    private TextView minuteView;
    private ImageView yybIcon, userImage;
    private EditText authCodeEdit;
    private ImageView authCodeImage;
    private RelativeLayout yybCodeLayout;
    private RelativeLayout authCodeLayout;
    private TextView clearView;
    /**
     * 验证码内容
     */
    private String authCodeValue;
    private Spinner yybSpinner;
    private Button checkButton;
    /**
     * Created only when the configuration enables yyb selection; stays null otherwise.
     */
    private YybAdapter yybAdapter = null;
    /**
     * 是否需要选择营业部  1为需要，其他不需要
     */
    private int needBranch = -1;
    /**
     * 记录当前选择的营业部
     */
    private String currentYyb = "";
    /**
     * 记录当前选择营业部位置
     */
    private int yybIndex = -1;
    /**
     * 登录验证码开关，1 为开启
     */
    private int authCodeMode = -1;
    /**
     * Produces the captcha text and its drawable; refreshAuthCode keeps the latest text in
     * authCodeValue, and checkAuthCode compares against it.
     */
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Trade configuration, fetched from app on first use and fetched again by showBroker after a
     * broker change.
     */
    private IniFile tradeCfg = null;
    /**
     * 服务器列表信息
     */
    private List<String> addressList;
    /**
     * 营业部数据
     */
    private static String[] depAccountList = null;

    /**
     * Account-type options keyed by their position in the configured list, so index 0 is the
     * default when no choice has been saved.
     */
    private SparseArray<AccountOption> accountTypes = new SparseArray<>();
    /**
     * Security-mode options keyed by position; updateAuthCodeView and showAuthCodeChooser read
     * them.
     */
    private SparseArray<AccountOption> authCodeTypes = new SparseArray<>();
    /**
     * Questionnaire items built from the questions reply, then filled with answers, then passed to
     * RiskCheckActivity.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();

    /**
     * Unmasked account value, set from the saved preference or the account manager result; onClick
     * passes it to AccountCrypto.unmask together with the typed text.
     */
    private String zjzhAccount;

    /**
     * Account used for login, derived in onClick; it also names the password preference and the
     * history entry.
     */
    private String accountName;

    /**
     * Read from the password field on click and read again when the connection reports it is
     * ready.
     */
    private String tradePwd;
    /**
     * 错误提示的dialog
     */
    private DialogUtils errorDialog;
    /**
     * True while the server picker is open; showErrorDialog does nothing during that time.
     */
    private boolean addrDialogShowing;
    /**
     * Both are captured on the calling thread in startLogin, so the task run by AsyncRunner does
     * not read views.
     */
    private String loginMac;
    private String loginSafePwd;

    /**
     * Protocol number parsed from QQBIniURL; the questions, answers and paper requests and the
     * launched RiskCheckActivity all reuse it.
     */
    private String protocolIndex;

    private QlMobileApp app;

    /**
     * Makes a new four-character captcha, shows it as the image background and resets the input
     * field. In debug builds with security mode 0 the field is prefilled with the answer. In other
     * builds it is cleared. Debug builds with any other mode leave the field as it is.
     */
    private void refreshAuthCode() {
        authCodeValue = captchaGenerator.createCode(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createDrawable(authCodeValue));
        captchaGenerator.createDrawable(authCodeValue).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                authCodeEdit.setText(authCodeValue);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Returns the spinner index saved under "Busines_Code"; initBusinessCodeSpinner uses it to
     * restore the selection.
     */
    private int getBusinessCode() {
        String businessCode = app.spUtils.getInt("Busines_Code") + "";
        if (!TextUtils.isEmpty(businessCode)) {
            return app.spUtils.getInt("Busines_Code");
        }
        return 0;
    }

    /**
     * Final step shared by every successful path. A loginType of "1" in the account's basic info
     * opens the password-change dialog first, and finishLogin then runs only from the
     * FN_MODIFY_PWD reply. Any other value finishes at once.
     */
    private void proceedLogin() {
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
            //登录成功强制改密码
            showModifyPwdDialog();
        } else {
            finishLogin();
        }
    }

    /**
     * Rebuilds both option lists from the [login] section of the trade configuration, where
     * entries are split on '|' and fields on ','. It also copies base/ver into app.fileVersion,
     * which doTradeLogin sends. The views it updates must already be bound.
     */
    private void loadTradeConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accountTypeStr = tradeCfg.getString("login", "账号类型", "");
        String authCodeStr = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");
        int count = 0;
        // Cleared first because showBroker calls this again after a broker change.
        accountTypes.clear();
        String[] accountTypeList = accountTypeStr.split("\\|");
        if (accountTypeList.length > 0) {
            count = accountTypeList.length;
            for (int i = 0; i < accountTypeList.length; i++) {
                AccountOption rs = new AccountOption();
                // Field 1 is the display name and field 2 is the code that becomes accountType and
                // is sent as the login type.
                rs.typeName = StringUtils.getField(accountTypeList[i], 1, ',');
                rs.typeCode = StringUtils.getIntField(accountTypeList[i], 2, ',');
                StringUtils.getIntField(accountTypeList[i], 3, ',');
                accountTypes.put(i, rs);
            }
        }
        // A saved choice wins. -1 means nothing was saved, so the first configured type becomes
        // the default.
        int accountTypeCode = app.spUtils.getInt("account_type_gp", -1);
        if (accountTypeCode == -1) {
            accountTypeCode = accountTypes.get(0).typeCode;
        }

        // Code 7 switches the label to the customer-number wording; every other code uses the
        // fund-account wording.
        if (accountTypeCode == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = accountTypeCode;
        String[] authCodeList = authCodeStr.split("\\|");

        authCodeTypes.clear();
        if (count > 0) {
            for (int i = 0; i < authCodeList.length; i++) {
                AccountOption rs = new AccountOption();
                // For security modes the code comes from field 3, not field 2 as for account
                // types.
                rs.typeName = StringUtils.getField(authCodeList[i], 1, ',');
                rs.typeCode = StringUtils.getIntField(authCodeList[i], 3, ',');
                StringUtils.getIntField(authCodeList[i], 2, ',');
                authCodeTypes.put(i, rs);
            }
        }

        // Both calls depend on the rebuilt lists and on tradeCfg, so they run after the parsing.
        updateAuthCodeView();
        initBusinessCodeSpinner();
    }

    /**
     * Keeps one history entry per account. Slots GP_Account0 through GP_Account{COUNTGP} are
     * scanned, the first slot holding the same accName is removed, and the account is then written
     * to a new slot. Example: with COUNTGP 3 and the account in slot 2, slot 2 is removed, slot 4
     * is written and 4 is stored under GPACCOUNTVELUE.
     */
    private void saveGpAccount() {

        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.load(gson, accountStore, "GP_Account" + i) != null) {
                String currAccount = AccountStore.load(gson, accountStore, "GP_Account" + i).accName;
                if (TextUtils.equals(currAccount, accountName)) {
                    // 有相同账号，置空相同账号的内容
                    AccountStore.remove(accountStore, "GP_Account" + i);
                    break;
                }
            }
        }
        // 保存当前账号
        saveAccountInfo();
        // Persisted after saveAccountInfo, so the stored count includes the slot just used;
        // initViews reads it back into app.COUNTGP.
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * Applies the saved security mode, or the first one, to the input, the captcha image and the
     * mode button. Mode 0 means a numeric captcha checked locally against the image. Other modes
     * hide the image and mask the input. With one option the button shows that option and is
     * hidden for mode 0; with several options it stays visible as the chooser.
     */
    private void updateAuthCodeView() {
        if (authCodeTypes.size() > 0) {
            int authCodeTypeCode = app.spUtils.getInt("auth_code_gp", -1);
            if (authCodeTypeCode == -1) {
                authCodeTypeCode = authCodeTypes.get(0).typeCode;
            }
            if (authCodeTypes.size() == 1) {
                if (authCodeTypes.get(0).typeCode == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authCodeTypes.get(0).typeName);
                }
            } else {
                // Labels the button with the name of the mode whose code matches; if none matches,
                // the label keeps its previous text.
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).typeCode == authCodeTypeCode) {
                        checkButton.setText(authCodeTypes.get(i).typeName);
                        break;
                    }
                }

                if (authCodeTypeCode == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }

            // Set on both branches, so authCodeType becomes the saved code or the first configured
            // one whenever any option exists.
            authCodeType = authCodeTypeCode;
        }
    }

    /**
     * Stores the spinner index recorded by YybAdapter.getView, and only when yyb selection is
     * enabled.
     */
    private void saveBusinessCode() {
        //保存营业部数据
        if (needBranch == 1) {
            app.spUtils.putInt("Busines_Code", yybIndex);
        }
    }

    private void saveAccountInfo() {
        // Incremented before saving, so the new entry goes one slot past the previous highest. The
        // entry holds accName, the password and one Shares per gdzh in app.gpAccountInfo.gdzhList.
        app.COUNTGP++;

        Account account = new Account();
        account.accName = accountName;
        account.accPwd = tradePwd;

        for (AccountInfo.StockHolderInfo stockHolder : app.gpAccountInfo.gdzhList) {
            Shares shares = new Shares();
            shares.shaName = stockHolder.gdzh;
            account.lst.add(shares);
        }

        AccountStore.save(account, gson, accountStore, "GP_Account" + app.COUNTGP);
    }

    /**
     * 保存登陆时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Stores the current time under "login_time_gp" as text in yyyy-MM-dd HH:mm:ss form.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String time = formatter.format(curDate);
        Logger.info("当前时间：" + time);
        app.spUtils.putString("login_time_gp", time + "");
    }

    /**
     * 加载营业部
     */
    private void initBusinessCodeSpinner() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // Only the exact text "yes" enables yyb selection; a missing key or any other value hides
        // the row.
        String codeTag = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(codeTag, "yes")) {
            needBranch = 1;
        } else {
            needBranch = -1;
        }
        if (needBranch == 1) {
            yybCodeLayout.setVisibility(View.VISIBLE);
            iniFile = app.getTradZtMIniFile();
            // DepAccount gives the entry count N, and keys dep1 through depN are read. A missing
            // count yields an empty array and an empty spinner.
            int depAccout = iniFile.getInt("trade_zhongtai", "DepAccount", 0);
            depAccountList = new String[depAccout];
            for (int i = 0; i < depAccout; i++) {
                String element = "dep" + (i + 1);
                String value = iniFile.getString("trade_zhongtai", element, "");
                if (value.length() > 0) {
                    String depName = StringUtils.getField(value, 1, ',');
                    int depCode = StringUtils.getIntField(value, 3, ',');
                    // Each entry is rebuilt as "name,code" from fields 1 and 3. An empty value
                    // becomes ",", so the adapter still finds two parts.
                    depAccountList[i] = (depName + "," + depCode);
                } else {
                    depAccountList[i] = ",";
                }
            }
            yybAdapter = new YybAdapter();
            //自定义的adpater类
            yybSpinner.setAdapter(yybAdapter);
            // Restores the index saved by saveBusinessCode; YybAdapter.getView then copies the
            // selected entry's code into app.yybCode.
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybCodeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 底部弹出地址选择
     */
    private void showAddressDialog() {
        // Lets the user pick one server from the stored list and logs in against that server
        // alone. Nothing happens when the list is missing or empty.
        final List<String> servers = app.spUtils.getStringList("addr_trade_gp");
        final String gpAddress = app.mConnectAddress.gpAddress;
        if (servers != null && servers.size() >= 1) {
            List<String> addresses = new ArrayList<>();
            int selPosition = 0;
            int curPosition = 0;
            for (String server : servers) {
                String host = server;
                // An entry equal to the current connection address is preselected and given a
                // label suffix that is only for display.
                if (TextUtils.equals(server, gpAddress)) {
                    selPosition = curPosition;
                    host += " (当前连接服务器)";
                }
                addresses.add(host);
                curPosition++;
            }
            addrDialogShowing = true;

            AddressPickerDialog addressDialog = new AddressPickerDialog(context);
            addressDialog.setTitle("选择交易服务器");
            addressDialog.setItems(addresses, selPosition, new AddressPickerDialog.AddressPickListener() {

                @Override
                public void onPick(String address, int position) {
                    List<String> lst = new ArrayList<>();
                    // Takes the original entry from servers, so the display suffix never reaches
                    // loginTrade.
                    lst.add(servers.get(position));
                    Logger.verbose("address==选择==>" + lst.get(0));
                    loginTrade(lst);
                    addrDialogShowing = false;
                }
            });
            addressDialog.show();
        }
    }

    /**
     * 强制改密码
     */
    private void showModifyPwdDialog() {
        // The inflated view holds the three password fields; on confirm it is handed to modfiyPwd,
        // which checks the fields and sends the change.
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String option, int position) {
                //密码修改确认
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * 结束当前页面
     */
    private void finishLogin() {
        // Marks the stock login as active and saves the account name under "account_gp", which
        // initData restores later. The LoginEvent is posted sticky, so EventBus subscribers that
        // register later still receive it. The heartbeat starts on its own thread before the
        // hosting activity is closed.
        app.isGpLogin = true;
        // 刷新登录及保存状态
        app.spUtils.putString("account_gp", accountName);
        saveGpAccount();
        LoginEvent evt = new LoginEvent(2, 3);
        EventBus.getDefault().postSticky(evt);
        // 保存当前时间
        saveLoginTime();
        //保存营业部数据
        saveBusinessCode();
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradegpNet.startHeartbeat();
            }
        }).start();
        // Needs the fragment to still be attached, because getActivity is dereferenced here.
        getActivity().finish();
    }

    /**
     * 显示风险提示信息
     */
    private void showRiskInfo() {
        // With no RiskInfo text, login proceeds at once. Otherwise the dialog's result code and
        // the ForceRiskBJ flag decide whether login proceeds, a page opens, questionnaire data is
        // fetched, or a mutual value is sent.
        String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", riskInfo);
            args.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            final RiskInfoDialog dialog = RiskInfoDialog.newInstance(args);
            final String forceRiskBj = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setListener(new RiskInfoDialog.ConfirmListener() {

                @Override
                public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                    dialog.dismiss();
                    // Empty or "0" flag: result "0" stops without logging in, and any other result
                    // proceeds. Execution then reaches the later checks, which match nothing for
                    // this flag.
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                        if ("0".equals(result.code)) return;
                        proceedLogin();
                    }
                    // Flag "1": results "1" and "2" proceed. Results "3" and "4" open QQBIniURL or
                    // start the questionnaire chain. Any other result does nothing.
                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(result.code)) return;
                        if ("1".equals(result.code) || "2".equals(result.code)) {
                            proceedLogin();
                        } else if ("3".equals(result.code) || "4".equals(result.code)) {
                            String qqburl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqburl)) {
                                // A web address opens through ACTION_VIEW, and login does not
                                // proceed on this path.
                                if (qqburl.toLowerCase().startsWith("http") || qqburl.toLowerCase().startsWith("https")) {
                                    Intent it = new Intent();
                                    it.setAction(Intent.ACTION_VIEW);
                                    it.setData(Uri.parse(qqburl));
                                    startActivity(it);
                                } else {
                                    // 非网址时取出协议编号
                                    protocolIndex = qqburl.split(",")[1].substring(0, 1);
                                    // The protocol number is the first character of the second
                                    // comma field; for example "x,3y" gives "3". It feeds
                                    // requestRiskQuestions, whose reply sets off the answers and
                                    // paper requests.
                                    Logger.debug(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestRiskQuestions(protocolIndex);
                                }
                            }
                        }
                    }
                    // Used only for flag "2". A MutualBJ of "1" sends the result code back to the
                    // server.
                    String mutualBj = app.gpAccountInfo.mBasicInfo.MutualBJ;
                    if ("2".equals(forceRiskBj)) {
                        // Flag "2" with result "0": the code may be sent, but login does not
                        // proceed.
                        if ("0".equals(result.code)) {
                            if ("1".equals(mutualBj)) {
                                sendMutualValue(result.code);
                            }
                        } else if ("1".equals(result.code) || "2".equals(result.code)) {
                            if ("1".equals(mutualBj)) {
                                sendMutualValue(result.code);
                                proceedLogin();
                            } else {
                                proceedLogin();
                            }
                        } else if ("3".equals(result.code) || "4".equals(result.code)) {
                            String qqburl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqburl)) {
                                if (qqburl.toLowerCase().startsWith("http") || qqburl.toLowerCase().startsWith("https")) {
                                    Intent it = new Intent();
                                    it.setAction(Intent.ACTION_VIEW);
                                    it.setData(Uri.parse(qqburl));
                                    startActivity(it);
                                } else {
                                    protocolIndex = qqburl.split(",")[1].substring(0, 1);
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
     * 检测验证码
     */
    private boolean checkAuthCode() {

        // Only security mode 0 is checked locally; every other mode passes here.
        if (authCodeType != 0) {
            return true;
        }
        String aCode = authCodeEdit.getText().toString().trim();

        // The captcha is enforced only when LoginAuthCode/authcode is 1. The comparison is
        // case-sensitive, and a wrong entry draws a new captcha so the old code no longer matches.
        if (authCodeMode == 1) {
            if (aCode.length() < 1) {
                showToast("请输入验证码!");
                return false;
            } else if (!authCodeValue.equals(aCode)) {
                showToast("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }

        return true;
    }

    //密码修改确认
    public void modfiyPwd(View view) {
        // Requires old, new and confirmation values that are non-empty after trimming, and the new
        // value must equal the confirmation. commandPwd keeps the new value so the FN_MODIFY_PWD
        // reply can copy it into the account info. Type 4 is passed to modifyPassword unchanged.
        EditText et_pwd = (EditText) view.findViewById(R.id.et_pwd);
        EditText et_newPwd = (EditText) view.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = (EditText) view.findViewById(R.id.et_confirmPwd);
        String pwdText = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwdText)) {
            showMessage("请输入原密码");
            return;
        }

        String newPwdText = et_newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwdText)) {
            showMessage("请输入新密码");
            return;
        }

        String confirmPwdText = et_confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwdText)) {
            showMessage("请输入确认密码");
            return;
        }

        if (TextUtils.equals(newPwdText, confirmPwdText)) {
            commandPwd = newPwdText;
            modifyPassword(pwdText, newPwdText, 4);
        } else {
            showMessage("新密码与确认密码不一致,请重新输入");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the SMS verification screen started in getLayoutId, and cancelling it
        // closes the login activity. The account manager result, started with request 2, is
        // matched by its result code only.
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == AccountManageActivity.RESULT_ACCOUNT) {
            // Keeps the real value, shows the masked form and places the cursor at the end.
            zjzhAccount = data.getStringExtra("account_gp_zjzh");
            accountEdit.setText(AccountCrypto.mask(data.getStringExtra("account_gp_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade://登录按钮
                // Checks run in order (network, non-empty account, non-empty password, captcha),
                // and the first failure ends the click.
                String account = accountEdit.getText().toString().trim();
                tradePwd = pwdEdit.getText().toString().trim();
                if (!DeviceUtils.isNetworkConnected(context)) {
                    showToast("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(account)) {
                    showMessage("输入账户不能为空！");
                    return;
                } else {
                    // The field may show a masked value, so the real account is recovered from the
                    // typed text together with zjzhAccount.
                    accountName = AccountCrypto.unmask(account, zjzhAccount);
                }

                if (TextUtils.isEmpty(tradePwd)) {
                    showMessage("输入密码不能为空！");
                    return;
                }

                if (!checkAuthCode()) {
                    return;
                }

                // Login continues either way. If permission is already granted, the device
                // identifiers are read now. Otherwise onRequestPermissionsResult resumes the login
                // under request code 122.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Logger.verbose(TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    Logger.verbose(TAG, "READ_PHONE_STATE Permission 已授权");
                    //已拥有权限的逻辑
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    app.ICCID = DeviceUtils.getIccid(getActivity());
                    app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                    loginTrade(addressList);
                }
                break;
            case R.id.layout_logingp_on:// 选择登录周期
                timePopup = new ProgressPopup(getActivity(), 1);
                timePopup.setAnimationStyle(R.style.PopupAnimation);
                if (timePopup.isShowing()) {
                    timePopup.dismiss();
                } else {
                    timePopup.showAtLocation(loginLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    timePopup.isShowing();
                    // The chosen minutes are shown, saved under "ProgressTimeGP_progress" and
                    // copied into app.ProgressTimeGP; initData restores the saved value next time.
                    timePopup.setMinuteSelectListener(new ProgressPopup.MinuteSelectListener() {
                        @Override
                        public void onMinuteSelected(String min) {
                            minuteView.setText(min + "分钟");
                            app.spUtils.putString("ProgressTimeGP_progress", min);
                            app.ProgressTimeGP = min;
                        }
                    });
                }
                break;
            case R.id.iv_yyb2://营业部选择
                yybSpinner.performClick();
                break;
            case R.id.iv_user://历史账户
                Intent intent = new Intent(getActivity(), AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);
                // Request 2; the chosen account comes back through onActivityResult.
                startActivityForResult(intent, 2);

                break;
            case R.id.iv_authCode:
                //获取验证码
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                //账户类型
                if (accountTypes.size() <= 1) return;
                showAccountTypeChooser(accountTypes);
                break;
            case R.id.bt_check:
                //安全方式
                if (authCodeTypes.size() <= 1) return;
                showAuthCodeChooser(authCodeTypes);
                break;
            case R.id.tv_clear:
                accountEdit.setText("");
                break;
            default:
                break;
        }
    }

    // 账号输入框监听，控制清除按钮的显示
    TextWatcher authTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Shows the clear button only while the account field has text.
            if (s.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };


    @Subscribe(threadMode = ThreadMode.MAIN) // 在ui线程执行
    public void onEvent(BrokersEvent event) {
        BrokersInfo info = event.getBrokers();
        if (info == null) {
            return;
        }
        showBroker(info);
        addressList = filterAddressList(app.spUtils.getStringList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));
        app.spUtils.putInt("brokers_code", info.qsdm);
        app.spUtils.putString("brokers_name", info.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // Code 122 matches the request made in onClick. A denial still logs in, with fixed
                // placeholder IMEI and IMSI and an empty ICCID and line number.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //已拥有权限的逻辑
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    app.ICCID = DeviceUtils.getIccid(getActivity());
                    app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                    loginTrade(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    loginTrade(addressList);
                }
                break;
        }
    }

    public void initBrokers() {
        // Runs only when the main configuration's login/qsdm is 0; any other value, including the
        // -1 default, leaves the broker row untouched. A saved brokers_code restores the broker
        // and its server list through showBroker. The broker picker is attached only when no
        // broker is set or isTradeLogin is false.
        int qsdm = miniFile.getInt("login", "qsdm", -1);
        if (qsdm != 0) {
            return;
        }
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            showBroker(app.mBrokersInfo);
        } else {
            qsNameView.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
        }
    }

    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_account: // 选择券商
                    Intent intent = new Intent(context, QLSelectBrokersActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    protected void bindClickListeners() {
        // Routes every clickable view to onClick; the views must already have been found in
        // initViews.
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        yybCodeLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userImage.setOnClickListener(this);
        userImage.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    private void loginTrade(List<String> addressList) {
        // Builds the trade connection for the given addresses and starts the handshake: a fresh
        // connect when not connected, otherwise the version packet. netHandler is installed first.
        // handleMessage starts the actual login on message 100 with arg1 0.
        addrDialogShowing = false;
        showProgress("登录中，请稍侯...");
        app.initGpTradeNet(addressList);
        // A null connection after initialisation ends the attempt with a message and hides the
        // progress.
        if (app.mTradegpNet == null) {
            showMessage("无股票交易连接地址");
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


    private void sendMutualValue(String mutualValue) {
        // Sends the risk dialog's result code with the ZJZH and password stored on the account
        // info. The handler is set again, as in every request here, so the reply comes back to
        // this fragment.
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        info.mutualValue = mutualValue;
        app.mTradegpNet.sendMutualValue(info);

    }

    /**
     * 获取协议编号
     */
    private void requestRiskQuestions(String protocolIndex) {
        // First of three chained requests: the FN_RISK_QUESTIONS reply fills riskQuestions and
        // requests the answers, and the answers reply requests the paper.
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = protocolIndex;
        app.mTradegpNet.queryRiskQuestions(info);
    }

    /**
     * 请求风险测评答案
     */
    private void requestRiskAnswers(String protocolIndex) {
        // Its FN_RISK_ANSWERS reply attaches each answer to the question with the same number.
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = protocolIndex;
        app.mTradegpNet.queryRiskAnswers(info);
    }


    @Override
    public int getLayoutId() {
        // Also assigns app and miniFile, which initViews and initData read, so this has to run
        // before them. When SmsSwitch/switch is 1 and no phone is saved, the SMS verification
        // screen is started with request 1.
        app = super.app;
        miniFile = app.getMIniFile();
        String switch_sms = miniFile.getInt("SmsSwitch", "switch", 0) + "";

        if (switch_sms.equals("1")) {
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
        // initBrokers may already have run showBroker, which calls loadTradeConfig.
        // loadTradeConfig runs here in any case, so the options exist even without a saved broker.
        initBrokers();
        loadTradeConfig();
        titleView.setText(R.string.ql_gp_trade_login);
        String account = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(account)) {
            // The saved account is kept in zjzhAccount, and only its masked form is shown.
            zjzhAccount = account;
            accountEdit.setText(AccountCrypto.mask(account));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        // authCodeMode was read in initViews; the captcha row and its first code appear only when
        // it is 1.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // A saved period wins; otherwise the app's current ProgressTimeGP is displayed.
        String progress = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progress)) {
            minuteView.setText(progress + "分钟");
            app.ProgressTimeGP = progress;
        } else {
            minuteView.setText(app.ProgressTimeGP + "分钟");
        }

        // Narrowed to the saved selected server when one of the stored addresses contains it.
        addressList = app.spUtils.getStringList("addr_trade_gp");
        String address = app.spUtils.getString("select_addr_trade_gp");
        addressList = filterAddressList(addressList, address);
    }

    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);

        // Read before initData, which decides captcha visibility from it.
        authCodeMode = miniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        backView = (TextView) rootView.findViewById(R.id.tv_back);
        qsNameView = (TextView) rootView.findViewById(R.id.tv_qs);
        qsIconView = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        accountEdit = (EditText) rootView.findViewById(R.id.et_user);
        pwdEdit = (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeView = (TextView) rootView.findViewById(R.id.tv_type);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
        loginLayout = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        minuteView = (TextView) rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        TextView yybText = (TextView) rootView.findViewById(R.id.tv_yyb);

        yybCodeLayout = rootView.findViewById(R.id.rl_yyb_code);
        yybIcon = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        userImage = (ImageView) rootView.findViewById(R.id.iv_user);
        authCodeEdit = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeImage = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearView = rootView.findViewById(R.id.tv_clear);

        accountStore = CacheStore.getInstance(getActivity());
        // Restores the highest history slot number, which saveGpAccount advances.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");

        checkButton = (Button) rootView.findViewById(R.id.bt_check);

        accountEdit.addTextChangedListener(authTextWatcher);
        bindClickListeners();
    }

    /**
     * 修改密码
     */
    private void modifyPassword(String oldPwd, String newPwd, int type) {
        // Authenticates with the ZJZH and the PassWord stored on the account info during login,
        // then sends the old and new values; the reply is handled as FN_MODIFY_PWD.
        app.mTradegpNet.setHandler(netHandler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        bean.pwd = oldPwd;
        bean.newPwd = newPwd;
        bean.pwdType = type;
        app.mTradegpNet.modifyPassword(bean);
    }

    /**
     * 统计某个字符串出现的次数
     */
    private int countOccurrences(String src, String find) {
        // Counts matches, stepping one character past each hit, so overlapping matches are
        // counted. -2 marks the first pass, separate from the -1 end marker. Example: in "a|b|c"
        // with "|", the search from 0 finds 1, the search from 2 finds 3, and the search from 4
        // returns -1, so the result is 2.
        int count = 0;
        int i = -2;
        while (i != -1) {
            i = i == -2 ? -1 : i + 1;
            i = src.indexOf(find, i);
            count = i == -1 ? count : count + 1;
        }
        return count;
    }

    @Override
    public void handleMessage(Message msg) {
        // Code 100 carries its outcome in arg1. Codes 107, 102 and 205 report failures and draw a
        // new captcha on most paths.
        switch (msg.what) {
            case 100:
                switch (msg.arg1) {
                    case 0:
                        //连接成功后发起登录
                        tradePwd = pwdEdit.getText().toString().trim();
                        commandPwd = authCodeEdit.getText().toString().trim();
                        startLogin(accountName, tradePwd, accountType);
                        break;
                    case 1:
                        // This branch continues the login towards finishLogin. The chosen modes
                        // and passwords are copied onto gpAccountInfo, where later requests read
                        // PassWord. The password is also stored under "ACCOUNT" plus the account
                        // name.
                        dismissProgress();
                        app.gpAccountInfo.mBasicInfo.safeType = authCodeType; //安全方式
                        app.gpAccountInfo.mBasicInfo.accountType = accountType; //账号类型
                        app.gpAccountInfo.mBasicInfo.PassWord = tradePwd;
                        app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                        app.spUtils.putString("ACCOUNT" + accountName, tradePwd);
                        // With gpSdxEnable, the AccountHint dialog (when there is text) comes
                        // first and then showRiskInfo; without it, login proceeds directly.
                        if (app.gpSdxEnable) {
                            String accountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                            if (!TextUtils.isEmpty(accountHint)) {
                                Bundle args = new Bundle();
                                args.putString("dialog_content", accountHint);
                                args.putString("dialog_button", getString(R.string.ql_ok));
                                final RiskInfoDialog dialog = RiskInfoDialog.newInstance(args);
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
                        break;
                    case Packet.FN_MODIFY_PWD:
                        //修改密码信息成功
                        showMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                        // commandPwd was set by modfiyPwd before the request was sent.
                        app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                        finishLogin();
                        // 保存当前时间
                        saveLoginTime();
                        //保存营业部数据
                        saveBusinessCode();
                        getActivity().finish();
                        break;
                    case Packet.FN_RISK_QUESTIONS://取消息
                        Logger.info(TAG, "handlerRecvMsg: 取试题信息成功");
                        TradeResponse questions = (TradeResponse) msg.obj;
                        riskQuestions.clear();
                        // Each title is prefixed with its 1-based row position; for example, the
                        // third row becomes "3、" plus its text. questNo keeps the server's number
                        // so answers can be matched.
                        int count = questions.getRowCount();
                        for (int i = 0; i < count; i++) {
                            questions.moveTo(i);
                            int questNo = questions.getInt(Packet.F_QUEST_NO); //问题编号
                            String content = questions.getString(Packet.F_QUEST_TITLE); //问题
                            RiskCheckData rs = new RiskCheckData();
                            rs.questNo = questNo;
                            rs.orderNum = i + 1;
                            rs.title = rs.orderNum + "、" + content;
                            riskQuestions.add(rs);
                        }
                        requestRiskAnswers(protocolIndex);
                        break;
                    case Packet.FN_RISK_ANSWERS:
                        Logger.info(TAG, "handlerRecvMsg: 取取答案信息成功");
                        TradeResponse answers = (TradeResponse) msg.obj;
                        int answerCount = answers.getRowCount();    // 记录数量
                        for (int i = 0; i < answerCount; i++) {
                            answers.moveTo(i);
                            String answer = answers.getString(Packet.F_ANSWER);
                            int questNo = answers.getInt(Packet.F_QUEST_NO); //问题编号
                            // Answers whose question number is not in riskQuestions are dropped.
                            RiskCheckData rs = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                            if (rs != null) {
                                rs.chooseItem.add(answer);
                            }
                        }
                        requestRiskPaper(protocolIndex);
                        break;
                    case Packet.FN_RISK_PAPER:
                        Logger.info(TAG, "handlerRecvMsg: 取试卷信息成功");
                        TradeResponse paper = (TradeResponse) msg.obj;
                        String paperTitle = paper.getString(Packet.F_PAPER_TITLE);
                        try {
                            // riskQuestions is passed as Serializable. protocolIndex travels with
                            // it, and failures to start the activity are only printed.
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
            case 107:
                // Every 107 clears the login flag. arg1 1 shows the connection error dialog;
                // otherwise a String payload is shown as a message.
                app.isGpLogin = false;
                dismissProgress();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Object obj = msg.obj;
                    if (obj instanceof String) {
                        showMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 102:
                Object obj = msg.obj;
                if (obj instanceof String) {
                    String text = (String) msg.obj;
                    // For main-configuration qsdm 34, a reply containing this machine-binding text
                    // switches the security mode to 1 and retries the login at once. The progress
                    // stays shown and the captcha is left unchanged.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && text.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authCodeType = 1;
                        startLogin(accountName, tradePwd, accountType);
                        return;
                    }
                    dismissProgress();
                    // Connection-failure text opens the dialog offering another server and returns
                    // before the captcha is refreshed. Any other text is toasted unless the error
                    // dialog is already visible.
                    if (text.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else {
                        if (errorDialog == null || !errorDialog.isShowing()) {
                            showToast((String) msg.obj);
                        }
                    }
                }
                refreshAuthCode();
                break;
            case 205:
                dismissProgress();
                // The dialog offering another server appears only while a network is available;
                // otherwise a network toast is shown.
                if (DeviceUtils.isNetworkConnected(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            default:
                break;
        }
    }


    private void requestRiskPaper(String protocolIndex) {
        // Last request of the chain; its FN_RISK_PAPER reply starts RiskCheckActivity with the
        // collected questions.
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = protocolIndex;
        app.mTradegpNet.queryRiskPaper(info);
    }

    /**
     * 底部弹出安全方式选择
     */
    private void showAuthCodeChooser(final SparseArray<AccountOption> authOptions) {
        // Preselects the option whose code equals authCodeType; the last one wins if codes repeat.
        // On selection the code is saved under "auth_code_gp" and the input switches between
        // captcha and masked numeric entry. Mode 0 also draws a new captcha.
        String[] titles;
        titles = new String[authOptions.size()];
        int selected = 0;
        for (int i = 0; i < authOptions.size(); i++) {
            if (authOptions.get(i).typeCode == authCodeType) {
                selected = i;
            }
            titles[i] = authOptions.get(i).typeName;
        }
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(titles, selected, new OptionDialog.OnOptionSelectListener() {

            @Override
            public void onSelect(String option, int index) {
                app.spUtils.putInt("auth_code_gp", authOptions.get(index).typeCode);
                authCodeType = authOptions.get(index).typeCode;
                if (authOptions.get(index).typeCode == 0) {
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
                checkButton.setText(option);
            }
        });
        dialog.show();
    }

    /**
     * 显示错误提示
     */
    private void showErrorDialog(String content) {
        // Suppressed while the server picker is open. Any visible error dialog is replaced, OK
        // opens the server picker, and errors while showing are only logged.
        if (addrDialogShowing) return;
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(context, content, "提示", null, true);
            errorDialog.setonClick(new IClickCallBack() {

                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    //选择服务器地址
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
     * 底部弹出账户类型选择
     */
    private void showAccountTypeChooser(final SparseArray<AccountOption> accountOptions) {
        // Same pattern as the security chooser; the chosen code is saved under "account_type_gp",
        // which loadTradeConfig reads as the default next time.
        String[] titles;
        titles = new String[accountOptions.size()];
        int selected = 0;
        for (int i = 0; i < accountOptions.size(); i++) {
            if (accountOptions.get(i).typeCode == accountType) {
                selected = i;
            }
            titles[i] = accountOptions.get(i).typeName;
        }
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(titles, selected, new OptionDialog.OnOptionSelectListener() {

            @Override
            public void onSelect(String option, int index) {
                app.spUtils.putInt("account_type_gp", accountOptions.get(index).typeCode);
                accountType = accountOptions.get(index).typeCode;
                if (accountOptions.get(index).typeCode == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * One configured option: the name shown in choosers and the code used as accountType or
     * authCodeType.
     */
    private class AccountOption {
        //type名称
        public String typeName = "";
        //type代码
        public int typeCode;

    }


    public void startLogin(final String account, final String tradePwd, final int accountType) {
        // The MAC address and security text are read on the calling thread before the task is
        // handed to AsyncRunner, so doTradeLogin itself reads no views.
        loginMac = DeviceUtils.getMacAddress(getActivity());
        loginSafePwd = authCodeEdit.getText().toString().trim();
        AsyncRunner.execute(new AsyncRunner.TaskCallback() {
            @Override
            public void run() {
                doTradeLogin(account, tradePwd, accountType, DeviceUtils.getIpAddress());
            }
        });
    }

    private void doTradeLogin(String account, String tradePwd, int accountType, String ip) {
        // Fills a TradeLoginBean with the account, the device identifiers gathered at permission
        // time, app.yybCode from the spinner and the configuration file version. It then sends the
        // bean and keeps its JSON under "gplogin_info".
        app.mTradegpNet.setHandler(netHandler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = accountType; //账号类型
        bean.att = 0;
        bean.market = 0;
        bean.account = account;
        bean.tradePwd = tradePwd;
        bean.phone = app.spUtils.getString("phone");
        bean.ip = ip;
        bean.mac = loginMac;
        bean.imei = app.IMEI;
        bean.imsi = app.IMSI;
        bean.iccid = app.ICCID;
        bean.lineNumber = app.LINENUMBER;
        bean.version = "V5.6.0.50(20201203)";
        bean.code_yyb = app.yybCode;
        bean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only mode 4 sends the entered security text; every other mode sends its mode number with
        // an empty safePwd.
        if (authCodeType == 4) {
            bean.safeType = authCodeType;
            bean.safePwd = loginSafePwd;
        } else {
            bean.safeType = authCodeType;
            bean.safePwd = "";
        }
        bean.fileVersion = app.fileVersion;
        app.mTradegpNet.login(bean, 5);
        Gson gson = new Gson();
        app.spUtils.putString("gplogin_info", gson.toJson(bean));
    }


    /**
     * 自选定的券商
     */
    private void showBroker(BrokersInfo info) {
        // Shows the broker name and an icon resource named appicon_ plus qsdm, falling back to
        // login_icon when getIdentifier returns 0.
        qsNameView.setText(info.qsName);
        app.mBrokersInfo = info;
        String qslogo = "appicon_" + info.qsdm;
        int imgId = getResources().getIdentifier(qslogo, "mipmap", context.getPackageName());
        Logger.verbose(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        qsIconView.setImageResource(imgId);

        // 获取服务器
        Set<String> quoteAddresses = new HashSet<>(); //去重
        // Addresses come from the saved addr_list preference and from brokers.cfg. The set drops
        // duplicates, so the stored order follows HashSet iteration, not the source order.
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) { // Key=value
            Logger.verbose(TAG, "serverAddrList=" + serverAddrList);
            // The number of keys tried equals the number of '|' characters, and the lookup stops
            // at the first missing addrN. Only entries containing the broker name and not
            // containing "期权" are kept, cut at their first '|'.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String addr = StringUtils.getValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) break;
                if (addr.contains(info.qsName) && !addr.contains("期权")) {
                    Logger.verbose(TAG, "serveraddr:" + addr);
                    quoteAddresses.add(addr.split("\\|")[0]);
                }
            }
        }
        IniFile iniFile = new IniFile();
        iniFile.load(iniFile.readFile(context, "brokers.cfg"));
        String addrList = iniFile.getString("addr_list", "add", "");
        Logger.verbose(TAG, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String addr = StringUtils.getValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) break;
            if (addr.contains(info.qsName) && !addr.contains("期权")) {
                Logger.verbose(TAG, "localaddr:" + addr);
                quoteAddresses.add(addr.split("\\|")[0]);
            }
        }
        List<String> list = new ArrayList<>();
        list.addAll(quoteAddresses);
        for (String item : list) Logger.verbose(TAG, "Final addr--->" + item);
        // Saved before the configuration reset, so onEvent and showAddressDialog read the new
        // list. tradeCfg is then fetched again and the options are rebuilt from it.
        app.spUtils.putList(list, "addr_trade_gp");
        Logger.verbose(TAG, "读取配置文件:" + "trade_server" + info.qsdm + ".ini");
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }


    /**
     * @param addressList 原始列表
     * @param currAddress 已选择的地址
     * @return 过滤完的列表
     */
    private List<String> filterAddressList(List<String> addressList, String currAddress) {
        // Returns a one-element list holding the first address that contains currAddress, or the
        // input list itself when currAddress is empty or nothing matches. Example: ["a:1", "b:2"]
        // with "b" gives ["b:2"]; with "c" it returns the original list object.
        List<String> ret = new ArrayList<>();
        if (!TextUtils.isEmpty(currAddress)) {
            for (String address : addressList) {
                if (address.contains(currAddress)) {
                    ret.add(address);
                    break;
                }
            }
        }
        if (ret.size() == 0) {
            ret = addressList;
        }
        return ret;
    }

    /**
     * Spinner adapter over the static depAccountList. Besides labelling rows, getView records the
     * selected entry in currentYyb, yybIndex and app.yybCode whenever it draws the selected
     * position, so those values change as views are drawn.
     */
    private class YybAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero rows until initBusinessCodeSpinner fills the list.
            return depAccountList == null ? 0 : depAccountList.length;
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
            YybViewHolder holder;
            // Reuses convertView and its holder when the spinner passes one back.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new YybViewHolder();
                holder.label = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (YybViewHolder) convertView.getTag();
            }

            // split with limit -1 keeps trailing empty parts, so "," yields two empty strings and
            // index 1 exists. For example, "Name,12" shows "Name" and sets yybCode to "12".
            if (position == yybSpinner.getSelectedItemPosition()) {
                currentYyb = depAccountList[position];
                yybIndex = position;
                //设置营业部编码
                app.yybCode = currentYyb.split(",", -1)[1];
            }
            String[] yyb = depAccountList[position].split(",", -1);
            holder.label.setText(yyb[0] + "");
            return convertView;
        }

        public final class YybViewHolder {
            public TextView label;
        }
    }
}
