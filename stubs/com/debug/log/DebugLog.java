// Stand-in for the debug logger (com.debug.log.DebugLog): writes through android.util.Log, tagged
// with the calling class and method.
package com.debug.log;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "DebugLog";

    private static String caller() {
        StackTraceElement e = new Throwable().getStackTrace()[2];
        return e.getClassName() + "." + e.getMethodName();
    }

    public static void trace() {
        Log.d(TAG, caller());
    }

    public static void log(Object... parts) {
        StringBuilder text = new StringBuilder(caller()).append(":");
        for (Object part : parts) text.append(' ').append(part);
        Log.d(TAG, text.toString());
    }

    public static void logPackage(String packageName) {
        Log.d(TAG, caller() + ": package " + packageName);
    }
}
