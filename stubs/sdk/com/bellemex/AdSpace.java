// Stand-in for the Bellemex ad SDK, which can't be had here: it shows a plain "Ad" placeholder.
package com.bellemex;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.bellemex.adspace.models.PrefetchStatus;
import com.bellemex.interfaces.AdAnimationEventListener;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;

/**
 * A plain "Ad" placeholder view. prefetchAd always succeeds (posted to the main looper);
 * runAd and closeAd show and hide the view and report to the event listener at once. It never
 * reports an error or an animation.
 */
public class AdSpace extends TextView {

    private static final AdInfo.AdType TYPE = AdInfo.AdType.DISPLAY;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdEventListener eventListener;
    private AdErrorEventListener errorListener;
    private AdAnimationEventListener animationListener;
    private boolean destroyed;

    public AdSpace(Activity context, String spaceId, boolean flag1, boolean flag2) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0xFF, 0xF5, 0x9D));
        setTextColor(Color.rgb(0x33, 0x33, 0x33));
    }

    public void setAdEventListener(AdEventListener listener) {
        this.eventListener = listener;
    }

    public void setAdErrorEventListener(AdErrorEventListener listener) {
        this.errorListener = listener;
    }

    public void setAdAnimationEventListener(AdAnimationEventListener listener) {
        this.animationListener = listener;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void prefetchAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (eventListener != null) {
                    eventListener.onPrefetchAd(AdSpace.this, PrefetchStatus.SUCCESS);
                }
                // Read again: the first callback may have removed the listener.
                if (eventListener != null) {
                    eventListener.onAdLoaded(AdSpace.this, TYPE);
                }
            }
        });
    }

    public void runAd() {
        if (destroyed) {
            return;
        }
        setVisibility(View.VISIBLE);
        if (eventListener != null) {
            eventListener.onAdPresenting(this, false, TYPE);
        }
        if (eventListener != null) {
            eventListener.onAdPresented(this, false, TYPE);
        }
    }

    public void closeAd() {
        if (destroyed) {
            return;
        }
        setVisibility(View.GONE);
        if (eventListener != null) {
            eventListener.onAdClosing(this, TYPE);
        }
        if (eventListener != null) {
            eventListener.onAdClosed(this, TYPE);
        }
        if (eventListener != null) {
            eventListener.onAdDismissing(this, false, TYPE);
        }
        if (eventListener != null) {
            eventListener.onAdDismissed(this, false, TYPE);
        }
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        eventListener = null;
        errorListener = null;
        animationListener = null;
    }
}
