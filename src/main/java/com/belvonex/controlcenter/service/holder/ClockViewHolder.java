/*
 * Shows the clock header row with time and date from a ClockItem, plus a button that clears every
 * notification through the adapter. A full bind and a payload carrying "UPDATE_DATE_CHANGED" set
 * the same two texts; other payloads change nothing.
 */
package com.belvonex.controlcenter.service.holder;

import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import com.inoty.control.center.R;

class ClockViewHolder extends ItemViewHolder<ClockItem> implements View.OnClickListener {

    final AppCompatTextView hoursText;
    final AppCompatTextView dateText;
    final View clearButton;

    ClockViewHolder(NotificationsAdapter controller, View itemView) {
        super(controller, itemView);
        hoursText = itemView.findViewById(R.id.txtVHClockHours);
        dateText = itemView.findViewById(R.id.txtVHClockDate);
        clearButton = itemView.findViewById(R.id.txtVHClockClearNoti);
        // The holder is its own listener, and onClick does not check the view, because only this
        // button is wired to it.
        clearButton.setOnClickListener(this);
    }

    @Override
    void bindItem(ClockItem clockItem) {
        dateText.setText(clockItem.getDateText());
        hoursText.setText(clockItem.getTimeText());
    }

    @Override
    void recycle() {
    }

    @Override
    void bindPayload(ClockItem clockItem, Bundle payload) {
        // Payloads without this key leave the shown time and date untouched.
        if (payload.containsKey("UPDATE_DATE_CHANGED")) {
            dateText.setText(clockItem.getDateText());
            hoursText.setText(clockItem.getTimeText());
        }
    }

    @Override
    public void onClick(View v) {
        controller.closeAllNotifications();
    }
}
