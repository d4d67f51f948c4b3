/*
 * Shows a single error message row: bindItem copies the ErrorItem's message into the text view,
 * while payload binds and recycling do nothing.
 */
package com.belvonex.controlcenter.service.holder;

import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import com.inoty.control.center.R;

class ErrorViewHolder extends ItemViewHolder<ErrorItem> {

    final AppCompatTextView errorText;

    ErrorViewHolder(NotificationsAdapter controller, View itemView) {
        super(controller, itemView);
        errorText = itemView.findViewById(R.id.txtVHNotificationErrorMessage);
    }

    @Override
    void bindItem(ErrorItem errorItem) {
        errorText.setText(errorItem.message);
    }

    @Override
    void recycle() {
    }

    @Override
    void bindPayload(ErrorItem errorItem, Bundle payload) {
    }
}
