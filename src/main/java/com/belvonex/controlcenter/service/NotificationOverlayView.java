/*
 * Content of the notification drag panel: a RecyclerView of items from a ClockItem through
 * NotificationsAdapter, over a background view that shows a blurred bitmap wallpaper clipped to
 * the slide height. The constructor subscribes to the service as a DestroyListener and routes
 * touches to the panel; release unsubscribes. Window attach loads the blur, scrolls to the top and
 * calls the source's onCreate, while detach drops the image. Content attach and detach connect or
 * disconnect the adapter and register or unregister a local receiver that removes the ad item when
 * premium is activated; service destruction also disconnects and unregisters.
 */
package com.belvonex.controlcenter.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.inoty.control.center.R;
import com.belvonex.controlcenter.service.holder.ClockItem;
import com.belvonex.controlcenter.service.holder.NotificationsAdapter;
import com.belvonex.controlcenter.util.ViewUtils;
import com.belvonex.controlcenter.views.ClipHeightView;

@SuppressLint("ViewConstructor")
public class NotificationOverlayView extends SlideOutContentAbs<NotificationOverlayManager>
        implements SlideOutService.DestroyListener {

    private final View contentView;
    private ClockItem notificationSource;
    private NotificationsAdapter adapter;
    private RecyclerView notificationList;
    private BroadcastReceiver premiumReceiver;
    private ClipHeightView backgroundView;

    public NotificationOverlayView(NotificationDragView panel, NotificationOverlayManager owner) {
        super(panel, owner);
        inflate(getContext(), R.layout.noti_content, this);
        contentView = findViewById(R.id.content);
        // Content starts a full display height above its place, e.g. translationY -1920 on a
        // 1920-pixel display, and is moved down through setContentTranslation.
        contentView.setTranslationY(-panel.getDisplayHeight());
        owner.setInputLayout(this, false);
        // Stays subscribed until release removes it, so onServiceDestroyed can clean up if the
        // service dies first.
        owner.getContext().addListener(this);
        // Touches on the content reach the panel's onTouch, so dragging over the list also drives
        // the panel.
        setOnTouchListener(panel);
        setupNotifications();
        // Runs after inflation so the background can be inserted beneath the inflated content.
        setupBackground();
    }

    private void setupNotifications() {
        notificationSource = new ClockItem(getContext());
        notificationList = (RecyclerView) findViewById(R.id.notificationRecycler);
        notificationList.setLayoutManager(new LinearLayoutManager(panel.getContext()));
        adapter = new NotificationsAdapter((NotificationDragView) panel, notificationSource);
        notificationList.setAdapter(adapter);
    }

    private void setupBackground() {
        backgroundView = new ClipHeightView(getContext(), R.style.Wallpaper);
        backgroundView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Index 0 is drawn first, keeping the wallpaper behind the list.
        addView(backgroundView, 0);
    }

    /**
     * Only a bitmap wallpaper is blurred; without one the panel has no wallpaper background.
     */
    private void applyWallpaperBlur() {
        BitmapDrawable dr = ViewUtils.bitmapWallpaper(getContext());
        // Without a bitmap wallpaper nothing is set, so the background stays empty after detach
        // cleared it.
        if (dr == null) return;

        // Blurred copy of the wallpaper as the panel background
        BitmapDrawable result = image.blur.drawable.builder.BlurBuilder.with(getContext())
                .from(dr)
                .sampling(8)
                .radius(20)
                .build();
        // CENTER_CROP fills the panel with the blurred image without stretching it.
        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backgroundView.setImageDrawable(result);
    }

    @Override
    void onSlideProgress(int height, float progress) {
        super.onSlideProgress(height, progress);
        // backgroundView is null until setupBackground runs at the end of the constructor, so
        // progress reported before that skips the background.
        if (backgroundView != null) {
            // Clip height is display height plus the slide height, e.g. 1920 + (-600) = 1320
            // pixels shown.
            backgroundView.setClipHeight(panel.getDisplayHeight() + height);
        }
    }

    @Override
    protected void setContentTranslation(int x, int y) {
        // The x value is ignored; content only moves vertically.
        contentView.setTranslationX(0);
        contentView.setTranslationY(y);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebuilt on each attach because detach clears the image.
        applyWallpaperBlur();

        notificationList.scrollToPosition(0);  // back to the first notification
        notificationSource.onCreate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the blurred bitmap while the view is off the window.
        backgroundView.setImageDrawable(null);
        notificationSource.onStart();
    }

    @Override
    void onContentAttached() {
        // Paired with disconnect in onContentDetached and onServiceDestroyed.
        adapter.connect();
        notificationSource.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("MainActivity.BROADCAST_ACTION_PREMIUM_ACTIVATED");
        // A new receiver is created on each attach; it is unregistered and the field cleared on
        // detach or service destruction.
        premiumReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action is checked again even though the filter registers only this one.
                if ("MainActivity.BROADCAST_ACTION_PREMIUM_ACTIVATED"
                        .equals(intent.getAction())) {
                    onPremiumActivated();
                }
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(premiumReceiver, filter);
    }

    @Override
    void onContentDetached() {
        adapter.disconnect();
        notificationSource.onPause();
        unregisterPremiumReceiver();
    }

    @Override
    public void onServiceDestroyed() {
        adapter.disconnect();
        notificationSource.onServiceDestroyed();
        unregisterPremiumReceiver();
    }

    private void unregisterPremiumReceiver() {
        // The null check and clearing make a second call a no-op, e.g. detach followed by service
        // destruction.
        if (premiumReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(premiumReceiver);
            premiumReceiver = null;
        }
    }

    @Override
    public void release() {
        super.release();
        // Undoes the addListener from the constructor after the base release.
        owner.getContext().removeListener(this);
    }

    private void onPremiumActivated() {
        adapter.removeAdItem();
    }

}
