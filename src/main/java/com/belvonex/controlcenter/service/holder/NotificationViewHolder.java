/*
 * Binds a posted status-bar notification into the standard row. A full bind reads the
 * notification's extras for icon, title and text, then sets app name, time, progress and count. A
 * payload bind receives only the changed extras: it first clears what was removed, then rebinds
 * the same fields from the delta bundle. bindData refreshes time, progress and count, while
 * partialBind touches only the time. bindItem and bindPayload call the superclass first, which
 * updates the swipe state.
 */
package com.belvonex.controlcenter.service.holder;

import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.transition.TransitionManager;
import android.view.View;

import com.debug.log.DebugLog;
import com.inoty.control.center.R;

import java.util.Set;

class NotificationViewHolder extends NotificationLayoutViewHolder {
    NotificationViewHolder(NotificationsAdapter controller, View itemView) {
        super(controller, itemView);
    }

    @Override
    void bindItem(NotificationItem notification) {
        // Updates clearable and long-click state before the views are filled.
        super.bindItem(notification);
        final Bundle extras = notification.getNotification().extras;

        setAppName(notification);
        bindIcon(notification, extras);
        bindTitle(extras);
        bindText(extras);
        bindWhen(notification);
        bindProgress(notification);
        bindNumber(notification);
    }

    private void setAppName(NotificationItem notification) {
        PackageManager pm = appNameView.getContext().getPackageManager();
        try {
            // If the package is not found, the exception is printed and the view keeps whatever
            // text it already had.
            ApplicationInfo ai = pm.getApplicationInfo(notification.getPackageName(), PackageManager.GET_META_DATA);
            appNameView.setText((String) pm.getApplicationLabel(ai));
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    void bindPayload(NotificationItem notification, Bundle deltas) {
        super.bindPayload(notification, deltas);
        // Animates the layout changes caused by the delta fields below, such as the message line
        // hiding or appearing.
        TransitionManager.beginDelayedTransition(contentLayout);
        // The delta bundle carries, under this key, the names of extras that disappeared.
        KeyListParcelable keysToRemove = deltas.getParcelable(
                NotificationItem.KEY_REMOVED_EXTRA_KEYS);
        if (keysToRemove != null) {
            Set<String> keysToRemoveSet = keysToRemove.getKeys();
            if (keysToRemoveSet != null) {
                if (keysToRemoveSet.contains(Notification.EXTRA_TITLE)) {
                    clearTitle();
                }
                if (keysToRemoveSet.contains(Notification.EXTRA_TEXT)) {
                    hideText();
                }
                // The icon is reset only when one icon type was removed and the other type is
                // absent from the deltas; if a replacement arrives, bindIcon below reloads it
                // instead.
                if (keysToRemoveSet.contains(Notification.EXTRA_SMALL_ICON)
                        && !deltas.containsKey(
                        Notification.EXTRA_LARGE_ICON)) {
                    resetIcon();
                } else if (keysToRemoveSet.contains(Notification.EXTRA_LARGE_ICON)
                        && !deltas.containsKey(
                        Notification.EXTRA_SMALL_ICON)) {
                    resetIcon();
                }
            }
        }
        setAppName(notification);
        // These binders act only on keys present in deltas, so unchanged fields keep their current
        // values.
        bindIcon(notification, deltas);
        bindTitle(deltas);
        bindText(deltas);

        if (deltas.containsKey(NotificationItem.KEY_LEVEL_CHANGE)) {
            // The level goes straight to the icon drawable, so a level-list icon switches its
            // shown state without a reload.
            iconView.setImageLevel(deltas.getInt(NotificationItem.KEY_LEVEL_CHANGE));
        }
    }

    @Override
    void bindData(NotificationItem notification) {
        bindWhen(notification);
        bindProgress(notification);
        bindNumber(notification);
    }

    @Override
    void partialBind(NotificationItem item, boolean now) {
        if (now) {
            bindWhen(item);
        }
    }

    private void bindTitle(Bundle extras) {
        if (extras.containsKey(Notification.EXTRA_TITLE)) {
            titleView.setText(extras.getCharSequence(Notification.EXTRA_TITLE));
        }
    }

    private void clearTitle() {
        titleView.setText(null);
    }

    private void bindText(Bundle extras) {
        if (extras.containsKey(Notification.EXTRA_TEXT)) {
            final CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);

            // A null or empty text hides the message line instead of leaving an empty gap.
            if (text == null || text.length() < 1) {
                messageView.setVisibility(View.GONE);
            } else {
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(text);
            }
        }
    }

    private void hideText() {
        messageView.setVisibility(View.GONE);
    }

    private void bindIcon(NotificationItem notification, Bundle extras) {
        // Either icon key triggers a reload through the item, which decides which icon to draw.
        if (extras.containsKey(Notification.EXTRA_LARGE_ICON)
                || extras.containsKey(Notification.EXTRA_SMALL_ICON)) {
            notification.loadIcon(iconView);
        }
    }

    private void resetIcon() {
        iconView.setImageDrawable(null);
        // Placeholder background shown where no icon remains.
        iconView.setBackgroundResource(R.drawable.bg_notification_small);
    }

    private void bindWhen(NotificationItem notification) {
        final Bundle extras = notification.getNotification().extras;
        final long when = notification.getNotification().when;
        // A chronometer left running by an earlier bind would overwrite the text set below.
        timeView.stop();

        if (extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER)) {
            timeView.setVisibility(View.VISIBLE);
            // Converts the wall-clock time into the elapsed-realtime timeline the Chronometer
            // counts on. Example: when 1,000,000 ms, wall now 1,060,000 ms, elapsed 500,000 ms
            // gives base 440,000, which is 60 s before now, so the chronometer reads 01:00.
            long base = when + (SystemClock.elapsedRealtime() - System.currentTimeMillis());
            timeView.setBase(base);
            DebugLog.log("using chronometer");
            // Count-down mode exists only on API 24 and above; older versions always count up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                timeView.setCountDown(extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
            }
            timeView.start();
            timeView.setOnChronometerTickListener(null);
        } else if (!notification.statusBarNotification.isOngoing()
                && extras.getBoolean(Notification.EXTRA_SHOW_WHEN)) {
            DebugLog.log("show when hour");
            timeView.setVisibility(View.VISIBLE);
            long time = System.currentTimeMillis() - notification.getNotification().when;
            // Under one minute reads "Just now"; a posting time in the future gives a negative
            // difference and lands here too. Anything older gets the framework's relative span.
            if (time < DateUtils.MINUTE_IN_MILLIS) {
                timeView.setText("Just now");
            } else {
                timeView.setText(DateUtils.getRelativeTimeSpanString(notification.getNotification().when));
            }
        } else {
            timeView.setVisibility(View.GONE);
        }
    }

    private void bindProgress(NotificationItem notification) {
        final Bundle extras = notification.getNotification().extras;

        // A maximum of 0 or less hides the bar; getInt returns 0 when the extra is absent.
        if (extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
            progressBar.setMax(extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            // The animated progress setter exists only from API 24.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                progressBar.setProgress(extras.getInt(Notification.EXTRA_PROGRESS), true);
            } else {
                progressBar.setProgress(extras.getInt(Notification.EXTRA_PROGRESS));
            }
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void bindNumber(NotificationItem notification) {
        // Counts are capped for display: 5 shows "(5)", 999 shows "(999)", 1000 or more shows
        // "(999 +)", and 0 or a negative count hides the view.
        if (notification.getNotification().number < 1) {
            numberView.setVisibility(View.GONE);
        } else {
            numberView.setVisibility(View.VISIBLE);
            if (notification.getNotification().number >= 1000) {
                numberView.setText("(999 +)");
            } else {
                numberView.setText("(" + String.valueOf(notification.getNotification().number) + ")");
            }
        }
    }

    @Override
    void recycle() {
        super.recycle();
        // A running animated icon is stopped before it is dropped, so it stops scheduling frames.
        if (iconView.getDrawable() instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) iconView.getDrawable();
            animationDrawable.stop();
        }
        iconView.setImageDrawable(null);
        // Stopping here keeps a recycled row from ticking for a notification it no longer shows.
        timeView.stop();
        timeView.setOnChronometerTickListener(null);
    }

    @Override
    public void onClick(View v) {
        // Taps on the content itself are ignored; only the swipe buttons reach the superclass
        // handler.
        if (v != contentLayout) {
            super.onClick(v);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Consumes the long click, so the system's default long-press handling does not follow.
        return true;
    }
}
