/*
 * Checks the ad placements for a free user and that premium removes them: the panel's native ad
 * card, the notification list's ad row, MainActivity's interstitial dialog and SettingsActivity's
 * banner container. setUp grants the overlay permission and starts SlideOutService so that its
 * overlay windows exist; the tests reach those windows through Overlays.window and drive them with
 * generated touch and key events, each followed by idle, which advances the main looper three
 * seconds. tearDown destroys the service and resets BillingService, so neither a running service
 * nor an owned item carries over.
 */
package com.belvonex.controlcenter.ads;

import static com.belvonex.controlcenter.testing.Overlays.window;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.belvonex.controlcenter.MainActivity;
import com.belvonex.controlcenter.PremiumActivity;
import com.belvonex.controlcenter.SettingsActivity;
import com.belvonex.controlcenter.mediaController.MusicNotificationService;
import com.belvonex.controlcenter.service.NotificationDragView;
import com.belvonex.controlcenter.service.NotificationOverlayView;
import com.belvonex.controlcenter.service.SlideOutContent;
import com.belvonex.controlcenter.service.SlideOutService;
import com.belvonex.controlcenter.testing.Overlays;
import com.belvonex.controlcenter.testing.UserWallpaper;
import com.inoty.control.center.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.Collections;

import billing.service.BillingService;

/**
 * Ads through the stand-ins: the panel's native ad card, the notification list's ad row,
 * MainActivity's interstitial and SettingsActivity's banner, with the overlay service running.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UserWallpaper.class)
public class AdsTest {
    private Application app;
    private WindowManager windowManager;
    /**
     * Kept so tearDown can destroy the service started in setUp before the next test builds its
     * own.
     */
    private ServiceController<SlideOutService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        ShadowSettings.setCanDrawOverlays(true);
        service = Robolectric.buildService(SlideOutService.class).create().startCommand(0, 1);
        idle();
    }

    @After
    public void tearDown() {
        service.destroy();
        idle();
        BillingService.resetForTest();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * getRealSize counts the whole display, system bars included, so the drags below can reach its
     * very bottom edge.
     */
    private int displayHeight() {
        Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);
        return size.y;
    }

    /** Drags a handle from one raw y to another as a finger would, then lets it settle. */
    private static void drag(View handle, int fromY, int toY) {
        // Every event shares the down time t, and event times step 20 ms apart, so the gesture
        // lasts 120 ms like a real swipe.
        long t = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        // Five moves cover equal fifths of the distance in integer steps: from 0 to 1000 they land
        // at 200, 400, 600, 800 and 1000, and the up repeats the final point.
        for (int i = 1; i <= 5; i++)
            handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 10, fromY + (toY - fromY) * i / 5, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 10, toY, 0));
        idle();
    }

    /** Opens the panel and waits past the second after which its ad card loads. */
    private SlideOutContent openPanel() {
        SlideOutContent panel = Overlays.openPanel();
        idle();
        return panel;
    }

    private static void pressBack(View content) {
        // A key down then a key up for back, dispatched to the content view as the system would
        // send them; the tests use it to close the panel.
        content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static TextView text(View root, int id) {
        return (TextView) root.findViewById(id);
    }

    private static boolean shows(View view) {
        // isShown is true only if this view and every ancestor are visible and attached, so a card
        // inside a gone container counts as not shown; null, from an id that was never added,
        // counts as not shown too.
        return view != null && view.isShown();
    }

    /** Opens and closes the panel count times; returns the content of the last opening, left open. */
    private SlideOutContent openPanelTimes(int count) {
        // With count 3 this gives two open-and-close cycles and leaves the third opening in place.
        for (int i = 1; i < count; i++) pressBack(openPanel());
        return openPanel();
    }

    private NotificationOverlayView openNotifications() {
        // Drags the handle from near the top edge down to the full display height, which pulls the
        // notification list open.
        drag(window(NotificationDragView.class), 5, displayHeight());
        return window(NotificationOverlayView.class);
    }

    private void closeNotifications() {
        // The reverse drag, from just above the bottom to the top, closes the list again.
        drag(window(NotificationDragView.class), displayHeight() - 5, 0);
    }

    private static void buyPremium() {
        // With the item already owned, setting up PremiumActivity grants premium on open, as
        // PremiumActivityTest shows, so no click is needed here.
        BillingService.setOwnedForTest("premium");
        Robolectric.buildActivity(PremiumActivity.class).setup();
        idle();
    }

    @Test
    public void freeUserSeesEveryAdUntilPremiumIsBought() {
        // The third opening is the one on which the ads count rule shows the card.
        SlideOutContent panel = openPanelTimes(3);
        View card = panel.findViewById(R.id.nativeAdView);
        assertTrue(shows(card));
        assertEquals("Test ad", text(card, R.id.native_ad_title).getText().toString());
        assertEquals("Install", text(card, R.id.native_ad_call_to_action).getText().toString());
        // Closing the card hides not only the card but its parent and both of the panel's ad
        // spaces, so no empty gap is left.
        card.findViewById(R.id.closeButton).performClick();
        idle();
        assertEquals(View.GONE, card.getVisibility());
        assertEquals(View.GONE, ((View) card.getParent()).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.place_ad).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.spaceContentAd).getVisibility());
        pressBack(panel);

        View adRow = openNotifications().findViewById(R.id.native_ad_root);
        assertTrue(shows(adRow));
        assertEquals("Test ad", text(adRow, R.id.native_ad_title).getText().toString());
        closeNotifications();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The interstitial is a dialog, and pausing MainActivity dismisses it.
        Dialog interstitial = ShadowDialog.getLatestDialog();
        assertTrue(interstitial.isShowing());
        main.pause();
        assertFalse(interstitial.isShowing());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        // Exactly one child means a single banner view was placed in the settings container.
        assertEquals(1, ((ViewGroup) settings.findViewById(R.id.testamazon)).getChildCount());

        buyPremium();
        // Forgets earlier dialogs, so a null latest dialog after a new MainActivity proves that no
        // interstitial opened once premium was bought.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(openNotifications().findViewById(R.id.native_ad_root));
        closeNotifications();
        // Three openings include the third, on which a free user would get the card.
        for (int i = 0; i < 3; i++) {
            panel = openPanel();
            assertNull(panel.findViewById(R.id.nativeAdView));
            pressBack(panel);
        }
    }

    @Test
    public void adsCountRuleShowsTheCardOnEveryThirdOpeningAndAClickSlidesThePanelAway() {
        // Over five openings the card shows only on the third, and the sixth opening below shows
        // it again, so the rule repeats every third opening.
        for (int opening = 1; opening <= 5; opening++) {
            SlideOutContent panel = openPanel();
            assertEquals("opening " + opening, opening == 3, shows(panel.findViewById(R.id.nativeAdView)));
            pressBack(panel);
        }
        SlideOutContent panel = openPanel();
        View card = panel.findViewById(R.id.nativeAdView);
        assertTrue(shows(card));
        // Clicking the card's call to action removes the panel's window, so window finds no
        // SlideOutContent.
        card.findViewById(R.id.native_ad_call_to_action).performClick();
        idle();
        assertNull(window(SlideOutContent.class));
    }

    @Test
    public void buyingPremiumRemovesTheAdRowAndNewNotificationsStillGoOnTop() {
        // Makes a bind to the listener's component return this listener's binder, and makes the
        // activity manager report it as running, so the notification list finds the listener
        // already connected.
        MusicNotificationService listener = Robolectric.buildService(MusicNotificationService.class).create().get();
        ComponentName name = new ComponentName(app, MusicNotificationService.class);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a device
        shadowOf(app).setComponentNameAndServiceForBindService(name, listener.onBind(new Intent("NotificationService.DIRECT_BIND")));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = name;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // Only added to the listener's active set, without onNotificationPosted, so the list has
        // to find it there when it opens.
        post(listener, 1, "Older");

        NotificationOverlayView list = openNotifications();
        assertTrue(shows(list.findViewById(R.id.native_ad_root)));
        buyPremium();
        // buyPremium idles, and the ad row disappears from the list that is already open, without
        // reopening it.
        assertFalse(shows(list.findViewById(R.id.native_ad_root)));

        listener.onNotificationPosted(post(listener, 2, "Newer"));
        idle();
        ViewGroup rows = list.findViewById(R.id.notificationRecycler);
        // Three children, with Newer at index 1 above Older at index 2: the later notification is
        // still placed above the earlier one after the ad row has gone.
        assertEquals(3, rows.getChildCount());
        assertTrue(hasText(rows.getChildAt(1), "Newer"));
        assertTrue(hasText(rows.getChildAt(2), "Older"));
    }

    /**
     * Adds the notification to the shadow's active set under id, then returns the
     * StatusBarNotification whose key matches, or null if none does.
     */
    private StatusBarNotification post(MusicNotificationService listener, int id, String title) {
        Notification notification = new Notification.Builder(app, "chat").setSmallIcon(R.drawable.ic_recording_icon)
                .setContentTitle(title).build();
        String key = shadowOf(listener).addActiveNotification(app.getPackageName(), id, notification);
        for (StatusBarNotification sbn : listener.getActiveNotifications())
            if (sbn.getKey().equals(key)) return sbn;
        return null;
    }

    private static boolean hasText(View view, String text) {
        // A depth-first search for a TextView whose whole text equals the given string.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}
