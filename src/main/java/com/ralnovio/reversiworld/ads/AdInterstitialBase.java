/*
 * Defines the lifecycle of a full-screen ad: refresh loads it, show displays it, and
 * setAdViewToRoot places it in a layout. An adapter reports through an AdTakeoverListener.
 * setAdListener(AdTakeoverScreenListener) wraps a screen listener in one, and isReady and attachTo
 * pass straight to isLoaded and setAdViewToRoot.
 */
package com.ralnovio.reversiworld.ads;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

/**
 * A full-screen ad of one provider. The adapters report to an AdTakeoverListener; a screen
 * listens with an AdTakeoverScreenListener, which setAdListener(AdTakeoverScreenListener) bridges
 * to it.
 */
public abstract class AdInterstitialBase {

    /**
     * The context is not kept here.
     */
    protected AdInterstitialBase(Context context) {
    }

    public abstract boolean isLoaded();

    public abstract void setAdListener(AdTakeoverListener listener);

    public abstract void pause();

    public abstract void refresh();

    public abstract void resume();

    public abstract void stop();

    public abstract void show();

    public abstract void unregister();

    public abstract void destroy();

    public abstract void setAdViewToRoot(RelativeLayout root, Activity activity);

    /**
     * Maps onAdLoaded to onLoaded, onAdFailed to onError and onAdClosed to onClose. Each call
     * installs a new wrapper through the abstract overload.
     */
    public void setAdListener(final AdTakeoverScreenListener listener) {
        setAdListener(new AdTakeoverListener() {
            @Override
            public void onAdLoaded(AdInterstitialBase ad) {
                listener.onLoaded(ad);
            }

            @Override
            public void onAdFailed(String reason) {
                listener.onError(reason);
            }

            @Override
            public void onAdClosed() {
                listener.onClose();
            }
        });
    }

    public boolean isReady() {
        return isLoaded();
    }

    public void attachTo(RelativeLayout root, Activity activity) {
        setAdViewToRoot(root, activity);
    }
}
