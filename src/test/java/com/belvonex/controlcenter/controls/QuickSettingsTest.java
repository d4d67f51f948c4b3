/*
 * Robolectric tests that start the slide-out service, open its panel and work its toggles and
 * vertical sliders with synthetic touches, then check both the platform state (Settings,
 * WifiManager, BluetoothAdapter, AudioManager) and what the panel shows. setUp allows overlay
 * drawing and starts the service before each test. Nearly every action is followed by idling the
 * main looper so posted work and broadcasts run before the assertions. The private helpers read a
 * toggle's state, a slider's fill level and the brightness mode, and set the write-settings app
 * op. One test replaces Settings.System writes with a guarded version to check the toast and
 * snap-back path when writing is refused.
 */
package com.belvonex.controlcenter.controls;

import static com.belvonex.controlcenter.testing.Overlays.openPanel;
import static com.belvonex.controlcenter.testing.Overlays.touch;
import static com.belvonex.controlcenter.testing.Overlays.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.belvonex.controlcenter.service.SlideOutContent;
import com.belvonex.controlcenter.service.SlideOutService;
import com.belvonex.controlcenter.testing.UserWallpaper;
import com.belvonex.controlcenter.views.RoundedSeekBar;
import com.belvonex.controlcenter.views.SoundControlView;
import com.belvonex.controlcenter.views.ToolbarStateView;
import com.inoty.control.center.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Wi-Fi, Bluetooth, airplane, brightness and volume in the open panel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UserWallpaper.class)
public class QuickSettingsTest {
    private Application app;
    /**
     * Content resolver behind every Settings read and write in these tests.
     */
    private ContentResolver settings;
    private AudioManager audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = app.getContentResolver();
        audio = app.getSystemService(AudioManager.class);
        // From here on Settings.canDrawOverlays reports true; it is set before the service is
        // created and started below.
        ShadowSettings.setCanDrawOverlays(true);
        // Runs onCreate and then onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(SlideOutService.class).create().startCommand(0, 1);
        idle();
    }

    private static void idle() {
        // Advances the paused main looper by one second and runs every task due in that window, so
        // delayed posts such as the long-press timeout also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Slides a finger on a vertical slider of the panel to the given height (0 bottom, 1 top). */
    private void slide(View panel, View slider, float fraction) {
        // The y values are measured down from the slider's top, so fraction 1 lands on at[1] (the
        // top) and 0.5 on the middle; with height 400 and fraction 0.25 the finger ends at at[1] +
        // 300.
        int[] at = new int[2];
        slider.getLocationInWindow(at);
        float x = at[0] + slider.getWidth() / 2f;
        // The drag starts near the bottom and passes 60% of the height before reaching the target,
        // so even a target near the bottom is reached by a real move.
        touch(panel, MotionEvent.ACTION_DOWN, x, at[1] + slider.getHeight() * 0.9f, 0);
        touch(panel, MotionEvent.ACTION_MOVE, x, at[1] + slider.getHeight() * 0.6f, 50);
        touch(panel, MotionEvent.ACTION_MOVE, x, at[1] + slider.getHeight() * (1 - fraction), 50);
        touch(panel, MotionEvent.ACTION_UP, x, at[1] + slider.getHeight() * (1 - fraction), 50);
        idle();
    }

    /** How much of its track a slider fills: the level of its drawable's progress layer (0..10000). */
    private static int level(View slider) {
        // Throws ClassCastException if the view is not a SeekBar or its progress drawable is not a
        // LayerDrawable.
        LayerDrawable track = (LayerDrawable) ((SeekBar) slider).getProgressDrawable();
        // A progress bar sets this layer's level to progress / max * 10000, so 128 of 255 gives
        // about 5019.
        return track.findDrawableByLayerId(android.R.id.progress).getLevel();
    }

    private static boolean state(View panel, int id) {
        // Fails with ClassCastException if the id belongs to a view that is not a
        // ToolbarStateView.
        return ((ToolbarStateView) panel.findViewById(id)).getState();
    }

    private int brightnessMode() {
        // The default of -1 tells an unwritten key apart from MANUAL (0) and AUTOMATIC (1).
        return Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
    }

    /** As the user switches "Modify system settings". */
    private void setWriteSettings(int mode) {
        // The tests use MODE_ALLOWED for granted and MODE_ERRORED for refused.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void quickSettingsDriveRadiosBrightnessAndVolumes() {
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Airplane mode starts on so the end of the test can show the toggle only displays it and
        // never writes it.
        Settings.Global.putInt(settings, Settings.Global.AIRPLANE_MODE_ON, 1);
        // Starts in manual mode so the auto toggle later has a change to make.
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // The starting Wi-Fi state is read rather than assumed, and every later Wi-Fi check is
        // made relative to it.
        boolean wifiWasOn = wifi.isWifiEnabled();
        // Ring 0, alarm 1 and music 3 are set so that sliding ring to half, alarm to the top and
        // music to the bottom each change the volume.
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        View panel = openPanel();
        assertEquals(wifiWasOn, state(panel, R.id.control_round_wifi));
        // Bluetooth must start off here, so the click below can only pass by turning it on.
        assertFalse(state(panel, R.id.control_round_bluetooth));

        // Wi-Fi and Bluetooth switch and show it; a change made elsewhere follows by broadcast
        panel.findViewById(R.id.control_round_wifi).performClick();
        assertEquals(!wifiWasOn, wifi.isWifiEnabled());
        assertEquals(!wifiWasOn, state(panel, R.id.control_round_wifi));
        // Changed behind the panel's back; only the broadcast and the idle that delivers it let
        // the toggle catch up.
        wifi.setWifiEnabled(wifiWasOn);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        idle();
        assertEquals(wifiWasOn, state(panel, R.id.control_round_wifi));
        panel.findViewById(R.id.control_round_bluetooth).performClick();
        assertTrue(bluetooth.isEnabled());
        assertTrue(state(panel, R.id.control_round_bluetooth));

        // brightness: the slider writes the setting, the toggle flips the mode
        slide(panel, panel.findViewById(R.id.control_brightness), 1f);
        // Fraction 1 puts the finger at the top, the end of the 0..255 manual range.
        assertEquals(255, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals("brightness track full", 10000, level(panel.findViewById(R.id.control_brightness)));
        panel.findViewById(R.id.control_round_autobrightness).performClick();
        // Idle so the mode write and the toggle redraw have run before they are read.
        idle();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, brightnessMode());
        assertTrue(state(panel, R.id.control_round_autobrightness));

        // the ring slider sets the ring volume
        int ringMax = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
        View volume = panel.findViewById(R.id.control_volume);
        slide(panel, volume, 0.5f);
        assertEquals(Math.round(ringMax * 0.5f), audio.getStreamVolume(AudioManager.STREAM_RING));
        // The 1000 tolerance allows for whole volume steps: 4 of 7 steps fills 5714.
        assertEquals("volume track half full", 5000, level(volume), 1000);

        // a long press opens the sound view; its sliders set alarm and music, a tap closes it
        int[] at = new int[2];
        volume.getLocationInWindow(at);
        // The press is held near the slider's top-left corner; the idle between down and up lets
        // the long press fire while the finger is still down.
        touch(panel, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0);
        idle();
        touch(panel, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10, 0);
        idle();
        // find scans only the panel's direct children, so the sound view must be added as one.
        SoundControlView sound = find((ViewGroup) panel, SoundControlView.class);
        assertNotNull("sound view open", sound);
        slide(panel, sound.findViewById(R.id.control_alarm), 1f);
        slide(panel, sound.findViewById(R.id.control_music), 0f);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(10000, level(sound.findViewById(R.id.control_alarm)));
        assertEquals(0, level(sound.findViewById(R.id.control_music)));
        // (5, 5) is near the panel's top-left corner, away from the sound view's sliders.
        touch(panel, MotionEvent.ACTION_DOWN, 5, 5, 0);
        touch(panel, MotionEvent.ACTION_UP, 5, 5, 50);
        idle();
        assertNull("sound view closed", find((ViewGroup) panel, SoundControlView.class));

        // airplane mode is only shown; its toggle opens the wireless settings and closes the panel
        assertTrue(state(panel, R.id.control_round_airplane));
        panel.findViewById(R.id.control_round_airplane).performClick();
        idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Still 1: clicking the toggle did not write airplane mode.
        assertEquals(1, Settings.Global.getInt(settings, Settings.Global.AIRPLANE_MODE_ON, 0));
        // Null means no SlideOutContent window is attached any more.
        assertNull("panel closed", window(SlideOutContent.class));
    }

    /** The system settings provider as on a device: writes need "Modify system settings". */
    @Implements(Settings.System.class)
    public static class GuardedSystemSettings extends ShadowSettings.ShadowSystem {
        /**
         * Typed writes such as Settings.System.putInt reach putStringForUser, so this check covers
         * them; when writing is refused the exception is thrown and nothing is stored.
         */
        @Implementation
        protected static boolean putStringForUser(ContentResolver resolver, String name, String value, int user) {
            if (!Settings.System.canWrite(RuntimeEnvironment.getApplication()))
                throw new SecurityException("WRITE_SETTINGS not granted");
            return ShadowSettings.ShadowSystem.putStringForUser(resolver, name, value, user);
        }
    }

    @Test
    @Config(shadows = {UserWallpaper.class, GuardedSystemSettings.class})
    public void withoutWritePermissionBrightnessToastsAndSnapsBack() {
        // These two writes come before the op is set to MODE_ERRORED; after that the guard would
        // throw on them.
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 60);
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        View panel = openPanel();
        String missing = app.getString(R.string.error_write_settings_missing);

        // The toggle tries to write the mode; the refusal must show the toast, keep MANUAL and
        // leave the toggle off.
        panel.findViewById(R.id.control_round_autobrightness).performClick();
        idle();
        assertEquals(missing, ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, brightnessMode());
        assertFalse(state(panel, R.id.control_round_autobrightness));

        RoundedSeekBar slider = panel.findViewById(R.id.control_brightness);
        slide(panel, slider, 1f);
        // The toggle made the first toast, so the whole drag added exactly one more.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(missing, ShadowToast.getTextOfLatestToast());
        // The stored value stays 60 and the slider is drawn back to it.
        assertEquals(60, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(60, slider.getRoundedProgress());
    }

    @Test
    public void sliderShowsAutoDetailOn200AndManualBrightnessOn255() {
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Auto mode's detail value (150) and manual brightness (60) differ, so each assertion
        // shows which of the two the slider is reading.
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(settings, "auto_brightness_detail", 150);
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 60);
        View panel = openPanel();
        RoundedSeekBar slider = panel.findViewById(R.id.control_brightness);
        assertTrue(state(panel, R.id.control_round_autobrightness));
        // In automatic mode the slider runs 0..200 and shows the detail value.
        assertEquals(200, slider.getRoundedMax());
        assertEquals(150, slider.getRoundedProgress());

        panel.findViewById(R.id.control_round_autobrightness).performClick();
        idle();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, brightnessMode());
        // Back in manual mode the range is 0..255 and the slider shows the stored brightness of
        // 60.
        assertEquals(255, slider.getRoundedMax());
        assertEquals(60, slider.getRoundedProgress());
        slide(panel, slider, 0.5f);
        // Half of 255 is 127.5, which is expected as 128.
        assertEquals(128, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS, -1));

        // a drag in auto mode switches to manual while the finger is down; on release the slider
        // shows manual brightness on 0..255
        panel.findViewById(R.id.control_round_autobrightness).performClick();
        idle();
        // Range 200 confirms the slider is back on automatic before the drag.
        assertEquals(200, slider.getRoundedMax());
        int[] at = new int[2];
        slider.getLocationInWindow(at);
        float x = at[0] + slider.getWidth() / 2f;
        touch(panel, MotionEvent.ACTION_DOWN, x, at[1] + slider.getHeight() * 0.9f, 0);
        touch(panel, MotionEvent.ACTION_MOVE, x, at[1] + slider.getHeight() * 0.6f, 50);
        touch(panel, MotionEvent.ACTION_MOVE, x, at[1] + slider.getHeight() * 0.5f, 50);
        // Unlike slide(), the looper runs here before ACTION_UP, so work posted during the drag
        // happens while the finger is still down.
        idle();
        touch(panel, MotionEvent.ACTION_UP, x, at[1] + slider.getHeight() * 0.5f, 50);
        idle();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, brightnessMode());
        assertEquals(255, slider.getRoundedMax());
    }

    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        // Returns the first direct child of the given type, or null when there is none; deeper
        // descendants are not searched.
        for (int i = 0; i < group.getChildCount(); i++)
            if (type.isInstance(group.getChildAt(i))) return type.cast(group.getChildAt(i));
        return null;
    }
}
