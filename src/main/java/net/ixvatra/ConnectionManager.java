/*
 * Routes packets posted on four LiveBus sticky channels into connection handling and message
 * fan-out, using static state shared by the whole process. Nothing is handled until registerSticky
 * attaches one StickyObserver per channel key. Each observer turns codes 108, 109 and 110 into
 * connect, disconnect and login-restore work, chosen by connection type. Code 110 stops there,
 * while every other packet, connect and disconnect included, goes on to registered listeners and
 * handlers unless its connection type is 4 or 5. The enqueue methods queue outgoing byte ranges,
 * and the type-2 connect branch drains the pending queue on a background thread.
 */
package net.ixvatra;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import androidx.lifecycle.Observer;

import lib.livebus.LiveBus;

import app.reconnect.GpReconnector;
import app.reconnect.QqReconnector;

import net.alvotec.LoginRestorer;
import net.alvotec.Packet;
import core.lib.net.conn.hq.ConnectionState;
import net.alvotec.connection.executor.BackgroundExecutor;

import com.sellalia.common.app.BusEvent;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.basenew.MessageHandler;
import com.sellalia.common.basenew.MessageListener;
import com.sellalia.common.bean.StockBaseBean;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.utils.Logger;

import java.util.LinkedHashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;

public class ConnectionManager {


    /**
     * Handlers receive the Android Message form of each dispatched packet, in insertion order.
     */
    private static Set<MessageHandler> messageHandlers = new LinkedHashSet<MessageHandler>();

    /**
     * Copy-on-write, so each dispatch iterates a snapshot and a listener may add or remove
     * listeners during onMessage without a ConcurrentModificationException.
     */
    private static CopyOnWriteArrayList<MessageListener> eventListeners = new CopyOnWriteArrayList<>();

    /**
     * Holds entries written by enqueuePending and drained only by the type-2 branch of
     * doConnected; the concurrent queue lets producers and the drain task run on different
     * threads.
     */
    private static Queue<Object[]> pendingQueue = new ConcurrentLinkedQueue<Object[]>();

    /**
     * enqueueGp fills this queue and enqueueQq fills qqSendQueue, both with the same byte[],
     * start, len entries; this class only adds to them.
     */
    public static Queue<Object[]> gpSendQueue = new ConcurrentLinkedQueue<>();

    public static Queue<Object[]> qqSendQueue = new ConcurrentLinkedQueue<>();

    /**
     * Set by the first registerSticky call and never reset, so later calls attach no observers.
     */
    private static boolean registered;


    static void onConnected(int type) {
        doConnected(type);

    }

    static void onDisconnected(int type) {
        doDisconnected(type);
    }


    /**
     * One instance per channel key. onChanged switches on the code first and the connection type
     * second, so a connect or disconnect packet is also fanned out when its type allows.
     */
    private static class StickyObserver implements Observer<MessagePacket> {

        @Override
        public void onChanged(MessagePacket messagePacket) {
            Message msg = messagePacket.message;
            int connectionType = messagePacket.connectionType;

            switch (messagePacket.messageCode) {

                // 连接成功
                case 108:

                    onConnected(connectionType);

                    break;
                // 断开连接
                case 109:

                    onDisconnected(connectionType);

                    break;
                case 110:
                    // 还原登录
                    restoreLogin(connectionType);

                    // Returning here keeps restore requests out of the listener and handler
                    // dispatch below.
                    return;
            }


            switch (connectionType) {
                // Packets of types 4 and 5 are acted on only by the lifecycle switch above;
                // listeners and handlers never see them.
                case 4:

                    break;
                case 5:

                    break;

                default:

                    int size = eventListeners.size();
                    if (size > 0) {
                        dispatchToListeners(messagePacket);
                    }

                    size = messageHandlers.size();
                    if (size > 0) {
                        dispatchToHandlers(msg);
                    }
                    break;
            }

        }
    }


    private static void observeSticky(String tag) {

        LiveBus.get().with(tag, MessagePacket.class).observeStickyForever(new ConnectionManager.StickyObserver());
    }

    /**
     * Re-runs login only while the app still records a logged-in session, reusing the stored
     * account number and password: type 5 through mTradegpNet, type 4 through mTradeqqNet and type
     * 2 through LoginRestorer on channel 2; other types do nothing.
     */
    private static void restoreLogin(int connType) {

        switch (connType) {
            case 5:
                if (QlMobileApp.getInstance().isGpLogin) {
                    StockBaseBean stockBaseBean = new StockBaseBean();
                    stockBaseBean.zjzh = QlMobileApp.getInstance().gpAccountInfo.mBasicInfo.ZJZH;
                    stockBaseBean.Pwd = QlMobileApp.getInstance().gpAccountInfo.mBasicInfo.PassWord;

                    QlMobileApp.getInstance().mTradegpNet.login(stockBaseBean, 0);
                }
                break;
            case 4:
                if (QlMobileApp.getInstance().isTradeLogin) {
                    TradeBaseBean tradeBaseBean = new TradeBaseBean();
                    tradeBaseBean.zjzh = QlMobileApp.getInstance().qqAccountInfo.mBasicInfo.ZJZH;
                    tradeBaseBean.tradePwd = QlMobileApp.getInstance().qqAccountInfo.mBasicInfo.PassWord;
                    QlMobileApp.getInstance().mTradeqqNet.login(tradeBaseBean);
                }

                break;
            case 2:

                LoginRestorer.restore(ConnectionState.getInstance().channel(2));
                break;

        }

    }

    private static void doConnected(int type) {

        switch (type) {
            case 5:
                Logger.info("网络连接>>>SOCKET>>>股票交易连接成功");

                // Resetting the counter restarts the 20-attempt limit checked in doDisconnected.
                ConnectionState.getInstance().gpRetryCount = 0;
                QlMobileApp.getInstance().mTradegpNet.sendVersion(Packet.VERSION, 5);

                break;
            case 2:


                EventBus.getDefault().post(new BusEvent(4));
                // One task drains the entries in order, in the layout written by enqueuePending:
                // byte[], start, len. The entry is polled before the send, so an entry whose send
                // throws is dropped after the trace is printed.
                if (!pendingQueue.isEmpty()) {

                    // Two type-2 connects can start two drain tasks, but poll hands each entry to
                    // only one of them.
                    BackgroundExecutor.getInstance().execute(() -> {

                        Object[] objects;
                        while ((objects = pendingQueue.poll()) != null) {
                            try {
                                byte[] msg = (byte[]) objects[0];

                                int start = (Integer) objects[1];
                                int len = (Integer) objects[2];

                                ConnectionState.getInstance()
                                        .channel(2)
                                        .send(msg, start, len);

                                // The pause spaces consecutive sends, so draining n entries takes
                                // about n × 0.5 s.
                                SystemClock.sleep(500);
                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }

                    });
                }
                break;

            case 4:
                Logger.info("网络连接>>>SOCKET>>>期权交易连接成功");

                ConnectionState.getInstance().qqRetryCount = 0;
                QlMobileApp.getInstance().mTradeqqNet.sendVersion(Packet.VERSION, 4);

                break;

        }
    }

    /**
     * Runs on the calling thread; handlers get the Message built by MessagePacket, not the packet
     * itself.
     */
    private static void dispatchToHandlers(Message message) {
        for (MessageHandler handler : messageHandlers) {
            handler.handlerMsg(message);
        }
    }

    public static void addListener(MessageListener listener) {
        eventListeners.add(listener);
    }

    private static void dispatchToListeners(MessagePacket message) {
        for (MessageListener listener : eventListeners) {
            listener.onMessage(message);
        }
    }

    public static void registerSticky(Context context) {

        // Both starts (QlApplication, and LibInitializer through the SDK's initSdkData) call this;
        // only the first call registers, so each packet is acted on once.
        if (registered) {
            return;
        }
        registered = true;

        observeSticky("sticky_key_gp");
        observeSticky("sticky_key_qq");
        observeSticky("sticky_key_hq");
        observeSticky("sticky_key_rn");

    }


    public static void removeListener(MessageListener listener) {

        eventListeners.remove(listener);
    }

    // 断开连接
    private static void doDisconnected(int type) {
        switch (type) {
            case 5:

                Logger.info("网络连接>>>SOCKET>>>股票交易已断开连接");

                // At 20 or more no reconnect task starts; this class only reads the counter here
                // and resets it in doConnected.
                if (ConnectionState.getInstance().gpRetryCount >= 20) {
                    Logger.info("网络连接>>>SOCKET>>股票交易重连次数已达到20次,不再重新连接!");
                    return;
                }

                // After 200 ms the task reconnects only if isGpLogin is set and isgpReconnect is
                // not.
                BackgroundExecutor.getInstance().execute(() -> {

                    SystemClock.sleep(200);


                    // 开始重连
                    Looper.prepare();

                    if (QlMobileApp.getInstance().isGpLogin && !QlMobileApp.getInstance().isgpReconnect) {
                        Logger.info("网络连接>>>SOCKET>>>股票交易已断开连接>>>开始重新连接");

                        GpReconnector.getInstance().resumeIfLost();
                    }

                    // Looper.loop() does not return until this thread's looper quits, so the
                    // executor thread stays in this task; the prepare call above gives the
                    // reconnect code a Looper on this thread.
                    Looper.loop();


                });


                break;
            case 2:

                Logger.debug("行情已断开连接");

                BackgroundExecutor.getInstance().execute(() -> {

                    // After 400 ms the whole ConnectionState is disconnected, whereas type 3 below
                    // calls reconnectSecondary after the same delay.
                    SystemClock.sleep(400);

                    ConnectionState.getInstance().disconnect();

                });

                break;

            case 3:

                Logger.debug("行情已断开连接");

                BackgroundExecutor.getInstance().execute(() -> {

                    SystemClock.sleep(400);

                    ConnectionState.getInstance().reconnectSecondary();

                });

                break;

            case 4:
                Logger.info("网络连接>>>SOCKET>>>期权交易已断开连接");

                if (ConnectionState.getInstance().qqRetryCount >= 20) {
                    Logger.info("网络连接>>>SOCKET>>期权交易重连次数已达到20次,不再重新连接!");
                    return;
                }
                // Mirrors the type-5 branch, using isTradeLogin, isqqReconnect and QqReconnector.
                BackgroundExecutor.getInstance().execute(() -> {


                    SystemClock.sleep(200);


                    // 开始重连
                    Looper.prepare();

                    if (QlMobileApp.getInstance().isTradeLogin && !QlMobileApp.getInstance().isqqReconnect) {
                        Logger.info("网络连接>>>SOCKET>>>期权交易已断开连接>>>开始重新连接");

                        QqReconnector.getInstance().resumeIfLost();
                    }

                    Looper.loop();

                });

                break;

        }
    }


    /**
     * The array is stored by reference, not copied, so the caller must leave msg[start, start+len)
     * unchanged until the drain in doConnected sends it.
     */
    public static void enqueuePending(byte[] msg, int start, int len) {
        Object[] objects = new Object[3];
        objects[0] = msg;
        objects[1] = start;
        objects[2] = len;
        pendingQueue.add(objects);
    }


    public static void enqueueQq(byte[] msg, int start, int len) {
        Object[] objects = new Object[3];
        objects[0] = msg;
        objects[1] = start;
        objects[2] = len;

        qqSendQueue.add(objects);

    }

    public static void enqueueGp(byte[] msg, int start, int len) {
        Object[] objects = new Object[3];
        objects[0] = msg;
        objects[1] = start;
        objects[2] = len;

        gpSendQueue.add(objects);
    }

}
