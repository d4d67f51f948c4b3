// Stand-in for the support library's PlaybackStateCompat, kept over a platform PlaybackState. The
// obfuscated members the code calls: a(Object) wraps a PlaybackState, a() getState; the builder
// a_2 has a(actions) setActions, a(state, position, speed, updateTime) setState, a() build.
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

    public static PlaybackStateCompat a(Object state) {
        return state == null ? null : new PlaybackStateCompat((PlaybackState) state);
    }

    public int a() {
        return state.getState();
    }

    public static final class a_2 {
        private final PlaybackState.Builder builder = new PlaybackState.Builder();

        public a_2 a(long actions) {
            builder.setActions(actions);
            return this;
        }

        public a_2 a(int state, long position, float speed, long updateTime) {
            builder.setState(state, position, speed, updateTime);
            return this;
        }

        public PlaybackStateCompat a() {
            return new PlaybackStateCompat(builder.build());
        }
    }
}
