/*
 * Decides whether to show a one-time welcome dialog and reports the outcome to a
 * WelcomeFlowListener. init must run before start, since start reads the store and context that
 * init sets. The email is recorded in the welcome store only when the user presses OK, and that
 * same press completes the flow.
 */
package com.ralnovio.reversiworld.flow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralnovio.reversiworld.R;

/**
 * Welcomes an account the first time it logs in on this device. The emails already welcomed are
 * kept in a store of their own, so they outlive a logout. When there is no welcome to give
 * (already welcomed, no email, or the screen is closing) the listener's onFailure runs and the
 * caller goes on without it.
 */
public class WelcomeFlow {

    public interface WelcomeFlowListener {
        void onComplete();
        void onFailure();
    }

    private static final String STORE_NAME = "welcome_flow";

    /**
     * Maps each welcomed email to true; this class never removes entries.
     */
    private SharedPreferences welcomed;
    private Context context;

    public void init(Context context) {
        this.context = context;
        welcomed = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    // Shows the welcome; its OK records the email and completes the flow.
    public void start(Activity activity, final String email, final WelcomeFlowListener listener) {
        // Any of the three cases ends the flow at once through onFailure, with no dialog shown.
        if (email.equals("") || welcomed.getBoolean(email, false) || activity.isFinishing()) {
            listener.onFailure();
            return;
        }
        // The nickname comes from the default preferences, not the welcome store. An unset
        // nickname shows as empty in the message.
        String nickname = PreferenceManager.getDefaultSharedPreferences(context).getString("nickname", "");
        // The dialog is not cancelable, so OK is the only way to dismiss it, and onComplete always
        // follows a recorded welcome.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.welcome_title)
                .setMessage(activity.getString(R.string.welcome_message, nickname))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Recorded before the listener runs, so a later start for the same email
                        // goes to onFailure.
                        welcomed.edit().putBoolean(email, true).commit();
                        listener.onComplete();
                    }
                })
                .show();
    }
}
