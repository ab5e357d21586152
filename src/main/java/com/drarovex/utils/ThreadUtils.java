package com.drarovex.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs work on the main (UI) thread or on the app's one GL thread, the background thread that
 * the native engine calls from.
 */
public class ThreadUtils {

    /**
     * There is one thread for the whole process, so GL work runs strictly in submission order. The
     * thread is a daemon, so an idle GL thread never keeps the JVM alive.
     */
    private static final ExecutorService sGlThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "GLThread");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Runs at once when called on the main thread, else posts to it, as Activity.runOnUiThread
     * does.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // When posted, the runnable runs after the caller returns and after work already
            // queued on the main looper.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Runs each runnable in the order given on the GL thread, never on the main thread.
     */
    public static void runOnGlThread(Runnable runnable) {
        sGlThread.execute(runnable);
    }
}
