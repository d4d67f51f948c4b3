/*
 * Robolectric tests for TutorialActivity's onboarding pages. Each test fixes which permissions are
 * already held, builds the activity and then reads the page it shows. The helpers play the user
 * and the system: page() reads the step label and title, and tap() presses the page's one button
 * and picks up any settings screen it launched. backFrom() and answerCameraDialog() report the
 * outcome and then advance the main looper. A test must change the permission state before it
 * reports back, because the page moves on only when the permission is held by then.
 */
package com.belvonex.controlcenter.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.widget.TextView;

import com.belvonex.controlcenter.MainActivity;
import com.belvonex.controlcenter.mediaController.MusicNotificationService;
import com.belvonex.controlcenter.util.AppPrefs;
import com.inoty.control.center.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/** Onboarding: one page per missing permission between the welcome and finish pages. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TutorialActivity activity;

    /**
     * Joins the step label and the title, for example "Step 2 / Draw Overlay". Titles are compared
     * exactly, so "Flashlight " keeps its trailing space.
     */
    private String page() {
        return ((TextView) activity.findViewById(R.id.stepNumber)).getText() + " / "
                + ((TextView) activity.findViewById(R.id.title)).getText();
    }

    /** Taps the page's button; returns the settings screen it opened for a result, if any. */
    private ShadowActivity.IntentForResult tap() {
        activity.findViewById(R.id.button).performClick();
        // Takes the next intent the activity started for a result. On pages that start none, such
        // as the welcome page, callers ignore the return value.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The user backs out of the settings screen, as the system reports it. */
    private void backFrom(ShadowActivity.IntentForResult settings) {
        // The result carries no data, so the activity can learn of a grant only by checking the
        // permission again.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Runs main-thread work posted up to 300 ms ahead, so a page change queued after the
        // result has happened before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void answerCameraDialog(boolean grant) {
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric only records the permission request and shows no dialog, so the result is
        // delivered by hand. The grant above makes the held permission match the result array.
        activity.onRequestPermissionsResult(TutorialStep.CAMERA_PERMISSION, new String[]{Manifest.permission.CAMERA},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void setWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** A new install: "modify system settings" is left at the system default, i.e. not allowed. */
    @Before
    public void newInstall() {
        setWriteSettings(AppOpsManager.MODE_DEFAULT);
    }

    private void grantNotificationAccess() {
        // Putting the app's listener service, as a flattened component name, into this secure
        // setting is how the test grants notification access.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, MusicNotificationService.class).flattenToString());
    }

    private void assertOpensMainActivity() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newUserWalksThroughEveryPermissionToMainActivity() {
        // Nothing is granted, so there are six pages: welcome, four permission pages and the
        // closing page.
        activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        assertEquals("Step 1 / Welcome", page());
        tap();
        assertEquals("Step 2 / Draw Overlay", page());
        ShadowActivity.IntentForResult settings = tap();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        // Granted before backing out, like a user who turns the switch on in settings.
        ShadowSettings.setCanDrawOverlays(true);
        backFrom(settings);
        assertEquals("Step 3 / Modify Settings", page());
        settings = tap();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        backFrom(settings);
        assertEquals("Step 4 / Access Notifications", page());
        settings = tap();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.intent.getAction());
        grantNotificationAccess();
        backFrom(settings);
        assertEquals("Step 5 / Flashlight ", page());
        tap();
        answerCameraDialog(true);
        assertEquals("Step 6 / Congratulations", page());
        tap();
        // The last tap records setup as done before MainActivity opens.
        assertTrue(AppPrefs.isConfigured(app));
        assertOpensMainActivity();
    }

    @Test
    public void refusedPermissionStaysOnItsPage() {
        // Overlay and write-settings are held from the start, so their pages are left out and the
        // notification page becomes step 2.
        ShadowSettings.setCanDrawOverlays(true);
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        tap();
        assertEquals("Step 2 / Access Notifications", page());
        backFrom(tap());
        assertEquals("Step 2 / Access Notifications", page());
        grantNotificationAccess();
        backFrom(tap());
        assertEquals("Step 3 / Flashlight ", page());
        tap();
        // A denied camera request keeps the flashlight page, just as backing out without a grant
        // kept the notification page.
        answerCameraDialog(false);
        assertEquals("Step 3 / Flashlight ", page());
    }

    @Test
    public void everyPermissionHeldOpensMainActivityAtOnce() {
        ShadowSettings.setCanDrawOverlays(true);
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        grantNotificationAccess();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With no page to show, setup alone must open MainActivity.
        activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        assertOpensMainActivity();
    }

    @Test
    public void recreatedActivityKeepsItsPages() {
        ActivityController<TutorialActivity> first = Robolectric.buildActivity(TutorialActivity.class).setup();
        Bundle state = new Bundle();
        first.saveInstanceState(state);
        // Granted meanwhile: a rebuilt list would drop the overlay page.
        ShadowSettings.setCanDrawOverlays(true);
        // Writing the saved state to a Parcel and reading it back, as the system does across
        // process death, checks that the page list survives serialization and not just an
        // in-memory Bundle.
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();

        activity = Robolectric.buildActivity(TutorialActivity.class).setup(restored).get();
        tap();
        // Still step 2 and still opening overlay settings, although the permission is now held.
        assertEquals("Step 2 / Draw Overlay", page());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, tap().intent.getAction());
    }
}
