/*
 * Controls the active media player on pre-Lollipop devices through the RemoteController API. The
 * constructor binds to a running notification-listener service. When that service connects, it
 * becomes the RemoteController's update listener and relays every client callback back here, where
 * playback state, transport flags, speed and metadata are cached and pushed to the
 * PlaybackListener. Commands go out as media key presses or direct seeks. They are ignored while
 * remoteController is null: before connection, after a failed registration and after release.
 */
package com.belvonex.controlcenter.mediaController;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.inoty.control.center.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Implementation of MediaPlayerController using the RemoteController interface
 */
    class MediaPlayerController19 extends MediaPlayerController implements ServiceConnection, RemoteController.OnClientUpdateListener {

        /**
         * Non-null only from a successful registerRemoteController until release; every command
         * and poll checks it.
         */
        private RemoteController remoteController;

        // Notification listener that everything is bind to
        private RemoteControllerServiceBase service;

        // what kind of state the controller is in
        // -2 if failed to connect, -1 if disconnected, 0 if idle,
        // 2 if connected successfully
        private int connectionState = 0;

        // true until metadata is received from the current client
        private boolean metadataPending = true;

        /**
         * Converted from the latest client metadata; cleared on a client change and on release.
         */
        private MediaMetadataCompat metadata;

        /**
         * Raw RemoteControlClient flag bits, converted to session actions only when a
         * PlaybackStateCompat is built.
         */
        private int transportFlags;
        /**
         * Stays 0 until the first client change or four-argument state update sets it.
         */
        private float speed;
        /**
         * Always stored already converted to a PlaybackStateCompat state value.
         */
        private int playbackState = PlaybackStateCompat.STATE_NONE;

        MediaPlayerController19(Context context, PlaybackListener callback, Class<? extends RemoteControllerServiceBase> serviceClass) throws SecurityException {
            super(context, callback);
            // This action is the one RemoteControllerServiceBase.onBind answers with its
            // in-process binder.
            Intent bindIntent = new Intent(context, serviceClass);
            bindIntent.setAction("MediaRemoteControllerServiceBase.DIRECT_BIND");

            // bind service to this controller
            if (!RemoteControllerServiceBase.isServiceRunning(serviceClass, context) || !context.bindService(bindIntent, this, 0)) {
                // The running check comes first, so no bind is attempted for a stopped service,
                // and flags 0 means binding never starts it. In this case remoteController stays
                // null, so every command does nothing.
                Log.e("MediaPlCtrl19", "MediaPlayerController19: Notification service is not running or bindService failed, controller can't operate");
                connectionState = -2;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because the bind action selects RemoteControllerServiceBase's
            // ServiceBinder.
            this.service = ((RemoteControllerServiceBase.ServiceBinder) service).getService();
            // The service is the listener handed to the RemoteController below, and it relays that
            // controller's callbacks here.
            this.service.setClientListener(this);

            remoteController = new RemoteController(context, this.service);
            AudioManager audioManager =
                    (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Registration can return false; the controller then releases itself, which stops
            // polling and unbinds the service.
            if (audioManager.registerRemoteController(remoteController)) {
                connectionState = 2;

                // Set artwork Bitmap size
                Resources resources = context.getResources();
                // Artwork is requested as a square at the thumbnail size from resources.
                int size = resources.getDimensionPixelSize(R.dimen.media_controls_thumbnail_size);
                remoteController.setArtworkConfiguration(size, size);

                // Ask it to synchronize playback position whenever possible
                setSyncMode(RemoteController.POSITION_SYNCHRONIZATION_CHECK);
            } else {
                remoteController = null;
                release();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("MediaPlCtrl19", "onServiceDisconnected: disconnected from the service!");
            // Stops the relay, but remoteController is left as is, so commands and polls still go
            // through it.
            service.setClientListener(null);
            service = null;
            connectionState = -1;
            // Reports true, the same value onClientChange reports when the client is cleared.
            callback.onSessionAvailabilityChanged(true);
        }

        @Override
        void onRelease() {
            // Unregistering first ends the registration while the service is still bound.
            if (remoteController != null) {
                AudioManager audioManager =
                        (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.unregisterRemoteController(remoteController);
                remoteController = null;
            }
            if (service != null) {
                service.setClientListener(null);
                context.unbindService(this);
                service = null;
                connectionState = -1;
            } else {
                // Reached when binding failed or the service had already disconnected.
                Log.w("MediaPlCtrl19", "onRelease: controller was not connected to service");
            }
            metadata = null;
        }

        @Override
        void onPoll() {
            if (remoteController == null) return;
            // Every 500 ms tick reports the estimated position and the last mapped state.
            callback.updatePositionAndState(getPosition(), playbackState);
        }

        @Override
        public void play() {
            if (remoteController == null) return;
            // Play and pause go out as separate key codes, not as a toggle; the send result is
            // ignored.
            sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        }

        @Override
        public void pause() {
            if (remoteController == null) return;
            sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        }

        @Override
        public void skipToNext() {
            if (remoteController == null) return;
            sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        }

        @Override
        public void skipToPrevious() {
            if (remoteController == null) return;
            sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        }

        @Override
        public void seekTo(long pos) {
            if (remoteController == null) return;
            // Seeks directly, without a key event.
            remoteController.seekTo(pos);
        }

        @Override
        public MediaMetadataCompat getMetadata() {
            return metadata;
        }

        @Override
        public PlaybackStateCompat getPlaybackState() {
            // Null until the current client has sent metadata. Otherwise the actions come from
            // transportFlags, the position is estimated at call time, and the update time is 0.
            return metadataPending ? null : new PlaybackStateCompat.Builder()
                    .setActions(RemoteControlCompat.toActions(transportFlags))
                    .setState(playbackState, getPosition(), speed, 0)
                    .build();
        }

        public long getPosition() {
            // Returns -1 when not connected.
            return remoteController == null ? -1 : remoteController.getEstimatedMediaPosition();
        }

        @Override
        public boolean isPlaying() {
            // False while metadata is pending; otherwise true for playing and for each
            // transitional state listed, such as buffering or skipping.
            return !metadataPending
                    && (playbackState == PlaybackStateCompat.STATE_PLAYING
                    || playbackState == PlaybackStateCompat.STATE_BUFFERING
                    || playbackState == PlaybackStateCompat.STATE_CONNECTING
                    || playbackState == PlaybackStateCompat.STATE_FAST_FORWARDING
                    || playbackState == PlaybackStateCompat.STATE_REWINDING
                    || playbackState == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT
                    || playbackState == PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS
                    || playbackState == PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM);
        }

        @Override
        public void onClientChange(boolean clearing) {
            // Drops everything cached from the previous client; speed goes back to normal 1x.
            playbackState = PlaybackStateCompat.STATE_NONE;
            speed = 1f;
            transportFlags = 0;

            metadata = null;

            // Only a clearing change marks metadata as pending. Otherwise the flag keeps its
            // previous value; for example, false stays false and availability is reported as
            // false.
            if (clearing) metadataPending = true;

            callback.onSessionAvailabilityChanged(metadataPending);
        }

        @Override
        public void onClientPlaybackStateUpdate(int state) {
            // The raw state is mapped before use; this variant carries no position, so positions
            // come from the estimate.
            playbackState = RemoteControlCompat.toPlaybackState(state);

            // The raw error state is only logged; the mapped state is used either way.
            if (state == RemoteControlClient.PLAYSTATE_ERROR) {
                Log.e("MediaPlCtrl19", "onClientPlaybackStateUpdate: state is an error");
            }

            callback.updatePlaybackState(getPlaybackState());
        }

        @Override
        public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed) {
            // This variant also updates speed; its timestamp and position are dropped, because
            // positions are read from getEstimatedMediaPosition.
            playbackState = RemoteControlCompat.toPlaybackState(state);
            this.speed = speed;

            if (state == RemoteControlClient.PLAYSTATE_ERROR) {
                Log.e("MediaPlCtrl19", "onClientPlaybackStateUpdate: state is an error");
            }

            callback.updatePlaybackState(getPlaybackState());
        }

        @Override
        public void onClientTransportControlUpdate(int transportControlFlags) {
            transportFlags = transportControlFlags;
            // Pushes a fresh state so the listener sees the new set of available actions.
            callback.updatePlaybackState(getPlaybackState());
        }

        @Override
        public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
            // Cleared first, so getPlaybackState and isPlaying start answering from this point on.
            metadataPending = false;
            metadata = RemoteControlCompat.toMetadata(metadataEditor);

            callback.updateMetadata(metadata);
        }

        /**
         * Looks up <code>remoteControlDisplayWantsPlaybackPositionSync</code> method through
         * reflections and invokes it to synchronize with the playback service.
         * <p/>
         * Implementation entirely depends on hidden APIs.
         *
         * @param wantsSync synchronization mode, either
         *                  <code>RemoteController.POSITION_SYNCHRONIZATION_NONE</code> or
         *                  <code>RemoteController.POSITION_SYNCHRONIZATION_CHECK</code>.
         * @throws IllegalArgumentException if the mode is unknown
         * @throws RuntimeException if cannot find or correctly invoke
         *                          <code>remoteControlDisplayWantsPlaybackPositionSync</code> method
         */
        @SuppressLint("PrivateApi")
        private void setSyncMode(int wantsSync) {
            // Only the two named modes pass.
            if (wantsSync != RemoteController.POSITION_SYNCHRONIZATION_NONE
                    && wantsSync != RemoteController.POSITION_SYNCHRONIZATION_CHECK) {
                throw new IllegalArgumentException("Unknown synchronization mode " + wantsSync);
            }

            // Find IRemoteControlDisplay class
            Class<?> displayClass;
            try {
                // The display interface is hidden, so it and the method below are found by name.
                displayClass = Class.forName("android.media.IRemoteControlDisplay");
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Class IRemoteControlDisplay doesn't exist,"
                        + " can't access it with reflection");
            }

            // Find method in AudioManager that sets the sync method
            Method method;
            try {
                method = AudioManager.class.getDeclaredMethod(
                        "remoteControlDisplayWantsPlaybackPositionSync",
                        displayClass, boolean.class);
                // The method is not public, so access checks must be turned off before invoking
                // it.
                method.setAccessible(true);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("Method remoteControlDisplayWantsPlaybackPositionSync()"
                        + " doesn't exist, can't access it with reflection");
            }

            // Find mRcd field in remoteController
            Object mRcd;
            try {
                Field field = RemoteController.class.getDeclaredField("mRcd");
                field.setAccessible(true);
                // Read from the current remoteController, so this runs only after that controller
                // has been created.
                mRcd = field.get(remoteController);
            } catch (NoSuchFieldException e) {
                throw new RuntimeException("Field mRcd doesn't exist,"
                        + " can't access it with reflection");
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Field mRcd can't be accessed - access denied");
            } catch (IllegalArgumentException e) {
                throw new RuntimeException("Field mRcd can't be accessed - invalid argument");
            }

            // Invoke method
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            try {
                // The field value is cast to the looked-up interface so the reflective call
                // matches the method's parameter type.
                method.invoke(audioManager, displayClass.cast(mRcd), true);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Method remoteControlDisplayWantsPlaybackPositionSync()"
                        + " invocation failure - access denied");
            } catch (IllegalArgumentException e) {
                throw new RuntimeException("Method remoteControlDisplayWantsPlaybackPositionSync()"
                        + " invocation failure - invalid arguments");
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Method remoteControlDisplayWantsPlaybackPositionSync()"
                        + " invocation failure - invalid invocation target");
            }
        }

        /**
         * Sends press on down and up key events with code <code>keyCode</code>.
         *
         * @param keyCode an integer id of key to send
         * @return <code>true</code> if both events were executed,
         * <code>false</code> otherwise
         */
        private boolean sendMediaKey(int keyCode) {
            final KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
            // The up event is sent even if the down event failed.
            final boolean downSent = remoteController.sendMediaKeyEvent(down);

            final KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
            final boolean upSent = remoteController.sendMediaKeyEvent(up);

            return downSent && upSent;
        }
    }
