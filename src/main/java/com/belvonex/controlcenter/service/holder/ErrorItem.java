/*
 * Row that shows an error message in its own layout; any two error rows count as the same item
 * with unchanged content, so a diff never rebinds one.
 */
package com.belvonex.controlcenter.service.holder;

import com.inoty.control.center.R;

class ErrorItem extends ListItem {

    final String message;

    ErrorItem(String message) {
        this.message = message;
    }

    @Override
    public int getLayoutId() {
        return R.layout.vh_notification_error;
    }

    @Override
    boolean isSameItem(ListItem item) {
        return item instanceof ErrorItem;
    }

    @Override
    boolean isContentSame(ListItem item) {
        return true;
    }

}
