/*
 * Background service that hosts two overlay managers: a NotificationOverlayManager kept only while
 * AppPrefs enables the notification panel, and a SlideOutPanelManager that onStartCommand creates
 * once overlay permission is granted. A local receiver registered in onCreate creates or lazily
 * releases the notification overlay when the preference is toggled, and on Android M through N
 * hides and reshows the overlays around permission requests. DestroyListeners are told in
 * onDestroy before the overlays are released. The service can also go foreground with an ongoing
 * screen-recording notification whose tap sends a stop-recording broadcast.
 */
package com.belvonex.controlcenter.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import android.util.Log;
import android.widget.Toast;

import com.inoty.control.center.R;
import com.belvonex.controlcenter.record.MediaProjectionHolder;
import com.belvonex.controlcenter.util.AppPrefs;
import com.belvonex.controlcenter.util.PermissionUtils;

public class SlideOutService extends Service {

    /**
     * ArraySet holds each listener once; addListener and removeListener return whether the set
     * changed.
     */
    private final ArraySet<DestroyListener> listeners = new ArraySet<>();

    private RecordingNotificationContext recordingContext;
    private NotificationOverlayManager notificationOverlay;
    private SlideOutPanelManager edgeOverlay;
    private MediaProjectionHolder recorder;
    private BroadcastReceiver toggleReceiver;

    public SlideOutService() {
        // Below Lollipop recorder stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            recorder = MediaProjectionHolder.getInstance();
        }
        // Registered in onCreate, so it receives broadcasts even before onStartCommand creates any
        // overlay.
        toggleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    if ("MainActivity.BROADCAST_ACTION_TOGGLE_NOTIFICATION_BAR".equals(intent.getAction())) {
                        // The preference is read again on each toggle broadcast; the null check
                        // keeps a second enable from creating another manager.
                        if (AppPrefs.isNotificationPanel(SlideOutService.this)) {
                            if (notificationOverlay == null) {
                                notificationOverlay = new NotificationOverlayManager(SlideOutService.this);
                                // State 1 is the state NotificationOverlayManager maps to its drag
                                // view.
                                notificationOverlay.setState(1, false);
                            }
                        } else {
                            if (notificationOverlay != null) {
                                // Clearing the field lets a later enable build a fresh manager.
                                notificationOverlay.releaseLazy();
                                notificationOverlay = null;
                            }
                        }
                    } else if ("MainActivity.BROADCAST_ACTION_REQUESTING_PERMISSION".equals(intent.getAction())) {
                        setOverlaysVisible(false);
                    } else if ("MainActivity.BROADCAST_ACTION_REQUESTING_PERMISSION_END".equals(intent.getAction())) {
                        setOverlaysVisible(true);
                    }
                }
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction("MainActivity.BROADCAST_ACTION_TOGGLE_NOTIFICATION_BAR");
        // Permission-request actions are only registered on API 23 to 25, so on other versions the
        // receiver never hides or reshows overlays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            filter.addAction("MainActivity.BROADCAST_ACTION_REQUESTING_PERMISSION");
            filter.addAction("MainActivity.BROADCAST_ACTION_REQUESTING_PERMISSION_END");
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(toggleReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Listeners hear of destruction before the overlays are released, and the set is cleared
        // so none is told twice.
        for (DestroyListener listener : listeners) listener.onServiceDestroyed();
        listeners.clear();
        super.onDestroy();
        if (edgeOverlay != null) edgeOverlay.releaseLazy();
        if (notificationOverlay != null) notificationOverlay.releaseLazy();
        if (toggleReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(toggleReceiver);
            toggleReceiver = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = Service.START_STICKY;
        // Without overlay permission the user gets a toast, the service stops itself and returns
        // START_NOT_STICKY so it is not restarted.
        if (!PermissionUtils.hasOverlayPermission(this)) {
            Log.e("SlideOutService", "onStartCommand: missing overlay permission");
            Toast.makeText(this, getString(R.string.app_name) + ": No DRAW OVERLAY permission.", Toast.LENGTH_SHORT).show();
            stopSelf();
            result = Service.START_NOT_STICKY;
        } else {
            // A repeated start reconciles with the preference: create when enabled and missing,
            // release when disabled, otherwise reattach the existing view.
            if (notificationOverlay == null) {
                if (AppPrefs.isNotificationPanel(this)) {
                    notificationOverlay = new NotificationOverlayManager(SlideOutService.this);
                    notificationOverlay.setState(1, false);
                }
            } else {
                if (!AppPrefs.isNotificationPanel(this)) {
                    notificationOverlay.release();
                    notificationOverlay = null;
                } else notificationOverlay.finalizeRelease();
            }

            // The edge overlay is created on the first start; later starts make overlays visible
            // again, undoing a hide from a permission request, and reattach its view.
            if (edgeOverlay == null) {
                edgeOverlay = new SlideOutPanelManager(this);
                edgeOverlay.setState(1, false);
            } else {
                setOverlaysVisible(true);
                edgeOverlay.finalizeRelease();
            }
        }

        return result;
    }

    /**
     * Applies to whichever managers exist: state 1 with raw overlays visible, or state 0 with them
     * hidden.
     */
    private void setOverlaysVisible(boolean visible) {
        if (visible) {
            Log.e("SlideOutService", "setOverlaysVisible: showing overlays");
            if (notificationOverlay != null) {
                notificationOverlay.setState(1, true);
                notificationOverlay.setRawOverlaysVisible(true);
            }
            if (edgeOverlay != null) {
                edgeOverlay.setState(1, true);
                edgeOverlay.setRawOverlaysVisible(true);
            }
        } else {
            Log.e("SlideOutService", "setOverlaysVisible: hiding overlays");
            if (notificationOverlay != null) {
                notificationOverlay.setState(0, true);
                notificationOverlay.setRawOverlaysVisible(false);
            }
            if (edgeOverlay != null) {
                edgeOverlay.setState(0, true);
                edgeOverlay.setRawOverlaysVisible(false);
            }
        }
    }

    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name among the running services the system reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (SlideOutService.class.getName().equals(service.service.getClassName()))
                return true;
        return false;
    }

    public void startRecordingNotification() {
        // Request code 1 with FLAG_ONE_SHOT, so the stop broadcast can be sent once per created
        // intent.
        PendingIntent stopRecordingIntent = PendingIntent.getBroadcast(
                SlideOutService.this, 1,
                new Intent("SlideOutService.BROADCAST_STOP_RECORDING"),
                PendingIntent.FLAG_ONE_SHOT);
        // The channel is created once, on O and above, through RecordingNotificationContext; its
        // id must match the one passed to the builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && recordingContext == null) {
            recordingContext = new RecordingNotificationContext(SlideOutService.this);
        }
        Notification notification = new NotificationCompat.Builder(SlideOutService.this, "com.belvonex.controlcenter.ScreenRecording")
                .setSmallIcon(R.drawable.ic_recording_icon)
                .setContentTitle("Control Panel is recording")
                .setContentText("Click to stop.")
                .setOngoing(true)
                .setContentIntent(stopRecordingIntent)
                .build();

        // Notification id 1 puts the service in the foreground while recording.
        startForeground(1, notification);
    }

    public void stopRecordingNotification() {
        // Passing true also removes the recording notification.
        stopForeground(true);
    }

    public boolean addListener(DestroyListener listener) {
        return listeners.add(listener);
    }

    public boolean removeListener(DestroyListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Implemented by views that must clean up when the service is destroyed, such as
     * NotificationOverlayView.
     */
    public interface DestroyListener {
        void onServiceDestroyed();
    }
}
