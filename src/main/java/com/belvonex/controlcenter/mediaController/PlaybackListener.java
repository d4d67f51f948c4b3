/*
 * Callbacks through which a media controller pushes position and state, metadata, full playback
 * state and session availability. Here sessionUnavailable is true when no session remains.
 */
package com.belvonex.controlcenter.mediaController;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

public interface PlaybackListener {
    public void updatePositionAndState(long position, int state);
    public void updateMetadata(MediaMetadataCompat metadataCompat);
    public void updatePlaybackState(PlaybackStateCompat playbackStateCompat);
    public void onSessionAvailabilityChanged(boolean sessionUnavailable);
}
