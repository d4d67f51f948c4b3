/*
 * Wraps one StatusBarNotification as a list row and tells the adapter's diffing how to match and
 * compare it. Identity is the notification key on API 20 and later, and package, id and tag before
 * that. Content counts as unchanged while the post time stays the same. getChangePayload builds a
 * Bundle holding only the extras that differ, plus any removed keys and a new icon level, and the
 * adapter passes it to the view holder's bindPayload. getNotification returns the public version
 * when asked to and when one exists.
 */
package com.belvonex.controlcenter.service.holder;

import android.app.Notification;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.util.ArraySet;
import android.widget.ImageView;

import com.inoty.control.center.R;
import com.belvonex.controlcenter.util.ObjectUtils;

public class NotificationItem extends ListItem {
    /**
     * Extra keys that getChangePayload adds to the payload; they share the Bundle with the copied
     * extras keys.
     */
    static String KEY_LEVEL_CHANGE = "BUNDLE_CHANGE_NOTIFICATION_LEVEL";
    static String KEY_REMOVED_EXTRA_KEYS = "BUNDLE_CHANGE_REMOVED_NOTIFICATION_EXTRA_KEYS";
    final StatusBarNotification statusBarNotification;
    private final boolean usePublicVersion;

    public NotificationItem(StatusBarNotification statusBarNotification) {
        this(statusBarNotification, false);
    }

    public NotificationItem(StatusBarNotification statusBarNotification, boolean usePublicVersion) {
        this.statusBarNotification = statusBarNotification;
        this.usePublicVersion = usePublicVersion;
    }

    /**
     * Shows the posting app's icon. If the package is no longer installed, the stack trace is
     * printed and the view keeps its previous image.
     */
    public void loadIcon(ImageView imageView) {
        final PackageManager packageManager = imageView.getContext().getPackageManager();
        try {
            Drawable icon = packageManager.getApplicationIcon(statusBarNotification.getPackageName());
            imageView.setImageDrawable(icon);
        } catch (PackageManager.NameNotFoundException packageNotFoundException) {
            packageNotFoundException.printStackTrace();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.vh_notification_normal;
    }

    public Notification.Action[] getActions() {
        return getNotification().actions;
    }

    public String getPackageName() {
        return statusBarNotification.getPackageName();
    }

    Notification getNotification() {
        // publicVersion exists from API 21. It is returned only when requested and non-null;
        // otherwise the full notification is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && usePublicVersion && statusBarNotification.getNotification().publicVersion != null) {
            return statusBarNotification.getNotification().publicVersion;
        }
        return statusBarNotification.getNotification();
    }

    @Override
    boolean isSameItem(ListItem item) {
        if (item instanceof NotificationItem) {
            NotificationItem other = (NotificationItem) item;
            // getKey exists from API 20; before that, package name, id and tag together identify a
            // notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
                return statusBarNotification.getKey().equals(other.statusBarNotification.getKey());
            else
                return statusBarNotification.getPackageName().equals(other.statusBarNotification.getPackageName()) &&
                        statusBarNotification.getId() == other.statusBarNotification.getId() && ObjectUtils.areEqual(statusBarNotification.getTag(), other.statusBarNotification.getTag());

        }
        return false;
    }

    @Override
    boolean isContentSame(ListItem item) {
        //special condition used when updating notification data
        NotificationItem other = (NotificationItem) item;
        // The adapter reaches this only for rows already matched by isSameItem, and only a
        // NotificationItem matches another NotificationItem, so the cast holds there.
        return statusBarNotification.getPostTime() == other.statusBarNotification.getPostTime();
    }

    public boolean isUsePublicVersion() {
        return usePublicVersion;
    }

    @Override
    Bundle getChangePayload(ListItem item) {
        NotificationItem other = (NotificationItem) item;

        Bundle current = this.getNotification().extras;
        Bundle newExtras = other.getNotification().extras;

        // Starts from a full copy of the new extras and strips every key whose value is equal in
        // the old extras. Example: old {title "A", text "B", big "X"} and new {title "A", text
        // "C"} give the payload {text "C"} plus the removed keys [big].
        Bundle payload = (Bundle) other.getNotification().extras.clone();

        // Every old key starts here, and the loop removes each key that the new extras also hold,
        // leaving only the keys that were dropped.
        ArraySet<String> oldKeys = new ArraySet<>(current.keySet());

        for (String diffKey : newExtras.keySet()) {
            Object newObject = other.getNotification().extras.get(diffKey);
            Object oldObject = this.getNotification().extras.get(diffKey);
            oldKeys.remove(diffKey);
            // A null new value, or a value whose equals is identity, such as an array, stays in
            // the payload even when its content is unchanged.
            if (newObject != null && newObject.equals(oldObject)) {
                payload.remove(diffKey);
            }
        }
        if (oldKeys.size() > 0) {//keys that were in the old extras but are missing from the new ones
            KeyListParcelable keyListParcelable = new KeyListParcelable(oldKeys);
            payload.putParcelable(KEY_REMOVED_EXTRA_KEYS, keyListParcelable);
        }
        // A change in icon level is recorded as the new level.
        if (this.getNotification().iconLevel != other.getNotification().iconLevel) {
            payload.putInt(KEY_LEVEL_CHANGE, other.getNotification().iconLevel);
        }
        return payload;
    }

}
