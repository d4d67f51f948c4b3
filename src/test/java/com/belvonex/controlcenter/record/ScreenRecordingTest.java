/*
 * Robolectric tests that drive screen recording from end to end. Setup marks premium as owned,
 * runs PremiumActivity, grants overlay drawing and starts the slide-out service. Each test then
 * presses record in the opened panel and walks the PermissionRequestActivity through the storage
 * request and the capture dialog's result. It then checks the recorder, the virtual display, the
 * foreground notification, toasts and the media scan. The recorder shadow and the fake media
 * provider keep what the app did in static fields, so these outlive a test and are cleared in
 * reset, together with the projection holder's static instance and the default time zone.
 */
package com.belvonex.controlcenter.record;

import static com.belvonex.controlcenter.testing.Overlays.openPanel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.belvonex.controlcenter.PremiumActivity;
import com.belvonex.controlcenter.service.SlideOutService;
import com.belvonex.controlcenter.testing.UserWallpaper;
import com.inoty.control.center.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import billing.service.BillingService;

/**
 * Screen recording from the premium panel: the record button, the permission activity, the
 * recorder and the service's foreground notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UserWallpaper.class, ScreenRecordingTest.WatchedRecorder.class})
public class ScreenRecordingTest {

    /** Keeps the recorder the app made, and can fail stop() as MediaRecorder does with no data. */
    @Implements(MediaRecorder.class)
    public static class WatchedRecorder extends ShadowMediaRecorder {
        /**
         * The recorder shadow that last got an output path; tests read its state and settings from
         * it, and a null here proves no recorder was ever configured.
         */
        static WatchedRecorder last;
        /**
         * While true, stop() throws before the shadow records the stop, so the recorder's state
         * stays as it was.
         */
        static boolean failStop;

        @Implementation
        protected void setOutputFile(String path) {
            // Captured here because setOutputFile is the first call that exposes the app's
            // recorder to the test.
            last = this;
            super.setOutputFile(path);
        }

        @Implementation
        protected void stop() {
            if (failStop) throw new RuntimeException("stop failed");
            super.stop();
        }
    }

    /** The device's media provider: takes the scan calls. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates and the test share it; a blocking
         * queue lets a test wait for a scan that may arrive from another thread.
         */
        static final BlockingQueue<String> scanned = new LinkedBlockingQueue<>();

        @Override public Bundle call(String method, String arg, Bundle extras) {
            // Only scan_file calls are kept, with arg as the scanned path; tests compare it with
            // the recorder's output path.
            if ("scan_file".equals(method)) scanned.add(arg);
            return new Bundle();
        }

        /**
         * Returning true reports a successful start so the provider is registered; every other
         * operation does nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    // Read when the test instance is built, before any test changes it, so reset can put it back.
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private SlideOutService service;

    @Before
    public void openPremiumPanel() {
        app = RuntimeEnvironment.getApplication();
        // Registered under the authority "media", so the app's media scan calls arrive at
        // MediaStoreProvider.call.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Premium ownership is set and PremiumActivity run before the service starts, so the panel
        // it builds is the premium one that these tests press.
        BillingService.setOwnedForTest("premium");
        Robolectric.buildActivity(PremiumActivity.class).setup();
        idle();
        ShadowSettings.setCanDrawOverlays(true);
        // startCommand(0, 1) passes no flags and start id 1; the service is kept because its
        // foreground notification is checked later.
        service = Robolectric.buildService(SlideOutService.class).create().startCommand(0, 1).get();
        idle();
    }

    @After
    public void reset() throws Exception {
        BillingService.resetForTest();
        // Restores the zone saved at construction, since the first test sets a new default for the
        // whole JVM.
        TimeZone.setDefault(zone);
        WatchedRecorder.last = null;
        WatchedRecorder.failStop = false;
        MediaStoreProvider.scanned.clear();
        // The holder keeps the capture grant for the whole process.
        Field instance = MediaProjectionHolder.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null on a null target drops the grant so the next test must
        // ask for capture again.
        instance.set(null, null);
    }

    @Test
    public void recordButtonRecordsTheScreenUntilPressedAgain() throws Exception {
        // Local time 15:xx, so the name's hour tells a 24-hour clock from a 12-hour one.
        int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // Offset that makes the local hour 15: with UTC hour 9 it is floorMod(6, 24) = 6; with UTC
        // hour 20 it is floorMod(-5, 24) = 19.
        int offset = Math.floorMod(15 - utcHour, 24);
        // Offsets above 12 are shifted to the west, so 19 becomes -5 and the zone is "GMT-5"; %+d
        // always writes the sign, as in "GMT+6".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 12 ? offset - 24 : offset)));
        startRecording();

        WatchedRecorder recorder = WatchedRecorder.last;
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        String path = recorder.getOutputPath();
        File movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "ControlCenter");
        assertEquals(movies.getPath(), new File(path).getParent());
        // The hour may read 16 if the clock crosses the hour during the test; a 12-hour clock
        // would give 03 or 04 and fail.
        assertTrue(path, new File(path).getName().matches("Control Center \\d{4}-\\d\\d-\\d\\d 1[56]_\\d\\d_\\d\\d\\.mp4"));
        DisplayMetrics screen = new DisplayMetrics();
        app.getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(screen);
        // & ~1 clears the lowest bit, so an odd size is rounded down to even: 1081 becomes 1080
        // and 1080 stays 1080.
        assertEquals(screen.widthPixels & ~1, recorder.getVideoWidth());
        assertEquals(screen.heightPixels & ~1, recorder.getVideoHeight());
        // Default quality is high; with no camcorder profile here: 60 fps at 12 bits per pixel.
        assertEquals(60, recorder.getVideoFrameRate());
        // For example a 1080 x 1920 screen gives 1080 * 1920 * 12 = 24,883,200 bits per second.
        assertEquals(screen.widthPixels * screen.heightPixels * 12, recorder.getVideoEncodingBitRate());
        // The screen is mirrored through a virtual display of this name, which must exist only
        // while recording.
        assertTrue(hasDisplay("ControlCenterScreenshot"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Control Panel is recording", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));

        // A second press on the same button stops the recording.
        recordButton().performClick();
        idle();

        assertEquals(ShadowMediaRecorder.STATE_RELEASED, WatchedRecorder.last.getState());
        assertFalse(hasDisplay("ControlCenterScreenshot"));
        // Both checks are needed: the service leaves the foreground and its notification is
        // removed, not left behind.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertEquals("Video @ " + path, ShadowToast.getTextOfLatestToast());
        // The scan may come later, from another thread, so poll waits up to five seconds instead
        // of reading at once.
        assertEquals(path, MediaStoreProvider.scanned.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void deniedCaptureToastsAndRecordsNothing() {
        recordButton().performClick();
        Activity activity = permissionActivity();
        grantStorage(activity);

        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // RESULT_CANCELED with no data is what the capture dialog returns when the user declines.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        idle();

        assertEquals("Control Center: Recording denied.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(WatchedRecorder.last);
        // Null means the service never posted a foreground notification, so recording never
        // started.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void storageAllowedInSettingsAfterDontAskAgainStillRecords() {
        recordButton().performClick();
        Activity activity = permissionActivity();
        // The same permissions the activity asked for, passed back so the result matches its
        // request.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // denied with "don't ask again": no rationale, so the app offers its settings dialog
        activity.onRequestPermissionsResult(2143, asked, new int[]{PackageManager.PERMISSION_DENIED});
        // The positive button of the settings dialog leads to the app's settings screen, started
        // for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // 444 is the request code the activity uses for the settings screen.
        assertEquals(444, settings.requestCode);
        // Granted before the result arrives, so the activity finds storage allowed when the user
        // comes back from settings.
        shadowOf(app).grantPermissions(asked);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // After settings return with the grant, the activity goes on to the capture request as if
        // storage had been granted at once.
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, captureGrant());
        idle();
        assertNotNull("recording started", WatchedRecorder.last);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, WatchedRecorder.last.getState());
    }

    @Test
    public void failedStopFromTheNotificationToastsTheFailure() throws Exception {
        startRecording();
        String path = WatchedRecorder.last.getOutputPath();
        // The file is created so the test can see that a failed stop deletes it.
        new File(path).createNewFile();
        WatchedRecorder.failStop = true;

        // Tapping the notification sends its content intent, which stops the recording here.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        idle();

        assertEquals("Video recording failed", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(path).exists());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        // Nothing should be scanned; the short wait keeps the test quick while still catching a
        // late scan.
        assertNull(MediaStoreProvider.scanned.poll(200, TimeUnit.MILLISECONDS));
    }

    /** Presses record in the open panel and grants storage and capture as the user would. */
    private void startRecording() {
        recordButton().performClick();
        Activity activity = permissionActivity();
        grantStorage(activity);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // 1000 is the request code for the capture dialog.
        assertEquals(1000, capture.requestCode);
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, captureGrant());
        idle();
        // The activity finishes once it has handed the grant on.
        assertTrue(activity.isFinishing());
        assertNotNull(WatchedRecorder.last);
    }

    private Activity permissionActivity() {
        idle();
        // The record press starts PermissionRequestActivity from the application context, so the
        // shadow application holds its intent.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), started.getComponent().getClassName());
        // Built with the started intent so the activity sees the same extras the app sent.
        return Robolectric.buildActivity(PermissionRequestActivity.class, started).setup().get();
    }

    private void grantStorage(Activity activity) {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Joining the array makes the check fail if any other permission is asked along with
        // storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, String.join(",", asked));
        shadowOf(app).grantPermissions(asked);
        // 2143 is the request code the activity uses for storage, so the result reaches its
        // handler.
        activity.onRequestPermissionsResult(2143, asked, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** The result the system's capture dialog returns: the projection's binder in the extras. */
    private static Intent captureGrant() {
        // The proxy answers asBinder with this binder, so the interface and the binder point at
        // each other.
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) return binder;
                    Class<?> type = method.getReturnType();
                    // Methods returning primitives must get a value: a null from the handler would
                    // throw when unboxed, so they return false or zero.
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    if (type == long.class) return 0L;
                    return null;
                });
        // attachInterface makes queryLocalInterface return the proxy, so converting the binder
        // back to IMediaProjection in-process yields the proxy.
        binder.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        // The key under which the media projection binder is carried in the result extras.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    /** Drags the handle up to open the panel and returns its record button. */
    private View recordButton() {
        // In the panel the record button is the view with id control_settings.
        return openPanel().findViewById(R.id.control_settings);
    }

    private boolean hasDisplay(String name) {
        // Looks through every display the DisplayManager reports, matching by name.
        for (Display display : ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()) {
            if (name.equals(display.getName())) return true;
        }
        return false;
    }

    private static void idle() {
        // Runs only the main-looper tasks already due, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
