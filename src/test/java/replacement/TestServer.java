package replacement;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

/** What the tests share around the replacement server: starting it on the shipped data, waiting for replies. */
public final class TestServer {

    private TestServer() {
    }

    /** The server on stubs/server-data.json, at the addresses of the shipped configs. */
    public static ReplacementServer start() throws Exception {
        return ReplacementServer.start(new File("stubs/server-data.json"), new File("src/main/assets"));
    }

    /** Runs the main looper until done, for at most 15 s. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
