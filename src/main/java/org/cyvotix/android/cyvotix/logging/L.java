/*
 * Logging entry point that writes each message to the Android log and, with a timestamp, to
 * Firebase Crashlytics, or to standard output when the Android classes are unavailable, as on a
 * plain JVM. The static block decides this once by calling Log.d and catching any failure. On
 * Android each variant catches its own errors and falls back to a plain error line, so a bad
 * format string or argument does not throw to the caller.
 */
package org.cyvotix.android.cyvotix.logging;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class L {

    private static final String TAG = "cyvotix";
    /**
     * ISO 8601 style timestamp with milliseconds and zone offset, in the device's default locale.
     */
    public static final SimpleDateFormat FMT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
    static boolean sOnAndroid = true;

    private static DebugLogEngine sDebugLogEngine = null;

    static {
        try {
            // test for android
            android.util.Log.d("", "");
        } catch (Throwable e) {
            sOnAndroid = false;
        }
    }

    /** the shared formatter is used by one thread at a time */
    private static String now() {
        synchronized (FMT) {
            return FMT.format(new Date());
        }
    }

    public static void log(String logMessage) {
        if (!sOnAndroid) {
            // Printed through %s, so percent signs in the message are not read as format
            // specifiers.
            System.out.printf("%s", logMessage);
            System.out.println();
            return;
        }
        try {
            String message = String.format("%s", logMessage);
            android.util.Log.d(TAG, message);
            String s = String.format("%s || ", now()) + String.format("%s\n", logMessage);
            FirebaseCrashlytics.getInstance().log(s);
        } catch (Throwable e) {
            e.printStackTrace();
            android.util.Log.e(TAG, String.format("%s :: error logging", logMessage));
        }
    }

    public static void log(String logMessage, Object... params) {
        if (!sOnAndroid) {
            System.out.printf(logMessage, params);
            System.out.println();
            return;
        }
        try {
            String formatted = String.format(logMessage, params);
            android.util.Log.d(TAG, formatted);
            // Formats the message a second time with a newline added, so the Crashlytics line
            // reads timestamp, then ||, then the message.
            String s = String.format("%s || ", now()) + String.format(logMessage + "\n", params);
            FirebaseCrashlytics.getInstance().log(s);
        } catch (Throwable e) {
            e.printStackTrace();
            String p = "";
            for (Object o : params) {
                p += ", " + o.toString();
            }
            android.util.Log.e(TAG, String.format("%s :: %s :: error logging", logMessage, p));
        }
    }

    public static void log(Throwable e, String logMessage, Object... params) {
        if (!sOnAndroid) {
            // Off Android only the message goes to standard error; the throwable itself is not
            // printed.
            System.err.printf(logMessage, params);
            System.err.println();
            return;
        }
        try {
            String message = String.format(logMessage, params);
            // Passing the throwable lets the Android log append its stack trace.
            android.util.Log.d(TAG, message, e);
            String s = String.format("%s || ", now()) + String.format(logMessage + "\n", params);
            FirebaseCrashlytics.getInstance().log(s);
        } catch (Throwable e2) {
            String p = "";
            for (Object o : params) {
                p += ", " + o.toString();
            }
            android.util.Log.e(TAG, String.format("%s :: %s :: error logging", logMessage, p));
        }
    }

    /**
     * Stores the engine in a static field shared by every caller of this class.
     */
    public static void setup(DebugLogEngine debugLogEngine) {
        sDebugLogEngine = debugLogEngine;
    }
}
