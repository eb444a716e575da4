package net.alvotec;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.utils.Logger;

import core.lib.net.conn.hq.ConnectionState;
import lib.livebus.LiveBus;
import net.ixvatra.ConnectionManager;
import net.ixvatra.MessagePacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One socket line to a broker server, in the wire format of {@link Packet}. connect() tries the
 * addresses in order on its own thread and then reads replies there; writes go through one writer
 * thread, so callers may send from the main thread.
 * <p>
 * Replies reach the handler set by setHandler: what 100 (arg1 function, arg2 group, obj the result,
 * data "pageId"), 102 (obj the server's error text), 107 with arg1 1 when no address answers, 205
 * when the line breaks. Connection events go to ConnectionManager as LiveBus sticky packets: 108
 * connected, 109 lost, 110 restore login, with the line's connection type.
 */
public abstract class NetChannel {

    private static final int CONNECT_TIMEOUT = 5000;
    private static final int HEARTBEAT_SECONDS = 30;
    /** host:port or host|port at the end of an address entry, e.g. "主站 127.0.0.1:7714". */
    private static final Pattern ADDRESS = Pattern.compile("([\\w.\\-]+)[:|](\\d{1,5})\\s*$");
    private static final ThreadFactory DAEMON = r -> {
        Thread t = new Thread(r, "net");
        t.setDaemon(true);
        return t;
    };

    protected final QlMobileApp app;
    /** Connection type: 2 quotes, 3 second quote line, 4 option trade, 5 stock trade, 6 certify, 7 futures trade. */
    public final int type;
    protected String[] addresses = new String[0];
    protected volatile Handler handler;
    private volatile Socket socket;
    private volatile boolean closed;
    /** Frames sent on a line without a replay queue (3, 6, 7) while it is being opened; sent once it is up. */
    private final List<byte[]> opening = new ArrayList<>();
    private boolean connecting;
    private final ThreadPoolExecutor writer =
            new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), DAEMON);
    private ScheduledExecutorService heartbeat;

    protected NetChannel(QlMobileApp app, int type) {
        this.app = app;
        this.type = type;
    }

    public void initAddress(String[] addrs, int n) {
        addresses = Arrays.copyOf(addrs, Math.min(n, addrs.length));
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && !s.isClosed();
    }

    public void connect() {
        closed = false;
        synchronized (opening) {
            connecting = true;
        }
        Thread t = DAEMON.newThread(this::run);
        t.setName(getClass().getSimpleName());
        t.start();
    }

    /** Closes the line on purpose: no 109 follows. */
    public void disconnect() {
        closed = true;
        stopHeartbeat();
        Socket s = socket;
        socket = null;
        ConnectionState.getInstance().unregister(type, this);
        if (s != null) close(s);
    }

    public void sendVersion(String version, int pageId) {
        send(Packet.request(Packet.GROUP, Packet.FN_VERSION, pageId).put(Packet.F_VERSION, version));
    }

    /** Sends a heartbeat now and then every 30 s while the line is up. */
    public synchronized void startHeartbeat() {
        stopHeartbeat();
        heartbeat = Executors.newSingleThreadScheduledExecutor(DAEMON);
        heartbeat.scheduleWithFixedDelay(() -> {
            if (isConnected()) send(Packet.request(Packet.GROUP, Packet.FN_HEARTBEAT, 0));
        }, 0, HEARTBEAT_SECONDS, TimeUnit.SECONDS);
    }

    protected synchronized void stopHeartbeat() {
        if (heartbeat != null) heartbeat.shutdownNow();
        heartbeat = null;
    }

    protected void send(Packet p) {
        byte[] b = p.encode();
        send(b, 0, b.length);
    }

    /** Writes one encoded frame; while the line is down it is queued (ConnectionManager) for replay. */
    public void send(byte[] b, int off, int len) {
        Socket s = socket;
        if (s == null || s.isClosed()) {
            whileDown(b, off, len);
            return;
        }
        writer.execute(() -> {
            try {
                OutputStream out = s.getOutputStream();
                out.write(b, off, len);
                out.flush();
            } catch (IOException e) {
                Logger.error("NetChannel", "send: " + e);
                whileDown(b, off, len);
            }
        });
    }

    private void whileDown(byte[] b, int off, int len) {
        switch (type) {
            case 5:
                ConnectionManager.enqueueGp(b, off, len);
                break;
            case 4:
                ConnectionManager.enqueueQq(b, off, len);
                break;
            case 2:
                ConnectionManager.enqueuePending(b, off, len);
                break;
            default:
                synchronized (opening) {
                    if (isConnected()) {
                        send(b, off, len);
                        return;
                    }
                    if (connecting) {
                        opening.add(Arrays.copyOfRange(b, off, off + len));
                        return;
                    }
                }
                deliver(107, 1, 0, 0, "连接服务器失败");
        }
    }

    private void run() {
        Socket s = null;
        String used = null;
        for (String entry : addresses) {
            Matcher m = entry == null ? null : ADDRESS.matcher(entry.trim());
            if (m == null || !m.find()) continue;
            try {
                s = new Socket();
                s.connect(new InetSocketAddress(m.group(1), Integer.parseInt(m.group(2))), CONNECT_TIMEOUT);
                used = entry;
                break;
            } catch (IOException e) {
                Logger.error("NetChannel", entry + ": " + e);
                close(s);
                s = null;
            }
        }
        if (s == null) {
            synchronized (opening) {
                connecting = false;
                opening.clear();
            }
            deliver(107, 1, 0, 0, "连接服务器失败");
            return;
        }
        socket = s;
        if (!closed) ConnectionState.getInstance().register(type, this);
        if (closed) {
            ConnectionState.getInstance().unregister(type, this);
            close(s);
            synchronized (opening) {
                connecting = false;
                opening.clear();
            }
            return;
        }
        onConnected(used);
        synchronized (opening) {
            connecting = false;
            for (byte[] f : opening) send(f, 0, f.length);
            opening.clear();
        }
        postEvent(108);
        try {
            InputStream in = s.getInputStream();
            Packet p;
            while ((p = Packet.read(in)) != null) {
                receive(p);
            }
        } catch (IOException e) {
            Logger.error("NetChannel", "read: " + e);
        }
        lost(s);
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private void lost(Socket s) {
        close(s);
        if (closed || socket != s) return;
        socket = null;
        stopHeartbeat();
        ConnectionState.getInstance().unregister(type, this);
        deliver(205, 0, 0, 0, null);
        postEvent(109);
    }

    private void receive(Packet p) {
        if (p.function == Packet.FN_HEARTBEAT && p.kind == Packet.REPLY) return;
        if (p.kind == Packet.RELOGIN) postEvent(110);
        if (p.kind != Packet.REPLY) {
            deliver(102, p.function, p.group, p.pageId, p.get(Packet.F_TEXT));
            return;
        }
        if (onReply(p)) deliver(100, p.function, p.group, p.pageId, toObject(p));
    }

    private static Object toObject(Packet p) {
        switch (p.form) {
            case Packet.FORM_HQ:
                return new HqMessage(p.rows);
            case Packet.FORM_INT:
                return Integer.valueOf(p.get(Packet.F_TEXT));
            case Packet.FORM_TEXT:
                return p.get(Packet.F_TEXT);
            case Packet.FORM_STOCK:
            case Packet.FORM_STOCK_LIST:
            case Packet.FORM_KLINE:
                return HqRequests.decode(p);
            default:
                return new TradeResponse(p.rows);
        }
    }

    protected void deliver(int what, int arg1, int arg2, int pageId, Object obj) {
        Message m = new Message();
        m.what = what;
        m.arg1 = arg1;
        m.arg2 = arg2;
        m.obj = obj;
        Bundle data = new Bundle();
        data.putInt("pageId", pageId);
        m.setData(data);
        Handler h = handler;
        if (h != null) h.sendMessage(Message.obtain(m));
        publish(m);
    }

    private void postEvent(int code) {
        String tag = type == 5 ? "sticky_key_gp" : type == 4 ? "sticky_key_qq"
                : type == 2 || type == 3 ? "sticky_key_hq" : "sticky_key_rn";
        LiveBus.get().with(tag, MessagePacket.class).post(
                new MessagePacket.Builder().setMessageCode(code).setConnectionType(type).build());
    }

    /**
     * Called on the socket thread once connected. Lines that ConnectionManager does not hand-shake
     * (all but stock and option trade) send the version themselves.
     */
    protected void onConnected(String address) {
        sendVersion(Packet.VERSION, type);
    }

    /**
     * Called for each reply before it is handed on; false keeps it from the handler. Here the
     * line's own hand-shake reply stays inside.
     */
    protected boolean onReply(Packet p) {
        return p.function != Packet.FN_VERSION;
    }

    /** Hands a reply on beyond the handler; the trade lines post it on EventBus. */
    protected void publish(Message m) {
    }
}
