/*
 * Checks that starting the SDK leads the app to fetch the security tables from the replacement
 * server, store each market's checksum in preferences and its rows in Realm, and answer fuzzy name
 * queries from those rows. The single test runs the SDK start twice. The first run fills the
 * tables. Before the second run the test deletes a stored row and changes one market's data on the
 * server, and then expects only the changed market to be stored again. Each test gets a fresh
 * server and host activity, and tear-down disconnects the lines before stopping the server.
 */
package app.oblatra;

import static org.junit.Assert.assertEquals;
import static replacement.TestServer.await;

import android.app.Activity;

import com.sellalia.common.app.QLOptionsSDK;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.OblaTraRealmItem;
import com.sellalia.common.bean.StockInfo;

import io.realm.Realm;
import net.alvotec.NetChannel;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import replacement.ReplacementServer;
import replacement.TestServer;

/** The security code tables: fetched after the quote login, kept per market by checksum, searched by name. */
@RunWith(RobolectricTestRunner.class)
public class OblaTraCacheTest {

    private ReplacementServer server;
    private Activity host;
    /**
     * The app object whose lines, preferences and data manager the test drives and reads.
     */
    private final QlMobileApp app = QlMobileApp.getInstance();

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        disconnect();
        server.stop();
    }

    private void disconnect() {
        // A line that was never made is null and is skipped. The second start in the test relies
        // on this disconnect, so that it runs the way it would on a fresh start.
        for (NetChannel line : new NetChannel[]{app.mCertifyNet, app.mHqNet, app.mHqNet1}) {
            if (line != null) line.disconnect();
        }
    }

    /**
     * Reads the checksum stored under "md5_" plus the market number, for example md5_23 for market
     * 23. The test treats an empty value as not yet stored.
     */
    private String md5(int market) {
        return app.spUtils.getString("md5_" + market);
    }

    /**
     * Renders each hit as "market code name;" so one string compares the whole result. For
     * example, a search for 银行 in market 1 gives "1 600000 浦发银行;", and no match gives "".
     */
    private String found(String text, int market) {
        StringBuilder b = new StringBuilder();
        List<StockInfo> list = app.getDataManager().queryStockFuzzy(text, market);
        for (StockInfo s : list) b.append(s.market).append(' ').append(s.zqdm).append(' ').append(s.zqmc).append(';');
        return b.toString();
    }

    @Test
    public void quoteLoginStoresChangedTablesAndTheFuzzyQueryAnswersFromThem() {
        QLOptionsSDK.getInstance().initSdkData(host);
        // Market 23 having a checksum is the signal to go on. The asserts for markets 1 and 2
        // assume those tables are stored by then.
        await(() -> !md5(23).isEmpty());
        assertEquals("1 600000 浦发银行;", found("银行", 1));
        assertEquals("2 000001 平安银行;", found("银行", 2));
        assertEquals("23 IO2403-C-3800 沪深300购3月3800;", found("购", 23));

        // A row dropped here stays dropped while market 1 is unchanged on the server; changed market 2 is stored again.
        Realm realm = Realm.getDefaultInstance();
        // Deletes the matched rows straight from Realm and leaves market 1's stored checksum as it
        // was. The row can therefore only come back if market 1 is stored again.
        for (OblaTraRealmItem item : realm.where(OblaTraRealmItem.class).a("zqdm", "600000").a()) item.deleteFromRealm();
        // Both checksums are captured before the server change, so the second start can be
        // compared against them.
        String md5One = md5(1), md5Two = md5(2);
        // Renaming the server's quote for 000001 changes market 2's data, and the test expects its
        // checksum to change with it. Market 1's data is left alone.
        for (ReplacementServer.Quote q : server.data.quotes) if (q.code.equals("000001")) q.name = "平安银行B";
        disconnect();
        QLOptionsSDK.getInstance().initSdkData(host);
        // Market 2's new checksum marks the second fetch as stored. Market 1's unchanged checksum
        // then explains why the deleted 浦发 row stays missing.
        await(() -> !md5Two.equals(md5(2)));
        assertEquals(md5One, md5(1));
        assertEquals("", found("浦发", 1));
        assertEquals("2 000001 平安银行B;", found("平安", 2));
    }
}
