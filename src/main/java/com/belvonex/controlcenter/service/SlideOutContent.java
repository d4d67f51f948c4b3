/*
 * Builds the control-center panel that slides over the screen. The constructor picks a premium or
 * free layout from a pref, binds the shortcut icons and forwards their clicks to two listener
 * interfaces. Slide progress from the base class drives the wallpaper and drag-thumb fades, and a
 * delayed native-ad show once the panel is fully open. Attach, detach and release steps are
 * relayed to a ControllerGroup. A local broadcast receiver, registered in the constructor and
 * unregistered in release(), can refresh the premium app slots or turn the free layout into the
 * premium one at runtime.
 */
package com.belvonex.controlcenter.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.support.constraint.Placeholder;
import android.support.v4.content.LocalBroadcastManager;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.inoty.control.center.R;
import com.belvonex.controlcenter.record.MediaProjectionHolder;
import com.belvonex.controlcenter.record.ScreenRecorder;
import com.belvonex.controlcenter.service.controls.BrightnessController;
import com.belvonex.controlcenter.service.controls.ConnectivityController;
import com.belvonex.controlcenter.service.controls.ControllerGroup;
import com.belvonex.controlcenter.service.controls.MediaControlController;
import com.belvonex.controlcenter.service.controls.RecordingController;
import com.belvonex.controlcenter.service.controls.VolumeController;
import com.belvonex.controlcenter.otherapps.AppInfo;
import com.belvonex.controlcenter.util.AppPrefs;
import com.belvonex.controlcenter.util.ViewUtils;
import com.belvonex.controlcenter.views.ControlCenterAppIcon;
import com.belvonex.controlcenter.views.DragOutThumb;
import com.belvonex.controlcenter.views.FittedMatrixImageView;
import com.belvonex.controlcenter.views.NativeAdViewFb;
import com.belvonex.controlcenter.views.PercentConstraintSet;
import com.belvonex.controlcenter.views.ScrollableConstraintLayout;
import com.belvonex.controlcenter.views.TouchInterceptor;
import com.belvonex.controlcenter.views.WallpaperRelativeLayout;
import com.belvonex.controlcenter.util.SmoothingFilter;

import java.util.List;

@SuppressLint("ViewConstructor")
public class SlideOutContent extends SlideOutContentAbs<SlideOutPanelManager> implements View.OnClickListener, MediaProjectionHolder.ProjectionCallback, ScreenRecorder.BitmapCallback, NativeAdViewFb.AdClickListener, WallpaperRelativeLayout.OnControlClickListener {

    /**
     * Resource id of the inflated root layout. transformIntoPremium() checks it, and it is also
     * the source the per-orientation constraint sets are loaded from.
     */
    private int layoutId;
    private final ScrollableConstraintLayout contentContainer;
    private DragOutThumb dragThumb;
    private View dragView;
    private NativeAdViewFb nativeAdView;
    private RelativeLayout expandableLayout;
    private ControlCenterAppIcon rotateIcon;
    private ControlCenterAppIcon dndIcon;
    private ControlCenterAppIcon flashlightIcon;
    private ControlCenterAppIcon stopwatchIcon;
    private ControlCenterAppIcon calculatorIcon;
    private ControlCenterAppIcon cameraIcon;
    private ControlCenterAppIcon calendarIcon;
    private ControlCenterAppIcon settingsIcon;
    private ControlCenterAppIcon navigationIcon;
    private ControlCenterAppIcon alarmIcon;
    private TextView settingsButton;
    /**
     * Null until bindPremiumViews() runs; updatePremiumApps() uses null here to bind the premium
     * views just once.
     */
    private ImageView[] premiumButtons;
    private Placeholder[] premiumPlaceholders;
    private View[] premiumSpaces;
    /**
     * Constraint sets cached by Configuration.orientation value, so three entries cover indices 0
     * to 2. Cleared whenever the layout changes or the content is detached, so they are reloaded
     * from layoutId.
     */
    private PercentConstraintSet[] layoutsByOrientation;
    /**
     * Set only when ads are allowed and an ad view exists on attach; reset on detach.
     */
    private boolean adEnabled = false;
    /**
     * Makes sure at most one delayed ad show is posted per attach, even though progress hits 1 on
     * many slide callbacks.
     */
    private boolean adLoadScheduled = false;

    private ScreenRecorder projectionRecorder;

    private WallpaperRelativeLayout overlayView;
    private VolumeController volumeListener;
    private SlidingPanelActionListener panelActionListener;
    private SlidingPanelAppsListener panelAppsListener;

    private final SmoothingFilter smoothingFilter = new SmoothingFilter();

    private BroadcastReceiver premiumReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("MainActivity.BROADCAST_ACTION_PREMIUM_APPS".equals(intent.getAction())) {
                    updatePremiumApps();
                } else if ("MainActivity.BROADCAST_ACTION_MEDIA_PROJ".equals(intent.getAction())) {
                } else if ("MainActivity.BROADCAST_ACTION_PREMIUM_ACTIVATED".equals(intent.getAction())) {
                    transformIntoPremium();
                }
            }
        }
    };

    private final TouchInterceptor touchInterceptor = new TouchInterceptor.Default(this, 2.0F);

    private final ControllerGroup controllerGroup = new ControllerGroup();
    private ImageView wallpaperView;
    /**
     * Last orientation a constraint set was applied for; -1 forces the next
     * updateLayoutForOrientation() to apply one again.
     */
    private int orientation;


    public SlideOutContent(DragHandleView panel, SlideOutPanelManager owner) {
        super(panel, owner);

        // Runs before inflation so the recorder exists when bindPremiumViews() hands it to a
        // RecordingController.
        initProjectionRecorder();

        if (AppPrefs.isPremiumUser(getContext())) {
            layoutId = R.layout.root_content_premium;
        } else {
            layoutId = R.layout.root_content_free;
        }

        inflate(getContext(), layoutId, this);
        contentContainer = findViewById(R.id.layContentContainer);
        dragThumb = findViewById(R.id.viewDragThumb);
        dragThumb.setAlpha(0);
        dragView = findViewById(R.id.viewContentDragView);
        // Starts the content one full display height down, off-screen, until slide progress moves
        // it in.
        contentContainer.setTranslationY(panel.getDisplayHeight());
        expandableLayout = findViewById(R.id.expandableLayout);

        bindViews();
        addWallpaperView();
        setFocusable(true);

        setClipChildren(false);

        owner.setFullScreenLayout(this, false);
        // This cast needs params of type WindowManager.LayoutParams, which setFullScreenLayout is
        // expected to have set on this view.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        // Plain assignment replaces every flag set before with FLAG_LAYOUT_IN_SCREEN alone.
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        dragView.setOnTouchListener(panel);
        orientation = getContext().getResources().getConfiguration().orientation;

        contentContainer.setOnScrollListener(new ScrollableConstraintLayout.ScrollListener() {
            @Override
            public void onScrolled(ScrollableConstraintLayout view, int dX, int dY) {
                // Keeps the thumb and the drag strip moving sideways with the scrolled content.
                dragThumb.setTranslationX(dX);
                dragView.setTranslationX(dX);
            }
        });

        registerPremiumReceiver();
    }

    private void registerPremiumReceiver() {
        IntentFilter intentFilter = new IntentFilter("MainActivity.BROADCAST_ACTION_PREMIUM_APPS");
        intentFilter.addAction("MainActivity.BROADCAST_ACTION_MEDIA_PROJ");
        intentFilter.addAction("MainActivity.BROADCAST_ACTION_PREMIUM_ACTIVATED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(premiumReceiver, intentFilter);
    }

    private void initProjectionRecorder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            projectionRecorder = new ScreenRecorder(getContext()).setScreenshotListener(this);
        }
    }

    private void addWallpaperView() {
        wallpaperView = new FittedMatrixImageView(getContext());
        wallpaperView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Index 0 puts the wallpaper behind every inflated child.
        addView(wallpaperView, 0);
    }

    private void loadWallpaper() {
        // Only a bitmap wallpaper is blurred; without one the panel shows no wallpaper.
        BitmapDrawable wallpaper = ViewUtils.bitmapWallpaper(getContext());
        if (wallpaper == null) return;

        // The wallpaper is downsampled before blurring, which keeps the blur cheap.
        BitmapDrawable blurred = image.blur.drawable.builder.BlurBuilder.with(getContext())
                .from(wallpaper)
                .sampling(8)
                .radius(20)
                .build();
        wallpaperView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        wallpaperView.setImageDrawable(blurred);
    }

    public void setOverlayView(WallpaperRelativeLayout view) {
        // A previous overlay is removed only while it is still attached. The new view must be
        // non-null, since it is used right away.
        if (overlayView != null && overlayView.isAttachedToWindow()) {
            removeView(overlayView);
        }
        overlayView = view;
        overlayView.setControlViewListener(this);
        FrameLayout.LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Added last, so it draws above the content and gets touches (see onInterceptTouchEvent).
        addView(overlayView, layoutParams);
    }

    public void close() {
        closeWithAnimation(true);
    }

    public void closeWithAnimation(boolean animate) {
        // With an attached overlay, close only removes the overlay; a second close then slides the
        // panel shut.
        if (overlayView != null) {
            if (overlayView.isAttachedToWindow()) {
                removeView(overlayView);
                overlayView = null;
            } else {
                panel.slideTo(true, animate);
            }
        } else {
            panel.slideTo(true, animate);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            close();
        }
        // The event still goes to the normal dispatch after a back release triggers a close.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Needs the layout already inflated: the icon lookups are used without null checks, while the
     * ad view may be missing in the premium layout.
     */
    public void bindViews() {
        nativeAdView = findViewById(R.id.nativeAdView);

        rotateIcon = findViewById(R.id.control_rotate);
        dndIcon = findViewById(R.id.control_disturb);
        settingsButton = findViewById(R.id.settings_button);
        flashlightIcon = findViewById(R.id.control_flashlight);
        stopwatchIcon = findViewById(R.id.control_stopwatch);
        calculatorIcon = findViewById(R.id.control_calculator);
        cameraIcon = findViewById(R.id.control_camera);
        calendarIcon = findViewById(R.id.control_calendar);
        settingsIcon = findViewById(R.id.control_settings);
        navigationIcon = findViewById(R.id.control_navigation);
        alarmIcon = findViewById(R.id.control_alarm);

        rotateIcon.setOnClickListener(this);
        dndIcon.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        flashlightIcon.setOnClickListener(this);
        stopwatchIcon.setOnClickListener(this);
        calculatorIcon.setOnClickListener(this);
        cameraIcon.setOnClickListener(this);
        calendarIcon.setOnClickListener(this);
        settingsIcon.setOnClickListener(this);
        navigationIcon.setOnClickListener(this);
        alarmIcon.setOnClickListener(this);

        updatePremiumApps();

        volumeListener = new VolumeController(this);
        controllerGroup.addAll(
                new ConnectivityController(this),
                new BrightnessController(this),
                volumeListener,
                new MediaControlController(this)
                               );

        if (nativeAdView != null) {
            nativeAdView.setVisibility(View.GONE);
        }

        // Sets the thumb's starting rotation from the panel gravity.
        onPanelHidden();
    }

    private void transformIntoPremium() {
        if (layoutId == R.layout.root_content_premium) {
            Log.e("SlideOutContent", "transformIntoPremium: layout is already premium");
            return;
        }

        // Drop every view tagged as free-only before inflating the premium parts
        String freeTag = getResources().getString(R.string.tag_free);
        // findViewWithTag returns one match at a time, so the loop removes and searches again
        // until no free-only view is left.
        View tagged = contentContainer.findViewWithTag(freeTag);

        while (tagged != null) {
            contentContainer.removeView(tagged);
            tagged = contentContainer.findViewWithTag(freeTag);
        }

        // Cleared so updateLayoutForOrientation() stops applying visibility to the free-only ad
        // area.
        expandableLayout = null;

        if (nativeAdView != null) {
            nativeAdView.destroyAd();
        }
        nativeAdView = null;

        this.layoutId = R.layout.root_content_premium;
        // Cached sets came from the free layout; clearing them makes the next update load from the
        // premium layoutId.
        layoutsByOrientation = null;

        inflate(getContext(), R.layout.view_content_premium, contentContainer);
        inflate(getContext(), R.layout.layout_content_premium, contentContainer);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isAttachedToWindow()) {
                // The transition runs only while attached and on Lollipop or later; otherwise the
                // change appears at once.
                TransitionManager.beginDelayedTransition(contentContainer);
            }
        }

        // Forces the layout update below to run even though the orientation has not changed.
        orientation = -1;
        updateLayoutForOrientation();
        updatePremiumApps();
    }

    /**
     * Expects exactly four button/placeholder pairs and two spaces, matching the fixed loop bound
     * in updatePremiumApps().
     */
    private void bindPremiumViews() {
        premiumButtons = new ImageView[]{
                (ImageView) findViewById(R.id.premiumButton1),
                (ImageView) findViewById(R.id.premiumButton2),
                (ImageView) findViewById(R.id.premiumButton3),
                (ImageView) findViewById(R.id.premiumButton4)
        };

        premiumPlaceholders = new Placeholder[]{
                (Placeholder) findViewById(R.id.place_premium_1),
                (Placeholder) findViewById(R.id.place_premium_2),
                (Placeholder) findViewById(R.id.place_premium_3),
                (Placeholder) findViewById(R.id.place_premium_4)
        };

        premiumSpaces = new View[]{
                findViewById(R.id.spaceContentPremium1),
                findViewById(R.id.spaceContentPremium2)
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Runs once per instance, since premiumButtons is never nulled afterwards, so only one
            // RecordingController is added.
            controllerGroup.add(new RecordingController(this, projectionRecorder));
        }
    }

    /**
     * Does nothing for non-premium users. Otherwise it either fills slots from the chosen apps or
     * hides the whole premium row.
     */
    private void updatePremiumApps() {
        if (AppPrefs.isPremiumUser(getContext())) {
            if (premiumButtons == null) {
                bindPremiumViews();
            }
            if (AppPrefs.isShowPremiumApps(getContext())) {
                for (View v : premiumSpaces) {
                    v.setVisibility(View.VISIBLE);
                }
                List<AppInfo> apps = AppPrefs.getSelectedApps(getContext());
                final PackageManager pm = getContext().getPackageManager();
                // With 2 chosen apps, slots 0 and 1 show icons, while slots 2 and 3 keep a visible
                // empty placeholder and an invisible button. Any apps past the fourth are ignored.
                if (apps.size() > 0) {
                    for (int i = 0; i < 4; i++) {
                        if (i < apps.size()) {
                            AppInfo info = apps.get(i);
                            try {
                                premiumPlaceholders[i].setContentId(premiumButtons[i].getId());
                                premiumButtons[i].setImageDrawable(pm.getApplicationIcon(info.getPackageName()));
                                premiumButtons[i].setVisibility(View.VISIBLE);
                                premiumButtons[i].setOnClickListener(this);
                            } catch (PackageManager.NameNotFoundException e) {
                                // An app uninstalled since it was chosen leaves its slot empty.
                                e.printStackTrace();
                                premiumPlaceholders[i].setEmptyVisibility(View.VISIBLE);
                                premiumPlaceholders[i].setContentId(-1);
                                premiumButtons[i].setVisibility(View.INVISIBLE);
                            }
                        } else {
                            premiumPlaceholders[i].setEmptyVisibility(View.VISIBLE);
                            premiumPlaceholders[i].setContentId(-1);
                            premiumButtons[i].setVisibility(View.INVISIBLE);
                        }
                    }
                    if (contentContainer != null) {
                        contentContainer.refreshLayout();
                    }
                    return;
                }
            }
            // Reached when premium apps are turned off or none are chosen. Slots and spaces become
            // GONE rather than INVISIBLE, so they give up their room.
            for (int i = 0; i < premiumPlaceholders.length; i++) {
                Placeholder p = premiumPlaceholders[i];
                p.setEmptyVisibility(View.GONE);
                p.setContentId(-1);
                premiumButtons[i].setVisibility(View.GONE);
            }
            for (View v : premiumSpaces) {
                v.setVisibility(View.GONE);
            }

            if (contentContainer != null) {
                contentContainer.refreshLayout();
                contentContainer.invalidate();
            }
        }
    }

    @Override
    void onSlideProgress(int yPosition, float progress) {
        super.onSlideProgress(yPosition, progress);
        if (wallpaperView.getDrawable() != null) {
            // The 0.3 power lifts low values: a smoothed 0.5 gives about 0.81, so the wallpaper
            // shows early in the slide.
            wallpaperView.setAlpha((float) Math.pow(smoothingFilter.smooth(progress), 0.3));
        } else {
            // Reset so that a later wallpaper starts smoothing from scratch.
            smoothingFilter.reset();
        }
        // The drag thumb fades in over the last part of the slide
        if (progress > 0.7f) {
            dragThumb.setAlpha(progress);
        } else if (progress > 0.6f) {
            float fadeProgress = progress - 0.6f;
            // The factor 7 makes alpha meet the branch above: progress 0.65 gives 0.35, and 0.7
            // gives 0.7, the same as alpha = progress, so there is no jump.
            dragThumb.setAlpha(fadeProgress * 7);
        } else {
            dragThumb.setAlpha(0);
        }
        if (progress >= 1f) {
            if (adEnabled && nativeAdView != null && !adLoadScheduled) {
                // The ad is shown 1000 ms after full open, and adLoadScheduled stops repeats until
                // the next detach.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nativeAdView.showAdWhenReady();
                    }
                }, 1000);
                adLoadScheduled = true;
            }
            // Pushes the filter toward full opacity once the panel is fully open.
            wallpaperView.setAlpha(smoothingFilter.smooth(1f));
        }
        dragThumb.setProgress(progress);
    }

    /**
     * Moves only the content container, unlike the base version, so the wallpaper and any overlay
     * stay put.
     */
    @Override
    protected void setContentTranslation(int x, int y) {
        contentContainer.setTranslationX(x);
        contentContainer.setTranslationY(y);
    }

    @Override
    void onConfigChanged(Configuration newConfig) {
        // Content that is not fully shown is moved to the new display height, so it stays hidden
        // after a rotation changes the screen size.
        if (contentContainer.getTranslationY() > 0) {
            contentContainer.setTranslationY(panel.getDisplayHeight());
        }
    }

    @Override
    public void onPanelHidden() {
        // With top gravity the panel comes down from above, so the thumb is flipped to point the
        // other way.
        if (ViewUtils.hasFlag(panel.getViewsGravity(), Gravity.TOP)) {
            dragThumb.setRotation(180f);
        } else {
            dragThumb.setRotation(0);
        }
    }

    private synchronized void updateLayoutForOrientation() {
        int currentOrientation = getContext().getResources().getConfiguration().orientation;
        if (currentOrientation != orientation) {
            if (layoutsByOrientation == null) {
                layoutsByOrientation = new PercentConstraintSet[3];
            }
            // Each orientation's set is loaded from layoutId on first use and then reused until
            // the cache is cleared.
            if (layoutsByOrientation[currentOrientation] == null) {
                layoutsByOrientation[currentOrientation] = new PercentConstraintSet();
                layoutsByOrientation[currentOrientation].load(getContext(), layoutId);
            }
            if (expandableLayout != null) {
                // The ad-area views and premium views are passed with the set to
                // ViewUtils.applyVisibility before applyTo, so applying the set takes their
                // current visibility into account.
                ViewUtils.applyVisibility(layoutsByOrientation[currentOrientation], new View[]{expandableLayout, findViewById(R.id.spaceContentAd), findViewById(R.id.place_ad)});
            }
            if (premiumButtons != null) {
                ViewUtils.applyVisibility(layoutsByOrientation[currentOrientation], premiumButtons, premiumSpaces);
            }
            layoutsByOrientation[currentOrientation].applyTo(contentContainer);
            onPanelHidden();
            // Recorded only after applying, so a failure above leaves the next call free to retry.
            orientation = currentOrientation;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayoutForOrientation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (nativeAdView != null) {
            nativeAdView.destroyAd();
        }
        // Together with the ad flag resets, this lets the next attach start the ad and controllers
        // afresh.
        controllerGroup.onStart();
        adLoadScheduled = false;
        adEnabled = false;
        // Drops the wallpaper bitmap while detached; onAttachedToWindow loads it again.
        wallpaperView.setImageDrawable(null);
        if (projectionRecorder != null && projectionRecorder.getState() == 1) {
            projectionRecorder.reset();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadWallpaper();
        updateLayoutForOrientation();
        // With ads allowed, a reload starts on each attach; otherwise the stored ads count is
        // incremented by one.
        if (AppPrefs.shouldShowAds(getContext())) {
            if (nativeAdView != null) {
                adEnabled = true;
                nativeAdView.setNativeAdListener(this);
                nativeAdView.reloadAd();
            }
        } else {
            AppPrefs.setAdsCount(getContext(), AppPrefs.getAdsCount(getContext()) + 1);
        }
        controllerGroup.onCreate();
    }

    @Override
    void onContentAttached() {
        controllerGroup.onResume();
    }

    @Override
    void onContentDetached() {
        controllerGroup.onPause();
        // Cached constraint sets are dropped during cleanup and rebuilt on the next orientation
        // update.
        layoutsByOrientation = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With no overlay, the interceptor decides whether to take the gesture for the panel; with
        // an overlay, normal dispatch lets the overlay get touches.
        return overlayView == null ? touchInterceptor.shouldIntercept(event) : super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean res = false;
        // Events reach the panel only after the interceptor has claimed the gesture. Up or cancel
        // resets it first, yet that final event is still forwarded.
        if (touchInterceptor.isIntercepting()) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchInterceptor.reset();
                    break;
            }
            res = panel.onTouch(this, event);
        }
        return res;
    }

    public void setSlidingPanelActionListener(SlidingPanelActionListener listener) {
        this.panelActionListener = listener;
    }

    public void setSlidingPanelAppsListener(SlidingPanelAppsListener listener) {
        this.panelAppsListener = listener;
    }


    public void setScreenRotationState(boolean value) {
        rotateIcon.setState(value);
    }

    public void setDndStatus(boolean enabled) {
        dndIcon.setState(enabled);
    }

    public void setFlashLightStatus(boolean on) {
        flashlightIcon.setState(on);
    }

    /**
     * Both listeners are used without null checks, so both setters must be called before any click
     * can arrive.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.control_rotate:
                panelActionListener.onRotateClick();
                break;
            case R.id.control_disturb:
                panelActionListener.onDndClick();
                break;
            case R.id.settings_button:
                panelAppsListener.onSettingsButtonClick();
                close();
                break;
            case R.id.control_flashlight:
                panelActionListener.onFlashlightClick();
                break;
            case R.id.control_stopwatch:
                panelAppsListener.onStopwatchClick();
                break;
            case R.id.control_calculator:
                panelAppsListener.onCalculatorClick();
                break;
            case R.id.control_camera:
                panelAppsListener.onCameraClick();
                break;
            case R.id.control_calendar:
                panelAppsListener.onCalendarClick();
                break;
            case R.id.control_settings:
                panelAppsListener.onSettingsClick();
                break;
            case R.id.control_navigation:
                panelAppsListener.onNavigationClick();
                break;
            case R.id.control_alarm:
                panelAppsListener.onAlarmClick();
                break;
            case R.id.premiumButton1:
                panelAppsListener.onPremiumAppClick(0);
                close();
                break;
            case R.id.premiumButton2:
                panelAppsListener.onPremiumAppClick(1);
                close();
                break;
            case R.id.premiumButton3:
                panelAppsListener.onPremiumAppClick(2);
                close();
                break;
            case R.id.premiumButton4:
                panelAppsListener.onPremiumAppClick(3);
                close();
                break;
        }
        // Shortcuts that open another app also close the panel. Rotate, do-not-disturb and
        // flashlight leave it open, while premium apps and the settings button already closed
        // above.
        switch (view.getId()) {
            case R.id.control_stopwatch:
            case R.id.control_calculator:
            case R.id.control_camera:
            case R.id.control_calendar:
            case R.id.control_settings:
            case R.id.control_navigation:
            case R.id.control_alarm:
                close();
                break;
        }
    }

    @Override
    public void onControlClick() {
        // Clicking a control inside the overlay dismisses only the overlay, not the panel.
        removeView(overlayView);
        overlayView = null;
    }

    @Override
    public void onAdClicked() {
        panel.slideTo(true, true);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onProjectionReady(MediaProjection projection) {
        // Reached only where projectionRecorder was created, on Lollipop or later.
        projectionRecorder.setMediaProjection(projection);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onBitmapReady(Bitmap bitmap) {
        // MATRIX scaling is used for the captured screen bitmap, instead of the CENTER_CROP used
        // for the blurred wallpaper.
        wallpaperView.setScaleType(ImageView.ScaleType.MATRIX);
        wallpaperView.setImageBitmap(bitmap);
    }

    public SlideOutService getService() {
        return owner.getContext();
    }

    public VolumeController getVolumeListener() {
        return volumeListener;
    }

    @Override
    public void release() {
        // The base release runs onContentDetached first if content is still attached, then the
        // controllers are stopped.
        super.release();
        controllerGroup.onStop();
        if (projectionRecorder != null) projectionRecorder.release();
        if (premiumReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(premiumReceiver);
            // Nulled so a second release skips unregistering.
            premiumReceiver = null;
        }
    }

    public interface SlidingPanelActionListener {
        void onDndClick();

        void onRotateClick();

        void onFlashlightClick();
    }

    public interface SlidingPanelAppsListener {


        /**
         * The index is the premium slot, 0 to 3, in the order of the chosen apps.
         */
        void onPremiumAppClick(int index);

        void onStopwatchClick();

        void onCalculatorClick();

        void onCameraClick();

        void onCalendarClick();

        void onSettingsClick();

        void onNavigationClick();

        void onAlarmClick();

        void onSettingsButtonClick();
    }


}
