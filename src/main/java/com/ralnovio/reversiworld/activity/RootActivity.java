/*
 * Startup screen that decides where the app goes next by chaining checks, each started from the
 * previous one's success callback. The chain runs license check (skipped when logging is on), EULA
 * flag, server address, latest version, then user config with blocked and banned-version checks,
 * and ends in auto-login or the root menu. Server callbacks hand their work to a main-looper
 * Handler. The steps share the non-cancelable progress dialog, which each exit path dismisses, and
 * the default SharedPreferences, where each step writes values that later steps and other screens
 * read.
 */
package com.ralnovio.reversiworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.AppConstants;
import com.ralnovio.reversiworld.ads.AdConfig;
import com.ralnovio.reversiworld.api.AccountService;
import com.ralnovio.reversiworld.api.ProfileImageLoader;
import com.ralnovio.reversiworld.api.ResponseCallback;
import com.ralnovio.reversiworld.api.ServerError;
import com.ralnovio.reversiworld.utils.AppUtils;
import com.ralnovio.reversiworld.utils.ConfigStore;
import com.ralnovio.reversiworld.utils.DrawableCache;
import com.ralnovio.reversiworld.utils.ImageLoader;
import com.ralnovio.reversiworld.utils.ViewSizer;

public class RootActivity extends Activity {
	private final static String TAG = "RootActivity";

	/**
	 * Created in connectToServer before the first server request, so the later callbacks in the
	 * chain find it set.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set in onCreate only when the network is available; callbacks post UI work through it onto
	 * the main thread, and when it is null they just finish the activity.
	 */
	private Handler handler;
	private ImageView logoView;
	/**
	 * Starts disabled and is enabled only by the no-network dialog's OK button; tapping it closes
	 * the screen.
	 */
	private Button connectButton;
	
	private LicenseCallback licenseCallback;
	private LicenseChecker licenseChecker;
	

    /**
     * Receives the license result; only allow continues the startup chain, while the other two
     * outcomes show a message and leave the activity open.
     */
    private class LicenseCallback implements LicenseCheckerCallback {

        @Override
        public void allow(int policyReason) {
        	// Skips continuing when the activity is already closing, so no dialog or request is
        	// started for a dead screen.
        	if (isFinishing()) {
                return;
        	}
        	connectToServer();
        }

        @Override
		public void dontAllow(int policyReason) {
        	if (isFinishing()) {
                return;
        	}
            // Maps the policy reason to a message: Policy.RETRY gives retry_later,
            // Policy.NOT_LICENSED gives the update message, and any other reason gives
            // contact_support_if_remains.
            int resId = -1;
            switch (policyReason) {
            case Policy.RETRY:
            	resId = R.string.retry_later;
            	break;
            case Policy.NOT_LICENSED:
            	resId = R.string.you_need_to_download_an_update;
            	break;
            default:
            	resId = R.string.contact_support_if_remains;
            }
            AppUtils.showMessageDialog(RootActivity.this, getString(resId));
        }
        
        @Override
		public void applicationError(int errorCode) {
        	// Every error code gets the same update message; the code itself is only logged.
        	if (AppConstants.LOGGING_ENABLED) {
        		Log.d(TAG, "errorCode: " + errorCode);
        	}
        	AppUtils.showMessageDialog(RootActivity.this, getString(R.string.you_need_to_download_an_update));
        }
    }

	private void login(String email, String password) {
		AccountService.login(this, email, password, new ResponseCallback() {
			@Override
			public void onResponse(final String response) {
				if (handler == null) {
					finish();
					return;
				}
				handler.post(new Runnable() {
					public void run() {
						if (AppConstants.LOGGING_ENABLED) {
							Log.d(TAG, response);
						}
						// The regex "[|]" matches a literal pipe; a response with three fields
						// gives length 3 and so takes the RootMenuActivity branch.
						String[] result = response.split("[|]");
						if (result.length == 2) {
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RootActivity.this);
							Editor edit = prefs.edit();
							edit.putString("email", result[0].toLowerCase());
							edit.putString("nickname", result[1]);
							edit.commit();
							ImageLoader imageLoader = new ImageLoader(getApplicationContext());
							// Reads the email back after commit, so the image is requested with
							// the lowercased value just stored.
							imageLoader.loadImage(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""));
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							startActivity(new Intent("com.ralnovio.reversiworld.activity.MainMenuActivity"));
						} else {
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							startActivity(new Intent("com.ralnovio.reversiworld.activity.RootMenuActivity"));
						}
						finish();
					}
				});			
			}
	
			@Override
			public void onError(ServerError error) {
				// On failure only the dialog is closed and the activity stays on screen.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	}

	/**
	 * The EULA flag is checked before any dialog or request, so a user who has not accepted it is
	 * sent to the agreement screen and this activity closes.
	 */
	private void connectToServer() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (!prefs.getBoolean("user_eula_accepted", false)) {
			startActivity(new Intent("com.ralnovio.reversiworld.activity.USER_AGREEMENT"));
			finish();
			return;
		}		
		// Not cancelable, so the user waits until a later step dismisses it.
		progressDialog = new ProgressDialog(RootActivity.this);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		AccountService.requestServerAddress(this, new ResponseCallback() {
			@Override
			public void onResponse(final String response) {		
				if (handler == null) {
					finish();
					return;
				}
				handler.post(new Runnable() {
					public void run() {
						if (AppConstants.LOGGING_ENABLED) {
							Log.d(TAG, "connectToWBG::response " + response);
						}
						// The response is used verbatim as the server address, both for profile
						// images and under two preference keys.
						ProfileImageLoader.getInstance().setServerAddress(response);
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						Editor edit = prefs.edit();
						edit.putString("fe_server_ip", response);
						edit.putString("android_server_ip", response);
						edit.commit();
						// The version check starts only after the address is stored, so it runs
						// against the new value.
						checkAppVersion();			
					}
				});
			}

			@Override
			public void onError(ServerError e) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	}
	
	private void checkAppVersion() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The allow_http preference is passed to the request; the response is split on "|" and its
		// second part is compared with the installed versionName, so a reply "x|2.0" compares the
		// installed version against "2.0".
		AccountService.requestLatestVersion(this, prefs.getBoolean("allow_http", false), new ResponseCallback() {
			@Override
			public void onResponse(final String response) {
				handler.post(new Runnable() {
					public void run() {
						try {
							if (AppConstants.LOGGING_ENABLED) {
								Log.d(TAG, "response: " + response);
							}
							String[] versions = response.split("\\|");
							if (versions.length == 2) {
								String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
								// A negative result from AppUtils.compareVersions shows the update
								// message and ends the chain; any other result continues to the
								// user-status check.
								if (AppUtils.compareVersions(version, versions[1]) < 0) {
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
									AppUtils.showMessageDialog(RootActivity.this, getString(R.string.you_need_to_download_an_update));
								} else {
									checkUserStatus();
								}
							}
							// Reached after a normal parse, so the dismiss-and-finish below runs
							// only when an exception was caught.
							return;
						} catch (StringIndexOutOfBoundsException e) {
							if (AppConstants.LOGGING_ENABLED) {
								e.printStackTrace();
							}
						} catch (Exception e) {
							if (AppConstants.LOGGING_ENABLED) {
								e.printStackTrace();
							}
						}
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						finish();
					}
				});
			}
			
			@Override
			public void onError(ServerError e) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// A failed version request closes the screen.
				finish();
			}
        });
	}
	
	private void checkUserStatus() {
		SharedPreferences configPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Requests the config for the stored email, which is "" when none is saved.
		AccountService.requestUserConfig(this, configPrefs.getString("email", ""), new ResponseCallback() {
			@Override
			public void onResponse(final String response) {
				if (handler == null) {
					finish();
					return;
				}
				handler.post(new Runnable() {
					public void run() {
						// Drops the response if the activity began closing while the request was
						// in flight.
						if (isFinishing()) {
							return;
						}
						// The checks below read the blocked flag, banned_version_list and the
						// android_* flags from default preferences right after this save.
						ConfigStore.saveConfig(getApplicationContext(), response);
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						Editor edit = prefs.edit();
						// A blocked user has every preference cleared, including credentials and
						// the EULA flag, and is sent to the root menu.
						if (prefs.getBoolean("blocked", false)) {
							edit.clear();
							edit.commit();
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							startActivity(new Intent("com.ralnovio.reversiworld.activity.RootMenuActivity"));
							finish();
							return;
						}
						
						// Reset on each run so a flag stored by an earlier run is not carried
						// over.
						edit.putBoolean("is_banned_version", false);
						edit.commit();
						// The list is pipe-separated; "1.0||1.1" splits into "1.0", "" and "1.1",
						// and the empty entry is skipped, as is the single "" produced by an empty
						// list.
						String[] bannedVersions = prefs.getString("banned_version_list", "").split("\\|");
						if (bannedVersions.length > 0) {
							String version;
							try {
								version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
								for (String bannedVersion : bannedVersions) {
									if (!bannedVersion.equals("")) {
										// Only an exact match of the installed version marks it
										// banned; the loop stops at the first match.
										if (AppUtils.compareVersions(version, bannedVersion) == 0) {
											edit.putBoolean("is_banned_version", true);
											edit.commit();
											break;
										}
									}
								}
							} catch (PackageManager.NameNotFoundException e) {
								if (AppConstants.LOGGING_ENABLED) {
									e.printStackTrace();
								}
								AppUtils.showTitledMessageDialog(RootActivity.this, getString(R.string.reversi_world), "An error have occurded while loading data. Please try later.");  
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								return;
							}
						}
						
						// For a banned version the update dialog is shown and the chain stops with
						// the activity still open.
						if (prefs.getBoolean("is_banned_version", false)) {
							AppUtils.showUpdateDialog(RootActivity.this, getString(R.string.you_need_to_download_an_update));  
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							return;
						}
						
						// Copies the server-provided android_* flags into the keys hundredgames,
						// removedelay, pair_statistics and premiumApp.
						edit.putBoolean("hundredgames", prefs.getBoolean("android_hundredgames", false));
						edit.putBoolean("removedelay", prefs.getBoolean("android_removedelay", false));
						edit.putBoolean("pair_statistics", prefs.getBoolean("android_pairstats", false));
						edit.putBoolean("premiumApp", prefs.getBoolean("android_premium", false));
						edit.commit();
						String email = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", "");
						String password = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "");
						
						// Login is attempted only when both email and password are stored;
						// otherwise the user goes to the root menu.
						if (email.equals("") || password.equals(""))
						{
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							startActivity(new Intent("com.ralnovio.reversiworld.activity.RootMenuActivity"));
							finish();
						} else {
							login(email, password);
						}
					}
				});
            }
			
			@Override
			public void onError(ServerError e) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				finish();
			}
        });
	}	
	
	/**
	 * The logo's base size of 1040 by 315 is multiplied by screen density and a scale of 1.3 for
	 * extra-large screens, 1.2 for large ones and 1 otherwise; at density 2 on a large screen that
	 * gives 2496 by 756 pixels.
	 */
	public void initViews() {
        setContentView(R.layout.root);
     	float logoScale = 1;
     	if (AppUtils.isXLargeScreen(getApplicationContext())) {
     		logoScale = 1.3F;
     	} else if (AppUtils.isLargeScreen(getApplicationContext())) {
     		logoScale = 1.2F;        				
     	}        	
     	DisplayMetrics metrics = AppUtils.getDisplayMetrics(this);
     	logoView = (ImageView)findViewById(R.id.logo);
     	final Drawable logo = DrawableCache.getInstance().getDrawable(getApplicationContext(), "game_logo");
     	logoView.setImageDrawable(logo);
     	ViewSizer.setSize(logoView, (int)(1040 * metrics.density * logoScale), (int)(315 * metrics.density * logoScale));
     	
     	connectButton = (Button) findViewById(R.id.connect);
        // The button takes 91% of the screen width, so a 1080-pixel-wide screen gives (int) 982.8,
        // which is 982.
        ViewSizer.setWidth(connectButton, (int) (metrics.widthPixels *0.91));
        connectButton.setEnabled(false);
        connectButton.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) { 
        		// Disabled before finishing so a second tap cannot act on a closing activity.
        		connectButton.setEnabled(false);
        		finish();
        	} 
        });
	}
       
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are built first so the no-network dialog can enable connectButton.
        initViews();
        // Without a network only the dialog is shown: the handler stays null and no license or
        // server request is made.
        if (!AppUtils.isNetworkAvailable(this)) {
        	new AlertDialog.Builder(this)
            .setTitle(R.string.communication_error)
            .setIcon(R.mipmap.ic_launcher)
            .setMessage(R.string.no_internet_connection)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	connectButton.setEnabled(true);
                	connectButton.setVisibility(View.VISIBLE);
                }
            })
            .show();
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        	Editor edit = prefs.edit();
            // Both flags are reset on every networked start.
            edit.putBoolean("systemUpgradeNeeded", false);
            edit.putBoolean("logout", false);
            AdConfig.init(getBaseContext());
            // Stores the email lowercased so later lookups and the user-config request use that
            // form.
            String email = prefs.getString("email", "").toLowerCase();
            if (email != null) {
        		edit.putString("email", email);
            }
    		edit.commit();
    		
    		// Created before any request is started, so every callback finds a handler to post to.
    		handler = new Handler(Looper.getMainLooper());
    		String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    		licenseCallback = new LicenseCallback();
    		// The license policy is built from AppConstants.DATA_BYTES, the package name and the
    		// device's ANDROID_ID, and the checker gets AppConstants.ENCODED_KEY.
    		licenseChecker = new LicenseChecker(getApplicationContext(), new ServerManagedPolicy(this, 
    										new AESObfuscator(AppConstants.DATA_BYTES, getPackageName(), deviceID)), AppConstants.ENCODED_KEY);                         
    		// With logging enabled the license check is skipped.
    		if (AppConstants.LOGGING_ENABLED) {
    			connectToServer();
    		} else {
    			// A successful check reaches LicenseCallback.allow, which starts connectToServer.
    			licenseChecker.checkAccess(licenseCallback);
    		}
    		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
        }
    }
}
