/*
 * Notification listener that passes each posted or removed status-bar notification to one
 * registered listener and drops events while none is set. A bind with the action
 * NotificationService.DIRECT_BIND gets an in-process binder that exposes this service. Any other
 * intent goes to the base class, which handles the media-controller bind and the system binding.
 */
package com.belvonex.controlcenter.mediaController;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;

import com.debug.log.DebugLog;

public class MusicNotificationService extends RemoteControllerServiceBase {


    private final NotificationBinder binder = new NotificationBinder();
    private NotificationListener listener;

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        // Events that arrive before setListener, or after the listener is set to null, are lost.
        if (listener != null) listener.onPosted(notification);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {
        if (listener != null) listener.onRemoved(notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        DebugLog.log("onBind: binding w/ " + intent);
        if ("NotificationService.DIRECT_BIND".equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    /**
     * Replaces any previous listener; only one listener receives events.
     */
    public void setListener(NotificationListener listener) {
        this.listener = listener;
    }

    public interface NotificationListener {
        void onPosted(StatusBarNotification notification);
        void onRemoved(StatusBarNotification notification);
    }

    public class NotificationBinder extends Binder {
        public MusicNotificationService getService() {
            return MusicNotificationService.this;
        }
    }

}
