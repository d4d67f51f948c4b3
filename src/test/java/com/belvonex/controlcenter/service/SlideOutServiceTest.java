/*
 * Tests that SlideOutService adds, places, updates and removes its two overlay windows: the
 * DragHandleView handle and the top NotificationDragView. Each test sets the overlay permission in
 * ShadowSettings before the service starts; without it, the service is expected to toast and stop.
 * Settings changes are made in AppPrefs and then announced through a local broadcast whose action
 * is "MainActivity.BROADCAST_ACTION_" plus a name, and the main looper is idled after each step so
 * posted work runs before the assertions.
 */
package com.belvonex.controlcenter.service;

import static com.belvonex.controlcenter.testing.Overlays.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.belvonex.controlcenter.testing.Overlays;
import com.belvonex.controlcenter.util.AppPrefs;
import com.inoty.control.center.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The overlay service and its two handles. */
@RunWith(RobolectricTestRunner.class)
public class SlideOutServiceTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs tasks already due without advancing the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Windows added through the WindowManager carry WindowManager.LayoutParams, so the cast
     * exposes their gravity, height and y.
     */
    private static WindowManager.LayoutParams params(View v) {
        return (WindowManager.LayoutParams) v.getLayoutParams();
    }

    private ServiceController<SlideOutService> startWithPermission() {
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<SlideOutService> service = Robolectric.buildService(SlideOutService.class).create().startCommand(0, 1);
        idle();
        return service;
    }

    private void send(String action) {
        // The local broadcast is delivered through the main looper, so idling here makes the
        // service react before the caller asserts.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("MainActivity.BROADCAST_ACTION_" + action));
        idle();
    }

    @Test
    public void bootStartsServiceWhichShowsHandlesUntilStopped() {
        ShadowSettings.setCanDrawOverlays(true);
        // The boot broadcast goes to the app's receiver, whose only visible effect checked here is
        // a started-service intent.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SlideOutService.class.getName(), started.getComponent().getClassName());

        // The service is built with the very intent the receiver started it with.
        ServiceController<SlideOutService> service = Robolectric.buildService(SlideOutService.class, started)
                .create().startCommand(0, 1);
        idle();
        DragHandleView handle = window(DragHandleView.class);
        assertNotNull(window(NotificationDragView.class));
        // bottom centre: the last handle-height pixels of the display
        android.graphics.Point display = new android.graphics.Point();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(display);
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, params(handle).gravity);
        // The handle is pinned to the bottom edge: with a display height of 1920 and a handle
        // height of 120, y is 1800.
        assertEquals(display.y - params(handle).height, params(handle).y);
        assertEquals(handle.getResources().getDimensionPixelSize(R.dimen.drag_handle_size_height), params(handle).height);

        // a repeat start reattaches the same windows
        service.startCommand(0, 2);
        idle();
        assertTrue(handle == window(DragHandleView.class));

        View thumb = handle.findViewById(R.id.viewThumb);
        AppPrefs.setThumbVisible(app, true);
        send("THUMB_VISIBILITY");
        assertEquals(View.VISIBLE, thumb.getVisibility());
        AppPrefs.setThumbVisible(app, false);
        send("THUMB_VISIBILITY");
        // Hiding the thumb makes it INVISIBLE, not GONE, so it keeps its space in the handle.
        assertEquals(View.INVISIBLE, thumb.getVisibility());

        // Destroying the service removes both windows.
        service.destroy();
        idle();
        assertNull(window(DragHandleView.class));
        assertNull(window(NotificationDragView.class));
    }

    @Test
    public void withoutOverlayPermissionToastsAndStops() {
        ShadowSettings.setCanDrawOverlays(false);
        SlideOutService service = Robolectric.buildService(SlideOutService.class).create().get();
        // onStartCommand is called directly so its return value can be checked.
        int result = service.onStartCommand(new Intent(app, SlideOutService.class), 0, 1);
        idle();
        assertEquals(Service.START_NOT_STICKY, result);
        assertEquals(app.getString(R.string.app_name) + ": No DRAW OVERLAY permission.", ShadowToast.getTextOfLatestToast());
        // The service stops itself after the toast, and neither window is added.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(window(DragHandleView.class));
        assertNull(window(NotificationDragView.class));
    }

    @Test
    public void panelsOpenWhenTheWallpaperCannotBeRead() {
        // no UserWallpaper shadow here: the system hands back no wallpaper drawable
        startWithPermission();
        NotificationDragView top = window(NotificationDragView.class);
        // A drag from near the top edge down to the bottom in eighths, the same pull-down gesture
        // used in the panel tests.
        Overlays.touch(top, MotionEvent.ACTION_DOWN, 100, 5, 0);
        for (int y = 5; y < top.getDisplayHeight(); y += top.getDisplayHeight() / 8)
            Overlays.touch(top, MotionEvent.ACTION_MOVE, 100, y, 30);
        Overlays.touch(top, MotionEvent.ACTION_UP, 100, top.getDisplayHeight() - 1, 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull("notification panel open", window(NotificationOverlayView.class));

        SlideOutContent panel = Overlays.openPanel();
        View card = panel.findViewById(R.id.music_background);
        int[] at = new int[2];
        card.getLocationInWindow(at);
        // The finger stays on the music card for a second before it lifts, and the music view is
        // expected to open.
        Overlays.touch(panel, MotionEvent.ACTION_DOWN, at[0] + 4, at[1] + 4, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Overlays.touch(panel, MotionEvent.ACTION_UP, at[0] + 4, at[1] + 4, 0);
        idle();
        assertNotNull("music view open", panel.findViewById(R.id.song_name_text));
    }

    @Test
    public void gravitySwitchMovesHandleToTopRight() {
        startWithPermission();
        AppPrefs.setGravityTop(app, true);
        send("THUMB_GRAVITY");
        DragHandleView handle = window(DragHandleView.class);
        // Top gravity moves the handle to the top end corner with a y of 0.
        assertEquals(Gravity.END | Gravity.TOP, params(handle).gravity);
        assertEquals(0, params(handle).y);
    }

    @Test
    public void notificationBarSwitchRemovesAndAddsTopHandle() {
        startWithPermission();
        // Turning the notification panel off removes only the top handle; the bottom handle stays.
        AppPrefs.setNotificationPanel(app, false);
        send("TOGGLE_NOTIFICATION_BAR");
        assertNull(window(NotificationDragView.class));
        assertNotNull(window(DragHandleView.class));

        AppPrefs.setNotificationPanel(app, true);
        send("TOGGLE_NOTIFICATION_BAR");
        assertNotNull(window(NotificationDragView.class));
    }
}
