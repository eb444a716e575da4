package core.lib.net.conn.hq.client;

import android.os.Handler;
import android.os.Looper;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.OblaTraItem;
import com.sellalia.common.bean.OblaTraResp;

import net.alvotec.NetChannel;
import net.alvotec.Packet;

import java.util.Map;

/** The quote line (connection type 2), or with type 3 the second quote line. */
public class HqNet extends NetChannel {

    public HqNet(QlMobileApp app) {
        this(app, 2);
    }

    public HqNet(QlMobileApp app, int type) {
        super(app, type);
    }

    /** Asks for the option contract menu (TmenuService); reply 100/FN_TMENU. */
    public void requestTMenu() {
        send(Packet.request(Packet.GROUP, Packet.FN_TMENU, type));
    }

    /** Asks for a market's code table, with the checksum of the stored one; the reply goes to DataManager. */
    public void requestOblaTra(int market, String md5Flag) {
        send(Packet.request(Packet.GROUP, Packet.FN_OBLATRA, type).put(Packet.F_MARKET, market)
                .put(Packet.F_MD5, md5Flag));
    }

    /** After the login the code tables are asked for; they go to DataManager on the main thread, not to the handler. */
    @Override
    protected boolean onReply(Packet p) {
        if (p.function == Packet.FN_LOGIN) {
            app.getDataManager().requestOblaTra(this);
        } else if (p.function == Packet.FN_OBLATRA) {
            OblaTraResp resp = toOblaTraResp(p);
            new Handler(Looper.getMainLooper()).post(() -> app.getDataManager().updateOblaTra(resp));
            return false;
        }
        return super.onReply(p);
    }

    private static OblaTraResp toOblaTraResp(Packet p) {
        OblaTraResp resp = new OblaTraResp();
        resp.market = Integer.parseInt(p.get(Packet.F_MARKET));
        resp.md5Flag = p.get(Packet.F_MD5);
        for (Map<Integer, String> row : p.rows.subList(1, p.rows.size())) {
            OblaTraItem item = new OblaTraItem();
            item.market = resp.market;
            item.zqdm = row.get(Packet.F_ZQDM);
            item.zqmc = row.get(Packet.F_HY_NAME);
            item.zqlb = Integer.parseInt(row.get(Packet.F_ZQLB));
            item.zj_realZqdm = row.get(Packet.F_REAL_NAME);
            resp.mDictList.add(item);
        }
        return resp;
    }
}
