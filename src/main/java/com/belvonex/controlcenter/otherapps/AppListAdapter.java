/*
 * A RecyclerView adapter listing launchable installed apps in two sections, each led by a header
 * row. The INCLUDE section holds the saved selection and the EXCLUDE section holds the rest,
 * sorted. Adapter positions run through selectedItems first and then through otherItems. Tapping a
 * row's action button toggles the app between sections. The RecyclerView is notified of the change
 * and the move, a local broadcast is sent, and the selection is saved. Because the header is
 * counted, at most four apps can be selected.
 */
package com.belvonex.controlcenter.otherapps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.inoty.control.center.R;
import com.belvonex.controlcenter.util.AppPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private int selectedCount = 0;

    private final AppInfo header, otherHeader;
    private final List<AppInfo> otherItems = new ArrayList<>();
    /**
     * Holds the INCLUDE header at index 0, then the apps in saved order, with newly selected apps
     * appended. This list is not sorted.
     */
    private List<AppInfo> selectedItems = new ArrayList<>();


    public AppListAdapter(Context context) {
        this.context = context;
        // headers
        header = new AppInfo("INCLUDE", "");
        header.setFirstHeader(true);
        otherHeader = new AppInfo("EXCLUDE", "");
        otherHeader.setFirstHeader(false);
        // both entries are list headers
        header.setHeader(true);
        otherHeader.setHeader(true);
        selectedItems.add(header);
        selectedItems.addAll(AppPrefs.getSelectedApps(context));
        otherItems.add(otherHeader);
        PackageManager pm = context.getPackageManager();


        for (ApplicationInfo app : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {

            // only apps that can be launched are listed
            if (hasLaunchIntent(pm, app.packageName)) {
                AppInfo app_info = new AppInfo(pm.getApplicationLabel(app).toString(), app.packageName);
                // An app equal to a saved entry is kept out of the EXCLUDE section. Saved entries
                // that are no longer launchable remain in selectedItems.
                if (selectedItems.contains(app_info)) {
                    app_info.setSelected(true);
                } else {
                    otherItems.add(app_info);
                }
            }
        }
        // AppComparator puts the header first, then selected apps, then orders by name. Since
        // everything here is unselected, the result is the EXCLUDE header followed by apps in
        // alphabetical order.
        Collections.sort(otherItems, new AppComparator());
    }
    private static boolean hasLaunchIntent(PackageManager packageManager, String packageName) {
        return packageManager.getLaunchIntentForPackage(packageName) != null;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 is a header and 1 is an app, matching getItemViewType.
        switch(viewType) {
            case 0:
                View headerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_header_apps, parent, false);
                return new HeaderViewHolder(headerView);
            case 1:
                View otherAppsView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_other_apps, parent, false);
                return new AppViewHolder(otherAppsView);
            default:
                throw new RuntimeException("No view holder for view type: " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof AppViewHolder) {
            ((AppViewHolder)holder).bind(getItem(position));
        } else {
            ((HeaderViewHolder)holder).bind(getItem(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return !getItem(position).isHeader() ? 1 : 0;
    }

    private void toggleItem(int pos) {
        AppInfo item = getItem(pos);
        if(item.isSelected()) {
            // is already enabled, need to move to other items
            moveToOthers(item, pos);
        } else {
            // is disabled
            // need to move to enabled items
            moveToSelected(item, pos);
        }

    }

    /**
     * The selected section comes first, so an item's index in selectedItems is also its adapter
     * position. Example: selected [header, A, B], others [header2, C, E]. Removing A gives
     * oldIndex 1, selected [header, B] of size 2, and others [header2, A, C, E], so newIndex is 1
     * + 2 = 3.
     */
    private void moveToOthers(AppInfo item, int oldPos) {
        int oldIndex = selectedItems.indexOf(item); // what position the selected item is currently at
        item.setSelected(false); // toggle selected

        // The item is reported changed (its action icon flips) and then moved; the calls after
        // this keep adapter positions in step with the two lists.
        notifyItemChanged(oldPos);
        selectedItems.remove(item);
        otherItems.add(item);
        Collections.sort(otherItems, new AppComparator());

        // At this point the item has left selectedItems, so indexOf returns -1. The new position
        // is its index in otherItems offset by the remaining selected count.
        int newIndex = selectedItems.indexOf(item); // index possibly invalid, e.g. if item is in otherItems
        newIndex = newIndex != -1 ? newIndex : otherItems.indexOf(item) + selectedItems.size();
        notifyItemMoved(oldIndex, newIndex);
        saveSelection();
    }

    /**
     * The INCLUDE header is stripped from a copy, so only real apps are stored.
     */
    private void saveSelection() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MainActivity.BROADCAST_ACTION_PREMIUM_APPS"));
        List<AppInfo> infos = new ArrayList<>();
        infos.addAll(selectedItems);
        infos.remove(header);
        AppPrefs.setSelectedApps(context, infos);
    }

    /**
     * The limit counts the header, so a size below 5 allows a fifth entry, which means four apps
     * in total.
     */
    private void moveToSelected(AppInfo item, int oldPos) {
        if(selectedItems.size() < 5) {
            item.setSelected(true);
            notifyItemChanged(oldPos);
            // Computed before removal, while the item is still in otherItems. Example: selected
            // [header, B] of size 2 and others [header2, C, E]. C is at 1 + 2 = 3, and after being
            // appended it lands at newIndex 2.
            int oldIndex = otherItems.indexOf(item) + selectedItems.size(); // item must be in otherItems, if not we got a bug
            otherItems.remove(item);
            selectedItems.add(item);
            Collections.sort(otherItems, new AppComparator());
            int newIndex = selectedItems.indexOf(item); // index possibly invalid, e.g. if item is in otherItems
            newIndex = newIndex != -1 ? newIndex : otherItems.indexOf(item) + selectedItems.size();
            notifyItemMoved(oldIndex, newIndex);
            saveSelection();
        } else {
            // only 4 high priority items allowed, show error
            Toast.makeText(context, "Only 4 apps allowed", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Positions below the selected count map directly. Example: with 3 selected entries, position
     * 4 gives otherItems.get(1).
     */
    private AppInfo getItem(int pos) {
        return pos < selectedItems.size() ? selectedItems.get(pos) : otherItems.get(pos - selectedItems.size());
    }

    @Override
    public int getItemCount() {
        return otherItems.size() + selectedItems.size();
    }

    /**
     * Only the INCLUDE header shows the top view, because it is the one flagged as first.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView headerText;
        private final View headerTopView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = (TextView)itemView.findViewById(R.id.header_text);
            headerTopView = itemView.findViewById(R.id.header_top);
        }

        public void bind(AppInfo header) {
            if(header.isFirstHeader()) { // is first item to show up in list
                headerTopView.setVisibility(View.VISIBLE);
            } else {
                headerTopView.setVisibility(View.GONE);
            }
            headerText.setText(header.getName());
        }

    }

    /**
     * This holder is an inner class so that clicks can reach the adapter's toggleItem.
     */
    public class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final PackageManager packageManager;
        private ImageView appIcon, actionButton;
        private TextView appNameText;


        public AppViewHolder(View itemView) {
            super(itemView);
            appIcon = (ImageView)itemView.findViewById(R.id.otherAppsImage);
            actionButton = (ImageView)itemView.findViewById(R.id.otherApps_actionButton);
            appNameText = (TextView)itemView.findViewById(R.id.appName_text);
            packageManager = appNameText.getContext().getPackageManager();
            actionButton.setOnClickListener(this);
        }


        public void bind(AppInfo appInfo) {
            appNameText.setText(appInfo.getName());
            // If the package can no longer be found, the exception is printed and the icon view
            // keeps its previous drawable.
            try {
                appIcon.setImageDrawable(packageManager.getApplicationIcon(appInfo.getPackageName()));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if(appInfo.isSelected()) {
                actionButton.setImageResource(R.drawable.ic_remove_circle);
            } else {
                actionButton.setImageResource(R.drawable.ic_add_circle);
            }
        }

        @Override
        public void onClick(View v) {
            // A row being removed or laid out has no position, and the tap is dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) toggleItem(position);
        }
    }
}
