/*
 * Wraps a Bellemex AdSpace as a banner behind the AdBannerBase interface. The constructor builds
 * the AdSpace and registers three listener objects. The event listener tracks adLoaded and
 * forwards loaded, no-ad and closing events to the AdBannerListener set through
 * setWBGBannerListener, while the error and animation listeners only log. refresh clears adLoaded
 * and asks the AdSpace to prefetch, and setAdViewToRoot runs the ad and places it in a FrameLayout
 * on its first call with a root. unregister, also reached through destroy, tears the view down and
 * nulls adSpace, after which the null-checking methods do nothing and isLoaded returns false.
 */
package com.ralnovio.reversiworld.bellemex;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bellemex.AdInfo;
import com.bellemex.AdSpace;
import com.bellemex.adspace.models.AnimationDirection;
import com.bellemex.adspace.models.PrefetchStatus;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.interfaces.AdAnimationEventListener;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;
import com.ralnovio.reversiworld.AppConstants;
import com.ralnovio.reversiworld.ads.AdBannerBase;
import com.ralnovio.reversiworld.ads.AdBannerListener;

/**
 * Banner backed by a Bellemex AdSpace. Load state follows the AdEventListener callbacks, and the
 * view is placed into a root only once.
 */
public class BellemexBanner extends AdBannerBase {

    /**
     * Multiplied by heightUnits in the constructor, so 1 unit gives a height of 50 and 2 units
     * give 100.
     */
    private static final int DEFAULT_HEIGHT = 50;
    private static final String TAG = "BellemexBanner";
    private AdSpace adSpace;
    private boolean ready = false;
    private boolean adLoaded = false;
    private AdBannerListener listener;

    /**
     * Set by the first call to setAdViewToRoot that gets past all its checks and never reset, not
     * even by unregister. Later calls still run the ad but do not re-add the view.
     */
    private boolean layoutAttached = false;

    /**
     * Only onAdLoaded and onNoAdRecieved change state here. onAdClosing is the only close event
     * that reaches the banner listener; onAdClosed just logs.
     */
    private AdEventListener adEventListener = new AdEventListener() {
        @Override
        public void onAdClosed(AdSpace adSpace, AdInfo.AdType type) {
            if (AppConstants.LOGGING_ENABLED) {
                Log.d(TAG, "onAdClosed");
            }
        }

        @Override
        public void onAdClosing(AdSpace adSpace, AdInfo.AdType type) {
            if (AppConstants.LOGGING_ENABLED) {
                Log.d(TAG, "onAdClosing");
            }
            // listener is null until setWBGBannerListener is called and again after unregister, so
            // every forward checks it first.
            if (listener != null) {
                listener.onAdClosed();
            }
        }

        @Override
        public void onAdDismissed(AdSpace adSpace, boolean flag, AdInfo.AdType type) {
        }

        @Override
        public void onAdDismissing(AdSpace adSpace, boolean flag, AdInfo.AdType type) {
        }

        @Override
        public void onAdLoaded(AdSpace adSpace, AdInfo.AdType type) {
            if (AppConstants.LOGGING_ENABLED) {
                Log.d(TAG, "2 onAdLoaded");
            }
            // The flag is set before the listener is notified, so a listener that calls isLoaded()
            // from onAdLoaded sees true.
            adLoaded = true;
            if (listener != null) {
                listener.onAdLoaded(BellemexBanner.this);
            }
        }

        @Override
        public void onAdPresented(AdSpace adSpace, boolean flag, AdInfo.AdType type) {
        }

        @Override
        public void onAdPresenting(AdSpace adSpace, boolean flag, AdInfo.AdType type) {
        }

        @Override
        public void onNoAdRecieved(AdSpace adSpace) {
            if (AppConstants.LOGGING_ENABLED) {
                Log.d(TAG, "onNoAdRecieved");
            }
            // A failure report carries an empty message string.
            adLoaded = false;
            if (listener != null) {
                listener.onAdFailed("");
            }
        }

        @Override
        public void onPrefetchAd(AdSpace adSpace, PrefetchStatus prefetchStatus) {
        }

        @Override
        public void onAdLoading(AdSpace adSpace) {
            if (AppConstants.LOGGING_ENABLED) {
                Log.d(TAG, "1 onAdLoading" + adSpace);
            }
        }
    };
    /**
     * Errors are only logged. They neither clear adLoaded nor reach the banner listener, so
     * callers learn of a failed load only through onNoAdRecieved.
     */
    private AdErrorEventListener adErrorListener = new AdErrorEventListener() {
        @Override
        public void onFailedWithError(Object source, ExceptionTypes exceptionTypes, String message, Exception exception) {
            if (AppConstants.LOGGING_ENABLED) {
                Log.d(TAG, "onFailedWithError : error message # " + message);
            }
        }
    };
    private AdAnimationEventListener adAnimationListener = new AdAnimationEventListener() {
        @Override
        public void onAdExpanded(AdSpace adSpace, AnimationDirection animationDirection, int x, int y) {
        }

        @Override
        public void onAdCollapsed(AdSpace adSpace, AnimationDirection animationDirection, int x, int y) {
        }

        @Override
        public void onAdResized(AdSpace adSpace, int width, int height) {
            if (AppConstants.LOGGING_ENABLED) {
                Log.d(TAG, "onAdResized");
            }
        }

        @Override
        public void onAnimatedIn(AdSpace adSpace, int x1, int y1, int x2, int y2) {
            if (AppConstants.LOGGING_ENABLED) {
                Log.d(TAG, "onAnimatedIn");
            }
        }

        @Override
        public void onAnimatedOut(AdSpace adSpace, int x1, int y1, int x2, int y2) {
            if (AppConstants.LOGGING_ENABLED) {
                Log.d(TAG, "onAnimatedOut");
            }
        }

        @Override
        public void onAnimatingIn(AdSpace adSpace, int x1, int y1, int x2, int y2) {
            if (AppConstants.LOGGING_ENABLED) {
                Log.d(TAG, "onAnimatingIn");
            }
        }

        @Override
        public void onAnimatingOut(AdSpace adSpace, int x1, int y1, int x2, int y2) {
            if (AppConstants.LOGGING_ENABLED) {
                Log.d(TAG, "onAnimatingOut");
            }
        }
    };

    public BellemexBanner(Activity activity, String id, int heightUnits) {
        super(activity);
        // height is inherited from AdBannerBase; heightUnits 2 gives 2 * 50 = 100.
        this.height = heightUnits * DEFAULT_HEIGHT;
        this.adSpace = new AdSpace(activity, id, false, false);
        // Must run after adSpace is created, because bindListeners dereferences it without a null
        // check.
        bindListeners();
    }

    private void bindListeners() {
        this.adSpace.setAdEventListener(this.adEventListener);
        this.adSpace.setAdErrorEventListener(this.adErrorListener);
        this.adSpace.setAdAnimationEventListener(this.adAnimationListener);
    }

    @Override
    public boolean isLoaded() {
        // After unregister adSpace is null, so this returns false even though adLoaded itself is
        // never cleared there.
        if (this.adSpace == null) {
            return false;
        }
        return this.adLoaded;
    }

    @Override
    public void setWBGBannerListener(AdBannerListener listener) {
        this.listener = listener;
    }

    @Override
    public void destroy() {
        // All teardown lives in unregister; destroy adds nothing of its own.
        unregister();
    }

    @Override
    public void pause() {
        if (this.adSpace != null) {
            this.adSpace.pause();
        }
    }

    @Override
    public void refresh() {
        // Cleared before the prefetch so isLoaded reports false until the next onAdLoaded arrives.
        this.adLoaded = false;
        if (this.adSpace != null) {
            this.adSpace.prefetchAd();
        }
    }

    @Override
    public void resume() {
        if (this.adSpace != null) {
            this.adSpace.resume();
        }
    }

    @Override
    public void stop() {

    }

    @Override
    public void unregister() {
        if (AppConstants.LOGGING_ENABLED) {
            Log.d(TAG, "unRegister");
        }
        try {
            // closeAd and removal from the parent only happen when an ad has loaded. Any exception
            // from the SDK or from the FrameLayout cast is swallowed so the teardown below still
            // runs.
            if (this.adSpace != null && isLoaded()) {
                this.adSpace.closeAd();
                FrameLayout parent = (FrameLayout) this.adSpace.getParent();
                if (parent != null) {
                    parent.removeView(this.adSpace);
                }
            }
        } catch (Exception e) {
            if (AppConstants.LOGGING_ENABLED) {
                e.printStackTrace();
            }
        }
        if (this.adSpace != null) {
            // Only the event listener is detached here. The error and animation listeners stay set
            // on the AdSpace until destroy.
            this.adSpace.setAdEventListener(null);
            this.adSpace.destroyDrawingCache();
            this.adSpace.destroy();
        }
        this.listener = null;
        // With adEventListener and adSpace nulled, this instance cannot be bound again; build a
        // new banner instead.
        this.adEventListener = null;
        this.adSpace = null;
    }

    public boolean isReady() {
        return this.ready;
    }

    @Override
    public void setAdViewToRoot(FrameLayout root) {
        if (this.adSpace == null) {
            return;
        }
        // runAd runs on every call, even when root is null or the view is already attached.
        this.adSpace.runAd();
        if (root == null) {
            return;
        }
        // Attach the ad view to the root only once
        if (this.layoutAttached) {
            return;
        }
        // A View can have only one parent, so addView below would throw IllegalStateException if
        // the AdSpace were still attached elsewhere. The cast assumes that parent is a FrameLayout
        // and is not guarded here.
        FrameLayout parent = (FrameLayout) this.adSpace.getParent();
        if (parent != null) {
            parent.removeView(this.adSpace);
        }
        // Clears any earlier children of root, such as a banner from another network, so only this
        // ad remains.
        root.removeAllViews();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These params are set on root itself, so they only take effect if root's parent is a
        // RelativeLayout.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        root.setLayoutParams(layoutParams);
        adSpace.bringToFront();
        // Inside the FrameLayout root the ALIGN_PARENT_BOTTOM rule does not apply to the child;
        // only the WRAP_CONTENT size carries over.
        root.addView(adSpace, layoutParams);
        root.requestLayout();
        // Set last, so an exception in the steps above leaves the flag false and the next call
        // tries again.
        this.layoutAttached = true;
    }
}
