/*
 * Runs the stock-trading login screen: it restores the saved broker, account and options, checks
 * the captcha, opens a trade connection and drives the login through messages that arrive on
 * handleMessage. A submit goes through login, then startLogin and sendTradeLogin; a successful
 * reply may pass through an account-hint dialog, a risk-notice dialog or a password-change dialog
 * before doLogin saves the account and closes the screen. The trade config read in
 * initAccountTypes decides the account types, the security modes and the branch list. Fields such
 * as account, authType, accountType, protocolIndex and mRiskQuestions carry state between the
 * click handlers and the later network replies.
 */
package com.sellalia.ui.wanlian.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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
 * 股票登录Fragment
 */
public class LoginGpFragment extends BaseFragment implements View.OnClickListener {
	private static final String TAG = LoginGpFragment.class.getSimpleName();

	/**
	 * Popup for picking a minute value; a new instance is built on each click of the minute row.
	 */
	ProgressPopup mMinutePopup;
	public Gson gson = new Gson();
	private QlMobileApp app;
	private IniFile m_TradeCfg = null;
	/**
	 * Keyed by the position 0..n-1 in the config string, so get(i) walks the options in config
	 * order.
	 */
	private SparseArray<AccountOption> mAccountTypeList = new SparseArray<>();
	/**
	 * Security-mode options in config order; an option value of 0 selects the local image captcha.
	 */
	private SparseArray<AccountOption> mAuthCodeList = new SparseArray<>();
	private TextView mTvTitle;
	private TextView mTvBack;
	private TextView mTvBroker;
	private EditText mEtAccount;
	private EditText mEtPassword;
	private TextView mTvType;
	private Button mBtnSubmit;
	private LinearLayout mLayoutLoginGpOn;
	private TextView mTvLoginGpMinute;
	private List<String> lstAddr;
	/**
	 * 营业部相关控件
	 */
	private Spinner spinnerYybCode;
	private RelativeLayout layout_yyb_code;
	private ImageView iv_yyb2, iv_user;
	private YybAdapter mYybAdapter = null;
	/**
	 * Static, so the branch list built by initBusinessDept is shared by every instance; entries
	 * whose config line is blank stay null.
	 */
	private static String[] m_strYyb = null;
	/**
	 * Holds a "name,code" entry from m_strYyb once the spinner picks one; it stays empty until
	 * then.
	 */
	private String m_SelectedYYB = "";
	/**
	 * Spinner position of the chosen branch, persisted by saveBusinessCode; -1 until a non-null
	 * entry is selected.
	 */
	private int m_SelectedYYBIdx = -1;

	private DialogUtils mDialog; // 对话框
	private int m_nIsNeedYYB = -1; // 是否需要设置营业部
	/**
	 * zjzh is the account as stored, while the account field may show its masked form; PassWord_gp
	 * is the trimmed password read at submit time.
	 */
	private String zjzh, PassWord_gp;
	private boolean addrDialogIsShowing;
	private ImageView btnQs;
	/**
	 * Text of the current image captcha, compared as-is in checkSafeCode and replaced on each
	 * refreshAuthCode.
	 */
	private String code;
	private Button btn_checked;
	public CacheStore cacheStore;
	private TextView tv_clear;
	/**
	 * accountType is sent as the login type; authType is the security mode, where 0 means the
	 * image captcha and 4 makes sendTradeLogin send the typed code.
	 */
	private int accountType,authType;
	private String loginMac;
	private String loginSafePwd;
	private ImageView iv_authCode;
	private RelativeLayout rl_authCode;
	private String commandPwd;
	private EditText et_authCode;
	/**
	 * Read from the main ini in initViews; only the value 1 shows the captcha row and enables the
	 * check in checkSafeCode.
	 */
	private int m_nAuthCodeMode = -1;

	/**
	 * Makes both the captcha text and its image, so the displayed picture and the compared code
	 * match.
	 */
	private CaptchaGenerator mCaptchaGenerator = new CaptchaGenerator();

	/**
	 * 添加委托账号
	 */
	private String account;

	/**
	 * 配置文件对象
	 */
	protected IniFile zhongtaiIniFile;


	/**
	 * Besides naming the layout, this assigns app and miniFile, which initViews and initData read.
	 * With the SMS switch set to 1 and no stored phone, it opens AuthCodeActivity with request
	 * code 1; cancelling there closes the host activity in onActivityResult.
	 */
	@Override
	public int getLayoutId() {
		miniFile = (app = super.app).getMIniFile();
		if (miniFile.getInt("SmsSwitch", "switch", 0) == 1){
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
		initBrokers();
		initAccountTypes();
		mTvTitle.setText(R.string.ql_gp_trade_login);
		// Fills the field with the masked form of the last account and keeps the real value in
		// zjzh, so the submit step can recover it through AccountCrypto.unmask.
		String account_gp = app.spUtils.getString("account_gp");
		if (!TextUtils.isEmpty(account_gp)) {
			zjzh = account_gp;
			mEtAccount.setText(AccountCrypto.mask(account_gp));
			mEtAccount.setSelection(mEtAccount.getText().toString().trim().length());
		}
		// m_nAuthCodeMode is set in initViews, so initViews has to run before this method for the
		// captcha row to show.
		if (m_nAuthCodeMode == 1) {
			rl_authCode.setVisibility(View.VISIBLE);
			refreshAuthCode();
		} else {
			rl_authCode.setVisibility(View.GONE);
		}
		// A saved minute choice overrides the app default and is copied back into
		// app.ProgressTimeGP, so the rest of the app sees the same value.
		String ProgressTimeGP_progress = app.spUtils.getString("ProgressTimeGP_progress");
		if(!TextUtils.isEmpty(ProgressTimeGP_progress)){
			mTvLoginGpMinute.setText(ProgressTimeGP_progress+"分钟");
				app.ProgressTimeGP = ProgressTimeGP_progress;
		}else{
			mTvLoginGpMinute.setText(app.ProgressTimeGP+"分钟");
		}
		// When a server address was selected earlier, the list narrows to the first address that
		// contains it; otherwise every saved address is kept for login.
		lstAddr = app.spUtils.getStringList("addr_trade_gp");
		String select_addr = app.spUtils.getString("select_addr_trade_gp");
		lstAddr = filterAddressByName(lstAddr, select_addr);
	}

	@Override
	public void initViews() {
		rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
		// Read here rather than in initData because initData decides from it whether to show and
		// fill the captcha row.
		m_nAuthCodeMode = miniFile.getInt("LoginAuthCode", "authcode", 0);
		mTvTitle = rootView.findViewById(R.id.tv_title);
		mTvBack = rootView.findViewById(R.id.tv_back);
		mTvBroker = rootView.findViewById(R.id.tv_qs);
		btnQs = rootView.findViewById(R.id.iv_qsicon);
		mEtAccount = rootView.findViewById(R.id.et_user);
		mEtPassword = rootView.findViewById(R.id.et_pwd);
		mTvType = rootView.findViewById(R.id.tv_type);
		mBtnSubmit = rootView.findViewById(R.id.btn_login_trade);
		mLayoutLoginGpOn = rootView.findViewById(R.id.layout_logingp_on);
		mTvLoginGpMinute = rootView.findViewById(R.id.tv_logingp_minute);
		spinnerYybCode = rootView.findViewById(R.id.spinner_yyb);
		TextView tv_yyb = rootView.findViewById(R.id.tv_yyb);
		layout_yyb_code = rootView.findViewById(R.id.rl_yyb_code);
		iv_yyb2 = rootView.findViewById(R.id.iv_yyb2);
		iv_user = rootView.findViewById(R.id.iv_user);
		et_authCode = rootView.findViewById(R.id.et_authCode);
		iv_authCode = rootView.findViewById(R.id.iv_authCode);
		rl_authCode = rootView.findViewById(R.id.rl_login_authcode);
		tv_clear = rootView.findViewById(R.id.tv_clear);
		cacheStore = CacheStore.getInstance(getActivity());
		// Restores how many GP_Account slots exist, so saveGpAccount scans and appends at the
		// right keys.
		app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
		btn_checked = rootView.findViewById(R.id.bt_check);
		// Toggles the clear button as the account text becomes empty or non-empty.
		mEtAccount.addTextChangedListener(mTvWatcherAuth);
		setListeners();
	}

	/**
	 * 初始化券商信息
	 */
	public void initBrokers() {
		// The broker row is only set up when the main ini has qsdm equal to 0; any other value,
		// including the -1 default, skips it all.
		int qsdm = miniFile.getInt("login", "qsdm", -1);
		if (qsdm != 0) return;
		// A non-zero saved broker code rebuilds BrokersInfo from preferences and runs showBrokers,
		// which also reloads the addresses and the trade config.
		if (app.spUtils.getInt("brokers_code") != 0) {
			app.mBrokersInfo = new BrokersInfo();
			app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
			app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
			showBrokers(app.mBrokersInfo);
		} else {
			mTvBroker.setText("请选择券商");
		}
		rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
		// The broker row opens the broker picker only while no broker is known or no trade login
		// is active.
		if (app.mBrokersInfo == null || !app.isTradeLogin) {
			rootView.findViewById(R.id.rl_account).setOnClickListener(mListener);
		}
	}

	/**
	 * 所有设置点击监听的控件
	 */
	protected void setListeners() {
		mTvBack.setOnClickListener(this);
		mBtnSubmit.setOnClickListener(this);
		mLayoutLoginGpOn.setOnClickListener(this);
		layout_yyb_code.setOnClickListener(this);
		iv_yyb2.setOnClickListener(this);
		iv_user.setOnClickListener(this);
		iv_user.setOnClickListener(this);
		iv_authCode.setOnClickListener(this);
		rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
		btn_checked.setOnClickListener(this);
		tv_clear.setOnClickListener(this);
	}

	/**
	 * Shows the clear button only while the account field holds text.
	 */
	private TextWatcher mTvWatcherAuth = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() > 0) {
				tv_clear.setVisibility(View.VISIBLE);
			} else {
				tv_clear.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Opens the broker list; the chosen broker is expected to come back through onEvent as a
	 * BrokersEvent.
	 */
	private View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.rl_account:
					startActivity(new Intent(context, QLSelectBrokersActivity.class));
					break;
			}
		}
	};

	/**
	 * Request code 1 is the phone verification started in getLayoutId; a cancel there ends the
	 * activity. A RESULT_ACCOUNT reply from the account list replaces zjzh and shows it masked.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
			getActivity().finish();
		} else if (resultCode == AccountManageActivity.RESULT_ACCOUNT) {
			zjzh = data.getStringExtra("account_gp_zjzh");
			mEtAccount.setText(AccountCrypto.mask(data.getStringExtra("account_gp_zjzh")));
			mEtAccount.setSelection(mEtAccount.getText().toString().trim().length());
		}
	}

	/**
	 * Submit runs its checks in order: network, non-empty account, non-empty password, then the
	 * captcha. Login only starts once READ_PHONE_STATE is granted, either here or later in
	 * onRequestPermissionsResult.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_login_trade:
				String account_gp = mEtAccount.getText().toString().trim();
				PassWord_gp = mEtPassword.getText().toString().trim();
				if (!DeviceUtils.isNetworkConnected(context)) {
					showToast("请检查网络是否连接!");
					return;
				}
				if (TextUtils.isEmpty(account_gp)) {
					showMessage("输入账户不能为空！");
					return;
				}
				// The typed text is matched against the stored zjzh, so an untouched masked field
				// still gives the real account.
				account = AccountCrypto.unmask(account_gp, zjzh);
				if (TextUtils.isEmpty(PassWord_gp)) {
					showMessage("输入密码不能为空！");
					return;
				}
				if (checkSafeCode()) {
					//动态检查权限
					if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
						Logger.info(TAG, "READ_PHONE_STATE Permission Denied");
						// Request code 122 is matched in onRequestPermissionsResult, which fills
						// the device identifiers and logs in on both grant and denial.
						ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
					} else {
						Logger.info(TAG, "READ_PHONE_STATE Permission 已授权");
						app.IMEI = DeviceUtils.getImei(getActivity());
						app.IMSI = DeviceUtils.getImsi(getActivity());
						app.ICCID = DeviceUtils.getIccid(getActivity());
						app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
						login(lstAddr);
					}
				}
				break;
			case R.id.layout_logingp_on:
				// The chosen minute value is saved both to preferences and to app.ProgressTimeGP,
				// so initData restores it next time.
				mMinutePopup = new ProgressPopup(getActivity(), 1);
				mMinutePopup.setAnimationStyle(R.style.PopupAnimation);
				if (mMinutePopup.isShowing()){
					mMinutePopup.dismiss();
				}else {
					mMinutePopup.showAtLocation(mLayoutLoginGpOn, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,10);
					mMinutePopup.isShowing();
					//刷新界面
					mMinutePopup.setMinuteSelectListener(new ProgressPopup.MinuteSelectListener() {
						@Override
						public void onMinuteSelected(String timeGP) {
							mTvLoginGpMinute.setText(timeGP+"分钟");
							app.spUtils.putString("ProgressTimeGP_progress",timeGP);
							app.ProgressTimeGP = timeGP;
						}
					});
				}
				break;
			case R.id.iv_yyb2: // 下拉列表营业部
				spinnerYybCode.performClick();
				break;
			case R.id.iv_user: // 弹出选择已经保存委托的账号
				Intent intent = new Intent(getActivity(), AccountManageActivity.class);
				intent.putExtra("from_which_page_account", 14);
				startActivityForResult(intent, 2);
				break;
			case R.id.iv_authCode:
				// 点击生成图形验证码
				refreshAuthCode();
				break;
			case R.id.iv_accType:// 选择账户类型
				// With one option or none there is nothing to choose, so no dialog opens.
				if (mAccountTypeList.size() <= 1) return;
				showAccountTypeDialog(mAccountTypeList);
				break;
			case R.id.bt_check:// 选择安全方式
				// Same rule for security modes: a single mode gives no dialog.
				if (mAuthCodeList.size() <= 1) return;
				showAuthTypeDialog(mAuthCodeList);
				break;
			case R.id.tv_clear:
				mEtAccount.setText("");
				break;
		}
	}

	/**
	 * 刷新验证码
	 */
	private void refreshAuthCode() {
		// Makes a 4-character code and sets its image as the view background. In debug builds with
		// authType 0 the code is pre-filled; otherwise the input is cleared, except that debug
		// with another mode leaves the text untouched.
		code = mCaptchaGenerator.createCode(4);
		iv_authCode.setBackgroundDrawable(mCaptchaGenerator.createDrawable(code));
		Bitmap bitmap = mCaptchaGenerator.createDrawable(code).getBitmap();
		bitmap.recycle();
		if (QlMobileApp.getInstance().getIsDebug()) {
			if (authType == 0) {
				et_authCode.setText(code);
			}
		} else {
			et_authCode.setText("");
		}
	}

	/**
	 * 获取营业部索引Id
	 */
	private int getBusinessCode() {
		// Returns the spinner index last stored under Busines_Code by saveBusinessCode.
		int selectedYybIdx = 0;
		if (!TextUtils.isEmpty("" + app.spUtils.getInt("Busines_Code"))) {
			selectedYybIdx = app.spUtils.getInt("Busines_Code");
		} else {
			selectedYybIdx = 0;
		}
		return selectedYybIdx;
	}

	/**
	 * 营业部信息显示初始化
	 */
	private void initBusinessDept() {
		// The trade config is loaded lazily and shared with initAccountTypes; showBrokers replaces
		// it after a broker change.
		if (m_TradeCfg == null) {
			m_TradeCfg = app.getTradeCfg();
		}
		// Only the exact value "yes" turns the branch picker on; a missing key falls back to "no".
		String yyb = m_TradeCfg.getString("login", "是否需要设置营业部", "no");
		if (TextUtils.equals(yyb, "yes")) {
			m_nIsNeedYYB = 1;
		} else {
			m_nIsNeedYYB = -1;
		}
		if (m_nIsNeedYYB == 1) {
			layout_yyb_code.setVisibility(View.VISIBLE);
			zhongtaiIniFile = app.getTradZtMIniFile();
			// DepAccount gives the number of keys dep1..depN. Each non-blank entry becomes
			// "name,value" from its fields 1 and 3; for example, name X with value 12 is stored as
			// "X,12".
			int depCount = zhongtaiIniFile.getInt("trade_zhongtai", "DepAccount", 0);
			m_strYyb = new String[depCount];
			for (int k = 0; k < depCount; k++) {
				String dep = "dep" + (k + 1);
				String strText = zhongtaiIniFile.getString("trade_zhongtai", dep, "");
				if (strText.length() > 0) {
					String strTxt = StringUtils.getField(strText, 1, ',');
					int value = StringUtils.getIntField(strText, 3, ',');
					m_strYyb[k] = strTxt + "," + value;
				}
			}
			//设置营业部
			mYybAdapter = new YybAdapter();
			spinnerYybCode.setAdapter(mYybAdapter);
			spinnerYybCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Blank config lines leave null slots, and selecting one changes nothing.
					if (m_strYyb[position] == null) {
						return;
					}
					m_SelectedYYB = m_strYyb[position];
					m_SelectedYYBIdx = position;
					// The part after the comma becomes the branch code sent in sendTradeLogin;
					// "X,12" gives yybCode "12".
					app.yybCode = m_SelectedYYB.split(",")[1];
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			// Restores the saved position; the listener then copies that branch into app.yybCode.
			spinnerYybCode.setSelection(getBusinessCode());
		} else {
			layout_yyb_code.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the account-type and security-mode lists from the pipe-separated config values, picks
	 * the saved or first option of each, then sets up the captcha and branch views. showBrokers
	 * calls it again after switching brokers.
	 */
	private void initAccountTypes() {
		if (m_TradeCfg == null) {
			m_TradeCfg = app.getTradeCfg();
		}
		String zhlx = m_TradeCfg.getString("login", "账号类型", "");
		String anfs = m_TradeCfg.getString("login", "安全方式", "");
		app.fileVersion = m_TradeCfg.getString("base", "ver", "");
		// Splitting an empty string still gives one empty entry, so both lists end up with at
		// least one option and get(0) below is never null.
		String[] zhlx_array = zhlx.split("\\|");
		mAccountTypeList.clear();
		if (zhlx_array.length > 0) {
			for (int i = 0; i < zhlx_array.length; i++) {
				AccountOption accountOption = new AccountOption();
				accountOption.label = StringUtils.getField(zhlx_array[i], 1, ',');
				accountOption.value = StringUtils.getIntField(zhlx_array[i], 2, ',');
				StringUtils.getIntField(zhlx_array[i], 3, ',');
				mAccountTypeList.put(i, accountOption);
			}
		}
		// With no saved type the first config option is used; type 7 shows the customer-number
		// label, and any other shows the fund-account label.
		int accountTypeVal = app.spUtils.getInt("account_type_gp", -1);
		if (accountTypeVal == -1) {
			accountTypeVal = mAccountTypeList.get(0).value;
		}
		if (accountTypeVal == 7) {
			mTvType.setText("账户类型(客户号)");
		} else {
			mTvType.setText("账户类型(资金账号)");
		}
		accountType = accountTypeVal;

		// Security modes take the label from field 1 and the value from field 3, unlike account
		// types, which take the value from field 2.
		String[] anfs_array = anfs.split("\\|");
		mAuthCodeList.clear();
		if (zhlx_array.length > 0) {
			for (int i = 0; i < anfs_array.length; i++) {
				AccountOption authCodeOption = new AccountOption();
				authCodeOption.label = StringUtils.getField(anfs_array[i], 1, ',');
				authCodeOption.value = StringUtils.getIntField(anfs_array[i], 3, ',');
				StringUtils.getIntField(anfs_array[i], 2, ',');
				mAuthCodeList.put(i, authCodeOption);
			}
		}
		initAuthCodeView();
		initBusinessDept();
	}

	/**
	 * Protocol index taken from the risk URL; each risk questionnaire request and the
	 * RiskCheckActivity launch use it.
	 */
	private String protocolIndex;
	//保存GP账号
	private  void saveGpAccount(){
		// Scans slots GP_Account0..COUNTGP and removes the first one whose accName equals the
		// account, then appends it anew. For example, with COUNTGP 2 and the account in slot 1,
		// slot 1 is removed and the account is written to slot 3, and the count becomes 3.
		for (int j = 0; j < app.COUNTGP + 1; j++) {
			if (AccountStore.load(gson, cacheStore, "GP_Account" + j) != null) {
				String Sysname = AccountStore.load(gson, cacheStore, "GP_Account" + j).accName;
				if (TextUtils.equals(Sysname, account)) {
					AccountStore.remove(cacheStore, "GP_Account" + j);
					break;
				}
			}
		}
		// Appending raises COUNTGP, and the new value is persisted so the next scan covers the new
		// slot.
		saveGpAccountInfo();
		app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
	}

	/**
	 * Picks the saved mode or the first option's value, then shows the image captcha for mode 0 or
	 * a masked numeric code input for other modes. With a single option the chooser button is
	 * hidden for mode 0.
	 */
	private void initAuthCodeView() {
		if (mAuthCodeList.size() > 0) {
			int authCode =  app.spUtils.getInt("auth_code_gp", -1);
			if (authCode == -1) {
				authCode = mAuthCodeList.get(0).value;
			}
			// With several options, the button label is taken from the option whose value matches
			// authCode; if none matches, the label keeps its previous text.
			if (mAuthCodeList.size() != 1) {
				for (int i = 0; i < mAuthCodeList.size(); i++) {
					if (mAuthCodeList.get(i).value == authCode) {
						btn_checked.setText(mAuthCodeList.get(i).label);
						break;
					}
				}
				if (authCode == 0) {
					et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
					iv_authCode.setVisibility(View.VISIBLE);
					btn_checked.setVisibility(View.VISIBLE);
					et_authCode.setHint("请输入验证码");
				} else {
					iv_authCode.setVisibility(View.GONE);
					btn_checked.setVisibility(View.VISIBLE);
					et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					et_authCode.setHint("请输入口令验证码");
					et_authCode.setText("");
				}
			} else {
				if (mAuthCodeList.get(0).value == 0) {
					et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
					btn_checked.setVisibility(View.GONE);
					iv_authCode.setVisibility(View.VISIBLE);
					et_authCode.setHint("请输入验证码");
				} else {
					iv_authCode.setVisibility(View.GONE);
					btn_checked.setVisibility(View.VISIBLE);
					et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					et_authCode.setHint("请口令验证码");
					et_authCode.setText("");
					btn_checked.setText(mAuthCodeList.get(0).label);
				}
			}
			// authType is only set when at least one option exists; checkSafeCode and
			// sendTradeLogin read it.
			authType = authCode;
		}
	}
	//保存选择营业部索引码
	private  void saveBusinessCode(){
		// The index is kept only when the branch picker is on, so a config without branches leaves
		// the stored value alone.
		if (m_nIsNeedYYB == 1) {
			app.spUtils.putInt("Busines_Code", m_SelectedYYBIdx);
		}
	}
	//保存GPAccountInfo
	private  void saveGpAccountInfo(){
		// Increments first, so the new entry takes the next unused slot number.
		app.COUNTGP = app.COUNTGP + 1;
		Account account_c = new Account();
		account_c.accName = account;
		account_c.accPwd = PassWord_gp;
		// Each shareholder account of the logged-in account is stored by name, so the saved entry
		// carries its shareholder list.
		for (AccountInfo.StockHolderInfo stockHolderInfo : app.gpAccountInfo.gdzhList) {
			Shares shares = new Shares();
			shares.shaName = stockHolderInfo.gdzh;
			account_c.lst.add(shares);
		}
		AccountStore.save(account_c, gson, cacheStore, "GP_Account" + app.COUNTGP);
	}
	//上次成功登录时间
	@SuppressLint("SimpleDateFormat")
	private void saveLoginTime() {
		// Stores the local time of this successful login as text.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String format = simpleDateFormat.format(new Date());
		Logger.debug("当前时间："+format);
		app.spUtils.putString("login_time_gp", "" + format);
	}
	/**
	 * Adapter over the static m_strYyb array that shows only the name part of each "name,code"
	 * entry.
	 */
	private class YybAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null array means no branch list has been built yet, so the spinner stays empty.
			return m_strYyb == null ? 0 : m_strYyb.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the row view through its tag holder; a null entry shows as empty text.
		 */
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
			String[] strArray = (m_strYyb[position] == null ? "" : m_strYyb[position]).split(",");
			holder.textView.setText(strArray[0] + "");
			return convertView;
		}

		public final class ViewHolder {
			public TextView textView;
		}

	}

	/**
	 * Lists the saved trade addresses, marks and preselects the one in use, and logs in again
	 * against the single address picked. With no saved addresses it does nothing.
	 */
	private void showTradeAddressDialog() {
		List<String> lstAddress = app.spUtils.getStringList("addr_trade_gp");
		String curAddr = app.mConnectAddress.gpAddress;
		if (lstAddress == null || lstAddress.size() < 1) {
			return;
		}
		List<String> lstItems = new ArrayList<>();
		int selIndex = 0;
		int index = 0;
		for (String obj : lstAddress) {
			String addrName = obj;
			if (TextUtils.equals(obj, curAddr)) {
				addrName += " (当前连接服务器)";
				selIndex = index;
			}
			lstItems.add(addrName);
			index++;
		}
		addrDialogIsShowing = true;
		AddressPickerDialog dialog = new AddressPickerDialog(context);
		dialog.setTitle("选择交易服务器");
		// addrDialogIsShowing is set to true before the dialog opens, so showErrorDialog stays
		// silent while the user picks a server.
		dialog.setItems(lstItems, selIndex, (text, position) -> {
			List<String> lst = new ArrayList<>();
			lst.add(lstAddress.get(position));
			Logger.info("address==选择==>" + lst.get(0));
			login(lst);
			addrDialogIsShowing = false;
		});
		dialog.show();
	}

	/**
	 * Reads the old, new and confirm fields from the dialog view and stops at the first empty
	 * field or at a mismatch. It then keeps the new value in commandPwd and sends a type 4
	 * password change, whose reply arrives as FN_MODIFY_PWD in handleMessage.
	 */
	public void modfiyPwd(View view) {
		EditText et_pwd, et_newPwd, et_confirmPwd;
		et_pwd = view.findViewById(R.id.et_pwd);
		et_newPwd = view.findViewById(R.id.et_newPwd);
		et_confirmPwd = view.findViewById(R.id.et_confirmPwd);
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
		modifyPassword(pwd, newPwd, 4);
	}

	/**
	 * Shown from loginByType when the server's loginType is "1"; the login only finishes after the
	 * change succeeds.
	 */
	private void showModifyPwdDialog() {
		View commandPwdView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
		OptionDialog optionDialog = new OptionDialog(getActivity());
		optionDialog.setTitle("修改口令");
		optionDialog.setCustomView(commandPwdView, (text, position) -> modfiyPwd(commandPwdView));
		optionDialog.show();
	}

	/**
	 * Shows the server's risk notice, if any, and acts on the button code per ForceRiskBJ. Code
	 * "0" always stops the login; "1" or "2" continue to loginByType; "3" or "4" open QQBIniURL
	 * instead. When ForceRiskBJ is "2" and MutualBJ is "1", the chosen code is also sent back with
	 * sendMutualValue.
	 */
	private void showRiskInfo() {
		String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
		if (!TextUtils.isEmpty(riskInfo)) {
			Bundle args = new Bundle();
			args.putString("dialog_content", riskInfo);
			args.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
			RiskInfoDialog riskDialog = RiskInfoDialog.newInstance(args);
			String forceRiskBJ = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
			riskDialog.setListener(result -> {
				riskDialog.dismiss();
				// An empty or "0" flag continues on any code other than "0"; the "2" branch below
				// then does not match.
				if (TextUtils.isEmpty(forceRiskBJ) || "0".equals(forceRiskBJ)) {
					if ("0".equals(result.code)) return;
					loginByType();
				}
				if ("1".equals(forceRiskBJ)) {
					if ("0".equals(result.code)) return;
					if (!"1".equals(result.code) && !"2".equals(result.code)) {
						if ("3".equals(result.code) || "4".equals(result.code)) {
							String url = app.gpAccountInfo.mBasicInfo.QQBIniURL;
							if (!TextUtils.isEmpty(url)) {
								if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
									Intent intent = new Intent();
									intent.setAction("android.intent.action.VIEW");
									Uri contentUrl = Uri.parse(url);
									intent.setData(contentUrl);
									startActivity(intent);
								} else {
									// A non-http URL is taken as comma-separated data, and the
									// first character after the first comma is the protocol index;
									// for example, "p,3x" gives "3". This starts the questions,
									// answers and paper request chain.
									protocolIndex = url.split(",")[1].substring(0,1);
									Logger.verbose(TAG, "mutualInfoClick: " + protocolIndex);
									requestRiskQuestions(protocolIndex);
								}
							}
							return;
						}
					} else {
						loginByType();
					}
				}
				//同时设置了风险告知和互动信息的

				String mutualBJ = app.gpAccountInfo.mBasicInfo.MutualBJ;

				// With flag "2", code "0" sends the value without logging in, and codes "1" and
				// "2" send it when MutualBJ is "1" before logging in.
				if ("2".equals(forceRiskBJ)) {
					if ("0".equals(result.code)) {
						if ("1".equals(mutualBJ)) {
							sendMutualValue(result.code);
						}
					} else if ("1".equals(result.code) || "2".equals(result.code)) {
						if ("1".equals(mutualBJ)) {
							sendMutualValue(result.code);
							loginByType();
						} else {
							loginByType();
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
								protocolIndex = url.split(",")[1].substring(0,1);
								Logger.verbose(TAG, "mutualInfoClick: " + protocolIndex);
								requestRiskQuestions(protocolIndex);
							}
						}
					}
				}
			});

			riskDialog.show(getFragmentManager(), "riskInfo");
		} else {
			loginByType();
		}
	}

	/**
	 * A loginType of "1" requires a new command password first, and the login is completed from
	 * the FN_MODIFY_PWD reply.
	 */
	private void loginByType() {
		if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
			showModifyPwdDialog();
		} else {
			app.isGpLogin = true;
			doLogin();
		}
	}

	/**
	 * 检查登录的验证码是否正确
	 */
	private boolean checkSafeCode() {
		// Only the image-captcha mode (authType 0) is checked, and only when m_nAuthCodeMode is 1;
		// every other mode passes.
		if (authType != 0) return true;
		String safeCode = et_authCode.getText().toString().trim();
		// The comparison is exact and case-sensitive, and a wrong entry swaps in a new captcha so
		// the old code cannot be reused.
		if (m_nAuthCodeMode == 1) {
			if (safeCode.length() < 1) {
				showToast("请输入验证码!");
				return false;
			}
			if (!code.equals(safeCode)) {
				showToast("验证码不正确!");
				refreshAuthCode();
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a one-element list with the first address that contains qsName, or the input list
	 * when qsName is empty or nothing matches. For example, ["a-1","b-2"] with "b" gives ["b-2"].
	 * lstAddress must be non-null when qsName is non-empty.
	 */
	private List<String> filterAddressByName(List<String> lstAddress, String qsName) {
		List<String> lstFind = new ArrayList<>();
		if (!TextUtils.isEmpty(qsName)) {
			for (String obj : lstAddress) {
				if (obj.contains(qsName)) {
					lstFind.add(obj);
					break;
				}
			}
		}
		if (lstFind.size() == 0) {
			return lstAddress;
		}
		return lstFind;
	}

	/**
	 * Builds the trade connection for the given addresses and either connects or, when already
	 * connected, sends the version. The next step arrives as message 100 with arg1 0 in
	 * handleMessage, which calls startLogin.
	 */
	private void login(final List<String> lstAddress) {
		addrDialogIsShowing = false;
		showProgress("登录中，请稍侯...");
		// If no connection object results, the progress is closed and login stops here.
		app.initGpTradeNet(lstAddress);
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
	 * Reports the notice button code to the server over the same connection, using the account and
	 * password stored at login.
	 */
	private void sendMutualValue(String Value) {
		app.mTradegpNet.setHandler(netHandler);
		SdxInfo request = new SdxInfo();
		request.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
		request.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
		request.mutualValue = Value;
		app.mTradegpNet.sendMutualValue(request);
	}

	/**
	 * Replaces any open prompt with a new one; its OK button opens the server picker so the user
	 * can retry on another address.
	 */
	private void showErrorDialog(String msg) {
		if (addrDialogIsShowing) return; // 切换地址过程中，不显示错误信息
		try {
			// Closes the old dialog first, so only one prompt is showing and mDialog always refers
			// to the visible one.
			if (mDialog != null && mDialog.isShowing()) { // 关闭上一个提示框
				mDialog.cancel();
				mDialog.dismiss();
				mDialog = null;
			}
			mDialog = new DialogUtils(context, msg, "提示", null, true);
			mDialog.setonClick(new IClickCallBack() {
				@Override
				public void onClickCancel() {
					mDialog.dismiss();
				}

				@Override
				public void onClickOk() {
					// The picker calls login again with the chosen address.
					showTradeAddressDialog();
					mDialog.dismiss();
				}
			});
			mDialog.show();
		} catch (Exception e) {
			Logger.debug(TAG + "--->DialogShow:" + e.toString());
		}
	}

	/**
	 * Final step of a successful login: starts the heartbeat off the main thread, remembers the
	 * account, updates the saved account list, posts LoginEvent(2, 3), records time and branch,
	 * and closes the activity.
	 */
	private void doLogin() {
		app.isGpLogin = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (app != null && app.mTradegpNet != null) {
					app.mTradegpNet.startHeartbeat();
				}
			}
		}).start();
		// Stores the real account, which initData shows masked next time.
		app.spUtils.putString("account_gp", account);

		// 保存股票账号,包括资金账号及所对应的股东账号
		saveGpAccount();
		EventBus.getDefault().post(new LoginEvent(2, 3));
		//保存登录时间
		saveLoginTime();
		//保存营业部代码索引
		saveBusinessCode();
		getActivity().finish();
	}

	/**
	 * Receives replies from the trade connection. For what 100, arg1 0 starts the login and arg1 1
	 * is a login reply; other arg1 values are password or risk replies. What values 102, 107 and
	 * 205 carry error outcomes, and each of them refreshes the captcha.
	 */
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 100:
				// The password and code are read again here, since they may have changed since the
				// click.
				if (msg.arg1 == 0) {
					PassWord_gp = mEtPassword.getText().toString().trim();
					commandPwd = et_authCode.getText().toString().trim();
					startLogin(account, PassWord_gp, accountType);
				} else if (msg.arg1 == 1) {
					dismissProgress();
					app.gpAccountInfo.mBasicInfo.safeType = authType;
					app.gpAccountInfo.mBasicInfo.accountType = accountType;
					app.gpAccountInfo.mBasicInfo.PassWord = PassWord_gp;
					app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;


					// The password is stored under a key made of "ACCOUNT" plus the account
					// number.
					app.spUtils.putString("ACCOUNT"
							+ account, PassWord_gp);

					// When gpSdxEnable is set, an AccountHint is shown first and its dialog leads
					// on to showRiskInfo; without the flag, login goes straight to loginByType.
					if (app.gpSdxEnable) {
						String AccountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
						if (!TextUtils.isEmpty(AccountHint)) {
							Bundle args = new Bundle();
							args.putString("dialog_content", AccountHint);
							args.putString("dialog_button", getString(R.string.ql_ok));
							RiskInfoDialog dlg = RiskInfoDialog.newInstance(args);
							dlg.setListener(result -> {
								dlg.dismiss();
								showRiskInfo();
							});

							dlg.show(getFragmentManager(), "accounthint");
						} else {
							showRiskInfo();
						}
					} else {
						loginByType();
					}
				} else {
					// The new command password becomes current and the login completes through
					// doLogin.
					if (msg.arg1 == Packet.FN_MODIFY_PWD) {
						showMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
						app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
						app.isGpLogin = true;
						doLogin();
						saveLoginTime();
						//保存营业部代码索引
						saveBusinessCode();
						getActivity().finish();
					} else if (msg.arg1 == Packet.FN_RISK_QUESTIONS) {

						Logger.debug(TAG, "handlerRecvMsg: 取试题信息成功");
						// Each row becomes a numbered question ("1、title", "2、title" and so on),
						// and the list is cleared first so a repeated request does not pile up.
						TradeResponse response = (TradeResponse) msg.obj;
						mRiskQuestions.clear();
						int count = response.getRowCount();
						for (int i = 0; i < count; i++) {
							response.moveTo(i);
							int questionNo = response.getInt(Packet.F_QUEST_NO);
							String descr = response.getString(Packet.F_QUEST_TITLE);
							RiskCheckData data = new RiskCheckData();
							data.questNo = questionNo;
							data.orderNum = i + 1;
							data.title = data.orderNum + "、" + descr;
							mRiskQuestions.add(data);
						}

						// Answers are requested only after the questions arrive, because they are
						// attached to questions by number.
						requestRiskAnswers(protocolIndex);
					} else if (msg.arg1 == Packet.FN_RISK_ANSWERS) {
						Logger.debug(TAG, "handlerRecvMsg: 取取答案信息成功");
						TradeResponse response = (TradeResponse) msg.obj;
						int count = response.getRowCount();
						for (int i = 0; i < count; i++) {
							response.moveTo(i);
							String option = response.getString(Packet.F_ANSWER);
							int questionNo = response.getInt(Packet.F_QUEST_NO);
							// Options for question numbers not in the list are dropped.
							RiskCheckData data = RiskCheckData.getDataFromQuestNo(questionNo, mRiskQuestions);
							if (data != null) {
								data.chooseItem.add(option);
							}
						}
						// The paper request comes last, and its reply opens the questionnaire with
						// the complete list.
						requestRiskPaper(protocolIndex);
					} else if (msg.arg1 == Packet.FN_RISK_PAPER) {
						Logger.debug(TAG, "handlerRecvMsg: 取试卷信息成功");
						TradeResponse response = (TradeResponse) msg.obj;
						String paperTitle = response.getString(Packet.F_PAPER_TITLE);
						try {
							Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("paper_title", paperTitle);
							bundle.putString("protical_index", protocolIndex);
							bundle.putInt("from_where", 2);
							// The list is passed as Serializable, so RiskCheckData must stay
							// serializable.
							bundle.putSerializable("paper_item", (Serializable) mRiskQuestions);
							intent.putExtras(bundle);
							getActivity().startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				break;
			// An error text arrives here. For broker 34, a machine-binding error retries at once
			// with security mode 1 and leaves the progress open.
			case 102:
				if (msg.obj instanceof String) {
					String result = (String) msg.obj;
					if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && result.contains("您的账户已做过机器绑定")) {
						// 账户已绑定机器时，改用安全方式1重新登录
						Logger.debug("您的账户已做过机器绑定");
						authType = 1;
						startLogin(account, PassWord_gp, accountType);
						return;
					}
					// A connection-failure text gets the dialog that offers another server; other
					// texts are shown unless a prompt is already open.
					dismissProgress();
					if (result.contains("连接交易服务器失败")) {
						showErrorDialog("连接交易服务器失败!");
						return;
					}
					if (mDialog == null || !mDialog.isShowing()) {
						showMessage(result);
					}
				}
				// A fresh captcha is needed after each failed attempt, because checkSafeCode
				// compares against the current code.
				refreshAuthCode();
				break;
			// arg1 1 means a connection failure and gets the server-switch dialog; otherwise a
			// string payload is shown.
			case 107:
				dismissProgress();
				if (msg.arg1 == 1) {
					showErrorDialog("连接交易服务器失败!");
				} else if (msg.obj instanceof String) {
					showMessage((String) msg.obj);
				}
				refreshAuthCode();
				break;
			// Tells a server failure, which gets a dialog, apart from a lost network, which gets a
			// toast.
			case 205:
				dismissProgress();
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
	 * 按协议索引请求试卷信息
	 * @param protocolIndex
	 */
	private void requestRiskPaper(String protocolIndex) {

		// Last of three requests that share protocolIndex and the stored account. Each one sets
		// the handler so its reply comes to handleMessage.
		app.mTradegpNet.setHandler(netHandler);
		SdxInfo request = new SdxInfo();
		request.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
		request.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
		request.ProtocalIndex = protocolIndex;
		app.mTradegpNet.queryRiskPaper(request);
	}

	/**
	 * 按协议索引请求试题答案
	 * @param protocolIndex
	 */
	private void requestRiskAnswers(String protocolIndex) {
		app.mTradegpNet.setHandler(netHandler);

		SdxInfo request = new SdxInfo();
		request.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
		request.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
		request.ProtocalIndex = protocolIndex;
		app.mTradegpNet.queryRiskAnswers(request);
	}

	/**
	 * First of the questionnaire chain; its FN_RISK_QUESTIONS reply leads on to
	 * requestRiskAnswers.
	 */
	private void requestRiskQuestions(String protocolIndex) {
		app.mTradegpNet.setHandler(netHandler);

		SdxInfo request = new SdxInfo();
		request.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
		request.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
		request.ProtocalIndex = protocolIndex;
		app.mTradegpNet.queryRiskQuestions(request);
	}

	/**
	 * 选择安全方式
	 *
	 * @param authCodeList
	 */
	private void showAuthTypeDialog(SparseArray<AccountOption> authCodeList) {
		// Preselects the option matching the current authType and falls back to 0 when none
		// matches.
		int defaultSelectIndex = 0;
		String[] authCodeStrList = new String[authCodeList.size()];
		for (int i = 0; i < authCodeList.size(); i++) {
			if (authCodeList.get(i).value == authType) {
				defaultSelectIndex = i;
			}
			authCodeStrList[i] = authCodeList.get(i).label;
		}
		OptionDialog optionDialog = new OptionDialog(getActivity());
		// Saves and applies the chosen mode and switches the input between the image captcha and a
		// masked numeric code.
		optionDialog.setItems(authCodeStrList, defaultSelectIndex, (text, position) -> {
			app.spUtils.putInt("auth_code_gp", authCodeList.get(position).value);
			authType = authCodeList.get(position).value;
			if (authCodeList.get(position).value == 0) {
				iv_authCode.setVisibility(View.VISIBLE);
				et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
				et_authCode.setHint("请输入验证码");
				refreshAuthCode();
			} else {
				iv_authCode.setVisibility(View.GONE);
				et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
				et_authCode.setHint("请输入口令验证码");
				et_authCode.setText("");
			}
			btn_checked.setText(text);
		});
		optionDialog.show();

	}

	/**
	 * 选择账户类型
	 *
	 * @param accountTypeList
	 */
	private void showAccountTypeDialog(SparseArray<AccountOption> accountTypeList) {
		// Preselects the current accountType, then saves the choice and updates the label, where 7
		// means customer number.
		int defaultSelectIndex = 0;
		String[] zhlxStrList = new String[accountTypeList.size()];
		for (int i = 0; i < accountTypeList.size(); i++) {
			if (accountTypeList.get(i).value == accountType) {
				defaultSelectIndex = i;
			}
			zhlxStrList[i] = accountTypeList.get(i).label;
		}
		OptionDialog optionDialog = new OptionDialog(getActivity());
		optionDialog.setItems(zhlxStrList, defaultSelectIndex, (text, position) -> {
			app.spUtils.putInt("account_type_gp", accountTypeList.get(position).value);
			accountType = accountTypeList.get(position).value;
			if (accountTypeList.get(position).value == 7) {
				mTvType.setText("账户类型(客户号)");
			} else {
				mTvType.setText("账户类型(资金账号)");
			}
		});
		optionDialog.show();
	}
	/**
	 * Reads the MAC address and the typed security code on the calling thread, then gets the IP
	 * and sends the login on a background task.
	 */
	public void startLogin(final String account, final String password, final int type) {
		loginMac = DeviceUtils.getMacAddress(getActivity());
		loginSafePwd = et_authCode.getText().toString().trim();
		AsyncRunner.execute(new AsyncRunner.TaskCallback() {
			@Override
			public void run() {
				String ip = DeviceUtils.getIpAddress();
				sendTradeLogin(account, password, type, ip);
			}
		});
	}
	/**
	 * 登录
	 *
	 * @param account  账号
	 * @param password 交易密码
	 * @param type     账户类型
	 */
	private void sendTradeLogin(String account, String password, int type, String ip) {
		// The handler is set again so the login reply reaches this fragment.
		app.mTradegpNet.setHandler(netHandler);
		TradeLoginBean bean = new TradeLoginBean();
		bean.type = type;
		bean.att = 0;
		bean.market = 0;
		bean.account = account;
		bean.tradePwd = password;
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
		// Only mode 4 sends the typed code; every other mode sends an empty safePwd.
		if (authType == 4) {
			bean.safeType = authType;
			bean.safePwd = loginSafePwd;
		} else {
			bean.safeType = authType;
			bean.safePwd = "";
		}
		bean.fileVersion = app.fileVersion;
		app.mTradegpNet.login(bean, 5);
		// Keeps the sent login fields as JSON in preferences.
		app.spUtils.putString("gplogin_info", new Gson().toJson(bean));

	}

	/**
	 * 账号类型实体对象
	 */
	private class AccountOption {
		public String label = "";
		public int value;
	}

	/**
	 * Applies a broker: shows its name and icon, falling back to the default icon when
	 * appicon_<code> is missing. It collects matching addresses, saves them, and reloads the trade
	 * config and option lists.
	 */
	private void showBrokers(BrokersInfo brokers) {
		mTvBroker.setText(brokers.qsName);
		app.mBrokersInfo = brokers;
		String iconName = "appicon_" + brokers.qsdm;
		int imgId = getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
		Logger.info(TAG, "imgId:" + imgId);
		btnQs.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
		// A set drops addresses present in both the server list and the bundled brokers.cfg, so
		// the saved list holds no duplicates and its order is not kept.
		HashSet<String> addrSet = new HashSet<>();

		//从服务器获取的配置数据加入到地址中
		String serverAddrList = app.spUtils.getString("addr_list");
		if (!TextUtils.isEmpty(serverAddrList)) {
			Logger.info(TAG, "serverAddrList=" + serverAddrList);
			// The number of '|' characters caps how many addrN keys are read; reading stops at the
			// first missing key. Only rows that name the broker and lack the 期权 marker are kept,
			// and each keeps its text before the first '|'.
			int rowCount = countOccurrences(serverAddrList, "|");
			int index = 1;
			for (int n = 1; n <= rowCount; n++) {
				String row = StringUtils.getValue(serverAddrList, "addr" + index++, '=', ',');
				if (!TextUtils.isEmpty(row)) {
					if (row.contains(brokers.qsName) && !row.contains("期权")) {
						Logger.info(TAG, "serveraddr:" + row);
						addrSet.add(row.split("\\|")[0]);
					}
				} else {
					break;
				}
			}
		}

		// Rows from the bundled brokers.cfg follow the same rules as the server list above.
		IniFile config = new IniFile();
		config.load(config.readFile(context, "brokers.cfg"));

		String addrList = config.getString("addr_list", "add", "");
		Logger.info(TAG, "addrList=" + addrList);

		int rowCount, index;

		rowCount = countOccurrences(addrList, "|");
		index = 1;
		for (int n = 1; n <= rowCount; n++) {
			String row = StringUtils.getValue(addrList, "addr" + index++, '=', ',');
			if (!TextUtils.isEmpty(row)) {
				if (row.contains(brokers.qsName) && !row.contains("期权")) {
					Logger.info(TAG, "localaddr:" + row);
					addrSet.add(row.split("\\|")[0]);
				}
			} else {
				break;
			}
		}


		lstAddr = new ArrayList<String>();
		lstAddr.addAll(addrSet);
		for (String str : lstAddr) {
			Logger.info(TAG, "Final addr--->" + str);
		}
		// Stored under addr_trade_gp, which initData, showTradeAddressDialog and the login read.
		app.spUtils.putList(lstAddr, "addr_trade_gp");

		//切换券商后重新读取相应的配置文件
		String tradeconfig = "trade_server" + brokers.qsdm + ".ini";
		Logger.info(TAG, "读取配置文件:" + tradeconfig);
		// The config is reset before it is read again, so initAccountTypes builds options for the
		// new broker.
		app.resetConfigurationFile();
		m_TradeCfg = app.getTradeCfg();
		initAccountTypes();
	}

	/**
	 * Counts matches by searching again one character past each hit, so "a|b|c" with "|" gives 2
	 * and an empty source gives 0. The -2 start value makes the first search begin at index 0.
	 */
	private int countOccurrences(String source, String string) {
		int lastIndex = -2;
		int count = 0;
		while (lastIndex != -1) {
			if (lastIndex == -2) lastIndex = -1;
			lastIndex = source.indexOf(string, lastIndex + 1);
			if (lastIndex != -1) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Both grant and denial continue to login; on denial, fixed placeholder texts and empty
	 * strings stand in for the device identifiers.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 122:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					app.IMEI = DeviceUtils.getImei(getActivity());
					app.IMSI = DeviceUtils.getImsi(getActivity());
					app.ICCID = DeviceUtils.getIccid(getActivity());
					app.LINENUMBER = DeviceUtils.getLineNumber(getActivity());
					login(lstAddr);
				} else {
					app.IMEI = "NoPermissionGetIMEI";
					app.IMSI = "NoPermissionGetIMSI";
					app.ICCID = "";
					app.LINENUMBER = "";
					login(lstAddr);
				}
				break;
		}

	}

	/**
	 * Sends the change with the stored account and password; the reply comes back as
	 * FN_MODIFY_PWD.
	 */
	private void modifyPassword(String pwd, String newPwd, int type) {
		app.mTradegpNet.setHandler(netHandler);
		ModfiyPwdBean request = new ModfiyPwdBean();
		request.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
		request.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
		request.pwd = pwd;
		request.newPwd = newPwd;
		request.pwdType = type;
		app.mTradegpNet.modifyPassword(request);
	}
	/**
	 * Runs on the main thread because it updates views; it applies the broker and saves it for
	 * initBrokers to restore.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BrokersEvent event) {
		BrokersInfo brokers = event.getBrokers();
		if (brokers == null) return;
		showBrokers(brokers);
		app.spUtils.putInt("brokers_code", brokers.qsdm);
		app.spUtils.putString("brokers_name", brokers.qsName);
	}

	/**
	 * Filled by the question and answer replies and passed to RiskCheckActivity with the paper
	 * reply.
	 */
	private List<RiskCheckData> mRiskQuestions = new ArrayList<>();
}
