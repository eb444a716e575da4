/*
 * Reads and copies files bundled in the app's assets through the Context's AssetManager. readAsset
 * decodes an asset as UTF-8 text, and copyAsset streams its bytes to a file path. Both read in
 * 1024-unit chunks and log or print IOExceptions instead of throwing them. Both release their
 * streams through closeQuietly in finally blocks.
 */
package com.sellalia.utils;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetUtils {

    /**
     * Returns the whole asset as a string, or an empty string if opening or reading fails. A
     * missing asset therefore looks the same to callers as an empty one.
     */
    public static String readAsset(Context ctx, String name) {
        InputStream is = null;
        try {
            StringBuffer sb = new StringBuffer();
            is = ctx.getAssets().open(name);
            InputStreamReader reader = new InputStreamReader(is, "UTF-8");
            // 建立个缓冲区
            char[] buf = new char[1024];
            // 用来保存每次读取到的字符数
            int len = 0;
            while ((len = reader.read(buf)) != -1) {
                // Only the first len chars of buf are appended, since the last read usually fills
                // the buffer only partly.
                sb.append(new String(buf, 0, len));
            }
            // 使用完流，关闭
            is.close();
            return sb.toString();
        } catch (IOException e) {
            Logger.error(e.toString());
        } finally {
            closeQuietly(is);
        }
        return "";
    }

    /***
     * 将Assets中的文件复制到指定路径
     *
     * @param ctx
     *            上下文
     * @param assets
     *            文件名
     * @param sdcard
     *            要保存的文件路径
     * @return true:复制成功 false：复制失败
     */
    public static boolean copyAsset(Context ctx, String assets, String sdcard) {
        boolean ret = false;
        InputStream inStream = null;
        FileOutputStream fos = null;
        try {
            inStream = ctx.getAssets().open(assets);
            File saveFile = new File(sdcard);
            // createNewFile does nothing if the file already exists, and the FileOutputStream
            // below then truncates it, so an existing file is overwritten rather than appended to.
            // A missing parent directory makes this throw, and the method returns false.
            saveFile.createNewFile();
            fos = new FileOutputStream(saveFile);
            byte[] buffer = new byte[1024];
            int endIndex = 0;
            while ((endIndex = inStream.read(buffer)) > 0) {
                fos.write(buffer, 0, endIndex);
            }
            fos.close();
            inStream.close();
            ret = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fos);
            closeQuietly(inStream);
        }
        return ret;

    }

    /**
     * Closing an already closed stream has no effect, so the finally blocks can call this after
     * the explicit close on the success path.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
