package de.brabevia.zlog;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Simple logging utility
 */
public class ZLog {
    private static Context applicationContext;
    private static String appVersion;
    private static Object logBuffer;
    private static Method addLogEntryMethod;

    /**
     * Initialize ZLog with application version
     * @param context Application context
     * @param version App version string
     */
    public static void initialize(Context context, String version) {
        // The application context is kept instead of the passed one, so this static field never
        // holds an Activity.
        applicationContext = context.getApplicationContext();
        appVersion = version;

        // Initialize LogBuffer using reflection (if available)
        try {
            // LogBuffer is looked up by name, so this class has no compile-time dependency on it.
            // Any failure here leaves both fields null, which turns buffering off in bufferLog.
            Class<?> logBufferClass = Class.forName("de.brabevia.android.util.LogBuffer");
            Method getInstanceMethod = logBufferClass.getMethod("getInstance", Context.class);
            logBuffer = getInstanceMethod.invoke(null, applicationContext);
            addLogEntryMethod = logBufferClass.getMethod("addLogEntry", String.class, String.class, String.class);
        } catch (Exception e) {
            // LogBuffer not available, continue without buffering
            Log.w("ZLog", formatMessage("LogBuffer not available, using standard logging only: " + e.getMessage()));
            logBuffer = null;
            addLogEntryMethod = null;
        }
    }

    /**
     * Writes to logcat with the version prefix, and sends the unprefixed message to the buffer
     * under a one-letter level code.
     */
    public static void e(String message) {
        String className = getCallerClassName();
        Log.e(className, formatMessage(message));
        bufferLog("E", className, message);
    }

    public static void w(String message) {
        String className = getCallerClassName();
        Log.w(className, formatMessage(message));
        bufferLog("W", className, message);
    }

    public static void i(String message) {
        String className = getCallerClassName();
        Log.i(className, formatMessage(message));
        bufferLog("I", className, message);
    }

    public static void d(String message) {
        String className = getCallerClassName();
        Log.d(className, formatMessage(message));
        bufferLog("D", className, message);
    }

    private static String formatMessage(String message) {
        // Before initialize runs, appVersion is null and messages read "[BrabeviaApp null] ...".
        return "[BrabeviaApp " + appVersion + "] " + message;
    }

    private static void bufferLog(String level, String className, String message) {
        if (logBuffer != null && addLogEntryMethod != null) {
            try {
                addLogEntryMethod.invoke(logBuffer, level, className, message);
            } catch (Exception e) {
                // Silently ignore any issues with buffering
            }
        }
    }

    private static String getCallerClassName() {
        try {
            // Index 2 skips this method and the e/w/i/d wrapper to reach the caller of ZLog. Only
            // the simple name is kept, e.g.
            // "de.brabevia.android.writer.helpers.WriterScanPictures" becomes
            // "WriterScanPictures".
            final String stackTraceLine = new Exception().getStackTrace()[2].getClassName();
            final int lastDotIndex = stackTraceLine.lastIndexOf('.');
            return lastDotIndex != -1 ? stackTraceLine.substring(lastDotIndex + 1) : stackTraceLine;
        } catch (Exception e) {
            return "Unknown";
        }
    }
}
