/*
 * Entry screen offering three ways in: create an account, log in, or play as a guest. On every
 * resume it reads the stored email preference and, if one is saved, jumps to the main menu and
 * finishes, so a signed-in user never stays here. The guest path runs through a confirmation
 * dialog, a fine-location permission request when needed, and then createGuestAccount. Its server
 * reply is handled on the main-thread handler and, on success, writes the account and default
 * settings to shared preferences before switching to the main menu. Buttons are disabled while an
 * action is pending and re-enabled by a delay, a cancel or an error reply.
 */
package com.ralnovio.reversiworld.activity;

import static com.ralnovio.reversiworld.AppConfig.LOGGING_ENABLED;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.api.AccountService;
import com.ralnovio.reversiworld.api.ResponseCallback;
import com.ralnovio.reversiworld.api.ServerError;
import com.ralnovio.reversiworld.utils.AppUtils;
import com.ralnovio.reversiworld.utils.DrawableCache;
import com.ralnovio.reversiworld.utils.LocationHelper;
import com.ralnovio.reversiworld.utils.ViewSizer;

import java.io.IOException;

public class RootMenuActivity extends Activity
{
    private static final String TAG = "RootMenuActivity";

    /**
     * Bound to the main looper in onCreate so the registration callbacks, on whatever thread they
     * arrive, touch views only on the UI thread; it must exist before createGuestAccount runs.
     */
    private Handler uiHandler;
    private Button createAccountButton;
    private Button loginButton;
    private Button guestButton;
    private ImageView logoImage;
    /**
     * Created for each guest registration attempt and nulled after dismissal, so later callbacks
     * and onDestroy can tell whether one is showing.
     */
    private ProgressDialog loadingDialog;

    /**
     * Tags the location permission request so onRequestPermissionsResult can recognize its own
     * answer.
     */
    private static final int permissionRequestCode = 100;

    /*****************************************
     * android.app.Activity methods
     *****************************************/

    @Override
    public void onResume()
    {
        super.onResume();

        // An empty default means no saved account; any non-empty email, guest or registered, skips
        // this menu. Checking in onResume rather than onCreate also catches a login or
        // account-creation screen that stored an email before the user came back here.
        if (!PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("email", "").equals(""))
        {
            startActivity(new Intent("com.ralnovio.reversiworld.activity.MainMenuActivity"));
            // Finishing removes this menu from the back stack, so pressing back in the main menu
            // does not return here.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        uiHandler = new Handler(Looper.getMainLooper());

        setupViews();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Views are nulled so pending delayed runnables and server callbacks find null and skip
        // their updates; the null checks in those callbacks depend on this.
        createAccountButton = null;
        loginButton = null;
        guestButton = null;
        logoImage = null;
        // Dismissing here keeps the dialog from outliving the activity's window.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    private void setupViews()
    {
        setContentView(R.layout.rootmenu);
        // Scale applies to the logo only: 1.0 on phones, 1.2 on tablets, 1.3 on large tablets. The
        // large-tablet test comes first, so a device matching both gets 1.3.
        float logoScale = 1f;

        //Android tablet support
        if (AppUtils.isLargeTablet(getApplicationContext()))
        {
            logoScale = 1.3f;
        }
        else if (AppUtils.isTablet(getApplicationContext()))
        {
            logoScale = 1.2f;
        }

        DisplayMetrics displayMetrics = AppUtils.getDisplayMetrics(this);
        logoImage = findViewById(R.id.logo);
        logoImage.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "game_logo"));
        // Logo size is fixed in dp and converted to pixels: at density 2.0 on a phone, 1040 x 315
        // dp becomes 2080 x 630 px; on a large tablet at the same density it becomes 2704 x 819
        // px.
        ViewSizer.setSize(logoImage, (int) (1040f * displayMetrics.density * logoScale),
                (int) (displayMetrics.density * 315f * logoScale));

        createAccountButton = findViewById(R.id.create_account);
        // Buttons take 91% of the screen width, e.g. 982 px on a 1080 px wide display (the cast
        // truncates 982.8); the label below uses 90%, i.e. 972 px.
        ViewSizer.setWidth(createAccountButton, (int) (displayMetrics.widthPixels * 0.91));

        loginButton = findViewById(R.id.login);
        ViewSizer.setWidth(loginButton, (int) (displayMetrics.widthPixels * 0.91));

        guestButton = findViewById(R.id.guest);
        ViewSizer.setWidth(guestButton, (int) (displayMetrics.widthPixels * 0.91));

        TextView createAccountLabel = findViewById(R.id.create_account_tv);
        ViewSizer.setWidth(createAccountLabel, (int) (displayMetrics.widthPixels * 0.90));

        //create Account Listener
        createAccountButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Disabled at once so a double tap cannot open two account screens. This activity
                // is not finished here, so a 3-second delayed runnable re-enables the button for
                // when the user comes back.
                createAccountButton.setEnabled(false);

                Intent intent = new Intent("com.ralnovio.reversiworld.activity.CREATE_ACCOUNT");
                startActivity(intent);

                // The click runs on the main thread, so this no-argument Handler posts to the main
                // looper.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // A finishing activity leaves the button alone, and the null check covers
                        // the fields cleared in onDestroy.
                        if(isFinishing())
                            return;
                        if (createAccountButton != null)
                        {
                            createAccountButton.setEnabled(true);
                        }
                    }
                }, 3000);
            }
        });

        createAccountButton.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View view, MotionEvent event)
            {
                // The button is dimmed while pressed. Returning false lets the click listener still
                // run.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    view.setAlpha(0.65f);
                }
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    view.setAlpha(1);

                }
                return false;
            }
        });

        //login Button Listener
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                loginButton.setEnabled(false);

                // Here the 3-second re-enable timer is scheduled before the login screen starts;
                // the lockout is the same as for create-account.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        if(isFinishing())
                            return;
                        if (loginButton != null)
                            loginButton.setEnabled(true);
                    }
                }, 3000);

                Intent intent = new Intent("com.ralnovio.reversiworld.activity.LOGIN");
                startActivity(intent);
            }
        });

        // Same press-dimming as the create-account button.
        loginButton.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    view.setAlpha(0.65f);
                }
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    view.setAlpha(1);

                }
                return false;
            }
        });

        //play as guest button Listener
        this.guestButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // All three buttons are locked while the guest confirmation is open, so no other
                // flow can start. onCancel, an error, or a "4" reply unlocks them; a successful
                // reply leaves this screen.
                loginButton.setEnabled(false);
                createAccountButton.setEnabled(false);
                guestButton.setEnabled(false);

                AppUtils.showConfirmDialog(RootMenuActivity.this, "Playing as a guest means that you will not be able to use all features of the game," +
                        " for example a personal profile picture or chat with other players. A guest account can however be converted into a registered account at any time.", "Play as Guest", "Cancel", new AppUtils.DialogCallback()
                {
                    @Override
                    public void onCancel()
                    {
                        if (loginButton != null)
                            loginButton.setEnabled(true);
                        if (createAccountButton != null)
                            createAccountButton.setEnabled(true);
                        if (guestButton != null)
                            guestButton.setEnabled(true);
                    }

                    @Override
                    public void onComplete()
                    {
                        // Location permission is requested only when not yet granted. Either way
                        // registration follows, here directly or from onRequestPermissionsResult
                        // once the user answers.
                        if (ContextCompat.checkSelfPermission(RootMenuActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                                PackageManager.PERMISSION_GRANTED)
                        {
                            ActivityCompat.requestPermissions(RootMenuActivity.this,
                                    new String[]{
                                            Manifest.permission.ACCESS_FINE_LOCATION},
                                    permissionRequestCode);
                        }
                        else
                            createGuestAccount();
                    }
                });
            }
        });

        this.guestButton.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    view.setAlpha(0.65f);
                }
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    view.setAlpha(1);

                }
                return false;
            }
        });
    }

    /**
     * Shows a loading dialog, collects version, OS, device, country and a new random password,
     * then registers a guest account. The server's reply text arrives through onResponse.
     */
    private void createGuestAccount()
    {
        // The dialog stays up until the server answers; both callback paths dismiss it and null
        // the field.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        // Stays null if the package lookup throws, and is passed on to registration as is.
        String versionName = null;
        try
        {
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        // Release string followed by the SDK level in parentheses.
        final String osVersion = Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
        final String deviceName = Build.BRAND + " " + Build.MODEL;
        String locale;
        try
        {
            // Country code comes from LocationHelper; when that throws IOException the app's
            // default locale is used instead.
            LocationHelper.getInstance().startLocating(this, 0);
            locale = LocationHelper.getInstance().getCountryCode2();
        } catch (IOException e)
        {
            locale = AppUtils.getDefaultLocale();
        }
        // Ten-character random password made on the device and sent with the request. It is saved
        // locally only after a successful reply, since the reply carries just email and nickname.
        final String password = AppUtils.generateRandomString(10);

        // Effectively-final copy of locale, which is reassigned in the try/catch above and so
        // cannot be captured by the anonymous callback directly.
        final String capturedLocale = locale;
        // The stored registration_id preference, or "0" when none is stored, goes with the
        // request.
        AccountService.registerGuestAccount(RootMenuActivity.this, password, locale,
                PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()).getString("registration_id", "0"),
                versionName, osVersion, deviceName, new ResponseCallback()
        {

            // Closes the loading dialog and enables the buttons again. Nothing is stored on this
            // path.
            @Override
            public void onError(ServerError error)
            {
                uiHandler.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        if (loadingDialog != null)
                        {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        if (loginButton != null)
                            loginButton.setEnabled(true);
                        if (createAccountButton != null)
                            createAccountButton.setEnabled(true);
                        if (guestButton != null)
                            guestButton.setEnabled(true);
                    }
                });
            }

            @Override
            public void onResponse(final String reply)
            {
                // Posted to the UI handler because it shows dialogs and starts activities; skipped
                // entirely if the activity is already finishing.
                uiHandler.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        if (isFinishing())
                            return;

                        if (LOGGING_ENABLED)
                            Log.d(TAG, reply);

                        if (loadingDialog != null)
                        {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }

                        // Reply "3" shows the device-blocked error dialog and the buttons stay
                        // disabled. Reply "4" refuses another guest account for now and unlocks
                        // the buttons. Anything else is parsed as an account.
                        if (reply.equals("3"))
                        {
                            AppUtils.showErrorDialog(RootMenuActivity.this, "Device Blocked", "This device has been misusing Tabletop Arena and may no longer connect.");
                        }
                        else if (reply.equals("4"))
                        {
                            AppUtils.showMessageDialog(RootMenuActivity.this, "Guest Account", "This device may not register another guest account right now. Please try again later.");

                            if (loginButton != null)
                                loginButton.setEnabled(true);
                            if (createAccountButton != null)
                                createAccountButton.setEnabled(true);
                            if (guestButton != null)
                                guestButton.setEnabled(true);
                        }
                        else
                        {
                            // Expected response: "email|nickname"
                            String[] response = reply.split("\\|");
                            // Exactly two fields are required: "x|Nick" saves x and Nick. A reply
                            // with no bar or with extra fields shows the unknown-response dialog,
                            // and the buttons stay disabled as in the blocked case.
                            if (response.length == 2)
                            {
                                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RootMenuActivity.this);
                                SharedPreferences.Editor editor = settings.edit();
                                // Email is stored lowercased. This non-empty email makes onResume
                                // skip straight to the main menu next time, and together with the
                                // password it passes the session check in SettingsActivity.
                                editor.putString("email", response[0].toLowerCase());
                                editor.putString("nickname", response[1]);
                                editor.putString("password", password);
                                editor.putBoolean("chat", false);
                                editor.putBoolean("chat_check", false);
                                editor.putBoolean("sound", true);
                                editor.putBoolean("push_sound", true);
                                editor.putBoolean("selectSafeMode", true);
                                editor.putBoolean("push_notification", true);
                                editor.putBoolean("push_notification_check", true);
                                // Set to 0 so no earlier configuration download is on record for
                                // the new account.
                                editor.putLong("latestConfigurationDownload", 0);
                                editor.putString("osVersion", osVersion);
                                editor.putString("deviceName", deviceName);
                                editor.putString("locale", capturedLocale);
                                editor.putBoolean("set_auto_transition_on_startup", false);
                                editor.putBoolean("guest_account_created", true);
                                // commit writes synchronously, so the values are saved before the
                                // main menu starts and reads them.
                                editor.commit();

                                startActivity(new Intent("com.ralnovio.reversiworld.activity.MainMenuActivity"));
                                finish();
                            }
                            else
                            {
                                AppUtils.showMessageDialog(RootMenuActivity.this, "Unknown Response", "An unknown response was received from Tabletop Arena servers. Please try again later.");
                            }

                        }

                    }
                });


            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // Only the location request code is handled. Granted, denied or cancelled with empty
        // arrays, registration proceeds the same way, so guest creation never depends on the
        // permission being given.
        switch (requestCode)
        {
            case permissionRequestCode:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    }
                }
                createGuestAccount();

            }
            break;
        }
    }
}
