/*
 * Keeps one process-wide MediaProjection and hands it to whoever asked for one. requestProjection
 * stores a callback and tries to build a projection from the saved consent intent. Without one it
 * starts PermissionRequestActivity, which later calls setProjectionIntent with the grant intent or
 * null. That second dispatch never relaunches the activity.
 */
package com.belvonex.controlcenter.record;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.Log;

public class MediaProjectionHolder {
  private static MediaProjectionHolder instance;
  private String TAG = "MediaPermissionHolder";

  private Intent projectionIntent = null;
  private ProjectionCallback callback;
  private MediaProjection mediaProjection;

  public interface ProjectionCallback {
    @TargetApi(21) void onProjectionReady(MediaProjection mediaProjection);
  }

  private MediaProjectionHolder() {}

  public static MediaProjectionHolder getInstance() {
    if (instance == null) {
      instance = new MediaProjectionHolder();
    }

    return instance;
  }

  public void requestProjection(Context context, ProjectionCallback callback) {
    this.callback = callback;

    dispatchProjection(context.getApplicationContext(), true);
  }

  private void dispatchProjection(Context context, boolean requestPermissionsOnFail) {
    if (callback == null) {
      Log.e(TAG, "sendScreenRecordingPermissionToCallback: must call requestScreenRecordingPermission first to setup callback object");

    } else {
      MediaProjectionManager mediaProjectionManager
          = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

      // Each dispatch stops the previous projection before building a new one from a copy of the
      // stored intent, so at most one projection stays live here.
      if (mediaProjection != null) {
        mediaProjection.stop();
        mediaProjection = null;
      }

      if (projectionIntent != null) {
        mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, (Intent) projectionIntent.clone());
      }

      // Only a request's first attempt may launch the activity; the activity answers with
      // requestPermissionsOnFail false, so a null projection is then delivered instead of looping.
      if (mediaProjection == null && requestPermissionsOnFail) {
        PermissionRequestActivity.launch(context);

      } else {
        callback.onProjectionReady(mediaProjection);
        // Cleared so a callback is not called twice; a later setProjectionIntent with no pending
        // request only stores the intent and logs the error above.
        callback = null;
      }
    }
  }

  void setProjectionIntent(Context context, Intent projectionIntent) {
    this.projectionIntent = projectionIntent;

    dispatchProjection(context.getApplicationContext(), false);
  }
}
