/*
 * Static helpers that keep the app's settings in one private SharedPreferences file, each key
 * formed by appending a suffix to that file's name. Typed getters and setters for each setting
 * route through the generic boolean, string and int accessors. Boolean writes use commit, while
 * string and int writes use apply. The selected apps list is stored as a JSON string through Gson.
 * When that string is absent, getSelectedApps builds a default of up to four launchable installed
 * apps without saving it.
 */
package com.belvonex.controlcenter.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvonex.controlcenter.otherapps.AppInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AppPrefs {

    /**
     * The file name comes from the fully qualified class name, so moving or renaming the class
     * points every accessor at a new file, and previously saved values are no longer read.
     */
    private static final String preferencesName = AppPrefs.class.getName() + ".preferences_key";

    /**
     * Every key shares the file-name prefix, so keys stay distinct from those of other preference
     * users only as long as the suffixes differ.
     */
    private static final String autoRotateKey = preferencesName + ".auto_rotate";
    private static final String thumbVisibleKey = preferencesName + ".thumb_visible";
    private static final String vibrationKey = preferencesName + ".vibration";
    private static final String configuredKey = preferencesName + ".configured";
    private static final String firstTimeKey = preferencesName + ".first.time";
    private static final String adsCountKey = preferencesName + ".ads.count";
    private static final String selectedAppsKey = preferencesName + ".selected.apps";
    private static final String blurWallpaperKey = preferencesName + ".blur.wallpaper";
    private static final String showPremiumAppsKey = preferencesName + ".show.premium.apps";
    private static final String premiumUserKey = preferencesName + ".premium.user";
    private static final String notificationPanelKey = preferencesName + ".notification.panel";
    private static final String notificationAdKey = preferencesName + ".notification.ad";
    private static final String gravityTopKey = preferencesName + ".gravity.top";

    private static SharedPreferences getPrefs(Context context){
        return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor(Context context){
        return getPrefs(context).edit();
    }

    public static void setBoolean(Context context, String key, boolean value){
        // commit writes to disk synchronously on the calling thread, and its success result is
        // discarded.
        getEditor(context).putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue){
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static void setString(Context context, String key, String value){
        // apply updates the in-memory value at once, so a following getString sees it, and the
        // disk write happens asynchronously.
        getEditor(context).putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue){
        return getPrefs(context).getString(key, defaultValue);
    }
    /**
     * A stored empty string cannot be told apart from a missing key here, and getSelectedApps
     * relies on this to detect "nothing saved".
     */
    public static String getStringOrEmpty(Context context, String key){
        return getString(context, key, "");
    }

    public static void setInt(Context context, String key, int value){
        getEditor(context).putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue){
        return getPrefs(context).getInt(key, defaultValue);
    }

    public static void setThumbVisible(Context context, boolean value){
        setBoolean(context, thumbVisibleKey, value);
    }

    public static boolean isThumbVisible(Context context){
        return getBoolean(context, thumbVisibleKey, false);
    }

    public static void setVibration(Context context, boolean value){
        setBoolean(context, vibrationKey, value);
    }

    public static boolean isVibration(Context context){
        return getBoolean(context, vibrationKey, false);
    }

    public static void setConfigured(Context context, boolean value){
        setBoolean(context, configuredKey, value);
    }

    public static boolean isConfigured(Context context){
        return getBoolean(context, configuredKey, false);
    }

    public static void setFirstTime(Context context, boolean value){
        setBoolean(context, firstTimeKey, value);
    }

    public static boolean isFirstTime(Context context){
        // Defaults to true, so a fresh install reads as first time until setFirstTime(context,
        // false) is called.
        return getBoolean(context, firstTimeKey, true);
    }

    public static void setBlurWallpaper(Context context, boolean value){
        setBoolean(context, blurWallpaperKey, value);
    }


    /**
     * Premium users never see ads, and others see them once the count reaches 2. For example, a
     * count of 1 gives false, a count of 2 gives true, and a premium user with a count of 5 gives
     * false.
     */
    public static boolean shouldShowAds(Context context){
        return !isPremiumUser(context) && getAdsCount(context) >= 2;
    }
    public static int getAdsCount(Context context){
        return getInt(context, adsCountKey, 0);
    }

    public static void setAdsCount(Context context, int value){
        setInt(context, adsCountKey, value);
    }


    public static void setShowPremiumApps(Context context, boolean value){
        setBoolean(context, showPremiumAppsKey, value);
    }

    public static boolean isShowPremiumApps(Context context){
        return getBoolean(context, showPremiumAppsKey, false);
    }

    public static void setPremiumUser(Context context, boolean value){
        setBoolean(context, premiumUserKey, value);
    }

    public static boolean isPremiumUser(Context context){
        return getBoolean(context, premiumUserKey, false);
    }

    public static void setGravityTop(Context context, boolean value){
        setBoolean(context, gravityTopKey, value);
    }

    public static boolean isGravityTop(Context context){
        return getBoolean(context, gravityTopKey, false);
    }

    public static void setNotificationPanel(Context context, boolean value){
        setBoolean(context, notificationPanelKey, value);
    }

    public static void setSelectedApps(Context context, List<AppInfo> selectedApps){
        // The whole list is replaced by its JSON form, so saving an empty list stores "[]", which
        // getSelectedApps returns as an empty list rather than the default.
        setString(context, selectedAppsKey, new Gson().toJson(selectedApps));
    }

    public static List<AppInfo> getSelectedApps(Context context){
        // The anonymous TypeToken subclass captures the generic type so that Gson creates AppInfo
        // elements for the list.
        Type type = new TypeToken<List<AppInfo>>(){}.getType();

        // With nothing saved, the default is recomputed from the package manager on every call, so
        // it can change as apps are installed or removed.
        if(getStringOrEmpty(context, selectedAppsKey).equals(""))
            return getInstalledApps(context);

        return new Gson().fromJson(getStringOrEmpty(context, selectedAppsKey), type);
    }


    // Default selection: the first launchable installed apps.
    private static List<AppInfo> getInstalledApps(Context context){
        // Caps the default selection at four entries.
        final int numBtns = 4;
        final PackageManager pm = context.getPackageManager();
        final List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        final List<AppInfo> installedApps = new ArrayList<>();
        int counter = 0;
        // The loop stops after four launchable apps or at the end of the package list. If only
        // three packages have a launch intent, three are returned, and none gives an empty list.
        while (installedApps.size() < numBtns && counter < packages.size()){
            ApplicationInfo packageInfo = packages.get(counter);
            if (AppPrefs.hasLaunchIntent(pm, packageInfo.packageName)) {
                AppInfo appInfo = new AppInfo(pm.getApplicationLabel(packageInfo)
                        .toString(), packageInfo.packageName);
                // Default entries are flagged selected, so they look the same as entries saved
                // through setSelectedApps.
                appInfo.setSelected(true);
                installedApps.add(appInfo);
            }
            counter++;
        }

        return installedApps;
    }

    private static boolean hasLaunchIntent(PackageManager pm, String packageName){
        // A null launch intent means the package has no launcher entry point, so it is skipped as
        // a button target.
        return pm.getLaunchIntentForPackage(packageName) != null;
    }

    public static boolean isNotificationPanel(Context context){
        // Defaults to true, like isNotificationAd, whereas most other flags here default to false.
        return getBoolean(context, notificationPanelKey, true);
    }

    public static void setNotificationAd(Context context, boolean value){
        setBoolean(context, notificationAdKey, value);
    }

    public static boolean isNotificationAd(Context context) {
        return getBoolean(context, notificationAdKey, true);
    }
}
