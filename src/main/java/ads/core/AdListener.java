/*
 * Callbacks an ad raises over its lifecycle, from receipt or failure through clicks, expansion,
 * collapse, dismissal and size changes.
 */
package ads.core;

/**
 * Lifecycle callbacks for an ad. Each one receives the ad that raised it.
 */
public interface AdListener {
    void onAdClicked(Ad ad);

    void onAdCollapsed(Ad ad);

    void onAdDismissed(Ad ad);

    void onAdExpanded(Ad ad);

    void onAdFailed(Ad ad, AdError adError);

    void onAdReceived(Ad ad);

    void onAdSizeChanged(Ad ad, int newWidth, int newHeight, int displayWidth, int displayHeight);
}
