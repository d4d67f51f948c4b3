/*
 * Runs the control center's settings screen. onCreate binds the switches and rows, fills them from
 * AppPrefs and the service state, starts SlideOutService, loads an interstitial for non-premium
 * users and then fetches remote config for up to three feature rows. Switch changes arrive in
 * onCheckStateChange and row taps in onClick; both write AppPrefs and announce the change with a
 * local broadcast, or send non-premium users to PremiumActivity, whose result is handled in
 * onActivityResult. Between onStart and onPause a Handler reruns syncRunnable every second and
 * unchecks the enable switch whenever the service is not running.
 */
package com.belvonex.controlcenter;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.debug.log.DebugLog;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.inoty.control.center.R;
import com.belvonex.controlcenter.util.AppPrefs;
import com.belvonex.controlcenter.util.PermissionUtils;
import com.belvonex.controlcenter.otherapps.SelectAppsActivity;
import com.belvonex.controlcenter.service.SlideOutService;
import com.rm.rmswitch.RMSwitch;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, RMSwitch.RMSwitchObserver {
    private RMSwitch enableSwitch;
    private RMSwitch thumbSwitch;
    private RMSwitch gravityTopSwitch;
    private RMSwitch vibrationSwitch;
    private ViewGroup blurBackgroundRow;
    private View rateButton;
    private View selectAppsRow;
    private RMSwitch premiumAppsSwitch;
    private View buyPremiumRow;
    private FirebaseRemoteConfig remoteConfig;
    private RMSwitch disableNotificationsSwitch;

    public InterstitialAd interstitialAd;

    /**
     * Cached premium flag, read in onCreate and again in onResume so a purchase made in
     * PremiumActivity takes effect on return; only the screen-recording click reads it.
     */
    private boolean premiumUnlocked = false;

    private View positionRow;

    private View screenRecordingRow;
    private RMSwitch screenRecordingSwitch;
    private RMSwitch mediaProjectionSwitch;

    /**
     * Slot i of optionRows and optionLabels, like slot i of optionTexts and optionUrls, belongs to
     * the remote config keys option(i+1)txt and option(i+1)url.
     */
    private LinearLayout[] optionRows = new LinearLayout[3];
    private AppCompatTextView[] optionLabels = new AppCompatTextView[3];
    private LinearLayout featuresMenu;
    /**
     * True only while onRestoreInstanceState runs, so switch callbacks fired by restored view
     * state are ignored by onCheckStateChange.
     */
    private boolean restoringState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        buyPremiumRow = findViewById(R.id.buy_premium);

        enableSwitch = (RMSwitch) findViewById(R.id.a_main_enable_switch);
        thumbSwitch = (RMSwitch) findViewById(R.id.a_main_thumb_switch);
        gravityTopSwitch = (RMSwitch) findViewById(R.id.a_main_gravity_top);
        vibrationSwitch = (RMSwitch) findViewById(R.id.a_main_vibration_switch);

        blurBackgroundRow = (ViewGroup)findViewById(R.id.layMainActivityBlurBackgroundRow);

        selectAppsRow = findViewById(R.id.select_apps);
        selectAppsRow = findViewById(R.id.premium_select_apps);
        premiumAppsSwitch = (RMSwitch) findViewById(R.id.show_premium_apps_switch);
        screenRecordingRow = findViewById(R.id.screen_recording);
        positionRow = findViewById(R.id.a_main_position);
        positionRow.setOnClickListener(this);
        screenRecordingRow.setOnClickListener(this);
        screenRecordingSwitch = (RMSwitch) findViewById(R.id.screen_recording_switch);

        disableNotificationsSwitch = (RMSwitch) findViewById(R.id.a_main_disable_notifications);


        featuresMenu = (LinearLayout) findViewById(R.id.settings_features_menu);
        optionRows[0] = (LinearLayout) findViewById(R.id.settings_features_option1);
        optionRows[1] = (LinearLayout) findViewById(R.id.settings_features_option2);
        optionRows[2] = (LinearLayout) findViewById(R.id.settings_features_option3);
        optionLabels[0] = (AppCompatTextView) findViewById(R.id.settings_features_option1txt);
        optionLabels[1] = (AppCompatTextView) findViewById(R.id.settings_features_option2txt);
        optionLabels[2] = (AppCompatTextView) findViewById(R.id.settings_features_option3txt);

        selectAppsRow.setOnClickListener(this);
        buyPremiumRow.setOnClickListener(this);
        screenRecordingSwitch.setOnClickListener(this);

        // These initial states are set before any observer is added at the end of onCreate, so
        // none of them reaches onCheckStateChange.
        enableSwitch.setChecked(SlideOutService.isServiceRunning(this));
        thumbSwitch.setChecked(AppPrefs.isThumbVisible(this));
        gravityTopSwitch.setChecked(AppPrefs.isGravityTop(this));
        vibrationSwitch.setChecked(AppPrefs.isVibration(this));
        screenRecordingSwitch.setChecked(PermissionUtils.hasStoragePermission(this));
        // The switch is inverted: it shows checked when the notification panel preference is off.
        disableNotificationsSwitch.setChecked(!AppPrefs.isNotificationPanel(this));
        blurBackgroundRow.setVisibility(View.GONE);

        rateButton = findViewById(R.id.ratebutton);
        rateButton.setOnClickListener(this);

        // The handler must exist before restartSlideOutService is called a few lines below,
        // because that method posts to it.
        handler = new Handler();
        // On first run the defaults are written (thumb visible, bottom gravity, vibration on) and
        // the switches are matched to them; the first-time flag is cleared last.
        if (AppPrefs.isFirstTime(this)) {
            //first app start
            AppPrefs.setThumbVisible(this, true);
            AppPrefs.setGravityTop(this, false);
            AppPrefs.setVibration(this, true);
            startService(new Intent(MainActivity.this, SlideOutService.class));
            restartSlideOutService(true);
            enableSwitch.setChecked(true);
            thumbSwitch.setChecked(true);
            vibrationSwitch.setChecked(true);
            if (mediaProjectionSwitch != null) {
                mediaProjectionSwitch.setChecked(true);
            }

            AppPrefs.setFirstTime(this, false);
        } else {
            DebugLog.trace();
            enableSwitch.setChecked(true);
            startService(new Intent(MainActivity.this, SlideOutService.class));

            restartSlideOutService(true);
        }

        // Non-premium users get an interstitial that shows itself once loaded; premium users
        // instead get the premium-apps switch state and no buy row.
        premiumUnlocked = AppPrefs.isPremiumUser(this);

        if (!premiumUnlocked) {
            loadInterstitialAd();
        } else {
            premiumAppsSwitch.setChecked(AppPrefs.isShowPremiumApps(this));
            buyPremiumRow.setVisibility(View.GONE);
        }

        // Observers are registered only after every initial setChecked above, so startup values
        // are not written back or broadcast.
        enableSwitch.addSwitchObserver(this);
        thumbSwitch.addSwitchObserver(this);
        vibrationSwitch.addSwitchObserver(this);
        gravityTopSwitch.addSwitchObserver(this);
        premiumAppsSwitch.addSwitchObserver(this);
        disableNotificationsSwitch.addSwitchObserver(this);

        loadRemoteConfig();
    }

    /**
     * Filled in loadRemoteConfig and read only after a successful fetch, by setupFeatureOptions.
     */
    private String[] optionTexts;
    private String[] optionUrls;

    /**
     * Fetches remote config and, on success, stores the notification-ad flag and builds the
     * feature rows; on failure only the exception message is logged.
     */
    private void loadRemoteConfig() {
        optionTexts = new String[3];
        optionUrls = new String[3];

        remoteConfig = FirebaseRemoteConfig.getInstance();

        // Developer mode is switched on here, so the check further down always picks fetch(0), a
        // zero cache expiration that fetches fresh values on every call.
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(true)
                .build();
        remoteConfig.setConfigSettings(settings);

        OnCompleteListener<Void> listener = new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    DebugLog.trace();
                    // Activating makes the fetched values the ones getString and getBoolean return
                    // below.
                    remoteConfig.activateFetched();

                    DebugLog.log(remoteConfig.getString("notificationsads"));
                    DebugLog.log(remoteConfig.getString("option1txt"));

                    AppPrefs.setNotificationAd(MainActivity.this, remoteConfig.getBoolean("notificationsads"));

                    optionTexts[0] = remoteConfig.getString("option1txt");
                    optionUrls[0] = remoteConfig.getString("option1url");
                    optionTexts[1] = remoteConfig.getString("option2txt");
                    optionUrls[1] = remoteConfig.getString("option2url");
                    optionTexts[2] = remoteConfig.getString("option3txt");
                    optionUrls[2] = remoteConfig.getString("option3url");

                    setupFeatureOptions(optionTexts, optionUrls);
                } else {
                    DebugLog.log("remote config error " + task.getException().getMessage());
                }
            }
        };

        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            // Passing the activity to addOnCompleteListener scopes the listener to this activity,
            // so it is dropped once the activity stops.
            remoteConfig.fetch(0).addOnCompleteListener(this, listener);
        } else {
            remoteConfig.fetch().addOnCompleteListener(this, listener);
        }
    }

    /**
     * Shows each of the three rows whose text and URL are usable and hides the rest; the menu
     * turns visible only if at least one row is shown, and is never hidden here.
     */
    private void setupFeatureOptions(String[] optionTexts, String[] optionUrls) {
        Boolean anyVisible = false;

        for (int i = 0; i < 3; i++) {
            // A row is hidden when its text or URL is empty, or when the URL contains this app's
            // package name, so the app never advertises itself.
            if (optionTexts[i].isEmpty() || optionUrls[i].isEmpty() || optionUrls[i].contains(getPackageName())) {
                optionRows[i].setVisibility(View.GONE);
            } else {
                anyVisible = true;

                // The configured URL is used as a package name: it is passed to
                // getLaunchIntentForPackage and appended to the store URIs.
                final String packageName = optionUrls[i];
                optionLabels[i].setText(optionTexts[i]);
                optionRows[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DebugLog.trace();
                        // If the package is installed it is launched; otherwise its store page
                        // opens through the market scheme, falling back to the web page when no
                        // app handles that scheme.
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                        if (launchIntent != null) {
                            MainActivity.this.startActivity(launchIntent);
                        } else {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName + "&referrer=utm_source%3Dfeatures")));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName + "&referrer=utm_source%3Dfeatures")));
                            }
                        }
                    }
                });
            }
        }

        if (anyVisible) {
            featuresMenu.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Creates the interstitial and requests a load; the listener shows the ad as soon as it loads,
     * and every other callback does nothing.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this, "YOUR_FACEBOOK_PLACEMENT_ID");

        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError error) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The null check matters because onActivityResult destroys the ad and clears this
                // field after a premium purchase.
                if (interstitialAd != null)
                    interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        if (interstitialAd != null) interstitialAd.loadAd();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The flag is set around the super call because that is where saved switch states are
        // reapplied.
        restoringState = true;
        super.onRestoreInstanceState(savedInstanceState);
        restoringState = false;
    }

    /**
     * Request code for PremiumActivity, matched in onActivityResult.
     */
    private static final int SHOW_PREMIUM_ACTIVITY_REQUEST_CODE = 7832;
    /**
     * Request code given to the permission dialog shown when storage permission is denied; its
     * result comes back through onActivityResult.
     */
    private static final int REQUEST_MEDIA_PROJECTION_REQUEST_CODE = 444;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SHOW_PREMIUM_ACTIVITY_REQUEST_CODE) {
            // PremiumActivity sets RESULT_OK only when premium was activated, so only then are the
            // ad dropped, the buy row hidden and the premium-apps switch refreshed.
            if (resultCode == RESULT_OK) {
                if (interstitialAd != null) {
                    interstitialAd.destroy();
                    interstitialAd = null;
                }
                premiumAppsSwitch.setChecked(AppPrefs.isShowPremiumApps(this));
                buyPremiumRow.setVisibility(View.GONE);

            }
        }
        // Coming back from the permission dialog, the switch is reread from the actual storage
        // permission.
        if (requestCode == REQUEST_MEDIA_PROJECTION_REQUEST_CODE) {
            screenRecordingSwitch.setChecked(PermissionUtils.hasStoragePermission(this));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // PremiumActivity can change the premium flag, so it is reread each time this screen comes
        // back.
        premiumUnlocked = AppPrefs.isPremiumUser(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the one-second sync loop at once; onPause stops it by removing the pending
        // runnable.
        handler.post(syncRunnable);
    }

    @Override
    protected void onDestroy() {
        if (interstitialAd != null) interstitialAd.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(syncRunnable);
        // The ad is destroyed and its listener detached so a load finishing while paused cannot
        // show it.
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd.setAdListener(null);
        }
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Opens this app's own store page, trying the market scheme first and the web page when no
        // app handles it.
        if (v == rateButton) {
            String packageName = getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }

        } else if (v == selectAppsRow) {
            // Premium is checked live from AppPrefs here, unlike the screen-recording branch,
            // which uses the cached premiumUnlocked.
            if (AppPrefs.isPremiumUser(this)) {
                startActivity(new Intent(this, SelectAppsActivity.class));
            } else {
                openPremium();
            }
        } else if (v == buyPremiumRow) {
            openPremium();
        } else if (v == screenRecordingRow || v == screenRecordingSwitch) {
            if (premiumUnlocked) {
                // With storage permission already granted the switch is just checked; otherwise a
                // local broadcast announces the request before the system dialog opens.
                if (PermissionUtils.hasStoragePermission(this)) {
                    screenRecordingSwitch.setChecked(true);
                } else {
                    sendLocalBroadcast("MainActivity.BROADCAST_ACTION_REQUESTING_PERMISSION");
                    // Request code 449 is matched in onRequestPermissionsResult, which sends the
                    // matching end broadcast.
                    PermissionUtils.requestStoragePermission(this, 449);
                }
            } else {
                openPremium();
            }
        } else if (v == positionRow) {
            showPositionDialog();
        }
    }

    public void showPositionDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.DialogTheme);
        builder.setTitle("Choose control center dragging position");
        String[] items = new String[]{"Bottom","Top right corner"};
        // Item 0 (Bottom) stands for gravity top false and item 1 (Top right corner) for true; the
        // preselected item comes from the current preference.
        builder.setSingleChoiceItems(items, !AppPrefs.isGravityTop(this)?0:1, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(which==1)
                {
                    setGravityTop(true);
                }
                else
                {
                    setGravityTop(false);
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Saves the thumb position and broadcasts the change so listeners can move the thumb.
     */
    public void setGravityTop(boolean top)
    {
        AppPrefs.setGravityTop(this,top);
        sendLocalBroadcast("MainActivity.BROADCAST_ACTION_THUMB_GRAVITY");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The end broadcast is sent for every result with code 449, pairing with the broadcast
        // sent before the request in onClick.
        if (requestCode == 449) {
            sendLocalBroadcast("MainActivity.BROADCAST_ACTION_REQUESTING_PERMISSION_END");

            // An interrupted request delivers empty arrays and changes nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                screenRecordingSwitch.setChecked(true);
            } else if (grantResults.length > 0 && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                PermissionUtils.createPermissionDialog(this, REQUEST_MEDIA_PROJECTION_REQUEST_CODE).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Reads the live service state and hands it to restartSlideOutService, which unchecks the
     * enable switch if the service is down and schedules this runnable again after 1000 ms.
     */
    private final Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            restartSlideOutService(SlideOutService.isServiceRunning(MainActivity.this));
        }
    };

    private Handler handler;

    /**
     * Shared by the first start, the enable switch and the sync loop; a false argument unchecks
     * the enable switch.
     */
    synchronized private void restartSlideOutService(boolean enabled) {
        if (!enabled) enableSwitch.setChecked(false);

        // Removing before posting leaves a single pending sync, so repeated calls never stack up
        // several loops.
        handler.removeCallbacks(syncRunnable);
        handler.postDelayed(syncRunnable, 1000);
    }

    @Override
    public void onCheckStateChange(RMSwitch switchView, boolean isChecked) {
        // Callbacks fired while saved state is restored are ignored so restored values are not
        // written or broadcast again.
        if (restoringState) return;
        if (switchView == enableSwitch) {

            Log.e("MainActivity", "onCheckStateChange: " + isChecked);
            // Checking starts the service and unchecking stops it; both restart the one-second
            // sync.
            if (isChecked) {
                startService(new Intent(MainActivity.this, SlideOutService.class));
                restartSlideOutService(true);
            } else {
                stopService(new Intent(MainActivity.this, SlideOutService.class));
                restartSlideOutService(false);
            }
        } else if (switchView == thumbSwitch) {
            AppPrefs.setThumbVisible(this, isChecked);
            sendLocalBroadcast("MainActivity.BROADCAST_ACTION_THUMB_VISIBILITY");
        }
        else if (switchView == gravityTopSwitch) {
            AppPrefs.setGravityTop(this, isChecked);
            sendLocalBroadcast("MainActivity.BROADCAST_ACTION_THUMB_GRAVITY");
        } else if (switchView == vibrationSwitch) {
            AppPrefs.setVibration(this, isChecked);
        } else if (switchView == premiumAppsSwitch) {
            if (AppPrefs.isPremiumUser(this)) {
                AppPrefs.setShowPremiumApps(this, isChecked);
                sendLocalBroadcast("MainActivity.BROADCAST_ACTION_PREMIUM_APPS");
            } else {
                // A non-premium user's toggle is reverted before the premium screen opens, so the
                // switch keeps showing the stored value.
                switchView.setChecked(!isChecked);
                openPremium();
            }
        } else if (switchView == mediaProjectionSwitch) {
            // A checked media projection switch is broadcast only on Lollipop or later; unchecking
            // sends nothing.
            if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sendLocalBroadcast("MainActivity.BROADCAST_ACTION_MEDIA_PROJ");
            }
        } else if (switchView == this.disableNotificationsSwitch) {
            // Inverted as at startup: checking the switch stores false for the notification panel
            // and broadcasts the toggle.
            AppPrefs.setNotificationPanel(this, !isChecked);
            sendLocalBroadcast("MainActivity.BROADCAST_ACTION_TOGGLE_NOTIFICATION_BAR");
        }
    }

    /**
     * Opened for a result so onActivityResult can react when premium is activated.
     */
    private void openPremium() {
        startActivityForResult(new Intent(this, PremiumActivity.class), SHOW_PREMIUM_ACTIVITY_REQUEST_CODE);
    }

    /**
     * The broadcast stays within the app and carries only the action string, so any value a
     * listener needs has to come from elsewhere, such as the AppPrefs written just before.
     */
    private void sendLocalBroadcast(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
