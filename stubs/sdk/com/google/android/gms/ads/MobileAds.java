// Stand-in for the Google Mobile Ads SDK (play-services-ads), which can't be had here.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Initialisation does nothing and always completes, reported on the main looper.
 */
public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // An empty status; the SDK's InitializationStatus also offers getAdapterStatusMap,
                // which this one lacks.
                listener.onInitializationComplete(new InitializationStatus() {
                });
            }
        });
    }
}
