package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a failure to the developer as a long Toast; run it on the main thread.
 */
public class ErrorLogRunnable implements Runnable {
    private final Context context;
    private final String summary;
    private final String message;

    public ErrorLogRunnable(Context context, String summary, String message) {
        this.context = context;
        this.summary = summary;
        this.message = message;
    }

    @Override
    public void run() {
        // Toast.makeText needs a Looper thread. The summary is the first line of the toast and the
        // message is below it.
        Toast.makeText(context, summary + "\n" + message, Toast.LENGTH_LONG).show();
    }
}
