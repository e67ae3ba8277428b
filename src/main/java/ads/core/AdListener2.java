package ads.core;

/**
 * Lifecycle callbacks for an ad. Each one receives the ad that raised it.
 */
public interface AdListener2 {
    void onAdClicked(Ad2 ad2);

    void onAdCollapsed(Ad2 ad2);

    void onAdDismissed(Ad2 ad2);

    void onAdExpanded(Ad2 ad2);

    void onAdFailed(Ad2 ad2, AdError2 adError2);

    void onAdReceived(Ad2 ad2);

    void onAdSizeChanged(Ad2 ad2, int i, int i2, int i3, int i4);
}
