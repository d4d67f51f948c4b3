/*
 * Robolectric tests of the screen that chooses the shortcut apps shown in the panel, with a limit
 * of four included apps. Each test marks premium as owned through BillingService's test hook, runs
 * PremiumActivity once, installs test packages with labels, icons and optionally a launcher
 * activity into the shadow package manager, then opens SelectAppsActivity and reads its
 * RecyclerView back as strings. The tests cover the default selection, moving rows between INCLUDE
 * and EXCLUDE, the local broadcast the panel listens for, the list that AppPrefs returns, and the
 * refusal of a fifth app.
 */
package com.belvonex.controlcenter.otherapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvonex.controlcenter.PremiumActivity;
import com.belvonex.controlcenter.util.AppPrefs;
import com.inoty.control.center.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import billing.service.BillingService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Premium shortcut apps: the INCLUDE/EXCLUDE picker and the list it saves for the panel. */
@RunWith(RobolectricTestRunner.class)
public class SelectAppsActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());
    /**
     * Label to icon, so rows() can check each row shows the exact drawable installed for that app.
     */
    private final Map<String, Drawable> icons = new HashMap<>();
    private SelectAppsActivity activity;

    /** A user who bought premium; the screen is reached from the settings screen's select-apps row. */
    @Before
    public void buyPremium() {
        // Ownership is set before PremiumActivity runs; resetBilling undoes it so it cannot carry
        // into other tests.
        BillingService.setOwnedForTest("premium");
        Robolectric.buildActivity(PremiumActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // This app itself is listed as "Control Center" and needs an icon like the others.
        setIcon(app.getPackageName(), "Control Center");
    }

    @After
    public void resetBilling() {
        BillingService.resetForTest();
    }

    private void setIcon(String pkg, String label) {
        // The assertSame check in rows() compares identity, so each label needs its own drawable
        // object; the colour just differs per label.
        Drawable icon = new ColorDrawable(label.hashCode());
        packages.setApplicationIcon(pkg, icon);
        icons.put(label, icon);
    }

    private void install(String pkg, String label, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The label the picker shows as the app name.
        info.applicationInfo.nonLocalizedLabel = label;
        packages.installPackage(info);
        setIcon(pkg, label);
        // Only packages with an ACTION_MAIN / CATEGORY_LAUNCHER activity can be picked; the last
        // test shows a package without one appears in neither section.
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            packages.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(main, filter);
        }
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so the list is laid out
        // when rows() reads it.
        activity = Robolectric.buildActivity(SelectAppsActivity.class).setup().get();
    }

    /** The list as shown: headers by name, apps as "name -" (remove button) or "name +" (add button). */
    private List<String> rows() {
        RecyclerView list = activity.findViewById(R.id.apps_recyclerView);
        List<String> rows = new ArrayList<>();
        // Only rows currently laid out as children are read.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView header = row.findViewById(R.id.header_text);
            if (header != null) {
                rows.add(header.getText().toString());
                continue;
            }
            String name = ((TextView) row.findViewById(R.id.appName_text)).getText().toString();
            // The app name is the failure message, so a wrong icon names its row.
            assertSame(name, icons.get(name), ((ImageView) row.findViewById(R.id.otherAppsImage)).getDrawable());
            int action = shadowOf(((ImageView) row.findViewById(R.id.otherApps_actionButton)).getDrawable()).getCreatedFromResId();
            // An unknown action icon shows as " ?" so the list comparison names the row.
            rows.add(name + (action == R.drawable.ic_remove_circle ? " -" : action == R.drawable.ic_add_circle ? " +" : " ?"));
        }
        return rows;
    }

    private void tapAction(String name) {
        RecyclerView list = activity.findViewById(R.id.apps_recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.appName_text);
            if (label != null && label.getText().toString().equals(name)) {
                list.getChildAt(i).findViewById(R.id.otherApps_actionButton).performClick();
                // Gives the list 100 ms to rebuild after the move.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static List<String> names(List<AppInfo> apps) {
        List<String> names = new ArrayList<>();
        for (AppInfo info : apps) names.add(info.getName());
        return names;
    }

    /**
     * Five packages here plus this app make six apps in all.
     */
    private void installSix() {
        install("org.delta", "Delta", true);
        install("org.alpha", "Alpha", true);
        install("com.echo", "Echo", true);
        install("org.charlie", "Charlie", true);
        install("net.bravo", "Bravo", true);
    }

    @Test
    public void movingAppsBetweenSectionsSavesWhatThePanelShows() {
        installSix();
        // The panel re-reads the saved apps when the picker announces a change.
        final List<List<String>> panelShows = new ArrayList<>();
        BroadcastReceiver panel = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                panelShows.add(names(AppPrefs.getSelectedApps(context)));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(panel,
                new IntentFilter("MainActivity.BROADCAST_ACTION_PREMIUM_APPS"));
        open();
        // INCLUDE keeps the selection order (Control Center, then install order), while EXCLUDE is
        // sorted by name: Bravo before Charlie although Charlie was installed first.
        assertEquals(Arrays.asList("INCLUDE", "Control Center -", "Delta -", "Alpha -", "Echo -",
                "EXCLUDE", "Bravo +", "Charlie +"), rows());

        tapAction("Delta");
        assertEquals(Arrays.asList("INCLUDE", "Control Center -", "Alpha -", "Echo -",
                "EXCLUDE", "Bravo +", "Charlie +", "Delta +"), rows());
        tapAction("Charlie");
        // An added app goes to the end of INCLUDE.
        assertEquals(Arrays.asList("INCLUDE", "Control Center -", "Alpha -", "Echo -", "Charlie -",
                "EXCLUDE", "Bravo +", "Delta +"), rows());
        // Two taps gave two broadcasts, each carrying the saved selection after that tap.
        assertEquals(Arrays.asList(Arrays.asList("Control Center", "Alpha", "Echo"),
                Arrays.asList("Control Center", "Alpha", "Echo", "Charlie")), panelShows);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(panel);

        // A fresh activity shows the saved selection, not the default.
        open();
        assertEquals(Arrays.asList("INCLUDE", "Control Center -", "Alpha -", "Echo -", "Charlie -",
                "EXCLUDE", "Bravo +", "Delta +"), rows());
    }

    @Test
    public void fifthAppIsRefusedWithToast() {
        installSix();
        open();
        // Control Center and three apps already make four, so adding Bravo must be refused.
        tapAction("Bravo");
        assertEquals("Only 4 apps allowed", ShadowToast.getTextOfLatestToast());
        // The refusal leaves both sections as they were.
        assertEquals(Arrays.asList("INCLUDE", "Control Center -", "Delta -", "Alpha -", "Echo -",
                "EXCLUDE", "Bravo +", "Charlie +"), rows());
    }

    @Test
    public void defaultSelectionIsTheFirstLaunchableApps() {
        install("org.delta", "Delta", true);
        install("org.service", "Service Only", false);
        install("org.alpha", "Alpha", true);
        open();
        // Only launchable apps fill the default; "Service Only" is listed nowhere.
        assertEquals(Arrays.asList("INCLUDE", "Control Center -", "Delta -", "Alpha -", "EXCLUDE"), rows());
    }
}
