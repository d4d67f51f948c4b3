/*
 * Helper activity that gathers what screen recording needs and reports the outcome to
 * MediaProjectionHolder. On first creation it asks for storage permission, plus microphone when
 * mic recording is enabled. Once those are settled it opens the system screen-capture consent with
 * request code 1000, whose result, an intent or null, goes to the holder before the activity
 * finishes. Request code 2143 carries the runtime permission answer, and 444 the return from the
 * dialog shown for permissions Android will no longer prompt for. Broadcasts bracket the runtime
 * permission prompt so other screens can tell it is showing.
 */
package com.belvonex.controlcenter.record;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.inoty.control.center.R;
import com.belvonex.controlcenter.util.PermissionUtils;
import com.belvonex.controlcenter.util.RecordingSettings;

public class PermissionRequestActivity extends AppCompatActivity {
  private final int maxAttempts = 3;

  /**
   * The holder passes an application context, and starting an activity from a non-activity context
   * requires FLAG_ACTIVITY_NEW_TASK; the other flag keeps this short-lived screen out of the
   * recents list.
   */
  static void launch(Context context) {
    Intent intent = new Intent(context, PermissionRequestActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    context.startActivity(intent);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    overridePendingTransition(0, 0);

    // On recreation the saved state is non-null and nothing is requested again. A fresh start goes
    // straight to the consent screen only when no permission is missing; otherwise
    // onRequestPermissionsResult continues the flow.
    if (savedInstanceState == null && requestMissingPermissions()) {
      startScreenCapture();
    }
  }

  @Override protected void onResume() {
    super.onResume();
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    // Consent result: OK passes a copy of the grant intent to the holder, while cancel and the
    // internal code 3 from startScreenCapture report null. The activity finishes in every case.
    if (requestCode == 1000) {
      if (RESULT_OK == resultCode) {
        MediaProjectionHolder.getInstance()
            .setProjectionIntent(this, (Intent) intent.clone());
      } else if (resultCode == RESULT_CANCELED) {
        Toast.makeText(this, getString(R.string.app_name) + ": Recording denied.", Toast.LENGTH_SHORT).show();
        MediaProjectionHolder.getInstance().setProjectionIntent(this, null);
      } else if (3 == resultCode) {
        Toast.makeText(this, getString(R.string.app_name) + ": Can't obtain recording permission.", Toast.LENGTH_LONG).show();
        MediaProjectionHolder.getInstance().setProjectionIntent(this, null);
      }

      finish();
    } else if (requestCode == 444) {
      // Back from the permission dialog, storage alone decides whether capture continues; the
      // microphone is not rechecked.
      if (PermissionUtils.hasStoragePermission(this)) {
        startScreenCapture();
      } else {
        Toast.makeText(this, getString(R.string.app_name) + ": Permission denied.", Toast.LENGTH_SHORT).show();
        MediaProjectionHolder.getInstance().setProjectionIntent(this, null);
        finish();
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissionLists, int[] grantResults) {
    // A microphone denial is tolerated and only logged, and the capture request still goes ahead.
    // Any other denial ends the flow, either at once when Android would still show the request, or
    // through the dialog when it would not.
    if (2143 == requestCode) {
      LocalBroadcastManager.getInstance(this)
          .sendBroadcast(new Intent("MainActivity.BROADCAST_ACTION_REQUESTING_PERMISSION_END"));
      boolean hasDeniedPermission = false;
      boolean microphoneDenied = false;

      for (int i = 0; i < permissionLists.length; ++i) {
        String permission = permissionLists[i];

        if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
          if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
            microphoneDenied = true;
          }

        } else if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
          // A true rationale means the user can still be asked later, so this denial is reported
          // as a refusal and the loop stops at the first such permission.
          if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionLists[i])) {
            Toast.makeText(this, getString(R.string.app_name) + ": Permission denied.", Toast.LENGTH_SHORT).show();
            Log.e("PermReqActivity", "onRequestPermissionsResult: denied " + permissionLists[i]);
            MediaProjectionHolder.getInstance().setProjectionIntent(this, null);
            finish();
            return;
          }

          Log.e("PermReqActivity", "onRequestPermissionsResult: denied (no dialog) :" + permissionLists[i]);
          hasDeniedPermission = true;
        }
      }

      // Permissions denied with "don't ask again" get a dialog; its 444 result comes back through
      // onActivityResult, which then asks for capture or reports the refusal to the holder, and
      // dismissing it ends the activity.
      if (hasDeniedPermission) {
        final AlertDialog dialog = PermissionUtils.createPermissionDialog(this, 444);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override public void onDismiss(DialogInterface dialog) {
            finish();
          }
        });
        dialog.show();

      } else {
        if (microphoneDenied) {
          Log.d("PermReqActivity", "onRequestPermissionsResult: microphone permission is denied.");
        }

        startScreenCapture();
      }
    }
  }

  /**
   * Returns true only when every needed permission is already held. Otherwise it starts the 2143
   * request and returns false, leaving capture to onRequestPermissionsResult. Example: with mic
   * enabled and only storage granted, it asks for RECORD_AUDIO alone and returns false.
   */
  private boolean requestMissingPermissions() {
    boolean granted = true;
    String[] permissionSets = RecordingSettings.isMicRecordingEnabled(this)
        ? new String[] {
        android.Manifest.permission.RECORD_AUDIO,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    } : new String[] {
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    //set and list ungranted permissions in array
    String[] permissions = PermissionUtils.filterUngranted(this, permissionSets);
    // ask for the permissions that are still missing
    if (permissions.length > 0) {
      granted = false;
      LocalBroadcastManager.getInstance(this)
          .sendBroadcast(new Intent("MainActivity.BROADCAST_ACTION_REQUESTING_PERMISSION"));
      ActivityCompat.requestPermissions(this, permissions, 2143);
    }

    return granted;
  }

  /**
   * Opens the system consent screen. A RuntimeException from starting it is routed back through
   * onActivityResult as code 3, so the holder still receives null and the activity finishes.
   */
  private void startScreenCapture() {
    MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    try {
      startActivityForResult(
          mediaProjectionManager.createScreenCaptureIntent(), 1000);
      overridePendingTransition(0, 0);
    } catch (RuntimeException e) {
      Crashlytics.logException(e);
      // result code 3 reports that the capture permission could not be obtained
      onActivityResult(1000, 3, null);
    }
  }
}
