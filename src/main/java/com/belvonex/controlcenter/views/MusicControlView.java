/*
 * Shows the current track from a MediaPlayerController and sends play, pause, skip and seek back
 * to it, while keeping a music-stream volume bar in sync with VolumeController in both directions.
 * The constructor inflates and wires the child views. Attaching registers for volume changes and
 * pulls the current metadata and play state. The PlaybackListener callbacks then push updates, and
 * detaching clears pending posts, detaches from the media session and unregisters. While the user
 * drags the position bar, the seeking flag holds back incoming position updates so the thumb is
 * not pulled away from the finger.
 */
package com.belvonex.controlcenter.views;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.inoty.control.center.R;
import com.belvonex.controlcenter.mediaController.MediaPlayerController;
import com.belvonex.controlcenter.mediaController.MediaUtils;
import com.belvonex.controlcenter.mediaController.PlaybackListener;
import com.belvonex.controlcenter.service.SlideOutContent;
import com.belvonex.controlcenter.service.controls.MediaControlController;
import com.belvonex.controlcenter.service.controls.VolumeController;

import java.util.concurrent.TimeUnit;

@SuppressLint("ViewConstructor")
public class MusicControlView extends WallpaperRelativeLayout
		implements View.OnClickListener, PlaybackListener,
		VolumeController.VolumeListener, RoundedSeekBar.RoundedProgressListener {
	private final SlideOutContent service;
	private final MediaControlController mediaSession;
	private final VolumeController volumeListener;

	private ImageView playButton;
	private View prevButton;
	private View nextButton;
	private TextView songNameText;
	private TextView artistNameText;
	private ImageView artImage;
	private SeekBar volumeSeekBar, positionSeekBar;
	private TextView durationText, positionText;
	private View artView;
	/**
	 * True between onStartTrackingTouch and onStopTrackingTouch on the position bar.
	 */
	private boolean seeking = false;
	private MediaPlayerController mediaController;
	private String tag = "MUSIC CONTROL VIEW";
	/**
	 * Runs the delayed text selection in setMetadata; its queue is emptied on detach.
	 */
	private Handler handler = new Handler();

	public MusicControlView(SlideOutContent service,
			MediaControlController mediaSession, MediaPlayerController mediaController) {
		super(service.getContext());
		this.service = service;
		this.mediaSession = mediaSession;
		this.mediaController = mediaController;
		volumeListener = service.getVolumeListener();
		initViews();
		// With a controller, taps on the panel itself reach onClick's last branch and go to the
		// control listener.
		if (mediaController != null)
			setOnClickListener(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Paired with removeListener in onDetachedFromWindow so a detached view gets no volume
		// callbacks.
		volumeListener.addListener(this);
		refreshMediaState();
	}

	private void refreshMediaState() {
		if (mediaController != null) {
			setMetadata(mediaController.getMetadata());
			setIsPlayingIcon(mediaController.isPlaying());
		}
	}

	private void initViews() {
		// Inflates into this view, so the ids below are looked up among its own children.
		inflate(getContext(), R.layout.view_music_control, this);
		playButton = (ImageView) findViewById(R.id.playButton);
		prevButton = findViewById(R.id.prevButton);
		nextButton = findViewById(R.id.nextButton);

		songNameText = (TextView) findViewById(R.id.song_name_text);
		artistNameText = (TextView) findViewById(R.id.artist_name_text);
		artImage = (ImageView) findViewById(R.id.art_image);
		volumeSeekBar = (SeekBar) findViewById(R.id.control_volume);
		positionSeekBar = (SeekBar) findViewById(R.id.positionSeekBar);
		artView = findViewById(R.id.imageView2);
		positionText = (TextView) findViewById(R.id.positionTextView);
		durationText = (TextView) findViewById(R.id.durationTextView);

		playButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		artView.setOnClickListener(this);

		setupSeekBars();
		volumeSeekBar.setOnSeekBarChangeListener(this);
		positionSeekBar.setOnSeekBarChangeListener(this);

		// Before Lollipop the thumb is tinted white with a colour filter.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			positionSeekBar.getThumb()
					.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
		}
	}



	private void setupSeekBars() {
		// The max is set before the progress, since SeekBar clamps progress to the current max.
		volumeSeekBar.setMax(volumeListener.getMaxVolume(AudioManager.STREAM_MUSIC));
		volumeSeekBar.setProgress(volumeListener.getVolume(AudioManager.STREAM_MUSIC));
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			SeekBar[] seekBars = { positionSeekBar, volumeSeekBar };
			for (SeekBar seekBar : seekBars) {
				// Only layered progress drawables are changed, and within them only the background
				// layer, drawn black.
				if (seekBar.getProgressDrawable() instanceof LayerDrawable) {
					Drawable background = ((LayerDrawable) seekBar.getProgressDrawable())
							.findDrawableByLayerId(android.R.id.background);
					if (background != null) {
						background.setColorFilter(0xFF000000, PorterDuff.Mode.SRC_IN);
					}
				}
			}
		}
	}

	private void setMetadata(MediaMetadataCompat metadata) {
		if (metadata != null) {
			songNameText.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
			artistNameText.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
			// When loadArtwork returns false the image is cleared so the previous track's art does
			// not remain.
			if (!MediaUtils.loadArtwork(artImage, metadata)) {
				artImage.setImageDrawable(null);
			}
			// The bar runs in milliseconds, the same unit as the position updates and seekTo.
			positionSeekBar.setMax((int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
			positionSeekBar.setProgress(0);
			durationText.setText(formatTime(metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)));
			// Selecting the text views turns on marquee scrolling; the runnable selects them again
			// after 500 ms.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					songNameText.setSelected(true);
					artistNameText.setSelected(true);
				}
			}, 500);
			artistNameText.setSelected(true);
		}
	}

	private void setIsPlayingIcon(boolean isPlaying) {
		if (isPlaying) {
			playButton.setImageResource(R.drawable.ic_toolbar_pause);
		} else {
			playButton.setImageResource(R.drawable.ic_toolbar_play);
		}
	}

	@SuppressLint("DefaultLocale")
	private String formatTime(long timeMillis) {
		// Minutes, then the seconds left over: 125000 ms gives 2 minutes and 125 - 120 = 5
		// seconds, "2:05". Hours are not split out, so 3725000 ms gives "62:05".
		return String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes(timeMillis),
				TimeUnit.MILLISECONDS.toSeconds(timeMillis)
						- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeMillis))
		);
	}

	@Override
	public void onClick(View v) {
		// Without a media controller the buttons do nothing; the view's own clicks then have no
		// listener.
		if (mediaController == null)
			return;
		if (v == playButton) {
			// The play button toggles based on the controller's state at tap time, not the icon
			// shown.
			if (mediaController.isPlaying()) {
				mediaController.pause();
			} else {
				mediaController.play();
			}
		} else if (v == nextButton) {
			mediaController.skipToNext();
		} else if (v == prevButton) {
			mediaController.skipToPrevious();
		} else if (v == artView) {
		} else {
			// Reached by taps on the panel itself, whose listener the constructor sets.
			getControlViewListener().onControlClick();
		}
	}

	@Override
	public void updatePlaybackState(PlaybackStateCompat state) {
		setIsPlayingIcon(MediaUtils.isPlaying(state));
	}

	@Override
	public void updateMetadata(MediaMetadataCompat metadata) {
		setMetadata(metadata);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops the pending text selection so it does not run after detach.
		handler.removeCallbacksAndMessages(null);
		mediaSession.detachMusicView();
		volumeListener.removeListener(this);
	}

	@Override
	public void updatePositionAndState(long position, int playbackState) {
		// While dragging, the text and thumb follow the finger, set in onProgressChanged.
		if (!seeking) {
			positionText.setText(formatTime(position));
			positionSeekBar.setProgress((int) position);
		}
	}



	@Override
	public void onSessionAvailabilityChanged(boolean sessionUnavailable) {

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Programmatic setProgress calls from the update methods arrive with fromUser false, so
		// they never seek or set the volume back.
		if (fromUser) {
			if (seekBar == positionSeekBar && mediaController != null) {
				mediaController.seekTo(progress);
				positionText.setText(formatTime(progress));
			} else if (seekBar == volumeSeekBar) {
				volumeListener.setVolume(AudioManager.STREAM_MUSIC, progress);
			}
		}
	}

	@Override
	public void onRoundedProgressChanged(RoundedSeekBar seekBar, int progress, boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Playback pauses while dragging and play is called on release, whatever the state was
		// before the drag.
		if (seekBar == positionSeekBar && mediaController != null) {
			seeking = true;
			mediaController.pause();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar == positionSeekBar && mediaController != null) {
			seeking = false;
			mediaController.play();
		}
	}

	@Override
	public void onVolumeChanged(int audioStream, int newVolume, int oldVolume) {
		// Only the music stream is shown here; other streams are ignored.
		if (audioStream == AudioManager.STREAM_MUSIC) {
			volumeSeekBar.setProgress(newVolume);
		}
	}
}
