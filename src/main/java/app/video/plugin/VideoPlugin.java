/*
 * Plays a video inside a BannerAdView in place of its first child, then puts that child back.
 * setContainer must come first, or play returns at once. Each play builds a new NotifyingVideoView
 * on the UI thread, registers this plugin for errors and state events, swaps the view in and
 * starts it. Completion and errors both end in restoreView.
 */
package app.video.plugin;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.MediaController;

import ad.banner.AdBridgeHost;
import ad.banner.BannerAdView;
import ad.banner.ThreadUtil;

public class VideoPlugin extends AbstractVideoPlugin implements MediaPlayer.OnErrorListener {

	private BannerAdView container;
	private View originalView;

	public VideoPlugin(AdBridgeHost bridge) {
		super(bridge);
	}

	/**
	 * With a null container the view swap is skipped, but the listener is still removed.
	 */
	private void restoreView() {
		if (container != null) {
			container.removeAllViews();
			container.addView(originalView);
		}
		if (videoView != null) videoView.removeListener(this);
	}

	public void setContainer(BannerAdView container) {
		this.container = container;
	}

	@Override
	@JavascriptInterface
	public void onCompletion() {
		super.onCompletion();
		// Posted to the UI thread because restoreView changes the view hierarchy.
		ThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				restoreView();
			}
		});
	}

	@Override
	@JavascriptInterface
	public boolean onError(MediaPlayer mp, int what, int extra) {
		restoreView();
		// True marks the error as handled, so MediaPlayer does not call the completion listener as
		// well.
		return true;
	}

	@Override
	@JavascriptInterface
	public void play(final String url) {
		// Without a container play does nothing. Its current first child is captured here, on the
		// calling thread, for restoreView, unless it is the video view of an earlier play.
		if (container == null) return;
		if (!(container.getChildAt(0) instanceof NotifyingVideoView)) originalView = container.getChildAt(0);
		ThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				videoView = new NotifyingVideoView(container.getContext());
				videoView.setVideoURI(Uri.parse(url));
				videoView.setOnErrorListener(VideoPlugin.this);
				videoView.addListener(VideoPlugin.this);

				MediaController mc = new MediaController(container.getContext());
				mc.setAnchorView(videoView);
				videoView.setMediaController(mc);

				container.removeAllViews();
				container.addView(videoView);
				videoView.start();
			}
		});
	}
}
