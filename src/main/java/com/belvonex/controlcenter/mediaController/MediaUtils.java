/*
 * Static helpers for media session data: they decide whether a playback state counts as active,
 * choose artwork for an ImageView from metadata, and read metadata strings while treating blank
 * values as unset. Both isPlaying overloads reduce their argument to an integer state code and
 * share one check. loadArtwork relies on getMetadataString to skip blank URIs before it falls back
 * to bitmaps.
 */
package com.belvonex.controlcenter.mediaController;

import android.graphics.Bitmap;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.ImageView;

public abstract class MediaUtils {

    /**
     * Helper method to determine if a PlaybackState is active, aka in a playback state
     */
    public static boolean isPlaying(PlaybackState state) {
        return state != null && isPlayingState(state.getState());
    }

    /**
     * Helper method to determine if a PlaybackStateCompat is active, aka in a playback state
     */
    public static boolean isPlaying(PlaybackStateCompat state) {
        return state != null && isPlayingState(state.getState());
    }

    /**
     * Transitional states such as buffering, connecting, skipping, fast forwarding and rewinding
     * count as playing. For example, STATE_BUFFERING returns true, while STATE_PAUSED,
     * STATE_STOPPED, STATE_NONE and STATE_ERROR return false.
     */
    private static boolean isPlayingState(int playbackState) {
        return playbackState == PlaybackState.STATE_PLAYING
                || playbackState == PlaybackState.STATE_FAST_FORWARDING
                || playbackState == PlaybackState.STATE_BUFFERING
                || playbackState == PlaybackState.STATE_CONNECTING
                || playbackState == PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM
                || playbackState == PlaybackState.STATE_REWINDING
                || playbackState == PlaybackState.STATE_SKIPPING_TO_NEXT
                || playbackState == PlaybackState.STATE_SKIPPING_TO_PREVIOUS;

    }

    /**
     * Sources are tried in a fixed order: art URI, album art URI, art bitmap, album art bitmap.
     * The first one present is shown, and the method returns true. On false the ImageView is not
     * touched. URIs must be non-blank to count, but bitmaps only need to be non-null. The metadata
     * must be non-null.
     */
    public static boolean loadArtwork(ImageView imageView, MediaMetadataCompat metadata) {
        String ART_URI = getMetadataString(MediaMetadataCompat.METADATA_KEY_ART_URI, metadata);
        if(ART_URI != null) {
            imageView.setImageURI(Uri.parse(ART_URI));
            return true;
        } else {
            String ALBUM_ART_URI = getMetadataString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, metadata);
            if(ALBUM_ART_URI != null) {
                imageView.setImageURI(Uri.parse(ALBUM_ART_URI));
                return true;
            } else {
                Bitmap artwork = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ART);
                if(artwork != null) {
                    imageView.setImageBitmap(artwork);
                    return true;
                } else {
                    Bitmap albumArt = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
                    if(albumArt != null) {
                        imageView.setImageBitmap(albumArt);
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Get the metadata string for the specified key, or null if it is not set
     */
    public static String getMetadataString(String key, MediaMetadataCompat metadata) {
        // A key that is present but holds null, "" or only whitespace also yields null. Callers
        // can therefore test a single null result.
        if(metadata.containsKey(key)) {
            String content = metadata.getString(key);
            if (content != null && !content.trim().isEmpty()) {
                return content;
            }
        }
        return null;
    }
}
