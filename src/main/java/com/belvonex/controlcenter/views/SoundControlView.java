/*
 * Shows three volume sliders, for the alarm, music and ring streams, kept in step with
 * VolumeController both ways. Rounded slider changes flagged as from the user become volume
 * changes on the matching stream. Volume changes from elsewhere move the matching slider with
 * animation. A tap on the panel itself is passed to the control listener.
 */
package com.belvonex.controlcenter.views;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;

import com.inoty.control.center.R;
import com.belvonex.controlcenter.service.SlideOutContent;
import com.belvonex.controlcenter.service.controls.VolumeController;

@SuppressLint("ViewConstructor")
public class SoundControlView extends WallpaperRelativeLayout implements View.OnClickListener,
		VolumeController.VolumeListener, RoundedSeekBar.RoundedProgressListener {
	private final VolumeController volumeListener;
	private RoundedSeekBar alarmSeekBar, musicSeekBar, ringtoneSeekBar;

	public SoundControlView(SlideOutContent service) {
		super(service.getContext());
		volumeListener = service.getVolumeListener();
		// Registered once in the constructor; onDetachedFromWindow removes it.
		volumeListener.addListener(this);
		inflate(getContext(), R.layout.view_sound_control, this);
		setOnClickListener(this);
		alarmSeekBar = (RoundedSeekBar) findViewById(R.id.control_alarm);
		musicSeekBar = (RoundedSeekBar) findViewById(R.id.control_music);
		ringtoneSeekBar = (RoundedSeekBar) findViewById(R.id.control_ringtone);
		alarmSeekBar.setOnSeekBarChangeListener(this);
		musicSeekBar.setOnSeekBarChangeListener(this);
		ringtoneSeekBar.setOnSeekBarChangeListener(this);
		volumeListener.bindSlider(AudioManager.STREAM_ALARM, alarmSeekBar);
		volumeListener.bindSlider(AudioManager.STREAM_MUSIC, musicSeekBar);
		volumeListener.bindSlider(AudioManager.STREAM_RING, ringtoneSeekBar);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		volumeListener.removeListener(this);
	}

	@Override
	public void onClick(View v) {
		getControlViewListener().onControlClick();
	}

	@Override
	public void onVolumeChanged(int audioStream, int newVolume, int oldVolume) {
		switch (audioStream) {
			case (AudioManager.STREAM_ALARM):
				// applyProgress stores the rounded value first, so this update triggers no rounded
				// callback and the volume is not set back.
				alarmSeekBar.applyProgress(newVolume, true);
				break;
			case (AudioManager.STREAM_RING):
				ringtoneSeekBar.applyProgress(newVolume, true);
				break;
			case (AudioManager.STREAM_MUSIC):
				musicSeekBar.applyProgress(newVolume, true);
				break;
		}
	}

	@Override
	public void onRoundedProgressChanged(RoundedSeekBar seekBar, int roundedProgress, boolean fromUser) {
		// Only changes marked through markUserChange arrive with fromUser true; other moves are
		// ignored.
		if (fromUser) {
			if (seekBar == alarmSeekBar) {
				volumeListener.setVolume(AudioManager.STREAM_ALARM, roundedProgress);
			} else if (seekBar == musicSeekBar) {
				volumeListener.setVolume(AudioManager.STREAM_MUSIC, roundedProgress);
			} else if (seekBar == ringtoneSeekBar) {
				// The ring stream goes through setVolumeWithFlags with FLAG_REMOVE_SOUND_AND_VIBRATE
				// instead of setVolume.
				volumeListener.setVolumeWithFlags(AudioManager.STREAM_RING, roundedProgress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			}
		}
	}

	/**
	 * The raw callbacks do nothing here; the volume follows only the rounded value.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}
}
