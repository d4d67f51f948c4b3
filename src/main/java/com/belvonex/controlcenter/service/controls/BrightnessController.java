/*
 * Binds an auto-brightness toggle and a brightness slider to the system brightness settings in
 * both directions. onResume shows the current values and then registers content observers on the
 * mode key, the SCREEN_BRIGHTNESS key and the "auto_brightness_detail" key. A mode change re-runs
 * refreshState, which updates the toggle and then the slider, while a value change re-runs only
 * syncSlider. A drag writes SCREEN_BRIGHTNESS directly, and the tracking flag stops
 * observer-driven syncs from moving the slider under the finger. onPause and service destruction
 * unregister the observers.
 */
package com.belvonex.controlcenter.service.controls;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.inoty.control.center.R;
import com.belvonex.controlcenter.service.SlideOutContent;
import com.belvonex.controlcenter.service.SlideOutService;
import com.belvonex.controlcenter.util.PermissionUtils;
import com.belvonex.controlcenter.views.RoundedSeekBar;
import com.belvonex.controlcenter.views.ToolbarStateView;

public class BrightnessController extends Controller.BaseController implements
        View.OnClickListener, SlideOutService.DestroyListener,
        RoundedSeekBar.RoundedProgressListener {
    private final ToolbarStateView autoBrightnessToggle;
    private final RoundedSeekBar brightnessSlider;

    /**
     * Both observers are created once in the constructor and registered again on every resume.
     * onServiceDestroyed nulls them, and unregisterObservers uses modeObserver alone as the guard
     * for both.
     */
    private ContentObserver modeObserver;
    private ContentObserver brightnessObserver;

    /**
     * Set between onStartTrackingTouch and onStopTrackingTouch; while it is true, syncSlider
     * returns without touching the slider.
     */
    private boolean tracking = false;

    public BrightnessController(SlideOutContent host) {
        super(host);
        autoBrightnessToggle = findView(R.id.control_round_autobrightness);
        autoBrightnessToggle.setOnClickListener(this);

        brightnessSlider = findView(R.id.control_brightness);
        brightnessSlider.setOnSeekBarChangeListener(this);

        // The no-argument Handler binds to the constructing thread's looper, so onChange runs on
        // that thread. Returning true also delivers mode changes made by this process, so the
        // toggle reflects writes from toggleAutoBrightness.
        modeObserver = new ContentObserver(new Handler()) {
            @Override
            public boolean deliverSelfNotifications() {
                return true;
            }

            @Override
            public void onChange(boolean selfChange) {
                refreshState();
            }
        };

        brightnessObserver = new ContentObserver(new Handler()) {
            @Override
            public boolean deliverSelfNotifications() {
                return super.deliverSelfNotifications();
            }

            @Override
            public void onChange(boolean selfChange) {
                syncSlider();
            }
        };

        getService().addListener(this);
    }

    @Override
    public void onResume() {
        final ContentResolver resolver = getContext().getContentResolver();

        // Runs before registering because the observers fire only on later changes, not on the
        // current values.
        refreshState();

        resolver.registerContentObserver(Settings.System
                        .getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), false,
                modeObserver);
        resolver.registerContentObserver(Settings.System
                        .getUriFor(Settings.System.SCREEN_BRIGHTNESS), false,
                brightnessObserver);
        // The same observer also watches the detail key, because syncSlider reads that key instead
        // of SCREEN_BRIGHTNESS while auto mode is on.
        resolver.registerContentObserver(
                Uri.withAppendedPath(Settings.System.CONTENT_URI,
                        "auto_brightness_detail"), false, brightnessObserver);
    }

    @Override
    public void onPause() {
        unregisterObservers();
    }

    @Override
    public void onServiceDestroyed() {
        unregisterObservers();
        modeObserver = null;
        brightnessObserver = null;
    }

    /**
     * Pause followed by service destruction runs this twice. After destruction has nulled the
     * fields, the guard skips unregistering.
     */
    private void unregisterObservers() {
        if (modeObserver != null) {
            final ContentResolver resolver = getContext().getContentResolver();
            resolver.unregisterContentObserver(modeObserver);
            resolver.unregisterContentObserver(brightnessObserver);
        }
    }

    /**
     * A missing mode key defaults to MANUAL, so it counts as manual and the click turns auto mode
     * on. The toggle is not changed here; modeObserver updates it once the write lands. A failed
     * putInt is only logged.
     */
    private void toggleAutoBrightness() {
        final ContentResolver resolver = getContext().getContentResolver();
        if (Settings.System.getInt(resolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
            if (!Settings.System.putInt(resolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)) {
                Log.e("BrightnessListener",
                        "toggleAutoBrightnessState: failed to turn on autobrightness");
            }
        } else {
            if (!Settings.System.putInt(resolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)) {
                Log.e("BrightnessListener",
                        "toggleAutoBrightnessState: failed to turn off autobrightness");
            }
        }
    }

    /**
     * Called only after the write permission check in onStartTrackingTouch; the result of putInt
     * is ignored.
     */
    private void disableAutoBrightness() {
        Settings.System.putInt(getContext().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    /**
     * The toggle state has to be set before syncSlider, which picks the slider range from
     * autoBrightnessToggle.getState().
     */
    private void refreshState() {
        boolean isAutoBrightness = Settings.System.getInt(getContext()
                .getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        autoBrightnessToggle.setState(isAutoBrightness);
        syncSlider();
    }

    /**
     * In auto mode the range is 0..200, read from "auto_brightness_detail" with a default of 100.
     * In manual mode it is 0..255, read from SCREEN_BRIGHTNESS with a default of 127. For example,
     * manual mode with a stored brightness of 64 gives a max of 255 and a progress of 64.
     */
    private void syncSlider() {
        if (!tracking) {
            if (autoBrightnessToggle.getState()) {
                brightnessSlider.setRoundedMax(200);
                brightnessSlider.setRoundedProgress(Settings.System.getInt(
                        getContext().getContentResolver(),
                        "auto_brightness_detail", 100));
            } else {
                brightnessSlider.setRoundedMax(255);
                brightnessSlider.setRoundedProgress(Settings.System.getInt(
                        getContext().getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, 127));
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Without permission to write system settings, a toast is shown and nothing is changed.
        if (PermissionUtils.canWriteSettings(getContext()))
            toggleAutoBrightness();
        else
            Toast.makeText(getContext(),
                    R.string.error_write_settings_missing, Toast.LENGTH_SHORT)
                    .show();
    }

    @Override
    public void onProgressChanged(SeekBar seekbar, int progress,
                                  boolean fromUser) {
    }

    @Override
    public void onRoundedProgressChanged(RoundedSeekBar seekBar, int progress, boolean fromUser) {
        // Only user changes are written, so the setRoundedProgress calls in syncSlider do not
        // write back. The raw progress is stored, and a SecurityException is swallowed, which
        // leaves the setting as it was.
        if (fromUser)
            try {
                Settings.System.putInt(getContext().getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, progress);
            } catch (SecurityException e) {
            }
    }

    /**
     * Dragging forces manual mode so the written SCREEN_BRIGHTNESS takes effect; that mode change
     * triggers refreshState, whose slider sync is skipped while tracking and done on release.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {
        tracking = true;

        if (PermissionUtils.canWriteSettings(getContext()))
            disableAutoBrightness();
        else
            Toast.makeText(getContext(),
                    R.string.error_write_settings_missing, Toast.LENGTH_SHORT)
                    .show();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {
        tracking = false;

        // Without write permission nothing was stored, so the slider snaps back to the real value;
        // with it, a mode switch made during the drag gets its range.
        syncSlider();
    }
}
