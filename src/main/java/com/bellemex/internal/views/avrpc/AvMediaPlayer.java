package com.bellemex.internal.views.avrpc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;

import com.bellemex.internal.interfaces.MediaMetadataListener;
import com.bellemex.internal.media.MetadataExtractor;

import java.util.EnumSet;
import java.util.HashMap;

@SuppressLint("NewApi")
public class AvMediaPlayer {

	public interface WsVideoPlayerCallback {

		/**
		 * Called when initiating the player
		 * 
		 * @param mediaPlayer
		 *            the actual mediaplayer object
		 */
		public void onInitiated(MediaPlayer mediaPlayer);

		/**
		 * Called to notify the player ready state
		 * 
		 * @param state
		 *            the new ready state
		 */
		public void onReadyStateChanged(ReadyState state);

		/**
		 * Called when the player changed the position in the media
		 * 
		 * @param progress
		 *            current time a double
		 */
		public void onProgressChanged(double progress);

		/**
		 * Called when media started progressing
		 */
		public void onMediaStarting();

		/**
		 * Called when metadata available.
		 * 
		 * @param hashMap
		 *            the data received
		 */
		public void onMetaDataAvailable(HashMap<String, Object> hashMap);

		/**
		 * called when media completed or ended
		 */
		public void onMediaCompleted();

		/**
		 * Called when media stopped (player might still exists)
		 */
		public void onMediaStopped();

		/**
		 * Called when media goes to prepared state - media can be started from
		 * now
		 * 
		 * @param mediaPlayer
		 *            the mediaplayer object of the player
		 */
		public void onPrepared(MediaPlayer mediaPlayer);

		/**
		 * Callback called when player state changed
		 * 
		 * @param state
		 *            one of the PLAYERSTATE enum values
		 */
		public void onPlayerStateChanged(PlayerState state);

		/**
		 * Occures when an error happens - Error code is one of MediaPlayer error
		 * codes
		 * 
		 * @see MediaPlayer
		 * @param errorCode
		 * @param extra
		 */
		public void onMediaError(int errorCode, int extra);

		/**
		 * Occures when media buffering started
		 */
		public void onBufferingStarted();

		/**
		 * Occures when media buffering ended - and media can continiue play
		 */
		public void onBufferingEnded();

	}

	/**
	 * Means no focus request result is held. Any value other than AUDIOFOCUS_REQUEST_GRANTED makes
	 * abandonAudioFocus do nothing.
	 */
	private static int AUDIOFOCUS_REQUEST_UNKNOWN = -1;
	private volatile PlayerState playerState;
	private volatile MediaPlayer mMediaPlayer;
	private Surface surface;
	private String url;
	private MediaObserver observer;
	private WsVideoPlayerCallback serviceCallback;
	private AudioManager audioManager;
	private boolean shouldPlayOnPrepared = false;
	private AudioManager.OnAudioFocusChangeListener afChangeListener;
	private WSMediaListener mediaListener;
	private boolean inForeground = false;
	private int audioFocusRequestResult = AUDIOFOCUS_REQUEST_UNKNOWN;
	/**
	 * States from which start() resumes the existing player directly. STOPPED is left out because
	 * a stopped player must be prepared again first.
	 */
	EnumSet<PlayerState> playableState = EnumSet.of(PlayerState.PREPARED, PlayerState.PAUSED, PlayerState.FINISHED,
			PlayerState.CLOSED);
	private Context context;

	public AvMediaPlayer(Context context) {
		this.context = context;
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Releases focus only when it was actually granted. The listener is cleared so the next
	 * request builds a fresh one.
	 */
	private void abandonAudioFocus() {
		if (audioFocusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			audioManager.abandonAudioFocus(afChangeListener);
			afChangeListener = null;
			audioFocusRequestResult = AUDIOFOCUS_REQUEST_UNKNOWN;
		}
	}

	/**
	 * All state changes go through here so the callback sees every transition. The callback may
	 * still be null before an initiate call.
	 */
	private void changeState(PlayerState playerState) {
		this.playerState = playerState;
		if (serviceCallback != null) {
			serviceCallback.onPlayerStateChanged(playerState);
		}
	}

	@SuppressLint("NewApi")
	private void createMediaPlayer() {
		this.serviceCallback.onReadyStateChanged(ReadyState.NOTHING);
		doCleanUp();
		try {
			mMediaPlayer = new MediaPlayer();
			mediaListener = new WSMediaListener();
			Uri uri = Uri.parse(url);
			mMediaPlayer.setDataSource(context, uri);
			if (surface != null) {
				if (surface.isValid()) {
					mMediaPlayer.setSurface(surface);
				}
			}
			mMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
			mMediaPlayer.setOnErrorListener(mediaListener);
			mMediaPlayer.setOnBufferingUpdateListener(mediaListener);
			mMediaPlayer.setOnCompletionListener(mediaListener);
			mMediaPlayer.setOnPreparedListener(mediaListener);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			changeState(PlayerState.ERROR);
			doCleanUp();
			serviceCallback.onMediaError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void doCleanUp() {
		if (mMediaPlayer != null) {
			// Focus is given up before release because the focus listener calls start on
			// mMediaPlayer.
			abandonAudioFocus();
			try {
				mMediaPlayer.stop();
			} catch (IllegalStateException e) {
				// Not prepared or started yet, or in error: there is nothing to stop.
			}
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer.setOnErrorListener(null);
			mMediaPlayer.setOnBufferingUpdateListener(null);
			mMediaPlayer.setOnCompletionListener(null);
			mMediaPlayer.setOnPreparedListener(null);
			mMediaPlayer.setOnVideoSizeChangedListener(null);
			mMediaPlayer.setOnInfoListener(null);
			mMediaPlayer = null;
		}
	}

	/**
	 * getTrackInfo needs a prepared player. This is only reached from the playable branch of
	 * start().
	 */
	private boolean hasAudioTrack() {
		MediaPlayer.TrackInfo[] trackInfos = mMediaPlayer.getTrackInfo();
		boolean hasAudioTrack = false;
		for (MediaPlayer.TrackInfo info : trackInfos) {
			if (info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
				hasAudioTrack = true;
				break;
			}

		}
		return hasAudioTrack;
	}

	/**
	 * Returns -1 for media without an audio track, so start() plays without holding focus. Focus
	 * is requested as transient gain.
	 */
	private int requestAudioFocus() {
		int result = AUDIOFOCUS_REQUEST_UNKNOWN;
		if (hasAudioTrack()) {
			setAudioFocusChangeListener();
			result = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		}
		return result;
	}

	/**
	 * Extraction runs on its own thread. updateMetadata moves the result to the main thread.
	 */
	private void sendMediaMetaData(String mediaUrl) {
		new Thread(new MetadataExtractor(mediaUrl, new MediaMetadataListener() {

			public void onMetadataAvailable(HashMap<String, Object> metadata) {
				updateMetadata(metadata);
			}
		})).start();
	}

	/**
	 * The listener is built once and reused until abandonAudioFocus clears it. A transient loss
	 * pauses playing media but keeps the focus request, so regaining focus resumes it. A permanent
	 * loss pauses, which also abandons focus.
	 */
	private void setAudioFocusChangeListener() {
		if (afChangeListener == null) {
			afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
				public void onAudioFocusChange(int focusChange) {
					if (focusChange == AudioManager.AUDIOFOCUS_GAIN && playerState == PlayerState.PAUSED) {
						mMediaPlayer.start();
						changeState(PlayerState.PLAYING);
						startThread();
						if (serviceCallback != null) {
							serviceCallback.onMediaStarting();
						}
					} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && mMediaPlayer.isPlaying()) {
						mMediaPlayer.pause();
						changeState(PlayerState.PAUSED);
					} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
						pause();
					}
				}
			};
		}
	}

	/**
	 * Only one observer polls at a time. The previous one is cancelled before a new thread starts.
	 */
	private void startThread() {
		if (observer != null) {
			observer.cancel();
		}
		observer = new MediaObserver();
		new Thread(observer).start();

	}

	/**
	 * Metadata arrives on a worker thread, so the callback is posted to the main looper.
	 */
	private void updateMetadata(final HashMap<String, Object> data) {
		new Handler(context.getMainLooper()).post(new Runnable() {

			public void run() {
				if (serviceCallback != null) {
					serviceCallback.onMetaDataAvailable(data);
				}
			}
		});
	}

	/**
	 * The player is detached from the surface before the surface is released.
	 */
	void clearDisplay() {
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(null);
			mMediaPlayer.setSurface(null);
		}
		if (surface != null) {
			surface.release();
		}
	}

	/**
	 * Milliseconds to whole seconds, truncated: 125900 ms gives 125.
	 */
	public int getDuration() {
		return mMediaPlayer.getDuration() / 1000;
	}

	public MediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	/**
	 * This method is used to setup the mediaplayer object in case of non
	 * existing surface
	 * 
	 * @param data
	 * @param callback
	 */
	@SuppressLint("NewApi")
	public void initiatePlayerAudioOnly(String data, WsVideoPlayerCallback callback) {
		this.serviceCallback = callback;
		sendMediaMetaData(data);
		String prevUrl = url;
		this.url = data;
		// The same URL with a live player reuses it, keeps its state and reports prepared at once.
		// Anything else builds a new player.
		if (url != null && url.equals(prevUrl) && mMediaPlayer != null) {
			serviceCallback.onPrepared(mMediaPlayer);
		} else {
			// WAITING stays until onPrepared. setSurface checks it to avoid reporting prepared too
			// early.
			changeState(PlayerState.WAITING);
			createMediaPlayer();
		}

	}

	/**
	 * This method will configure the player
	 * 
	 * @param surface
	 * @param data
	 * @param callback
	 */
	@SuppressLint("NewApi")
	public void initiatePlayerWithTextureSurface(Surface surface, String data,
			WsVideoPlayerCallback callback) {
		this.serviceCallback = callback;
		this.surface = surface;
		// For the same URL the existing player only gets the new surface; no new player is built.
		if (url != null && url.equals(data)) {
			this.url = data;
			if (mMediaPlayer != null) {
				mMediaPlayer.setSurface(this.surface);
				serviceCallback.onPrepared(mMediaPlayer);
			} else {
				createMediaPlayer();
			}
		} else {
			this.url = data;
			createMediaPlayer();
		}

	}

	public void onDestroy() {
		clearDisplay();
		doCleanUp();
	}

	public void pause() {
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
			changeState(PlayerState.PAUSED);
			abandonAudioFocus();
		}
		if (observer != null) {
			observer.cancel();
		}
	}

	public void setCurrentTime(int seconds) {
		if (mMediaPlayer != null) {
			// Seconds to milliseconds: 12 gives 12000.
			mMediaPlayer.seekTo(seconds * 1000);
		}
	}

	public void setState(PlayerState state) {
		changeState(state);
	}

	/**
	 * Needs mMediaPlayer to exist. While still WAITING, onPrepared will come from the listener
	 * instead.
	 */
	public void setSurface(Surface surface) {
		this.surface = surface;
		mMediaPlayer.setSurface(surface);
		if (playerState != PlayerState.WAITING) {
			serviceCallback.onPrepared(mMediaPlayer);
		}
	}

	public void setVolume(float volume) {
		// Maps 0..1 onto the device-wide music stream index. With a maximum of 15, 0.5 gives 7
		// after truncation. Values outside the range are ignored.
		if (volume >= 0 && volume <= 1) {

			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int volumeIndex = (int) (maxVolume * volume);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeIndex, 0);
		}
	}

	public void start() {
		// A stopped player is prepared again, and shouldPlayOnPrepared makes onPrepared start it.
		if (playerState == PlayerState.STOPPED && mMediaPlayer != null) {
			changeState(PlayerState.BUFFERING);
			mMediaPlayer.prepareAsync();
			shouldPlayOnPrepared = true;
		} else if (mMediaPlayer != null && playableState.contains(playerState)) {
			// The info listener is attached here only, so buffering events are reported only after
			// a start.
			mMediaPlayer.setOnInfoListener(mediaListener);
			// Playback starts whether or not focus was granted.
			audioFocusRequestResult = requestAudioFocus();
			if (audioFocusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				mMediaPlayer.start();
				changeState(PlayerState.PLAYING);
				startThread();
				if (serviceCallback != null) {
					serviceCallback.onMediaStarting();
				}
			} else {
				abandonAudioFocus();
				mMediaPlayer.start();
				changeState(PlayerState.PLAYING);
				startThread();
				if (serviceCallback != null) {
					serviceCallback.onMediaStarting();
				}
			}

		} else if (mMediaPlayer == null) {
			// A player nulled by stop() is built again and started once prepared.
			shouldPlayOnPrepared = true;
			createMediaPlayer();
		}
	}

	void stop() {
		// A second stop is a no-op. The observer is cancelled before cleanup because it reads
		// mMediaPlayer.
		if (mMediaPlayer != null && playerState != PlayerState.STOPPED) {
			if (observer != null) {
				observer.cancel();
			}
			doCleanUp();
			changeState(PlayerState.STOPPED);
			if (serviceCallback != null) {
				serviceCallback.onMediaStopped();
			}
		}
	}

	public void updateProgress(final double progress) {
		new Handler(context.getMainLooper()).post(new Runnable() {

			public void run() {
				if (serviceCallback != null) {
					serviceCallback.onProgressChanged(progress);
				}
			}
		});
	}

	// ///////////////////////////////////////////////////////////////////////
	// ////////////////INNER CLASSES//////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////

	private class MediaObserver extends Thread {

		volatile boolean shouldStop = false;

		public void cancel() {
			shouldStop = true;
		}

		public void run() {
			// Polls every 250 ms and reports progress in seconds: 1500 ms gives 1.5. It ends once
			// the player is gone, the observer is cancelled, or the state is STOPPED, FINISHED or
			// ERROR.
			while (!inForeground && mMediaPlayer != null && !shouldStop
					&& playerState != PlayerState.STOPPED
					&& playerState != PlayerState.FINISHED && playerState != PlayerState.ERROR) {
				try {
					// Read once, since the main thread may null the field after the loop check.
					MediaPlayer player = mMediaPlayer;
					if (player != null) {
						updateProgress(((double) player.getCurrentPosition()) / 1000);
					}
				} catch (IllegalStateException e) {
					shouldStop = true;
					e.printStackTrace();
				}
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	private class WSMediaListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
			MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener,
			MediaPlayer.OnInfoListener {

		public void onBufferingUpdate(MediaPlayer mp, int percent) {
		}

		public void onCompletion(MediaPlayer mp) {
			changeState(PlayerState.FINISHED);
			serviceCallback.onMediaCompleted();
		}

		public boolean onError(MediaPlayer mp, int what, int extra) {
			// ERROR is set before destroying so the observer loop exits. Returning true marks the
			// error handled, so MediaPlayer does not also call onCompletion.
			changeState(PlayerState.ERROR);
			onDestroy();
			serviceCallback.onMediaError(what, extra);
			return true;
		}

		public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
			boolean ret = false;
			if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
				changeState(PlayerState.BUFFERING);
				serviceCallback.onBufferingStarted();
			} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
				serviceCallback.onBufferingEnded();
				changeState(PlayerState.PLAYING);
			}

			// Always reports the info as not handled.
			return ret;
		}

		public void onPrepared(MediaPlayer mp) {
			changeState(PlayerState.PREPARED);
			serviceCallback.onReadyStateChanged(ReadyState.SOMETHING);
			serviceCallback.onPrepared(mMediaPlayer);
			// Here start() takes the playable branch because the state is already PREPARED. The
			// flag is then cleared so later preparations do not auto-play.
			if (shouldPlayOnPrepared) {
				start();
				shouldPlayOnPrepared = false;
			}
		}

	}

}
