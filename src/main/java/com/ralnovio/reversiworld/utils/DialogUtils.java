/*
 * showAlert forwards to AppUtils.showMessageDialog, which skips finishing activities, and
 * releaseViews forwards to AppUtils.releaseView.
 */
package com.ralnovio.reversiworld.utils;

import android.app.Activity;
import android.view.View;

// The dialog and view helpers under the names the profile screen uses.
public class DialogUtils {

    public static void showAlert(Activity activity, String title, String message) {
        AppUtils.showMessageDialog(activity, title, message);
    }

    public static void releaseViews(View view) {
        AppUtils.releaseView(view);
    }
}
