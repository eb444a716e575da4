/*
 * Singleton that a host app calls to set up networking, pass a trade token, open option screens
 * and get a trade fragment. Startup runs as a chain: initSdkData stores the context and starts
 * certification, certSuccess starts the market login, and hqLoginSuccess starts TmenuService and
 * fires any pending callback. A trade login starts from setToken, or on demand from jumpToPage,
 * and its result comes back through qqLoginSuccess and qqLoginFail. initSdkData must run first
 * because it sets mContext and mQlApp. The dialogs live in static fields that every caller shares.
 */
package com.sellalia.common.app;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import core.lib.net.conn.hq.ConnectionState;
import app.reconnect.QqReconnector;
import core.lib.ui.trade.TradeFragment;

import com.google.gson.Gson;
import com.sellalia.common.basenew.SplashActivity;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.constant.AccountConfig;
import com.sellalia.common.service.TmenuService;
import com.sellalia.hq.activity.QQBDActivity;
import com.sellalia.hq.activity.ZxActivity;
import com.sellalia.login.LoginManager;
import com.sellalia.login.QqLoginForSdk;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.newlogin.CertLoginPresenter;
import com.sellalia.newlogin.CertLoginView;
import com.sellalia.newlogin.HqLoginView;
import com.sellalia.newlogin.QQTradeLoginPresenter;
import com.sellalia.newlogin.QlghLoginPresenter;
import com.sellalia.newlogin.TradeLoginView;
import com.sellalia.options.activity.OptionsOpenActivity;
import com.sellalia.options.activity.OptionsQueryActivity;
import com.sellalia.options.activity.TradeOptionsActivity;
import com.sellalia.utils.CacheStore;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.ProgressDialogUtils;

import java.util.Timer;
import java.util.TimerTask;

public class QLOptionsSDK implements CertLoginView, HqLoginView, TradeLoginView {
    private static final String TAG = "QLOptionsSDK";
    /**
     * Created lazily by getInstance with double-checked locking on the QlMobileApp class object.
     */
    private static QLOptionsSDK qlQqbSdkApi;
    /**
     * Static so that a newer dialog can close one that is still showing.
     */
    public static DialogUtils dialogUtils;
    public static ProgressDialogUtils prodialogUtils;
    private QlMobileApp mQlApp;
    private QlghLoginPresenter mQlghLoginPresenter;
    /**
     * One-shot callback for the pending trade login, set to null once success or failure has been
     * delivered.
     */
    private QqTradeLoginCallback qqTradeLoginLisener;

    private QQTradeLoginPresenter mQQTradeLoginPresenter;

    private CertLoginPresenter mCertLoginPresenter;
    private Context mContext;
    /**
     * Non-null only while jumpToPage waits for market data; certFail and hqLoginFail use it to
     * decide whether there is a progress dialog to close.
     */
    private HqLoginCallback hqIsLoginLisener;

    private QLOptionsSDKGetTokenLisener qlOptionsSDKGetTokenLisener;
    /**
     * Holds the last token set through setToken or fetched by getToken.
     */
    private String token = "";

    private QqLoginForSdk loginForQqForSdk;

    /**
     * Fired once when a market login succeeds after jumpToPage started certification.
     */
    private interface HqLoginCallback {
        void onSuccess();
    }

    public interface QqTradeLoginCallback {
        void onSuccess();

        void onFail(String info);
    }

    /**
     * PAGE_OPTIONAL and PAGE_QQHQ need market data, the trade pages need a trade login, and
     * PAGE_HOMEPAGE needs neither.
     */
    public enum JumpPage {
        PAGE_POSITION,
        PAGE_ORDER,
        PAGE_SEARCH,
        PAGE_OPTIONAL,
        PAGE_QQHQ,
        PAGE_TRADE_QQ,
        PAGE_HOMEPAGE
    }

    public enum FragmentPage {
        FRAGMENT_TRADE
    }

    public static QLOptionsSDK getInstance() {
        if (qlQqbSdkApi == null) {
            synchronized (QlMobileApp.class) {
                if (qlQqbSdkApi == null) {
                    qlQqbSdkApi = new QLOptionsSDK();
                }
            }
        }
        return qlQqbSdkApi;
    }

    /**
     * 初始化base 网络
     */
    private void initNetData() {
        // A null callback means the startup certification and market login fire no callback on
        // success and open no progress dialog.
        initCertData(null);

    }

    /**
     * Stores the token supplier before the main init so that getToken can use it right away.
     */
    public void initSdkData(Context mContext, QLOptionsSDKGetTokenLisener mQLOptionsSDKGetTokenLisener) {
        this.qlOptionsSDKGetTokenLisener = mQLOptionsSDKGetTokenLisener;
        initSdkData(mContext);
    }

    public void initSdkData(Context mContext) {

        this.mContext = mContext;

        // The app object is initialised with the context before it is cached in mQlApp; jumpToPage
        // later reads mQlApp without a null check.
        QlMobileApp.getInstance().initSDKData(mContext);
        mQlApp = QlMobileApp.getInstance();

        initNetData();

        loginForQqForSdk = QqLoginForSdk.getInstance();
    }

    private void initCertData(HqLoginCallback callback) {
        this.hqIsLoginLisener = callback;
        // Builds a fresh presenter on every call; connect starts certification, and the outcome
        // comes back through certSuccess or certFail.
        mCertLoginPresenter = new CertLoginPresenter(this, null);
        mCertLoginPresenter.init();
        mCertLoginPresenter.connect();
    }

    private void initHqData(HqLoginCallback callback) {
        // The outcome comes back through hqLoginSuccess or hqLoginFail; the pending callback is
        // the one initCertData stored in hqIsLoginLisener.
        mQlghLoginPresenter = new QlghLoginPresenter(this, null, mContext);
        mQlghLoginPresenter.init();
        mQlghLoginPresenter.connect();
    }

    public void initQQtradeLoginForHuarong(Context context, QqTradeLoginCallback callback) {
        this.qqTradeLoginLisener = callback;

        // Uses mContext rather than the context argument, and the outcome comes back through the
        // TradeLoginView callbacks below.
        mQQTradeLoginPresenter = new QQTradeLoginPresenter(this, null, mContext);
        mQQTradeLoginPresenter.init();
        mQQTradeLoginPresenter.connect();
    }

    @Override
    public void certSuccess() {
        // 认证成功 并登录行情
        Log.d(TAG, "认证成功");

        // Market login starts only after certification has succeeded.
        initHqData(hqIsLoginLisener);
    }

    @Override
    public void certFail(String error) {
        // 认证失败
        Logger.info(TAG, "认证失败");
        Toast.makeText(mContext, "认证失败", Toast.LENGTH_SHORT).show();
        // Only a jumpToPage wait has a progress dialog to close; a failed startup certification
        // shows just the toast.
        if (hqIsLoginLisener != null) {
            closeProgressDialog();
        }
    }

    @Override
    public void hqLoginSuccess() {
        Log.d(TAG, "行情登录成功");

        if (hqIsLoginLisener != null) {
            hqIsLoginLisener.onSuccess();
        }

        // Started on every successful market login, including the one at startup.
        mContext.startService(new Intent(mContext, TmenuService.class));

        // Cleared so that the callback runs at most once for each initCertData call.
        hqIsLoginLisener = null;
    }

    @Override
    public void hqLoginFail(String error) {
        // 登录网络失败
        Log.d(TAG, "行情登录失败");

        if (hqIsLoginLisener != null) {
            closeProgressDialog();
            Toast.makeText(mContext, "行情登录失败", Toast.LENGTH_SHORT).show();
        }

        hqIsLoginLisener = null;
    }

    /**
     * These view methods are left empty; the SDK acts only on the login result callbacks.
     */
    public void showLoadingView() {
    }

    public void hideLoadingView() {
    }

    public void showLongToast(String message) {
    }

    public void showShortToast(String message) {
    }

    public void showMessage(String message) {
    }

    public void showMessage(String message, String title) {
    }

    @Override
    public void showErrorMessage(String message) {
    }

    @Override
    public void handlerMsg(Message msg) {
    }

    @Override
    public void qqLoginSuccess() {
        if (qqTradeLoginLisener != null) {
            qqTradeLoginLisener.onSuccess();
        }

        qqTradeLoginLisener = null;
    }

    @Override
    public void qqLoginFail(String error) {
        Log.d(TAG, "期权交易登录失败");

        if (qqTradeLoginLisener != null) {
            qqTradeLoginLisener.onFail(error);
        }

        qqTradeLoginLisener = null;
    }

    public void qqTradeConnectSuccess() {
        Log.d(TAG, "期权交易连成功");
    }

    public void qqTradeConnectFail() {
        // Reconnects only while a trade login is pending; once its result has been delivered the
        // callback is null and no retry is made.
        if (qqTradeLoginLisener != null) {
            mQQTradeLoginPresenter.connect();
        }
    }

    /**
     * Applies the flag both to the app object and to the static Logger switch.
     */
    public void setPrintLog(boolean isPrint) {
        QlMobileApp.getInstance().IsPrintLog(isPrint);
        Logger.isPrint = isPrint;
    }

    public void setToken(String token) {
        // Returns early when both checks and the comparison of the new and cached tokens pass and
        // a trade session is active, which keeps the current login; every other call resets all
        // login state.
        if (!b.a.a.a.e.f.a(token) && !b.a.a.a.e.f.a(this.token)
                && b.a.a.a.e.f.b(token, this.token)) {
            if (mQlApp != null && mQlApp.isTradeLogin) {
                return;
            }
        }

        this.token = token;
        // Clearing runs even when the next check fails, so such a token logs the user out without
        // starting a new login.
        clearLoginInfor();

        if (!b.a.a.a.e.f.a(token)) {
            // These callbacks only log; jumpToPage registers its own callback when it needs the
            // outcome.
            QLOptionsSDK.getInstance().initQQtradeLoginForHuarong(mContext, new QqTradeLoginCallback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "登录期权交易成功");
                }

                @Override
                public void onFail(String info) {
                    Log.d(TAG, "登录期权交易失败:" + info);
                }
            });
        }
    }

    private void clearLoginInfor() {
        // Drops the trade session flag and connection, then the login manager, the reconnector and
        // the stored account settings, so the next login starts over.
        if (mQlApp != null && mQlApp.mTradeqqNet != null) {
            mQlApp.isTradeLogin = false;

            if (mQlApp.mTradeqqNet != null) {
                mQlApp.mTradeqqNet.disconnect();
                mQlApp.mTradeqqNet.reset();
            }
        }

        LoginManager.getInstance().clear();

        QqReconnector.getInstance().release();

        AccountConfig.getInstance(mContext).clear();
    }


    public void jumpToPage(final Context context, final JumpPage page, QLOptionsSDKJumpPageLisener jumpPageLisener) {
        // Market pages open at once when ConnectionState has channel 2; otherwise certification
        // and market login run again and the jump happens in the callback.
        if (page.equals(JumpPage.PAGE_OPTIONAL) || page.equals(JumpPage.PAGE_QQHQ)) {

            if (ConnectionState.getInstance().channel(2) != null) {
                jumpTopageImpl(context, page);
            } else {
                showProgressDialog("正在初始化行情数据,请稍等...", context);

                initCertData(new HqLoginCallback() {
                    @Override
                    public void onSuccess() {
                        jumpTopageImpl(context, page);

                        closeProgressDialog();
                    }
                });
            }
        } else if (page.equals(JumpPage.PAGE_HOMEPAGE)) {
            // The home page is refused when the ini file's QSID is 75, while the trade pages below
            // are allowed only when it is 75.
            if (mQlApp.getQSIDFromMIniFile() != 75) {

                jumpTopageImpl(context, page);
            } else {
                if (jumpPageLisener != null) {
                    jumpPageLisener.jumpFail("不支持的跳转方式");
                }
            }


        } else if (page.equals(JumpPage.PAGE_POSITION)
                || page.equals(JumpPage.PAGE_ORDER)
                || page.equals(JumpPage.PAGE_TRADE_QQ)
                || page.equals(JumpPage.PAGE_SEARCH)) {
            if (mQlApp.getQSIDFromMIniFile() == 75) {

                // getToken may first pull a fresh value from the supplier.
                if (b.a.a.a.e.f.a(getToken())) {
                    DialogShow("登录期权交易失败:无token值", context);
                    return;
                }

                // With no trade session, a login runs first and the jump follows on success; on
                // failure a dialog shows the reason.
                if (!mQlApp.isTradeLogin) {
                    showProgressDialog("期权交易正在登录,请稍等...", context);

                    initQQtradeLoginForHuarong(context, new QqTradeLoginCallback() {
                        @Override
                        public void onSuccess() {
                            jumpTopageImpl(context, page);

                            closeProgressDialog();
                        }

                        @Override
                        public void onFail(String info) {
                            DialogShow("登录期权交易失败:" + info, context);

                            closeProgressDialog();
                        }
                    });
                } else {
                    jumpTopageImpl(context, page);
                }
            } else {
                if (jumpPageLisener != null) {
                    jumpPageLisener.jumpFail("不支持的跳转方式");
                }
            }
        }
    }


    private void jumpTopageImpl(Context context, JumpPage page) {
        Intent intent = null;
        if (page.equals(JumpPage.PAGE_OPTIONAL)) {
            intent = new Intent(context, ZxActivity.class);
        } else if (page.equals(JumpPage.PAGE_QQHQ)) {
            intent = new Intent(context, QQBDActivity.class);
        } else if (page.equals(JumpPage.PAGE_SEARCH)) {
            intent = new Intent(context, OptionsQueryActivity.class);
        } else if (page.equals(JumpPage.PAGE_POSITION)) {
            intent = new Intent(context, OptionsOpenActivity.class);
        } else if (page.equals(JumpPage.PAGE_ORDER)) {
            // The order page is the SubMainActivity tab chosen by sub_index 4; before the activity
            // starts, a ZxStockInfo with market 18 is cached as JSON under hyinfo.
            intent = new Intent(context, SubMainActivity.class);
            intent.putExtra("sub_index", 4);
            ZxStockInfo info = new ZxStockInfo();
            info.market = 18;
            CacheStore.getInstance(context).putString("hyinfo", new Gson().toJson(info));

        } else if (page.equals(JumpPage.PAGE_TRADE_QQ)) {
            intent = new Intent(context, TradeOptionsActivity.class);
        } else if (page.equals(JumpPage.PAGE_HOMEPAGE)) {
            intent = new Intent(context, SplashActivity.class);
        } else {
            // Not reached with the current JumpPage values, because each of the seven is matched
            // above.
            DialogShow("暂时不支持的跳转方式", context);
        }

        if (intent != null) {
            context.startActivity(intent);
        }
    }

    public Fragment getQLOptionsFragment(FragmentPage page) {
        Fragment fragment = null;

        // Returns null for any page without a case; FRAGMENT_TRADE is the only one defined.
        if (page.equals(FragmentPage.FRAGMENT_TRADE)) {
            fragment = new TradeFragment();
        }
        return fragment;
    }

    private void DialogShow(String str, final String title, boolean isShowCancel, Context context) {
        try {
            if (!TextUtils.isEmpty(str)) {
                // Messages that contain either of these two phrases are dropped without showing
                // anything.
                if (str.contains("解密数据") || str.contains("接收数据")) {
                    return;
                }
            }

            // A dialog that is still showing is closed first, so only the new one stays on screen.
            if (null != dialogUtils && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(context, str, title, null, isShowCancel);
            dialogUtils.show();
            // Both buttons only dismiss the dialog.
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickOk() {
                    dialogUtils.dismiss();
                }
            });
        } catch (Exception e) {
            Logger.error("BaseActivity--->DialogShow:" + e.toString());
        }
    }

    private void DialogShow(String str, final String title, Context context) {
        try {
            // Unlike the four-argument form, this does not close a dialog that is already showing
            // before it replaces the field.
            dialogUtils = new DialogUtils(context, str, title, null, true);
            dialogUtils.show();
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickOk() {
                    dialogUtils.dismiss();
                }
            });
        } catch (Exception e) {
            Logger.error("BaseActivity--->DialogShow:" + e.toString());
        }
    }

    private void DialogShow(String str, Context context) {
        // Empty text shows nothing; any other text shows an untitled dialog with a cancel button.
        if (TextUtils.isEmpty(str)) {
            return;
        }
        DialogShow(str, "", true, context);
    }

    public void showProgressDialog(String nMsg, Context context) {
        try {
            if (null != prodialogUtils && prodialogUtils.isShowing()) {
                prodialogUtils.cancel();
                prodialogUtils.dismiss();
                prodialogUtils = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        prodialogUtils = new ProgressDialogUtils(context, nMsg);
        prodialogUtils.show();

        // The timer closes the dialog after 6000 ms only if it is still the one shown here.
        // Example: A is shown at 0 ms and B at 2000 ms; A's timer at 6000 ms sees B and does
        // nothing, and B's timer closes it at 8000 ms.
        final ProgressDialogUtils shownDialog = prodialogUtils;
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                if (prodialogUtils == shownDialog) {
                    closeProgressDialog();
                }
                // Cancelling ends the Timer's thread after its single run.
                t.cancel();
            }
        }, 6000);
    }

    public void closeProgressDialog() {
        try {
            // Does nothing when no dialog is held.
            if (null != prodialogUtils) {
                prodialogUtils.cancel();
                prodialogUtils.dismiss();
                prodialogUtils = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getToken() {
        // When a supplier is set, each call refreshes the cached token from it, which replaces any
        // value passed to setToken.
        if (qlOptionsSDKGetTokenLisener != null) {
            token = qlOptionsSDKGetTokenLisener.getToken();
        }
        return token;
    }
}
