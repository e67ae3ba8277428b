// Stand-in for the Facebook Audience Network SDK, which can't be had here: it shows a plain "Ad" placeholder.
package com.facebook.ads;

/**
 * Marker type for the ad passed back to listeners.
 */
public interface Ad {
}
