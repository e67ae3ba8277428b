/*
 * Extends VideoView so that playback and touch events reach every registered VideoStateListener.
 * It registers itself as the player's completion and prepared listener. It also overrides start,
 * pause and seekTo to notify after the superclass call, so listeners see the state that call
 * produced. Listeners are called in the order they were added, and a listener added twice is
 * called twice.
 */
package app.video.plugin;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.widget.VideoView;

import java.util.ArrayList;

public class NotifyingVideoView extends VideoView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	/**
	 * Created on the first addListener call; every notify method returns early while it is null.
	 */
	private ArrayList<VideoStateListener> listeners;

	public NotifyingVideoView(Context context) {
		super(context);

		// Because these are installed here, a later setOnCompletionListener or
		// setOnPreparedListener call on this view would replace them and stop those notifications.
		this.setOnCompletionListener(this);
		this.setOnPreparedListener(this);
	}

	private void notifyCompletion() {
		if (listeners == null) return;
		for (VideoStateListener listener : listeners) listener.onCompletion();
	}

	private void notifyPause() {
		if (listeners == null) return;
		for (VideoStateListener listener : listeners) listener.onPause();
	}

	private void notifyPlay() {
		if (listeners == null) return;
		for (VideoStateListener listener : listeners) listener.onPlay();
	}

	private void notifyPrepared() {
		if (listeners == null) return;
		for (VideoStateListener listener : listeners) listener.onPrepared();
	}

	private void notifySeek() {
		if (listeners == null) return;
		for (VideoStateListener listener : listeners) listener.onSeek();
	}

	private void notifyTouchCancel() {
		if (listeners == null) return;
		for (VideoStateListener listener : listeners) listener.onTouchCancel();
	}

	private void notifyTouchUp() {
		if (listeners == null) return;
		for (VideoStateListener listener : listeners) listener.onTouchUp();
	}

	private void notifyTouchMove() {
		if (listeners == null) return;
		for (VideoStateListener listener : listeners) listener.onTouchMove();
	}

	private void notifyTouchDown() {
		if (listeners == null) return;
		for (VideoStateListener listener : listeners) listener.onTouchDown();
	}

	public void addListener(VideoStateListener listener) {
		if (listeners == null) this.listeners = new ArrayList<VideoStateListener>();
		this.listeners.add(listener);
	}

	public void removeListener(VideoStateListener listener) {
		if (listeners != null) this.listeners.remove(listener);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		notifyCompletion();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		notifyPrepared();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only down, cancel, up and move are reported. Every action still goes on to VideoView,
		// and its result is returned.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			notifyTouchDown();
			break;
		case MotionEvent.ACTION_CANCEL:
			notifyTouchCancel();
			break;
		case MotionEvent.ACTION_UP:
			notifyTouchUp();
			break;
		case MotionEvent.ACTION_MOVE:
			notifyTouchMove();
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void pause() {
		super.pause();
		notifyPause();
	}

	@Override
	public void seekTo(int msec) {
		super.seekTo(msec);
		notifySeek();
	}

	@Override
	public void start() {
		super.start();
		notifyPlay();
	}
}
