// Stand-in for the Bellemex ad SDK, which can't be had here: it shows a plain "Ad" placeholder.
package com.bellemex;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bellemex.adspace.models.PrefetchStatus;
import com.bellemex.interfaces.AdAnimationEventListener;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;

/**
 * A plain "Ad" placeholder view. prefetchAd always succeeds (posted to the main looper);
 * runAd and closeAd show and hide the view and report to the event listener at once. An AdSpace
 * still attached nowhere once runAd's caller is done (the banner adapter attaches it right after
 * runAd) is presented full screen, as the SDK does: laid over the Activity's content with a close
 * control, and a tap on it closes it through closeAd. It never reports an error or an animation.
 */
public class AdSpace extends TextView {

    private static final AdInfo.AdType TYPE = AdInfo.AdType.DISPLAY;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private FrameLayout fullScreen;
    private AdEventListener eventListener;
    private AdErrorEventListener errorListener;
    private AdAnimationEventListener animationListener;
    private boolean destroyed;

    public AdSpace(Activity context, String spaceId, boolean flag1, boolean flag2) {
        super(context);
        this.activity = context;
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
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && getParent() == null) {
                    showFullScreen();
                }
            }
        });
    }

    private void showFullScreen() {
        fullScreen = new FrameLayout(activity);
        fullScreen.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView close = new TextView(activity);
        close.setText("\u2715");
        close.setTextSize(24);
        close.setPadding(32, 32, 32, 32);
        close.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        close.setContentDescription("Close");
        fullScreen.addView(close, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAd();
            }
        };
        fullScreen.setOnClickListener(closeListener);
        close.setOnClickListener(closeListener);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(fullScreen, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // Takes the full-screen ad down, leaving this AdSpace attached nowhere again.
    private void removeFullScreen() {
        if (fullScreen == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) fullScreen.getParent();
        if (parent != null) {
            parent.removeView(fullScreen);
        }
        fullScreen.removeView(this);
        fullScreen = null;
    }

    public void closeAd() {
        if (destroyed) {
            return;
        }
        setVisibility(View.GONE);
        removeFullScreen();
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
        removeFullScreen();
        eventListener = null;
        errorListener = null;
        animationListener = null;
    }
}
