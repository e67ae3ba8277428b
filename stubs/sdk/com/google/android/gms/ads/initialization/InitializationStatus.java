// Stand-in for the Google Mobile Ads SDK (play-services-ads), which can't be had here.
package com.google.android.gms.ads.initialization;

/**
 * Only the type is used by the app.
 */
public interface InitializationStatus {
}
