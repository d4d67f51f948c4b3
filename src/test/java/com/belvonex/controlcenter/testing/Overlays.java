package com.belvonex.controlcenter.testing;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.belvonex.controlcenter.service.DragHandleView;
import com.belvonex.controlcenter.service.SlideOutContent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

/** The overlay windows in Robolectric's WindowManager, and a finger on them. */
public final class Overlays {
    /**
     * Static, so moves and ups continue the clock of the last down; a move sent before any down
     * counts from 0.
     */
    private static long time; // of the finger's last touch

    private Overlays() {
    }

    /** The first overlay window of the given class, or null. */
    public static <T extends View> T window(Class<T> type) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews())
            if (type.isInstance(v)) return type.cast(v);
        return null;
    }

    /** A finger's touch on the window at window position (x, y): a down now, the others msDelay after the last. */
    public static void touch(View window, int action, float x, float y, long msDelay) {
        // Only a down reads the clock; later events step msDelay from the last one, so a swipe's
        // speed does not depend on real elapsed time.
        time = action == MotionEvent.ACTION_DOWN ? SystemClock.uptimeMillis() : time + msDelay;
        MotionEvent e = MotionEvent.obtain(0, time, action, x, y, 0);
        window.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Drags the edge handle up as a user opens the control panel; returns the panel's window. */
    public static SlideOutContent openPanel() {
        View handle = window(DragHandleView.class);
        touch(handle, MotionEvent.ACTION_DOWN, 160, 60, 0);
        // Moves to y 0, -100, -200, -300, 100 ms apart, then lifts 100 ms later: 360 px up from
        // the down at 60 in 500 ms.
        for (int y = 0; y >= -300; y -= 100) touch(handle, MotionEvent.ACTION_MOVE, 160, y, 100);
        touch(handle, MotionEvent.ACTION_UP, 160, -300, 100);
        // Runs what the main looper has due within the next second, so a window added by posted
        // work is in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SlideOutContent panel = window(SlideOutContent.class);
        assertNotNull("panel open", panel);
        return panel;
    }
}
