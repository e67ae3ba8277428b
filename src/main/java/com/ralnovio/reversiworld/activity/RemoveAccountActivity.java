/*
 * Lets a signed-in user delete their account. The button opens a confirm dialog, and on
 * confirmation the email and password kept in default shared preferences are sent to
 * AccountService.removeAccount. When the server replies, the callback wipes those preferences,
 * shows an alert, deletes the cached game list and the app's internal files, clears cached profile
 * images and stored chat, deletes the Firebase instance id, then relaunches the app's launch
 * activity in a fresh task and finishes. Cancelling the dialog just closes this screen, and the
 * views bound in initViews are released in onDestroy.
 */
package com.ralnovio.reversiworld.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ralnovio.reversiworld.AppConstants;
import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.api.AccountService;
import com.ralnovio.reversiworld.api.ResponseCallback;
import com.ralnovio.reversiworld.api.ServerError;
import com.ralnovio.reversiworld.chat.ChatStore;
import com.ralnovio.reversiworld.utils.AppUtils;
import com.ralnovio.reversiworld.utils.BitmapCache;
import com.ralnovio.reversiworld.utils.LocalStore;
import com.ralnovio.reversiworld.utils.ViewSizer;
import com.ralnovio.reversiworld.widget.BackButton;

import java.io.IOException;

public class RemoveAccountActivity extends Activity {
    /**
     * Log tag; every log call below is guarded by AppConstants.LOGGING_ENABLED, so nothing is
     * logged when that flag is off.
     */
    private static final String TAG = RemoveAccountActivity.class.getSimpleName();
    private RelativeLayout rootLayout;
    private TextView infoText;
    private Button removeAccountButton;
    private LayoutInflater layoutInflater;
    private BackButton backButton;

    /**
     * Initiate the views in the layout.
     */
    private void initViews() {
        // The content view must be set before the findViewById lookups below, otherwise they would
        // return null and the casts and calls that follow would fail.
        setContentView(R.layout.removeaccount);

        rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

        backButton = (BackButton) findViewById(R.id.backButton);
        // Binds the back button to this activity; the matching release happens in onDestroy.
        backButton.setActivity(this);

        infoText = (TextView) findViewById(R.id.remove_account_info);
        removeAccountButton = (Button) findViewById(R.id.remove_account);
        // The listener sends no request by itself; it only opens the confirmation dialog, so one
        // tap can never delete the account.
        removeAccountButton.setOnClickListener(new RemoveConfirmClickListener());

        // adjust some sizes of relevant views
        final DisplayMetrics dm = ViewSizer.getDisplayMetrics(RemoveAccountActivity.this);
        // Both the info text and the button get 90% of the screen width, truncated by the int
        // cast, e.g. 1080 px wide gives 972 px.
        ViewSizer.setViewWidth(infoText, (int) (dm.widthPixels * .9));
        ViewSizer.setViewWidth(removeAccountButton, (int) (dm.widthPixels * .9));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // The null check lets this run even if initViews never assigned the button; release is
        // called while the reference is still set, and only then is it cleared.
        super.onDestroy();
        if (backButton != null) {
            backButton.release();
        }

        // Views under the root layout are cleaned up before the reference is dropped, since
        // afterwards there is no handle left to reach them.
        AppUtils.cleanUpViews(rootLayout);
        backButton = null;
        rootLayout = null;
    }

    private class RemoveConfirmClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final String message = "Are you really sure that you would like to remove your Tabletop Arena account? Your data will be removed and " +
                    "all Tabletop Arena apps included Yatzy World, Reversi World, Sea Battle World & Train Words will become inaccessible until you create a new account.";


            // The dialog has two outcomes: onCancel closes the activity with no request sent,
            // while onComplete reads the stored credentials and starts the removal call.
            AppUtils.showConfirmDialog(RemoveAccountActivity.this,
                    message,
                    "Remove Account",
                    "Cancel",
                    new AppUtils.DialogCallback() {
                        @Override
                        public void onCancel() {
                            // Cancelling closes this screen rather than only dismissing the
                            // dialog.
                            finish();
                        }

                        @Override
                        public void onComplete() {

                            // remove the account
                            AccountService.removeAccount(RemoveAccountActivity.this,
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""),
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", ""),
                                    new ResponseCallback() {
                                        // Nothing happens here. All cleanup and the restart run
                                        // from onResponse below.
                                        @Override
                                        public void onError(ServerError error) {

                                        }

                                        // Runs only after the server replies; the credentials were
                                        // already read from preferences when the request was
                                        // built, so wiping them here cannot affect the call.
                                        @Override
                                        public void onResponse(String reply) {
                                            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                            // clear removes every key in the default preferences,
                                            // including email and password, and commit writes
                                            // synchronously so the wiped state is stored before
                                            // the restart below.
                                            editor.clear();
                                            editor.commit();

                                            // The alert is attached to this activity, which is
                                            // finished a few lines later.
                                            AppUtils.showAlertDialog(RemoveAccountActivity.this,
                                                    "You have been removed!",
                                                    "The stored data has been removed"
                                            );

                                            if (AppConstants.LOGGING_ENABLED) {
                                                Log.d(TAG, "clear files");
                                            }
                                            // Each cleanup step has its own try block, so a
                                            // failure in one does not skip the later ones;
                                            // exceptions are only printed when logging is enabled.
                                            try {
                                                // clear game list which can be cached
                                                new LocalStore().deleteFile(
                                                        getApplicationContext(),
                                                        "gameList");
                                            } catch (final Exception ex) {
                                                if (AppConstants.LOGGING_ENABLED) {
                                                    ex.printStackTrace();
                                                }
                                            }

                                            // Deletes the files under getFilesDir, which covers
                                            // files stored there besides the game list removed
                                            // just above.
                                            try {
                                                // remove all internal app files
                                                new LocalStore().deleteFiles(getApplicationContext().getFilesDir());
                                            } catch (final Exception ex) {
                                                if (AppConstants.LOGGING_ENABLED) {
                                                    ex.printStackTrace();
                                                }
                                            }

                                            if (AppConstants.LOGGING_ENABLED) {
                                                Log.d(TAG, "clear profile images");
                                            }
                                            try {
                                                // remove all cached profile images
                                                BitmapCache.getInstance().clearCache();
                                            } catch (final Exception ex) {
                                                if (AppConstants.LOGGING_ENABLED) {
                                                    ex.printStackTrace();
                                                }
                                            }

                                            if (AppConstants.LOGGING_ENABLED) {
                                                Log.d(TAG, "clear chat");
                                            }
                                            try {
                                                // remove the stored chat
                                                new ChatStore(getApplicationContext()).clearAll();
                                            } catch (final Exception ex) {
                                                if (AppConstants.LOGGING_ENABLED) {
                                                    ex.printStackTrace();
                                                }
                                            }

                                            // deleteInstanceId can throw IOException; it is caught
                                            // so the restart still happens, and its message is
                                            // logged only when logging is enabled.
                                            try {
                                                // delete the Firebase instance id
                                                FirebaseInstanceId.getInstance().deleteInstanceId();
                                            } catch (final IOException exception) {
                                                if (AppConstants.LOGGING_ENABLED) {
                                                    Log.d(TAG, exception.getLocalizedMessage());
                                                }
                                            }

                                            // perform a restart by launching the main activity and clearing the task stack.
                                            final Context context = getBaseContext();
                                            // Uses the app's own launch intent, so the restart
                                            // lands on whatever activity the package declares as
                                            // its entry point.
                                            final PackageManager pm = context.getPackageManager();
                                            final Intent mainIntent = pm.getLaunchIntentForPackage(context.getPackageName());
                                            // setFlags replaces any existing flags; CLEAR_TASK
                                            // together with NEW_TASK empties the current task so
                                            // the launch activity becomes its only entry and back
                                            // cannot return to screens of the removed account.
                                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            // finish is called after startActivity so this
                                            // activity is gone once the relaunch takes over.
                                            startActivity(mainIntent);


                                            // finish "this" activity
                                            finish();
                                        }
                                    });
                        }
                    });
        }
    }
}
