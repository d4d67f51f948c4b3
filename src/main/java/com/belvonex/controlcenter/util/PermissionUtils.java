/*
 * Permission checks plus builders for dialogs that send the user to the relevant settings screen.
 * Overlay and write-settings checks return true below M, and runtime permissions are checked
 * through ContextCompat. createPermissionDialog turns one of five private request codes into a
 * title, message and Intent via PermissionDialogInfo. showSettingsDialog then wraps these in an
 * AlertDialog that is not shown. Its OK button starts the Intent for result with the same code, so
 * onActivityResult can tell which settings screen returned.
 */
package com.belvonex.controlcenter.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArraySet;

import com.inoty.control.center.R;

public abstract class PermissionUtils {

    /**
     * These five codes are the only values PermissionDialogInfo accepts. Because they are private,
     * outside callers of createPermissionDialog must pass the same numbers literally.
     */
    private final static int PERMISSION_OVERLAY = 441;
    private final static int ACCESSIBILITY_SETTINGS = 442;
    private final static int APPLICATION_DETAILS = 443;
    private final static int PERMISSION_STORAGE = 444;
    private final static int NOTIFICATION_LISTENER_SETTINGS = 445;

    public static boolean hasOverlayPermission(Context context) {
        // Below M, overlay drawing is granted at install, so no runtime check is made.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * context must be an Activity, or the cast throws ClassCastException. A true result means the
     * permission is already held. A false result means a request was started, and its outcome
     * arrives in onRequestPermissionsResult with callbackCode.
     */
    public static boolean requestCameraPermission(Context context, int callbackCode) {
        if (!hasCameraPermission(context)) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.CAMERA},
                    callbackCode);
            return false;
        }
        return true;
    }

    /**
     * Requests unconditionally, even if the permission is already granted. It has the same
     * Activity cast requirement as requestCameraPermission.
     */
    public static void requestStoragePermission(Context context, int callbackCode) {
        ActivityCompat.requestPermissions((Activity) context,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                callbackCode);
    }

    public static boolean canWriteSettings(Context context) {
        // Before M, WRITE_SETTINGS is an install-time permission, so true is returned without
        // asking the system.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(context);
    }

    public static boolean isNotificationListenerEnabled(Context context, Class cls) {
        ComponentName cn = new ComponentName(context, cls);
        String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        // A substring search for this component's flattened name in the stored setting. A missing
        // value counts as not enabled.
        return flat != null && flat.contains(cn.flattenToString());
    }

    public static String[] filterUngranted(Context context, String... permissions) {
        // The ArraySet drops duplicates. For example, passing CAMERA twice while it is denied
        // yields one entry. The result order may differ from the argument order.
        ArraySet<String> ungranted = new ArraySet<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED)
                ungranted.add(permission);
        }
        return ungranted.toArray(new String[ungranted.size()]);
    }

    /**
     * Gets the application details settings intent without the request code.
     * Useful for creating {@link PermissionDialogInfo} object.
     */
    public static Intent appDetailsIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        return intent;
    }

    /**
     * Create a {@link PermissionDialogInfo} based on the given request code and build
     * the defined dialog.
     *
     * @throws IllegalArgumentException if requestCode is not a defined request code
     * @see #showSettingsDialog(Activity, String, String, Intent, int).
     */
    @SuppressLint("InlinedApi")
    public static AlertDialog createPermissionDialog(final Activity activity, final int requestCode) {
        // An unknown requestCode throws IllegalArgumentException from the PermissionDialogInfo
        // constructor before any dialog is built.
        final PermissionDialogInfo info = new PermissionDialogInfo(activity, requestCode);

        return showSettingsDialog(activity, info.title, info.message, info.intent, requestCode);
    }

    /**
     * Build a popup dialog containing information about missing permissions and a button that
     * redirects to the app/device settings.
     *
     * @param context the context for dialog builder.
     * @param positiveCallback a callback for OK button.
     */
    private static AlertDialog buildDialog(Context context, DialogInterface.OnClickListener positiveCallback,
                                           String title, String message) {
        // The Cancel button has no listener, so it only dismisses the dialog.
        return new AlertDialog.Builder(context, R.style.DialogThemeBlue)
                .setIcon(R.drawable.ic_info_blue)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, positiveCallback)
                .create();
    }

    /**
     * Build a dialog with information on missing permissions and a button that redirects to
     * settings based on the specified request code. The dialog is not shown.
     *
     * @param title a dialog title.
     * @param message a dialog message.
     * @param intent an intent to be launched on OK button click.
     * @param requestCode a code for onActivityResult callback.
     */
    public static AlertDialog showSettingsDialog(final Activity activity, final String title, final String message,
                                                 final Intent intent, final int requestCode) {
        DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // Runs only on OK, starting the prepared settings Intent with the caller's request
                // code.
                activity.startActivityForResult(intent, requestCode);
            }
        };
        return buildDialog(activity, callback, title, message);
    }

    /**
     * Resolves the string resources eagerly in the constructor, so title and message hold final
     * text rather than resource ids.
     */
    private static class PermissionDialogInfo {
        final String title, message;
        final Intent intent;

        @SuppressLint("InlinedApi")
        private PermissionDialogInfo(Context context, int permissionRequestCode) {
            // The generic title and text remain for the notification-listener, accessibility and
            // application-details codes.
            int title = R.string.permission_missing_generic_title;
            int message =  R.string.permission_missing_generic_text;
            Intent intent;

            switch (permissionRequestCode) {
                case PERMISSION_OVERLAY:
                    title = R.string.permission_overlay;
                    message = R.string.permission_overlay_text;
                    // The "package:" URI points the overlay settings screen at this app's own
                    // entry.
                    intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + context.getPackageName()));
                    break;
                case NOTIFICATION_LISTENER_SETTINGS:
                    intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    break;
                case ACCESSIBILITY_SETTINGS:
                    intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    break;
                case PERMISSION_STORAGE:
                    title = R.string.permission_storage;
                    message = R.string.permission_storage_text;
                    intent = appDetailsIntent(context);
                    break;
                case APPLICATION_DETAILS:
                    intent = appDetailsIntent(context);
                    break;
                default:
                    throw new IllegalArgumentException("Preset value out of range: " + permissionRequestCode);
            }
            this.title = context.getString(title);
            this.message = context.getString(message);
            this.intent = intent;
        }
    }
}
