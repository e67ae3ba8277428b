/*
 * Posts the toast to the main looper, because Toast needs a thread with a looper; the call returns
 * at once and the toast appears later on the main thread.
 */
package com.ralnovio.reversiworld.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a toast from the push service, whose callbacks run off the main thread.
 */
public class ToastHelper {

    public static void show(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
