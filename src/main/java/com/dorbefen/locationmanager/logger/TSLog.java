/*
 * Sends each message through android.util.Log under one tag, and keeps a timestamped copy in an
 * in-memory list. That list can be trimmed by age, cleared, or uploaded as plain text. Logger
 * methods filter by logLevel through write, so a message above the level is neither kept nor sent
 * to Log. The static error and warn only add a prefix; callers pass their result to a Logger
 * method. The history list is guarded by locking on itself because it is touched from pool threads
 * and callers alike.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The library's log: each line goes to android.util.Log and is kept in memory with its time.
 */
public class TSLog {
    private static final String TAG = "TSLocationManager";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    // 0 none, 1 error, 2 warn, 3 info, 4 debug, 5 all
    private static int logLevel = 5;
    /**
     * Each entry pairs epoch milliseconds with the formatted line. setMaxHistory compares the key
     * and uploadLog sends the line. The list grows until it is trimmed or cleared.
     */
    private static final List<Map.Entry<Long, String>> history = new ArrayList<>();

    public static final Logger logger = new Logger();

    public static class Logger {
        public void error(String message) {
            error(message, null);
        }

        public void error(String message, Throwable error) {
            // write decides, so Log.e is called only when the line was kept in history.
            if (write(1, "ERROR", message, error)) Log.e(TAG, message, error);
        }

        public void warn(String message) {
            if (write(2, "WARN", message, null)) Log.w(TAG, message);
        }

        public void info(String message) {
            if (write(3, "INFO", message, null)) Log.i(TAG, message);
        }

        public void debug(String message) {
            debug(message, null);
        }

        public void debug(String message, Throwable error) {
            if (write(4, "DEBUG", message, error)) Log.d(TAG, message, error);
        }
    }

    private static boolean write(int level, String label, String message, Throwable error) {
        // With logLevel 2, error (1) and warn (2) pass while info (3) and debug (4) are dropped.
        // Level 0 drops everything.
        if (level > logLevel) return false;
        long now = System.currentTimeMillis();
        // Uses the device's local time zone, unlike TSLocation's UTC timestamps. A new formatter
        // is made per call, so concurrent writers share no SimpleDateFormat, which is not
        // thread-safe.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(now));
        String line = time + " " + label + " " + message + (error != null ? " " + error : "");
        synchronized (history) {
            history.add(new AbstractMap.SimpleEntry<>(now, line));
        }
        return true;
    }

    public static String error(String message) {
        return "[ERROR] " + message;
    }

    public static String warn(String message) {
        return "[WARN] " + message;
    }

    public static String header(String title) {
        return "=== " + title + "\n";
    }

    public static String boxRow(String row) {
        return "  " + row + "\n";
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setMaxHistory(int days) {
        // DAY_MS is long, so the product is computed in long arithmetic. For example, days 3 keeps
        // entries from the last 259,200,000 ms, and days 0 drops everything older than now.
        long oldest = System.currentTimeMillis() - days * DAY_MS;
        synchronized (history) {
            Iterator<Map.Entry<Long, String>> it = history.iterator();
            // Iterator.remove deletes while walking the ArrayList without a
            // ConcurrentModificationException.
            while (it.hasNext()) {
                if (it.next().getKey() < oldest) it.remove();
            }
        }
    }

    public static void uploadLog(Context context, String url, SQLQuery query, TSCallback callback) {
        BackgroundGeolocation.getThreadPool().execute(() -> {
            StringBuilder body = new StringBuilder();
            // The lines are copied under the lock and posted outside it, so logging is not blocked
            // by the network.
            synchronized (history) {
                for (Map.Entry<Long, String> line : history) {
                    body.append(line.getValue()).append('\n');
                }
            }
            try {
                // Only a 2xx status succeeds, and the history is kept in every case.
                int status = BackgroundGeolocation.post(url, "text/plain", body.toString());
                if (status >= 200 && status < 300) {
                    callback.onSuccess();
                } else {
                    callback.onFailure("HTTP " + status);
                }
            } catch (IOException e) {
                callback.onFailure(e.toString());
            }
        });
    }

    public static void destroyLog() {
        synchronized (history) {
            history.clear();
        }
    }
}
