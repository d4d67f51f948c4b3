/*
 * Feeds the slide-out panel's RecyclerView with a list whose row 0 is the clock, row 1 the ad when
 * one is shown, and notification rows from firstItemIndex on. connect binds to
 * MusicNotificationService. When the connection arrives, the active notifications are filtered and
 * a posted DataSetChangeRunnable rebuilds the list and diffs it against the old one. After that
 * the service calls onPosted and onRemoved, which post AddItemRunnable or RemoveItemRunnable, so
 * changes that come from the service run on the RecyclerView's UI thread. A 20-second
 * timeTickRunnable sends TIME_TICK payloads to notification rows while bound. connect, and
 * disconnect while bound, use the attached RecyclerView.
 */
package com.belvonex.controlcenter.service.holder;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.debug.log.DebugLog;
import com.belvonex.controlcenter.mediaController.MusicNotificationService;
import com.belvonex.controlcenter.service.NotificationDragView;
import com.belvonex.controlcenter.util.AppPrefs;

import java.util.ArrayList;
import java.util.List;

public class NotificationsAdapter extends RecyclerView.Adapter<ItemViewHolder> implements ServiceConnection, MusicNotificationService.NotificationListener {
    /**
     * The panel that owns the list; slideTo(true, true) is called on it after a notification is
     * opened and by the ad row on a click.
     */
    protected final NotificationDragView controller;
    private final NotificationFilter filter;
    private final ClockItem clockItem;

    private final Context context;

    /**
     * Null until connect or the first DataSetChangeRunnable fills it; getItemCount treats null as
     * an empty list.
     */
    private ArrayList<ListItem> items;
    private RecyclerView recyclerView;
    /**
     * Set at the end of connect and never cleared here, so from then on each connection's
     * notifications go through changeDataSet.
     */
    private boolean connecting = false;
    private boolean bound = false;
    private FacebookAdItem adItem;
    /**
     * Insert point for new notifications and the start of the ranges used by closeAllNotifications
     * and the time tick.
     */
    private int firstItemIndex = 1; // 1 or 2 depending on an ad being shown
    private MusicNotificationService notificationService;

    public NotificationsAdapter(NotificationDragView panel, ClockItem clock) {
        this.context = panel.getContext();
        controller = panel;
        // setListener returns the clock itself, so the clock's broadcasts rebind row 0 of this
        // adapter.
        clockItem = clock.setListener(this);
        filter = new NotificationFilter(this.context);
    }

    public void connect() {
        if (bound) {
            Log.w("NotificationsAdapter", "connect: already bound");
        } else {
            // Ads are shown only to non-premium users who have the notification ad preference on;
            // the ad row then pushes notifications down to index 2.
            if (!AppPrefs.isPremiumUser(context) && AppPrefs.isNotificationAd(context)) {
                adItem = new FacebookAdItem(context, this);
                firstItemIndex = 2;
            } else {
                adItem = null;
                firstItemIndex = 1;
            }

            Intent intent = new Intent(context, MusicNotificationService.class);
            intent.setAction("NotificationService.DIRECT_BIND");
            // Binding with flags 0 does not create the service, so the code first checks that it
            // is running. If either step fails, the list is shown at once as the clock, the
            // optional ad and an error row.
            if (MusicNotificationService.isServiceRunning(MusicNotificationService.class, context) && context.bindService(intent, this, 0)) {
                bound = true;
            } else {
                Log.e("NotificationsAdapter", "NotificationsAdapter: notification service failed to bind");
                items = new ArrayList<>();
                items.add(clockItem);
                if (adItem != null) items.add(adItem);
                items.add(new ErrorItem("Error connecting to the notification service"));
                notifyDataSetChanged();
            }
            // Removing first keeps a single pending tick when connect runs again; the first tick
            // comes 20 seconds after connecting.
            recyclerView.removeCallbacks(timeTickRunnable);
            recyclerView.postDelayed(timeTickRunnable, 1000 * 20);
            connecting = true;
        }
    }

    public void disconnect() {
        if (notificationService != null) {
            // Detaches the listener first so no later post or removal callbacks reach this adapter
            // after it disconnects.
            notificationService.setListener(null);
            notificationService = null;
        }
        if (bound) {
            context.unbindService(this);
            bound = false;
            recyclerView.removeCallbacks(timeTickRunnable);
        }
    }

    public void refresh() {
        // Only requests a redraw; no row is rebound.
        recyclerView.invalidate();
    }

    /**
     * Runs the notification's delete intent, then asks the service to cancel it. The row is not
     * removed here: rows leave the list only through RemoveItemRunnable, which onRemoved posts.
     * The cast expects a notification row.
     */
    void closeNotification(int position) {
        if (position >= 0 && notificationService != null) {
            NotificationItem item = (NotificationItem) items.get(position);
            PendingIntent deleteIntent = item.getNotification().deleteIntent;
            if (deleteIntent != null) {
                try {
                    deleteIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            cancelNotification(item.statusBarNotification);
        } else {
            Log.e("NotificationsAdapter", "closeNotification: position invalid or notification service disconnected");
        }
    }

    void openNotification(int position) {
        if (position >= 0 && notificationService != null) {
            NotificationItem item = (NotificationItem) items.get(position);
            // Closes the swipe state of every other row before the notification's intent runs.
            collapseNotification(position);
            onNotificationOpenRequest(item);
            controller.slideTo(true, true);
        } else {
            Log.e("NotificationsAdapter", "openNotification: position invalid or notification service disconnected");
        }
    }

    /**
     * Sends the collapse payload to every row except position. Example with 5 rows: position 2
     * updates the ranges (0, 2) and (3, 2), that is rows 0, 1, 3 and 4; position 0 updates (1, 4);
     * position 4 updates (0, 4).
     */
    public void collapseNotification(int position) {
        if (position >= 0 && items.size() >= firstItemIndex)
            if (position == 0) {
                notifyItemRangeChanged(1, items.size() - 1, "UPDATE_COLLAPSE_NOTIFICATION");
            } else if (position == items.size() - 1) {
                notifyItemRangeChanged(0, items.size() - 1, "UPDATE_COLLAPSE_NOTIFICATION");
            } else {
                notifyItemRangeChanged(0, position, "UPDATE_COLLAPSE_NOTIFICATION");
                notifyItemRangeChanged(position + 1, items.size() - 1 - position, "UPDATE_COLLAPSE_NOTIFICATION");
            }
    }


    public void onNotificationOpenRequest(Object data) {
        if (data instanceof NotificationItem) {
            // Looks the row up again by identity so the stored copy's flags and content intent are
            // used; when it is missing, the passed item is used and position stays -1.
            int position = indexOf((NotificationItem) data);
            NotificationItem item = (NotificationItem) data;
            if (position < 0) {
                Log.e("NotificationsAdapter", "onNotificationOpenRequest: notification was not found in the list, pending intent might be cancelled");
            } else {
                item = (NotificationItem) items.get(position);
            }
            Notification notification = item.getNotification();
            PendingIntent intent = notification.contentIntent;
            // Auto-cancel notifications are cancelled through the service, as a click on them
            // would do; for the others only the row is collapsed.
            if ((item.getNotification().flags & Notification.FLAG_AUTO_CANCEL) == Notification.FLAG_AUTO_CANCEL) {
                cancelNotification(item.statusBarNotification);
            } else {
                notifyItemChanged(position, "UPDATE_COLLAPSE_NOTIFICATION");//close this one
            }
            if (intent != null) {
                try {
                    intent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            } else {
                Log.w("NotificationsAdapter", "openNotification: this notification had no intent to run - " + item.statusBarNotification.getPackageName());
            }
        }
    }

    /**
     * Cancels by key on API 21 and later, and by package, tag and id before that.
     * notificationService must be non-null; openNotification and closeNotification check this
     * before the call.
     */
    private void cancelNotification(StatusBarNotification sbg) {
        DebugLog.log("cancelNotification");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            notificationService.cancelNotification(sbg.getKey());
        else
            notificationService.cancelNotification(sbg.getPackageName(), sbg.getTag(), sbg.getId());
    }

    private void changeDataSet(StatusBarNotification[] statusBarNotifications) {
        Log.d("NotificationsAdapter", "changeDataSet: reloading dataSet");
        // Filtering and diffing run later on the UI thread through post; with no attached
        // RecyclerView the update is dropped.
        if (recyclerView != null)
            recyclerView.post(new DataSetChangeRunnable(statusBarNotifications));
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        notificationService = ((MusicNotificationService.NotificationBinder) service).getService();
        notificationService.setListener(this);
        StatusBarNotification[] statusBarNotifications = null;
        try {
            // A RuntimeException here is reported to Crashlytics with the connection count and
            // leaves the list unchanged.
            statusBarNotifications = notificationService.getActiveNotifications();
        } catch (RuntimeException e) {
            Crashlytics.log("NotiAdapter: " + reconnectCount + " got " + e.getMessage());
            Crashlytics.logException(e);
        }
        // Counts each connection callback; the count appears only in the Crashlytics message.
        reconnectCount++;
        if (statusBarNotifications != null) {
            if (connecting) {
                changeDataSet(statusBarNotifications);
            } else {
                items = filter.filter(context, statusBarNotifications);
            }
        } else {
            Log.e("NotificationsAdapter", "onServiceConnected: connected but active notifications are null");
        }
    }

    private int reconnectCount = 0;

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.e("NotificationsAdapter", "onServiceDisconnected: disconnected from the service!");
        // Clearing the reference makes the open, close and cancel paths treat the service as gone;
        // bound stays true, so disconnect still unbinds.
        notificationService.setListener(null);
        notificationService = null;
    }

    @Override
    public void onPosted(StatusBarNotification statusBarNotification) {
        Log.d("NotificationsAdapter", "onNotificationPosted: " + statusBarNotification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + " from " + statusBarNotification.getPackageName());

        // Notifications the filter rejects never reach the list; accepted ones go to the UI thread
        // as an AddItemRunnable.
        if (recyclerView != null && filter.matches(statusBarNotification))
            recyclerView.post(new AddItemRunnable(statusBarNotification));
    }

    @Override
    public void onRemoved(StatusBarNotification statusBarNotification) {
        Log.d("NotificationsAdapter", "onNotificationRemoved title: " + statusBarNotification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
        // Rejected notifications were never added, so their removals are ignored too.
        if (recyclerView != null && filter.matches(statusBarNotification))
            recyclerView.post(new RemoveItemRunnable(statusBarNotification));
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ItemViewHolder.create(this, parent, viewType);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder item, int position) {
        item.bindItem(items.get(position));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder item, int position, List<Object> payloads) {
        // With no payload the row is fully rebound.
        if (payloads.size() < 1) {
            onBindViewHolder(item, position);
        } else {
            ListItem listItem = items.get(position);
            boolean timeTick = false;
            boolean updateState = false;
            // Each Bundle is applied with bindPayload, then updateState runs once after the loop.
            // A TIME_TICK then calls partialBind, passing false when updateState has already run.
            for (Object payloadO : payloads) {
                if (payloadO instanceof Bundle) {
                    updateState = true;
                    item.bindPayload(listItem, (Bundle) payloadO);
                } else if (payloadO == "TIME_TICK") {
                    timeTick = true;
                } else if (payloadO == "UPDATE_COLLAPSE_NOTIFICATION") {
                    if (item instanceof SwipeViewHolder) {
                        ((SwipeViewHolder) item).closeSwipe(true);
                    }
                } else {
                    Log.e("NotificationsAdapter", "onBindViewHolder: invalid update object, only Bundles "
                            + "ViewHolderBase.TIME_TICK "
                            + "and NotificationViewHolder.UPDATE_COLLAPSE_NOTIFICATION are allowed: "
                            + payloadO.getClass().getName()
                            + " toString(): " + payloadO);
                }
            }
            if (updateState) {
                item.updateState(listItem);
            }
            if (timeTick) {
                item.partialBind(listItem, !updateState);
            }
        }
    }

    @Override
    public void onViewRecycled(ItemViewHolder holder) {
        holder.recycle();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The layout id doubles as the view type, so onCreateViewHolder receives a layout id as
        // viewType.
        return items.get(position).getLayoutId();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Stored for the posted runnables and time ticks; cleared on detach so service callbacks
        // stop posting.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @Override
    public void onViewAttachedToWindow(ItemViewHolder holder) {
        holder.onShown();
    }

    @Override
    public void onViewDetachedFromWindow(ItemViewHolder holder) {
        holder.onHidden();
    }

    private int indexOf(ListItem item) {
        // Linear scan that asks each stored row whether it matches the probe. Clock, ad and error
        // rows match only their own type, so a NotificationItem probe finds only notification
        // rows.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) return i;
        }
        return -1;
    }

    public void closeAllNotifications() {
        // Indexes stay valid through the loop because closeNotification does not remove rows
        // itself.
        for (int i = firstItemIndex; i < items.size(); i++) {
            closeNotification(i);
        }
    }

    public void removeAdItem() {
        if (adItem != null) {
            if (items != null) {
                // indexOf finds the ad row by its type; afterwards notifications start at index 1
                // again.
                int index = indexOf(adItem);
                if (index >= 0) {
                    items.remove(index);
                    notifyItemRemoved(index);
                }
            }
            adItem = null;
            firstItemIndex = 1;
        }
    }

    /**
     * Base for single-notification updates. It wraps the notification in a probe row and finds the
     * matching stored row, then passes that row with its index, or null and -1 when absent.
     * Nothing runs when detached or before the list exists.
     */
    private abstract class ItemUpdateRunnable implements Runnable {
        final StatusBarNotification notification;

        public ItemUpdateRunnable(StatusBarNotification notification) {
            this.notification = notification;
        }

        @Override
        public void run() {
            if (recyclerView == null || items == null) return;
            NotificationItem item = new NotificationItem(notification);

            int index = indexOf(item);
            boolean found = index > -1;

            ListItem existing = !found ? null : items.get(index);

            updateItem(item, existing, index);
        }

        abstract void updateItem(NotificationItem data, ListItem found, int index);
    }

    /**
     * Rebuilds the whole list as the clock, the optional ad, then the filtered notifications. The
     * first time, it replaces the list with a full refresh. Later it diffs old against new with
     * move detection and dispatches only the inserts, removals, moves and changes.
     */
    private final class DataSetChangeRunnable implements Runnable {
        final StatusBarNotification[] notifications;

        public DataSetChangeRunnable(StatusBarNotification[] statusBarNotifications) {
            notifications = statusBarNotifications;
        }

        @Override
        public void run() {
            if (recyclerView == null) return;
            ArrayList<ListItem> items = filter.filter(context, notifications);
            items.add(0, clockItem);
            if (adItem != null) items.add(1, adItem);
            if (NotificationsAdapter.this.items == null) {
                DebugLog.trace();
                NotificationsAdapter.this.items = items;
                notifyDataSetChanged();
            } else {
                DiffCallback callback = new DiffCallback(NotificationsAdapter.this.items, items);
                DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(callback, true);
                diffResult.dispatchUpdatesTo(NotificationsAdapter.this);
                NotificationsAdapter.this.items = items;
            }
        }
    }

    /**
     * Delegates matching, content comparison and payloads to the ListItem methods; a Bundle
     * payload reaches bindPayload, while null gives a normal rebind.
     */
    private final class DiffCallback extends DiffUtil.Callback {
        private final ArrayList<ListItem> oldItems, newItems;

        public DiffCallback(ArrayList<ListItem> oldItems, ArrayList<ListItem> newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return oldItems.get(oldItemPosition).isSameItem(newItems.get(newItemPosition));
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldItems.get(oldItemPosition).isContentSame(newItems.get(newItemPosition));
        }

        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            return oldItems.get(oldItemPosition).getChangePayload(newItems.get(newItemPosition));
        }
    }

    private final class AddItemRunnable extends ItemUpdateRunnable {
        public AddItemRunnable(StatusBarNotification statusBarNotification) {
            super(statusBarNotification);
        }

        @Override
        void updateItem(NotificationItem data, ListItem existing, int position) {
            if (existing == null) {
                // New notifications go to the top of the notification rows, just below the clock
                // and the ad; with an ad shown, for example, they are inserted at 2.
                items.add(firstItemIndex, data);
                notifyItemInserted(firstItemIndex);
            } else {
                // The stored row is always replaced, but a rebind is requested only when the post
                // time changed, carrying the extras diff as its payload.
                items.set(position, data);
                if (!existing.isContentSame(data)) {
                    notifyItemChanged(position, existing.getChangePayload(data));
                }
            }
        }
    }

    private final class RemoveItemRunnable extends ItemUpdateRunnable {
        public RemoveItemRunnable(StatusBarNotification statusBarNotification) {
            super(statusBarNotification);
        }

        @Override
        void updateItem(NotificationItem data, ListItem existing, int position) {
            if (existing == null) {
                Log.w("NotificationsAdapter", "RemoveFromDataSetRunnable - updateItem: "
                        + "this item is not in the list: " + data.getPackageName());
            } else {
                items.remove(position);
                notifyItemRemoved(position);
            }
        }
    }

    /**
     * Every 20 seconds, sends TIME_TICK to the rows from firstItemIndex to the end; with 5 rows
     * and an ad, that is the range (2, 3). It reschedules only while bound and attached, and the
     * chain stops when no notification rows remain, until connect posts it again.
     */
    private final Runnable timeTickRunnable = new Runnable() {
        @Override
        public void run() {
            if (getItemCount() > firstItemIndex) {
                notifyItemRangeChanged(firstItemIndex, getItemCount() - firstItemIndex, "TIME_TICK");
                if (bound && recyclerView != null) {
                    recyclerView.removeCallbacks(this);
                    recyclerView.postDelayed(this, 20000);
                }
            }
        }
    };
}
