/*
 * Checks QlMobileApp's config readers against the bundled assets under Robolectric. The first test
 * reads the quote address list. The second test checks which trade config wins: the bundled file,
 * a newer saved copy, or a per-broker file. The third test converts an old stored watchlist. All
 * three tests work on the one shared app instance.
 */
package com.sellalia.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sellalia.common.bean.BrokersInfo;
import com.sellalia.utils.IniFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** QlMobileApp's config calls on the shipped assets, after the Application's start. */
@RunWith(RobolectricTestRunner.class)
public class QlMobileAppConfigTest {

    /**
     * The shared singleton: tests change its broker info and watchlist in place, so the trade test
     * sets mBrokersInfo back to null before it ends.
     */
    private final QlMobileApp app = QlMobileApp.getInstance();

    @Test
    public void qlmobileCfgGivesBrokerAndAddresses() {
        assertEquals(0, app.getQSIDFromMIniFile());
        // Three entries joined by semicolons, each a type and an addr1 of three bar-separated
        // fields, as the bundled config gives them.
        assertEquals("type=1,addr1=127.0.0.1|7712|1;type=2,addr1=127.0.0.1|7713|1;type=6,addr1=127.0.0.1|7711|1",
                app.getAddresWithName());
    }

    @Test
    public void tradeCfgIsBundledThenNewerSavedCopyThenTheBrokers() throws Exception {
        // With no broker chosen, the reset falls back to the bundled trade config, whose base ver
        // is 1.
        app.mBrokersInfo = null;
        app.resetConfigurationFile();
        assertEquals("1", app.getTradeCfg().getString("base", "ver", ""));

        // An older server copy is ignored; a newer one (sent as UTF-16) replaces the bundled file.
        app.saveConfigFile(QlMobileApp.TRADECFG, "[base]\r\nver=0\r\n".getBytes(StandardCharsets.UTF_16));
        // A saved ver of 0 is below the bundled 1, so that save is dropped.
        assertEquals("1", app.getTradeCfg().getString("base", "ver", ""));
        app.saveConfigFile(QlMobileApp.TRADECFG, "[base]\r\nver=2\r\n[login]\r\n账号类型=资金账号,0,0\r\n".getBytes(StandardCharsets.UTF_16));
        IniFile saved = app.getTradeCfg();
        assertEquals("2", saved.getString("base", "ver", ""));
        assertEquals("资金账号,0,0", saved.getString("login", "账号类型", ""));
        // The accepted copy lands in the files dir and, read as UTF-8, opens with a byte-order
        // mark before [base], so the UTF-16 input was written back out as UTF-8.
        byte[] file = Files.readAllBytes(new File(app.getContext().getFilesDir(), QlMobileApp.TRADECFG).toPath());
        assertTrue(new String(file, StandardCharsets.UTF_8).startsWith("\uFEFF[base]"));

        // Broker code 16 makes the reset load trade_server16.ini; the two defaults differ, so the
        // key must exist in that file for the values to match.
        BrokersInfo broker = new BrokersInfo();
        broker.qsdm = 16;
        app.mBrokersInfo = broker;
        app.resetConfigurationFile();
        IniFile brokerCfg = new IniFile(app.getContext(), "trade_server16.ini");
        assertEquals(brokerCfg.getString("login", "安全方式", "-"), app.getTradeCfg().getString("login", "安全方式", ""));
        // Back to no broker and the bundled config, so tests after this one start from it.
        app.mBrokersInfo = null;
        app.resetConfigurationFile();
    }

    @Test
    public void oldWatchlistIsConvertedOnceAndListed() {
        Application context = RuntimeEnvironment.getApplication();
        // An old-format watchlist as JSON under zx_data; init turns it into mZxStockInfos.
        app.spUtils.putString("zx_data", "[{\"name\":\"浦发银行\",\"zqdm\":\"600000\",\"market\":1,\"hytype\":\"C\"},"
                + "{\"name\":\"50ETF购\",\"zqdm\":\"10000001\",\"market\":18,\"hytype\":\"C\"}]");
        app.init(context);
        assertEquals(2, app.mZxStockInfos.size());
        assertEquals("浦发银行", app.mZxStockInfos.get(0).name);
        assertEquals('C', app.mZxStockInfos.get(1).hytype);
        // Each entry is the market as two digits, then the code, then a comma: market 1 with
        // 600000 gives 01600000, market 18 with 10000001 gives 1810000001.
        assertEquals("01600000,1810000001,", app.getZxCodeList());
    }
}
