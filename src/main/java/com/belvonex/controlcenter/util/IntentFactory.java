/*
 * Static builders for the Intents behind the panel shortcuts. Each call returns a new Intent with
 * no flags set. Only calculatorIntent consults the PackageManager, and it is the only builder that
 * can return null. The others are annotated NonNull and are built without checking whether any
 * activity can handle them.
 */
package com.belvonex.controlcenter.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belvonex.controlcenter.MainActivity;

import java.util.List;

public class IntentFactory {

    @NonNull
    public static Intent wirelessSettingsIntent() {
        return new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
    }

    @NonNull
    public static Intent mainActivityIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    @NonNull
    public static Intent timerIntent() {
        // ACTION_SET_TIMER exists from KitKat (API 19). Older devices get the set-alarm screen
        // instead.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                new Intent(AlarmClock.ACTION_SET_TIMER) :
                new Intent(AlarmClock.ACTION_SET_ALARM);
    }

    @Nullable
    public static Intent calculatorIntent(Context context) {
        Intent calculatorIntent = new Intent();
        calculatorIntent.setAction(Intent.ACTION_MAIN);
        calculatorIntent.addCategory(Intent.CATEGORY_APP_CALCULATOR);
        // Prefers any activity in the standard calculator category. The package-name scan runs
        // only when none resolves.
        if(isActivityResolvable(context, calculatorIntent))
            return calculatorIntent;
        else {
            // fall back to the last installed package whose name contains "calculator"
            String packageName = null;
            PackageManager packageManager = context.getPackageManager();
            List<PackageInfo> packages = packageManager.getInstalledPackages(0);
            // Each match overwrites the previous one, so the last match in the list order wins.
            // For example, with "a.Calculator" and "b.calculator2" installed, "b.calculator2" is
            // chosen. The lowercase comparison makes the match case-insensitive.
            for (PackageInfo packageInfo : packages) {
                if (packageInfo.packageName.toLowerCase().contains("calculator"))
                    packageName = packageInfo.packageName;
            }

            // Returns null when no package name matches. getLaunchIntentForPackage can also return
            // null if the matched package has no launcher activity.
            if (packageName == null || packageName.isEmpty())
                return null;
            else
                return packageManager.getLaunchIntentForPackage(packageName);
        }
    }

    @NonNull
    public static Intent cameraIntent() {
        return new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
    }

    @NonNull
    public static Intent calendarIntent() {
        // Builds the calendar provider's "time/<millis>" URI, which asks a calendar app to open at
        // the current moment.
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        ContentUris.appendId(builder, System.currentTimeMillis());
        return new Intent(Intent.ACTION_VIEW)
                .setData(builder.build());
    }

    @NonNull
    public static Intent settingsIntent() {
        return new Intent("android.settings.SETTINGS");
    }

    @NonNull
    public static Intent mapsIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps"));
    }

    @NonNull
    public static Intent alarmIntent() {
        return new Intent(AlarmClock.ACTION_SET_ALARM);
    }

    /**
     * MATCH_DEFAULT_ONLY limits the check to activities declaring CATEGORY_DEFAULT, which implicit
     * startActivity calls require.
     */
    private static boolean isActivityResolvable(Context context, Intent intent) {
        return context.getPackageManager().resolveActivity(
                intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }
}
