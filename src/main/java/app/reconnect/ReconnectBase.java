/*
 * Holds what both trade reconnectors share: the app reference, the stored server addresses, the
 * reconnecting flag, the retry scheduler and a handler that shows notices. Subclasses register
 * with EventBus when their timer starts; each MessageEvent is unpacked and handed to onNetStatus,
 * and release unregisters and stops the timer.
 */
package app.reconnect;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.constant.AccountConfig;
import com.sellalia.common.service.AppStatusService;
import com.sellalia.utils.AlertUtils;
import com.sellalia.utils.NoticeUtils;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class ReconnectBase {
    public QlMobileApp app;

    public volatile boolean reconnecting;
    public List<String> addresses;
    public volatile ScheduledExecutorService scheduler;

    public ReconnectBase(String tradeName){
        app = QlMobileApp.getInstance();
        addresses = app.spUtils.getStringList(tradeName);
    }

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            notifyUser((String) msg.obj);
        }
    };

    public void notifyUser(String str){
        // Notices are shown only while the app is in the background; otherwise the message is
        // dropped.
        if (AppStatusService.isBackground()) {
            NoticeUtils.show(str);
            AlertUtils.show(str, 5);
        }
    }

    public void registerBus(){
        // The check lets startTimer run many times without registering twice, which EventBus
        // rejects.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    public void loginGp(){
        String json = app.spUtils.getString("gplogin_info");
        Gson gson = new Gson();
        TradeLoginBean bean = gson.fromJson(json, TradeLoginBean.class);
        app.mTradegpNet.login(bean, 5);
    }

    public void loginQq(){
        String json = app.spUtils.getString(AccountConfig.QQ_LOGIN_INFO);
        Gson gson = new Gson();
        TradeLoginBean bean = gson.fromJson(json, TradeLoginBean.class);
        app.mTradeqqNet.login(bean, 4);
    }

    public void release(){
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        stopTimer();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event){
        // Runs on the main thread; arg1 becomes function, arg2 becomes group and pageId comes from
        // the message's data bundle.
        onNetStatus(event.getType(), event.getWhat(), event.getArg1(), event.getArg2(), event.getMessage().getData().getInt("pageId"));
    }

    public abstract void onNetStatus(int type, int what,
                                     int function, int group, int pageId);

    public synchronized void stopTimer(){
        reconnecting = false;
        // Clearing the field before shutdownNow lets a later startTimer create a fresh scheduler;
        // shutdownNow drops pending ticks and interrupts a running one.
        ScheduledExecutorService current = scheduler;
        if (current != null) {
            scheduler = null;
            current.shutdownNow();
        }
    }
}
