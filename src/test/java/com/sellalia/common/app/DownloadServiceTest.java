/*
 * Checks the upgrade path end to end under Robolectric against a replacement server. A first SDK
 * init starts only the trade-menu service. Raising the server's upgrade version and initialising
 * again sets the app's update flag and starts DownloadService with the package URL, and a third
 * init must not queue a second download. The captured DownloadService intent is then run by hand,
 * its DownloadManager request is checked, and a completion broadcast must open the package
 * installer and exit the process. Before each re-init the shared channels are closed, and the
 * count of certify-success log entries is what the test waits on.
 */
package com.sellalia.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static replacement.TestServer.await;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sellalia.common.service.TmenuService;

import net.alvotec.NetChannel;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import replacement.ReplacementServer;
import replacement.TestServer;

/** The upgrade: the certify reply tells of a newer version, DownloadService fetches it and opens the installer. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * Started fresh in setUp and stopped in tearDown, so each test gets its own server state.
     */
    private ReplacementServer server;
    private Activity host;
    /**
     * The shared app instance that the SDK calls work on; the test reads its channel fields and
     * its isUpdate flag.
     */
    private final QlMobileApp app = QlMobileApp.getInstance();
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Channels are closed before the server they talk to is stopped.
        disconnect();
        server.stop();
    }

    private void disconnect() {
        // Channel fields that were never assigned are null and are skipped.
        for (NetChannel line : new NetChannel[]{app.mCertifyNet, app.mHqNet, app.mHqNet1}) {
            if (line != null) line.disconnect();
        }
    }

    /**
     * Counts entries under the SDK's log tag whose message exactly matches the success text. The
     * log is kept for the whole test, so the count goes up by one for each certify that succeeds,
     * reaching 2 after the second init and 3 after the third.
     */
    private static int certified() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QLOptionsSDK")) if ("认证成功".equals(item.msg)) n++;
        return n;
    }

    @Test
    public void newerVersionOnTheServerDownloadsAndOpensTheInstaller() {
        QLOptionsSDK.getInstance().initSdkData(host);
        // Peeking does not consume the queued intent, so the next line can still take it.
        await(() -> shadowOf(application).peekNextStartedService() != null);
        assertEquals(TmenuService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
        // The server has not offered a newer version yet, so no update is flagged.
        assertFalse(app.isUpdate);

        server.data.upgrade.version = "5.6.1";
        disconnect();
        QLOptionsSDK.getInstance().initSdkData(host);
        await(() -> certified() == 2);
        assertTrue(app.isUpdate);
        // The trade-menu intent was already taken, so the next queued service start must be the
        // download.
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        assertEquals("http://localhost/ZTQQB.apk", started.getStringExtra("upgrade_url"));

        disconnect();
        QLOptionsSDK.getInstance().initSdkData(host);
        await(() -> certified() == 3);
        // Drains every service start left by the third init; the server still offers the newer
        // version, but none of these starts may be another DownloadService.
        for (Intent again; (again = shadowOf(application).getNextStartedService()) != null; ) {
            assertFalse("one download per start", DownloadService.class.getName().equals(again.getComponent().getClassName()));
        }

        // Robolectric only records started services, so the captured intent is used to create the
        // service and deliver its start command.
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        DownloadManager downloads = (DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(Uri.parse("http://localhost/ZTQQB.apk"), shadowOf(shadowOf(downloads).getRequest(0)).getUri());

        // The broadcast is only queued here; its receiver runs when the main looper is idled
        // below.
        application.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        SecurityManager before = System.getSecurityManager();
        // Replaces the security manager so that System.exit throws instead of ending the JVM;
        // checkPermission is overridden to allow everything else.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            shadowOf(Looper.getMainLooper()).idle();
            // Reached only if the completion handling returns without calling exit.
            fail("the app must exit for the installer");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Restored so that later code in this JVM can exit normally again.
            System.setSecurityManager(before);
        }
        // The installer was started before the exit call, so it is waiting in the started-activity
        // queue.
        Intent installer = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getData().getPath().endsWith("/ZTQQB.apk"));
    }
}
