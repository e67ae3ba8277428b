// Stand-in for the Facebook Audience Network SDK, which can't be had here: it shows a plain "Ad" placeholder.
package com.facebook.ads;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Interstitial placeholder. loadAd always succeeds (onAdLoaded on the main looper). show() lays
 * a full-window "Ad" view with a close control over the Activity's content and reports
 * onInterstitialDisplayed; a click on it removes it and reports onInterstitialDismissed. Each
 * loaded ad can be shown once.
 */
public class InterstitialAd implements Ad {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private boolean loaded;
    private boolean destroyed;
    private View overlay;

    /**
     * The placement id is ignored, where the real SDK loads the ad for that placement.
     */
    public InterstitialAd(Context context, String placementId) {
        this.context = context;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the real SDK, loading here never fails, so onError is never sent.
     */
    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded(InterstitialAd.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * Returns false, showing nothing, when no ad is loaded, one is already showing, or the
     * context is not an Activity.
     */
    public boolean show() {
        if (destroyed || !loaded || overlay != null) {
            return false;
        }
        // The real SDK shows the ad in an Activity of its own, so any Context works there; this
        // stub needs one that wraps an Activity.
        Activity activity = findActivity(context);
        if (activity == null) {
            return false;
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null) {
            return false;
        }
        loaded = false;
        overlay = buildOverlay(activity);
        content.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.bringToFront();
        if (listener != null) {
            // No onLoggingImpression follows, though the real SDK reports an impression once the
            // ad shows.
            listener.onInterstitialDisplayed(this);
        }
        return true;
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        handler.removeCallbacksAndMessages(null);
        listener = null;
        removeOverlay();
    }

    private View buildOverlay(Activity activity) {
        FrameLayout frame = new FrameLayout(activity);
        frame.setBackgroundColor(Color.rgb(0xFF, 0xF5, 0x9D));
        frame.setClickable(true);

        TextView label = new TextView(activity);
        label.setText("Ad");
        label.setTextSize(48);
        label.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        frame.addView(label, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TextView close = new TextView(activity);
        close.setText("\u2715");
        close.setTextSize(24);
        close.setPadding(32, 32, 32, 32);
        close.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        close.setContentDescription("Close");
        frame.addView(close, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        View.OnClickListener dismiss = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        frame.setOnClickListener(dismiss);
        close.setOnClickListener(dismiss);
        return frame;
    }

    private void dismiss() {
        if (overlay == null) {
            return;
        }
        removeOverlay();
        if (listener != null) {
            listener.onInterstitialDismissed(this);
        }
    }

    private void removeOverlay() {
        if (overlay == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) overlay.getParent();
        if (parent != null) {
            parent.removeView(overlay);
        }
        overlay = null;
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
