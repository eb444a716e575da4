/*
 * Downloads an upgrade APK with the system DownloadManager. When a download-complete broadcast
 * arrives, it opens the package installer on that file, stops itself and exits the app.
 * onStartCommand registers the receiver before it queues the download, so the receiver is already
 * listening when the request is enqueued. The receiver field is shared with onDestroy, which
 * unregisters it.
 */
package com.sellalia.common.app;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.sellalia.utils.Logger;

import java.io.File;

public class DownloadService extends Service {

    /**
     * Set on each startDownload call that has a non-empty URL, and stays null if no URL was ever
     * given.
     */
    private DownloadManager downloadManager;
    private BroadcastReceiver downloadReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("---onStartCommand---");
        // Each start command builds a new receiver, so the previous one is unregistered first and
        // the installer is not launched once per receiver.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug("---onReceive---");
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The file name matches the one startDownload gives the download request.
                File apk = new File(Environment.getExternalStorageDirectory() + "/download/ZTQQB.apk");
                Uri apkUri = Uri.fromFile(apk);
                // From Android N on, file URIs cannot be shared with other apps, so a FileProvider
                // content URI with authority package name plus .fileprovider is used and read
                // permission is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    apkUri = FileProvider.getUriForFile(context, getPackageName() + ".fileprovider", apk);
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                installIntent.setDataAndType(apkUri,
                        "application/vnd.android.package-archive");
                startActivity(installIntent);
                DownloadService.this.stopSelf();

                QlMobileApp.getInstance().ExitApp();
            }
        };

        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // a sticky restart delivers a null intent
        String upgradeUrl = intent != null ? intent.getStringExtra("upgrade_url") : null;

        startDownload(upgradeUrl);

        // START_STICKY lets the system restart the service after it is killed; that restart passes
        // a null intent, which gives a null URL and queues no download.
        return START_STICKY;
    }

    private void startDownload(String url) {
        // A null or empty URL queues nothing, but the receiver registered just before stays
        // registered.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Logger.debug("---startDownload---");

        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "ZTQQB.apk");
        request.setDescription("期权宝下载");
        request.setVisibleInDownloadsUi(true);
        request.setMimeType("application/vnd.android.package-archive");
        downloadManager.enqueue(request);
    }
}
