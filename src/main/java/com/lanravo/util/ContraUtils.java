/*
 * Static helpers for the app: a logger that writes to Android's Log only when the stored logging
 * flag is on, and fetchIP, which refreshes the device's public IP address from api.ipify.org at
 * most once a minute, saves it with a UTC time stamp in the user preferences and then calls back.
 * The logger creates the preferences itself when nothing has done so yet.
 */
package com.lanravo.util;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.lanravo.activity.home.HomeActivity;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.SimpleTimeZone;

/**
 * Class containing various static utility functions for this app.
 */
public final class ContraUtils {

    String TAG = "LANRAVO";
    /**
     * Staleness window for the stored IP; a stored stamp older than 60000 ms triggers a new
     * request.
     */
    static final long ONE_MINUTE_IN_MILLIS = 60_000;

    public static void log(String tag, String level, String message) {
        log(tag, level, null, message);
    }

    public static void fetchIP(Handler.Callback callback) {
        LanravoUserPreferences storedValues = LanravoUserPreferences.instance(HomeActivity.getHomeActivity());

        // The stamp is written and read with this same pattern and UTC zone, so the parse below
        // reads back exactly what an earlier fetch stored.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
        formatter.setTimeZone(new SimpleTimeZone(SimpleTimeZone.UTC_TIME, "UTC"));

        URL url = null;
        Date past = null;
        Date now = new Date();

        try {
            url = new URL("https://api.ipify.org");
        } catch (MalformedURLException urlException) {
            Log.e("ContraUtil: FetchIP: ", urlException.getMessage());
        }

        try {
            // A missing or unparsable stamp leaves past null, which counts as stale below, so the
            // first call fetches.
            past = formatter.parse(storedValues.getMostRecentIpTimeStamp());
        } catch (ParseException parseException) {
            Log.e("ContraUtil: FetchIP: ", parseException.getMessage());
        }

        // Example: a stamp 30 s old gives past.getTime() greater than now minus 60000, so the else
        // branch answers at once from the stored IP; a stamp 90 s old, or none at all, starts a
        // fetch.
        if (past == null || past.getTime() < now.getTime() - ONE_MINUTE_IN_MILLIS) {
            // Each fetch gets its own thread, so the network read stays off the caller's thread.
            HandlerThread handlerThread = new HandlerThread("com.lanravo.LanravoActivity");
            handlerThread.start();
            Handler handler = new Handler(handlerThread.getLooper());
            URL finalUrl = url;
            handler.post(() -> {
                // The \A delimiter makes the whole response body a single token, which
                // scanner.next() returns as the IP.
                try (Scanner scanner = new Scanner(finalUrl.openStream(),
                        "UTF-8")
                        .useDelimiter("\\A")) {
                    // On success the callback runs on this background thread with a null message;
                    // an IOException is only logged, and the callback is not called.
                    storedValues.setMostRecentIpTimeStamp(formatter.format(now));
                    storedValues.setMostRecentIP(scanner.next());
                    callback.handleMessage(null);
                } catch (IOException e) {
                    Log.e("ContraUtil: FetchIP: ", e.getMessage());
                }
            });
            // quitSafely still runs messages that are already queued, so the posted fetch
            // completes before the looper stops.
            handlerThread.quitSafely();
        } else {
            callback.handleMessage(null);
        }
    }

    /**
     * Conditional logging of messages. This will only log if logging is enabled.
     *
     * @param tag   Debug tag.
     * @param level Debug Log Mode this will be d, error e, warn w, info i, v verbose.
     * @param error Throwable with error to print.
     * @param msg   Message to log.
     */
    public static void log(String tag, String level, Throwable error, String msg) {
        // instance() returns null until the preferences have been created with an application; the
        // reflective branch gets the current Application from ActivityThread to create them, and
        // if that fails the message is dropped.
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance();

        if (lanravoPreferences == null) {
            try {
                final Class<?> activityThreadClass =
                        Class.forName("android.app.ActivityThread");
                final Method method = activityThreadClass.getDeclaredMethod("currentApplication");
                final Application app = (Application) method.invoke(null, (Object[]) null);
                LanravoPreferences.instance(app);

            } catch (final Exception e) {
                e.printStackTrace();
                return;
            }
        }

        if (!LanravoPreferences.instance().getLoggingStatus()) {
            return;
        }

        boolean havethrowable = error != null;

        // A level that matches no case logs nothing.
        switch (level) {
            case "d":
                if (havethrowable) {
                    Log.i(tag, msg, error);
                } else {
                    Log.i(tag, msg);
                }
                break;
            case "e":
                if (havethrowable) {
                    Log.e(tag, msg, error);
                } else {
                    Log.e(tag, msg);
                }
                break;
            case "w":
                if (havethrowable) {
                    Log.w(tag, msg, error);
                } else {
                    Log.w(tag, msg);
                }
                break;
            case "i":
                if (havethrowable) {
                    Log.i(tag, msg, error);
                } else {
                    Log.i(tag, msg);
                }
                break;
            case "v":
                if (havethrowable) {
                    Log.v(tag, msg, error);
                } else {
                    Log.v(tag, msg);
                }
                break;
            default:
                break;
        }
    }
}
