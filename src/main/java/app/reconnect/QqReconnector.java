/*
 * Restores the option-trade connection after it drops, on the same plan as the stock-trade
 * reconnector but on page and channel 4. A five-second timer calls reconnect, which rebuilds
 * mTradeqqNet from the addresses stored under addr_trade_qq and connects it. The EventBus
 * subscriber routes replies into onNetStatus: a version reply sends the login, and the login reply
 * stops the timer, restarts the heartbeat, resends ConnectionManager.qqSendQueue and posts
 * DisconnectQQSucceed. Attempts stop for good once qqRetryCount passes 20.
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

public class QqReconnector extends ReconnectBase {

    private static QqReconnector instance;

    public static QqReconnector getInstance(){
        if (instance == null)
            instance = new QqReconnector();

        return instance;
    }

    /**
     * Public, unlike the lazy getInstance path, so other code may build further instances that
     * each read the addresses and hold their own timer.
     */
    public QqReconnector() {
        super("addr_trade_qq");
    }

    @Override
    public void onNetStatus(int type, int what, int function, int group, int pageId) {

        if (type == 1) {
            // Keeps an exception from the login or resend setup from propagating out of the
            // subscriber.
            try {
                if (app.isTradeLogin && what == 100 && group == Packet.GROUP &&
                        function == Packet.FN_VERSION && pageId == 4) {// 期权交易网络监听
                    loginQq();

                    Logger.log("网络连接>>>期权交易,正在重连,pageId:" + pageId);
                    notifyUser("期权交易,正在重连...");

                } else if (group == Packet.GROUP && function == Packet.FN_LOGIN && app.isTradeLogin &&
                        what == 100 && pageId == 4) {// 期权交易网络监听

                    Logger.log("网络连接>>>期权交易,重连成功,pageId:" + pageId);
                    notifyUser("期权交易,重连成功!");

                    // 停止timer
                    stopTimer();

                    app.mTradeqqNet.startHeartbeat();

                    // 逐个取出发送队列中的数据并在后台重新发送
                    Queue queue = ConnectionManager.qqSendQueue;
                    // One task drains the queued Object[] {bytes, offset, length} in order and
                    // sends them on the option-trade line (type 4). The catch keeps one bad entry
                    // from stopping the executor thread. The 500 ms sleep spaces the sends.
                    BackgroundExecutor.getInstance().execute(() -> {
                        try {
                            Object[] obs;
                            while ((obs = (Object[]) queue.poll()) != null) {
                                byte[] bytes = (byte[]) obs[0];
                                int startOff = (int) obs[1];
                                int length = (int) obs[2];
                                ConnectionState.getInstance().channel(4).send(bytes, startOff, length);
                                SystemClock.sleep(500);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    });
                    // Posted right after the drain task is queued, so it can arrive before the
                    // queued sends are written.
                    EventBus.getDefault().post(new BusEvent(3, "DisconnectQQSucceed"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void giveUp(String content){
        Logger.log("网络连接>>>期权交易重连次数已达到20次,不再重新连接!");

        Handler handler = this.handler;
        // Posted to the handler so the user notice is raised on the handler's thread, not on the
        // timer thread.
        handler.sendMessage(handler.obtainMessage(0, content));
    }

    @Override
    public void release() {
        super.release();
        instance = null;
    }

    public synchronized void startTimer(){
        // Shuts any earlier scheduler down first, leaving one loop at most; synchronized
        // serializes it with stopTimer.
        stopTimer();
        registerBus();

        reconnecting = true;
        scheduler = new ScheduledThreadPoolExecutor(1, (ThreadFactory) Thread::new);
        // Fixed delay with no initial delay: the first tick runs immediately and the next starts
        // 5000 ms after one finishes, plus the 500 ms sleeps.
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                Logger.log("网络连接>>>期权交易网络重连定时器运行中>>>" + reconnecting);
                if (!reconnecting) {
                    return;
                }

                // 判断网络是否连接
                if (DeviceUtils.isNetworkConnected(app.getContext())) {
                    Logger.log("网络连接>>>SOCKET>>>期权交易已断开连接>>>定时器>>>开始重新连接>>>");
                    reconnect();
                    SystemClock.sleep(500);
                }

                // Independent of the network check: while isqqReconnect is false and the option
                // login holds, every tick posts the disconnected notice.
                if (!app.isqqReconnect && app.isTradeLogin) {
                    notifyDisconnected();
                    SystemClock.sleep(500);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }, 0, 5000, TimeUnit.MILLISECONDS);
    }

    public void resumeIfLost(){
        if (!app.isTradeLogin) return;

        // Returns while a loop is running, so repeated calls after a lost connection do not
        // restart the timer.
        if (reconnecting)
            return;

        startTimer();
    }

    public void reconnect(){
        // Trace: with qqRetryCount at 20 one more attempt runs and makes it 21; the next tick
        // gives up and stops the timer.
        if (ConnectionState.getInstance().qqRetryCount > 20) {
            giveUp("期权交易重连失败,请退出登录重试!");
            stopTimer();
            return ;
        }

        if (!app.isqqReconnect && app.isTradeLogin) {
            ConnectionState.getInstance().qqRetryCount++;
            Logger.log("网络连接>>>创建期权交易连接,第" + ConnectionState.getInstance().qqRetryCount + "次");
            app.mTradeqqNet.disconnect();

            // The executor is used by the stock-trade line too, so it is released only when that
            // line is not logged in.
            if (!app.isGpLogin)
                BackgroundExecutor.getInstance().release();

            app.initQqTradeNet(addresses);
            app.mTradeqqNet.connect();
            Handler handler = this.handler;
            handler.sendMessage(handler.obtainMessage(0, "期权交易断开,请等待重连!"));
        }
    }

    public void notifyDisconnected(){
        Logger.log("网络连接>>>期权交易断开,请等待重连!");
        Handler handler = this.handler;
        handler.sendMessage(handler.obtainMessage(0, "期权交易断开,请等待重连!"));
    }
}
