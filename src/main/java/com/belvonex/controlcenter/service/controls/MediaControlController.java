/*
 * Shows the current track's title and artist together with play/pause, previous and next buttons.
 * Button presses go to a MediaPlayerController, and PlaybackListener callbacks come back to update
 * the card. If creating that controller throws SecurityException, it stays null, and resume and
 * clicks then do nothing. Pressing the background or the text views scales the card up and posts a
 * long-press runnable. A long press opens a MusicControlView overlay, which also receives every
 * playback callback until detachMusicView clears the reference.
 */
package com.belvonex.controlcenter.service.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Vibrator;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.inoty.control.center.R;
import com.belvonex.controlcenter.mediaController.MediaPlayerController;
import com.belvonex.controlcenter.mediaController.MediaUtils;
import com.belvonex.controlcenter.mediaController.MusicNotificationService;
import com.belvonex.controlcenter.mediaController.PlaybackListener;
import com.belvonex.controlcenter.service.SlideOutContent;
import com.belvonex.controlcenter.views.ClippedView;
import com.belvonex.controlcenter.views.MusicControlView;

public class MediaControlController extends Controller.BaseController implements
		View.OnClickListener, View.OnTouchListener, PlaybackListener {
	private final ClippedView background;
	private final ImageView playPauseButton;
	private final ImageView previousButton;
	private final ImageView nextButton;
	private final TextView titleView;
	private final TextView artistView;

	private MediaPlayerController mediaController;

	/**
	 * Non-null while the overlay is open. The long-click handler throws if it is still set, so
	 * detachMusicView must run before the next long press.
	 */
	MusicControlView musicView;

	@SuppressLint("ClickableViewAccessibility")
	public MediaControlController(SlideOutContent host) {
		super(host);
		background = findView(R.id.music_background);
		background.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// A 25 ms vibration gives haptic feedback for the long press before the overlay
				// opens.
				Vibrator vibrator = (Vibrator) getContext().getSystemService(
						Context.VIBRATOR_SERVICE);
				if (vibrator != null) {
					vibrator.vibrate(25);
				}

				if (musicView != null)
					throw new IllegalStateException(
							"Old music controlview was not disconnected?");

				musicView = new MusicControlView(host,
						MediaControlController.this, mediaController);
				MediaControlController.this.host.setOverlayView(musicView);
				return false;
			}
		});
		titleView = findView(R.id.control_song_name);
		artistView = findView(R.id.control_song_artist);
		playPauseButton = findView(R.id.control_play_pause);
		previousButton = findView(R.id.control_previous_song);
		nextButton = findView(R.id.control_next_song);

		// The selected state is what a TextView needs before marquee ellipsizing will scroll long
		// text.
		titleView.setSelected(true);
		artistView.setSelected(true);

		playPauseButton.setOnClickListener(this);
		previousButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		// All three views share onTouch, and each of them drives the background's scale animation
		// and long-press timer.
		background.setOnTouchListener(this);
		titleView.setOnTouchListener(this);
		artistView.setOnTouchListener(this);

		try {
			mediaController = MediaPlayerController.create(getContext(), this,
					MusicNotificationService.class);
		} catch (SecurityException exception) {
			mediaController =  null;
		}
	}

	@Override
	public void onResume() {
		// Resume pulls the state and metadata directly, so the card matches the player even if no
		// callback arrived while the panel was paused.
		if (mediaController != null) {
			updatePlaybackState(mediaController.getPlaybackState());
			updateMetadata(mediaController.getMetadata());
		}
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onClick(View view) {
		if (mediaController == null)
			return;

		if (view == playPauseButton) {
            // With no playback state, the button does nothing. STATE_PLAYING pauses, and every
            // other state calls play.
            if (mediaController.getPlaybackState() != null) {
                if (mediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                    mediaController.pause();
                } else {
                    mediaController.play();
                }
            }
        } else if (view == previousButton) {
            mediaController.skipToPrevious();
        } else if (view == nextButton) {
            mediaController.skipToNext();
        }
	}

	/**
	 * Posted on ACTION_DOWN with the system long-press timeout and removed on up or cancel, so a
	 * release before the timeout never opens the overlay.
	 */
	private Runnable longPressRunnable = new Runnable() {
		@Override
		public void run() {
			background.performLongClick();
		}
	};

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			background.getHandler().postDelayed(longPressRunnable,
					ViewConfiguration.getLongPressTimeout());
			// The pivot is set to the centre so the card grows evenly in every direction; for
			// example, a width of 300 px gives a pivot X of 150.
			background.setPivotX(background.getWidth() / 2);
			background.setPivotY(background.getHeight() / 2);
			background.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200)
					.setInterpolator(new DecelerateInterpolator()).start();
			// Consuming ACTION_DOWN makes the rest of the gesture come to this listener.
			return true;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Only ACTION_UP counts as a click and is dispatched to the view's click listener; a
			// cancel only resets the timer and the scale.
			if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				view.performClick();
			}
			background.getHandler().removeCallbacks(longPressRunnable);
			background.animate().scaleX(1f).scaleY(1f).setDuration(200)
					.setInterpolator(new DecelerateInterpolator()).start();
			return false;
		}
		// Other events (e.g. moves) stay consumed
		return true;
	}

	@Override
	public void updateMetadata(MediaMetadataCompat metadata) {
		// Null metadata leaves the previous title and artist on screen, but the overlay still
		// receives the null.
		if (metadata != null) {
			titleView.setText(metadata
					.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
			artistView.setText(metadata
					.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
		}

		if (musicView != null) {
			musicView.updateMetadata(metadata);
		}
	}

	private void setPlayingIcon(boolean playing) {
		if (playing)
			playPauseButton.setImageResource(R.drawable.ic_toolbar_pause);
		else
			playPauseButton.setImageResource(R.drawable.ic_toolbar_play);
	}

	@Override
	public void updatePlaybackState(PlaybackStateCompat state) {
		setPlayingIcon(MediaUtils.isPlaying(state));
		if (musicView != null) {
			musicView.updatePlaybackState(state);
		}
	}

	@Override
	public void updatePositionAndState(long position, int playbackSpeed) {
		if (musicView != null) {
			musicView.updatePositionAndState(position, playbackSpeed);
		}
	}

	@Override
	public void onSessionAvailabilityChanged(boolean sessionUnavailable) {
		if (musicView != null) {
			musicView.onSessionAvailabilityChanged(sessionUnavailable);
		}
	}

	public void detachMusicView() {
		if (musicView == null) {
		}
		musicView = null;
	}
}
