/*
 * Describes one tutorial page and builds the list of pages from the current permission state.
 * buildSteps checks overlay, write-settings, notification-listener and camera access in that order
 * and adds a page for each one missing. Only if at least one was added does it wrap them with a
 * welcome page first and a finish page last. Each step's id doubles as the request code the
 * activity uses, and its action string selects the button behaviour; a null action means its
 * intent is launched instead. Steps are Parcelable so the list survives activity recreation.
 */
package com.belvonex.controlcenter.tutorial;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;

import com.inoty.control.center.R;
import com.belvonex.controlcenter.mediaController.MusicNotificationService;
import com.belvonex.controlcenter.util.PermissionUtils;

import java.util.ArrayList;

public class TutorialStep implements Parcelable{

    /**
     * Step ids, also passed as request codes so results can be matched to the step that asked for
     * them.
     */
    public final static int WELCOME = 1,
        DRAW_OVERLAY = 2,
        WRITE_SETTINGS = 3,
        NOTIFICATION_ACCESS = 4,
        CAMERA_PERMISSION = 5,
        LAUNCH_APP = 6;

    private int stepId;
    /**
     * action is "NEXT", "CAMERA" or "FINISH", or null for steps handled by launching their intent.
     */
    private String title, description, actionLabel, action;
    private Intent intent;
    private int imageRes;

    /**
     * With only the camera permission missing, the result is welcome, camera, finish; with none
     * missing it is empty, which the activity treats as already configured.
     */
    public static ArrayList<TutorialStep> buildSteps(Context context) {
        Log.e("Tutorial", "draw overlay");
        ArrayList<TutorialStep> steps = new ArrayList<>();
        if (!PermissionUtils.hasOverlayPermission(context))
            steps.add(overlayStep(context));
        if (!PermissionUtils.canWriteSettings(context))
            steps.add(writeSettingsStep(context));
        if (!PermissionUtils.isNotificationListenerEnabled(context, MusicNotificationService.class))
            steps.add(notificationStep(context));
        if (!PermissionUtils.hasCameraPermission(context))
            steps.add(cameraStep());
        if (steps.size() > 0) {
            // Welcome goes to index 0 and finish to the end, around the missing-permission steps.
            steps.add(0, welcomeStep());
            steps.add(finishStep());
        }
        return steps;
    }

    public static final Creator<TutorialStep> CREATOR = new Creator<TutorialStep>() {
        @Override
        public TutorialStep createFromParcel(Parcel in) {
            return new TutorialStep(in);
        }

        @Override
        public TutorialStep[] newArray(int size) {
            return new TutorialStep[size];
        }
    };

    public int getStepId() {
        return stepId;
    }

    public int getImageRes() {
        return imageRes;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Intent getIntent() {
        return intent;
    }

    public String getActionLabel() {
        return actionLabel;
    }

    public String getAction() {
        return action;
    }

    private TutorialStep(int stepId, String title, String description,
                         Intent intent, String actionLabel, int imageRes, String action) {
        this.stepId = stepId;
        this.title = title;
        this.description = description;
        this.intent = intent;
        this.actionLabel = actionLabel;
        this.imageRes = imageRes;
        this.action = action;
        Log.e("TutorialStep", "ACTION: "+action);
    }


    /**
     * Action "NEXT" advances without any permission check.
     */
    private static TutorialStep welcomeStep() {
        return new TutorialStep(WELCOME, "Welcome",
                "Before first launch few things need to be configured.", null, "Start", R.drawable.ic_tutorial_rocket, "NEXT");
    }

    /**
     * No action, so the activity launches the overlay settings screen for this package and waits
     * for its result.
     */
    private static TutorialStep overlayStep(Context context) {
        return new TutorialStep(DRAW_OVERLAY, "Draw Overlay",
                "Please grant DRAW OVERLAY permission that allows apps show on top", overlayIntent(context), "GRANT", R.drawable.ic_smartphone, null);
    }

    private static TutorialStep writeSettingsStep(Context context) {
        return new TutorialStep(WRITE_SETTINGS, "Modify Settings",
                "Please grant WRITE SETTINGS permission, it is used to change volume, brightness and lock rotation", writeSettingsIntent(context), "GRANT", R.drawable.ic_improve, null);
    }

    private static TutorialStep notificationStep(Context context) {
        return new TutorialStep(NOTIFICATION_ACCESS, "Access Notifications",
                "Notifications access is used only to control music player", notificationListenerIntent(context), "GRANT", R.drawable.ic_notification, null);
    }

    /**
     * No intent; the "CAMERA" action requests the runtime permission instead of opening settings.
     */
    private static TutorialStep cameraStep() {
        return new TutorialStep(CAMERA_PERMISSION, "Flashlight ",
                "Please grant CAMERA permission, it is used to enable flashlight", null, "GRANT", R.drawable.ic_flashlight, "CAMERA");
    }

    /**
     * "FINISH" marks the app configured and opens the main screen.
     */
    private static TutorialStep finishStep() {
        return new TutorialStep(LAUNCH_APP, "Congratulations",
                "Everything is configured!", null, "LAUNCH APP", R.drawable.ic_success, "FINISH");
    }

    /**
     * The package URI targets this app's own entry in the write-settings screen.
     */
    private static Intent writeSettingsIntent(Context context){
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:"
                + context.getApplicationContext()
                .getPackageName()));
        return intent;
    }

    private static Intent overlayIntent(Context context) {
        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
    }

    /**
     * Opens the general notification-listener settings list; context is not used.
     */
    private static Intent notificationListenerIntent(Context context) {
        return new Intent( "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS" );
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other would mix up the values.
     */
    protected TutorialStep(Parcel in) {
        stepId = in.readInt();
        title = in.readString();
        description = in.readString();
        // The intent is null for the welcome, camera and finish steps; writeParcelable records the
        // null and readParcelable returns it.
        intent = in.readParcelable(Intent.class.getClassLoader());
        actionLabel = in.readString();
        imageRes = in.readInt();
        action = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(stepId);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeParcelable(intent, flags);
        dest.writeString(actionLabel);
        dest.writeInt(imageRes);
        dest.writeString(action);
    }
}
