/*
 * Runs a first-launch setup wizard in a ViewPager. TutorialStep.buildSteps supplies one page for
 * each missing permission, plus welcome and finish pages. TutorialPagerAdapter renders the pages
 * and reports button taps back through onNextClicked. A tap looks up the step on the current page,
 * and handleAction then launches its settings intent, requests the camera permission, advances, or
 * finishes. Results come back through onActivityResult or onRequestPermissionsResult keyed by the
 * step id, and the pager advances only when the re-checked permission is now granted.
 */
package com.belvonex.controlcenter.tutorial;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.inoty.control.center.R;
import com.belvonex.controlcenter.MainActivity;
import com.belvonex.controlcenter.mediaController.MusicNotificationService;
import com.belvonex.controlcenter.util.AppPrefs;
import com.belvonex.controlcenter.util.PermissionUtils;

import java.util.ArrayList;

public class TutorialActivity extends AppCompatActivity implements TutorialPagerAdapter.NextListener {

    private ViewPager viewPager;
    /**
     * Page data shared with the adapter; indexes match pager positions, so the step shown on
     * screen can be found from the pager's current item.
     */
    private ArrayList<TutorialStep> steps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        viewPager = (ViewPager) findViewById(R.id.a_tutorial_view_pager);
        // A fresh start builds the list from the current permission state; a recreation restores
        // the saved list so the pages and their order stay the same.
        if (savedInstanceState == null){
            Log.e("TutorialActivity", "saved instance == null");
            steps = TutorialStep.buildSteps(this);
        } else {
            Log.e("TutorialActivity", "saved instance != null");
            steps = savedInstanceState.getParcelableArrayList("TutorialActivity");
        }
        // An empty list means no permission is missing, since buildSteps adds the welcome and
        // finish pages only around at least one missing step. The wizard is then skipped and the
        // main screen opens.
        if (steps.size() > 0)
            viewPager.setAdapter(new TutorialPagerAdapter(steps, this));
        else finishTutorial();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads back.
        outState.putParcelableArrayList("TutorialActivity", steps);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("TutorialActivity", "Tutorial Step: "+requestCode);
        // The request code is the step id that handleAction passed to startActivityForResult. The
        // permission is checked again here, so a user who backs out without granting stays on the
        // same page.
        switch (requestCode){
            case TutorialStep.WRITE_SETTINGS:
                if (PermissionUtils.canWriteSettings(this))
                    goToPage(true);
                break;
            case TutorialStep.DRAW_OVERLAY:
                if (PermissionUtils.hasOverlayPermission(this))
                    goToPage(true);
                break;
            case TutorialStep.CAMERA_PERMISSION:
                if (PermissionUtils.hasCameraPermission(this))
                    goToPage(true);
                break;
            case TutorialStep.NOTIFICATION_ACCESS:
                if (PermissionUtils.isNotificationListenerEnabled(this, MusicNotificationService.class))
                    goToPage(true);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles the runtime dialog started by the CAMERA action, which uses the camera step id
        // as its request code.
        if (requestCode == TutorialStep.CAMERA_PERMISSION){
            if (PermissionUtils.hasCameraPermission(this))
                goToPage(true);
        }
    }

    /**
     * A null action means the step carries a settings intent. If no activity can handle it, the
     * exception is swallowed and the page stays. A step with neither an action nor an intent does
     * nothing.
     */
    public void handleAction(String action, Intent intent, int requestCode){
        if (action == null){
            if (intent != null){
                try {
                    startActivityForResult(intent, requestCode);
                } catch (ActivityNotFoundException ignored){}
            }
        } else {
            switch (action){
                case "CAMERA":
                    // When this returns true the page advances after the delay; otherwise
                    // onRequestPermissionsResult decides later.
                    if (PermissionUtils.requestCameraPermission(this, requestCode))
                        goToPage(true);
                    break;
                case "NEXT":
                    goToPage(false);
                    break;
                case "FINISH":
                    AppPrefs.setConfigured(this, true);
                    finishTutorial();
                    break;
            }
        }
    }

    private void finishTutorial() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onNextClicked() {
        // Reads the step for the page currently shown, not the page whose view was built last.
        TutorialStep step = steps.get(viewPager.getCurrentItem());
        handleAction(step.getAction(), step.getIntent(), step.getStepId());
    }

    /**
     * withDelay posts the move 300 ms later. The target is computed when the runnable runs, so
     * from page 2 it goes to page 3.
     */
    private void goToPage(boolean withDelay){
        Log.e("TutorialActivity", "next page current item: "+viewPager.getCurrentItem()+" next: "+(viewPager.getCurrentItem()+ 1));
        if (withDelay){
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                }
            }, 300);
        } else viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
    }
}
