package com.sellalia.options;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mszq.sjqqb.R;
import com.sellalia.common.app.QLOptionsSDK;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.OrderBean;
import com.sellalia.utils.AssetUtils;

import net.alvotec.NetChannel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import replacement.ReplacementServer;

/** Test helper: the replacement server, the option-trade token login, waiting and finding views. */
public class OptionTrade {

    public static final String ACCOUNT = "10001234";
    public static final String TOKEN = "sdk-token-10001234";

    /** The token broker's qlmobile.cfg ([login] qsdm=75, whose trade pages QLOptionsSDK.jumpToPage opens). */
    @Implements(value = AssetUtils.class, isInAndroidSdk = false)
    public static class TokenBroker {
        @Implementation
        protected static String readAsset(Context context, String name) throws IOException {
            String text = new String(Files.readAllBytes(Paths.get("src/main/assets", name)), StandardCharsets.UTF_8);
            return "qlmobile.cfg".equals(name) ? text.replace("qsdm=0", "qsdm=75") : text;
        }
    }

    /** Logs in to option trading with the host app's token, through the SDK. */
    public static void login() {
        QlMobileApp app = QlMobileApp.getInstance();
        EventBus.getDefault().register(REPLIES);
        QLOptionsSDK.getInstance().initSdkData(app.getContext(), () -> TOKEN);
        QLOptionsSDK.getInstance().setToken(TOKEN);
        await(() -> app.isTradeLogin);
    }

    public static void logout(ReplacementServer server) {
        QlMobileApp app = QlMobileApp.getInstance();
        for (NetChannel line : new NetChannel[]{app.mTradeqqNet, app.mCertifyNet, app.mHqNet, app.mHqNet1}) {
            if (line != null) line.disconnect();
        }
        app.isTradeLogin = false;
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().unregister(REPLIES);
        REPLIES.functions.clear();
        if (server != null) server.stop();
    }

    /** The option line's replies (EventBus MessageEvent), by function. */
    public static class Replies {
        public final List<Integer> functions = new CopyOnWriteArrayList<>();

        @Subscribe(threadMode = ThreadMode.POSTING)
        public void onEvent(MessageEvent event) {
            if (event.getWhat() == 100) functions.add(event.getArg1());
        }
    }

    public static final Replies REPLIES = new Replies();

    /** Places a 买入开仓 order through the option-trade line and waits until the server holds it. */
    public static void buyOpen(ReplacementServer server, String code, String price, int quantity) {
        order(server, code, price, quantity, 1, 1);
    }

    /** Places an order (mmlb 1 buy / 2 sell, kpc 1 open / 2 close) through the option-trade line. */
    public static void order(ReplacementServer server, String code, String price, int quantity, int mmlb, int kpc) {
        QlMobileApp app = QlMobileApp.getInstance();
        int before = server.data.account(ACCOUNT).orders.size();
        OrderBean bean = new OrderBean();
        bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        bean.hydm = code;
        bean.market = 18;
        bean.gdzh = "A123456789";
        bean.mmlb = mmlb;
        bean.kpcFlag = kpc;
        bean.wtPrice = price;
        bean.wtNum = quantity;
        app.mTradeqqNet.sendOrder(bean);
        await(() -> server.data.account(ACCOUNT).orders.size() > before);
    }

    /** Runs the main looper (and its clock) until done. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** A table row's (or header's) name cell and value cells. */
    public static List<String> cells(View row) {
        List<String> cells = new ArrayList<>();
        cells.add(((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        ViewGroup group = row.findViewById(R.id.ll_group);
        for (int i = 0; i < group.getChildCount(); i++) cells.add(((TextView) group.getChildAt(i)).getText().toString());
        return cells;
    }

    /** The last shown TextView under root with this text (a dialog's button after its title), or null. */
    public static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        TextView found = root instanceof TextView && text.contentEquals(((TextView) root).getText()) ? (TextView) root : null;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView last = findText(((ViewGroup) root).getChildAt(i), text);
                if (last != null) found = last;
            }
        }
        return found;
    }
}
