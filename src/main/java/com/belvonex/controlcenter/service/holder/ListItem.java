/*
 * Base row type for the notification list; by default nothing matches and no payload is given, so
 * subclasses override these to take part in diffing.
 */
package com.belvonex.controlcenter.service.holder;

import android.os.Bundle;

abstract class ListItem {

    boolean isSameItem(ListItem other) {
        return false;
    }

    boolean isContentSame(ListItem item) {
        return false;
    }

    Bundle getChangePayload(ListItem item) {
        return null;
    }

    public abstract int getLayoutId();

}
