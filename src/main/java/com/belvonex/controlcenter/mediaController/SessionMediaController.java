/*
 * Follows the first active media session visible to a notification listener component, forwards
 * that session's state and metadata changes to a PlaybackListener, and sends transport commands to
 * it. The constructor registers for active-session changes and binds the first current session.
 * onActiveSessionsChanged swaps the binding, SessionCallback drops it when the session is
 * destroyed, and onRelease undoes all registration. The bound controller is mutable state shared
 * by all of these. Every query and command checks it for null first, so with no session they
 * return null, -1 or false, or do nothing.
 */
package com.belvonex.controlcenter.mediaController;

import android.content.ComponentName;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.service.notification.NotificationListenerService;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import java.util.List;

/**
 * Helper class for handling media sessions on Lollipop+ devices.
 */
class SessionMediaController extends MediaPlayerController implements MediaSessionManager.OnActiveSessionsChangedListener {
    /**
     * One callback instance is used for every session, so each unregisterCallback removes exactly
     * the object that was registered.
     */
    private final SessionCallback sessionCallback = new SessionCallback();
    private MediaController controller;

    /**
     * The framework throws SecurityException from the session manager calls unless the given
     * component is an enabled notification listener.
     */
    SessionMediaController(Context context, PlaybackListener callback, Class<? extends NotificationListenerService> notificationListenerClazz) throws SecurityException {
        super(context, callback);
        MediaSessionManager sessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        ComponentName componentName = new ComponentName(context, notificationListenerClazz);
        sessionManager.addOnActiveSessionsChangedListener(this, componentName);
        List<MediaController> controllers = sessionManager.getActiveSessions(componentName);
        // With no session yet, controller stays null. The change listener is already registered,
        // so a later session still gets bound.
        if (controllers.size() > 0) {
            controller = controllers.get(0);
            controller.registerCallback(sessionCallback);
        }
    }

    /**
     * After release, hasSession is false and all transport calls do nothing.
     */
    @Override
    void onRelease() {
        MediaSessionManager sessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        sessionManager.removeOnActiveSessionsChangedListener(this);
        if (controller != null) {
            controller.unregisterCallback(sessionCallback);
        }
        controller = null;
    }

    @Override
    public void onActiveSessionsChanged(List<MediaController> controllers) {
        // Only the first controller in the list is followed. The check is by object identity, so a
        // different MediaController object is rebound even if it refers to the same session.
        if(controllers != null && controllers.size() > 0) {
            // handle session change
            if (controllers.get(0) == controller) {
                // session didn't actually change, abort
                return;
            }

            // Unregister from the old session before switching, so its callbacks stop reaching the
            // listener.
            if(controller != null) {
                // unregister previous session
                controller.unregisterCallback(sessionCallback);
            }
            controller = controllers.get(0);

            controller.registerCallback(sessionCallback);

            // Passes false on a new session and true when none remain.
            callback.onSessionAvailabilityChanged(false);
        } else {
            // no session, reset state
            if (controller != null) {
                controller.unregisterCallback(sessionCallback);
            }
            controller = null;
            callback.onSessionAvailabilityChanged(true);
        }

    }

    @Override
    void onPoll() {
        // Reports the raw framework state code. Nothing is sent when there is no session or the
        // session has no playback state.
        if (hasSession()) {
            PlaybackState playbackState = controller.getPlaybackState();
            if(playbackState != null) {
                callback.updatePositionAndState(getPosition(), playbackState.getState());
            }
        }
    }

    public boolean hasSession() {
        return controller != null;
    }

    @Override
    public MediaMetadataCompat getMetadata() {
        return controller != null ? MediaMetadataCompat.fromMediaMetadata(controller.getMetadata()) : null;
    }

    @Override
    public PlaybackStateCompat getPlaybackState() {
        return controller != null ? PlaybackStateCompat.fromPlaybackState(controller.getPlaybackState()) : null;
    }

    /**
     * Returns the position stored in the session's last state update, not one extrapolated by
     * elapsed time. It returns -1 when there is no session or no state.
     */
    public long getPosition() {
        if (controller != null) {
            PlaybackState playbackState = controller.getPlaybackState();
            if(playbackState != null) {
                return playbackState.getPosition();
            }
        }
        return -1;
    }

    @Override
    public boolean isPlaying() {
        return controller != null ? MediaUtils.isPlaying(controller.getPlaybackState()) : false;
    }

    @Override
    public void play() {
        if (controller != null) {
            controller.getTransportControls().play();
        }
    }

    @Override
    public void pause() {
        if (controller != null) {
            controller.getTransportControls().pause();
        }
    }

    @Override
    public void skipToNext() {
        if (controller != null) {
            controller.getTransportControls().skipToNext();
        }
    }

    @Override
    public void skipToPrevious() {
        if (controller != null) {
            controller.getTransportControls().skipToPrevious();
        }
    }

    /**
     * The seek command is always sent first. The checks after it only log, whether the state is
     * missing or its actions bitmask lacks the ACTION_SEEK_TO bit.
     */
    @Override
    public void seekTo(long position) {
        if (controller != null) {
            controller.getTransportControls().seekTo(position);
            PlaybackState playbackState = controller.getPlaybackState();
            if(playbackState == null) {
                Log.w("MediaPlCtrl21", "seekTo: missing state, seek might be inaccurate.");
            } else if((playbackState.getActions() & PlaybackState.ACTION_SEEK_TO) != PlaybackState.ACTION_SEEK_TO) {
                Log.e("MediaPlCtrl21", "seekTo: this media controller doesn't have ACTION_SEEK_TO set, seeking might be inaccurate");
            }
        }
    }

    /**
     * Handles callbacks from the bound session. Destruction clears the binding without calling the
     * listener. Availability is reported only from onActiveSessionsChanged.
     */
    private class SessionCallback extends MediaController.Callback {
        @Override
        public void onSessionDestroyed() {
            if (controller != null) {
                controller.unregisterCallback(sessionCallback);
            } else {
                Log.e("MediaPlCtrl21", "onSessionDestroyed: there was no mBoundController to unregister!");
            }
            controller = null;
        }

        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            callback.updatePlaybackState(PlaybackStateCompat.fromPlaybackState(state));
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            callback.updateMetadata(MediaMetadataCompat.fromMediaMetadata(metadata));
        }
    }
}
