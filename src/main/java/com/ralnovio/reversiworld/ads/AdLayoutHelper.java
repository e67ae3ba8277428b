/*
 * Attaches a banner view inside its container frame, detaching it from any earlier parent.
 */
package com.ralnovio.reversiworld.ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Places a banner's ad view into its container.
 */
public class AdLayoutHelper {

    /**
     * Moves adView from its old parent into root as root's only child, heightPx high. The view is
     * added directly into root, so its parent is root afterwards.
     */
    public static void attachBanner(FrameLayout root, View adView, int heightPx) {
        // With either one null nothing changes.
        if (root == null || adView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) adView.getParent();
        // Android refuses to add a view that still has a parent, so the view is detached first.
        if (parent != null) {
            parent.removeView(adView);
        }
        // Clears what the container held before, so the ad ends up as its only child.
        root.removeAllViews();
        // Full width; only the height comes from the caller.
        root.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx));
        root.requestLayout();
    }
}
