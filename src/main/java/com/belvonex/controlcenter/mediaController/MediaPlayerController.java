/*
 * Base class for controlling another app's media playback. create returns a media-session
 * implementation on Lollipop and later, and a RemoteController one otherwise. Construction starts
 * a self-repeating 500 ms poll that calls onPoll until release. release stops the poll once and
 * then lets the subclass free its resources through onRelease.
 */
package com.belvonex.controlcenter.mediaController;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

// base media controller; create() picks the implementation for the running SDK
    public abstract class MediaPlayerController {

        public abstract void seekTo(long pos);

        public abstract void play();

        public abstract void pause();

        public abstract void skipToNext();

        public abstract void skipToPrevious();

        public abstract MediaMetadataCompat getMetadata();

        public abstract PlaybackStateCompat getPlaybackState();

        public abstract boolean isPlaying();

        final PlaybackListener callback;
        private Handler handler;
        final Context context;
        private boolean released = false;

        MediaPlayerController(Context context, PlaybackListener callback) throws SecurityException {
            this.callback = callback;
            this.context = context;
            // The Handler binds to the calling thread's Looper, so the controller must be built on
            // a thread that has one; polls run on that thread.
            handler = new Handler();
            // pollTask is a field initializer and is already set at this point. The first poll
            // runs 500 ms later, after the subclass constructor has finished.
            handler.postDelayed(pollTask, 500);
        }

        private final Runnable pollTask = new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    onPoll();
                    // Reschedules itself; the released check above stops the loop even if a run
                    // was already queued.
                    handler.postDelayed(this, 500);
                }
            }
        };

        public static MediaPlayerController create(Context context, PlaybackListener callback, Class<? extends RemoteControllerServiceBase> serviceClass) throws SecurityException {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return new SessionMediaController(context, callback, serviceClass);
            }

            return new MediaPlayerController19(context, callback, serviceClass);
        }

        public final void release() {
            // A second release only logs, so onRelease runs at most once.
            if (released) {
                Log.e("MediaPlCtrl", "release: controller was released already");
                return;
            }

            released = true;
            handler.removeCallbacks(pollTask);
            onRelease();
        }


        abstract void onRelease();

        abstract void onPoll();

    }
