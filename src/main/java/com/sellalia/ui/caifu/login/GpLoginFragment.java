/*
 * Drives the stock-trading login screen, from choosing a broker and server address to the finished
 * login. Setup runs getLayoutId, then initViews, then initData. Together they load the broker, the
 * account and security types and the server addresses from the app's config files and saved
 * preferences. The login button checks the input, collects device identifiers once the phone-state
 * permission request is answered, and opens the trade connection. The connection's replies come
 * back through handleMessage, which sends the login and then shows an account hint and a risk
 * disclosure before proceedLogin finishes. A risk questionnaire (questions, answers, paper) may
 * run instead. The fragment and the shared app object read and write the same preference keys and
 * login fields.
 */
package com.sellalia.ui.caifu.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One click handler serves every view the fragment registers, branching on view id. Every network
 * request first points the trade connection at netHandler, and handleMessage below consumes the
 * message codes 100, 205, 102 and 107.
 */
public class GpLoginFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Tag used for the Logger calls in this fragment.
     */
    private static final String logTag = GpLoginFragment.class.getSimpleName();
    private QlMobileApp app;

    private TextView titleView,backView,brokerNameView;
    private EditText accountEdit,pwdEdit,authCodeEdit;
    private TextView accountTypeView;
    private Button loginButton,authCheckButton;
    private LinearLayout loginOnLayout;
    ProgressPopup progressPopup;
    private TextView progressMinuteView;
    private RelativeLayout authCodeLayout;
    private ImageView authCodeIcon;
    private TextView clearButton;
    public CacheStore localStorage;
    /**
     * Serializes the saved account records that AccountStore keeps under the GP_Account slot keys.
     */
    public Gson gson=new Gson();
    private Spinner yybSpinner;
    private RelativeLayout yybLayout;
    private ImageView yybIcon, userIcon,brokerIcon;
    YybAdapter yybAdapter= null;
    /**
     * 1 when the trade config requires a branch to be chosen, -1 otherwise. Both the spinner setup
     * and persistBusinessCode read it.
     */
    private int businessFlag = -1;
    protected IniFile zhongtaiIni;
    private DialogUtils errorDialog;
    /**
     * True from the moment the server chooser opens until an address is picked or the login button
     * is pressed again. While it is true, showErrorDialog shows nothing.
     */
    private boolean addressDialogOpen;
    /**
     * Trimmed password field text, taken on the login click and read again when the connection
     * reports status 0.
     */
    private String password;
    /**
     * Set from the security-code field at connection status 0, and from the new command password
     * in modfiyPwd. It is stored into the account info after login or after a password change.
     */
    private String commandPwd;
    /**
     * Numeric codes taken from the trade config option lists. authType 0 means the on-screen
     * captcha, and only authType 4 sends the typed security code with the login.
     */
    private int accountType,authType;
    private String loginMac;
    private String loginSafePwd;
    /**
     * Read from the ini in initViews. Only the value 1 shows the captcha row and makes
     * validateAuthCode check it; -1 means not yet read.
     */
    private int authCodeMode = -1;
    /**
     * Text of the captcha now displayed, compared against the user's input in validateAuthCode.
     */
    private String authCodeValue;
    /**
     * The real account number sent in the login request. It is rebuilt from the masked field text
     * on each login click.
     */
    private String accountNo;
    /**
     * Full account number behind the masked text shown in the account field. It is set from saved
     * history or from the account manager result.
     */
    private String zjzhCode;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Questions of the current risk questionnaire. The answer reply adds choices to them, and the
     * whole list goes to RiskCheckActivity.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();
    /**
     * Protocol index for the risk questionnaire. It is taken from QQBIniURL and reused for the
     * question, answer and paper requests.
     */
    private String protocolIndex;
    /**
     * Addresses passed to connectTradeServer. initData sets it, applyBrokerInfo replaces it, and
     * the server chooser bypasses it with a single picked address.
     */
    private List<String> serverAddresses;

    /**
     * Makes a new 4-character captcha and shows it as the image's background. A debug build with
     * captcha auth pre-fills the field; a release build clears it, and a debug build with another
     * auth type leaves it as is.
     */
    private void refreshAuthCode() {
        authCodeValue = captchaGenerator.createCode(4);
        Drawable drawable = captchaGenerator.createDrawable(authCodeValue);
        authCodeIcon.setBackgroundDrawable(drawable);
        Bitmap bitmap = captchaGenerator.createDrawable(authCodeValue).getBitmap();
        // 一定要回收bitmap
        bitmap.recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeEdit.setText(authCodeValue);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Returns the spinner position saved by persistBusinessCode. The emptiness test is on an int
     * turned into text, which is never empty, so the stored value is what gets returned.
     */
    private int getBusinessCode() {
        return !TextUtils.isEmpty(app.spUtils.getInt("Busines_Code") + "") ? app.spUtils.getInt("Busines_Code") : 0;
    }

    /**
     * Account info with loginType "1" must change its command password before the login can
     * finish. Any other value completes the login directly.
     */
    private void proceedLogin() {
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            app.isGpLogin = true;
            performGpLogin();
        }
    }

    /**
     * Trade config holding the login options. It is loaded lazily and reloaded by applyBrokerInfo
     * after the broker changes.
     */
    private IniFile tradeCfg = null;

    /**
     * One choice in a picker: label is shown to the user, code is the numeric value saved and sent
     * in the login.
     */
    private class OptionItem {
        public String label = "";
        public int code;
    }

    /**
     * Keyed by position 0..n-1 in the config string, so get(i) lines up with the picker's item
     * index.
     */
    private SparseArray<OptionItem> accountTypes = new SparseArray<OptionItem>();
    private SparseArray<OptionItem> authTypes = new SparseArray<OptionItem>();

    /**
     * Builds the account-type and auth-type options from the trade config. Each is a '|'-separated
     * list of comma-separated fields. For account types, field 1 is the label and field 2 the
     * code; for auth types, field 1 is the label and field 3 the code. It then restores the saved
     * account type and refreshes the auth view and the branch spinner.
     */
    private void initAccountTypes() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String typeString = tradeCfg.getString("login", "账号类型", "");
        String auths = tradeCfg.getString("login", "安全方式", "");
        // The config's base/ver value is kept on the app and sent as fileVersion in the login
        // request.
        app.fileVersion = tradeCfg.getString("base", "ver", "");

        // split takes a regex, so the bar is escaped. An empty config string still yields one
        // empty entry, so at least one account type is always created.
        String[] types = typeString.split("\\|");
        accountTypes.clear();
        if (types.length > 0) {
            for (int i = 0; i < types.length; i++) {
                OptionItem item = new OptionItem();
                item.label = StringUtils.getField(types[i], 1, ',');
                item.code = StringUtils.getIntField(types[i], 2, ',');
                StringUtils.getIntField(types[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        //取存储账号类型
        int acc = app.spUtils.getInt("account_type_gp", -1);
        // With no saved choice, the first configured type is the default.
        if (acc == -1) {
            acc = accountTypes.get(0).code;
        }
        // Code 7 is labelled as the customer-number type; every other code is labelled as the
        // fund-account type.
        if (acc == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = acc;

        // Auth types take their code from field 3, unlike account types, which use field 2.
        String[] arrs = auths.split("\\|");
        authTypes.clear();
        if (types.length > 0) {
            for (int i = 0; i < arrs.length; i++) {
                OptionItem item = new OptionItem();
                item.label = StringUtils.getField(arrs[i], 1, ',');
                item.code = StringUtils.getIntField(arrs[i], 3, ',');
                StringUtils.getIntField(arrs[i], 2, ',');
                authTypes.put(i, item);
            }
        }
        // Must run after authTypes is filled, because it picks the stored or first auth code from
        // that list.
        updateAuthCodeView();
        initBusinessSpinner();
    }

    /**
     * Keeps one saved record per account. It scans slots GP_Account0 to GP_Account<COUNTGP>,
     * deletes the first slot whose name matches accountNo, then appends a fresh record and saves
     * the counter. Example: COUNTGP 3 with the account in slot 2 clears slot 2, writes slot 4 and
     * stores 4. Slots are never renumbered, so the counter only grows.
     */
    private void rememberAccount() {
        // 检查是否有重复账号
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.load(gson, localStorage, "GP_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.load(gson, localStorage, "GP_Account" + i).accName, accountNo)) {
                    AccountStore.remove(localStorage, "GP_Account" + i);
                    break;
                }
            }
        }
        storeAccountRecord();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * Sets up the security-code field for the current auth type, using the saved auth_code_gp or
     * else the first option. With one option, the picker button is hidden for captcha (code 0) and
     * otherwise shown with that option's label. With several, the button stays visible, labelled
     * with the matching option, and the input switches between captcha digits and a hidden numeric
     * code. authType is only assigned when the list has entries.
     */
    private void updateAuthCodeView() {
        if (authTypes.size() > 0) {
            int auth = app.spUtils.getInt("auth_code_gp", -1);
            if (auth == -1) {
                auth = authTypes.get(0).code;
            }
            if (authTypes.size() == 1) {
                if (authTypes.get(0).code == 0) {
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
                    authCheckButton.setText(authTypes.get(0).label);
                }
            } else {
                // If the saved code matches no option, the button keeps its previous text.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == auth) {
                        authCheckButton.setText(authTypes.get(i)
                                .label);
                        break;
                    }
                }
                if (auth == 0) {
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
            authType = auth;
        }
    }

    /**
     * Saves the spinner position rather than the branch code. getBusinessCode hands it back as the
     * default selection next time.
     */
    private void persistBusinessCode() {
        // 记住营业部
        if (businessFlag == 1) {
            app.spUtils.putInt("Busines_Code", selectedYybIndex);
        }
    }

    /**
     * Bumps COUNTGP first, so the new record goes into the slot just past the highest one used.
     * Needs gpAccountInfo from a successful login, because the record also lists every shareholder
     * account from gdzhList in order.
     */
    private void storeAccountRecord() {
        app.COUNTGP++;
        Account item = new Account();
        item.accName = accountNo;
        item.accPwd = password;

        List<String> shareCodes = new ArrayList<>();
        for (AccountInfo.StockHolderInfo holderInfo : app.gpAccountInfo.gdzhList) {
            shareCodes.add(holderInfo.gdzh);
        }
        //保存所有股东账号
        for (String string : shareCodes) {
            Shares item2 = new Shares();
            item2.shaName = string;
            item.lst.add(item2);
        }
        AccountStore.save(item, gson, localStorage, "GP_Account" + app.COUNTGP);
    }

    /**
     * Stores the local time of this login as "yyyy-MM-dd HH:mm:ss" under login_time_gp.
     */
    @SuppressLint("SimpleDateFormat")
    private void recordLoginTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdf.format(new Date());
        Logger.info("当前时间：" + date);
        app.spUtils.putString("login_time_gp", "" + date);
    }

    /**
     * Shows the branch spinner only when the trade config answers "yes". Entries come from
     * dep1..depN in the zhongtai ini, with N from DepAccount, each kept as "name,code" from fields
     * 1 and 3. Example: name X with code 12 becomes "X,12", and choosing it sets app.yybCode to
     * "12" for the login request. Blank entries stay null and show as empty rows.
     */
    private void initBusinessSpinner() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // 是否需要设置营业部
        String Busines_Code = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(Busines_Code, "yes")) {
            businessFlag = 1;
        } else {
            businessFlag = -1;
        }
        if (businessFlag == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            zhongtaiIni = app.getTradZtMIniFile();
            int yybCount = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            // yybNames is static, so the list is shared by every instance of this fragment.
            yybNames = new String[yybCount];
            for (int i = 0; i < yybCount; i++) {
                String temp = "dep" + (i + 1);
                String depstr = zhongtaiIni.getString("trade_zhongtai", temp, "");
                if (depstr.length() > 0) {
                    String name = StringUtils.getField(depstr, 1, ',');
                    int code = StringUtils.getIntField(depstr, 3, ',');
                    yybNames[i] = name + "," + code;
                }
            }
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedYyb = yybNames[position];
                    selectedYybIndex = position;
                    // A null row (blank ini entry) is selectable but leaves yybCode unchanged.
                    if (selectedYyb != null) {
                        app.yybCode = selectedYyb.split(",")[1];
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // 设置默认选择
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Lists the saved trade addresses and preselects the one matching the current connection,
     * adding a marker to its label. If several match, the last one wins. Picking connects to just
     * that address. The raw list entry is used, so the marker is never sent. Nothing happens when
     * no addresses are saved.
     */
    private void showTradeServerChooser() {
        List<String> addrs = app.spUtils.getStringList("addr_trade_gp");
        String conn = app.mConnectAddress.gpAddress;
        if (addrs == null || addrs.size() < 1) {
            return;
        }
        List<String> list = new ArrayList<String>();
        int selectedIndex = 0;
        for (int i = 0; i < addrs.size(); i++) {
            String addr = addrs.get(i);
            String item = addrs.get(i);
            if (TextUtils.equals(item, conn)) {
                selectedIndex = i;
                addr += " (当前连接服务器)";
            }
            list.add(addr);
        }
        addressDialogOpen = true;
        AddressPickerDialog dialog = new AddressPickerDialog(context);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(list, selectedIndex, new AddressPickerDialog.AddressPickListener() {
            // The listener's selectedIndex shadows the outer variable and indexes the unmarked
            // addrs list, which has the same order as the displayed list.
            @Override
            public void onPick(String selectedValue, int selectedIndex) {
                List<String> tmpList = new ArrayList<>();
                tmpList.add(addrs.get(selectedIndex));
                Logger.verbose("address==选择==>" + tmpList.get(0));
                connectTradeServer(tmpList);
                addressDialogOpen = false;
            }
        });
        dialog.show();
    }

    /**
     * Confirming the dialog hands the inflated view to modfiyPwd, which reads the old, new and
     * confirm fields from it.
     */
    private void showChangePwdDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null );
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String label, int code) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Completes a successful login. It saves the last account and the account list, starts the
     * heartbeat on its own thread, and posts LoginEvent(2, 3) on EventBus. Then it records the
     * time and branch and closes the host activity. finish comes last because the steps before it
     * still use the fragment's state.
     */
    private void performGpLogin() {
        app.isGpLogin = true;
        // 记住上次登录的账号
        app.spUtils.putString("account_gp", accountNo);
        // 记住当前的所有账号
        rememberAccount();
        // 发送心跳包
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradegpNet.startHeartbeat();
            }
        }).start();
        EventBus.getDefault().post(new LoginEvent(2, 3));
        // 如果登录成功,则记录当前登录时间
        recordLoginTime();
        // 记住选择的营业部
        persistBusinessCode();
        getActivity().finish();
    }

    /**
     * Without RiskInfo the login proceeds at once. Otherwise the dialog's result code is handled
     * by ForceRiskBJ. Empty or "0": code "0" stops and any other code proceeds. "1": code 0 stops,
     * 1 or 2 proceed, and 3 or 4 open the risk flow without logging in. "2": like "1", except that
     * codes 0, 1 and 2 also send the choice back when MutualBJ is "1".
     */
    private void showRiskDisclosure() {
        final String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            final RiskInfoDialog riskDialog = RiskInfoDialog.newInstance(bundle);
            //强制风评  0:不强制 1：强制风评
            final String forceRiskBj = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;

            riskDialog.setListener(new RiskInfoDialog.ConfirmListener() {
                @Override
                public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                    riskDialog.dismiss();
                    //0:不强制（或未返回）
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                        if ("0".equals(result.code)) {
                            return;
                        }
                        proceedLogin();
                    }
                    //1：强制风评
                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(result.code)) { //不同意
                            return;
                        } else if ("1".equals(result.code) || "2".equals(result.code)) {
                            proceedLogin();
                        } else if ("3".equals(result.code) || "4".equals(result.code)) {
                            // A QQBIniURL starting with http is opened in the browser. Otherwise
                            // it is read as a comma list, and the first character of its second
                            // field becomes protocolIndex; for example "abc,5x" gives "5".
                            String mutualInfoUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(mutualInfoUrl)) {
                                //QQBIniURL为网址时直接打开网页，否则进入风评流程
                                if (mutualInfoUrl.toLowerCase().startsWith("http") || mutualInfoUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(mutualInfoUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = mutualInfoUrl.split(",")[1].substring(0, 1);
                                    Logger.debug(logTag, "mutualInfoClick: " + protocolIndex);
                                    // Starts the question → answers → paper chain. Each later
                                    // request is sent from handleMessage when the previous reply
                                    // arrives.
                                    requestRiskQuestions(protocolIndex);
                                }
                            }
                            return;
                        }
                    }
                    // Read after the force-risk "0" branch as well, but it only acts when
                    // ForceRiskBJ is "2", so proceedLogin runs at most once per confirmation.
                    String mutualInfBj = app.gpAccountInfo.mBasicInfo.MutualBJ;
                    //2：根据互动标记决定是否回传选择
                    if ("2".equals(forceRiskBj)) {
                        if ("0".equals(result.code)) { //不同意
                            if ("1".equals(mutualInfBj)) { //互动标记为1时回传选择
                                sendMutualValue(result.code);
                            }
                        } else if ("1".equals(result.code) || "2".equals(result.code)) {
                            if ("1".equals(mutualInfBj)) {
                                sendMutualValue(result.code);
                                proceedLogin();
                            } else {
                                proceedLogin();
                            }
                        } else if ("3".equals(result.code) || "4".equals(result.code)) {
                            String mutualInfoUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(mutualInfoUrl)) {
                                //QQBIniURL为网址时直接打开网页，否则进入风评流程
                                if (mutualInfoUrl.toLowerCase().startsWith("http") || mutualInfoUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(mutualInfoUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = mutualInfoUrl.split(",")[1].substring(0, 1);
                                    Logger.debug(logTag, "mutualInfoClick: " + protocolIndex);
                                    requestRiskQuestions(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });
            riskDialog.show(getFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }
    }

    /**
     * Only the local captcha is checked, which needs authType 0 and authCodeMode 1; every other
     * setup passes. An empty input gives a prompt. A mismatch (case-sensitive) gives an error and
     * a new captcha, so the same code cannot be retried.
     */
    private boolean validateAuthCode() {
        if (authType != 0) return true;
        String authCodeInput = authCodeEdit.getText().toString().trim();
        if (authCodeMode != 1) return true;
        if (authCodeInput.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        }
        if (!authCodeValue.equals(authCodeInput)) {
            showMessage("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    /**
     * Requires all three fields to be non-empty and the new password to equal the confirmation.
     * The new value is kept in commandPwd, so the success reply can store it, and it is sent as
     * password type 4.
     */
    public void modfiyPwd(View layout) {
        EditText et_pwd=layout.findViewById(R.id.et_pwd);
        EditText et_newPwd=layout.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd=layout.findViewById(R.id.et_confirmPwd);
        //原密码
        String pwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        //新密码
        String newPwd = et_newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        //确认密码
        String confirmPwd = et_confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newPwd;
        sendModifyPwdRequest(pwd, newPwd, 4);
    }

    /**
     * Branches on the result code. A cancel on request 1, the SMS activation started in
     * getLayoutId, closes the host activity. An account chosen in the account manager fills
     * zjzhCode and shows its masked form with the cursor at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case Activity.RESULT_CANCELED:
                if (requestCode == 1) {
                    getActivity().finish();
                }
                break;
            case AccountManageActivity.RESULT_ACCOUNT:
                zjzhCode = data.getStringExtra("account_gp_zjzh");
                accountEdit.setText(AccountCrypto.mask(data.getStringExtra("account_gp_zjzh")));
                accountEdit.setSelection(accountEdit.getText().toString().trim().length());
                break;
            default:
                break;
        }
    }

    private String selectedYyb = "";
    private int selectedYybIndex = -1;
    private static String[] yybNames = null;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login_trade) {
            // Clears the flag so that connection errors from this attempt can show their dialog
            // again.
            addressDialogOpen = false;
            String account = accountEdit.getText().toString().trim();
            password = pwdEdit.getText().toString().trim();
            if (DeviceUtils.isNetworkConnected(context)) {// 检查网络
                if (TextUtils.isEmpty(account)) {
                    showToast("输入账户不能为空！");
                    return;
                }
                // Rebuilds the real account number from the masked field text and zjzhCode.
                accountNo = AccountCrypto.unmask(account, zjzhCode);
                if (TextUtils.isEmpty(password)) {
                    showToast("输入密码不能为空！");
                    return;
                }
                if (!validateAuthCode()) {
                    return;
                }
                // 申请权限
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    // 未授权时申请
                    Logger.verbose(logTag, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    Logger.verbose(logTag, "READ_PHONE_STATE Permission 已授权");
                    //获取并保存 手机信息
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    //获取ICCID和手机号
                    app.ICCID = DeviceUtils.getIccid(getActivity());
                    app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                    connectTradeServer(serverAddresses);
                }
            } else {
                showMessage("请检查网络是否连接!");
                return;
            }
        } else if (id == R.id.layout_logingp_on) {
            // Created lazily and toggled on each tap. A chosen timeout is shown, saved under
            // ProgressTimeGP_progress and copied to app.ProgressTimeGP.
            if (progressPopup == null) {
                progressPopup = new ProgressPopup(getActivity(),1);
                progressPopup.setAnimationStyle(R.style.PopupAnimation);
            }
            if (progressPopup.isShowing()) {
                progressPopup.dismiss();
            } else {
                progressPopup.showAtLocation(loginOnLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                progressPopup.isShowing();
                // 监听选择的分钟数
                progressPopup.setMinuteSelectListener(new ProgressPopup.MinuteSelectListener() {

                    @Override
                    public void onMinuteSelected(String minute) {
                        progressMinuteView.setText(minute + "分钟");
                        app.spUtils.putString("ProgressTimeGP_progress",minute);
                        app.ProgressTimeGP = minute;
                    }
                });
            }
        } else if (id == R.id.iv_yyb2) {
            yybSpinner.performClick();
        } else if (id == R.id.iv_user) {
            // Request code 2; the chosen account comes back through the RESULT_ACCOUNT case in
            // onActivityResult.
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account",14);
            startActivityForResult(intent, 2);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            // The pickers only open when there is more than one option to choose from.
            if (accountTypes.size() <= 1) return;
            showAccountTypePicker(accountTypes);
        } else if (id == R.id.bt_check) {
            if (authTypes.size() <= 1) return;
            showAuthTypePicker(authTypes);
        } else if (id == R.id.tv_clear) {
            //清空账号输入
            accountEdit.setText("");
        }
    }

    /**
     * Shows the clear button only while the account field has text.
     */
    private TextWatcher accountTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int i, int ii, int ii1) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int i, int ii, int ii1) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            boolean isEmpty = !(editable.length() > 0);
            if (isEmpty) {
                clearButton.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }

        }
    };
    /**
     * Opens broker selection. onEvent below handles the BrokersEvent that carries a chosen broker.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * 选择券商后更新缓存信息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        // Runs on the main thread. A missing broker is ignored. Otherwise the broker is applied
        // and its code and name are saved, so initBrokerInfo can restore them next time.
        BrokersInfo brokerInfo = event.getBrokers();
        if (brokerInfo == null) return;

        applyBrokerInfo(brokerInfo);
        // 保存券商代码和名称
        app.spUtils.putInt("brokers_code", brokerInfo.qsdm);
        app.spUtils.putString("brokers_name", brokerInfo.qsName);
    }

    /**
     * Only request 122 is handled. Granted reads IMEI, IMSI, ICCID and the line number. Denied
     * stores fixed placeholder text for IMEI and IMSI and empty ICCID and number. Both then
     * connect.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // Check if the only required permission has been granted
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    //获取ICCID和手机号
                    app.ICCID = DeviceUtils.getIccid(getActivity());
                    app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                    connectTradeServer(serverAddresses);
                } else {
                    //未获得用户授权,不影响后续交易 置空即可
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTradeServer(serverAddresses);
                }
                break;
        }
    }

    /**
     * 初始化券商信息
     */
    public void initBrokerInfo() {
        // Continues only when the ini's login/qsdm is exactly 0; a missing key reads as -1 and
        // also returns. A saved nonzero broker code is restored through applyBrokerInfo; otherwise
        // the user is asked to choose one.
        if (miniFile.getInt("login", "qsdm", -1 ) != 0) {
            //不传参数，或参数 缺失 才默认展示的券商
            return;
        }
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            applyBrokerInfo(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row is only made clickable when no broker is set or there is no trade login
        // yet.
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }
    // 绑定点击事件
    protected void bindClickListeners() {
        // Every listener here is this fragment, so each view id lands in onClick.
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginOnLayout.setOnClickListener(this);
        yybLayout.setOnClickListener( this );
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * Shows progress and asks the app to build the connection from the given addresses. With no
     * connection, it reports that there is no address and stops. Otherwise a new connection is
     * opened, or a live one gets the version packet. Replies reach handleMessage, where message
     * 100 with status 0 starts loginTrade.
     */
    private void connectTradeServer(List<String> serverAddresses) {
        showProgress("登录中，请稍侯...");
        app.initGpTradeNet(serverAddresses);

        if (app.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissProgress();
            return;
        }
        app.mTradegpNet.setHandler(netHandler);
        Logger.verbose(logTag, "是否断开连接：" + app.mTradegpNet.isConnected());
        if (!app.mTradegpNet.isConnected()) {
            app.mTradegpNet.connect();//连接交易服务器
        } else {
            app.mTradegpNet.sendVersion(Packet.VERSION, 5);
        }
    }

    /**
     * Sends the user's risk-dialog choice, using the fund account and the password stored in the
     * account info by the login reply.
     */
    private void sendMutualValue(final String value) {
        app.mTradegpNet.setHandler(netHandler);
        final SdxInfo sdx = new SdxInfo();
        sdx.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdx.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdx.mutualValue = value;
        app.mTradegpNet.sendMutualValue(sdx);
    }

    /**
     * First request of the risk flow; its FN_RISK_QUESTIONS reply fills riskQuestions.
     */
    private void requestRiskQuestions(final String protocolIndex) {
        app.mTradegpNet.setHandler(netHandler);
        final SdxInfo sdx = new SdxInfo();
        sdx.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdx.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdx.ProtocalIndex = protocolIndex;
        app.mTradegpNet.queryRiskQuestions(sdx);
    }

    /**
     * Sent after the questions arrive; the FN_RISK_ANSWERS reply attaches the choices to each
     * question.
     */
    private void requestRiskAnswers(final String protocolIndex) {
        app.mTradegpNet.setHandler(netHandler);
        final SdxInfo sdx = new SdxInfo();
        sdx.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdx.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdx.ProtocalIndex = protocolIndex;
        app.mTradegpNet.queryRiskAnswers(sdx);
    }

    /**
     * Also does early setup. It caches app and miniFile, which initViews reads, so this must run
     * before it. When SMS activation is switched on and no phone is saved, it starts
     * AuthCodeActivity with request 1.
     */
    @Override
    public int getLayoutId() {
        app = super.app;
        miniFile = app.getMIniFile();
        // 是否需要短信确认激活
        if (miniFile.getInt("SmsSwitch", "switch", 0 ) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10 );
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void initData() {
        // initBrokerInfo runs first, because applying a broker reloads the trade config that
        // initAccountTypes reads. authCodeMode was set in initViews and decides whether the
        // captcha row appears.
        initBrokerInfo();
        initAccountTypes();
        titleView.setText(R.string.ql_gp_trade_login);
        //获取存储账号
        String accHisatory = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(accHisatory)) {
            zjzhCode = accHisatory;
            //获取加密后的 资金账号
            accountEdit.setText( AccountCrypto.mask(accHisatory) );
            //设置 输入框 光标点
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }

        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // 获取本地保存的超时时间
        String timeOutMinute = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(timeOutMinute)) {
            progressMinuteView.setText(timeOutMinute + "分钟");
            app.ProgressTimeGP = timeOutMinute;
        } else {
            progressMinuteView.setText(app.ProgressTimeGP + "分钟");
        }
        // 服务器地址列表
        serverAddresses = app.spUtils.getStringList("addr_trade_gp");
        // 服务器选择列表中挑选IP
        String selectIp = app.spUtils.getString("select_addr_trade_gp");
        serverAddresses = filterAddresses(serverAddresses,selectIp);
    }

    @Override
    public void initViews() {
        rootView.findViewById( R.id.rl_title).setVisibility( View.GONE );
        authCodeMode = miniFile.getInt("LoginAuthCode", "authcode",0);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        backView = (TextView) rootView.findViewById(R.id.tv_back);
        brokerNameView = (TextView) rootView.findViewById(R.id.tv_qs);
        brokerIcon = (ImageView) rootView.findViewById( R.id.iv_qsicon );
        accountEdit = (EditText) rootView.findViewById(R.id.et_user);
        pwdEdit = (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeView = (TextView) rootView.findViewById(R.id.tv_type);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
        loginOnLayout = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        progressMinuteView = (TextView) rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        TextView tv_yyb = (TextView) rootView.findViewById(R.id.tv_yyb);
        yybLayout=  rootView.findViewById(R.id.rl_yyb_code);
        yybIcon = rootView.findViewById(R.id.iv_yyb2);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeIcon = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearButton = rootView.findViewById(R.id.tv_clear);
        // 存储
        localStorage=CacheStore.getInstance(getActivity());
        //获取存储的账号个数
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");

        authCheckButton = rootView.findViewById(R.id.bt_check);

        accountEdit.addTextChangedListener(accountTextWatcher);
        bindClickListeners();

    }

    /**
     * 修改密码 发送
     */
    private void sendModifyPwdRequest(String oldPwd, String newPwd, int modfiyPwdTag) {
        app.mTradegpNet.setHandler(netHandler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        bean.pwd = oldPwd;
        bean.newPwd = newPwd;
        bean.pwdType = modfiyPwdTag;
        app.mTradegpNet.modifyPassword(bean);
    }

    /**
     * 统计 key 在 text 中出现的次数
     */
    private int countOccurrences(String text, String key) {
        int count = 0, fromIndex = -2;
        while (fromIndex != -1) {
            if (fromIndex == -2) {
                fromIndex = -1;
            }
            fromIndex = text.indexOf(key, fromIndex + 1);
            if (fromIndex != -1) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100: {
                int status=msg.arg1;
                if(status==0)//连接交易接口服务器成功
                {
                    password = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    loginTrade(accountNo, password, accountType);
                }
                else if(status==1){//登录应答成功
                    dismissProgress();
                    // Copies what the login reply lacks (auth type, account type, password,
                    // command password) into the shared account info, which later requests read.
                    // The password is also saved under "ACCOUNT" plus the account number.
                    AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
                    basicInfo.safeType = authType;
                    basicInfo.accountType = accountType;

                    //登录完后，需要用
                    app.echoInfo = app.gpAccountInfo.mBasicInfo.echoInfo;

                    app.gpAccountInfo.mBasicInfo.PassWord = password;
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.spUtils.putString("ACCOUNT" + accountNo, password);
                    //是否首次登陆弹出框
                    app.spUtils.putBoolean("isRemindLastLoginInfor", true);

                    //账户提示信息
                    String accountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                    // Any account hint is shown first; the risk disclosure follows when it is
                    // confirmed, or at once when there is no hint.
                    if (!TextUtils.isEmpty(accountHint)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("dialog_content", accountHint);
                        bundle.putString("dialog_button", getString(R.string.ql_ok));
                        final RiskInfoDialog hintDialog = RiskInfoDialog.newInstance(bundle);
                        hintDialog.setListener(new RiskInfoDialog.ConfirmListener() {
                            @Override
                            public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                                hintDialog.dismiss();
                                showRiskDisclosure();
                            }
                        });
                        hintDialog.show(getFragmentManager(), "accounthint");
                    } else {
                        showRiskDisclosure();
                    }
                } else if (status == Packet.FN_MODIFY_PWD) {//修改口令成功
                    //修改口令之后，采用最新口令登录交易
                    showToast( "认证口令修改成功，请下次使用修改后的新认证口令登录交易" );
                    // The new command password takes effect, and the login then completes through
                    // performGpLogin.
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isGpLogin = true;

                    performGpLogin();
                    // 如果登录成功,则记录当前登录时间
                    recordLoginTime();

                    // 记住选择的营业部
                    persistBusinessCode();
                    getActivity().finish();
                } else if (status == Packet.FN_RISK_QUESTIONS) {
                    Logger.info(logTag, "handlerRecvMsg: 取试题信息成功");
                    TradeResponse responseQuestions = (TradeResponse) msg.obj;
                    int indexQuestion = 0;
                    // Cleared first so a repeated questionnaire does not duplicate questions. Each
                    // title becomes "number、title".
                    riskQuestions.clear();
                    while (indexQuestion < responseQuestions.getRowCount()) {
                        responseQuestions.moveTo(indexQuestion);
                        int num = responseQuestions.getInt(Packet.F_QUEST_NO);
                        String title = responseQuestions.getString(Packet.F_QUEST_TITLE);
                        RiskCheckData questItem = new RiskCheckData();
                        questItem.questNo = num;
                        questItem.title = num + "、" + title;
                        riskQuestions.add(questItem);
                        indexQuestion++;
                    }
                    requestRiskAnswers(protocolIndex);
                } else if (status == Packet.FN_RISK_ANSWERS) {
                    Logger.info(logTag, "handlerRecvMsg: 取取答案信息成功");
                    TradeResponse responseAnswer = (TradeResponse) msg.obj;
                    int indexAnswer = 0;
                    while (indexAnswer < responseAnswer.getRowCount()) {
                        responseAnswer.moveTo(indexAnswer);
                        String answer = responseAnswer.getString(Packet.F_ANSWER);
                        // Answers go to the question with the same number; answers with no
                        // matching question are dropped.
                        RiskCheckData question = RiskCheckData.getDataFromQuestNo(responseAnswer.getInt(Packet.F_QUEST_NO), riskQuestions);
                        if (question != null) question.chooseItem.add(answer);
                        indexAnswer++;
                    }
                    requestRiskPaper(protocolIndex);
                } else if (status == Packet.FN_RISK_PAPER) {
                    Logger.info(logTag, "handlerRecvMsg: 取试卷信息成功");
                    TradeResponse paper = (TradeResponse) msg.obj;
                    String paperTitle = paper.getString(Packet.F_PAPER_TITLE);
                    try {
                        // Hands the paper title, protocol index, source marker 2 (login page) and
                        // the question list to RiskCheckActivity.
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        //来源于登录页面
                        bundle.putInt("from_where",2);
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 205:
                dismissProgress();
                //判断是否连接上
                if (DeviceUtils.isNetworkConnected(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String error=(String)msg.obj;
                    // When the ini broker code is 34 and the error reports a machine binding, the
                    // login is resent with auth type 1. Progress stays up, and it returns before
                    // the captcha refresh.
                    if (app.getMIniFile().getInt("login", "qsdm", 0 ) == 34
                            && error.contains("您的账户已做过机器绑定")) {
                        // 账户已做过机器绑定时，改用认证方式1重新登录
                        Logger.info("您的账户已做过机器绑定");
                        authType = 1;
                        this.loginTrade(accountNo, password, accountType);
                        return;
                    }
                    dismissProgress();
                    if(error.contains("连接交易服务器失败")){
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // A plain error message is skipped while a connection-error dialog is already
                    // showing.
                    if (null == errorDialog || !errorDialog.isShowing()) {
                        showMessage((String)msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 107:
                app.isGpLogin = false;

                dismissProgress();
                //连接服务器失败
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if(msg.obj instanceof String)
                    showToast((String)msg.obj);

                refreshAuthCode();
                break;
        }
    }

    /**
     * Last step of the risk flow; its FN_RISK_PAPER reply opens the questionnaire screen.
     */
    private void requestRiskPaper(final String protocolIndex) {
        app.mTradegpNet.setHandler(netHandler);
        final SdxInfo sdx = new SdxInfo();
        sdx.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdx.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdx.ProtocalIndex = protocolIndex;
        app.mTradegpNet.queryRiskPaper(sdx);
    }

    /**
     * Preselects the option whose code equals authType; if several match, the last one is
     * preselected. The dialog's code argument is the option's position, used to look up the real
     * code, which is saved and applied. Code 0 switches to the captcha and makes a new one; any
     * other code clears the field for a hidden numeric entry.
     */
    private void showAuthTypePicker(final SparseArray<OptionItem> types) {
        String[] arrs = new String[types.size()];
        int selectValue = 0;
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).code == authType) {
                selectValue = i;
            }
            arrs[i] = types.get(i).label;
        }
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(arrs, selectValue, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String label, int code) {
                app.spUtils.putInt("auth_code_gp", types.get(code).code);
                authType = types.get(code).code;
                if (types.get(code).code == 0) {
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
                authCheckButton.setText(label);
            }
        });
        dialog.show();
    }

    /**
     * 展示错误信息
     */
    private void showErrorDialog(String error) {
        // Nothing is shown while the server chooser is open. An open error dialog is replaced, and
        // OK opens the server chooser. Any exception while showing is logged and dropped.
        if (addressDialogOpen) return;
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }

            errorDialog = new DialogUtils(context, error, "提示", null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showTradeServerChooser();
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            Logger.info(logTag + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Same position-to-code lookup as the auth picker. The choice is saved under account_type_gp
     * and updates the type label, using the same code-7 rule as initAccountTypes.
     */
    private void showAccountTypePicker(final SparseArray<OptionItem> types) {
        String[] arrs = new String[types.size()];
        int selectValue = 0;
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).code == accountType) {selectValue = i;}
            arrs[i] = types.get(i).label;
        }
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(arrs, selectValue, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String label, int code) {
                app.spUtils.putInt("account_type_gp", types.get(code).code);
                accountType = types.get(code).code;
                //选择类型联动
                if (types.get(code).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * 放到异步线程去处理
     *
     * @param account  账号
     * @param tradePwd 交易密码
     * @param type     账户类型
     */
    public void loginTrade(final String account, final String tradePwd, int type) {
        loginMac = DeviceUtils.getMacAddress(getActivity());
        loginSafePwd = authCodeEdit.getText().toString().trim();
        AsyncRunner.execute(new AsyncRunner.TaskCallback() {
            @Override
            public void run() {
                sendTradeLogin(account, tradePwd, type, DeviceUtils.getIpAddress());
            }
        });
    }

    /**
     * Fills the login request from the arguments, the device identifiers kept on app and the
     * chosen branch code. The OS field is "MODEL,RELEASE". The typed security code is only sent
     * when authType is 4; otherwise an empty value goes with the auth type. The request is saved
     * as JSON under gplogin_info after it is sent.
     */
    private void sendTradeLogin(String account, String tradePwd, int type, String ip) {
        app.mTradegpNet.setHandler(netHandler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = type;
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
        bean.code_yyb = app.yybCode;// 营业部代码
        bean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        if(authType==4){
            bean.safeType = authType;
            bean.safePwd= loginSafePwd;
        }
        else{
            bean.safeType = authType;
            bean.safePwd="";
        }
        bean.fileVersion = app.fileVersion;
        app.mTradegpNet.login(bean, 5);
        String jsonString = new Gson().toJson(bean);
        app.spUtils.putString("gplogin_info", jsonString);
    }

    /**
     * 应用券商信息
     */
    private void applyBrokerInfo(BrokersInfo brokersInfo) {
        brokerNameView.setText(brokersInfo.qsName);
        app.mBrokersInfo = brokersInfo;
        String name = "appicon_" + brokersInfo.qsdm;
        int input = getResources().getIdentifier(name, "mipmap", context.getPackageName()); //图片名字, 图片所在的文件夹, 当前项目包名
        Logger.verbose(logTag, "imgId:" + input);
        if (input == 0) {
            input = R.mipmap.login_icon;
        }
        brokerIcon.setImageResource( input );
        // A set, so an address found in both the saved list and brokers.cfg is kept once; the
        // order is not kept.
        HashSet<String> hashSet = new HashSet<String>();
        // 1.先查本地保存的地址列表
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.verbose(logTag, "serverAddrList=" + serverAddrList);

            // The count of '|' characters bounds how many addrN keys are tried, and the loop stops
            // at the first key with no value. Entries kept contain the broker name and not "期权",
            // and only the text before the first '|' is stored.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String item = "addr" + i;
                String addr = StringUtils.getValue(serverAddrList, item, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                if (addr.contains(brokersInfo.qsName) && !addr.contains("期权")) {
                    Logger.verbose(logTag, "serveraddr:" + addr);
                    hashSet.add(addr.split("\\|")[0]);
                }
            }
        }
        // 2.再查配置文件中的地址
        IniFile iniFile = new IniFile();
        String trade_Broker=iniFile.readFile(context, "brokers.cfg" );
        iniFile.load(trade_Broker);
        String addrList = iniFile.getString( "addr_list", "add", "" );

        Logger.verbose(logTag, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String item = "addr" + i;
            String addr = StringUtils.getValue(addrList, item, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(brokersInfo.qsName) && !addr.contains("期权")) {

                Logger.verbose(logTag, "localaddr:" + addr);
                hashSet.add(addr.split("\\|")[0]);
            }
        }

        List<String> addrList1 = new ArrayList<String>();
        addrList1.addAll(hashSet);
        for (String s : addrList1) {
            Logger.verbose(logTag, "Final addr--->" + s);
        }
        // 将券商地址保存
        app.spUtils.putList(addrList1,"addr_trade_gp");
        serverAddresses = addrList1;

        Logger.verbose(logTag, "读取配置文件:trade_server" + brokersInfo.qsdm + ".ini");
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        initAccountTypes();
    }

    /**
     * 取第一个包含过滤条件的地址，没有则返回原列表
     * @param addresses 原始地址列表
     * @param condition 过滤条件
     */
    private List<String> filterAddresses(List<String> addresses, String condition) {
        List<String> filteredAddresses = new ArrayList<>();
        if (!TextUtils.isEmpty(condition)) {
            for (String address : addresses) {
                if (address.contains(condition)) {
                    filteredAddresses.add(address);
                    break;
                }
            }
        }
        if (filteredAddresses.size() == 0) {
            return addresses;
        }
        return filteredAddresses;
    }

    /**
     * Rows come from the static yybNames. A null entry shows empty text, and any other entry shows
     * only the name before the first comma. Recycled rows reuse their holder through the view tag.
     */
    private class YybAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return yybNames == null ? 0 : yybNames.length;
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
            YybViewHolder yybViewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                yybViewHolder = new YybViewHolder();
                yybViewHolder.label = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(yybViewHolder);
            } else {
                yybViewHolder = (YybViewHolder) convertView.getTag();
            }
            if (yybNames[position] == null) {
                yybViewHolder.label.setText("");
                return convertView;
            }
            String[] yybs = yybNames[position].split(",");
            yybViewHolder.label.setText("" + yybs[0]);
            return convertView;
        }

        public final class YybViewHolder {
            public TextView label;
        }
    }
}
