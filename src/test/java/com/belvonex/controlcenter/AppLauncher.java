/*
 * Runs the app once under Robolectric and prints what a user would see: the visible texts of the
 * launcher screen, then each window the overlay service added, with its position and size. The
 * order of steps matters: the overlay permission is granted before anything starts, and the main
 * looper is idled after the activity and again after the service so their posted work has run
 * before anything is read. printTexts walks the view tree depth first.
 */
package com.belvonex.controlcenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.belvonex.controlcenter.service.SlideOutService;
import com.belvonex.controlcenter.tutorial.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Starts the app in its host, Robolectric: grants "draw over other apps" as a user would in the
 * system settings, opens the launcher screen, starts the overlay service and prints what shows.
 * Not a test: run it by name, {@code mvn -B test -Dtest=AppLauncher}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() {
        // Set before the activity and the service start, so both find drawing over other apps
        // already allowed, as after the user's grant in settings.
        ShadowSettings.setCanDrawOverlays(true);
        Activity screen = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== Launcher screen: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());

        // startCommand(0, 1) delivers flags 0 and start id 1, as for the service's first start.
        Robolectric.buildService(SlideOutService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        System.out.println("== Overlay windows added by SlideOutService:");
        // The window manager's shadow records every view added to it; each view's
        // WindowManager.LayoutParams give the x, y, width and height printed.
        for (View view : ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            System.out.println("  " + view.getClass().getSimpleName() + " at x=" + params.x + " y=" + params.y
                    + " " + params.width + "x" + params.height);
        }
    }

    private static void printTexts(View view) {
        // Invisible and gone views end the walk for their whole subtree, so texts inside hidden
        // containers are never printed; empty texts are skipped as well.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
