package com.sellalia.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes an uncaught exception, with the time and thread, to crash.log in the app's files folder,
 * then hands it to the handler that was there before.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    public static final String FILE_NAME = "crash.log";
    private static CrashReporter instance;

    private Context context;
    private Thread.UncaughtExceptionHandler previous;

    public static synchronized CrashReporter getInstance() {
        if (instance == null) instance = new CrashReporter();
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            previous = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(context.getFilesDir(), FILE_NAME), true))) {
            out.println(TimeUtils.getCurrentTime() + " thread " + thread.getName());
            error.printStackTrace(out);
        } catch (IOException e) {
            Logger.error("CrashReporter", e.toString());
        }
        Logger.error("CrashReporter", android.util.Log.getStackTraceString(error));
        if (previous != null) previous.uncaughtException(thread, error);
    }
}
