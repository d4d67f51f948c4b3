/*
 * Static helpers over a private SharedPreferences file named after this class, which holds the
 * banner list, its last update time and an impression counter. Every key starts with the file
 * name. Writes use apply, so a value is visible in memory at once while the disk write happens
 * later.
 */
package com.belvonex.controlcenter.banner.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvonex.controlcenter.banner.model.BannerItem;

import java.lang.reflect.Type;
import java.util.List;

public class BannerPrefs {

    /**
     * Serves as both the file name and the prefix of every key below.
     */
    public static final String PREFS_NAME = BannerPrefs.class.getName() + "prefs";
    private static String PERIOD_KEY = PREFS_NAME + "period.key";
    private static String AD_NETWORK_KEY = PREFS_NAME + "ad.network.key";
    private static String UPDATE_TIME_KEY = PREFS_NAME + "home.ads.banner.update.time.new";

    private static String CURRENT_LIST_KEY = PREFS_NAME + "home.ads.banner.current.list.new";
    private static final String IMPRESSION_KEY = PREFS_NAME + "home.ads.banner.impression.number";
    private static final String AD_NETWORK_AID_KEY = PREFS_NAME + "ad.network.aid";


    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }

    public static void putInt(Context context, String key, int value) {
        getEditor(context).putInt(key, value).apply();
    }

    private static void putLong(Context context, String key, long value) {
        getEditor(context).putLong(key, value).apply();
    }


    public static void putString(Context context, String key, String value) {
        getEditor(context).putString(key, value).apply();
    }


    public static String getString(Context context, String key, String def) {
        return getPrefs(context).getString(key, def);
    }

    public static int getInt(Context context, String key, int def) {
        return getPrefs(context).getInt(key, def);
    }

    /**
     * The int default is widened to long, so getUpdateTime returns 0 when nothing was stored.
     */
    private static long getLong(Context context, String key, int def) {
        return getPrefs(context).getLong(key, def);
    }


    public static void setUpdateTime(Context context, long time) {
        putLong(context, UPDATE_TIME_KEY, time);
    }

    public static long getUpdateTime(Context context) {
        return getLong(context, UPDATE_TIME_KEY, 0);
    }

    public static void saveAds(Context context, List<BannerItem> ads) {
        // The whole list is stored as one JSON string under CURRENT_LIST_KEY, replacing the
        // previous list.
        putString(context, CURRENT_LIST_KEY, new Gson().toJson(ads));
    }

    public static List<BannerItem> getAds(Context context) {
        Type type = new TypeToken<List<BannerItem>>() {
        }.getType();
        // When nothing has been saved, the empty default is parsed, which Gson turns into null
        // rather than an empty list, so callers must handle null. The TypeToken keeps the element
        // type so items come back as BannerItem.
        return new Gson().fromJson(getString(context, CURRENT_LIST_KEY, ""), type);
    }

    public static int getImpressionCount(Context context) {
        return getInt(context, IMPRESSION_KEY, 0);
    }

    public static void setImpressionCount(Context context, int value) {
        // Overwrites the counter; to increment, a caller reads getImpressionCount first.
        putInt(context, IMPRESSION_KEY, value);
    }

}
