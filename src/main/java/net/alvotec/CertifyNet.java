package net.alvotec;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sellalia.common.app.DownloadService;
import com.sellalia.common.app.QlMobileApp;

/** The certify line (RzIp, connection type 6). */
public class CertifyNet extends NetChannel {

    public CertifyNet(QlMobileApp app) {
        super(app, 6);
    }

    /**
     * Asks the certify server to accept the app (its package name), with this app's version; the reply's text is
     * the passport.
     */
    public void certify(String app) {
        send(Packet.request(Packet.GROUP, Packet.FN_LOGIN, type).put(Packet.F_ACCOUNT, app)
                .put(Packet.F_CLIENT_VERSION, versionName()));
    }

    /**
     * The version reply reaches the handler too: the certify request follows it (CertLoginPresenter). A certify
     * reply with a download address tells of a newer version: DownloadService fetches it, once per start.
     */
    @Override
    protected boolean onReply(Packet p) {
        String url = p.get(Packet.F_UPGRADE_URL);
        if (p.function == Packet.FN_LOGIN && !url.isEmpty() && !app.isUpdate) {
            app.isUpdate = true;
            Context context = app.getContext();
            context.startService(new Intent(context, DownloadService.class).putExtra("upgrade_url", url));
        }
        return true;
    }

    private String versionName() {
        Context context = app.getContext();
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
