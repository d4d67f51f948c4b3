/*
 * Drives the notification panel end to end under Robolectric, with the test playing both the
 * system and the user. Setup grants overlay permission, installs three labelled packages and
 * starts SlideOutService so its handle windows exist. On the system side, post and deliverRemovals
 * feed a MusicNotificationService instance as the platform would, and they keep the posted list in
 * step with the shadow's active notifications. On the user side, pullDown, reveal, swipe and tap
 * send synthetic touch streams to overlay windows found through window(), and the assertions read
 * the panel's recycler children by their title text. startListenerService must run before post,
 * active or deliverRemovals, because all three use the listener field.
 */
package com.belvonex.controlcenter.service;

import static com.belvonex.controlcenter.testing.Overlays.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvonex.controlcenter.mediaController.MusicNotificationService;
import com.belvonex.controlcenter.testing.UserWallpaper;
import com.inoty.control.center.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The notification panel: the top handle pulled down with a finger shows the clock and the
 * notifications the listener service reports, kept live as the system posts and removes them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UserWallpaper.class)
public class NotificationPanelTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null until startListenerService runs; the error-row test depends on it never being
     * started.
     */
    private MusicNotificationService listener;
    /** What the system has told the listener is posted, to deliver removals as it would. */
    private final List<StatusBarNotification> posted = new ArrayList<>();
    /**
     * Post time handed to the last posted notification. post keeps each one strictly above the
     * previous, so two posts inside the same millisecond still get distinct increasing times: with
     * the clock at 1000, they get 1000 and then 1001.
     */
    private long lastPostTime;

    @Before
    public void startOverlayService() {
        // Must be set before the service starts; SlideOutServiceTest shows that without it the
        // service toasts, stops and adds no windows.
        ShadowSettings.setCanDrawOverlays(true);
        // Installed labels let rows show an app name such as "Mail". The "android" package used
        // for system notifications is not installed here.
        install("com.example.mail", "Mail");
        install("com.example.chat", "Chat");
        install("com.example.calendar", "Calendar");
        // Flags 0 and start id 1. The service's windows, including the top NotificationDragView
        // handle, are what pullDown later touches.
        Robolectric.buildService(SlideOutService.class).create().startCommand(0, 1);
        // A zero-length idleFor advances no time, and the following idle() runs the tasks the
        // start posted.
        idle(0);
    }

    @Test
    public void pulledPanelShowsLiveNotificationsThatAFingerOpensAndClears() {
        startListenerService();
        StatusBarNotification mail = post("com.example.mail", 1, "Anna", "Lunch today?", false);
        StatusBarNotification chat = post("com.example.chat", 2, "Ben", "On my way", true);
        // Posted from the "android" package: it never appears as a row but stays active, which the
        // final clear-all check relies on.
        StatusBarNotification system = post("android", 3, "USB debugging connected", "Tap to turn off", false);

        View panel = pullDown();
        TextView hours = panel.findViewById(R.id.txtVHClockHours);
        assertTrue(hours.getText().length() > 0);
        // The system notification is absent, and Anna precedes Ben in posting order.
        assertEquals(List.of("Anna", "Ben"), titles(panel));
        View mailRow = row(panel, "Anna");
        assertEquals("Lunch today?", text(mailRow, R.id.txtVHNotificationMessage));
        assertEquals("Mail", text(mailRow, R.id.txtVHNotificationAppName));
        // post stamps each notification with the current time, so the row reads as just posted.
        assertEquals("Just now", text(mailRow, R.id.txtVHNotificationTime));

        post("com.example.calendar", 4, "Dentist", "At 3 pm", false);
        idle(100);
        // The notification that arrived while the panel was open is expected ahead of the two
        // listed before it.
        assertEquals(List.of("Dentist", "Anna", "Ben"), titles(panel));

        // Left swipe reveals the buttons; clear cancels the notification, the system removes it.
        swipe(panel, reveal(panel, "Anna"), -200);
        tap(panel, row(panel, "Anna").findViewById(R.id.btnVHSwipeClose));
        // The tap only cancels through the listener; the shadow does not call
        // onNotificationRemoved, so the row stays until deliverRemovals below.
        assertFalse(active().contains(mail.getKey()));
        deliverRemovals();
        assertEquals(List.of("Dentist", "Ben"), titles(panel));

        // Right swipe opens: the content intent runs, the auto-cancel notification goes, the
        // panel slides up.
        swipe(panel, reveal(panel, "Ben"), 250);
        // The content intent built in post carries the action package name plus ".OPEN", so this
        // proves the chat row's own intent was sent.
        assertEquals("com.example.chat.OPEN", shadowOf(app).getNextStartedActivity().getAction());
        // Chat was posted with autoCancel true, so opening it also cancels it.
        assertFalse(active().contains(chat.getKey()));
        deliverRemovals();
        // The panel window is detached once its slide-up has run during swipe's 2000 ms idle.
        assertFalse(panel.isAttachedToWindow());

        // Pulling again attaches a new panel view, so the reference is refreshed before reading
        // titles.
        panel = pullDown();
        assertEquals(List.of("Dentist"), titles(panel));
        tap(panel, panel.findViewById(R.id.txtVHClockClearNoti));
        // Clear-all leaves only the unlisted system notification active.
        assertEquals(List.of(system.getKey()), active());
    }

    @Test
    public void notificationsOfTheAndroidPackageArePostedButNotListed() {
        startListenerService();
        View panel = pullDown();
        post("android", 1, "Charging", "Slowly", false);
        post("com.example.mail", 2, "Anna", "Lunch today?", false);
        // The panel is already open when these two arrive; 100 ms of looper time lets its update
        // run before the titles are read.
        idle(100);
        assertEquals(List.of("Anna"), titles(panel));
    }

    @Test
    public void repostedNotificationShowsChangedExtrasAndDropsRemovedOnes() {
        startListenerService();
        post("com.example.mail", 1, "Anna", "Lunch today?", false);
        View panel = pullDown();
        // Same package and id give the same key, so post replaces the entry in posted and the
        // listener sees a repost. A null text strips EXTRA_TEXT from the extras.
        post("com.example.mail", 1, "Anna (2 messages)", null, false);
        idle(100);
        View mailRow = row(panel, "Anna (2 messages)");
        // The message view is hidden rather than left showing the old "Lunch today?".
        assertEquals(View.GONE, mailRow.findViewById(R.id.txtVHNotificationMessage).getVisibility());
        assertEquals("Mail", text(mailRow, R.id.txtVHNotificationAppName));
    }

    @Test
    public void withoutTheListenerServiceRunningTheErrorRowShows() {
        // No listener was started, so no binding is registered for the direct-bind intent and the
        // ActivityManager reports no running listener.
        View panel = pullDown();
        assertEquals("Error connecting to the notification service",
                text(panel, R.id.txtVHNotificationErrorMessage));
    }

    // ---- the system side: a running listener service and posted notifications

    private void startListenerService() {
        // A created but unbound instance; its onBind result is what the binding below hands out.
        listener = Robolectric.buildService(MusicNotificationService.class).create().get();
        ComponentName name = new ComponentName(app, MusicNotificationService.class);
        // The ActivityManager's running-services list is made to contain only the listener, as a
        // device reports it while it runs.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = name;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        // A bindService call for exactly this intent (component plus action) is answered with the
        // listener's own binder, so a connection reaches this instance.
        Intent bind = new Intent(app, MusicNotificationService.class)
                .setAction("NotificationService.DIRECT_BIND");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, listener.onBind(bind));
    }

    private void install(String packageName, String label) {
        // nonLocalizedLabel is the plain label returned for the package, such as "Mail" for
        // com.example.mail.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private StatusBarNotification post(String packageName, int id, String title, String text,
                                       boolean autoCancel) {
        // Each content intent uses the notification id as its request code and a package-specific
        // action, so the pending intents stay distinct.
        Notification notification = new Notification.Builder(app, "default")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(autoCancel)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(PendingIntent.getActivity(app, id,
                        new Intent(packageName + ".OPEN"), PendingIntent.FLAG_IMMUTABLE))
                .build();
        // Ensures the extras hold no EXTRA_TEXT key at all when the text is null.
        if (text == null) notification.extras.remove(Notification.EXTRA_TEXT);
        lastPostTime = Math.max(System.currentTimeMillis(), lastPostTime + 1);
        // The key is built from package, id, null tag and user, so a repost with the same package
        // and id collides with the earlier entry on purpose.
        StatusBarNotification sbn = new StatusBarNotification(packageName, packageName, id, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, lastPostTime);
        // Iterates over a copy because matching entries are removed from posted inside the loop.
        for (StatusBarNotification old : new ArrayList<>(posted)) {
            if (old.getKey().equals(sbn.getKey())) posted.remove(old);
        }
        posted.add(sbn);
        // Add to the shadow's active list first so getActiveNotifications already includes it when
        // the post callback runs.
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        return sbn;
    }

    private List<String> active() {
        List<String> keys = new ArrayList<>();
        // Reads the shadow-backed active list, which cancel and clear-all calls on the listener
        // shrink.
        for (StatusBarNotification sbn : listener.getActiveNotifications()) keys.add(sbn.getKey());
        return keys;
    }

    private void deliverRemovals() {
        // For each notification the system posted that is no longer active, the removal callback
        // is sent once and the entry is dropped, mirroring the system. Iterating over a copy
        // allows removal mid-loop.
        for (StatusBarNotification sbn : new ArrayList<>(posted)) {
            if (!active().contains(sbn.getKey())) {
                posted.remove(sbn);
                listener.onNotificationRemoved(sbn);
            }
        }
        // Gives the panel 100 ms to apply the removals before the next assertion.
        idle(100);
    }

    // ---- the user side: windows, finger and what shows

    private View pullDown() {
        // The finger goes down near the top edge and moves in steps of an eighth of the display
        // height. For a height of 800, moves land at 5, 105 and so on up to 705, and the finger
        // lifts at 799.
        NotificationDragView handle = window(NotificationDragView.class);
        int bottom = handle.getDisplayHeight();
        touch(handle, MotionEvent.ACTION_DOWN, 100, 5);
        for (int y = 5; y < bottom; y += bottom / 8) touch(handle, MotionEvent.ACTION_MOVE, 100, y);
        touch(handle, MotionEvent.ACTION_UP, 100, bottom - 1);
        // Two seconds let the open animation finish before the panel window is looked up.
        idle(2000);
        View panel = window(NotificationOverlayView.class);
        assertNotNull("the panel shows", panel);
        return panel;
    }

    /** Drags the list up with a finger until the row is in view, as one reads further down. */
    private View reveal(View window, String title) {
        View row = row(window, title);
        // dy is how far the row's centre sits below the window's centre; a row at or above the
        // centre needs no drag.
        float dy = centre(window, row)[1] - window.getHeight() / 2f;
        if (dy > 0) {
            float x = window.getWidth() / 2f, y = window.getHeight() * 3 / 4f;
            touch(window, MotionEvent.ACTION_DOWN, x, y);
            // Five moves cover dy from three quarters of the height. For a height of 1000 and a
            // row centre at 800, dy is 300 and the finger runs from 750 up to 450.
            for (int i = 1; i <= 5; i++) touch(window, MotionEvent.ACTION_MOVE, x, y - dy * i / 5);
            touch(window, MotionEvent.ACTION_UP, x, y - dy);
            idle(100);
        }
        return row;
    }

    private void swipe(View window, View row, int dx) {
        float[] at = centre(window, row);
        touch(window, MotionEvent.ACTION_DOWN, at[0], at[1]);
        // A horizontal drag from the row's centre in fifths of dx; a negative dx swipes left.
        for (int i = 1; i <= 5; i++) touch(window, MotionEvent.ACTION_MOVE, at[0] + dx * i / 5f, at[1]);
        touch(window, MotionEvent.ACTION_UP, at[0] + dx, at[1]);
        // Two seconds cover the swipe's settle animation and any slide-up it triggers.
        idle(2000);
    }

    private void tap(View window, View target) {
        float[] at = centre(window, target);
        // Down and up at the same point with one 30 ms frame between them, so the movement reads
        // as a tap, not a drag.
        touch(window, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(window, MotionEvent.ACTION_UP, at[0], at[1]);
        idle(100);
    }

    private static float[] centre(View window, View view) {
        int[] viewAt = new int[2], windowAt = new int[2];
        view.getLocationInWindow(viewAt);
        window.getLocationInWindow(windowAt);
        // The view's centre in the window's own coordinates, because touches are dispatched to the
        // window view. A view at (40,300) sized 100x50 in a window at (0,24) gives (90,301).
        return new float[]{viewAt[0] - windowAt[0] + view.getWidth() / 2f,
                viewAt[1] - windowAt[1] + view.getHeight() / 2f};
    }

    /** One touch event, then 30 ms of the main loop (frames, layout) as a finger moves. */
    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are equal, so each event looks like the start of its own
        // gesture to code that reads the down time.
        long time = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled only after dispatch has returned.
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
    }

    private static void idle(long millis) {
        // idleFor advances the clock and runs tasks that fall due; the idle() after it runs
        // whatever those tasks posted for now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> titles(View panel) {
        ViewGroup list = panel.findViewById(R.id.notificationRecycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.txtVHNotificationTitle);
            // Only children that are currently attached are read, and children without a title
            // view are skipped.
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    private static View row(View panel, String title) {
        ViewGroup list = panel.findViewById(R.id.notificationRecycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The first child whose title matches exactly; the error names the titles present to
            // help diagnose a mismatch.
            if (title.equals(text(list.getChildAt(i), R.id.txtVHNotificationTitle))) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title + " in " + titles(panel));
    }

    private static String text(View view, int id) {
        TextView text = view.findViewById(id);
        // Null when the view has no child with that id.
        return text == null ? null : text.getText().toString();
    }
}
