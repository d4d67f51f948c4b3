/*
 * Base of every row holder in the notification list, typed by the item it binds. create inflates
 * the layout whose resource ID equals the view type and picks the matching subclass, so the
 * adapter's view types must be those layout IDs. Subclasses must implement full binds, payload
 * binds and recycling. bindData, partialBind, updateState, onShown and onHidden are optional hooks
 * that do nothing here. Each holder keeps the adapter as controller for calling back into it.
 */
package com.belvonex.controlcenter.service.holder;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.inoty.control.center.R;

public abstract class ItemViewHolder<DATATYPE> extends RecyclerView.ViewHolder {
    /**
     * Adapter that created this holder; subclasses call it to refresh, open, close or collapse
     * items.
     */
    final NotificationsAdapter controller;

    public ItemViewHolder(NotificationsAdapter controller, View itemView) {
        super(itemView);
        this.controller = controller;
    }

    void bindData(DATATYPE item) {
    }

    abstract void bindItem(DATATYPE item);

    void partialBind(DATATYPE item, boolean multiple) {
    }

    void updateState(DATATYPE item) {
    }

    abstract void bindPayload(DATATYPE item, Bundle payload);

    abstract void recycle();

    void onShown() {
    }

    void onHidden() {
    }

    public static ItemViewHolder create(NotificationsAdapter controller,
                                        ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The view type doubles as the layout resource, so inflation needs no lookup table.
        final View v = inflater.inflate(viewType, parent, false);
        ItemViewHolder vh;
        switch (viewType) {
            case R.layout.vh_clock:
                vh = new ClockViewHolder(controller, v);
                break;
            case R.layout.vh_notification_error:
                vh = new ErrorViewHolder(controller, v);
                break;
            case R.layout.vh_facebook_native_ad:
                vh = new AdViewHolder(controller, v);
                break;
            case R.layout.vh_notification_normal:
                vh = new NotificationViewHolder(controller, v);
                break;
            default:
                // Resolving the resource name makes the message readable; getResourceName itself
                // throws if the ID is not a resource.
                throw new IllegalArgumentException("Unknown viewtype: " +
                        parent.getContext().getResources().getResourceName(viewType));
        }
        return vh;
    }

    protected Context getContext() {
        return itemView.getContext();
    }
}
