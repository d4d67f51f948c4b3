/*
 * Records the screen into an MP4 file and captures blurred JPEG screenshots by mirroring a
 * MediaProjection onto a VirtualDisplay. Video goes to a MediaRecorder surface, and stills go to
 * an ImageReader whose frame is decoded by an AsyncTask. An int state (idle, capture, record)
 * decides what reset tears down; reset releases recorder, reader and display, cancels the task and
 * always returns to idle. release also unregisters the projection callback and closes media
 * scanner connections. Callers set the projection and path callback before startRecording; a
 * finished video path goes to that callback and the media scanner.
 */
package com.belvonex.controlcenter.record;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.util.ArraySet;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.inoty.control.center.R;
import com.belvonex.controlcenter.util.MediaScanner;
import com.belvonex.controlcenter.util.PermissionUtils;
import com.belvonex.controlcenter.util.RecordingSettings;
import com.belvonex.controlcenter.util.VideoFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;

import image.blur.render.core.BlurBuilder;

@TargetApi(21)
public class ScreenRecorder implements ImageReader.OnImageAvailableListener, MediaScanner.MediaScanCallback {
  public interface BitmapCallback {
    @TargetApi(21) void onBitmapReady(Bitmap bitmap);
  }

  public interface PathCallback {
    @TargetApi(21) void onPathReady(String path);
  }

  /**
   * Runs when the system stops the projection: whatever is in progress is reset, then the
   * projection is dropped so hasNoProjection turns true and recording fails until a new one is
   * set.
   */
  private class ProjectionStopCallback extends MediaProjection.Callback {
    @Override public void onStop() {
      Log.d("ScreenRecorder", "onStop: Media projection has stopped" + mediaProjection);
      reset();

      if (mediaProjection == null) {
        Log.e("ScreenRecorder", "onStop: media projection is null! - was expecting an object to unregister callback.");
      } else {
        mediaProjection.unregisterCallback(this);
        mediaProjection = null;
      }
    }
  }

  private class ScreenshotTask extends AsyncTask<ImageReader, Void, Bitmap> {
    @Override protected Bitmap doInBackground(ImageReader... readers) {
      return captureScreenshot(readers);
    }

    protected void notifyCancelled(Bitmap bitmap) {
      Log.e("ScreenRecorder", "onCancelled: cancelled execution of screenshot asynctask");
      screenshotListener.onBitmapReady(bitmap);
    }

    @Override protected void onCancelled(Bitmap bitmap) {
      notifyCancelled(bitmap);
    }

    /**
     * Copies the latest frame into a bitmap, crops it to screen size, blurs it with radius 20 and
     * writes it as a quality-100 JPEG over outputPath. isCancelled is checked between the costly
     * steps, so a cancel from reset returns null early. The image, the uncropped bitmap and the
     * stream are released in every case.
     */
    private Bitmap captureScreenshot(ImageReader... readers) {
      Image image = null;
      Bitmap bitmap = null;
      Bitmap croppedBitmap = null;
      FileOutputStream fOut = null;

      try {
        image = readers[0].acquireLatestImage();

        Image.Plane[] planes = image.getPlanes();
        Buffer buffer = planes[0].getBuffer().rewind();

        int pixelStride = planes[0].getPixelStride();
        // rows may be padded, so the bitmap is made wide enough for the whole stride
        int rowPadding = planes[0].getRowStride() - pixelStride * screenConfig.getScreenWidth();
        int width = screenConfig.getScreenWidth() + rowPadding / pixelStride;

        bitmap = Bitmap.createBitmap(width, screenConfig.getScreenHeight(), Bitmap.Config.ARGB_8888);
        if (isCancelled()) {
          return null;
        }

        bitmap.copyPixelsFromBuffer(buffer);
        fOut = new FileOutputStream(outputPath, false);

        if (isCancelled()) {
          return null;

        } else {
          croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, screenConfig.getScreenWidth(), screenConfig.getScreenHeight());
          croppedBitmap = BlurBuilder.with(context).from(croppedBitmap).radius(20).prepare().render().getBitmap();

          if (isCancelled()) {
            return null;
          }

          croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
          if (isCancelled()) {
            return null;

          } else {
            return croppedBitmap;
          }
        }

      } catch (IOException e) {
        // On a write failure the blurred bitmap is recycled and null is returned.
        e.printStackTrace();
        Crashlytics.logException(e);

        if (croppedBitmap != null) {
          croppedBitmap.recycle();
        }

      } finally {
        if (image != null) {
          image.close();
        }

        if (bitmap != null) {
          bitmap.recycle();
        }

        if (fOut != null) {
          try {
            fOut.close();
          } catch (IOException ignored) {}
        }

        System.gc();
      }

      return null;
    }

    /**
     * outputPath and screenshotTask are cleared before reset, so reset neither deletes the written
     * file nor cancels this finished task. The listener gets null when capture failed.
     */
    protected void notifyResult(Bitmap bitmap) {
      screenshotListener.onBitmapReady(bitmap);

      outputPath = null;
      screenshotTask = null;
      reset();
    }

    @Override protected void onPostExecute(Bitmap bitmap) {
      notifyResult(bitmap);
    }
  }

  /**
   * Abandons a capture whose frame never arrived, and reset in capture state also deletes the
   * unfinished file. onImageAvailable removes this timeout once a frame comes.
   */
  private final Runnable screenshotTimeout = new Runnable() {
    @Override public void run() {
      if (state == STATE_CAPTURE) {
        reset();
      }
    }
  };

  private MediaProjection mediaProjection;
  private final MediaProjection.Callback projectionCallback;
  private VirtualDisplay virtualDisplay;
  private BitmapCallback screenshotListener;
  private PathCallback pathCallback;
  private ScreenConfig screenConfig;
  private MediaRecorder mediaRecorder;
  private ImageReader imageReader;
  private ScreenshotTask screenshotTask;
  private String outputPath;
  private int state = STATE_IDLE;
  private final Context context;
  private ArraySet<MediaScannerConnection> scanConnections
      = new ArraySet<>();
  private final Handler handler;

  public ScreenRecorder(Context context) {
    this.context = context;
    this.projectionCallback = new ProjectionStopCallback();
    this.handler = new Handler();
  }

  public ScreenRecorder setScreenshotListener(BitmapCallback screenshotListener) {
    this.screenshotListener = screenshotListener;
    return this;
  }

  public ScreenRecorder setPathCallback(PathCallback pathCallback) {
    this.pathCallback = pathCallback;
    return this;
  }

  /**
   * Passing null keeps the current projection. An old projection is unregistered before it is
   * stopped, so its stop does not run ProjectionStopCallback's reset. A null handler delivers
   * callbacks on the calling thread's looper.
   */
  public ScreenRecorder setMediaProjection(MediaProjection mediaProjection) {
    if (this.mediaProjection != null && mediaProjection != null) {
      this.mediaProjection.unregisterCallback(projectionCallback);
      this.mediaProjection.stop();
    }

    if (mediaProjection != null) {
      this.mediaProjection = mediaProjection;
      mediaProjection.registerCallback(projectionCallback, null);
    }

    return this;
  }

  private static final int STATE_IDLE = 0;
  private static final int STATE_CAPTURE = 1;
  private static final int STATE_RECORD = 2;

  /**
   * Returns false only when idle. In record state the file is finalized first; the reset that
   * follows then finds outputPath null, so finalizeRecording returns at once there.
   */
  public boolean stopRecording() {
    if (state == STATE_IDLE) {
      Log.d("ScreenRecorder", "stopRecording: NO RECORDING WAS GOING ON");
      return false;
    }

    Log.d("ScreenRecorder", "stopRecording: RECORDING FINISHED" + outputPath);
    if (state == STATE_RECORD) {
      finalizeRecording();
    }

    reset();
    return true;
  }

  @TargetApi(21)
  public void reset() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return;
    }

    // A cancelled task reports through onCancelled instead of onPostExecute, so the listener still
    // hears back.
    if (screenshotTask != null) {
      screenshotTask.cancel(true);
      screenshotTask = null;
    }

    if (state == STATE_RECORD) {
      if (mediaRecorder != null) {
        finalizeRecording();
      }

    } else if (state == STATE_CAPTURE && outputPath != null) {
      // A capture in progress leaves a partial screenshot file, which is removed.
      new File(outputPath).delete();
      outputPath = null;
    }

    // Also a recorder prepared for a start that failed before recording.
    if (mediaRecorder != null) {
      mediaRecorder.release();
      mediaRecorder = null;
    }

    if (imageReader != null) {
      imageReader.setOnImageAvailableListener(null, null);
      imageReader.close();
    }

    if (virtualDisplay != null) {
      virtualDisplay.release();
      virtualDisplay = null;
    }

    if (outputPath != null) {
      outputPath = null;
    }

    handler.removeCallbacks(screenshotTimeout);
    state = STATE_IDLE;
  }

  /**
   * Returns the finished path, or null when not recording or when stopping fails.
   * MediaRecorder.stop throws a RuntimeException when no valid data was recorded; the file is then
   * deleted and the path callback receives null. pathCallback must be set, as isReadyForVideo
   * checks.
   */
  private String finalizeRecording() {
    if (outputPath == null || state != STATE_RECORD) {
      return null;
    }

    String path = outputPath;

    try {
      mediaRecorder.stop();
      pathCallback.onPathReady(path);
      // The connection is kept until onScanFinished removes it or release disconnects all that
      // remain.
      scanConnections.add(MediaScanner.scanFile(context, this, path));

      outputPath = null;
      return path;

    } catch (RuntimeException e) {
      Log.e("ScreenRecorder", "stopRecording: failed to stop the recording - no file created.");
      new File(outputPath).delete();
      outputPath = null;
      pathCallback.onPathReady(null);
      return outputPath;
    }
  }

  /**
   * Unlike reset, also detaches from the projection and closes pending scanner connections; the
   * projection itself is not stopped here.
   */
  @TargetApi(21)
  public void release() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return;
    }

    reset();
    if (mediaProjection != null) {
      mediaProjection.unregisterCallback(projectionCallback);
    }

    MediaScanner.disconnectAll(scanConnections);
  }

  /**
   * Mirrors the projection at screen width, height and dpi onto the given surface. Returns null
   * when the projection refuses, and callers reset in that case.
   */
  private VirtualDisplay createVirtualDisplay(Surface surface) {
    try {
      return mediaProjection.createVirtualDisplay("ControlCenterScreenshot",
          screenConfig.getScreenWidth(), screenConfig.getScreenHeight(), screenConfig.getScreenDpi(),
          DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
          surface, null, null);

    } catch (IllegalStateException | SecurityException e) {
      e.printStackTrace();
      Crashlytics.logException(e);
      Log.e("ScreenRecorder", "createVirtualDisplay: failed to create virtual display");

      return null;
    }
  }

  private boolean prepareRecorder() {
    int profileType;
    CamcorderProfile profile;

    // Setting 0 maps to low, 1 to 480p and any other value to high.
    switch (RecordingSettings.getVideoQuality(context)) {
      case 0:
        profileType = CamcorderProfile.QUALITY_LOW;
        break;

      case 1:
        profileType = CamcorderProfile.QUALITY_480P;
        break;

      default:
        profileType = CamcorderProfile.QUALITY_HIGH;
        break;
    }

    profile = CamcorderProfile.get(profileType);

    // Audio is added only when RecordingSettings reports the recording permissions. MediaRecorder
    // needs sources before the output format, then encoders, size and file, with prepare last.
    boolean hasAudios = RecordingSettings.hasRecordingPermissions(context);

    try {
      screenConfig = new ScreenConfig(context);
      mediaRecorder = new MediaRecorder();

      if (hasAudios) {
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      }

      mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
      mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      // outputPath is set here, so after a failed prepare reset clears it.
      outputPath = VideoFileUtils.buildVideoFileName(context.getString(R.string.app_name));

      if (hasAudios) {
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
      }

      mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
      mediaRecorder.setVideoSize(screenConfig.getVideoWidth(), screenConfig.getVideoHeight());
      mediaRecorder.setOutputFile(outputPath);

      if (profile != null) {
        mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
        mediaRecorder.setVideoFrameRate(profile.videoFrameRate);

      } else {
        // Fallback bitrates scale with pixel count. High uses 12 bits per pixel at 60 fps, so 1080
        // by 1920 gives 24,883,200 bps. 480p uses 4 per pixel and low the bare pixel count, both
        // at 30 fps.
        Crashlytics.log("Device does not have camcorder profile: " + profileType);

        switch (profileType) {
          case CamcorderProfile.QUALITY_LOW:
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.setVideoEncodingBitRate(screenConfig.getBaseWidth() * screenConfig.getBaseHeight() * 20 / 20);
            break;

          case CamcorderProfile.QUALITY_HIGH:
            mediaRecorder.setVideoFrameRate(60);
            mediaRecorder.setVideoEncodingBitRate(screenConfig.getBaseWidth() * screenConfig.getBaseHeight() * 60 / 5);
            break;

          case CamcorderProfile.QUALITY_480P:
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.setVideoEncodingBitRate(screenConfig.getBaseWidth() * screenConfig.getBaseHeight() * 40 / 10);
            break;

          default:
            break;
        }
      }

      mediaRecorder.setOrientationHint(screenConfig.getOrientation());
      mediaRecorder.prepare();

      return true;

    } catch (IOException e) {
      e.printStackTrace();
      Crashlytics.logException(e);
      return false;
    }
  }

  /**
   * Returns true only once the recorder has started; each earlier failure resets, releasing any
   * prepared recorder.
   */
  public boolean startRecording() {
    if (state != STATE_IDLE) {
      Log.e("ScreenRecorder", "startRecording: already recording!");
      return false;
    }

    Log.d("ScreenRecorder", "startRecording: STARTED RECORDING");

    if (!PermissionUtils.hasStoragePermission(context)) {
      Toast.makeText(context, context.getString(R.string.app_name) + ": Cannot create file, please grant permission and retry.", Toast.LENGTH_LONG).show();
      return false;
    }

    if (mediaProjection == null || !prepareRecorder()) {
      reset();
      return false;
    }

    virtualDisplay = createVirtualDisplay(mediaRecorder.getSurface());
    if (virtualDisplay == null) {
      reset();
      return false;
    }

    // State is set before start, so if start throws, reset goes through finalizeRecording. The
    // failed stop there deletes the file and reports null to the path callback.
    state = STATE_RECORD;
    try {
      mediaRecorder.start();
      return true;

    } catch (IllegalStateException e) {
      Crashlytics.logException(e);
      reset();
      return false;
    }
  }

  /**
   * True during screenshot capture as well as video recording.
   */
  public boolean isRecording() {
    return state != STATE_IDLE;
  }

  public boolean isReadyForVideo() {
    if (mediaProjection == null) {
      Log.e("ScreenRecorder", "isReadyForVideo: mediaProjection denied or expired");
    }

    // Ready needs both a projection and a path callback, which finalizeRecording calls.
    return mediaProjection != null && pathCallback != null;
  }

  public boolean hasNoProjection() {
    return mediaProjection == null;
  }

  /**
   * Starts one ScreenshotTask per capture, and frames arriving while it runs are ignored. A frame
   * outside capture state resets any other active state, so it also ends a recording.
   */
  @Override public void onImageAvailable(ImageReader reader) {
    if (state != STATE_CAPTURE) {
      Log.e("ScreenRecorder", "onImageAvailable: Something went wrong, we're not taking screenshots anymore");
      if (state != STATE_IDLE) {
        reset();
      }

    } else {
      handler.removeCallbacks(screenshotTimeout);

      if (screenshotTask != null) {
        Log.e("ScreenRecorder", "onImageAvailable: screenshot is already being parsed");

      } else {
        screenshotTask = new ScreenshotTask();
        screenshotTask.execute(reader);
      }
    }
  }

  /**
   * Forgets a finished scan so release only disconnects those still pending.
   */
  @Override public void onScanFinished(MediaScannerConnection connection) {
    scanConnections.remove(connection);
  }

  /**
   * Returns 0 for idle, 1 for capture or 2 for record.
   */
  public int getState() {
    return state;
  }
}
