/*
 * Taps each SDK entry on the launcher's home and checks which screen it starts, with consent
 * already stored so no dialog covers the home. The quote entries need the replacement server, and
 * after the first tap the quote connection must be open. tearDown closes every shared channel and
 * idles the main looper before stopping the server, which stays null if the test never started it.
 */
package com.sellalia.common.basenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.mszq.sjqqb.R;
import com.sellalia.common.app.QlMobileApp;

import core.lib.net.conn.hq.ConnectionState;
import net.alvotec.NetChannel;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import replacement.ReplacementServer;
import replacement.TestServer;

/** The home's SDK entries: each opens its screen, the quote pages after the SDK's quote login. */
@RunWith(RobolectricTestRunner.class)
public class SplashHomeTest {

    /**
     * Null until the test starts it, which is why tearDown checks.
     */
    private ReplacementServer server;

    @After
    public void tearDown() {
        QlMobileApp app = QlMobileApp.getInstance();
        for (NetChannel line : new NetChannel[]{app.mCertifyNet, app.mHqNet, app.mHqNet1, app.mTradeqqNet}) {
            if (line != null) line.disconnect();
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (server != null) server.stop();
    }

    /** Taps the entry titled title and opens the screen it starts, as the system would. */
    private static Activity tap(Activity home, String title) throws Exception {
        // Entries are matched by title, not position. When no title matches, nothing is clicked
        // and the wait below times out with the title in the message.
        ViewGroup entries = home.findViewById(R.id.home_entries);
        for (int i = 0; i < entries.getChildCount(); i++) {
            Button entry = (Button) entries.getChildAt(i);
            if (title.contentEquals(entry.getText())) entry.performClick();
        }
        // Allows 15 seconds, since a screen may start only after a login. Idling runs the
        // main-thread work, and the short sleep gives the rest time to finish.
        long end = System.currentTimeMillis() + 15000;
        while (shadowOf(home).peekNextStartedActivity() == null) {
            assertTrue("nothing opened for " + title, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Consuming the intent makes the next tap wait for its own start.
        Intent intent = shadowOf(home).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void eachSdkEntryOpensItsScreen() throws Exception {
        server = TestServer.start();
        // With consent stored, the home shows without the consent dialog.
        QlMobileApp.getInstance().spUtils.putBoolean("yinSiXieYiAndMianZe", true);
        Activity home = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals("ZxActivity", tap(home, "自选").getClass().getSimpleName());
        // The first quote entry has made the SDK's quote login, opening connection 2.
        assertTrue(ConnectionState.getInstance().channel(2).isConnected());
        assertEquals("QQBDActivity", tap(home, "期权行情").getClass().getSimpleName());
        assertEquals("TradeOptionsActivity", tap(home, "期权交易").getClass().getSimpleName());
        assertEquals("OptionsQueryActivity", tap(home, "委托查询").getClass().getSimpleName());
        assertEquals("OptionsOpenActivity", tap(home, "持仓查询").getClass().getSimpleName());
    }
}
