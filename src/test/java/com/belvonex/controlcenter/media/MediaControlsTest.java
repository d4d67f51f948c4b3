/*
 * Robolectric tests of the panel's media card and its long-press music view, driven by
 * MediaSession objects the tests create. Three shadows act as the system session service:
 * GuardedSessions refuses getActiveSessions unless the listener component appears in
 * enabled_notification_listeners, SystemMediaSession passes published metadata and playback state
 * to the session's controller and its callbacks, and SystemTransportControls carries controller
 * commands back into the session's callback through reflection. Player wraps one session and
 * records each command it receives as a string. setUp grants notification access and starts the
 * service, and each test publishes a player's controller to the shadow session manager before
 * checking the panel.
 */
package com.belvonex.controlcenter.media;

import static com.belvonex.controlcenter.testing.Overlays.openPanel;
import static com.belvonex.controlcenter.testing.Overlays.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvonex.controlcenter.mediaController.MusicNotificationService;
import com.belvonex.controlcenter.service.SlideOutService;
import com.belvonex.controlcenter.testing.UserWallpaper;
import com.belvonex.controlcenter.views.MusicControlView;
import com.inoty.control.center.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** The panel's media card and the music view, driven by a music app's media session. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UserWallpaper.class, MediaControlsTest.SystemMediaSession.class,
        MediaControlsTest.SystemTransportControls.class, MediaControlsTest.GuardedSessions.class})
public class MediaControlsTest {

    /** The session service as on a device: only a listener with notification access sees sessions. */
    @Implements(MediaSessionManager.class)
    public static class GuardedSessions extends ShadowMediaSessionManager {
        @Implementation
        protected List<MediaController> getActiveSessions(ComponentName listener) {
            // The listener check is a substring test on the flattened component name; a missing
            // setting, or one that does not contain this component, throws SecurityException.
            String allowed = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(),
                    "enabled_notification_listeners");
            if (allowed == null || !allowed.contains(listener.flattenToString()))
                throw new SecurityException("Missing permission to control media");
            // Returns the controllers the tests added with addController.
            return super.getActiveSessions(listener);
        }
    }

    /**
     * The system's session service, which Robolectric leaves out: what a session publishes reaches
     * its controller and the controller's callbacks.
     */
    @Implements(MediaSession.class)
    public static class SystemMediaSession extends ShadowMediaSession {
        /**
         * Keyed by controller identity, so lookups need the exact controller instance the session
         * handed out; it is static and is emptied by reset between tests.
         */
        static final Map<MediaController, MediaSession> SESSIONS = new IdentityHashMap<>();
        /**
         * The real session this shadow belongs to.
         */
        @RealObject MediaSession session;

        @Override
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            // Registered after super has run, since the key is read from the session's own
            // controller.
            SESSIONS.put(session.getController(), session);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // The metadata is stored on the controller's shadow first, so a callback that calls
            // getMetadata sees the new value.
            ShadowMediaController controller = Shadow.extract(session.getController());
            controller.setMetadata(metadata);
            // Callbacks run at once, on the calling thread; iterating over a copy keeps a callback
            // that registers or unregisters during the loop from breaking the iteration.
            for (MediaController.Callback callback : new ArrayList<>(controller.getCallbacks()))
                callback.onMetadataChanged(metadata);
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            ShadowMediaController controller = Shadow.extract(session.getController());
            // Same two steps as setMetadata, so getPlaybackState already returns the new state
            // inside onPlaybackStateChanged.
            controller.setPlaybackState(state);
            for (MediaController.Callback callback : new ArrayList<>(controller.getCallbacks()))
                callback.onPlaybackStateChanged(state);
        }

        @Resetter
        public static void reset() {
            // Clears Robolectric's own session state as well as this map.
            ShadowMediaSession.reset();
            SESSIONS.clear();
        }
    }

    /** The same service's other half: a controller's commands reach its session's callback. */
    @Implements(MediaController.TransportControls.class)
    public static class SystemTransportControls {
        /**
         * TransportControls is an inner class of MediaController, so its enclosing controller is
         * read from the synthetic this$0 field in send.
         */
        @RealObject MediaController.TransportControls controls;

        /**
         * Each command is turned into the name of the matching method on the session's callback
         * stub.
         */
        @Implementation protected void play() { send("onPlay"); }
        @Implementation protected void pause() { send("onPause"); }
        @Implementation protected void skipToNext() { send("onNext"); }
        @Implementation protected void skipToPrevious() { send("onPrevious"); }
        @Implementation protected void seekTo(long position) {
            send("onSeekTo", ClassParameter.from(long.class, position));
        }

        private void send(String command, ClassParameter<?>... args) {
            // Finds the session whose controller owns these controls.
            MediaSession session = SystemMediaSession.SESSIONS.get(ReflectionHelpers.getField(controls, "this$0"));
            List<ClassParameter<?>> params = new ArrayList<>();
            // The stub call receives this app's package, pid and uid ahead of the command's own
            // arguments; seekTo(125000) becomes onSeekTo(package, pid, uid, 125000L).
            params.add(ClassParameter.from(String.class, RuntimeEnvironment.getApplication().getPackageName()));
            params.add(ClassParameter.from(int.class, Process.myPid()));
            params.add(ClassParameter.from(int.class, Process.myUid()));
            for (ClassParameter<?> arg : args) params.add(arg);
            // Reaches the session's internal mCbStub object and calls the named method on it,
            // which then leads to the Player callback.
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mCbStub"), command,
                    params.toArray(new ClassParameter<?>[0]));
        }
    }

    /** A music app's player: its session and what reached the session's callback. */
    private static class Player extends MediaSession.Callback {
        final MediaSession session;
        /**
         * Commands in the order they arrived, such as "pause" or "seek 125000".
         */
        final List<String> commands = new ArrayList<>();

        Player(String title, String artist, int state) {
            // The title doubles as the session tag.
            session = new MediaSession(RuntimeEnvironment.getApplication(), title);
            // The callback is set before anything is published, and the session is made active
            // last, after metadata and state are in place.
            session.setCallback(this);
            track(title, artist);
            state(state, 30000);
            session.setActive(true);
        }

        void track(String title, String artist) {
            // A duration of 125000 ms is shown as "2:05" and is the end of the position bar; the
            // 8x8 bitmap gives the art view a drawable.
            session.setMetadata(new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, 125000)
                    .putBitmap(MediaMetadata.METADATA_KEY_ART, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
                    .build());
        }

        void state(int state, long position) {
            // Only ACTION_SEEK_TO is advertised; the position is in milliseconds at speed 1, so
            // 30000 shows as "0:30".
            session.setPlaybackState(new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_SEEK_TO).setState(state, position, 1f).build());
        }

        @Override public void onPlay() { commands.add("play"); }
        @Override public void onPause() { commands.add("pause"); }
        @Override public void onSkipToNext() { commands.add("next"); }
        @Override public void onSkipToPrevious() { commands.add("previous"); }
        @Override public void onSeekTo(long position) { commands.add("seek " + position); }
    }

    private Application app;
    private MediaSessionManager sessions;
    // Kept so the notification-access test can destroy this service and start a new one.
    private ServiceController<SlideOutService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sessions = app.getSystemService(MediaSessionManager.class);
        // the user grants notification access, which lets the listener see the media sessions
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, MusicNotificationService.class).flattenToString());
        ShadowSettings.setCanDrawOverlays(true);
        // The access setting is written above, before the service starts.
        service = Robolectric.buildService(SlideOutService.class).create().startCommand(0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void publish(Player player) {
        // From now on getActiveSessions returns this controller, as long as the listener check
        // passes.
        shadowOf(sessions).addController(player.session.getController());
    }

    /** Holds a finger on the card's corner until the long press fires, then lifts it. */
    private MusicControlView longPressCard(ViewGroup panel) {
        View card = panel.findViewById(R.id.music_background);
        int[] at = new int[2];
        card.getLocationInWindow(at);
        // Pressed 4 px inside the card's bottom-left corner; the idle before ACTION_UP lets the
        // long press fire.
        touch(panel, MotionEvent.ACTION_DOWN, at[0] + 4, at[1] + card.getHeight() - 4, 0);
        idle();
        touch(panel, MotionEvent.ACTION_UP, at[0] + 4, at[1] + card.getHeight() - 4, 0);
        idle();
        return musicView(panel);
    }

    private static MusicControlView musicView(ViewGroup panel) {
        // Only direct children of the panel are searched; null means the music view is closed.
        for (int i = 0; i < panel.getChildCount(); i++)
            if (panel.getChildAt(i) instanceof MusicControlView) return (MusicControlView) panel.getChildAt(i);
        return null;
    }

    private void tapOutside(ViewGroup panel) {
        // (5, 5) lies outside the music view's buttons.
        touch(panel, MotionEvent.ACTION_DOWN, 5, 5, 0);
        touch(panel, MotionEvent.ACTION_UP, 5, 5, 50);
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int icon(View root, int id) {
        // getCreatedFromResId gives the drawable resource the image was loaded from, so it can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void cardAndMusicViewShowAndDriveTheActivePlayer() {
        Player player = new Player("Song", "Band", PlaybackState.STATE_PLAYING);
        publish(player);
        ViewGroup panel = openPanel();
        assertEquals("Song", text(panel, R.id.control_song_name));
        assertEquals("Band", text(panel, R.id.control_song_artist));
        // A playing session shows the pause icon.
        assertEquals(R.drawable.ic_toolbar_pause, icon(panel, R.id.control_play_pause));

        // The click sends "pause"; the test then publishes PAUSED itself, so the icon follows the
        // session's reported state rather than the click.
        panel.findViewById(R.id.control_play_pause).performClick();
        player.state(PlaybackState.STATE_PAUSED, 30000);
        assertEquals(R.drawable.ic_toolbar_play, icon(panel, R.id.control_play_pause));
        panel.findViewById(R.id.control_play_pause).performClick();
        panel.findViewById(R.id.control_next_song).performClick();
        panel.findViewById(R.id.control_previous_song).performClick();
        // Idle before reading commands so every delivered call is recorded; the order matches the
        // four clicks.
        idle();
        assertEquals(List.of("pause", "play", "next", "previous"), player.commands);

        // the music view: artwork, duration, the polled position, and a position bar that seeks
        MusicControlView music = longPressCard(panel);
        assertNotNull("music view open", music);
        assertEquals("Song", text(music, R.id.song_name_text));
        // 125000 ms is 2 minutes 5 seconds.
        assertEquals("2:05", text(music, R.id.durationTextView));
        assertEquals("0:30", text(music, R.id.positionTextView));
        assertNotNull(((ImageView) music.findViewById(R.id.art_image)).getDrawable());
        View bar = music.findViewById(R.id.positionSeekBar);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        // Cleared so only the commands caused by the drag below are checked.
        player.commands.clear();
        touch(panel, MotionEvent.ACTION_DOWN, at[0] + bar.getWidth() / 2f, at[1] + bar.getHeight() / 2f, 0);
        // The finger ends 50 px past the bar's right end, so the seek goes to the maximum, which
        // is the 125000 ms duration.
        touch(panel, MotionEvent.ACTION_MOVE, at[0] + bar.getWidth() + 50, at[1] + bar.getHeight() / 2f, 50);
        touch(panel, MotionEvent.ACTION_UP, at[0] + bar.getWidth() + 50, at[1] + bar.getHeight() / 2f, 50);
        idle();
        // A seek drag is expected to pause first and resume last, with the seek in between.
        assertEquals("pause", player.commands.get(0));
        assertTrue(player.commands.toString(), player.commands.contains("seek 125000"));
        assertEquals("play", player.commands.get(player.commands.size() - 1));

        // a tap beside the buttons closes it, and a second long press opens it again
        tapOutside(panel);
        assertNull(musicView(panel));
        // Proves closing did not stop the long press from working again.
        assertNotNull(longPressCard(panel));
    }

    @Test
    public void withoutSessionCardStaysInert() {
        ViewGroup panel = openPanel();
        String notPlaying = app.getString(R.string.panel_not_playing);
        // With no session published, these clicks must leave the card unchanged.
        for (int id : new int[]{R.id.control_play_pause, R.id.control_next_song, R.id.control_previous_song})
            panel.findViewById(id).performClick();
        idle();
        assertEquals(notPlaying, text(panel, R.id.control_song_name));
        assertEquals(R.drawable.ic_toolbar_play, icon(panel, R.id.control_play_pause));

        MusicControlView music = longPressCard(panel);
        assertNotNull(music);
        music.findViewById(R.id.playButton).performClick();
        music.findViewById(R.id.nextButton).performClick();
        idle();
        assertEquals(notPlaying, text(music, R.id.song_name_text));
        tapOutside(panel);
        assertNull(musicView(panel));
    }

    @Test
    public void withoutNotificationAccessTheMusicViewStaysInert() {
        // the user takes notification access back, then turns the panel service off and on
        service.destroy();
        idle();
        // GuardedSessions now throws SecurityException for this listener; the next service reads
        // this setting when it starts.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        Robolectric.buildService(SlideOutService.class).create().startCommand(0, 1);
        idle();
        ViewGroup panel = openPanel();
        MusicControlView music = longPressCard(panel);
        assertNotNull(music);
        for (int id : new int[]{R.id.playButton, R.id.nextButton, R.id.prevButton})
            music.findViewById(id).performClick();
        View bar = music.findViewById(R.id.positionSeekBar);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        touch(panel, MotionEvent.ACTION_DOWN, at[0] + bar.getWidth() / 2f, at[1] + bar.getHeight() / 2f, 0);
        // A drag to the bar's end; no player exists in this test, so the only thing checked is
        // that the view still shows the not-playing text.
        touch(panel, MotionEvent.ACTION_MOVE, at[0] + bar.getWidth(), at[1] + bar.getHeight() / 2f, 50);
        touch(panel, MotionEvent.ACTION_UP, at[0] + bar.getWidth(), at[1] + bar.getHeight() / 2f, 50);
        idle();
        assertEquals(app.getString(R.string.panel_not_playing), text(music, R.id.song_name_text));
    }

    @Test
    public void cardFollowsTheSessionThatBecomesActive() {
        Player first = new Player("First", "One", PlaybackState.STATE_PLAYING);
        publish(first);
        ViewGroup panel = openPanel();
        assertEquals("First", text(panel, R.id.control_song_name));

        // the first app ends its session, another app's player becomes the active session
        first.session.release();
        shadowOf(sessions).clearControllers();
        Player second = new Player("Intro", "Two", PlaybackState.STATE_PLAYING);
        publish(second);
        // the card follows what the new player publishes from then on
        second.track("Second", "Two");
        second.state(PlaybackState.STATE_PAUSED, 0);
        assertEquals("Second", text(panel, R.id.control_song_name));
        assertEquals("Two", text(panel, R.id.control_song_artist));
        assertEquals(R.drawable.ic_toolbar_play, icon(panel, R.id.control_play_pause));

        // the old session no longer reaches the card; commands go to the new one only
        first.state(PlaybackState.STATE_PLAYING, 0);
        assertEquals(R.drawable.ic_toolbar_play, icon(panel, R.id.control_play_pause));
        panel.findViewById(R.id.control_play_pause).performClick();
        panel.findViewById(R.id.control_next_song).performClick();
        idle();
        // Commands reach only the second player's callback.
        assertEquals(List.of("play", "next"), second.commands);
        assertEquals(List.of(), first.commands);
    }
}
