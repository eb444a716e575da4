/*
 * Process-wide singleton holding the app's shared state: connection clients for quote, trade,
 * certification and message servers, their address arrays, login and timeout flags, account and
 * quote data, and cached INI configuration. init must run first, with an Application context; it
 * sets up Realm, Stetho and the DataManager, resets the stored address lists, seeds default
 * preferences, registers a connectivity receiver and builds QlmobileConfig. The init*Net methods
 * run later with server address lists; each one builds a client, copies the addresses into an
 * array and passes the array and its count to the client's initAddress. Config getters parse named
 * INI files through IniFile; getTradeCfg keeps its result in mTradeIniFile until
 * resetConfigurationFile or a successful saveConfigFile clears it.
 */
package com.sellalia.common.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import net.alvotec.TradeNetClient;
import net.alvotec.TradeQhNet;
import net.alvotec.TradeQqNet;
import net.alvotec.CertifyNet;
import core.lib.net.conn.hq.client.HqNet;
import core.lib.net.conn.hq.ConnectionState;

import app.oblatra.OblaTraCache;

import core.lib.data.DataManager;
import core.lib.data.NetDataSource;
import core.lib.data.LocalDataSource;

import com.facebook.stetho.Stetho;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mszq.sjqqb.R;
import com.sellalia.common.basenew.SplashActivity;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.BrokersInfo;
import com.sellalia.common.bean.ConnectAddress;
import com.sellalia.common.bean.KLineData;
import com.sellalia.common.bean.KLineInfo;
import com.sellalia.common.bean.KlineSetingInfor;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockPosition;
import com.sellalia.common.bean.TMenu;
import com.sellalia.common.bean.TradeDataInfo;
import com.sellalia.common.bean.TrendInfo;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.bean.ZxStockInfoOld;
import com.sellalia.common.receiver.NetworkChangedReceiver;
import com.sellalia.newlogin.LoginPrefs;
import com.sellalia.utils.CacheStore;
import com.sellalia.utils.CrashReporter;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.StringUtils;
import com.uphyca.stetho_realm.RealmInspectorModulesProvider;

import io.realm.Realm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.litepal.LitePalApplication;

public class QlMobileApp {

	/**
	 * Name of the trade server config that getTradeConfigure loads twice: once through the
	 * IniFile(Context, String) constructor and once from the app's files directory, where
	 * saveConfigFile writes downloaded copies.
	 */
	public static final String TRADECFG = "trade_server.ini";

	/**
	 * 股票行情列表
	 */
	public static final String HQ_LIST_INI = "gphqlist.ini";
	public static final String FUTURES_INI = "futures.ini";
	public static final String FUTURES_TRADE_INI = "futures_trade.ini";
	private static final String CONFIGPATH = "qlmobile.cfg";
	private static final String TRADEPATH = "trade.cfg";
	private static final String TRADEZTPATH = "trade_zhongtai.cfg";
	public static byte queryCodeType;
	public static boolean isMove = false;
	public static boolean isShow = false;
	/**
	 * volatile is needed for the double-checked locking in getInstance, so another thread never
	 * sees a reference to a partly built instance.
	 */
	private static volatile QlMobileApp mQlMobileApp;
	public ConnectAddress mConnectAddress;
	/**
	 * Each client stays null until its init*Net method receives a non-empty address list, so
	 * callers must check for null before using it.
	 */
	public TradeNetClient mTradegpNet;
	public TradeQhNet mTradeqhNet;
	public HqNet mHqNet;
	public HqNet mHqNet1;
	public TradeQqNet mTradeqqNet;
	public HqNet mMessageNet;
	public CertifyNet mCertifyNet;
	public QlmobileConfig mConfigInfo;
	/**
	 * Each address array is paired with a count field set to its length, and the two are always
	 * passed together to the matching client's initAddress.
	 */
	public String[] mAddress_hq;// 股票行情地址
	public int mAddrNum_hq;// 可供选择的股票行情地址数
	public String[] mAddress_GP;// 股票交易地址
	public int mAddrNum_GP;// 可供选择的股票交易地址数
	public String[] mAddress_QH;// 期货交易地址
	public int mAddrNum_QH;// 可供选择的期货交易地址数
	public String[] mAddress_QQ;// 期权交易地址
	public int mAddrNum_QQ;// 可供选择的期权交易地址数
	public String[] mAddress_message;// 推送服务器地址
	public int mAddrNum_message;// 可供选择的推送服务器地址数
	public String[] mAddress_Certify;// 认证地址
	public int mAddrNum_Certify;// 可供选择的认证地址数
	public String fieldPMDTxt;
	public String echoInfo;
	public String notificationMsg;// 重要信息的标题
	/**
	 * init sets each of these to its own name, for example HqIp = "HqIp", which is also the INI
	 * section name that getAddresWithName reads.
	 */
	public String RzIp, HqIp, QqIp, GpIp;
	public String IMEI = "NoPermissionGetIMEI";
	public String IMSI = "NoPermissionGetIMSI";
	public String ICCID = "";
	public String LINENUMBER = "";
	public long lastTimeQQ = 0;
	public long lastTimeGP = 0;
	public boolean IsQQTimeOut = false;
	public boolean IsGPTimeOut = false;
	public boolean IsBackground = false;
	public boolean IsShowImportNotice = false;
	public boolean IsShowRiskTip = false;
	public boolean qqSdxEnable = true;
	public boolean gpSdxEnable = true;
	public boolean isTradeLogin = false;
	public boolean isqqReconnect = true;
	public boolean isGpLogin = false;
	public boolean isgpReconnect = true;
	public boolean isFuturesLogin = false;
	public List<StockPosition> lstStock = new ArrayList<>();
	public int position = 0;
	public int COUNTQQ = 0;
	public int COUNTGP = 0;
	public TradeDataInfo trade = new TradeDataInfo();
	public AccountInfo qqAccountInfo = new AccountInfo();
	public AccountInfo gpAccountInfo = new AccountInfo();
	public String passport = "";
	public TMenu mTMenu = new TMenu();
	public List<StockInfo> mStockInfos = new ArrayList<>();
	public List<TrendInfo> mTrendInfos = new ArrayList<>();
	public ArrayList<KLineInfo> mKLineInfo = new ArrayList<>();
	public KLineData kLineData = new KLineData();
	public List<ZxStockInfo> mZxStockInfos = new ArrayList<>();
	public String QQZJZH = "";
	public String GPZJZH = "";
	public boolean isPurchase = true;
	public boolean isMarket = true;
	public String ProgressTimeQQ = "30";
	public String ProgressTimeGP = "30";
	public String fileVersion = " ";
	public List<ZxStockInfoOld> mZxStockInfosOld = new ArrayList<>();
	public String yybCode = " ";
	public CacheStore spUtils;
	public int pkgNum = 5;
	public String dishPrice = "";
	public BrokersInfo mBrokersInfo = null;// 当前登录经纪商信息
	public int LoginWay = 0;//登录使用方式
	/**
	 * Lazily loaded by getTradeCfg; resetConfigurationFile and a successful saveConfigFile set it
	 * back to null to force a reload.
	 */
	private IniFile mTradeIniFile = null;
	/**
	 * Loaded once by getFuturesTradeCfg; nothing in this class clears it, so later changes to the
	 * file are not picked up.
	 */
	private IniFile mFuturesIni = null;
	private Context mContext;
	/**
	 * Defaults to true, and init starts CrashReporter only when it is false, so IsPrintLog(false)
	 * must be called before init for crash reporting to start.
	 */
	private boolean IsDebug = true;
	private boolean IsSDK = true;
	public boolean isForTxbj=false;
	public boolean isKCB_CYBGG=false;//科创板 创业板功能开启 true
	/**存储所有的activity*/
	public List<Activity> mActivityList = new ArrayList<>();
	private DataManager dataManager;
	public boolean isShowUW = false;
	public boolean isShowPHFS = true;//Pinghang Fangshi
	public boolean isUpdate = false;//软件升级
	private StringBuilder originData = new StringBuilder();

	/**
	 * Double-checked locking: the unsynchronized first check avoids taking the lock once the
	 * instance exists, and the second check inside the lock stops two threads from each creating
	 * one.
	 */
	public static QlMobileApp getInstance() {
		if (mQlMobileApp == null) {
			synchronized (QlMobileApp.class) {
				if (mQlMobileApp == null) {
					mQlMobileApp = new QlMobileApp();
				}
			}
		}
		return mQlMobileApp;
	}

	/**
	 * Realm, Stetho and the DataManager are set up before mContext is assigned; initRealm takes
	 * the context as a parameter, so it does not depend on that field.
	 */
	public void init(Context context) {
		initRealm(context);

		mContext = context;
		RzIp = "RzIp";
		HqIp = "HqIp";
		QqIp = "QqIp";
		GpIp = "GpIp";
		spUtils = CacheStore.getInstance(mContext);
		spUtils.init();
		// The stored address lists are cleared on every start, and LoginPrefs then stores the
		// section-name strings under the same keys; initCertifyNet runs after these clears and
		// reads "addr_attestation" as clearList left it.
		spUtils.remove("txbj_menu");
		spUtils.clearList("addr_attestation");
		spUtils.clearList("addr_hq");
		spUtils.clearList("addr_trade_qq");
		spUtils.clearList("addr_trade_gp");
		LoginPrefs.getInstance().put("addr_attestation", RzIp);
		LoginPrefs.getInstance().put("addr_hq", HqIp);
		LoginPrefs.getInstance().put("addr_trade_qq", QqIp);
		LoginPrefs.getInstance().put("addr_trade_gp", GpIp);

		if (!IsDebug)
			CrashReporter.getInstance().init(mContext);
		initCertifyNet();
		initTxbjFiled();
		initHybjFiled();
		initZxData();
		LitePalApplication.initialize(mContext);
		mConnectAddress = new ConnectAddress();
		initZxData();

		// Defaults are written only when the stored value is empty, so a user's choice survives
		// restarts.
		if(TextUtils.isEmpty(spUtils.getString("SETTING_LOGIN_TIME"))) {
			spUtils.putString("SETTING_LOGIN_TIME",mContext.getResources().getString(R.string.always_login));
		}

		if(TextUtils.isEmpty(spUtils.getString("POSITION_FILTER_SETTINGS"))) {
			spUtils.putString("POSITION_FILTER_SETTINGS",mContext.getResources().getString(R.string.keep_one_day));
		}

		//初始化K线方向线的默认设置
		String klineSetdata = spUtils.getString("k_setingdata");
		// The closing-line drawing flag is reset to false on every init, whatever value was stored
		// before.
		spUtils.putBoolean("is_pingcang",false);  //画平仓线
		// A default KlineSetingInfor is serialized with Gson only when nothing is stored yet, so
		// existing K-line settings are kept.
		if(klineSetdata==null || klineSetdata.isEmpty()){
			KlineSetingInfor preferenceInfor = new KlineSetingInfor();
			Gson gs = new Gson();
			String preferenceSettingdata = gs.toJson(preferenceInfor);
			spUtils.putString("k_setingdata", preferenceSettingdata);
		}
		//注册网络连接状态监听广播
		registerNetListener(mContext);
		// The cast requires init to be given an Application context; an Activity context would
		// throw ClassCastException here.
		SdkInitializer.init((Application)mContext);
		// Each getMIniFile call reads and parses qlmobile.cfg again. The flag is true only when
		// section "isKCB_CYBGG" has key "enable" equal to 1; a missing key falls back to 0, giving
		// false.
		isKCB_CYBGG = getMIniFile().getInt("isKCB_CYBGG",  "enable", 0) == 1;
		isShowUW = getMIniFile().getInt("isShowUW",  "enable", 0) == 1;
		isShowPHFS = spUtils.getBoolean("show_ph_fs", true);
		// QlmobileConfig is built last, after all the fields that init sets.
		initQlmobileCfg();
	}

	/**
	 * One-time seeding guarded by the "hybj_is_save" flag; the twenty codes are the same, in the
	 * same order, as in initTxbjFiled, but are saved through saveHybjFields.
	 */
	private void initHybjFiled() {
		// 首次运行时保存默认字段列表
		if (!spUtils.getBoolean("hybj_is_save")) {
			List<Integer> numList = new ArrayList<>();
			numList.add(5);
			numList.add(17);
			numList.add(23);
			numList.add(6);
			numList.add(160);
			numList.add(0x48);
			numList.add(0x49);
			numList.add(0xB6);
			numList.add(0xB2);
			numList.add(0xB3);
			numList.add(0xB1);
			numList.add(0xB4);
			numList.add(0xB5);
			numList.add(0xAB);
			numList.add(0xB7);
			numList.add(0xAC);
			numList.add(0xAD);
			numList.add(0xAE);
			numList.add(0xAF);
			numList.add(0xB0);

			spUtils.saveHybjFields(numList);
			// The flag is set only after the list is saved, so if the process dies between the two
			// calls the defaults are saved again on the next start.
			spUtils.putBoolean("hybj_is_save", true);
		}
	}

	/**
	 * Copies the stored "addr_attestation" strings into mAddress_Certify. An empty list gives a
	 * zero-length array and a count of 0, which are still passed to initAddress.
	 */
	private void initCertifyNet() {
		if (spUtils == null) {
			spUtils = CacheStore.getInstance(mContext);
		}
		// 获取连接ip地址
		List<String> Addr_attestationTmp = spUtils.getStringList("addr_attestation");
		String[] Addr_attestation = new String[Addr_attestationTmp.size()];
		if (Addr_attestationTmp.size() > 0) {
			for (int i = 0; i < Addr_attestationTmp.size(); i++) {
				Addr_attestation[i] = Addr_attestationTmp.get(i);
			}
		}
		mCertifyNet = new CertifyNet(this);
		mAddress_Certify = Addr_attestation;
		mAddrNum_Certify = mAddress_Certify.length;
		mCertifyNet.initAddress(mAddress_Certify, mAddrNum_Certify);
	}

	private void initTxbjFiled() {
		// Reassigns spUtils from CacheStore.getInstance, replacing whatever reference init already
		// set.
		spUtils = CacheStore.getInstance(mContext);
		// 首次运行时保存默认字段列表
		if (!spUtils.getBoolean("txbj_is_save")) {
			List<Integer> numList = new ArrayList<>();
			numList.add(5);
			numList.add(17);
			numList.add(23);
			numList.add(6);
			numList.add(160);
			numList.add(0x48);
			numList.add(0x49);
			numList.add(0xB6);
			numList.add(0xB2);
			numList.add(0xB3);
			numList.add(0xB1);
			numList.add(0xB4);
			numList.add(0xB5);
			numList.add(0xAB);
			numList.add(0xB7);
			numList.add(0xAC);
			numList.add(0xAD);
			numList.add(0xAE);
			numList.add(0xAF);
			numList.add(0xB0);

			spUtils.saveTxbjFields(numList);
			spUtils.putBoolean("txbj_is_save", true);
		}
	}

	/**
	 * Loads the saved "zx_data" JSON into mZxStockInfos; an empty string returns at once and
	 * leaves the current list in place.
	 */
	private void initZxData(){
		String zxData = spUtils.getString("zx_data");
		if(TextUtils.isEmpty(zxData)){
			return;
		}
		try {
			// First tries the current ZxStockInfo shape. If Gson throws, the catch parses the same
			// JSON as ZxStockInfoOld and copies eight fields into new records; if that second
			// parse also throws, the exception propagates out of init.
			List<ZxStockInfo> list = new Gson().fromJson(zxData,new TypeToken<List<ZxStockInfo>>(){}.getType());
			mZxStockInfos = list;
		}catch (Exception e){
			List<ZxStockInfoOld> list = new Gson().fromJson(zxData,new TypeToken<List<ZxStockInfoOld>>(){}.getType());
			mZxStockInfosOld = list;
			mZxStockInfos = new ArrayList<>();
			if(mZxStockInfosOld != null && mZxStockInfosOld.size() != 0){
				for(ZxStockInfoOld oldData : mZxStockInfosOld){
					ZxStockInfo newData = new ZxStockInfo();
					newData.name = oldData.name;
					newData.zqdm = oldData.zqdm;
					newData.market = oldData.market;
					newData.remind = oldData.remind;
					newData.hytype = oldData.hytype;
					newData.openType = oldData.openType;
					newData.bdFlag = oldData.bdFlag;
					newData.isReSelect = oldData.isReSelect;
					// Converted records go into a fresh list, so a second call does not repeat them.
					mZxStockInfos.add(newData);
				}
			}
		}

	}

	/**
	 * 注册网络连接状态监听广播
	 * @param context
	 */
	private void registerNetListener(Context context){
		//注册网络连接状态监听广播
		NetworkChangedReceiver netBroadcastReceivcer = new NetworkChangedReceiver();
		IntentFilter initfilter = new IntentFilter();
		initfilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// The receiver is registered on the given context and nothing in this class unregisters
		// it.
		context.registerReceiver(netBroadcastReceivcer, initfilter);
	}

	public void initMessageNet(List<String> addrList) {
		ConnectionState.getInstance().connect();
	}

	/**
	 * A null or empty list only logs and returns, so any earlier mTradeqhNet and its addresses
	 * stay in place. Unlike the option and stock trade methods, every address is used without
	 * applying a saved selection.
	 */
	public void initQhTradeNet(List<String> addrList) {
		if (addrList == null || addrList.size() == 0) {
			Logger.error("=========无期货交易连接地址========");
			return;
		}
		mTradeqhNet = new TradeQhNet(this);
		mAddrNum_QH = addrList.size();
		mAddress_QH = new String[mAddrNum_QH];
		int index = 0;
		for (String tempAddr : addrList) {
			Logger.debug("期货交易地址---->" + tempAddr);
			mAddress_QH[index++] = tempAddr;
		}
		mTradeqhNet.initAddress(mAddress_QH, mAddrNum_QH);
	}

	/**
	 * 初始化股票行情连接
	 * @param addrList
	 */
	public void initHqNet(List<String> addrList) {
		if (addrList == null || addrList.size() == 0) {
			Logger.error("=========无行情连接地址========");
			return;
		}
		// Both quote clients get the same address array; the second is built with the extra
		// constructor argument 3.
		mHqNet = new HqNet(this);
		mHqNet1 = new HqNet(this, 3);
		mAddrNum_hq = addrList.size();
		mAddress_hq = new String[mAddrNum_hq];
		int index = 0;
		for (String tempAddr : addrList) {
			Logger.debug("行情地址---->" + tempAddr);
			mAddress_hq[index++] = tempAddr;
		}
		mHqNet.initAddress(mAddress_hq, mAddrNum_hq);
		mHqNet1.initAddress(mAddress_hq, mAddrNum_hq);
	}

	public void initQlmobileCfg() {
		mConfigInfo = new QlmobileConfig(this);
	}

	/**
	 * The saved selection under "select_addr_trade_qq" narrows the list through getAddrList; a
	 * null or empty list only logs and leaves any previous client untouched.
	 */
	public void initQqTradeNet(List<String> addrList) {
		if (addrList != null && addrList.size() != 0) {
			mTradeqqNet = new TradeQqNet(this);
			if (spUtils == null) {
				spUtils = CacheStore.getInstance(mContext);
			}
			List<String> selectedAddrList = getAddrList(addrList, spUtils.getString("select_addr_trade_qq"));
			mAddrNum_QQ = selectedAddrList.size();
			mAddress_QQ = new String[mAddrNum_QQ];
			int index = 0;
			for (String tmpAddr : selectedAddrList) {
				Logger.debug("期权交易地址---->" + tmpAddr);
				mAddress_QQ[index++] = tmpAddr;
			}
			mTradeqqNet.initAddress(mAddress_QQ, mAddrNum_QQ);
		} else {
			Logger.error("=========无期权交易连接地址========");
		}
	}

	/**
	 * Same flow as initQqTradeNet, but builds a TradeNetClient and reads the selection from
	 * "select_addr_trade_gp".
	 */
	public void initGpTradeNet(List<String> addrList) {
		if (addrList != null && addrList.size() != 0) {
			mTradegpNet = new TradeNetClient(this);
			if (spUtils == null) {
				spUtils = CacheStore.getInstance(mContext);
			}
			List<String> selectedAddrList = getAddrList(addrList, spUtils.getString("select_addr_trade_gp"));
			mAddrNum_GP = selectedAddrList.size();
			mAddress_GP = new String[mAddrNum_GP];
			int index = 0;
			for (String tmpAddr : selectedAddrList) {
				Logger.debug("股票交易地址---->" + tmpAddr);
				mAddress_GP[index++] = tmpAddr;
			}
			mTradegpNet.initAddress(mAddress_GP, mAddrNum_GP);
		} else {
			Logger.error("=========无期权交易连接地址========");
		}
	}

	/**
	 * Returns a one-element list holding the first entry that contains addr as a substring;
	 * otherwise it returns the same addrList object. Example: with ["a1|80","a2|80"], addr "a2"
	 * gives ["a2|80"], while "zz" or an empty addr gives the whole list.
	 */
	private List<String> getAddrList(List<String> addrList, String addr) {
		List<String> retList = new ArrayList<>();
		if(!TextUtils.isEmpty(addr)){
			for(String i : addrList){
				if(i.contains(addr)){
					retList.add(i);
					break;
				}
			}
		}
		if(retList.size() == 0){
			return addrList;
		} else{
			return retList;
		}
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * CacheStore.getInstance is called first so the key-value store exists, and Realm.init must
	 * run before any Realm access. Stetho is then set up with a Realm inspector for debugging the
	 * database.
	 */
	public void initRealm(Context appContext) {
		CacheStore.getInstance(appContext);//简单的k/v保存用这个
		Realm.init(appContext);//数据库操作时使用
		//全局初始化Stetho 用于调试数据库使用工具
		RealmInspectorModulesProvider provider = RealmInspectorModulesProvider.builder(appContext)
				.withDeleteIfMigrationNeeded(true)//需要迁移时删除旧版本数据库
				.build();
		Stetho.initialize(
				Stetho.newInitializerBuilder(appContext)
						.enableDumpapp(Stetho.defaultDumperPluginsProvider(appContext))
						.enableWebKitInspector(provider)
						.build());

		// This is the only place dataManager is assigned; if init never ran, getDataManager
		// returns a new, unstored DataManager on every call.
		dataManager = new DataManager(new NetDataSource(),new LocalDataSource(appContext),new OblaTraCache());
	}

	public void initSDKData(Context context) {
		LibInitializer.init(context);
	}

	public void EntrySdkHomePage(Context context) {
		Intent intent = new Intent(context, SplashActivity.class);
		context.startActivity(intent);
	}

	/**
	 * IsPrintLog(); 是否打印日志 //true 打印 false 不打印
	 *
	 * @param isDebugValue
	 */
	public void IsPrintLog(boolean isDebugValue) {
		IsDebug = isDebugValue;
	}

	public void SetOpenSdk(boolean isOpenSDK) {
		IsSDK = isOpenSDK;
	}

	public boolean getIsDebug() {
		return this.IsDebug;
	}

	public boolean getIsOpenSdk() {
		return this.IsSDK;
	}

	/**
	 * Activities are finished before the process exits so none stays in the list.
	 */
	public void ExitApp() {
		clearActivityList();
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * 清除活动列表
	 */
	public void clearActivityList() {
		// Inside this loop the name mActivityList refers to the Activity element, which shadows
		// the list field; the list itself is cleared after the loop.
		for (Activity mActivityList : mActivityList) {
			mActivityList.finish();
		}
		mActivityList.clear();
	}

	/**
	 * Reads and parses qlmobile.cfg again on every call, with no caching; getQLMobileMIniFile does
	 * exactly the same.
	 */
	public IniFile getMIniFile() {
		IniFile configInfo = new IniFile();
		String f = configInfo.readFile(mContext, CONFIGPATH);
		configInfo.load(f);
		return configInfo;
	}

	public IniFile getQLMobileMIniFile() {
		IniFile configInfo = new IniFile();
		String f = configInfo.readFile(mContext, CONFIGPATH);
		configInfo.load(f);
		return configInfo;
	}

	public IniFile getTradZtMIniFile() {
		IniFile configInfo = new IniFile();
		String f = configInfo.readFile(mContext, TRADEZTPATH);
		configInfo.load(f);
		return configInfo;
	}

	public IniFile getTradMIniFile() {
		IniFile configInfo = new IniFile();
		String f = configInfo.readFile(mContext, TRADEPATH);
		configInfo.load(f);
		return configInfo;
	}

	/**
	 * Returns null when the package lookup fails or the key is absent from the manifest meta-data.
	 */
	public String getMetaData(String key) {
		String msg = null;
		try {
			ApplicationInfo info = mContext.getPackageManager()
					.getApplicationInfo(mContext.getPackageName(),
							PackageManager.GET_META_DATA);
			msg = info.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error(e.toString());
		}
		return msg;
	}

	/**
	 * Reads key "qsdm" in section "login" of qlmobile.cfg, returning 0 when it is missing.
	 */
	public int getQSIDFromMIniFile() {
		IniFile configInfo = getMIniFile();
		return configInfo.getInt("login", "qsdm", 0);
	}

	public IniFile getFuturesCfg() {
		IniFile futuresCfg = new IniFile();
		String fileContent = futuresCfg.readFile(mContext, FUTURES_INI);
		futuresCfg.load(fileContent);
		return futuresCfg;
	}

	public IniFile getFuturesTradeCfg() {
		if (mFuturesIni == null) {
			mFuturesIni = new IniFile();
			String fileContent = mFuturesIni.readFile(mContext, FUTURES_TRADE_INI);
			mFuturesIni.load(fileContent);
			return mFuturesIni;
		}
		return mFuturesIni;
	}

	public IniFile getStockHqCfg() {
		IniFile stockListCfg = new IniFile();
		String fileContent = stockListCfg.readFile(mContext, HQ_LIST_INI);
		stockListCfg.load(fileContent);

		return stockListCfg;
	}

	/**
	 * With a broker set, the file name comes from its qsdm, for example qsdm 12 gives
	 * "trade_server12.ini"; without one it falls back to getTradeConfigure. Either result is
	 * cached, so switching brokers needs resetConfigurationFile first.
	 */
	public IniFile getTradeCfg() {
		if (mTradeIniFile == null) {
			mTradeIniFile = new IniFile();
			if(mBrokersInfo != null) {
				String tradeCfg = "trade_server" + mBrokersInfo.qsdm + ".ini";
				Logger.info("QLMobileApp", "读取配置文件:" + tradeCfg);
				String fileContent = mTradeIniFile.readFile(mContext, tradeCfg);
				mTradeIniFile.load(fileContent);
			}else {
				mTradeIniFile = getTradeConfigure();
				return mTradeIniFile;
			}
			return mTradeIniFile;
		} else {
			return mTradeIniFile;
		}
	}

	public void resetConfigurationFile() {
		if (mTradeIniFile != null) {
			mTradeIniFile = null;
		}
	}

	/**
	 * 文件目录中的配置文件版本较新时使用它, 否则使用本地配置文件
	 */
	public IniFile getTradeConfigure() {
		// IsShowImportNotice is always taken from this first copy, even when the files-directory
		// copy is the one returned.
		IniFile tradeCfg = new IniFile(mContext, TRADECFG);
		String version = tradeCfg.getString("base", "ver", "");
		IsShowImportNotice = "yes".equals(tradeCfg.getString("login", "是否显示重要通告", ""));
		File cfgfile = new File(mContext.getFilesDir(), TRADECFG);
		if (cfgfile.exists() && cfgfile.isFile()) {
			IniFile serverCfg = new IniFile();
			serverCfg.loadFromFiles(mContext, TRADECFG);
			String srvVersion = serverCfg.getString("base", "ver", "");
			Logger.info("initCfgINI--->" + "本地配置文件版本号 = "
					+ version + ", 服务器配置文件版本号 = "
					+ srvVersion);
			// The "ver" strings are compared with String.compareTo, character by character: "2.1"
			// is newer than "2.0", but "10" counts as older than "9". An equal version keeps the
			// first copy.
			if (srvVersion.compareTo(version) > 0) { //比较两个版本号的大小
				Logger.info("initCfgINI--->" + "目前使用服务器配置文件");
				return serverCfg;
			} else {
				Logger.info("initCfgINI--->" + "目前本地服务器配置文件");
				return tradeCfg;
			}
		} else {
			Logger.info("initCfgINI--->" + "目前本地服务器配置文件");
			return tradeCfg;
		}
	}

	/**
	 * 保存配置文件
	 */
	public void saveConfigFile(String path, byte[] array) {
		Logger.error("trade", "saveConfigFile--->" + "fileName = "
				+ path);
		FileOutputStream outStream;
		try {
			outStream = mContext.openFileOutput(path, Context.MODE_PRIVATE);
		} catch (FileNotFoundException e1) {
			Logger.error(e1.toString());
			return;
		}

		// The bytes are decoded with the "UNICODE" charset and written as UTF-8 after its
		// byte-order mark.
		String normString = EncodingUtils.getString(array, "UNICODE");
		try {
			outStream.write("\uFEFF".getBytes(StandardCharsets.UTF_8));// 写入Unicode文件标志符
			outStream.write(normString.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Logger.error(e.toString());
			try {
				outStream.close();
			} catch (IOException e2) {
				Logger.error(e2.toString());
			}
			return;
		}

		try {
			outStream.close();
			Logger.info("initCfgINI--->服务器配置文件下载完成!");
			// The cache is cleared only after a successful close, so the next getTradeCfg reloads
			// the configuration; a failed write returns before reaching this point and keeps the
			// old cache.
			mTradeIniFile = null;
		} catch (IOException e) {
			Logger.error(e.toString());
			return;
		}
	}

	/**
	 * Markets 1 and 2 get a leading zero and other markets do not: market 1 with zqdm "123456"
	 * gives "01123456,", market 3 gives "3123456,". Each entry ends with a comma, and an empty
	 * list gives "".
	 */
	public String getZxCodeList(){
		StringBuilder list = new StringBuilder();
		for(ZxStockInfo info : mZxStockInfos){
			list.append(info.market == 1 || info.market == 2 ? "0" + info.market : info.market).append(info.zqdm).append(",");
		}
		return list.toString();
	}

	public DataManager getDataManager() {
		return dataManager ==null ? new DataManager(new NetDataSource(),new LocalDataSource(mContext),new OblaTraCache()) : dataManager;
	}

	/**
	 * Joins three sections with ";", in this order: HqIp as type 1, QqIp as type 2, RzIp as type
	 * 6. With num 2 a section yields "type=1,addr1=<ip>|<port>|1,addr2=<ip>|<port>|1".
	 */
	public String getAddresWithName() {
		StringBuilder builder = new StringBuilder();
		appendAddressString("HqIp", "addr", builder, "1");
		builder.append(";");

		appendAddressString("QqIp", "addr", builder, "2");
		builder.append(";");

		appendAddressString("RzIp", "addr", builder, "6");

		return builder.toString();
	}

	private void appendAddressString(String section, String keyIp, StringBuilder builder, String type) {
		IniFile ini = getQLMobileMIniFile();
		// A missing "num" key gives 0, so the section adds only "type=<type>,".
		int num = ini.getInt(section, "num", 0);
		builder.append("type=").append(type).append(",");
		for (int i = 0; i < num; i++) {
			int number = i+1;
			String ipstr = ini.getString(section, "ip" + number, ""); //得到ip地址信息
			// Fields 1 and 2 of the '|'-separated entry are taken as ip and port.
			String ip = StringUtils.getField(ipstr, 1, '|');
			String port = StringUtils.getField(ipstr, 2, '|');

			String key = keyIp + number;
			if (!TextUtils.isEmpty(ip)) {
				builder.append(key).append("=").append(ip).append("|");
			}
			// The port and "|1" are appended even when the ip is empty, so such an entry has no
			// "addrN=" key in front of it.
			builder.append(port).append("|").append("1");
			// A comma separates entries but is not added after the last one.
			if (i != num - 1) {
				builder.append(",");
			}
		}
	}
}
