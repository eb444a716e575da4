/*
 * Restores the stock-trade connection after it drops: a timer calls reconnect about every five
 * seconds, and each attempt rebuilds and connects mTradegpNet with the stored addresses. Replies
 * come back through the base class's EventBus subscriber into onNetStatus. There a version reply
 * on page 5 sends the login, and the login reply stops the timer, restarts the heartbeat and
 * resends ConnectionManager.gpSendQueue. The loop also ends once the retry count passes 20.
 */
package app.reconnect;

import android.os.Handler;
import android.os.SystemClock;

import core.lib.net.conn.hq.ConnectionState;
import net.alvotec.Packet;
import net.alvotec.connection.executor.BackgroundExecutor;
import net.ixvatra.ConnectionManager;

import com.sellalia.common.app.BusEvent;

import com.sellalia.utils.DeviceUtils;
import com.sellalia.utils.Logger;

import java.util.Queue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class GpReconnector extends ReconnectBase {
    /**
     * Created lazily; release clears it so the next getInstance builds a new one that rereads the
     * stored addresses.
     */
    private static GpReconnector instance;

    public static GpReconnector getInstance(){
        if (instance == null)
            instance = new GpReconnector();
        return instance;
    }

    private GpReconnector() {
        super("addr_trade_gp");
    }

    @Override
    public void onNetStatus(int type, int what,
                               int function, int group, int pageId){

        // Only type 1 is handled. The version reply on page 5 triggers a fresh login. The login
        // reply on page 5 ends the retry loop and replays queued sends.
        if (type == 1) {
            if (app.isGpLogin && what == 100 && group == Packet.GROUP &&
                    function == Packet.FN_VERSION && pageId == 5) {// 股票交易网络监听
                loginGp();// 登录

                Logger.log("网络连接>>>股票交易,正在重连,pageId:" + pageId);
                notifyUser("股票交易,正在重连...");

            }else if (group == Packet.GROUP && function == Packet.FN_LOGIN && app.isGpLogin &&
                    what == 100 && pageId == 5) {// 股票交易网络监听

                Logger.log("网络连接>>>股票交易,重连成功!pageId:" + pageId);
                notifyUser("股票交易,重连成功!");

                // 停止timer
                stopTimer();

                app.mTradegpNet.startHeartbeat();

                // 逐个取出发送队列中的数据并在后台重新发送
                Queue queue = ConnectionManager.gpSendQueue;
                // One task drains the queued Object[] {bytes, offset, length} in order and sends
                // them on the stock-trade line (type 5). The 500 ms sleep spaces the sends.
                BackgroundExecutor.getInstance().execute(() -> {
                    Object[] obs;
                    while ((obs = (Object[]) queue.poll()) != null) {
                        byte[] bytes = (byte[]) obs[0];
                        int startOff = (int) obs[1];
                        int length = (int) obs[2];
                        ConnectionState.getInstance().channel(5).send(bytes, startOff, length);
                        SystemClock.sleep(500);
                    }
                });
                // Posted as soon as the drain task is queued, so subscribers may see it before the
                // queued sends have gone out.
                EventBus.getDefault().post(new BusEvent(3, "DisconnectGPSucceed"));

            }
        }
    }

    public void giveUp(String content){
        Logger.log("网络连接>>>股票交易重连次数已达到20次,不再重新连接!");
        Handler handler = this.handler;
        // Routed through the handler so notifyUser runs on the handler's thread rather than the
        // timer thread that calls reconnect.
        handler.sendMessage(handler.obtainMessage(0, content));
    }

    @Override
    public void release() {
        super.release();
        instance = null;
    }

    public synchronized void startTimer(){
        // Stopping first shuts down any earlier scheduler, so at most one loop runs; synchronized
        // keeps start and stop from interleaving.
        stopTimer();
        registerBus();

        reconnecting = true;
        // One thread; the first tick runs at once and each next one starts 5000 ms after the
        // previous ends, so the 500 ms sleeps lengthen the gap.
        scheduler = new ScheduledThreadPoolExecutor(1, (ThreadFactory) Thread::new);
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                // 判断是否需要重连
                Logger.log("网络连接>>>股票交易网络重连定时器运行中>>>" + reconnecting);
                // stopTimer clears this flag before shutting the scheduler down, so a tick that
                // still starts exits here.
                if (!reconnecting) {
                    return ;
                }

                // 判断网络是否连接
                if (DeviceUtils.isNetworkConnected(app.getContext())) {
                    Logger.log("网络连接>>>SOCKET>>>股票交易已断开连接>>>定时器>>>开始重新连接>>>");
                    reconnect();
                    SystemClock.sleep(500);
                }

                if (!app.isgpReconnect && app.isGpLogin) {
                    notifyDisconnected();
                    SystemClock.sleep(500);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }, 0, 5000, TimeUnit.MILLISECONDS);
    }

    public void resumeIfLost(){
        // Only starts a loop when the stock-trade login holds and none is running, so repeated
        // calls keep a single timer.
        if (!app.isGpLogin) return;

        if (reconnecting)
            return;

        startTimer();
    }

    public void reconnect(){
        // Worked case: at a count of 20 one more attempt runs and raises it to 21; the next call
        // sees 21 > 20, gives up and stops the timer.
        if (ConnectionState.getInstance().gpRetryCount > 20) {
            giveUp("股票交易重连失败,请退出登录重试!");
            stopTimer();
            return ;
        }

        if (!app.isgpReconnect && app.isGpLogin) {
            ConnectionState.getInstance().gpRetryCount++;
            Logger.log("网络连接>>>创建股票交易连接,第" + ConnectionState.getInstance().gpRetryCount + "次");
            app.mTradegpNet.disconnect();
            // The executor is also used by the option-trade line, so it is released only when that
            // line is not logged in.
            if (!app.isTradeLogin)
                BackgroundExecutor.getInstance().release();
            app.initGpTradeNet(addresses);
            app.mTradegpNet.connect();
            Handler handler = this.handler;
            handler.sendMessage(handler.obtainMessage(0, "股票交易断开,请等待重连!"));
        }
    }

    public void notifyDisconnected(){
        Logger.log("网络连接>>>股票交易断开,请等待重连!");
        Handler handler = this.handler;
        handler.sendMessage(handler.obtainMessage(0, "股票交易断开,请等待重连!"));
    }
}
