/*
 * Runs the stock-trade login screen. It loads broker, account-type, security-type and
 * business-dept settings into the form, checks the input, asks for phone-state permission and then
 * connects through app.mTradegpNet. Server replies come back in handleMessage as message codes. A
 * connect reply triggers requestLogin, which builds the login request on a background thread. A
 * success reply may first show an account hint and a risk dialog, then goes through loginGp, which
 * either asks for a new command password or saves the account and closes the activity. The fields
 * account, password, commandPwd, safeType and accountType are set by the UI and read later by the
 * handler. A risk questionnaire is fetched in a fixed order (questions, answers, paper) before
 * RiskCheckActivity opens.
 */
package com.sellalia.ui.dongxing.login;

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
import com.sellalia.common.view.RiskInfoDialog;
import com.sellalia.common.view.AddressPickerDialog;
import com.sellalia.common.view.ProgressPopup;
import com.sellalia.common.view.OptionDialog;
import com.sellalia.login.RiskCheckData;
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
 * 登录交易
 */
public class GpLoginFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Log tag for every Logger call here; it is taken from TradeLoginFragment's simple name, so
     * this fragment's log lines carry that class's tag.
     */
    private static final String TAG = TradeLoginFragment.class.getSimpleName();

    /**
     * One shared Gson. It turns the login bean into JSON for the gplogin_info preference, and
     * AccountStore uses it to read and write saved accounts.
     */
    public Gson gson = new Gson();

    /**
     * Built again on every click of the timeout row; the minute picked in it goes to the
     * ProgressTimeGP_progress preference and to app.ProgressTimeGP.
     */
    ProgressPopup loginPopup;

    /**
     * Holds the saved login accounts under the keys "GP_Account" + n, where n runs up to
     * app.COUNTGP; it is set in initViews.
     */
    public CacheStore preferenceStore;

    /**
     * Loaded only when the trade config asks for a business dept; it supplies the DepAccount count
     * and the dep1..depN entries.
     */
    protected IniFile ztIniFile;

    private LinearLayout popupAnchor;
    private Spinner yybSpinner;
    private RelativeLayout yybLayout;
    private RelativeLayout authCodeLayout;
    private TextView titleView;
    private TextView backView;
    private TextView brokerNameView;
    private EditText userEdit;
    private EditText pwdEdit;
    private EditText authCodeEdit;
    private TextView minuteView;
    private Button loginButton;
    private Button checkButton;
    private TextView accTypeView;
    private TextView clearButton;
    private ImageView userButton;
    private ImageView yybIcon;
    private ImageView authCodeIcon;
    private ImageView brokerIcon;

    /**
     * Created in initBusinessDept only when businessFlag is 1; otherwise the spinner never gets an
     * adapter.
     */
    private YybAdapter yybAdapter = null;

    /**
     * Set to 1 when the login setting 是否需要设置营业部 equals "yes", and to -1 otherwise. It decides
     * whether the dept row is shown and whether saveBusinessCode writes anything.
     */
    private int businessFlag = -1;

    /**
     * Filled in as a side effect of YybAdapter.getView for the spinner's selected row, not by a
     * selection listener.
     */
    private String yybItem = "";
    /**
     * Spinner position of the rendered selected dept; saveBusinessCode stores it as Busines_Code,
     * and getBusinessCode reads it back as the first selection.
     */
    private int yybIndex = -1;

    /**
     * Read from LoginAuthCode/authcode in initViews. Only the value 1 shows the image-code row and
     * makes checkAuthCode compare the input.
     */
    private int authCodeMode = -1;
    /**
     * Current four-character code drawn on authCodeIcon; every refreshCaptcha call replaces it, so
     * an older code no longer matches.
     */
    private String authCode;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();

    /**
     * Static, so it is shared by all instances of this fragment. Each entry is "name,code", or
     * null when the config entry was empty.
     */
    private static String[] depList = null;

    /**
     * Unmasked account used for the login request, for the saved-account list and as part of the
     * "ACCOUNT" + account preference key.
     */
    private String account;
    private String password;
    /**
     * Text from the security-code field, read when the connection is ready, or the new password
     * from modfiyPwd; it is copied into mBasicInfo.CommandPassWord.
     */
    private String commandPwd;
    /**
     * Unmasked account behind the masked text in userEdit; AccountCrypto.unmask uses it to turn
     * the shown text back into the real account.
     */
    private String zjzh;

    /**
     * Code of the chosen account-type item; it is sent as the login type and is used to preselect
     * a row in showAccTypePicker.
     */
    private int accountType;
    /**
     * Code of the chosen security type. 0 means the image code is checked locally, and 4 makes
     * doTradeLogin send the security field's text.
     */
    private int safeType;
    /**
     * Read on the calling thread in requestLogin, before the background task starts, so
     * doTradeLogin does not read the view or device state itself.
     */
    private String loginMac;
    private String loginSafePwd;

    /**
     * Keyed by position 0..n-1 in config order; the pickers and initAuthType read it with get(i),
     * so the keys must stay contiguous from 0.
     */
    private SparseArray<ChoiceItem> accTypes = new SparseArray<>();
    /**
     * Same position keys as accTypes, but each code comes from the entry's third field rather than
     * its second.
     */
    private SparseArray<ChoiceItem> authTypes = new SparseArray<>();

    /**
     * Loaded on first use by initAccTypes or initBusinessDept, and replaced in applyBrokerInfo
     * after a broker change.
     */
    private IniFile tradeCfgFile = null;
    /**
     * Cleared and rebuilt when the questions reply arrives; the answers reply adds options to it,
     * and it is then passed as a Serializable extra to RiskCheckActivity.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();

    /**
     * Addresses handed to connectTrade. initData narrows it to the selected address when one
     * matches, and applyBrokerInfo rebuilds it from the broker.
     */
    private List<String> addrList;
    /**
     * Current error dialog. Message 102 skips its toast while this dialog is showing, and
     * showErrorDialog closes an older one before opening a new one.
     */
    private DialogUtils dialog;
    /**
     * One character taken from QQBIniURL in showRiskDialog; the questions, answers and paper
     * requests, and the RiskCheckActivity extras, all reuse it.
     */
    private String protocolIndex;

    // 有输入时显示清除按钮
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Shows the clear button only while the account field has text. Setting the text to ""
            // from the clear button also runs this and hides the button.
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * As well as returning the layout, this sets miniFile, which initViews and setupBroker read.
     * When SmsSwitch is 1 and no phone is stored, it opens AuthCodeActivity with request code 1;
     * onActivityResult finishes the host when that returns result code 0.
     */
    @Override
    public int getLayoutId() {
        miniFile = app.getMIniFile();
        if (miniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                // 跳转绑定手机号界面
                Intent mIntent = new Intent(getActivity(), AuthCodeActivity.class);
                mIntent.putExtra("from_which_page", 10);
                startActivityForResult(mIntent, 1);
            }

        }

        return R.layout.ql_activity_login_gp;
    }

    /**
     * Relies on the views found in initViews. setupBroker runs first because applyBrokerInfo can
     * replace tradeCfgFile and the address list; initAccTypes then fills the type items from the
     * current config.
     */
    @Override
    public void initData() {
        setupBroker();
        initAccTypes();
        titleView.setText(R.string.ql_gp_trade_login);

        // The local name hides the field. The saved account stays unmasked in zjzh while only the
        // masked text is shown, and the login click unmasks it again.
        String account = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(account)) {
            zjzh = account;
            userEdit.setText(AccountCrypto.mask(account));
            // Puts the cursor after the last character of the restored text.
            userEdit.setSelection(userEdit.getText().toString().trim().length());
        }

        // authCodeMode comes from initViews, so this branch depends on initViews having run first.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshCaptcha();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // A stored minute value wins and also overwrites app.ProgressTimeGP; without one, the
        // app's current value is shown.
        String minute_progress = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(minute_progress)) {
            minuteView.setText(minute_progress + "分钟");
            app.ProgressTimeGP = minute_progress;
        } else {
            minuteView.setText(app.ProgressTimeGP + "分钟");
        }

        // Starts from the stored list of trade addresses; when a selected-address key matches an
        // entry, the list shrinks to that one address.
        addrList = app.spUtils.getStringList("addr_trade_gp");
        String selectAddr = app.spUtils.getString("select_addr_trade_gp");
        // 优先使用已选择的地址
        addrList = filterAddresses(addrList, selectAddr);
    }

    /**
     * Returns a new one-item list holding the first address that contains identify; if identify is
     * empty or nothing matches, it returns the same list it was given. For example, ["a:1","b:2"]
     * with "b" gives ["b:2"], and with "c" gives the original two-item list.
     */
    private List<String> filterAddresses(List<String> addressList, String identify) {
        List<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(identify)) {
            // 只取第一个匹配的地址
            for (String address : addressList) {
                if (address.contains(identify)) {
                    list.add(address);
                    break;
                }
            }
        }

        if (list.size() == 0) {
            return addressList;
        }

        return list;
    }

    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // Read here, before initData, which uses it to decide whether the captcha row is shown.
        authCodeMode = miniFile.getInt("LoginAuthCode", "authcode", 0);

        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        backView = (TextView) rootView.findViewById(R.id.tv_back);
        brokerNameView = (TextView) rootView.findViewById(R.id.tv_qs);
        brokerIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        userEdit = (EditText) rootView.findViewById(R.id.et_user);
        pwdEdit = (EditText) rootView.findViewById(R.id.et_pwd);
        accTypeView = (TextView) rootView.findViewById(R.id.tv_type);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
        popupAnchor = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        minuteView = (TextView) rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        TextView yybTextView = (TextView) rootView.findViewById(R.id.tv_yyb);
        yybLayout = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);
        yybIcon = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        userButton = (ImageView) rootView.findViewById(R.id.iv_user);
        authCodeEdit = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeIcon = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        clearButton = (TextView) rootView.findViewById(R.id.tv_clear);
        // Used by saveAccountsToStore to find and write the "GP_Account" keys.
        preferenceStore = CacheStore.getInstance(getActivity());

        // Restores the highest index used for saved accounts; saveGpAccount adds 1 to it before
        // each save.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");

        checkButton = (Button) rootView.findViewById(R.id.bt_check);

        userEdit.addTextChangedListener(textWatcher);

        // Called after every view is found, because each listener is bound to a field set above.
        bindClickListeners();
    }

    /**
     * 读取账号类型与安全方式配置，存入数据。
     */
    private void initAccTypes() {
        // Loaded on first use only; applyBrokerInfo sets it again before it calls this method.
        if (tradeCfgFile == null) {
            tradeCfgFile = app.getTradeCfg();
        }
        // Both settings hold entries separated by "|", with comma-separated fields inside each
        // entry. Account types take their code from field 2 and security types from field 3, with
        // field 1 as the label in both.
        String accountTypeString = tradeCfgFile.getString("login", "账号类型", "");
        String authTypeString = tradeCfgFile.getString("login", "安全方式", "");
        // Kept on the app and sent as fileVersion in every login bean.
        app.fileVersion = tradeCfgFile.getString("base", "ver", "");

        // The "|" is escaped because split takes a regex. Splitting an empty string gives one
        // empty element, so an empty setting still produces one item here.
        String[] types = accountTypeString.split("\\|");
        accTypes.clear();
        if (types.length > 0) {
            for (int i = 0; i < types.length; i++) {
                ChoiceItem accType = new ChoiceItem();
                accType.label = StringUtils.getField(types[i], 1, ',');
                accType.code = StringUtils.getIntField(types[i], 2, ',');
                StringUtils.getIntField(types[i], 3, ',');
                accTypes.put(i, accType);
            }
        }

        // 读取保存的账号类型，没有的话取第一个
        int defaultAccType = app.spUtils.getInt("account_type_gp", -1);
        // -1 means no type was saved, so the first config item's code is used instead.
        if (defaultAccType == -1) {
            defaultAccType = accTypes.get(0).code;
        }
        // Code 7 shows the 客户号 label and any other code shows 资金帐号; showAccTypePicker applies the
        // same rule after a pick.
        if (defaultAccType == 7) {
            accTypeView.setText("账户类型(客户号)");
        } else {
            accTypeView.setText("账户类型(资金帐号)");
        }
        this.accountType = defaultAccType;

        // Security-type entries are read the same way, except that the code is taken from field 3.
        types = authTypeString.split("\\|");
        authTypes.clear();
        if (types.length > 0) {
            for (int i = 0; i < types.length; i++) {
                ChoiceItem accType = new ChoiceItem();
                accType.label = StringUtils.getField(types[i], 1, ',');
                accType.code = StringUtils.getIntField(types[i], 3, ',');
                StringUtils.getIntField(types[i], 2, ',');
                authTypes.put(i, accType);
            }
        }
        // Needs authTypes to be filled first, since it chooses the default and the field layout
        // from those items.
        initAuthType();

        // Re-run on every config load so the dept row follows the current broker's trade config.
        initBusinessDept();
    }

    /**
     * Handles the result of the request made in onClick with code 122. Whether permission is
     * granted or not, the login goes on to connectTrade; a denial only swaps the device fields for
     * fixed marker strings and empty values.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 122: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
            }
        }
    }

    /**
     * Does nothing when there are no security types, so safeType keeps its earlier value.
     * Otherwise it takes the saved auth_code_gp code, or the first item's code, sets up the
     * security field for it and stores the code in safeType.
     */
    private void initAuthType() {
        if (authTypes.size() > 0) {
            // 读取保存的安全方式，没有的话取第一个
            int defaultAuthType = app.spUtils.getInt("auth_code_gp", -1);
            if (defaultAuthType == -1) {
                defaultAuthType = authTypes.get(0).code;
            }

            // With a single type there is nothing to pick. For code 0 the picker button is hidden
            // and the image code shown; for any other code the button stays visible with that
            // type's label.
            if (authTypes.size() == 1) {
                if (authTypes.get(0).code == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authTypes.get(0).label);
                }
            } else {
                // Shows the label of the item whose code matches the default; if none matches, the
                // button keeps its earlier text.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == defaultAuthType) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                // Code 0 uses a plain numeric image-code field with the refresh icon visible. Any
                // other code hides the icon and uses a numeric password field that starts empty.
                if (defaultAuthType == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            this.safeType = defaultAuthType;
        }
    }

    /**
     * 初始化营业部选择
     */
    private void initBusinessDept() {
        // Lazy load, as in initAccTypes, so this method also works when it is called on its own.
        if (tradeCfgFile == null) {
            tradeCfgFile = app.getTradeCfg();
        }

        // When the setting is missing, "no" is used, so the dept row stays hidden.
        String businessDept = tradeCfgFile.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(businessDept, "yes")) {
            // 设置营业部
            businessFlag = 1;
        } else {
            businessFlag = -1;
        }

        if (businessFlag == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            ztIniFile = app.getTradZtMIniFile();
            // DepAccount sets the array length; entries dep1..depN that are empty stay null, and
            // the adapter shows them as blank rows.
            int depAccount = ztIniFile.getInt("trade_zhongtai", "DepAccount", 0);
            depList = new String[depAccount];
            for (int i = 0; i < depAccount; i++) {
                String dep = "dep" + (i + 1);
                String depText = ztIniFile.getString("trade_zhongtai", dep, "");
                if (depText.length() > 0) {
                    String depName = StringUtils.getField(depText, 1, ',');
                    // The stored entry keeps field 1 as the name and field 3 as the code. For
                    // example, name A with code 12 is stored as "A,12", and the adapter later
                    // splits it back.
                    int depCode = StringUtils.getIntField(depText, 3, ',');
                    depList[i] = depName + "," + depCode;
                }
            }

            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            // Selects the saved position; saveBusinessCode stored the position index, not the dept
            // code.
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the int saved under Busines_Code by saveBusinessCode, which is the position the
     * spinner starts on.
     */
    private int getBusinessCode() {
        String brokerCode = app.spUtils.getInt("Busines_Code") + "";
        int code = 0;
        if (!TextUtils.isEmpty(brokerCode)) {
            code = app.spUtils.getInt("Busines_Code");
        }
        return code;
    }

    /**
     * Renders the static depList. When it draws the selected position, it also sets yybItem,
     * yybIndex and app.yybCode, so the dept code sent in the login bean comes from this rendering.
     */
    private class YybAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Gives 0 rows before initBusinessDept has filled depList.
            return depList == null ? 0 : depList.length;
        }

        @Override
        public Object getItem(int position) {
            // Items are identified only by position; callers read depList directly.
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
                // Inflated with attachToRoot false so the spinner adds the view itself; the holder
                // is kept on the tag so recycled views skip the findViewById call.
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Entries left null by initBusinessDept show as blank and do not change the selection
            // fields.
            String item = depList[position];
            if (item == null) {
                holder.textView.setText("");
                return convertView;
            }
            // Index 0 is the display name and index 1 is the dept code that doTradeLogin sends.
            String[] arrItem = item.split(",");
            // Only the row at the spinner's selected position updates the dept fields and
            // app.yybCode.
            if (position == yybSpinner.getSelectedItemPosition()) {
                yybItem = item;
                yybIndex = position;
                app.yybCode = arrItem[1];
            }
            holder.textView.setText(arrItem[0] + "");
            return convertView;
        }

        public final class ViewHolder {
            public TextView textView;
        }
    }

    // 保存营业部序号
    private void saveBusinessCode() {
        // Saves only when dept selection is active, so a broker without depts never overwrites the
        // saved position.
        if (businessFlag == 1) {
            app.spUtils.putInt("Busines_Code", yybIndex);
        }
    }

    /**
     * Works only when login/qsdm in miniFile is 0; any other value returns before the broker row
     * or account-type icon is bound. A saved brokers_code of 0 is treated as no broker.
     */
    public void setupBroker() {
        int qsdm = miniFile.getInt("login", "qsdm", -1);
        if (qsdm != 0) {
            return;
        }
        int brokerCode = app.spUtils.getInt("brokers_code");
        if (brokerCode != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            applyBrokerInfo(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        // Binds the same listener that bindClickListeners sets on this icon.
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);

        // The broker row opens the picker only when no broker is set or trade login is not active.
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * True while the address picker is open. It stops showErrorDialog from stacking a dialog on
     * top, and it is cleared by a login click or a pick.
     */
    private boolean addrSelecting = false;

    /**
     * 选择券商
     */
    private android.view.View.OnClickListener brokerClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the broker list; a chosen broker is applied in onEvent when a BrokersEvent
            // arrives.
            if (v.getId() == R.id.rl_account) {
                Intent intent = new Intent(context, QLSelectBrokersActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Every view here routes to onClick, which dispatches by view id.
     */
    protected void bindClickListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        popupAnchor.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userButton.setOnClickListener(this);
        userButton.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; only the login branch starts a network action.
        int id = v.getId();
        if (id == R.id.btn_login_trade) { // 登录
            // Clears the picker flag so errors from this attempt can show their dialog.
            addrSelecting = false;
            String acc = userEdit.getText().toString().trim();
            // Password is stored in the field here and read again from the view when the
            // connection reply comes in.
            password = pwdEdit.getText().toString().trim();

            // The network check comes before the input checks, so an offline user sees only the
            // network message.
            if (!DeviceUtils.isNetworkConnected(context)) {
                showMessage("请检查网络是否连接!");
                return;
            }

            if (TextUtils.isEmpty(acc)) {
                showMessage("输入账户不能为空！");
                return;
            }
            // The field shows a masked account; unmask rebuilds the real value from zjzh before it
            // is used anywhere.
            account = AccountCrypto.unmask(acc, zjzh);

            if (TextUtils.isEmpty(password)) {
                showMessage("输入密码不能为空！");
                return;
            }

            // Returns false after showing its own message, and may also refresh the image code.
            if (!checkAuthCode()) {
                return;
            }

            // When permission is missing, the request goes out and the login continues in
            // onRequestPermissionsResult with request code 122.
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                // 需要请求权限
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        122);
            } else {
                // 有权限
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                // 设备信息，主要是IMEI、IMSI
                app.IMEI = DeviceUtils.getImei(getActivity());
                app.IMSI = DeviceUtils.getImsi(getActivity());
                app.ICCID = DeviceUtils.getIccid(getActivity());
                app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());

                connectTrade(addrList);
            }
        } else if (id == R.id.iv_yyb2) {
            // The icon opens the same dept spinner as tapping the spinner itself.
            yybSpinner.performClick();
        } else if (id == R.id.iv_user) { // 下拉
            // Request code 2. The chosen account comes back through onActivityResult, matched by
            // RESULT_ACCOUNT rather than by request code.
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 2);
        } else if (id == R.id.layout_logingp_on) { // 交易登录超时时间
            // The picked minute value is saved to the preference and to app.ProgressTimeGP, and
            // shown in minuteView.
            loginPopup = new ProgressPopup(getActivity(), 1);
            loginPopup.setAnimationStyle(R.style.PopupAnimation);
            if (loginPopup.isShowing()) {
                loginPopup.dismiss();
            } else {
                loginPopup.showAtLocation(popupAnchor, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 10);
                loginPopup.isShowing();
                loginPopup.setMinuteSelectListener(new ProgressPopup.MinuteSelectListener() {
                    @Override
                    public void onMinuteSelected(String minute) {
                        minuteView.setText(minute + "分钟");
                        app.spUtils.putString("ProgressTimeGP_progress", minute);
                        app.ProgressTimeGP = minute;
                    }
                });
            }
        } else if (id == R.id.iv_authCode) { // 图片验证码
            refreshCaptcha();
        } else if (id == R.id.iv_accType) { // 账号类型
            // The account-type picker opens only when there is more than one choice.
            if (accTypes.size() <= 1) return;
            showAccTypePicker(accTypes);
        } else if (id == R.id.bt_check) { // 安全认证方式
            // Same rule for security types; with one type initAuthType has already fixed the
            // field.
            if (authTypes.size() <= 1) return;
            showAuthTypePicker(authTypes);
        } else if (id == R.id.tv_clear) {
            // Clearing the text also runs the watcher, which hides this button.
            userEdit.setText("");
        }
    }

    /**
     * Checks only when safeType is 0 and authCodeMode is 1; every other case returns true. The
     * comparison is exact and case-sensitive. A wrong code shows a message and makes a new image,
     * so the user must type the new one. Example: safeType 4 returns true at once.
     */
    private boolean checkAuthCode() {
        if (safeType != 0) return true;

        String inputCode = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {
            if (inputCode.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            } else if (!authCode.equals(inputCode)) {
                showMessage("验证码不正确!");
                refreshCaptcha();
                return false;
            }
        }
        return true;
    }

    private void refreshCaptcha() {
        // Four characters per code; the drawable built from it becomes the icon's background.
        authCode = captchaGenerator.createCode(4);
        authCodeIcon.setBackgroundDrawable(captchaGenerator.createDrawable(authCode));
        captchaGenerator.createDrawable(authCode).getBitmap().recycle();
        // In debug builds with safeType 0 the code is typed into the field for you; otherwise the
        // field is cleared so an old code is not resubmitted.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Saves the current local time as yyyy-MM-dd HH:mm:ss under login_time_gp; it is called from
     * the success paths.
     */
    private void saveLoginTime() {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String str = formatter.format(curDate);
        Logger.info("当前时间：" + str);
        app.spUtils.putString("login_time_gp", str + "");
    }

    /**
     * 安全认证方式选择列表
     *
     * @param items
     */
    private void showAuthTypePicker(final SparseArray<ChoiceItem> items) {
        // Preselects the row whose code equals safeType, or row 0 if none does. A pick saves the
        // code under auth_code_gp, updates safeType and reshapes the field; code 0 also makes a
        // new image code.
        String[] data = new String[items.size()];
        int defaultIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == safeType) {
                defaultIndex = i;
            }
            data[i] = items.get(i).label;
        }
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(data, defaultIndex, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String item, int position) {
                app.spUtils.putInt("auth_code_gp", items.get(position).code);
                safeType = items.get(position).code;
                if (items.get(position).code == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshCaptcha();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(item);
            }
        });
        dialog.show();
    }

    /**
     * 获取账号类型选择列表
     *
     * @param items
     */
    private void showAccTypePicker(final SparseArray<ChoiceItem> items) {
        // Same pattern for account types: the preselected row follows accountType, and a pick
        // saves account_type_gp and updates the label using the code 7 rule.
        String[] data = new String[items.size()];
        int defaultIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == accountType) {
                defaultIndex = i;
            }
            data[i] = items.get(i).label;
        }
        OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setItems(data, defaultIndex, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String item, int position) {
                app.spUtils.putInt("account_type_gp", items.get(position).code);
                accountType = items.get(position).code;
                if (items.get(position).code == 7) {
                    accTypeView.setText("账户类型(客户号)");
                } else {
                    accTypeView.setText("账户类型(资金帐号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * 登录
     *
     * @param account
     * @param tradePwd
     * @param type
     */
    public void requestLogin(final String account, final String tradePwd, final int type) {
        // Reads the MAC address and the security field on the calling thread, then runs
        // doTradeLogin on an AsyncRunner task together with the device IP.
        loginMac = DeviceUtils.getMacAddress(getActivity());
        loginSafePwd = authCodeEdit.getText().toString().trim();
        AsyncRunner.execute(new AsyncRunner.TaskCallback() {
            @Override
            public void run() {
                doTradeLogin(account, tradePwd, type, DeviceUtils.getIpAddress());
            }
        });
    }

    private void doTradeLogin(final String account, final String tradePwd, final int type, final String ip) {
        // Points the connection's replies at netHandler again before sending, since other requests
        // set it too.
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

        // The client version is fixed here, while fileVersion comes from the trade config's
        // base/ver entry.
        bean.version = "V5.6.0.50(20201203)";
        // Value last set by YybAdapter.getView for the selected dept row.
        bean.code_yyb = app.yybCode;
        bean.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;//手机型号,系统版本号
        // 安全方式为4时附带口令验证码
        if (safeType == 4) {
            bean.safeType = safeType;
            String code = loginSafePwd;
            bean.safePwd = code;
        } else {
            bean.safeType = safeType;
            bean.safePwd = "";
        }
        bean.fileVersion = app.fileVersion;
        // Sends the login; the reply comes back as message 100 with arg1 1 on success, or as an
        // error code.
        app.mTradegpNet.login(bean, 5);
        // The request bean is also saved as JSON under gplogin_info after it is sent.
        app.spUtils.putString("gplogin_info", gson.toJson(bean));
    }

    /**
     * Saves account_gp so the next initData restores this account, updates the saved-account list,
     * posts LoginEvent(2, 3), records the time and dept, and then finishes the host activity.
     */
    private void onGpLoginSuccess() {
        app.spUtils.putString("account_gp", account);
        // 保存GP账号
        saveAccountsToStore();

        EventBus.getDefault().post(new LoginEvent(2, 3));
        saveLoginTime();
        saveBusinessCode();  // 保存营业部
        getActivity().finish();
    }

    /**
     * 交易登录成功后保存账号
     */
    private void saveAccountsToStore() {
        // 去除重复账号
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            // Scans GP_Account0 up to GP_Account(COUNTGP) and removes the first entry with the
            // same accName, so one account is not saved twice. For example, with COUNTGP 2 and the
            // account at GP_Account1, key 1 is removed, the account is saved at GP_Account3, and 3
            // is persisted as the count.
            if (AccountStore.load(gson, preferenceStore, "GP_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.load(gson, preferenceStore, "GP_Account" + i).accName, account)) {
                    AccountStore.remove(preferenceStore, "GP_Account" + i);
                    break;
                }
            }
        }
        saveGpAccount();
        // Persists the count after saveGpAccount has raised it, so the next startup scans the new
        // key.
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * 保存GP账号
     */
    private void saveGpAccount() {
        // The count goes up before saving, so after a count of 0 the first saved account uses key
        // GP_Account1.
        app.COUNTGP++;
        //登陆成功，保存账户和密码
        Account account = new Account();
        account.accName = this.account;
        account.accPwd = password;
        // 股东代码列表
        for (AccountInfo.StockHolderInfo h : app.gpAccountInfo.gdzhList) {
            Shares shares = new Shares();
            shares.shaName = h.gdzh;
            account.lst.add(shares);
        }
        AccountStore.save(account, gson, preferenceStore, "GP_Account" + app.COUNTGP);//key为"GP_Account"+COUNTGP
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == 0) {
            getActivity().finish();
        } else if (resultCode == AccountManageActivity.RESULT_ACCOUNT) { // 切换账号
            zjzh = data.getStringExtra("account_gp_zjzh");
            userEdit.setText(AccountCrypto.mask(data.getStringExtra("account_gp_zjzh")));
            userEdit.setSelection(userEdit.getText().toString().trim().length());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo mBrokersInfo = event.getBrokers();
        if (mBrokersInfo == null) return;
        applyBrokerInfo(mBrokersInfo);
        app.spUtils.putInt("brokers_code", mBrokersInfo.qsdm);
        app.spUtils.putString("brokers_name", mBrokersInfo.qsName);
    }

    /**
     * 连接交易通道
     */
    private void connectTrade(List<String> addrLists) {
        // The progress stays up until a handler branch dismisses it or the no-address case below.
        showProgress("登录中，请稍侯...");
        // Builds the connection from the given addresses; a null connection afterwards means no
        // usable address, and the attempt stops there.
        app.initGpTradeNet(addrLists);
        if (app.mTradegpNet == null) {
            showMessage("无股票交易连接地址");
            dismissProgress();
            return;
        }
        app.mTradegpNet.setHandler(netHandler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradegpNet.isConnected());
        // A new connection is opened when needed; an existing one gets a version packet instead.
        // Replies arrive in handleMessage.
        if (!app.mTradegpNet.isConnected()) {
            app.mTradegpNet.connect();
        } else {
            app.mTradegpNet.sendVersion(Packet.VERSION, 5);
        }

    }

    /**
     * what 100 carries a sub-code in arg1 (connect, success, password change, risk data). 205 is a
     * connection failure, 107 is an error with arg1 1 meaning a connection failure, and 102
     * carries server error text in obj.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100:
                switch (msg.arg1) {
                    case 0://连接交易服务器返回
                        // Password and command text are read from the views again at connect time,
                        // just before requestLogin.
                        password = pwdEdit.getText().toString().trim();
                        commandPwd = authCodeEdit.getText().toString().trim();
                        requestLogin(account, password, accountType);
                        break;
                    case 1://登陆成功，开始初始化
                        // On success the UI choices and passwords are copied into mBasicInfo,
                        // which the later password and risk requests read, and the password is
                        // saved under "ACCOUNT" + account.
                        dismissProgress();
                        app.gpAccountInfo.mBasicInfo.safeType = safeType;
                        app.gpAccountInfo.mBasicInfo.accountType = accountType;
                        app.gpAccountInfo.mBasicInfo.PassWord = password;
                        app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                        app.spUtils.putString("ACCOUNT" + account, password);
                        // When gpSdxEnable is set, a non-empty AccountHint is shown first and the
                        // risk dialog follows its confirm; without gpSdxEnable, loginGp runs
                        // straight away.
                        if (app.gpSdxEnable) {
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
                                        showRiskDialog();
                                    }
                                });
                                dialog.show(getFragmentManager(), "accounthint");
                            } else {
                                showRiskDialog();
                            }
                        } else {
                            loginGp();
                        }

                        break;
                    // Reply to requestModifyPwd; commandPwd already holds the new password set in
                    // modfiyPwd.
                    case Packet.FN_MODIFY_PWD://口令修改成功
                        showMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                        app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                        app.isGpLogin = true;
                        onGpLoginSuccess();
                        saveLoginTime();  // 保存当前时间
                        saveBusinessCode();  // 保存营业部
                        getActivity().finish();
                        break;
                    case Packet.FN_RISK_QUESTIONS://取试题
                        Logger.info(TAG, "handlerRecvMsg: 取试题信息成功");
                        //风险信息
                        TradeResponse response = (TradeResponse) msg.obj;
                        riskQuestions.clear();
                        // Rows are read in order; orderNum is 1-based and prefixes the title. For
                        // example, row 0 titled T becomes orderNum 1 with title "1、T".
                        for (int i = 0, size = response.getRowCount(); i < size; i++) {
                            response.moveTo(i);
                            int questNo = response.getInt(Packet.F_QUEST_NO);//问题号
                            String title = response.getString(Packet.F_QUEST_TITLE);//问题标题
                            RiskCheckData riskCheckData = new RiskCheckData();
                            riskCheckData.questNo = questNo;//问题号
                            riskCheckData.orderNum = (i + 1);//题序号
                            riskCheckData.title = riskCheckData.orderNum + "、" + title;//题目
                            riskQuestions.add(riskCheckData);
                        }
                        // The chain goes on to answers with the same protocolIndex, so the
                        // questions must already be in riskQuestions when the answers arrive.
                        requestRiskAnswers(protocolIndex);
                        break;
                    case Packet.FN_RISK_ANSWERS://取答案
                        TradeResponse resp = (TradeResponse) msg.obj;
                        Logger.info(TAG, "handlerRecvMsg: 取取答案信息成功");
                        for (int i = 0, size = resp.getRowCount(); i < size; i++) {
                            resp.moveTo(i);
                            String answer = resp.getString(Packet.F_ANSWER);//答案内容
                            int questNo = resp.getInt(Packet.F_QUEST_NO);//问题号
                            // Each answer is attached to the question with the same questNo;
                            // answers with an unknown number are dropped.
                            RiskCheckData riskCheckData = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                            if (riskCheckData != null) {
                                riskCheckData.chooseItem.add(answer);
                            }
                        }
                        // Next comes the paper request; its reply opens the questionnaire.
                        requestRiskPaper(protocolIndex);
                        break;
                    case Packet.FN_RISK_PAPER://取试卷信息
                        TradeResponse mResp = (TradeResponse) msg.obj;
                        Logger.info(TAG, "handlerRecvMsg: 取试卷信息成功");
                        String paperTitle = mResp.getString(Packet.F_PAPER_TITLE);
                        // Opens RiskCheckActivity with the paper title, protocolIndex, source
                        // value 2 and the question list; any exception is only printed.
                        try {
                            Intent mIntent = new Intent(getActivity(), RiskCheckActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("paper_title", paperTitle);//试卷标题
                            bundle.putString("protical_index", protocolIndex);//协议序号
                            bundle.putInt("from_where", 2);//请求来源
                            bundle.putSerializable("paper_item", (Serializable) riskQuestions);//题信息
                            mIntent.putExtras(bundle);
                            getActivity().startActivity(mIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                break;
            // Connection failure. With a network, the error dialog offers a switch of server
            // address; without one, a toast is shown. The image code is refreshed either way.
            case 205:
                dismissProgress();
                if (DeviceUtils.isNetworkConnected(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshCaptcha();
                break;
            // Clears isGpLogin. arg1 1 gets the connection-failure dialog; any other value shows
            // obj when it is a String.
            case 107://处理错误
                app.isGpLogin = false;
                dismissProgress();
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showMessage((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshCaptcha();
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String brokerErrorResult = (String) msg.obj;
                    int qsdm = app.getMIniFile().getInt("login", "qsdm", 0);
                    // Only when login/qsdm is 34 and the text contains the binding phrase:
                    // safeType becomes 1 and the login is sent again while the progress stays up,
                    // and the method returns before any refresh.
                    if (qsdm == 34 && brokerErrorResult.contains("您的账户已做过机器绑定")) { // 需要重新绑定手机
                        Logger.info("您的账户已做过机器绑定");
                        safeType = 1;
                        requestLogin(account, password, accountType);
                        return;
                    }
                    dismissProgress();
                    // Connection-failure text opens the address dialog; the break skips the
                    // image-code refresh below.
                    if (brokerErrorResult.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        break;
                    }
                    // The toast is skipped while the error dialog is already showing.
                    if ((this.dialog == null) || (!this.dialog.isShowing())) {
                        showMessage((String) msg.obj);
                    }
                }
                refreshCaptcha();
                break;
        }
    }

    // 登录后续处理
    private void loginGp() {
        // loginType "1" requires a new command password first; the success steps then run from the
        // FN_MODIFY_PWD reply. Any other value finishes the login at once.
        String loginType = app.gpAccountInfo.mBasicInfo.loginType;
        if ("1".equals(loginType)) {
            // 修改认证密码
            showChangePwdDialog();
        } else {
            app.isGpLogin = true;
            onGpLoginSuccess();
        }
    }

    /**
     * The custom layout is passed to modfiyPwd when the dialog's option is selected; any error
     * from modfiyPwd shows as a message.
     */
    private void showChangePwdDialog() {
        final View layout = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        final OptionDialog optionDialog = new OptionDialog(getActivity());
        optionDialog.setTitle("修改口令");
        optionDialog.setCustomView(layout, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String item, int position) {
                modfiyPwd(layout);
            }
        });
        optionDialog.show();
    }

    /**
     * 修改密码
     */
    public void modfiyPwd(View view) {
        EditText txtPwd = (EditText) view.findViewById(R.id.et_pwd);
        EditText newPwd = (EditText) view.findViewById(R.id.et_newPwd);
        EditText confirmPwd = (EditText) view.findViewById(R.id.et_confirmPwd);

        String strOldPwd = txtPwd.getText().toString().trim();
        if (TextUtils.isEmpty(strOldPwd)) {
            showMessage("请输入原密码");
            return;
        }

        String newPassword = newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPassword)) {
            showMessage("请输入新密码");
            return;
        }

        String strConfirmPwd = confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(strConfirmPwd)) {
            showMessage("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPassword, strConfirmPwd)) {
            showMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newPassword;
        // Type 4 is passed as pwdType, the same number doTradeLogin uses for sending the security
        // code.
        requestModifyPwd(strOldPwd, newPassword, 4);
    }

    /**
     * 请求修改密码
     *
     * @param pwd
     * @param newPwd
     * @param type
     */
    private void requestModifyPwd(final String pwd, final String newPwd, final int type) {
        // Uses the account and trade password kept in mBasicInfo by the success branch, not the
        // form fields.
        app.mTradegpNet.setHandler(netHandler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        bean.pwd = pwd;
        bean.newPwd = newPwd;
        bean.pwdType = type;
        app.mTradegpNet.modifyPassword(bean);
    }

    /**
     * 风险等级
     */
    private void showRiskDialog() {
        String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            RiskInfoDialog dialog = RiskInfoDialog.newInstance(bundle);
            final String forceRisk = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setListener(new RiskInfoDialog.ConfirmListener() {
                @Override
                public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                    dialog.dismiss();
                    // ForceRiskBJ empty or "0": result "0" stops here, and any other result
                    // continues to loginGp.
                    if (TextUtils.isEmpty(forceRisk) || "0".equals(forceRisk)) {
                        if ("0".equals(result.code)) {
                            return;
                        } else {
                            loginGp();
                        }
                    }

                    // ForceRiskBJ "1": result "0" stops, "1" or "2" log in, "3" or "4" open
                    // QQBIniURL or start the risk questionnaire, and any other code does nothing.
                    if ("1".equals(forceRisk)) {
                        if ("0".equals(result.code)) {
                            return;
                        } else if ("1".equals(result.code) || "2".equals(result.code)) {
                            loginGp();
                        } else if ("3".equals(result.code) || "4".equals(result.code)) {
                            String url = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                } else {
                                    // A URL that does not start with http is read as comma fields;
                                    // the first character of the second field becomes the protocol
                                    // index. For example, "x,7abc" gives "7".
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    Logger.verbose(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestRiskQuestions(protocolIndex);
                                }
                            }
                        }
                    }

                    String mutualBJ = app.gpAccountInfo.mBasicInfo.MutualBJ;
                    // ForceRiskBJ "2" works like "1", but when MutualBJ is "1" the result is also
                    // sent with sendMutualCheck. A result of "0" with MutualBJ "1" sends it and
                    // stops.
                    if ("2".equals(forceRisk)) {
                        if ("0".equals(result.code)) {
                            if ("1".equals(mutualBJ)) {
                                sendMutualCheck(result.code);
                                return;
                            }
                        } else if ("1".equals(result.code) || "2".equals(result.code)) {
                            if ("1".equals(mutualBJ)) {
                                sendMutualCheck(result.code);
                                loginGp();
                            } else {
                                loginGp();
                            }
                        } else if ("3".equals(result.code) || "4".equals(result.code)) {
                            String url = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                } else {
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    Logger.verbose(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestRiskQuestions(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            loginGp();
        }
    }

    /**
     * 提交风险提示的确认结果
     *
     * @param type
     */
    private void sendMutualCheck(final String type) {
        // Sends the risk dialog's result code as mutualValue for the logged-in account.
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo bean = new SdxInfo();
        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        bean.mutualValue = type;
        app.mTradegpNet.sendMutualValue(bean);
    }

    /**
     * 请求风险测评试题
     *
     * @param protocolIndex
     */
    private void requestRiskQuestions(final String protocolIndex) {
        // First step of the questionnaire chain; the questions reply in handleMessage requests the
        // answers.
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo bean = new SdxInfo();
        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        bean.ProtocalIndex = protocolIndex;
        app.mTradegpNet.queryRiskQuestions(bean);
    }

    /**
     * 请求试题的答案选项
     *
     * @param protocolIndex
     */
    private void requestRiskAnswers(final String protocolIndex) {
        // Second step; the answers reply in handleMessage requests the paper.
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo bean = new SdxInfo();
        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        bean.ProtocalIndex = protocolIndex;
        app.mTradegpNet.queryRiskAnswers(bean);
    }

    /**
     * 请求试卷信息
     *
     * @param protocolIndex
     */
    private void requestRiskPaper(final String protocolIndex) {
        // Last step; the paper reply opens RiskCheckActivity.
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo bean = new SdxInfo();
        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        bean.ProtocalIndex = protocolIndex;
        app.mTradegpNet.queryRiskPaper(bean);
    }

    /**
     * 错误弹窗
     *
     * @param obj
     */
    private void showErrorDialog(final String obj) {
        // Does nothing while the address picker is open. An existing dialog is closed and
        // replaced, and OK opens the address picker; failures are only logged.
        if (addrSelecting) return;
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(context, obj,
                    "提示", null, true);
            // 设置点击事件
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressDialog();
                    dialog.dismiss();
                }
            });
            // 显示确认对话框
            dialog.show();
        } catch (Exception e) {
            Logger.info(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * 选择地址
     */
    private void showAddressDialog() {
        // Reads the full stored address list, not the filtered addrList, so every address can be
        // picked. An empty list returns without changing addrSelecting.
        List<String> addressList = app.spUtils.getStringList("addr_trade_gp");
        String currentAddr = app.mConnectAddress.gpAddress;
        if (addressList == null || addressList.size() < 1) return;

        int defaultIndex = 0;
        List<String> labels = new ArrayList<>();

        int i = 0;
        for (String item : addressList) {
            String addr = item;
            // The address in use is marked with a suffix and preselected; the plain address is
            // what gets sent to connectTrade.
            if (TextUtils.equals(item, currentAddr)) {
                defaultIndex = i;
                addr = addr + " (当前连接服务器)";
            }
            labels.add(addr);
            i++;
        }

        addrSelecting = true;
        AddressPickerDialog dialog = new AddressPickerDialog(context);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(labels, defaultIndex, new AddressPickerDialog.AddressPickListener() {
            @Override
            public void onPick(String item, int position) {
                // Reconnects with only the picked address and clears the flag, so later errors can
                // show their dialog again.
                List<String> list = new ArrayList<>();
                list.add(addressList.get(position));
                Logger.debug("address==选择==>" + list.get(0));
                connectTrade(list);
                addrSelecting = false;
            }
        });
        dialog.show();
    }

    /**
     * 券商信息
     *
     * @param mBrokersInfo
     */
    private void applyBrokerInfo(BrokersInfo mBrokersInfo) {
        brokerNameView.setText(mBrokersInfo.qsName);
        app.mBrokersInfo = mBrokersInfo;
        //图标
        String packageName = context.getPackageName();
        String imgData = "appicon_" + mBrokersInfo.qsdm;
        int imgId = getResources().getIdentifier(imgData, "mipmap", packageName);
        Logger.debug(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        brokerIcon.setImageResource(imgId);

        //地址
        Set<String> addrSet = new HashSet<String>();
        //来自服务器的地址
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // The number of "|" characters sets how many keys addr1, addr2 and so on are probed,
            // and the loop stops at the first empty value; only the part before the first "|" is
            // kept.
            int addrCount = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= addrCount; i++) {
                String serveraddr = StringUtils.getValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serveraddr)) {
                    break;
                }
                if (serveraddr.contains(mBrokersInfo.qsName) && !serveraddr.contains("期权")) {
                    Logger.debug(TAG, "serveraddr:" + serveraddr);
                    addrSet.add(serveraddr.split("\\|")[0]);
                }
            }
        }

        //本地地址
        IniFile mEnumInfoFile = new IniFile();
        // brokers.cfg in the app is read the same way as the server list, and its matches go into
        // the same set.
        mEnumInfoFile.load(mEnumInfoFile.readFile(context, "brokers.cfg"));
        String localAddrList = mEnumInfoFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + localAddrList);
        int addrCount = countOccurrences(localAddrList, "|");
        for (int i = 1; i <= addrCount; i++) {
            String localaddr = StringUtils.getValue(localAddrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(localaddr)) {
                break;
            }
            if (localaddr.contains(mBrokersInfo.qsName) && !localaddr.contains("期权")) {
                Logger.debug(TAG, "localaddr:" + localaddr);
                addrSet.add(localaddr.split("\\|")[0]);
            }
        }

        addrList = new ArrayList<>();
        addrList.addAll(addrSet);
        for (String a : addrList) {
            Logger.debug(TAG, "Final addr--->" + a);
        }
        // The saved list is what showAddressDialog and the next initData read.
        app.spUtils.putList(addrList, "addr_trade_gp");

        //读取配置文件
        Logger.debug(TAG, "读取配置文件:" + "trade_server" + mBrokersInfo.qsdm + ".ini");
        // The config is reset before reloading so the new broker's settings are used; initAccTypes
        // then rebuilds the types and the dept row.
        app.resetConfigurationFile();
        tradeCfgFile = app.getTradeCfg();
        initAccTypes();
    }

    /**
     * Counts matches of sub in text by searching from one past each match; -2 is only a first-pass
     * marker that becomes a start index of 0. For example, "a|b|" with "|" matches at 1 and 3 and
     * returns 2; an empty text returns 0.
     */
    private int countOccurrences(String text, String sub) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index++;
            index = text.indexOf(sub, index);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    // 选项：代码与名称
    private class ChoiceItem {
        /**
         * Code parsed from the config entry; 0 is returned when the field cannot be read, which
         * callers treat like any other code.
         */
        public int code;
        /**
         * Text shown in the pickers and on checkButton; it starts as "" when no label is parsed.
         */
        public String label = "";
    }
}
