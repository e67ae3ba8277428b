/*
 * Wraps a Bellemex AdSpace as an interstitial behind AdInterstitialBase. The constructor builds
 * the AdSpace and binds three listeners. The loaded flag is set by either onAdLoaded or
 * onPrefetchAd and cleared only by refresh, and load, no-ad and error events are forwarded to the
 * AdTakeoverListener. Display goes through setAdViewToRoot, which stretches the AdSpace to its
 * current parent and calls runAd. unregister releases the view, all listeners and the AdSpace
 * reference. destroy only calls the SDK destroy and keeps every reference.
 */
package com.ralnovio.reversiworld.bellemex;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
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
import com.ralnovio.reversiworld.ads.AdInterstitialBase;
import com.ralnovio.reversiworld.ads.AdTakeoverListener;

/**
 * Interstitial backed by a Bellemex AdSpace. show() does nothing; the ad is displayed when
 * setAdViewToRoot calls runAd.
 */
public class BellemexInterstitial extends AdInterstitialBase {
    protected static final String TAG = "BellemexInterstitial";
    private AdSpace adSpace;
    /**
     * Set true by either onAdLoaded or onPrefetchAd and reset only by refresh. onNoAdRecieved
     * reads it to decide whether a failure is worth reporting.
     */
    private boolean loaded = false;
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
            // takeoverListener is declared further down, but the inner class reads the field when
            // the callback runs, so declaration order does not matter.
            if (takeoverListener != null) {
                takeoverListener.onAdClosed();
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
                Log.d(TAG, "onAdLoaded");
            }
            // Set before the listener is notified, so isLoaded() already returns true inside the
            // listener's onAdLoaded.
            loaded = true;
            if (takeoverListener != null) {
                if (AppConstants.LOGGING_ENABLED) {
                    Log.d(TAG, "wbgAdTakeoverListener");
                }
                takeoverListener.onAdLoaded(BellemexInterstitial.this);
            } else if (AppConstants.LOGGING_ENABLED) {
                Log.d(TAG, "no wbgAdTakeoverListener");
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
            // Failure is reported only if nothing has loaded since the last refresh. For example,
            // after a prefetch succeeded and set loaded, a later no-ad event is logged but not
            // forwarded.
            if (takeoverListener != null && !loaded) {
                takeoverListener.onAdFailed("No ads");
            }
        }

        @Override
        public void onPrefetchAd(AdSpace adSpace, PrefetchStatus prefetchStatus) {
            if (AppConstants.LOGGING_ENABLED) {
                Log.d(TAG, "onPrefetchAd");
            }
            // Marks the ad loaded whatever the PrefetchStatus value is, and does not notify the
            // listener.
            loaded = true;
        }

        @Override
        public void onAdLoading(AdSpace adSpace) {
            if (AppConstants.LOGGING_ENABLED) {
                Log.d(TAG, "onAdLoading");
            }
        }
    };
    private AdTakeoverListener takeoverListener;
    /**
     * Unlike the no-ad path, this does not check loaded, so a listener can receive onAdFailed
     * after it already got onAdLoaded.
     */
    private AdErrorEventListener adErrorListener = new AdErrorEventListener() {

        @Override
        public void onFailedWithError(Object source, ExceptionTypes exceptionTypes, String message, Exception exception) {
            if (AppConstants.LOGGING_ENABLED) {
                Log.d(TAG, "onFailedWithError : error message # " + message);
            }
            if (takeoverListener != null) {
                takeoverListener.onAdFailed("No ads");
            }
        }
    };
    /**
     * Apart from logging, none of these callbacks changes state or reaches the listener.
     */
    private AdAnimationEventListener adAnimationListener = new AdAnimationEventListener() {

        @Override
        public void onAdExpanded(AdSpace adSpace, AnimationDirection animationDirection, int x, int y) {
        }

        @Override
        public void onAdCollapsed(AdSpace adSpace, AnimationDirection animationDirection, int x, int y) {
            if (AppConstants.LOGGING_ENABLED) {
                Log.d(TAG, "onCollapseAd");
            }
        }

        @Override
        public void onAdResized(AdSpace adSpace, int width, int height) {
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

    public BellemexInterstitial(Activity activity, String id) {
        super(activity);
        this.adSpace = new AdSpace(activity, id, false, false);
        bindListeners();
    }

    private void bindListeners() {
        if (this.adSpace == null) {
            return;
        }
        this.adSpace.setAdEventListener(this.adEventListener);
        this.adSpace.setAdErrorEventListener(this.adErrorListener);
        this.adSpace.setAdAnimationEventListener(this.adAnimationListener);
    }

    @Override
    public boolean isLoaded() {
        // Does not check adSpace, so after unregister it returns whatever value loaded last had.
        return this.loaded;
    }

    @Override
    public void setAdListener(AdTakeoverListener listener) {
        this.takeoverListener = listener;
    }

    @Override
    public void pause() {
        if (this.adSpace != null) {
            this.adSpace.pause();
        }
    }

    @Override
    public void refresh() {
        if (AppConstants.LOGGING_ENABLED) {
            Log.d(TAG, "refreshAd");
        }
        // Cleared before the prefetch so isLoaded reports false until onAdLoaded or onPrefetchAd
        // arrives again.
        this.loaded = false;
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
    public void show() {
    }

    @Override
    public void unregister() {
        if (AppConstants.LOGGING_ENABLED) {
            Log.d(TAG, "unRegisterAd");
        }
        // Cleared first, so any onAdClosing triggered by closeAd below finds no listener and the
        // caller gets no close event during teardown.
        this.takeoverListener = null;
        try {
            // closeAd runs only when something has loaded, and its exceptions are swallowed so the
            // detach and destroy below always run.
            if (this.adSpace != null && isLoaded()) {
                this.adSpace.closeAd();
            }
        } catch (Exception e) {
            if (AppConstants.LOGGING_ENABLED) {
                e.printStackTrace();
            }
        }
        if (this.adSpace != null) {
            // This cast sits outside the try, so a parent that is not a RelativeLayout makes it
            // throw ClassCastException.
            RelativeLayout parent = (RelativeLayout) this.adSpace.getParent();
            if (parent != null) {
                parent.removeView(this.adSpace);
            }
            this.adSpace.setAdEventListener(null);
            this.adSpace.setAdErrorEventListener(null);
            this.adSpace.setAdAnimationEventListener(null);
            this.adSpace.destroyDrawingCache();
            this.adSpace.destroy();
        }
        // After this the listeners cannot be rebound and adSpace is null; this instance cannot be
        // reused.
        this.adEventListener = null;
        this.adErrorListener = null;
        this.adAnimationListener = null;
        this.adSpace = null;
    }

    @Override
    public void destroy() {
        // Leaves the listeners, takeoverListener and the adSpace reference in place; unregister is
        // the full teardown. Calling destroy and then unregister calls AdSpace.destroy twice.
        if (this.adSpace != null) {
            this.adSpace.destroy();
        }
    }

    @Override
    public void setAdViewToRoot(RelativeLayout root, Activity activity) {
        if (AppConstants.LOGGING_ENABLED) {
            Log.d(TAG, "setAdViewToRoot");
        }
        // activity must be non-null. A finishing activity skips the layout change and runAd
        // entirely.
        if (activity.isFinishing()) {
            return;
        }
        // The ad fills whatever parent it already has; root is not used. Calling this after
        // unregister fails because adSpace is then null.
        this.adSpace.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Raises the ad above its siblings in the parent; runAd comes last, after the MATCH_PARENT
        // params are in place.
        this.adSpace.bringToFront();
        this.adSpace.runAd();
    }
}
