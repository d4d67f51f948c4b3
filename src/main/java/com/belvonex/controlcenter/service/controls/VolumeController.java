/*
 * Tracks the ring, alarm and music volumes, drives the ring-volume slider and notifies
 * VolumeListener objects of changes. onResume caches each stream's current and maximum volume and
 * registers one observer on the whole Settings.System tree. Any change there makes the observer
 * poll the three streams and report the first one whose volume differs from the cache. A drag sets
 * the ring volume silently, and a long press opens a SoundControlView overlay. onPause clears the
 * listeners, so overlays have to add themselves again after the next resume.
 */
package com.belvonex.controlcenter.service.controls;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.SeekBar;

import com.debug.log.DebugLog;
import com.crashlytics.android.Crashlytics;
import com.inoty.control.center.R;
import com.belvonex.controlcenter.service.SlideOutContent;
import com.belvonex.controlcenter.service.SlideOutService;
import com.belvonex.controlcenter.views.RoundedSeekBar;
import com.belvonex.controlcenter.views.SoundControlView;
import com.belvonex.controlcenter.views.VerticalSeekbar;

import java.util.ArrayList;

public class VolumeController extends Controller.BaseController implements
		View.OnLongClickListener, SlideOutService.DestroyListener,
		RoundedSeekBar.RoundedProgressListener {
	/**
	 * Order matters: the observer checks the streams in this order and stops at the first change.
	 * If ring and music change together, a single pass reports only ring.
	 */
	private static final int[] VOLUME_STREAMS = { AudioManager.STREAM_RING,
			AudioManager.STREAM_ALARM, AudioManager.STREAM_MUSIC };

	private final ArrayList<VolumeListener> listeners;

	private final VerticalSeekbar slider;
	/**
	 * Both caches are keyed by stream type and filled in onResume. currentVolumes is then updated
	 * only through updateVolume.
	 */
	private final SparseIntArray currentVolumes;
	private final SparseIntArray maxVolumes;

	/**
	 * Set during a drag of the slider; while it is true, updateVolume skips moving the slider.
	 */
	private boolean tracking;

	private AudioManager audioManager;
	private VolumeObserver volumeObserver;

	private final class VolumeObserver extends ContentObserver {
		public VolumeObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Only the first stream whose volume changed is handled
			if (host.isAttachedToWindow() && audioManager != null)
				for (final int stream : VOLUME_STREAMS) {
					final int currentVolume = audioManager
							.getStreamVolume(stream);
					if (updateVolume(currentVolume, stream))
						return;
				}
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			onChange(selfChange);
		}
	}

	public VolumeController(SlideOutContent host) {
		super(host);
		currentVolumes = new SparseIntArray();
		maxVolumes = new SparseIntArray();
		listeners = new ArrayList<VolumeListener>();
		getService().addListener(this);

		slider = findView(R.id.control_volume);
		slider.setOnSeekBarChangeListener(this);
		slider.setOnLongClickListener(this);
	}

	@Override
	public void onResume() {
		// audioManager is fetched lazily here. getVolume, getMaxVolume and the setters need at
		// least one onResume before they are called.
		if (audioManager == null)
			audioManager = (AudioManager) getContext().getSystemService(
					Context.AUDIO_SERVICE);

		for (final int stream : VOLUME_STREAMS) {
			currentVolumes.put(stream, audioManager.getStreamVolume(stream));
			maxVolumes.put(stream, audioManager.getStreamMaxVolume(stream));
		}

		// The observer is registered only while the field is null. notifyForDescendants set to
		// true makes it fire for every key under Settings.System.
		if (volumeObserver == null) {
			volumeObserver = new VolumeObserver(new Handler());
			getContext()
					.getContentResolver()
					.registerContentObserver(Settings.System.CONTENT_URI, true,
							volumeObserver);
		}

		// Runs after the caches are filled, because bindSlider reads the cached values.
		bindSlider(AudioManager.STREAM_RING, slider);
	}

	@Override
	public void onPause() {
		if (volumeObserver != null) {
			getContext().getContentResolver().unregisterContentObserver(
					volumeObserver);
			volumeObserver = null;
		}

		listeners.clear();
	}

	@Override
	public void onServiceDestroyed() {
		if (volumeObserver != null) {
			getContext().getContentResolver().unregisterContentObserver(
					volumeObserver);
			volumeObserver = null;
		}
	}

	private boolean updateVolume(int volume, int stream) {
		// The default passed to get is the new volume itself, so a stream missing from the cache
		// compares equal and counts as unchanged. Example: ring cached at 5 and now 7 stores 7,
		// notifies listeners with (ring, 7, max), moves the slider if no drag is active, and
		// returns true.
		if (volume != currentVolumes.get(stream, volume)) {
			currentVolumes.put(stream, volume);
			final int maxVolume = maxVolumes.get(stream);
			DebugLog.log("VolListener", stream, volume, maxVolume);
			for (VolumeListener listener : listeners)
				listener.onVolumeChanged(stream, volume, maxVolume);
			// Returns true even when detached, so the caller still stops after the first changed
			// stream.
			if (!host.isAttachedToWindow())
				return true;

			if (stream == AudioManager.STREAM_RING && !tracking) {
				slider.applyProgress(volume, true);
			}
			return true;
		}
		return false;
	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onRoundedProgressChanged(RoundedSeekBar seekBar, int progress,
			boolean fromUser) {
		// The flag sets the ring volume without playing a sound or vibrating while the user drags.
		if (fromUser && seekBar == slider)
			setVolumeWithFlags(AudioManager.STREAM_RING, progress,
					AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {
		tracking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {
		tracking = false;
	}

	@Override
	public boolean onLongClick(View view) {
		Vibrator vibrator = (Vibrator) getContext().getSystemService(
				Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(25);
		}

		// Returning true consumes the long click, so the seek bar gets no further click handling
		// for this press.
		host.setOverlayView(new SoundControlView(host));
		return true;
	}

	public interface VolumeListener {
		public void onVolumeChanged(int stream, int currentVolume,
				int maxVolume);
	}

	public void addListener(VolumeListener listener) {
		listeners.add(listener);
	}

	public void removeListener(VolumeListener listener) {
		listeners.remove(listener);
	}

	public int getVolume(int stream) {
		return audioManager.getStreamVolume(stream);
	}

	public int getMaxVolume(int stream) {
		return audioManager.getStreamMaxVolume(stream);
	}

	public void setVolume(int stream, int volume) {
		setVolumeWithFlags(stream, volume, 0);
	}

	/**
	 * A SecurityException from setStreamVolume is logged to Crashlytics, and the volume stays as
	 * it was.
	 */
	public void setVolumeWithFlags(int stream, int volume, int flags) {
		try {
			audioManager.setStreamVolume(stream, volume, flags);
		} catch (SecurityException exception) {
			Crashlytics.logException(exception);
		}
	}

	/**
	 * Uses the cached values, not live ones. A stream that was never cached gives 0 for both the
	 * max and the progress.
	 */
	public void bindSlider(int stream, RoundedSeekBar seekbar) {
		seekbar.setRoundedMax(maxVolumes.get(stream));
		seekbar.setRoundedProgress(currentVolumes.get(stream));
	}
}
