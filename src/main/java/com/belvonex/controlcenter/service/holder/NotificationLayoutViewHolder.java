/*
 * Looks up the views shared by a standard notification row: icon, title, message, time
 * chronometer, app name, progress bar and count. Subclasses bind notification data into these
 * final fields, while swipe and press behaviour comes from SwipeViewHolder. Each field is filled
 * once per holder in the constructor, so a layout without one of these IDs leaves that field null.
 */
package com.belvonex.controlcenter.service.holder;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ProgressBar;

import com.inoty.control.center.R;

public abstract class NotificationLayoutViewHolder<T extends NotificationItem>
        extends SwipeViewHolder<T> {
    final AppCompatImageView iconView;
    final AppCompatTextView titleView;
    final AppCompatTextView messageView;
    final Chronometer timeView;
    final AppCompatTextView appNameView;
    final ProgressBar progressBar;
    final AppCompatTextView numberView;

    NotificationLayoutViewHolder(NotificationsAdapter controller, View itemView) {
        super(controller, itemView);
        iconView = itemView.findViewById(R.id.imgVHNotificationIcon);
        titleView = itemView.findViewById(R.id.txtVHNotificationTitle);
        appNameView = itemView.findViewById(R.id.txtVHNotificationAppName);
        messageView = itemView.findViewById(R.id.txtVHNotificationMessage);
        timeView = itemView.findViewById(R.id.txtVHNotificationTime);
        progressBar = itemView.findViewById(R.id.prgVHNotificationProgress);
        numberView = itemView.findViewById(R.id.txtVHNotificationNumber);
    }
}
