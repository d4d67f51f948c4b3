/*
 * Keeps the clock row at the head of the notification list up to date. onResume registers a
 * broadcast receiver on the held context for time ticks, time, date and timezone changes, and
 * power and battery events. onPause or onServiceDestroyed unregisters it and clears the field, so
 * a second call finds null and does nothing. Each broadcast asks the adapter passed to setListener
 * to rebind position 0 with a Bundle payload. The time and date text are read from TimeFormatter
 * on every call.
 */
package com.belvonex.controlcenter.service.holder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.inoty.control.center.R;
import com.belvonex.controlcenter.service.SlideOutService;
import com.belvonex.controlcenter.service.controls.Controller;
import com.belvonex.controlcenter.util.TimeFormatter;

public class ClockItem extends ListItem implements SlideOutService.DestroyListener, Controller {
    private final Context context;
    private RecyclerView.Adapter listener;
    private BroadcastReceiver receiver;

    public ClockItem(Context context) {
        this.context = context;
    }

    /**
     * Returns this so the adapter can register itself and keep the item in one expression, as the
     * NotificationsAdapter constructor does.
     */
    public ClockItem setListener(RecyclerView.Adapter listener) {
        this.listener = listener;
        return this;
    }

    String getTimeText() {
        return TimeFormatter.currentTime();
    }

    String getDateText() {
        return TimeFormatter.today();
    }

    @Override
    public int getLayoutId() {
        return R.layout.vh_clock;
    }

    @Override
    boolean isSameItem(ListItem item) {
        return item instanceof ClockItem;
    }

    @Override
    boolean isContentSame(ListItem item) {
        // Always true, so list diffs never rebind the clock; its refresh comes only from the
        // receiver below.
        return true;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
        receiver = new TimeTickReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onPause() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onServiceDestroyed() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private class TimeTickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener != null) {
                Bundle payload = new Bundle();
                payload.putBoolean("UPDATE_DATE_CHANGED", true);
                // NotificationsAdapter puts the clock at position 0 when it builds the list. A
                // Bundle payload makes the adapter call bindPayload and then updateState on that
                // row instead of doing a full rebind.
                listener.notifyItemChanged(0, payload);
            }
        }
    }
}
