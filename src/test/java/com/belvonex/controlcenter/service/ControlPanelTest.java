/*
 * Robolectric tests for the overlay control panel and its buttons. Setup grants overlay drawing,
 * starts the slide-out service, finds the drag handle's window and keeps its closed y position.
 * Drags are simulated by sending timed MotionEvents straight to overlay windows, with screen
 * positions turned into window-local ones. The tests then check whether the panel window exists
 * and where the handle sits. Other tests press panel buttons and check system settings, the torch,
 * do-not-disturb, toasts, started activities and the premium layout. The field time is shared by
 * touch and drag; drag resets it, so event spacing, and so the swipe speed, comes only from the
 * step delays.
 */
package com.belvonex.controlcenter.service;

import static com.belvonex.controlcenter.testing.Overlays.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.support.v4.content.LocalBroadcastManager;

import com.belvonex.controlcenter.PremiumActivity;
import com.belvonex.controlcenter.otherapps.SelectAppsActivity;
import com.belvonex.controlcenter.testing.UserWallpaper;
import com.belvonex.controlcenter.util.AppPrefs;
import com.inoty.control.center.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import billing.service.BillingService;

/** The control panel opened by dragging the handle, and its buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UserWallpaper.class)
public class ControlPanelTest {
    private Application app;
    /**
     * The handle's overlay view; dragging it up opens the panel.
     */
    private DragHandleView handle;
    private int bottom; // the handle's window y when the panel is closed
    private long time; // of the last touch event

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        // Start id 1 with no flags; idle then lets the service add its windows.
        Robolectric.buildService(SlideOutService.class).create().startCommand(0, 1);
        idle();
        handle = window(DragHandleView.class);
        // Read after idle, so the layout params hold the closed position.
        bottom = y(handle);
    }

    @After
    public void tearDown() {
        // Premium is cleared because a test buys it and billing state outlives the test.
        BillingService.resetForTest();
    }

    private static void idle() {
        // Moves the clock on by one second and runs what falls due, so delayed and animated work
        // such as the panel's snap finishes before asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static int y(View window) {
        // The window's y as placed through WindowManager layout params, in screen pixels.
        return ((WindowManager.LayoutParams) window.getLayoutParams()).y;
    }

    /** A finger's touch on a window, at screen position (160, rawY), msDelay after the last one. */
    private void touch(View window, int action, float rawY, long msDelay) {
        // Advancing the shared time spaces the events, which sets the speed the panel reads from
        // the drag.
        time += msDelay;
        // Down time 0 and event time time; x 160 and rawY become the raw, screen-relative
        // coordinates.
        MotionEvent e = MotionEvent.obtain(0, time, action, 160, rawY, 0);
        // Local coordinates are made window-relative: with the window at y 400, rawY 450 gives
        // local y 50, while the raw position stays on screen.
        e.setLocation(160 - ((WindowManager.LayoutParams) window.getLayoutParams()).x, rawY - y(window));
        window.dispatchTouchEvent(e);
        // The event goes back to the pool once dispatched.
        e.recycle();
    }

    /** Drags a finger on the window from fromY to toY in steps of stepMs, lifts it, lets it settle. */
    private void drag(View window, float fromY, float toY, long stepMs) {
        time = SystemClock.uptimeMillis();
        touch(window, MotionEvent.ACTION_DOWN, fromY, 0);
        // Five moves spread evenly: from 500 to 40 the finger passes 408, 316, 224, 132 and 40, so
        // a drag lasts six steps in all.
        for (int i = 1; i <= 5; i++) touch(window, MotionEvent.ACTION_MOVE, fromY + (toY - fromY) * i / 5, stepMs);
        touch(window, MotionEvent.ACTION_UP, toY, stepMs);
        idle();
    }

    private SlideOutContent open() {
        // Starts 60 px below the handle's closed y and ends near the top; 200 ms steps make it
        // slow, so it opens by distance, not by fling.
        drag(handle, bottom + 60, 40, 200);
        SlideOutContent panel = window(SlideOutContent.class);
        assertNotNull("panel window shown", panel);
        // When the panel is open the handle sits at y 0.
        assertEquals(0, y(handle));
        return panel;
    }

    private void assertClosed() {
        assertNull("panel window removed", window(SlideOutContent.class));
        assertEquals(bottom, y(handle));
    }

    private static int iconRes(View panel, int id) {
        // The resource the icon was built from, so toggle states are checked by drawable id rather
        // than by pixels.
        return shadowOf(((ImageView) panel.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void dragUpOpensBlurredPanelAndDragDownClosesIt() {
        SlideOutContent panel = open();
        // Translation 0 means the content has fully slid into place.
        assertEquals(0f, panel.findViewById(R.id.layContentContainer).getTranslationY(), 0f);
        // The first child is the background image that holds the blurred wallpaper.
        assertNotNull("blurred wallpaper behind", ((ImageView) panel.getChildAt(0)).getDrawable());

        drag(panel, 20, bottom + 60, 200);
        assertClosed();
    }

    @Test
    public void releaseSnapsToNearerEdgeUnlessFlung() {
        // With bottom 800, half is 400: the handle drag below moves the finger from 860 to 470,
        // 390 px, 10 short of half.
        int half = bottom / 2;
        // slow releases short of halfway fall back, either way
        drag(handle, bottom + 60, half + 60 + 10, 200);
        assertClosed();
        SlideOutContent panel = open();
        // The panel drag moves the finger half - 10 px down, again just short of halfway, so the
        // panel stays open.
        drag(panel, 20, 20 + half - 10, 200);
        assertEquals(0, y(handle));
        assertNotNull(window(SlideOutContent.class));

        // quick short flicks go all the way
        drag(panel, 20, 80, 10);
        assertClosed();
        // The same kind of quick 60 px flick upward opens the panel fully.
        drag(handle, bottom + 60, bottom, 10);
        assertEquals(0, y(handle));
        panel = window(SlideOutContent.class);
        assertNotNull(panel);

        // back closes it
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Both down and up of the back key are sent, as a key press delivers them.
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertClosed();
    }

    @Test
    public void togglesChangeSystemStateAndIcons() throws Exception {
        // Allows "Modify system settings" so the rotate and do-not-disturb toggles may act.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // Adds camera "0" so the torch has a camera to switch.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // Auto-rotate starts on, so the first press turns it off.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        SlideOutContent panel = open();

        // the rotation icon shows the lock: on while auto-rotate is off
        panel.findViewById(R.id.control_rotate).performClick();
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(R.drawable.panel_rotate_active, iconRes(panel, R.id.control_rotate));
        panel.findViewById(R.id.control_rotate).performClick();
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(R.drawable.panel_rotate, iconRes(panel, R.id.control_rotate));

        panel.findViewById(R.id.control_disturb).performClick();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, nm.getCurrentInterruptionFilter());
        assertEquals(R.drawable.panel_dnd_active, iconRes(panel, R.id.control_disturb));
        panel.findViewById(R.id.control_disturb).performClick();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
        assertEquals(R.drawable.panel_dnd, iconRes(panel, R.id.control_disturb));

        panel.findViewById(R.id.control_flashlight).performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertEquals(R.drawable.panel_flashlight_active, iconRes(panel, R.id.control_flashlight));
        panel.findViewById(R.id.control_flashlight).performClick();
        assertEquals(false, shadowOf(cameras).getTorchMode("0"));
        assertEquals(R.drawable.panel_flashlight, iconRes(panel, R.id.control_flashlight));
        assertNotNull("toggles leave the panel open", window(SlideOutContent.class));
    }

    @Test
    public void togglesWithoutTheirPermissionOnlyToast() throws Exception {
        CameraManager cameras = app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // The torch is set off first, so the later assertion compares against a known state.
        cameras.setTorchMode("0", false);
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // MODE_ERRORED denies writing system settings.
        writeSettings(AppOpsManager.MODE_ERRORED);
        SlideOutContent panel = open();
        // Saved before the press, since the icon for the current rotation is not asserted; the
        // press must just leave it unchanged.
        int rotateIcon = iconRes(panel, R.id.control_rotate);

        panel.findViewById(R.id.control_rotate).performClick();
        assertEquals("WRITE_SETTINGS permission required.", ShadowToast.getTextOfLatestToast());
        // A default of -1 would show if the setting had been removed rather than left at 1.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
        assertEquals(rotateIcon, iconRes(panel, R.id.control_rotate));

        panel.findViewById(R.id.control_disturb).performClick();
        assertEquals("WRITE_SETTINGS permission required.", ShadowToast.getTextOfLatestToast());
        // Once write settings is allowed, the same button is refused for notification policy
        // access, so both are checked in turn.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        panel.findViewById(R.id.control_disturb).performClick();
        assertEquals("ACCESS_NOTIFICATION_POLICY permission required.", ShadowToast.getTextOfLatestToast());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
        assertEquals(R.drawable.panel_dnd, iconRes(panel, R.id.control_disturb));

        panel.findViewById(R.id.control_flashlight).performClick();
        // CAMERA is never granted in this test, so the torch stays off.
        assertEquals("CAMERA permission required.", ShadowToast.getTextOfLatestToast());
        assertEquals(false, shadowOf(cameras).getTorchMode("0"));
        assertEquals(R.drawable.panel_flashlight, iconRes(panel, R.id.control_flashlight));
    }

    @Test
    public void flashlightOnADeviceWithoutCameraTogglesWithoutCrash() {
        // No camera is added here, so both presses run with no camera id available.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        SlideOutContent panel = open();
        panel.findViewById(R.id.control_flashlight).performClick();
        panel.findViewById(R.id.control_flashlight).performClick();
        assertEquals(R.drawable.panel_flashlight, iconRes(panel, R.id.control_flashlight));
    }

    @Test
    public void shortcutsStartTheirIntentsAndClosePanel() {
        // The calculator shortcut finds an installed app by package, so one is installed first.
        installApp("com.example.calculator");
        Object[][] shortcuts = {
                {R.id.control_stopwatch, AlarmClock.ACTION_SET_TIMER},
                {R.id.control_calculator, "com.example.calculator"},
                {R.id.control_camera, MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA},
                {R.id.control_calendar, "content://com.android.calendar/time/"},
                {R.id.control_settings, "android.settings.SETTINGS"},
                {R.id.control_navigation, "http://maps.google.com/maps"},
                {R.id.control_alarm, AlarmClock.ACTION_SET_ALARM},
                {R.id.settings_button, "component=com.belvonex.controlcenter/.MainActivity"}, // the settings text button
        };
        for (Object[] shortcut : shortcuts) {
            // The panel is opened again each round because every shortcut closes it.
            open().findViewById((Integer) shortcut[0]).performClick();
            idle();
            // toUri(0) flattens action, data and component into one string, so a single contains
            // check fits each kind of shortcut.
            String started = shadowOf(app).getNextStartedActivity().toUri(0);
            assertTrue(started, started.contains((String) shortcut[1]));
            assertClosed();
        }
    }

    @Test
    public void purchaseTurnsFreePanelIntoPremiumWhoseButtonsLaunchChosenApps() {
        installApp("com.example.notes");
        // Gives this app's own entry an icon, as installed apps have.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new ColorDrawable(Color.BLUE));
        SlideOutContent panel = open();
        // The free layout carries this tag; once premium is bought no view should have it.
        String freeTag = app.getString(R.string.tag_free);
        assertNotNull(panel.findViewWithTag(freeTag));
        assertNull(panel.findViewById(R.id.premiumButton1));

        BillingService.setOwnedForTest("premium");
        // Running PremiumActivity after ownership is set switches the already open panel to the
        // premium layout.
        Robolectric.buildActivity(PremiumActivity.class).setup();
        idle();
        assertNull(panel.findViewWithTag(freeTag));
        assertNull(panel.findViewById(R.id.nativeAdView));
        assertNotNull(panel.findViewById(R.id.premiumButton1));

        // the user keeps only the notes app among the shortcut apps and turns them on
        ViewGroup list = Robolectric.buildActivity(SelectAppsActivity.class).setup().get().findViewById(R.id.apps_recyclerView);
        // Presses the action button only on the row whose name is this app's label; afterwards
        // only the notes app is left to the first button, and the second stays invisible.
        String ownApp = app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString();
        // Only rows the list has laid out are visited.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.appName_text);
            // Rows without a name view are skipped.
            if (name != null && ownApp.contentEquals(name.getText()))
                list.getChildAt(i).findViewById(R.id.otherApps_actionButton).performClick();
        }
        AppPrefs.setShowPremiumApps(app, true);
        // The broadcast tells the panel to reload its premium app buttons.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("MainActivity.BROADCAST_ACTION_PREMIUM_APPS"));
        idle();

        assertEquals(View.INVISIBLE, panel.findViewById(R.id.premiumButton2).getVisibility());
        View button = panel.findViewById(R.id.premiumButton1);
        assertEquals(View.VISIBLE, button.getVisibility());
        // Earlier activities are dropped, so the next one read is the one the button starts.
        shadowOf(app).clearNextStartedActivities();
        button.performClick();
        idle();
        assertEquals("com.example.notes", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // A second null read proves the button started exactly one activity.
        assertNull("started once", shadowOf(app).getNextStartedActivity());
        assertClosed();

        // the chosen app is uninstalled while its button shows: a tap starts nothing
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("com.example.notes", "com.example.notes.Main"));
        // Both the activity and the package are removed, so no lookup can find the app any more.
        shadowOf(app.getPackageManager()).removePackage("com.example.notes");
        open().findViewById(R.id.premiumButton1).performClick();
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertClosed();
    }

    /** The user's choice in "Modify system settings". */
    private void writeSettings(int mode) {
        // Sets the write-settings app op for this app's own uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** An app with a launcher activity and an icon, as installed on a device. */
    private void installApp(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // MAIN with LAUNCHER and DEFAULT lets queries for launchable activities find this
        // activity.
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        } catch (Exception e) {
            // The checked exception from addIntentFilterForActivity is rethrown as an
            // AssertionError so the test fails at once.
            throw new AssertionError(e);
        }
        // Gives the installed app an icon for screens that show app icons.
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.BLUE));
    }
}
