/*
 * Shows a small overlay window holding a drag thumb that the user pulls to slide out the panel
 * content. The base class does the dragging and window placement. This subclass inflates the thumb
 * layout, supplies its content and gravity, and scales the thumb in or out around the host's
 * onOverlayShown and removeOverlay calls. Local broadcasts keep it in step with preferences: a
 * visibility action re-applies the thumb preference with a transition, and a gravity action
 * collapses the panel, which re-reads the gravity preference. Intents passed to handleIntent are
 * launched as new-task activities.
 */
package com.belvonex.controlcenter.service;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.inoty.control.center.R;
import com.belvonex.controlcenter.SlidingPanelManager;
import com.belvonex.controlcenter.util.AppPrefs;

@SuppressLint("ViewConstructor")
public class DragHandleView extends SlideOutViewBase
        implements SlidingPanelManager.IntentCallback {
    private BroadcastReceiver thumbReceiver;
    private View dragThumb;
    private View thumbView;

    public DragHandleView(SlideOutPanelManager host) {
        super(host, R.dimen.drag_handle_size_height);
    }

    @Override
    public void show(boolean animate) {
        // Runs the base setup first, so on the first call initViews has already set dragThumb
        // before it is scaled here.
        super.show(animate);
        if (animate) {
            dragThumb.setScaleX(0);
            dragThumb.setScaleY(0);
            // The host is told the overlay is shown only when the grow animation ends, not when it
            // starts.
            dragThumb.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setInterpolator(new OvershootInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            ((SlideOutPanelManager) host).onOverlayShown(DragHandleView.this, true);
                        }
                    });
        } else {
            // Restores the thumb at once, also when an earlier animated hide left it shrunk.
            dragThumb.setScaleX(1f);
            dragThumb.setScaleY(1f);
            ((SlideOutPanelManager) host).onOverlayShown(this, false);
        }
    }

    @Override
    void initViews() {
        inflate(getContext(), R.layout.view_overlay, this);
        dragThumb = this.findViewById(R.id.viewDragThumb);
        setOnTouchListener(this);
        thumbView = this.findViewById(R.id.viewThumb);
        updateThumbVisibility(false);
        // Registers this view as the IntentCallback for the slide-out content's actions; the
        // manager instance itself is not kept in a field.
        new SlidingPanelManager(getContext(), (SlideOutContent) getSlideOutContent()).setActionListener(this);

        // Both thumb actions share one receiver, which stays registered until release unregisters
        // it.
        thumbReceiver = new ThumbReceiver();
        IntentFilter intentFilter = new IntentFilter("MainActivity.BROADCAST_ACTION_THUMB_VISIBILITY");
        intentFilter.addAction("MainActivity.BROADCAST_ACTION_THUMB_GRAVITY");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(thumbReceiver, intentFilter);
    }

    @Override
    protected SlideOutContent createContent() {
        return new SlideOutContent(this, (SlideOutPanelManager) host);
    }

    @Override
    int getViewsGravity() {
        // Top placement pins the thumb to the top end. The base updateLayout turns END|TOP into
        // window gravity END|TOP, and BOTTOM|CENTER_HORIZONTAL into CENTER_HORIZONTAL|TOP with y
        // set near the display bottom.
        return AppPrefs.isGravityTop(getContext()) ? Gravity.END | Gravity.TOP :
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    }

    @Override
    protected View getDragThumb() {
        return dragThumb;
    }

    private void updateThumbVisibility(boolean animate) {
        // The change is animated through a delayed transition only on API 21 and later; INVISIBLE
        // rather than GONE keeps the thumb's space in the layout.
        if (animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            TransitionManager.beginDelayedTransition(this);
        boolean drawThumb = AppPrefs.isThumbVisible(getContext());
        thumbView.setVisibility(drawThumb ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void hide(boolean animate) {
        if (animate) {
            // Removal from the host, content cleanup and fling cancel wait for the shrink
            // animation to finish, in the same order as the immediate branch.
            dragThumb.animate()
                    .scaleX(0f)
                    .scaleY(0f)
                    .setInterpolator(new AnticipateInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            ((SlideOutPanelManager) host).removeOverlay(DragHandleView.this, true);
                            ((SlideOutContent) getSlideOutContent()).onPanelHidden();
                            cancelFling();
                        }
                    });
        } else {
            ((SlideOutPanelManager) host).removeOverlay(this, false);
            ((SlideOutContent) getSlideOutContent()).onPanelHidden();
            cancelFling();
        }
    }

    @Override
    public void release() {
        super.release();
        // Nulling the receiver after unregistering makes a second release call skip it.
        if (thumbReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(thumbReceiver);
            thumbReceiver = null;
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        if (intent != null) {
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK; the
            // flag is added to the caller's own intent object.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // A missing target activity is reported to Crashlytics and swallowed, so the
                // overlay stays up.
                com.crashlytics.android.Crashlytics.logException(e);
            }
        }
    }

    private class ThumbReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("MainActivity.BROADCAST_ACTION_THUMB_VISIBILITY".equals(intent.getAction())) {
                    updateThumbVisibility(true);
                } else if ("MainActivity.BROADCAST_ACTION_THUMB_GRAVITY".equals(intent.getAction())) {
                    // collapse re-runs the base updateLayout, which reads the new gravity
                    // preference and repositions the window.
                    collapse();
                }
            }
        }
    }
}
