/*
 * Wraps a BridgedAdView as a container view, forwards the Ad calls to it and runs show and hide
 * transitions. setBannerAd must supply the wrapped ad first, because setShownAnimated, isLoaded
 * and the listener methods return early while it is null. Showing calls beginTransition, then
 * stores an in animation and registers an AdStateListener, then plays the out animation. When that
 * out animation ends, finishFadeOut is called. When the wrapped ad later reports a collapse, the
 * listener plays the in animation and calls finishFadeIn.
 */
package ad.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import ads.sdk.core.Ad;
import ads.sdk.core.AdError;
import ads.sdk.core.AdListener;

public abstract class BannerAdView extends AdContainer implements Ad {
	/**
	 * Of all the ad events, only a collapse is acted on.
	 */
	private class AdStateListener implements AdListener {
		@Override
		public void onAdClicked(Ad adView) {
		}

		@Override
		public void onAdCollapsed(Ad adView) {
			final BannerAdView banner = BannerAdView.this;
            // post runs the block on the UI thread, where startAnimation must be called.
            banner.post(new Runnable() {
                @Override
                public void run() {
                    banner.startAnimation(banner.inAnimation);
                    // The flag is cleared before finishFadeIn runs.
                    banner.bannerAd.awaitingFadeIn = false;
                    banner.bannerAd.finishFadeIn();
                }
            });
		}

		@Override
		public void onAdDismissed(Ad adView) {
		}

		@Override
		public void onAdExpanded(Ad adView) {
		}

		@Override
		public void onAdFailed(Ad adView, AdError error) {
		}

		@Override
		public void onAdReceived(Ad adView) {
		}

		@Override
		public void onAdSizeChanged(Ad adView, int newWidth, int newHeight, int displayWidth, int displayHeight) {
		}
	}

	private class FadeOutListener implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {
			// Ends the out phase of the transition on the wrapped ad.
			BannerAdView.this.bannerAd.finishFadeOut();
			// Detaching keeps a caller-supplied animation that is started again from reporting the
			// end twice.
			animation.setAnimationListener(null);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	private Animation inAnimation;
	private AdStateListener adListener;
	/**
	 * Stays false when the view is built without an AttributeSet.
	 */
	private boolean autoload;
    private BridgedAdView bannerAd;

	public BannerAdView(Context context, AttributeSet attributeSet, int defstyle) {
		super(context, attributeSet, defstyle);
		if (attributeSet != null) {
			// An XML declaration that omits the autoload attribute yields true.
			this.autoload = attributeSet.getAttributeBooleanValue("http://schemas.android.com/apk/lib/com.greystripe.sdk", "autoload", true);
		}
	}

	// Runs the given out animation, or a default fade-out when none is given.
	private void runAnimation(Animation animation) {
		if (animation == null) {
			// The default fades from fully opaque to fully transparent over 500 ms.
			// setFillAfter(true) keeps the view transparent once it ends.
			animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(500L);
			animation.setFillAfter(true);
			animation.setAnimationListener(new FadeOutListener());
		} else {
			animation.setAnimationListener(new FadeOutListener());
		}
		startAnimation(animation);
	}

    /**
     * Order matters here: the ad is stored and passed to the superclass, it is given this
     * container, and then its bridge is pointed here as well.
     */
    protected void setBannerAd(BridgedAdView bannerAd) {
        this.bannerAd = bannerAd;
        super.setAd(this.bannerAd);

        this.bannerAd.setContainer(this);

        this.attachToBridge();
    }

    private void attachToBridge() {
        if (this.bannerAd == null) {
            return;
        }
        this.bannerAd.jsBridge.setContainer(this);
    }

	private void clearPendingAnimation() {
		// The null check makes repeated calls harmless: the animation is cleared and the listener
		// removed only once.
		if (this.adListener != null) {
			this.clearAnimation();
			this.removeListener(this.adListener);
			this.adListener = null;
		}
	}

	// Stores the in animation (default fade-in) and registers the listener that plays it.
	private void setAnimationIn(Animation animation) {
		if (animation != null) {
			this.inAnimation = animation;
		} else {
			this.inAnimation = new AlphaAnimation(0.0f, 1.0f);
			this.inAnimation.setDuration(500L);
			this.inAnimation.setFillAfter(true);
		}
		// Only one listener is ever registered. A later show replaces inAnimation, and the
		// existing listener plays the new one.
		if (this.adListener == null) {
			this.adListener = new AdStateListener();
			this.addListener(this.adListener);
		}
	}

	protected BridgedAdView getAd() {
		return this.bannerAd;
	}

	protected boolean getAutoload() {
		return this.autoload;
	}

	public void hide() {
		this.setShownAnimated(false, null, null);
	}

    @Override
    public int getId() {
        return bannerAd.getId();
    }

	@Override
	public boolean isLoaded() {
		if (this.bannerAd == null) {
			return false;
		}
		return this.bannerAd.isLoaded();
	}

	@Override
	public void addListener(AdListener adListener) {
		if (this.bannerAd == null) {
			return;
		}
		this.bannerAd.addListener(adListener);
	}

	@Override
	public void removeListener(AdListener adListener) {
		if (this.bannerAd == null) {
			return;
		}
		this.bannerAd.removeListener(adListener);
	}

	public void setShown(boolean shown) {
		this.setShownAnimated(shown, null, null);
	}

	public void setShownAnimated(boolean shown, Animation animationIn, Animation animationOut) {
		if (this.bannerAd == null) {
			return;
		}
		this.bannerAd.beginTransition();
        this.attachToBridge();
		// Set to true for show and false for hide.
		this.bannerAd.awaitingFadeIn = shown;
		if (shown) {
			this.setAnimationIn(animationIn);
			// The in animation does not run here. It waits for the collapse callback, after the
			// out animation has started.
			this.runAnimation(animationOut);
		} else {
			// Hiding plays no animation: it cancels any pending show and finishes the fade-out at
			// once.
			this.clearPendingAnimation();
			this.bannerAd.finishFadeOut();
		}
	}

	public void show(Animation animationIn, Animation animationOut) {
		this.setShownAnimated(true, animationIn, animationOut);
	}
}
