// Stand-in for the support library's PlaybackStateCompat, kept over a platform PlaybackState.
package android.support.v4.media.session;

import android.media.session.PlaybackState;

public final class PlaybackStateCompat {
    public static final int STATE_NONE = PlaybackState.STATE_NONE;
    public static final int STATE_PLAYING = PlaybackState.STATE_PLAYING;
    public static final int STATE_FAST_FORWARDING = PlaybackState.STATE_FAST_FORWARDING;
    public static final int STATE_REWINDING = PlaybackState.STATE_REWINDING;
    public static final int STATE_BUFFERING = PlaybackState.STATE_BUFFERING;
    public static final int STATE_CONNECTING = PlaybackState.STATE_CONNECTING;
    public static final int STATE_SKIPPING_TO_PREVIOUS = PlaybackState.STATE_SKIPPING_TO_PREVIOUS;
    public static final int STATE_SKIPPING_TO_NEXT = PlaybackState.STATE_SKIPPING_TO_NEXT;
    public static final int STATE_SKIPPING_TO_QUEUE_ITEM = PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM;

    private final PlaybackState state;

    private PlaybackStateCompat(PlaybackState state) {
        this.state = state;
    }

    public static PlaybackStateCompat fromPlaybackState(Object state) {
        return state == null ? null : new PlaybackStateCompat((PlaybackState) state);
    }

    public int getState() {
        return state.getState();
    }

    public static final class Builder {
        private final PlaybackState.Builder builder = new PlaybackState.Builder();

        public Builder setActions(long actions) {
            builder.setActions(actions);
            return this;
        }

        public Builder setState(int state, long position, float speed, long updateTime) {
            builder.setState(state, position, speed, updateTime);
            return this;
        }

        public PlaybackStateCompat build() {
            return new PlaybackStateCompat(builder.build());
        }
    }
}
