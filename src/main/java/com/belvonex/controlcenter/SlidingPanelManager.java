/*
 * Connects the slide-out panel's button callbacks to system toggles and app launches. The
 * constructor registers the object as both the action listener and the apps listener on the panel.
 * It then reads the current rotation and do-not-disturb state so the panel starts in sync. Toggle
 * clicks (do-not-disturb, rotation, flashlight) first check a permission, then change the setting
 * through NotificationManager, AudioManager, Settings.System or the camera, and push the new state
 * back to the panel. Shortcut clicks build an Intent and pass it to the IntentCallback. On API 23
 * (M) and later, the notification-policy and torch APIs are used; below it, ringer mode and the
 * legacy Camera.
 */
package com.belvonex.controlcenter;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.debug.log.DebugLog;
import com.belvonex.controlcenter.otherapps.AppInfo;
import com.belvonex.controlcenter.service.SlideOutContent;
import com.belvonex.controlcenter.util.AppPrefs;
import com.belvonex.controlcenter.util.IntentFactory;
import com.belvonex.controlcenter.util.PermissionUtils;

import java.util.List;

public class SlidingPanelManager implements
        SlideOutContent.SlidingPanelActionListener,
        SlideOutContent.SlidingPanelAppsListener {

    private String tag = "SlidingPanelManager";
    private Context context;
    private SlideOutContent slidingPanel;
    /**
     * Holds the torch state this class last requested. It is never read back from the camera, so
     * it does not follow torch changes made elsewhere.
     */
    private boolean flashLightOn = false;
    /** The camera held open while the legacy torch is on. */
    private Camera camera;

    private AudioManager audioManager;

    /**
     * Receives the Intent from every shortcut and premium-app click, including any null Intent
     * from calculatorIntent or launchOtherApp.
     */
    private IntentCallback actionListener;

    /**
     * context and slidingPanel are assigned before initState runs, because initState reads both
     * through the state helpers.
     */
    public SlidingPanelManager(Context context, SlideOutContent slidingPanel) {
        this.context = context;
        this.slidingPanel =  slidingPanel;
        slidingPanel.setSlidingPanelActionListener(this);
        slidingPanel.setSlidingPanelAppsListener(this);
        initState();
    }

    /**
     * Must be set before any shortcut or premium app click, since those dereference
     * actionListener without a null check.
     */
    public void setActionListener(IntentCallback actionListener) {
        this.actionListener = actionListener;
    }

    ////////////////////////
    // sliding panel state updates
    ////////////////////////

    private void initState() {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        updateScreenRotation();
        updateDndStatus();
    }

    private void updateDndStatus() {
        slidingPanel.setDndStatus(isDndEnabled());
    }

    /**
     * On M and later, DND counts as on only when the filter is INTERRUPTION_FILTER_NONE, so
     * priority-only or alarms-only filters read as off. Below M, a silent ringer stands in for
     * DND.
     */
    private boolean isDndEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                isDndPriorityOn() :
                isRingerSilent();
    }

    private boolean isRingerSilent() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean isDndPriorityOn() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_NONE;
    }

    private void updateScreenRotation() {
        slidingPanel.setScreenRotationState(isRotationLocked());
    }

    @Override
    public void onDndClick() {
        // Uses the same API split as isDndEnabled, so the state shown at startup and the state
        // flipped here come from the same source.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            toggleDndPriority();
        else
            toggleDndLegacy();
    }

    /**
     * Vibrate mode counts as not silent, so a click switches it to silent. Leaving silent always
     * goes to NORMAL rather than to the earlier mode. A null AudioManager changes nothing and does
     * not update the panel.
     */
    private void toggleDndLegacy() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            if (audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                slidingPanel.setDndStatus(true);
            } else {
                audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                slidingPanel.setDndStatus(false);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void toggleDndPriority() {
        // On M and later, both WRITE_SETTINGS and notification policy access must be granted. If
        // either is missing, only a toast is shown, and neither the filter nor the panel changes.
        if (!PermissionUtils.canWriteSettings(context)) {
            Toast.makeText(context, "WRITE_SETTINGS permission required.", Toast.LENGTH_SHORT).show();
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                Toast.makeText(context, "ACCESS_NOTIFICATION_POLICY permission required.", Toast.LENGTH_SHORT).show();
            } else if (notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_NONE) {
                notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
                slidingPanel.setDndStatus(true);
            } else {
                notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                slidingPanel.setDndStatus(false);
            }
        }
    }

    @Override
    public void onRotateClick() {
        if (!PermissionUtils.canWriteSettings(context))
            Toast.makeText(context, "WRITE_SETTINGS permission required.", Toast.LENGTH_SHORT).show();
        else {
            // isRotationLocked() returns true when the setting is not 1, so writing 1 here turns
            // auto-rotate on and unlocks rotation.
            if (isRotationLocked())
                Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
            else
                Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
            // Reads the setting back instead of assuming the write took effect, so the panel shows
            // the value actually stored.
            slidingPanel.setScreenRotationState(isRotationLocked());
        }
    }

    public boolean isRotationLocked() {
        // A missing setting defaults to 0 and so reads as locked. Any value other than 1 also
        // counts as locked.
        return Settings.System. getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 1;
    }

    /**
     * flashLightOn tracks only what this class requested; without camera permission only a toast
     * is shown and the flag stays unchanged.
     */
    @Override
    public void onFlashlightClick() {
        if (!PermissionUtils.hasCameraPermission(context))
            Toast.makeText(context, "CAMERA permission required.", Toast.LENGTH_SHORT).show();
        else if (!flashLightOn) {
                enableFlashLight();
                flashLightOn = true;
                slidingPanel.setFlashLightStatus(true);
            } else {
                disableFlashLight();
                flashLightOn = false;
                slidingPanel.setFlashLightStatus(false);
            }
    }


    /**
     * Public, so it can be called without the permission check in onFlashlightClick. The camera
     * permission is not checked here.
     */
    public void enableFlashLight(){
        Log.d(tag, "Enable flash light");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // only the first camera's flash is switched on
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                // Errors from the camera service are only logged, and the torch is left as it was.
                String[] cList = cameraManager.getCameraIdList();
                if (cList != null && cList.length > 0)
                    cameraManager.setTorchMode(cList[0], true);
            }
            catch(CameraAccessException | IllegalArgumentException ex) {
                Log.e(tag, "camera: " + ex.getMessage() );
            }
        }
        // Legacy way
        else {
            // Any exception while opening or configuring the camera is printed and not rethrown.
            try {
                // The opened Camera is kept so disableFlashLight can stop and release it.
                Camera mCamera = camera = Camera.open();
                Camera.Parameters mParameter = mCamera.getParameters();
                mParameter.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(mParameter);
                // The preview is started after the torch flash mode is applied. disableFlashLight
                // later stops the preview and releases the camera.
                mCamera.startPreview();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Mirrors enableFlashLight. On M and later, camera errors are swallowed without logging.
     */
    private void disableFlashLight(){
        Log.d(tag, "disableFlashlight");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                // As in enableFlashLight, an empty id list leaves nothing to switch off.
                String[] cList = cameraManager.getCameraIdList();
                if (cList != null && cList.length > 0)
                    cameraManager.setTorchMode(cList[0], false);
            }
            catch(CameraAccessException | IllegalArgumentException ex) {}
        }
        else {
            try {
                // The field is cleared before stopping, so a second call finds null and does
                // nothing.
                Camera mCamera = camera;
                camera = null;
                if (mCamera != null) {
                    mCamera.stopPreview();
                    mCamera.release();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    ///////////////////////
    // Intents
    ///////////////////////

    private Intent launchOtherApp(int pos) {
        // pos must be a valid index into the saved selection, or List.get throws.
        List<AppInfo> appList = AppPrefs.getSelectedApps(context);
        Intent intent = context.getPackageManager().
                getLaunchIntentForPackage(appList.get(pos).getPackageName());
        // NEW_TASK is needed because the context may not be an Activity; an app that is gone or
        // has no launcher entry gives null, which the callback ignores.
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Only launches that resolved to an Intent are logged.
            DebugLog.logPackage(intent.getPackage());
        }

        return intent;
    }

    @Override
    public void onStopwatchClick() {
        // This and the other shortcut handlers throw a NullPointerException if setActionListener
        // has not been called yet.
        actionListener.handleIntent(IntentFactory.timerIntent());
    }

    @Override
    public void onCalculatorClick() {
        // calculatorIntent can return null, and the null is passed through unchanged.
        actionListener.handleIntent(IntentFactory.calculatorIntent(context));
    }

    @Override
    public void onCameraClick() {
        actionListener.handleIntent(IntentFactory.cameraIntent());
    }

    @Override
    public void onCalendarClick() {
        actionListener.handleIntent(IntentFactory.calendarIntent());
    }

    @Override
    public void onSettingsClick() {
        actionListener.handleIntent(IntentFactory.settingsIntent());
    }

    @Override
    public void onNavigationClick() {
        actionListener.handleIntent(IntentFactory.mapsIntent());
    }

    @Override
    public void onAlarmClick() {
        actionListener.handleIntent(IntentFactory.alarmIntent());
    }

    @Override
    public void onSettingsButtonClick() {
        actionListener.handleIntent(IntentFactory.mainActivityIntent(context));
    }

    @Override
    public void onPremiumAppClick(int pos) {
        // The Intent from launchOtherApp may be null when the package has no launch entry.
        actionListener.handleIntent(launchOtherApp(pos));
    }

    /**
     * Implemented by the owner of this manager. The owner decides how each Intent is started and
     * must cope with null Intents.
     */
    public interface IntentCallback {
        void handleIntent(Intent intent);
    }
}
