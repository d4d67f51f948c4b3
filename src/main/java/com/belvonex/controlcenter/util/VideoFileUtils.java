/*
 * Builds output paths for recorded videos under a "ControlCenter" folder inside the public Movies
 * directory, creating that folder on demand.
 */
package com.belvonex.controlcenter.util;

import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.util.Date;

public abstract class VideoFileUtils {

    public static String getMovieDirectory() {
        String directoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                + File.separator + "ControlCenter";
        File directory = new File(directoryPath);
        // If the subfolder is missing and mkdirs fails, the plain Movies path is returned. That
        // fallback path is not created or checked here.
        if (!directory.exists() && !directory.mkdirs()) {
            Log.e("DirectoryUtils", "getMovieOutputDirectory: FAILED TO CREATE OUTPUT DIR");
            // fallback
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
        }
        return directoryPath;
    }

    public static String buildVideoFileName(String prefix) {
        return getMovieDirectory() + File.separator
                + (prefix == null || prefix.trim().isEmpty() ? "" : prefix + " ")
                + currentTimestamp() + ".mp4";
    }

    private static CharSequence currentTimestamp() {
        // Hours, minutes and seconds are separated by underscores. Names are unique only to the
        // second, so two calls within the same second produce the same file name.
        return DateFormat.format("yyyy-MM-dd HH_mm_ss", new Date());
    }
}
