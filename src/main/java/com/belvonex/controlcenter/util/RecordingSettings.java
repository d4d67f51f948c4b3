/*
 * Reads recording preferences from the app's default SharedPreferences, returning fallback values
 * for keys never written.
 */
package com.belvonex.controlcenter.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

public class RecordingSettings {

    public static int getVideoQuality(Context context) {
        // Returns 2 when VIDEO_QUALITY has never been saved.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("VIDEO_QUALITY", 2);
    }

    public static boolean hasRecordingPermissions(Context context) {
        // Requires both the RECORD_AUDIO runtime grant and the user's mic preference. The
        // preference defaults to false, so this stays false until the user enables mic recording.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED && isMicRecordingEnabled(context);
    }

    public static boolean isMicRecordingEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("MIC_RECORDING_ENABLED", false);
    }

}
