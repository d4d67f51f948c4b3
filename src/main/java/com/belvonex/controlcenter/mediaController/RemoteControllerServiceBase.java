/*
 * Notification listener service that also acts as the RemoteController update listener. It relays
 * every client callback to at most one registered listener and drops callbacks while none is set.
 * Clients bind with a private action to receive an in-process binder, then attach themselves
 * through setClientListener. The system binds with its own intent, which reaches the platform
 * implementation.
 */
package com.belvonex.controlcenter.mediaController;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.RemoteController;
import android.os.Binder;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;

public abstract class RemoteControllerServiceBase extends NotificationListenerService
        implements RemoteController.OnClientUpdateListener {

    private final ServiceBinder binder = new ServiceBinder();
    private RemoteController.OnClientUpdateListener clientListener;


    /**
     * Scans the running services for an exact match on the fully qualified class name, so the
     * concrete subclass must be passed, not this base class.
     */
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if ("MediaRemoteControllerServiceBase.DIRECT_BIND".equals(intent.getAction())) {
            return binder;
        }
        // Any other intent, such as the system's notification-listener bind, gets the platform
        // binder.
        return super.onBind(intent);
    }


    @TargetApi(19)
    public void setClientListener(RemoteController.OnClientUpdateListener listener) {
        // Setting a new listener detaches the previous one; null stops relaying.
        this.clientListener = listener;
    }

    @Override
    public void onClientChange(boolean clearing) {
        if (clientListener != null) clientListener.onClientChange(clearing);
    }

    @Override
    public void onClientPlaybackStateUpdate(int state) {
        if (clientListener != null) clientListener.onClientPlaybackStateUpdate(state);
    }

    @Override
    public void onClientPlaybackStateUpdate(int state, long stateChangeTime,
                                            long currentPosMs, float speed) {
        if (clientListener != null)
            clientListener.onClientPlaybackStateUpdate(state, stateChangeTime, currentPosMs, speed);
    }

    @Override
    public void onClientTransportControlUpdate(int transportControlFlags) {
        if (clientListener != null)
            clientListener.onClientTransportControlUpdate(transportControlFlags);
    }

    @Override
    public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
        if (clientListener != null) clientListener.onClientMetadataUpdate(metadataEditor);
    }

    public class ServiceBinder extends Binder {
        /**
         * Returns this object directly, so the binder is usable only by clients in the same
         * process.
         */
        public RemoteControllerServiceBase getService() {
            return RemoteControllerServiceBase.this;
        }
    }
}
