/*
 * Swaps the contents of a host FrameLayout for a full-size video with a close button, and puts the
 * layout's first child back when playback ends, fails or is closed. attach must come first,
 * because it builds the NotifyingVideoView and registers this plugin as its listener. setContainer
 * then records which child to restore. play can be called from JavaScript and does its view work
 * on the UI thread. detach unregisters the plugin and drops every reference.
 */
package app.video.plugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.MediaController;

import ad.banner.AdBridgeHost;
import ad.banner.Logger;
import ad.banner.ThreadUtil;
import app.util.ByteUtils;

import java.io.IOException;

public class FullscreenVideoPlugin extends AbstractVideoPlugin implements MediaPlayer.OnErrorListener {

	/**
	 * Icon image data, converted to bytes by ByteUtils.toBytes and decoded into the close button's
	 * bitmap.
	 */
	private static final String encodedIconData = "iVBORw0KGgoAAAANSUhEUgAAABoAAAAaCAYAAACpSkzOAAACiklEQVRIS72W7ZHaMBCG5Qbu6ADzH8ZOARCoAFOBSQVABUAFQAWxK8BUAIECwAP/gQ5IGiD77mk94kNnk8nczmhstNI+3g+tcNQXiZPHuV6vLq1p0who4B0DctIjoefCcRz8tooVpAFD2tnN+xitj+g5tgGfgggS0Iho0zuMxHGskiRRu91OnU4fH+66rvJ9XwVBoMIw5Dna85v2dGnAyxt5ANFiePATqxaLher3+5lxm2eATqdT1W4jwiw/CAYPM7kBwRPSzKEdDAa8+RXBR00mE9nSMT3LQMgJjR3C9S8QsS4wHUZfcmaC4GqIcCHuIqPRiD27XC5PnSuVSqrX66nxeJzpkU8dxhg5g4JBusKOeK9UKllOABkOh1wErVbrAQbIcrnkogAI6yHI2fHI5tgkvBJQnyYmqK5ulz+ABYZWq5XyPO8BZkLSNFXNZvPmQ6IokmocEGgqoBXZ/d7pdLiMTXkGg148eQaBHuGfz7mufhGoKaATTZTNsNlg+/2eVbVaTdkg0COc2+0WryiwbwK6YoYmbry5h202G1WtVnn6cDioer1uLRKsodzzWrL7YZkmCoHW6zV7AoFnjUbjZVBu6CQn8AQCz2zVeBe6lPzxCxXDfeJhyFaNEm5bMVjL21Zdn5U+YLbydklnPbC26jJhhQ6sLoiIniHOEc6TSJEWhP4mXQH7rC1Ig9BUkbi3/9RU/5At76Gpalh2TeArZ7NZ5lmRl0LXhBgyLz6EAN7JrWqDoYniHjK6/ucXnwHDVY4W/yYVBOj5fOazI+ekXC6zcWnEtAfhCgtd5QYMlThCgRQJG62Jsf6lPyemYX1XIXcYJRqe1qf0xG2Idp/YAGIr939dQW9yl/0F6RW6KsJWKyYAAAAASUVORK5CYII=";
	/**
	 * Top and right margin of the close button, in pixels, since FrameLayout.LayoutParams margins
	 * are pixel values.
	 */
	private static final int buttonMargin = 20;

	private Activity activity;
	private FrameLayout container;
	private View originalView;
	/**
	 * Set only after play's UI-thread task has started the video, and cleared by
	 * restoreOriginalLayout, so a completion that follows a close does not rebuild the layout a
	 * second time.
	 */
	private boolean started = false;

	public FullscreenVideoPlugin(AdBridgeHost bridge) {
		super(bridge);
	}

	/**
	 * Decodes the icon and scales it by the display density, so the button keeps the same physical
	 * size across screens. At a density of 2.0, a bitmap of w by h pixels comes back as 2w by 2h.
	 * Needs activity, which attach sets.
	 */
	private Bitmap createIconBitmap() {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		byte[] imageBytes = new byte[0];
		try {
			imageBytes = ByteUtils.toBytes(encodedIconData);
		} catch (IOException e) {
		}

		Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
		float density = dm.density;
		Matrix matrix = new Matrix();
		matrix.postScale(density, density);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	private void addCloseButton() {
		if (this.container == null) return;

		final ImageButton closeButton = new ImageButton(activity);
		closeButton.setImageBitmap(createIconBitmap());
		closeButton.setPadding(0, 0, 0, 0);
		closeButton.setBackgroundDrawable(null);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exitFullscreen();
			}
		});

		// Posted so that the button has been added to the container before its hit rect is read.
		// The touch area then grows 15 pixels right and down, so a rect of (1000, 20, 1052, 72)
		// becomes (1000, 20, 1067, 87).
		container.post(new Runnable() {

			@Override
			public void run() {
				final int touchDelta = 15;
				Rect bounds = new Rect();
				closeButton.getHitRect(bounds);
				bounds.right += touchDelta;
				bounds.bottom += touchDelta;
				container.setTouchDelegate(new TouchDelegate(bounds, closeButton));
			}
		});

		LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP
				| Gravity.RIGHT);
		layoutParams.topMargin = buttonMargin;
		layoutParams.rightMargin = buttonMargin;
		container.addView(closeButton, layoutParams);
	}

	public void attach(Activity activity) {
		this.activity = activity;
		videoView = new NotifyingVideoView(activity);
		videoView.addListener(this);
	}

	public void setContainer(FrameLayout container) {
		this.container = container;
		// The first child at this moment is the view restored after playback, so the container
		// must not be null here.
		originalView = this.container.getChildAt(0);
	}

	public void detach() {
		videoView.removeListener(this);
		videoView = null;
		activity = null;
		container = null;
		originalView = null;
	}

	public void exitFullscreen() {
		stop();
		restoreOriginalLayout();
	}

	public void restoreOriginalLayout() {
		if (this.started) {
			videoView.stopPlayback();
			started = false;
			container.removeAllViews();
			container.addView(originalView);
		}
	}

	@Override
	public void onCompletion() {
		super.onCompletion();
		ThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread after the inherited completion handling; a null videoView
				// means detach ran first, so nothing is restored.
				if (videoView != null) exitFullscreen();
			}
		});
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Codes that are not known MediaPlayer constants are logged as UNEXPECTED.
		MediaError whatError = MediaError.fromCode(what);
		MediaError extraError = MediaError.fromCode(extra);
		Logger.logError("onError(): video cannot be played: what=" + whatError.name() + ", extra=" + extraError.name());
		exitFullscreen();
		// Returning true marks the error as handled, so MediaPlayer does not also call the
		// completion listener.
		return true;
	}

	@Override
	@JavascriptInterface
	public void play(final String url) {
		ThreadUtil.runOnUiThread(new Runnable() {
			public void run() {
				container.removeAllViews();
				videoView.setOnErrorListener(FullscreenVideoPlugin.this);
				LayoutParams videoParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
				container.addView(videoView, videoParams);
				addCloseButton();
				MediaController mc = new MediaController(activity);
				videoView.setMediaController(mc);
				videoView.setVideoURI(Uri.parse(url));
				if (Logger.isLoggable(Logger.LEVEL_DEBUG)) Logger.logError("videoView: getCurrentTime:" + getCurrentTime() + " canPause:" + canPause() + " canSeekBackward:" + canSeekBackward() + " canSeekForward:" + canSeekForward() + " getBufferPercentage:" + getBufferPercentage() + " isPlaying:" + isPlaying() + " getDuration:" + getDuration());
				videoView.requestFocus();
				videoView.start();
				started = true;
			}
		});
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public boolean videoStarted() {
		return started;
	}
}
