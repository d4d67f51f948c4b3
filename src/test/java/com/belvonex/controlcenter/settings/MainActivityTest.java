/*
 * Opens MainActivity through Robolectric controllers while the test plays the system for
 * SlideOutService. open and click both call playSystem, which drains the started- and
 * stopped-service intents from the shadow application, runs or destroys a single
 * ServiceController, and sets the ActivityManager's running list so
 * SlideOutService.isServiceRunning reflects it. A local receiver records the suffix of each
 * settings broadcast in the broadcasts list, so tests can assert which actions a click sends and
 * in what order. Premium ownership comes from BillingService test hooks, and feature rows come
 * from a properties file whose path is set in the remoteconfig.file system property. tearDown
 * resets all of this.
 */
package com.belvonex.controlcenter.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.belvonex.controlcenter.MainActivity;
import com.belvonex.controlcenter.PremiumActivity;
import com.belvonex.controlcenter.otherapps.SelectAppsActivity;
import com.belvonex.controlcenter.service.SlideOutService;
import com.belvonex.controlcenter.util.AppPrefs;
import com.inoty.control.center.R;
import com.rm.rmswitch.RMSwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import billing.service.BillingService;

/**
 * The settings home, MainActivity, opened as a user opens it. The test plays the system's part for
 * the panel service: what the screen starts or stops is run or destroyed, and the ActivityManager
 * reports it running meanwhile, as a device does.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Only these suffixes are registered, so a broadcast with any other action is not recorded.
     */
    private static final String[] ACTIONS = {"THUMB_VISIBILITY", "THUMB_GRAVITY", "PREMIUM_APPS",
            "TOGGLE_NOTIFICATION_BAR", "REQUESTING_PERMISSION", "REQUESTING_PERMISSION_END"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ServiceController<SlideOutService> service;
    /**
     * Grows across every playSystem call in a test, giving each start command a new id.
     */
    private int startId;
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the suffix: the action "MainActivity.BROADCAST_ACTION_THUMB_GRAVITY" is
            // recorded as "THUMB_GRAVITY".
            broadcasts.add(intent.getAction().replace("MainActivity.BROADCAST_ACTION_", ""));
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Overlay permission lets the service started by the screen add its windows instead of
        // stopping itself.
        ShadowSettings.setCanDrawOverlays(true);
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) filter.addAction("MainActivity.BROADCAST_ACTION_" + action);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Ensures no service started in one test outlives it.
        if (service != null) service.destroy();
        // Clears the property so the next test opens the screen with no config file.
        System.clearProperty("remoteconfig.file");
        BillingService.resetForTest();
    }

    @Test
    public void newUserSeesStoredStatesAndEachSwitchStoresAndBroadcasts() {
        MainActivity main = open().get();

        // Opening the screen started the service, and playSystem reported it as running.
        assertTrue(SlideOutService.isServiceRunning(main));
        for (int row : new int[]{R.id.buy_premium, R.id.a_main_position, R.id.premium_select_apps,
                R.id.screen_recording, R.id.ratebutton})
            assertEquals(View.VISIBLE, main.findViewById(row).getVisibility());
        // With no remote config and no premium purchase, the blur-background row and the features
        // menu stay hidden.
        assertEquals(View.GONE, main.findViewById(R.id.layMainActivityBlurBackgroundRow).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.settings_features_menu).getVisibility());
        assertTrue(switchOf(main, R.id.a_main_enable_switch).isChecked());
        assertTrue(switchOf(main, R.id.a_main_thumb_switch).isChecked());
        assertTrue(switchOf(main, R.id.a_main_vibration_switch).isChecked());
        assertFalse(switchOf(main, R.id.a_main_gravity_top).isChecked());
        assertFalse(switchOf(main, R.id.a_main_disable_notifications).isChecked());
        assertFalse(switchOf(main, R.id.show_premium_apps_switch).isChecked());

        // Each switch flips its own pref. The vibration switch sends no broadcast, so exactly
        // three actions are recorded, in click order.
        click(main, R.id.a_main_thumb_switch);
        assertFalse(AppPrefs.isThumbVisible(main));
        click(main, R.id.a_main_vibration_switch);
        assertFalse(AppPrefs.isVibration(main));
        click(main, R.id.a_main_gravity_top);
        assertTrue(AppPrefs.isGravityTop(main));
        click(main, R.id.a_main_disable_notifications);
        assertFalse(AppPrefs.isNotificationPanel(main));
        assertEquals(List.of("THUMB_VISIBILITY", "THUMB_GRAVITY", "TOGGLE_NOTIFICATION_BAR"), broadcasts);

        // Turning the enable switch off asks for a stop; playSystem destroys the service and
        // reports an empty running list.
        click(main, R.id.a_main_enable_switch);
        assertFalse(SlideOutService.isServiceRunning(main));
        assertFalse(switchOf(main, R.id.a_main_enable_switch).isChecked());
        click(main, R.id.a_main_enable_switch);
        assertTrue(SlideOutService.isServiceRunning(main));
        assertTrue(switchOf(main, R.id.a_main_enable_switch).isChecked());

        click(main, R.id.a_main_position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"Bottom", "Top right corner"}, shadowOf(dialog).getItems());
        // Item 1 is checked because the gravity switch above set top gravity.
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        // Choosing "Bottom" clears top gravity, dismisses the dialog and sends THUMB_GRAVITY
        // again.
        shadowOf(dialog).clickOnItem(0);
        idle();
        assertFalse(AppPrefs.isGravityTop(main));
        assertFalse(dialog.isShowing());
        assertEquals("THUMB_GRAVITY", broadcasts.get(broadcasts.size() - 1));

        click(main, R.id.ratebutton);
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The store link is built from the app's own package name.
        assertEquals(Uri.parse("market://details?id=" + main.getPackageName()), rate.getData());
    }

    @Test
    public void freeUserIsSentToPremiumAndShownTheInterstitial() {
        MainActivity main = open().get();

        // A free user gets a dialog as soon as the screen opens.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Each premium row requests PremiumActivity for a result. Each check consumes one queued
        // request, so the three checks see three separate requests.
        click(main, R.id.premium_select_apps);
        assertPremiumScreenOpened(main);
        click(main, R.id.screen_recording);
        assertPremiumScreenOpened(main);
        click(main, R.id.show_premium_apps_switch);
        assertPremiumScreenOpened(main);
        // The switch springs back off and no pref is stored, so nothing is broadcast.
        assertFalse(switchOf(main, R.id.show_premium_apps_switch).isChecked());
        assertFalse(AppPrefs.isShowPremiumApps(main));
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void premiumBoughtHidesBuyRowAndUnlocksPremiumRows() {
        // Premium is owned before the screen opens, so the purchase screen has nothing to sell.
        BillingService.setOwnedForTest("premium");
        ActivityController<MainActivity> controller = open();
        MainActivity main = controller.get();

        click(main, R.id.buy_premium);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Plays the round trip a device would make: the main screen pauses, PremiumActivity runs
        // with the request intent and finishes itself, its result is delivered back, and the main
        // screen resumes.
        controller.pause();
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, request.intent).setup().get();
        idle();
        assertTrue(premium.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(premium).getResultCode(), shadowOf(premium).getResultIntent());
        controller.resume();
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.buy_premium).getVisibility());

        click(main, R.id.premium_select_apps);
        assertEquals(SelectAppsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(main, R.id.show_premium_apps_switch);
        assertTrue(switchOf(main, R.id.show_premium_apps_switch).isChecked());
        assertTrue(AppPrefs.isShowPremiumApps(main));

        click(main, R.id.screen_recording);
        // 449 is the request code the storage permission request is expected to use, and the
        // denied result must be answered with that same code.
        assertEquals(449, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(449, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        // A denied storage permission leads to the dialog titled with the permission_storage
        // string.
        assertEquals(main.getString(R.string.permission_storage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // PREMIUM_APPS comes from the switch; the permission request is then bracketed by its
        // start and end broadcasts, in that order.
        assertEquals(List.of("PREMIUM_APPS", "REQUESTING_PERMISSION", "REQUESTING_PERMISSION_END"), broadcasts);

        // The dialog count before reopening; an unchanged count proves that a premium user sees no
        // dialog when the screen opens.
        int dialogs = ShadowDialog.getShownDialogs().size();
        MainActivity reopened = open().get();
        assertEquals(View.GONE, reopened.findViewById(R.id.buy_premium).getVisibility());
        // The premium-apps choice persisted in AppPrefs and is shown again on the new screen.
        assertTrue(switchOf(reopened, R.id.show_premium_apps_switch).isChecked());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void remoteConfigOptionsFillFeatureRowsThatLaunchTheirApp() throws Exception {
        // Registering an activity with a MAIN/LAUNCHER filter makes com.example.notes launchable;
        // com.example.weather has no such entry.
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, launcher);
        // Numbered txt/url pairs fill the feature rows, and notificationsads is stored into
        // AppPrefs.
        remoteConfig("notificationsads=false\n"
                + "option1txt=Notes\noption1url=com.example.notes\n"
                + "option2txt=Weather\noption2url=com.example.weather\n");
        MainActivity main = open().get();

        assertFalse(AppPrefs.isNotificationAd(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.settings_features_menu).getVisibility());
        assertEquals("Notes", ((TextView) main.findViewById(R.id.settings_features_option1txt)).getText().toString());
        assertEquals("Weather", ((TextView) main.findViewById(R.id.settings_features_option2txt)).getText().toString());
        // No option3 keys exist, so the third row stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.settings_features_option3).getVisibility());

        click(main, R.id.settings_features_option1);
        // An installed package is launched through its launcher activity.
        assertEquals(notes, shadowOf(app).getNextStartedActivity().getComponent());
        click(main, R.id.settings_features_option2);
        // A package with no launcher opens its store page with a URL-encoded utm_source=features
        // referrer.
        assertEquals(Uri.parse("market://details?id=com.example.weather&referrer=utm_source%3Dfeatures"),
                shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void featureRowsWithEmptyTextOrUrlOrOwnPackageStayHidden() throws Exception {
        // Three rejected cases: the app's own package, empty text and an empty url. With no valid
        // option left, the whole menu is hidden too.
        remoteConfig("option1txt=Control\noption1url=" + app.getPackageName() + "\n"
                + "option2txt=\noption2url=com.example.weather\n"
                + "option3txt=Notes\noption3url=\n");
        MainActivity main = open().get();

        for (int row : new int[]{R.id.settings_features_menu, R.id.settings_features_option1,
                R.id.settings_features_option2, R.id.settings_features_option3})
            assertEquals(View.GONE, main.findViewById(row).getVisibility());
    }

    @Test
    public void firstRunStoresDefaultsOnceLaterRunsKeepTheUsersChoices() {
        ActivityController<MainActivity> first = open();
        // The first open stores the defaults and clears the first-time flag.
        assertFalse(AppPrefs.isFirstTime(app));
        assertTrue(AppPrefs.isThumbVisible(app));
        assertTrue(AppPrefs.isVibration(app));
        assertFalse(AppPrefs.isGravityTop(app));
        click(first.get(), R.id.a_main_thumb_switch);
        click(first.get(), R.id.a_main_vibration_switch);
        // The first screen is torn down fully, so the next open can only see stored prefs.
        first.pause().stop().destroy();

        MainActivity again = open().get();
        assertFalse(switchOf(again, R.id.a_main_thumb_switch).isChecked());
        assertFalse(switchOf(again, R.id.a_main_vibration_switch).isChecked());
        assertFalse(AppPrefs.isThumbVisible(app));
        // The enable switch is checked again because the new screen's start request was run and
        // reported by playSystem.
        assertTrue(switchOf(again, R.id.a_main_enable_switch).isChecked());
        assertTrue(SlideOutService.isServiceRunning(again));
    }

    /** Opens the screen; the service it starts is run before the screen first checks on it. */
    private ActivityController<MainActivity> open() {
        // Any start requested during onStart or onResume is not handled here; it waits for the
        // next click or open.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        playSystem();
        controller.start().resume().visible();
        idle();
        return controller;
    }

    private void click(MainActivity main, int id) {
        // performClick, then an idle so posted work runs, then playSystem so a start or stop the
        // click requested takes effect before assertions.
        main.findViewById(id).performClick();
        idle();
        playSystem();
    }

    /** Starts and stops the panel service as asked, and reports it through the ActivityManager. */
    private void playSystem() {
        // Stops are handled before starts, so a stop followed by a start in one step ends with a
        // freshly created service.
        for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null; ) {
            assertEquals(SlideOutService.class.getName(), stop.getComponent().getClassName());
            if (service != null) service.destroy();
            service = null;
        }
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            assertEquals(SlideOutService.class.getName(), start.getComponent().getClassName());
            // A start on a running service only sends another start command with the next id; a
            // new controller is built only when none exists.
            if (service == null) service = Robolectric.buildService(SlideOutService.class, start).create();
            service.startCommand(0, ++startId);
        }
        // The running list is empty when no service exists, which makes isServiceRunning report
        // false.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        if (service != null) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, SlideOutService.class);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        idle();
    }

    private void assertPremiumScreenOpened(MainActivity main) {
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PremiumActivity.class.getName(), next.intent.getComponent().getClassName());
    }

    private void remoteConfig(String properties) throws IOException {
        File file = folder.newFile("remoteconfig.properties");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(properties);
        }
        // The path is handed to the screen through a system property, which tearDown clears.
        System.setProperty("remoteconfig.file", file.getPath());
    }

    private static RMSwitch switchOf(MainActivity main, int id) {
        // RMSwitch exposes isChecked; a row with this id that is not an RMSwitch fails the cast.
        return (RMSwitch) main.findViewById(id);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
