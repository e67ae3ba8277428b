/*
 * Defines the lifecycle every banner adapter implements, from loading and display through pause,
 * resume, stop, unregistering and destroying, and reports results to a listener set with
 * setWBGBannerListener.
 */
package com.ralnovio.reversiworld.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A banner of one ad provider. refresh starts a load, the listener hears the result, and
 * setAdViewToRoot shows the loaded ad inside the given container.
 */
public abstract class AdBannerBase {

    // The banner's height, as the adapter sets it.
    protected int height;

    /**
     * The context is not kept here; adapters keep what they need.
     */
    protected AdBannerBase(Context context) {
    }

    public abstract boolean isLoaded();

    public abstract void setWBGBannerListener(AdBannerListener listener);

    public abstract void destroy();

    public abstract void pause();

    public abstract void refresh();

    public abstract void resume();

    public abstract void stop();

    public abstract void unregister();

    public abstract void setAdViewToRoot(FrameLayout root);
}
