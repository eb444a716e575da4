package core.lib.data;

import android.content.Context;
import android.text.TextUtils;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.utils.CacheStore;

import java.util.ArrayList;
import java.util.List;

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

    public String getMd5Flag(int market) {
        return store.getString("md5_" + market);
    }

    /** The markets whose code tables the app keeps (qlmobile.cfg [requestdict] markets, comma list). */
    public List<Integer> getOblaTraMarkets() {
        List<Integer> markets = new ArrayList<>();
        for (String m : QlMobileApp.getInstance().getMIniFile().getString("requestdict", "markets", "").split(",")) {
            if (!TextUtils.isEmpty(m)) markets.add(Integer.parseInt(m.trim()));
        }
        return markets;
    }
}
