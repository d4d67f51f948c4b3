/*
 * Turns status bar notifications into NotificationItem rows, keeping only those that pass every
 * Filter in the list. resetFilters installs a single PackageFilter that drops notifications posted
 * by the "android" package. Every method locks the instance, so the filter list cannot be replaced
 * while a batch or a single notification is being checked.
 */
package com.belvonex.controlcenter.service.holder;

import android.content.Context;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;

class NotificationFilter {
    private final ArrayList<Filter> filters = new ArrayList<>();
    private boolean filtering = false;

    NotificationFilter(Context context) {
        resetFilters(context);
    }

    synchronized void resetFilters(Context context) {
        filters.clear();
        PackageFilter filter = new PackageFilter("android");
        filters.add(filter);
    }

    synchronized ArrayList<ListItem> filter(Context context, StatusBarNotification... statusBarNotifications) {
        ArrayList<ListItem> items = new ArrayList<>();
        // A null array gives an empty list rather than an error.
        if (statusBarNotifications != null) {
            filtering = true;
            for (StatusBarNotification notification : statusBarNotifications) {
                if (matches(notification)) {
                    items.add(new NotificationItem(notification));
                }
            }
            filtering = false;
        }
        return items;
    }

    synchronized boolean matches(StatusBarNotification notification) {
        // With no filters every notification passes; one rejecting filter is enough to drop it.
        for (Filter filter : filters) {
            if (!filter.matches(notification)) {
                return false;
            }
        }
        return true;
    }

    abstract static class Filter {
        abstract boolean matches(StatusBarNotification sbn);
    }

    static class PackageFilter extends Filter {
        private final String packageName;

        PackageFilter(String packageName) {
            this.packageName = packageName;
        }

        @Override
        boolean matches(StatusBarNotification notification) {
            // True means keep: a notification passes only when its package differs from the stored
            // name.
            return !notification.getPackageName().equals(packageName);
        }
    }
}
