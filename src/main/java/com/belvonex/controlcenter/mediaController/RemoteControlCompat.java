/*
 * Translates the media state that RemoteController reports into PlaybackState and
 * MediaMetadataCompat forms. Transport flags go through the pairwise table, play states through a
 * switch and metadata through a builder. The three static methods share no changing state and can
 * be called in any order.
 */
package com.belvonex.controlcenter.mediaController;

import android.media.MediaMetadataEditor;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.media.session.PlaybackState;
import android.support.v4.media.MediaMetadataCompat;

/**
 * Converts what RemoteController reports (RemoteControlClient states and transport flags,
 * MetadataEditor) into the session forms MediaPlayerController hands out.
 */
class RemoteControlCompat {

    // RemoteControlClient transport flag -> PlaybackState action, pairwise
    private static final long[][] ACTIONS = {
            {RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS, PlaybackState.ACTION_SKIP_TO_PREVIOUS},
            {RemoteControlClient.FLAG_KEY_MEDIA_REWIND, PlaybackState.ACTION_REWIND},
            {RemoteControlClient.FLAG_KEY_MEDIA_PLAY, PlaybackState.ACTION_PLAY},
            {RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE, PlaybackState.ACTION_PLAY_PAUSE},
            {RemoteControlClient.FLAG_KEY_MEDIA_PAUSE, PlaybackState.ACTION_PAUSE},
            {RemoteControlClient.FLAG_KEY_MEDIA_STOP, PlaybackState.ACTION_STOP},
            {RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD, PlaybackState.ACTION_FAST_FORWARD},
            {RemoteControlClient.FLAG_KEY_MEDIA_NEXT, PlaybackState.ACTION_SKIP_TO_NEXT},
            {RemoteControlClient.FLAG_KEY_MEDIA_POSITION_UPDATE, PlaybackState.ACTION_SEEK_TO},
            {RemoteControlClient.FLAG_KEY_MEDIA_RATING, PlaybackState.ACTION_SET_RATING},
    };

    /**
     * Checks every table pair and ORs in the action of each flag that is set, so flags outside the
     * table are dropped and 0 gives 0. Example: flags with PLAY and NEXT set give ACTION_PLAY |
     * ACTION_SKIP_TO_NEXT, while a flag with no pair adds nothing.
     */
    static long toActions(long transportFlags) {
        long actions = 0;
        for (long[] pair : ACTIONS) {
            if ((transportFlags & pair[0]) != 0) {
                actions |= pair[1];
            }
        }
        return actions;
    }

    /**
     * Maps each RemoteControlClient play state to the PlaybackState of the same meaning, e.g.
     * PLAYSTATE_SKIPPING_FORWARDS to STATE_SKIPPING_TO_NEXT. Any code not listed becomes
     * STATE_NONE instead of failing.
     */
    static int toPlaybackState(int playState) {
        switch (playState) {
            case RemoteControlClient.PLAYSTATE_STOPPED:
                return PlaybackState.STATE_STOPPED;
            case RemoteControlClient.PLAYSTATE_PAUSED:
                return PlaybackState.STATE_PAUSED;
            case RemoteControlClient.PLAYSTATE_PLAYING:
                return PlaybackState.STATE_PLAYING;
            case RemoteControlClient.PLAYSTATE_FAST_FORWARDING:
                return PlaybackState.STATE_FAST_FORWARDING;
            case RemoteControlClient.PLAYSTATE_REWINDING:
                return PlaybackState.STATE_REWINDING;
            case RemoteControlClient.PLAYSTATE_SKIPPING_FORWARDS:
                return PlaybackState.STATE_SKIPPING_TO_NEXT;
            case RemoteControlClient.PLAYSTATE_SKIPPING_BACKWARDS:
                return PlaybackState.STATE_SKIPPING_TO_PREVIOUS;
            case RemoteControlClient.PLAYSTATE_BUFFERING:
                return PlaybackState.STATE_BUFFERING;
            case RemoteControlClient.PLAYSTATE_ERROR:
                return PlaybackState.STATE_ERROR;
            default:
                return PlaybackState.STATE_NONE;
        }
    }

    /**
     * Copies title, artist, duration and artwork from the editor. A key the editor lacks is put
     * with its default: null for the strings and the bitmap, and 0 for the duration. The result
     * therefore carries these four keys whatever the editor holds.
     */
    static MediaMetadataCompat toMetadata(RemoteController.MetadataEditor editor) {
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                        editor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, null))
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                        editor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, null))
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                        editor.getLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 0))
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART,
                        editor.getBitmap(MediaMetadataEditor.BITMAP_KEY_ARTWORK, null))
                .build();
    }
}
