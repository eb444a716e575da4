package com.sellalia.newlogin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.utils.CacheStore;
import com.sellalia.utils.IniFile;

import net.alvotec.CertifyNet;
import net.alvotec.Packet;

import java.util.ArrayList;
import java.util.List;

/**
 * Certify login on the certify line (RzIp): once the line's version is agreed, the app asks to be
 * accepted; the server's answer is the passport that the quote login uses (QlMobileApp.passport).
 */
public class CertLoginPresenter {

    private final CertLoginView view;
    private final Activity activity;
    private final QlMobileApp app = QlMobileApp.getInstance();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (activity != null && activity.isDestroyed()) return;
            view.handlerMsg(msg);
            onMessage(msg);
        }
    };

    public CertLoginPresenter(CertLoginView view, Activity activity) {
        this.view = view;
        this.activity = activity;
    }

    /** Loads the certify addresses (qlmobile.cfg [RzIp]) into the certify line. */
    public void init() {
        List<String> list = loadAddresses(app, "addr_attestation");
        app.mAddress_Certify = list.toArray(new String[0]);
        app.mAddrNum_Certify = list.size();
        app.mCertifyNet.initAddress(app.mAddress_Certify, app.mAddrNum_Certify);
        app.mCertifyNet.setHandler(handler);
    }

    public void connect() {
        app.mCertifyNet.disconnect();
        app.mCertifyNet.connect();
    }

    private void onMessage(Message msg) {
        CertifyNet net = app.mCertifyNet;
        if (msg.what == 100 && msg.arg1 == Packet.FN_VERSION) {
            Context context = activity != null ? activity : app.getContext();
            net.certify(context.getPackageName());
        } else if (msg.what == 100 && msg.arg1 == Packet.FN_LOGIN) {
            app.passport = String.valueOf(msg.obj);
            net.disconnect();
            view.certSuccess();
        } else if (msg.what == 102 || msg.what == 107) {
            net.disconnect();
            view.certFail(String.valueOf(msg.obj));
        }
    }

    /**
     * The addresses of a stored address list ("addr_attestation", "addr_hq", "addr_trade_qq"):
     * read from the qlmobile.cfg section that LoginPrefs names for it (num, ipN=host|port) and
     * stored under the list's key.
     */
    static List<String> loadAddresses(QlMobileApp app, String key) {
        String section = LoginPrefs.getInstance().get(key);
        IniFile ini = app.getMIniFile();
        List<String> list = new ArrayList<>();
        int num = ini.getInt(section, "num", 0);
        for (int i = 1; i <= num; i++) {
            String addr = ini.getString(section, "ip" + i, "");
            if (!addr.isEmpty()) list.add(addr);
        }
        CacheStore.getInstance(app.getContext()).putList(list, key);
        return list;
    }
}
