/*
 * Turns a toolbar button into a start/stop switch for screen recording, active only on Lollipop or
 * later and only when a ScreenRecorder was supplied. With no media projection, a click closes the
 * panel and asks MediaProjectionHolder for one; onProjectionReady hands it to the recorder and
 * starts recording. Starting closes the panel, marks the button active and starts a service
 * notification. onPathReady from the recorder reverses both and toasts the file path or a failure.
 * A receiver for a stop-recording broadcast stops a running recording; it is registered in the
 * constructor and unregistered when the service is destroyed.
 */
package com.belvonex.controlcenter.service.controls;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.inoty.control.center.R;
import com.belvonex.controlcenter.record.MediaProjectionHolder;
import com.belvonex.controlcenter.record.ScreenRecorder;
import com.belvonex.controlcenter.service.SlideOutContent;
import com.belvonex.controlcenter.service.SlideOutService;
import com.belvonex.controlcenter.views.ControlCenterAppIcon;

public class RecordingController extends Controller.BaseController implements
        View.OnClickListener, MediaProjectionHolder.ProjectionCallback,
        ScreenRecorder.PathCallback, SlideOutService.DestroyListener {
    private final ScreenRecorder recorder;
    private final ControlCenterAppIcon recordButton;
    private BroadcastReceiver stopReceiver;

    public RecordingController(SlideOutContent host, ScreenRecorder recorder) {
        super(host);

        recordButton = findView(R.id.control_settings);
        recordButton.setOnClickListener(this);
        recordButton.setImageResources(R.drawable.ic_toolbar_recording,
                R.drawable.ic_toolbar_recording_active);
        this.recorder = recorder;

        // The path callback is set only under the same version condition that onClick checks.
        if (recorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            recorder.setPathCallback(this);

        getService().addListener(this);
        // Registered once for the controller's lifetime, not on each resume, so it can stop a
        // recording while the panel is closed.
        stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (recorder != null && recorder.isRecording())
                    recorder.stopRecording();
            }
        };
        getService().registerReceiver(
                stopReceiver,
                new IntentFilter(
                        "SlideOutService.BROADCAST_STOP_RECORDING"));
    }

    @Override
    public void onClick(View view) {
        if (recorder == null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // If the recorder is ready and not recording, recording starts. If it is recording, it
            // stops only when getState() returns 2. If it is not ready and has no projection, a
            // projection is requested. If it is not ready but a projection exists, the click does
            // nothing.
            if (recorder.isReadyForVideo()) {
                if (!recorder.isRecording()) {
                    startRecording();
                } else if (recorder.getState() == 2) {
                    recorder.stopRecording();
                }

            } else if (recorder.hasNoProjection()) {
                host.close();
                MediaProjectionHolder.getInstance().requestProjection(
                        getContext(), this);
            }
        }
    }

    @Override
    public void onPathReady(String path) {
        recordButton.setState(false);
        getService().stopRecordingNotification();

        if (path == null)
            Toast.makeText(getContext(), "Video recording failed",
                    Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(getContext(), "Video @ " + path, Toast.LENGTH_SHORT)
                    .show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onProjectionReady(MediaProjection projection) {
        // The projection is handed to the recorder even when it is null, but recording starts only
        // for a non-null projection.
        recorder.setMediaProjection(projection);
        if (projection != null) {
            startRecording();
        }
    }

    private void startRecording() {
        // The panel, the button and the notification change only when startRecording returns true;
        // on false, nothing is updated.
        if (recorder.startRecording()) {
            host.closeWithAnimation(false);
            recordButton.setState(true);
            getService().startRecordingNotification();
        }
    }

    @Override
    public void onServiceDestroyed() {
        getService().unregisterReceiver(stopReceiver);

    }
}
