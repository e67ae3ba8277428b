// Stand-in for the Bellemex ad SDK, which can't be had here: it shows a plain "Ad" placeholder.
package com.bellemex.interfaces;

import com.bellemex.AdSpace;
import com.bellemex.adspace.models.AnimationDirection;

public interface AdAnimationEventListener {

    void onAdExpanded(AdSpace adSpace, AnimationDirection direction, int x, int y);

    void onAdCollapsed(AdSpace adSpace, AnimationDirection direction, int x, int y);

    void onAdResized(AdSpace adSpace, int width, int height);

    void onAnimatedIn(AdSpace adSpace, int x1, int y1, int x2, int y2);

    void onAnimatedOut(AdSpace adSpace, int x1, int y1, int x2, int y2);

    void onAnimatingIn(AdSpace adSpace, int x1, int y1, int x2, int y2);

    void onAnimatingOut(AdSpace adSpace, int x1, int y1, int x2, int y2);
}
