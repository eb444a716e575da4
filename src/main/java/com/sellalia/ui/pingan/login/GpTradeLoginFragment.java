/*
 * Runs the stock-trading login screen: it reads the broker, account-type, safety-type and branch
 * lists from config files, restores the saved account, checks the typed input and a local captcha,
 * and then connects to the trade server. connectTradeServer gives app.mTradegpNet the fragment's
 * netHandler and either connects or sends a version packet, and handleMessage reacts to the
 * numbered replies. A connection reply with arg1 0 sends the login request on a background thread.
 * A login reply with arg1 1 stores the credentials in app.gpAccountInfo and, after an optional
 * command-password change, saves the account list and closes the activity. State is shared through
 * the app singleton (network client, device identifiers, branch code, saved-account counter) and
 * its spUtils preferences.
 */
package com.sellalia.ui.pingan.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.text.Editable;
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

import net.alvotec.Packet;
import net.alvotec.TradeNetClient;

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
import com.sellalia.login.LoginEvent;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GpTradeLoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String LOG_TAG = GpTradeLoginFragment.class.getSimpleName();
    private ImageView brokerIcon;
    private RelativeLayout yybLayout;
    private Spinner yybSpinner;
    private RelativeLayout authCodeLayout;
    private LinearLayout accountLayout;
    private TextView clearButton;
    public CacheStore accountStore;
    private Button authCheckButton;//新版登录框选项按钮
    /**
     * Captcha switch read from the "LoginAuthCode" ini entry in initViews; only the value 1 shows
     * the captcha row and makes checkAuthCode compare input.
     */
    private int authCodeMode = -1;
    private String authCode;
    private String commandPwd;
    private int safeType;
    private String loginMac;
    private String loginSafePwd;
    private String accountPwd;
    private String accountInput;
    private QlMobileApp app;
    private DialogUtils dialog;
    private ImageView userIcon;


    private ImageView authCodeImage;
    private EditText authCodeInput;
    ProgressPopup timePopup;
    protected IniFile zhongtaiCfg;

    /**
     * True while the server picker opened by showAddressDialog is open, so showConnectFailDialog
     * does not stack a failure dialog on top of it; cleared when an address is picked or a
     * connection starts.
     */
    private boolean addressDialogShowing;
    /**
     * Server addresses handed to connectTradeServer, rebuilt by filterAddresses in initData and
     * again in onEvent after a broker change.
     */
    private List<String> addrList;

    private TextView titleView;
    private TextView backView;
    private EditText userInput;
    private EditText pwdInput;
    private TextView typeView;
    private Button loginButton;
    private TextView progressTimeView;
    private ImageView yybArrow;
    /**
     * Account value as loaded or returned by AccountManageActivity; the field shows only
     * AccountCrypto.mask of it, and onClick passes this value to AccountCrypto.unmask to recover
     * the real account.
     */
    private String savedAccount;
    public Gson gson = new Gson();
    private YybAdapter yybAdapter = null;
    /**
     * 1 when the trade config asks for a branch to be chosen, otherwise -1; saveYybCode only
     * persists the branch index in mode 1.
     */
    private int yybMode = -1;
    private String selectedDep = "";
    private int selectedDepIndex = -1;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    private IniFile tradeCfg = null;
    /**
     * Position-keyed lists filled by initTypes; positions 0..n-1 follow the order of the config
     * entries, which the picker dialogs rely on when they index by position.
     */
    private SparseArray<TypeItem> accountTypes = new SparseArray<>();
    private SparseArray<TypeItem> safeTypes = new SparseArray<>();
    private int accountType;

    /**
     * Shows the clear button only while the account field holds text, so an empty field never
     * offers it.
     */
    TextWatcher accountTextWatcher = new TextWatcher() {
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

    /**
     * Opens the broker picker; the chosen broker comes back through the BrokersEvent handled in
     * onEvent.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account)
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
        }
    };

    private TextView qsNameView;

    /**
     * Static branch entries stored as "name,code", shared by the spinner listener and YybAdapter;
     * slots whose config value was empty stay null.
     */
    private static String[] depItems = null;

    // Reads the account types and safe types from the trade config
    private void initTypes() {
        // The config is fetched lazily here, but applyBrokers replaces it after a broker change so
        // the lists come from that broker's file.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accountTypeCfg = tradeCfg.getString("login", "\u5e10\u53f7\u7c7b\u578b", "");
        String safeTypeCfg = tradeCfg.getString("login", "\u5b89\u5168\u65b9\u5f0f", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");
        // Entries are separated by '|' and their fields by ','; for account types field 1 becomes
        // the name and field 2 the code. For "A,7,x|B,0,x" the list becomes {0: A/7, 1: B/0}.
        // split always yields at least one element, so position 0 exists even for an empty config
        // value.
        String[] accountTypeItems = accountTypeCfg.split("\\|");
        int length = accountTypeItems.length;
        int safeIndex = 0;
        accountTypes.clear();
        if (length > 0) {
            for (int i = 0; i < accountTypeItems.length; i++) {
                TypeItem item = new TypeItem();
                item.name = StringUtils.getField(accountTypeItems[i], 1, ',');
                item.code = StringUtils.getIntField(accountTypeItems[i], 2, ',');
                StringUtils.getIntField(accountTypeItems[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        // -1 means no type was ever chosen, in which case the first configured code is used.
        int savedType = app.spUtils.getInt("account_type_gp", -1);
        if (savedType == -1) {
            savedType = accountTypes.get(0).code;
        }
        // Code 7 selects one label text and every other code the second one; showAccountTypeDialog
        // applies the same rule on a change.
        if (savedType == 7) {
            typeView.setText("\u8d26\u6237\u7c7b\u578b(\u5ba2\u6237\u53f7)");
        } else {
            typeView.setText("\u8d26\u6237\u7c7b\u578b(\u8d44\u91d1\u5e10\u53f7)");
        }
        accountType = savedType;
        // Safe types use field 1 as the name and field 3 as the code, unlike account types, which
        // take the code from field 2.
        String[] safeTypeItems = safeTypeCfg.split("\\|");
        safeTypes.clear();
        if (accountTypeItems.length > 0) {
            for (; safeIndex < safeTypeItems.length; safeIndex++) {
                TypeItem item = new TypeItem();
                item.name = StringUtils.getField(safeTypeItems[safeIndex], 1, ',');
                item.code = StringUtils.getIntField(safeTypeItems[safeIndex], 3, ',');
                StringUtils.getIntField(safeTypeItems[safeIndex], 2, ',');
                safeTypes.put(safeIndex, item);
            }
        }
        // initSafeType needs safeTypes filled and initYyb needs tradeCfg loaded, so both run after
        // the parsing above.
        initSafeType();
        initYyb();
    }

    // Replaces a stored entry of the current account with a fresh one
    private void updateSavedAccounts() {
        // Slots 0..COUNTGP are scanned and only the first entry whose accName equals the account
        // is removed; slots are never renumbered, so the re-added entry takes the next higher slot
        // number.
        for (int i = 0; i < this.app.COUNTGP + 1; i++) {
            if (AccountStore.load(gson, accountStore, "GP_Account" + i) != null
                    && TextUtils.equals(AccountStore.load(gson, accountStore, "GP_Account" + i).accName, accountInput)) {
                AccountStore.remove(accountStore, "GP_Account" + i);
                break;
            }
        }
        addAccount();
        // The counter is persisted after addAccount has raised it, and initViews reads it back
        // into app.COUNTGP.
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * Sets up the safety-code row from the saved choice or, failing that, the first configured
     * type. Code 0 means a captcha: numeric input (type 2) with the captcha image visible. Any
     * other code uses a numeric password field (type 18 = number class plus password variation)
     * with the image hidden. With only one type its own code decides, and for code 0 the picker
     * button is hidden because there is nothing to pick. When several types exist and the saved
     * code matches none, the button keeps its previous text.
     */
    private void initSafeType() {
        if (safeTypes.size() > 0) {
            int savedSafeType = app.spUtils.getInt("auth_code_gp", -1);
            if (savedSafeType == -1) {
                savedSafeType = safeTypes.get(0).code;
            }
            if (safeTypes.size() != 1) {
                for (int i = 0; i < safeTypes.size(); i++) {
                    if (safeTypes.get(i).code == savedSafeType) {
                        authCheckButton.setText(safeTypes.get(i).name);
                        break;
                    }
                }
                if (savedSafeType == 0) {
                    authCodeInput.setInputType(2);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(18);
                    authCodeInput.setHint("\u8bf7\u8f93\u5165\u53e3\u4ee4\u9a8c\u8bc1\u7801");
                    authCodeInput.setText("");
                }
            } else if (safeTypes.get(0).code == 0) {
                authCodeInput.setInputType(2);
                authCheckButton.setVisibility(View.GONE);
                authCodeImage.setVisibility(View.VISIBLE);
                authCodeInput.setHint("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801");
            } else {
                authCodeImage.setVisibility(View.GONE);
                authCheckButton.setVisibility(View.VISIBLE);
                authCodeInput.setInputType(18);
                authCodeInput.setHint("\u8bf7\u53e3\u4ee4\u9a8c\u8bc1\u7801");
                authCodeInput.setText("");
                authCheckButton.setText(safeTypes.get(0).name);
            }
            // safeType decides later whether checkAuthCode compares input and whether doLogin
            // sends a safety password.
            safeType = savedSafeType;
        }
    }

    /**
     * Stores the spinner position, not the branch code; getSavedYybIndex reads it back on the next
     * visit.
     */
    private void saveYybCode() {
        if (yybMode == 1) {
            app.spUtils.putInt("Busines_Code", selectedDepIndex);
        }
    }

    /**
     * Bumps the counter before saving, so with COUNTGP at 3 the account goes to "GP_Account4"; the
     * holder codes come from app.gpAccountInfo, which must already be filled by the login reply.
     */
    private void addAccount() {
        app.COUNTGP++;
        Account account = new Account();
        account.accName = accountInput;
        account.accPwd = accountPwd;
        for (AccountInfo.StockHolderInfo info : app.gpAccountInfo.gdzhList) {
            Shares shares = new Shares();
            shares.shaName = info.gdzh;
            account.lst.add(shares);
        }
        AccountStore.save(account, gson, accountStore, "GP_Account" + app.COUNTGP);
    }

    /**
     * Keeps the login moment as "yyyy-MM-dd HH:mm:ss" text under "login_time_gp".
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        Logger.error("\u5f53\u524d\u65f6\u95f4\uff1a" + time);
        app.spUtils.putString("login_time_gp", "" + time);
    }

    /**
     * Branch selection is shown only when the trade config flag equals "yes"; any other or missing
     * value hides the row.
     */
    private void initYyb() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        if (TextUtils.equals(tradeCfg.getString("login", "\u662f\u5426\u9700\u8981\u8bbe\u7f6e\u8425\u4e1a\u90e8", "no"), "yes")) {
            yybMode = 1;
        } else {
            yybMode = -1;
        }
        if (yybMode == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            zhongtaiCfg = app.getTradZtMIniFile();
            // Reads "DepAccount" entries named dep1..depN; each keeps field 1 as the name and
            // field 3 as the code, so a value "Main,x,12" is stored as "Main,12".
            int count = zhongtaiCfg.getInt("trade_zhongtai", "DepAccount", 0);
            depItems = new String[count];
            for (int i = 0; i < count; i++) {
                String key = "dep" + (i + 1);
                String value = zhongtaiCfg.getString("trade_zhongtai", key, "");
                if (value.length() > 0) {
                    String name = StringUtils.getField(value, 1, ',');
                    int code = StringUtils.getIntField(value, 3, ',');
                    depItems[i] = name + "," + code;
                }
            }
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Empty config slots are left null and ignored, so the previous selection and
                    // app.yybCode stay in place.
                    if (depItems[position] == null) {
                        return;
                    }
                    selectedDep = depItems[position];
                    selectedDepIndex = position;
                    // The part after the comma is the code that doLogin sends as code_yyb.
                    app.yybCode = selectedDep.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            yybSpinner.setSelection(getSavedYybIndex());
            return;
        }
        yybLayout.setVisibility(View.GONE);
    }

    /**
     * Lists the saved trade addresses and marks the one the app is currently connected to; that
     * entry is also preselected. Nothing is shown when no address is saved, so the flag stays
     * false.
     */
    private void showAddressDialog() {
        List savedAddrs = app.spUtils.getStringList("addr_trade_gp");
        String gpAddress = app.mConnectAddress.gpAddress;
        if (savedAddrs != null && savedAddrs.size() >= 1) {
            List<String> names = new ArrayList<>();
            int selected = 0;
            int index = 0;
            for (String addr : (List<String>) savedAddrs) {
                String name = addr;
                if (TextUtils.equals(addr, gpAddress)) {
                    name = name + " (\u5f53\u524d\u8fde\u63a5\u670d\u52a1\u5668)";
                    selected = index;
                }
                names.add(name);
                index++;
            }
            addressDialogShowing = true;
            AddressPickerDialog pickerDialog = new AddressPickerDialog(context);
            pickerDialog.setTitle("\u9009\u62e9\u4ea4\u6613\u670d\u52a1\u5668");
            pickerDialog.setItems(names, selected, new AddressPickerDialog.AddressPickListener() {
                @Override
                public void onPick(String name, int position) {
                    // Only the picked address is passed on, so connectTradeServer tries exactly
                    // that server.
                    List list = new ArrayList<>();
                    list.add(savedAddrs.get(position));
                    Logger.info("address==\u9009\u62e9==>" + list.get(0));
                    GpTradeLoginFragment.this.connectTradeServer(list);
                    GpTradeLoginFragment.this.addressDialogShowing = false;
                }
            });
            pickerDialog.show();
        }
    }

    /**
     * The dialog's custom view holds the old, new and confirm fields read by modfiyPwd when the
     * user confirms.
     */
    private void showModifyCommandPwdDialog() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        OptionDialog optionDialog = new OptionDialog(getActivity());
        optionDialog.setTitle("\u4fee\u6539\u53e3\u4ee4");
        optionDialog.setCustomView(contentView, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String text, int position) {
                GpTradeLoginFragment.this.modfiyPwd(contentView);
            }
        });
        optionDialog.show();
    }

    /**
     * Runs the saving steps before finishing the activity so the account, event, login time and
     * branch index are all recorded first.
     */
    private void onLoginSuccess() {
        app.spUtils.putString("account_gp", accountInput);
        updateSavedAccounts();
        // Informs other subscribers through EventBus that the stock trade login has completed.
        EventBus.getDefault().post(new LoginEvent(2, 3));
        saveLoginTime();
        saveYybCode();
        getActivity().finish();
    }

    /**
     * Passes when the safety type is not a captcha or the captcha row is disabled; otherwise the
     * trimmed input must equal the last generated code exactly. A wrong entry draws a new code, so
     * the same guess cannot be reused.
     */
    private boolean checkAuthCode() {
        if (safeType != 0) {
            return true;
        }
        String input = authCodeInput.getText().toString().trim();
        if (authCodeMode != 1) {
            return true;
        }
        if (input.length() < 1) {
            showMessage("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801!");
            return false;
        }
        if (!authCode.equals(input)) {
            showMessage("\u9a8c\u8bc1\u7801\u4e0d\u6b63\u786e!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    /**
     * Draws a new 4-character code as the captcha image; debug builds with a captcha safety type
     * prefill the field, while release builds clear it.
     */
    private void refreshAuthCode() {
        authCode = captchaGenerator.createCode(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createDrawable(authCode));
        captchaGenerator.createDrawable(authCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeInput.setText(authCode);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * Gives the spinner position saved by saveYybCode for the "Busines_Code" key.
     */
    private int getSavedYybIndex() {
        return !TextUtils.isEmpty("" + app.spUtils.getInt("Busines_Code")) ? app.spUtils.getInt("Busines_Code") : 0;
    }

    /**
     * All three fields must be non-empty after trimming and the new and confirm values must match,
     * or a toast is shown and nothing is sent. The new value is kept in commandPwd so the
     * FN_MODIFY_PWD reply can store it in the account info.
     */
    public void modfiyPwd(View view) {
        EditText pwdText = (EditText) view.findViewById(R.id.et_pwd);
        EditText newPwdText = (EditText) view.findViewById(R.id.et_newPwd);
        EditText confirmPwdText = (EditText) view.findViewById(R.id.et_confirmPwd);
        String pwd = pwdText.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("\u8bf7\u8f93\u5165\u539f\u5bc6\u7801");
            return;
        }
        String newPwd = newPwdText.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("\u8bf7\u8f93\u5165\u65b0\u5bc6\u7801");
            return;
        }
        String confirmPwd = confirmPwdText.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("\u8bf7\u8f93\u5165\u786e\u8ba4\u5bc6\u7801");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("\u65b0\u5bc6\u7801\u4e0e\u786e\u8ba4\u5bc6\u7801\u4e0d\u4e00\u81f4,\u8bf7\u91cd\u65b0\u8f93\u5165");
            return;
        }
        commandPwd = newPwd;
        modifyPassword(pwd, newPwd, 4);
    }

    /**
     * Request 1 is the phone verification started in getLayoutId; a result of 0 (the cancel code)
     * closes the login screen. An account picked in AccountManageActivity refills the account
     * field.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        getActivity();
        if (requestCode == 1 && resultCode == 0) {
            getActivity().finish();
        } else if (resultCode == AccountManageActivity.RESULT_ACCOUNT) {
            savedAccount = intent.getStringExtra("account_gp_zjzh");
            userInput.setText(AccountCrypto.mask(intent.getStringExtra("account_gp_zjzh")));
            // Puts the cursor after the last character of the restored text.
            userInput.setSelection(userInput.getText().toString().trim().length());
        }
    }

    /**
     * Login runs its checks in order: network, account, password, then captcha. Only after they
     * all pass are the phone identifiers read and the connection started. Without the phone-state
     * permission, fixed error markers stand in for the identifiers and the permission is requested
     * with code 122; onRequestPermissionsResult then starts the connection.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_login_trade) {
            String input = userInput.getText().toString().trim();
            accountPwd = pwdInput.getText().toString().trim();
            if (!DeviceUtils.isNetworkConnected(context)) {
                showMessage("\u8bf7\u68c0\u67e5\u7f51\u7edc\u662f\u5426\u8fde\u63a5!");
                return;
            }
            if (TextUtils.isEmpty(input)) {
                showToast("\u8f93\u5165\u8d26\u6237\u4e0d\u80fd\u4e3a\u7a7a\uff01");
                return;
            }
            // unmask receives both the shown text and savedAccount, so a masked field can still
            // produce the full account.
            accountInput = AccountCrypto.unmask(input, savedAccount);
            if (TextUtils.isEmpty(accountPwd)) {
                showToast("\u8f93\u5165\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a\uff01");
                return;
            }
            if (!checkAuthCode()) {
                return;
            }
            if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_PHONE_STATE") != 0) {
                Logger.info(LOG_TAG, "READ_PHONE_STATE Permission Denied");
                app.IMEI = "ERR9401";
                app.IMSI = "ERR9401";
                app.ICCID = "ERR9401";
                app.LINENUMBER = "ERR9401";
                ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.READ_PHONE_STATE"}, 122);
            } else {
                Logger.info(LOG_TAG, "READ_PHONE_STATE Permission \u5df2\u6388\u6743");
                app.IMEI = DeviceUtils.getImei(getActivity());
                app.IMSI = DeviceUtils.getImsi(getActivity());
                app.ICCID = DeviceUtils.getIccid(getActivity());
                app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
                connectTradeServer(addrList);
            }
        } else if (id == R.id.layout_logingp_on) {
            // Gravity 81 is BOTTOM | CENTER_HORIZONTAL, so the minute picker opens at the bottom
            // of the screen above the account layout.
            timePopup = new ProgressPopup(getActivity(), 1);
            timePopup.setAnimationStyle(R.style.PopupAnimation);
            if (timePopup.isShowing()) {
                timePopup.dismiss();
            } else {
                timePopup.showAtLocation(accountLayout, 81, 0, 10);
                timePopup.isShowing();
                timePopup.setMinuteSelectListener(new ProgressPopup.MinuteSelectListener() {
                    @Override
                    public void onMinuteSelected(String minutes) {
                        progressTimeView.setText(minutes + "\u5206\u949f");
                        // The chosen minutes are stored in preferences and on the app; initData
                        // reads them back on the next visit.
                        app.spUtils.putString("ProgressTimeGP_progress", minutes);
                        app.ProgressTimeGP = minutes;
                    }
                });
            }
        } else if (id == R.id.iv_yyb2) {
            yybSpinner.performClick();
        } else if (id == R.id.iv_user) {
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            // Request code 2; the chosen account returns in onActivityResult as RESULT_ACCOUNT.
            startActivityForResult(intent, 2);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            // With one type or none there is nothing to pick, so no dialog is shown.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {
            if (safeTypes.size() <= 1) {
                return;
            }
            showSafeTypeDialog(safeTypes);
        } else if (id == R.id.tv_clear) {
            userInput.setText("");
        }
    }

    /**
     * Delivered on the main thread, so the views can be updated directly. applyBrokers rewrites
     * the "addr_trade_gp" list, so addrList must be filtered after it and not before.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokers = event.getBrokers();
        if (brokers == null) {
            return;
        }
        applyBrokers(brokers);
        addrList = filterAddresses(app.spUtils.getStringList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));
        // Broker code and name are saved so initBrokers can restore this broker next time.
        app.spUtils.putInt("brokers_code", brokers.qsdm);
        app.spUtils.putString("brokers_name", brokers.qsName);
    }

    /**
     * Only request 122 from onClick is handled. Both outcomes connect to the server: a grant reads
     * the real identifiers, and a denial records a different error marker than the one set before
     * the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 122) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == 0) {
            app.IMEI = DeviceUtils.getImei(getActivity());
            app.IMSI = DeviceUtils.getImsi(getActivity());
            app.ICCID = DeviceUtils.getIccid(getActivity());
            app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
            connectTradeServer(addrList);
        } else {
            app.IMEI = "ERR9402";
            app.IMSI = "ERR9402";
            app.ICCID = "ERR9402";
            app.LINENUMBER = "ERR9402";
            connectTradeServer(addrList);
        }
    }

    /**
     * Besides the layout id, this binds app and miniFile, which initViews and initBrokers read
     * later. When the SMS switch in the ini is 1 and no phone is stored, phone verification starts
     * with request code 1.
     */
    @Override
    public int getLayoutId() {
        miniFile = (app = super.app).getMIniFile();
        if (miniFile.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(app.spUtils.getString("phone"))) {
            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }
        return R.layout.ql_activity_login_gp;
    }

    /**
     * initBrokers runs before initTypes so a restored broker's config is loaded first; the views
     * must already be bound by initViews.
     */
    @Override
    public void initData() {
        initBrokers();
        initTypes();
        titleView.setText(R.string.ql_gp_trade_login);
        String saved = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(saved)) {
            savedAccount = saved;
            userInput.setText(AccountCrypto.mask(saved));
            userInput.setSelection(userInput.getText().toString().trim().length());
        }
        // The captcha row and its first code appear only when authCodeMode is 1.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        String progressTime = app.spUtils.getString("ProgressTimeGP_progress");
        // A saved minute choice wins; otherwise the app's current ProgressTimeGP value is shown.
        if (!TextUtils.isEmpty(progressTime)) {
            progressTimeView.setText(progressTime + "\u5206\u949f");
            app.ProgressTimeGP = progressTime;
        } else {
            progressTimeView.setText(app.ProgressTimeGP + "\u5206\u949f");
        }
        // The saved address list is narrowed to the one the user last selected, if it is still
        // present.
        addrList = filterAddresses(app.spUtils.getStringList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));
    }

    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // authCodeMode must be read here, before initData checks it.
        authCodeMode = miniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        backView = (TextView) rootView.findViewById(R.id.tv_back);
        qsNameView = (TextView) rootView.findViewById(R.id.tv_qs);
        brokerIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        userInput = (EditText) rootView.findViewById(R.id.et_user);
        pwdInput = (EditText) rootView.findViewById(R.id.et_pwd);
        typeView = (TextView) rootView.findViewById(R.id.tv_type);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
        accountLayout = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        progressTimeView = (TextView) rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        TextView yybLabel = (TextView) rootView.findViewById(R.id.tv_yyb);
        yybLayout = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);
        yybArrow = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        userIcon = (ImageView) rootView.findViewById(R.id.iv_user);
        authCodeInput = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeImage = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        clearButton = (TextView) rootView.findViewById(R.id.tv_clear);
        accountStore = CacheStore.getInstance(getActivity());
        // The saved-account counter is loaded before any login can call addAccount.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        authCheckButton = (Button) rootView.findViewById(R.id.bt_check);
        userInput.addTextChangedListener(accountTextWatcher);
        initListeners();
    }

    /**
     * Acts only when the ini broker code is 0, meaning the broker is chosen inside the app. A
     * stored broker code of 0 means none has been chosen, so a prompt is shown instead. The broker
     * row stays clickable only while no broker is set or no trade login exists.
     */
    public void initBrokers() {
        if (miniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            applyBrokers(app.mBrokersInfo);
        } else {
            qsNameView.setText("\u8bf7\u9009\u62e9\u5238\u5546");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    protected void initListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        accountLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybArrow.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * list may be the full saved list or a single picked address. The handler is attached before
     * connecting so the replies reach this fragment. An already connected client gets a version
     * packet, and a fresh one connects. A null client means no address was available, so the
     * progress is closed at once.
     */
    private void connectTradeServer(List<String> list) {
        addressDialogShowing = false;
        showProgress("\u767b\u5f55\u4e2d\uff0c\u8bf7\u7a0d\u4faf...");
        app.initGpTradeNet(list);
        TradeNetClient tradeNet = app.mTradegpNet;
        if (tradeNet == null) {
            showToast("\u65e0\u80a1\u7968\u4ea4\u6613\u8fde\u63a5\u5730\u5740");
            dismissProgress();
            return;
        }
        tradeNet.setHandler(netHandler);
        Logger.info(LOG_TAG, "\u662f\u5426\u65ad\u5f00\u8fde\u63a5\uff1a" + app.mTradegpNet.isConnected());
        if (!app.mTradegpNet.isConnected()) {
            app.mTradegpNet.connect();
        } else {
            app.mTradegpNet.sendVersion(Packet.VERSION, 5);
        }
    }

    /**
     * Skipped while the server picker is open. An older dialog is closed and replaced, so only one
     * failure dialog exists at a time. Confirming opens the server picker, and any exception while
     * building or showing the dialog is only logged.
     */
    private void showConnectFailDialog(String message) {
        if (addressDialogShowing) {
            return;
        }
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(context, message, "\u63d0\u793a", null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    GpTradeLoginFragment.this.dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    GpTradeLoginFragment.this.showAddressDialog();
                    GpTradeLoginFragment.this.dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            Logger.error(LOG_TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Sends the change for the account in app.gpAccountInfo, using the trade password that
     * handleMessage stored there after login; pwdType 4 is the value modfiyPwd passes.
     */
    private void modifyPassword(String pwd, String newPwd, int pwdType) {
        app.mTradegpNet.setHandler(netHandler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        AccountInfo.BasicInfo mBasicInfo = app.gpAccountInfo.mBasicInfo;
        bean.zjzh = mBasicInfo.ZJZH;
        bean.tradePwd = mBasicInfo.PassWord;
        bean.pwd = pwd;
        bean.newPwd = newPwd;
        bean.pwdType = pwdType;
        app.mTradegpNet.modifyPassword(bean);
    }

    // Counts the occurrences of target in text
    private int countOccurrences(String text, String target) {
        // -2 marks the first pass and makes the search start at 0; later searches start one past
        // the last hit. For "a|b|" and "|" the hits are at 1 and 3, so the result is 2.
        int index = -2;
        int count = 0;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index++;
            index = text.indexOf(target, index);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Reacts to reply codes: 100 carries progress steps in arg1, 102 carries an error text, 107 a
     * dropped login, and 205 a connection failure.
     */
    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 100: {
                int arg1 = message.arg1;
                if (arg1 == 0) {
                    // arg1 0 comes after the connection or version exchange; the fields are read
                    // again so the request uses the current input.
                    accountPwd = pwdInput.getText().toString().trim();
                    commandPwd = authCodeInput.getText().toString().trim();
                    login(accountInput, accountPwd, accountType);
                } else if (arg1 == 1) {
                    dismissProgress();
                    // arg1 1: the login was accepted, so the chosen types and passwords are stored
                    // in the shared account info for later requests such as modifyPassword.
                    AccountInfo.BasicInfo mBasicInfo = app.gpAccountInfo.mBasicInfo;
                    mBasicInfo.safeType = safeType;
                    mBasicInfo.accountType = accountType;
                    mBasicInfo.PassWord = accountPwd;
                    mBasicInfo.CommandPassWord = commandPwd;
                    app.spUtils.putString("ACCOUNT" + accountInput, accountPwd);
                    // A loginType of "1" requires a new command password before the login counts;
                    // the FN_MODIFY_PWD reply then completes it.
                    if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
                        showModifyCommandPwdDialog();
                    } else {
                        app.isGpLogin = true;
                        onLoginSuccess();
                    }
                } else if (arg1 == Packet.FN_MODIFY_PWD) {
                    showToast("\u8ba4\u8bc1\u53e3\u4ee4\u4fee\u6539\u6210\u529f\uff0c\u8bf7\u4e0b\u6b21\u4f7f\u7528\u4fee\u6539\u540e\u7684\u65b0\u8ba4\u8bc1\u53e3\u4ee4\u767b\u5f55\u4ea4\u6613");
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveYybCode();
                    getActivity().finish();
                }
                break;
            }
            case 102: {
                Object obj = message.obj;
                if (obj instanceof String) {
                    String msg = (String) obj;
                    // For ini broker code 34 with this specific error text, login is retried right
                    // away with safety type 1 and the progress stays open.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34
                            && msg.contains("\u60a8\u7684\u8d26\u6237\u5df2\u505a\u8fc7\u673a\u5668\u7ed1\u5b9a")) {
                        Logger.error("\u60a8\u7684\u8d26\u6237\u5df2\u505a\u8fc7\u673a\u5668\u7ed1\u5b9a");
                        safeType = 1;
                        login(accountInput, accountPwd, accountType);
                        return;
                    }
                    dismissProgress();
                    if (msg.contains("\u8fde\u63a5\u4ea4\u6613\u670d\u52a1\u5668\u5931\u8d25")) {
                        showConnectFailDialog("\u8fde\u63a5\u4ea4\u6613\u670d\u52a1\u5668\u5931\u8d25!");
                        return;
                    }
                    // The error text is not shown while a failure dialog is already open.
                    Dialog currentDialog = this.dialog;
                    if (currentDialog == null || !currentDialog.isShowing()) {
                        showMessage((String) message.obj);
                    }
                }
                // Every failing path that reaches here gets a new captcha so an old code cannot be
                // reused.
                refreshAuthCode();
                break;
            }
            case 107: {
                // arg1 1 is treated as a connection failure and gets the dialog with the server
                // picker; otherwise any text in obj is shown as a toast.
                app.isGpLogin = false;
                dismissProgress();
                if (message.arg1 != 1) {
                    Object obj = message.obj;
                    if (obj instanceof String) {
                        showToast((String) obj);
                    }
                } else {
                    showConnectFailDialog("\u8fde\u63a5\u4ea4\u6613\u670d\u52a1\u5668\u5931\u8d25!");
                }
                refreshAuthCode();
                break;
            }
            case 205: {
                dismissProgress();
                // Tells a dead network apart from an unreachable server: only the latter offers
                // the server picker.
                if (DeviceUtils.isNetworkConnected(context)) {
                    showConnectFailDialog("\u8fde\u63a5\u4ea4\u6613\u670d\u52a1\u5668\u5931\u8d25!");
                } else {
                    Toast.makeText(context, "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38,\u8bf7\u68c0\u67e5\u7f51\u7edc",
                            Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            }
        }
    }

    /**
     * Preselects the entry whose code equals safeType, or position 0 if none matches. A pick is
     * saved under "auth_code_gp" and changes the field setup the same way initSafeType does.
     * Choosing code 0 also draws a fresh captcha.
     */
    private void showSafeTypeDialog(SparseArray<TypeItem> items) {
        String[] names = new String[items.size()];
        int selected = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == safeType) {
                selected = i;
            }
            names[i] = items.get(i).name;
        }
        OptionDialog optionDialog = new OptionDialog(getActivity());
        optionDialog.setItems(names, selected, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String text, int position) {
                app.spUtils.putInt("auth_code_gp", items.get(position).code);
                safeType = items.get(position).code;
                if (items.get(position).code == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(2);
                    authCodeInput.setHint("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801");
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeInput.setInputType(18);
                    authCodeInput.setHint("\u8bf7\u8f93\u5165\u53e3\u4ee4\u9a8c\u8bc1\u7801");
                    authCodeInput.setText("");
                }
                authCheckButton.setText(text);
            }
        });
        optionDialog.show();
    }

    /**
     * Same pattern as the safety picker; the pick is saved under "account_type_gp" and code 7
     * picks the first label text.
     */
    private void showAccountTypeDialog(SparseArray<TypeItem> items) {
        String[] names = new String[items.size()];
        int selected = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == accountType) {
                selected = i;
            }
            names[i] = items.get(i).name;
        }
        OptionDialog optionDialog = new OptionDialog(getActivity());
        optionDialog.setItems(names, selected, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String text, int position) {
                app.spUtils.putInt("account_type_gp", items.get(position).code);
                accountType = items.get(position).code;
                if (items.get(position).code == 7) {
                    typeView.setText("\u8d26\u6237\u7c7b\u578b(\u5ba2\u6237\u53f7)");
                } else {
                    typeView.setText("\u8d26\u6237\u7c7b\u578b(\u8d44\u91d1\u5e10\u53f7)");
                }
            }
        });
        optionDialog.show();
    }

    /**
     * The MAC address and safety input are read here on the calling thread, and the request itself
     * is built and sent by AsyncRunner off that thread.
     */
    public void login(String account, String tradePwd, int type) {
        loginMac = DeviceUtils.getMacAddress(getActivity());
        loginSafePwd = authCodeInput.getText().toString().trim();
        AsyncRunner.execute(new AsyncRunner.TaskCallback() {
            @Override
            public void run() {
                GpTradeLoginFragment.this.doLogin(account, tradePwd, type, DeviceUtils.getIpAddress());
            }
        });
    }

    /**
     * Builds the login request from the input, the device identifiers stored on the app and the
     * selected branch code. safePwd carries the typed code only for safety type 4; every other
     * type sends an empty value. The sent request is then kept as JSON under "gplogin_info".
     */
    private void doLogin(String account, String tradePwd, int type, String ip) {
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
        bean.batteryPercentage = DeviceUtils.getBatteryPercentage(context);
        bean.version = "V5.6.0.50(20201203)";
        bean.code_yyb = app.yybCode;
        bean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        int currentSafeType = safeType;
        if (currentSafeType == 4) {
            bean.safeType = currentSafeType;
            bean.safePwd = loginSafePwd;
        } else {
            bean.safeType = currentSafeType;
            bean.safePwd = "";
        }
        bean.fileVersion = app.fileVersion;
        app.mTradegpNet.login(bean, 5);
        app.spUtils.putString("gplogin_info", new Gson().toJson(bean));
    }

    // Shows the selected broker and collects its stock trade addresses from the saved and bundled lists
    private void applyBrokers(BrokersInfo mBrokersInfo) {
        // The icon is looked up as "appicon_" plus the broker code in mipmap; identifier 0 means
        // no such icon, so the default one is used.
        qsNameView.setText(mBrokersInfo.qsName);
        app.mBrokersInfo = mBrokersInfo;
        String iconName = "appicon_" + mBrokersInfo.qsdm;
        int identifier = getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
        Logger.info(LOG_TAG, "imgId:" + identifier);
        brokerIcon.setImageResource(identifier == 0 ? R.mipmap.login_icon : identifier);
        HashSet<String> addrSet = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.info(LOG_TAG, "serverAddrList=" + serverAddrList);
            // The number of '|' characters bounds the entry count, and reading stops at the first
            // empty entry.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String addr = StringUtils.getValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                if (addr.contains(mBrokersInfo.qsName) && !addr.contains("\u671f\u6743")) {
                    Logger.info(LOG_TAG, "serveraddr:" + addr);
                    addrSet.add(addr.split("\\|")[0]);
                }
            }
        }
        // Entries from the bundled brokers.cfg are added with the same rules; the HashSet drops
        // duplicates found in both sources.
        IniFile brokersCfg = new IniFile();
        brokersCfg.load(brokersCfg.readFile(context, "brokers.cfg"));
        String localAddrList = brokersCfg.getString("addr_list", "add", "");
        Logger.info(LOG_TAG, "addrList=" + localAddrList);
        int count = countOccurrences(localAddrList, "|");
        for (int i = 1; i <= count; i++) {
            String addr = StringUtils.getValue(localAddrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(mBrokersInfo.qsName) && !addr.contains("\u671f\u6743")) {
                Logger.info(LOG_TAG, "localaddr:" + addr);
                addrSet.add(addr.split("\\|")[0]);
            }
        }
        // The set's order carries over to the saved list, so this order is not the config order.
        List<String> addrs = new ArrayList<>();
        addrs.addAll(addrSet);
        for (String addr : addrs) {
            Logger.info(LOG_TAG, "Final addr--->" + addr);
        }
        app.spUtils.putList(addrs, "addr_trade_gp");
        Logger.info(LOG_TAG, "\u8bfb\u53d6\u914d\u7f6e\u6587\u4ef6:trade_server" + mBrokersInfo.qsdm + ".ini");
        // The trade config is reloaded for the new broker and the type lists rebuilt from it.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        initTypes();
    }

    // Returns the first address containing the keyword, or the whole list if none matches
    private List<String> filterAddresses(List<String> list, String keyword) {
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(keyword)) {
            for (String addr : list) {
                if (addr.contains(keyword)) {
                    result.add(addr);
                    break;
                }
            }
        }
        if (result.size() == 0) {
            return list;
        }
        return result;
    }

    /**
     * One picker option: code is what gets saved and sent, name is the text shown.
     */
    private class TypeItem {
        public int code;
        public String name = "";
    }

    /**
     * Shows the branch names from the static depItems; getItem and getItemId give the position,
     * and the listener in initYyb reads depItems itself.
     */
    private class YybAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return GpTradeLoginFragment.depItems == null ? 0 : GpTradeLoginFragment.depItems.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup group) {
            ViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(GpTradeLoginFragment.this.context)
                        .inflate(R.layout.ql_spinner_yyb_item, group, false);
                holder = new ViewHolder();
                holder.text = (TextView) view.findViewById(R.id.tv_text);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Null slots show as empty rows so positions still match depItems.
            String dep = GpTradeLoginFragment.depItems[position];
            if (dep == null) {
                holder.text.setText("");
                return view;
            }
            String[] parts = dep.split(",");
            holder.text.setText("" + parts[0]);
            return view;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public final class ViewHolder {
            public TextView text;
        }
    }
}
