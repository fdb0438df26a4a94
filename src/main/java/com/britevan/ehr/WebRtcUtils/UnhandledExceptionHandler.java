package com.britevan.ehr.WebRtcUtils;

import android.app.Activity;
import android.util.Log;

/** Logs an uncaught exception and closes the call screen rather than leaving it stuck. */
public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Activity activity;

    public UnhandledExceptionHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e("UnhandledException", "Uncaught exception on " + thread.getName(), e);
        activity.runOnUiThread(activity::finish);
    }
}
