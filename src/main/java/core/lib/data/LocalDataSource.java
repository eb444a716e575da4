package core.lib.data;

import android.content.Context;

import com.sellalia.utils.CacheStore;

/** Data kept on the device. */
public class LocalDataSource {

    private final CacheStore store;

    public LocalDataSource(Context context) {
        store = CacheStore.getInstance(context);
    }

    /** Keeps the checksum of a market's stored code table ("md5_&lt;market&gt;"). */
    public void setMd5Flag(int market, String md5Flag) {
        store.putString("md5_" + market, md5Flag == null ? "" : md5Flag);
    }
}
