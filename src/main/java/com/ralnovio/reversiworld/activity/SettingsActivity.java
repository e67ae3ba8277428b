/*
 * Settings hub listing four entries (account, friends, block list, other), each opening its own
 * screen on tap. onCreate builds the list once. onResume first checks that both email and password
 * are stored, finishing and hiding the screen if not, and rebuilds the list when the premiumApp
 * preference is true. The account entry picks the guest or registered account screen by testing
 * the stored email, and onDestroy releases the back button and clears the views.
 */
package com.ralnovio.reversiworld.activity;

import static com.ralnovio.reversiworld.AppConfig.LOGGING_ENABLED;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.utils.AppUtils;
import com.ralnovio.reversiworld.utils.Preferences;
import com.ralnovio.reversiworld.utils.ViewSizer;
import com.ralnovio.reversiworld.widget.BackButton;

public class SettingsActivity extends Activity 
{
	private static final String TAG = "SettingsActivity";
	private RelativeLayout rootLayout;
	private LinearLayout settingsList;
	private BackButton backButton;
	
	/**
	 * @return true if the session is valid, otherwise finishes the activity
	 * and returns false
	 */
	private boolean isSessionValid()
	{
		// Check state the app from preferences
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", "").equals("") ||
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "").equals(""))
		{
			// Either value empty counts as signed out. finish() does not stop the rest of
			// onResume, which then hides the window.
			finish();
			return false;
		}
		
		return true;
	}
	
	private void setupContentView()
	{
		setContentView(R.layout.settings);
		
		rootLayout = findViewById(R.id.relativeLayout);
		settingsList = findViewById(R.id.settingsList);
		
		backButton = findViewById(R.id.backButton);
		// The back button is handed this activity here and released in onDestroy.
		backButton.setActivity(this);
	}
	
	private void addAccountItem()
	{
		// Icon height is 45 dp in pixels, e.g. 90 px at density 2.0; the first three entries use
		// the MIDDLE position.
		settingsList.addView(ViewSizer.createListItem(getApplicationContext(),
				ViewSizer.ItemPosition.MIDDLE,
				(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), 
				"settings_account", (int) (45 * AppUtils.getDisplayMetrics(this).density),
				this.getString(R.string.account),
				this.getString(R.string.manage_your_rw_account),
				new AccountClickListener()));
	}
	
	private void addBlockedUsersItem()
	{
		settingsList.addView(ViewSizer.createListItem(getApplicationContext(),
				ViewSizer.ItemPosition.MIDDLE,
				(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), 
				"blocked_user", (int) (45 * AppUtils.getDisplayMetrics(this).density),
				this.getString(R.string.block_list),
				this.getString(R.string.manage_blocklist),
				new BlockedUsersClickListener()));
	}
	
	private void addFriendsItem()
	{
		settingsList.addView(ViewSizer.createListItem(getApplicationContext(),
				ViewSizer.ItemPosition.MIDDLE,
				(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), 
				"settings_friends", (int) (45 * AppUtils.getDisplayMetrics(this).density),
				this.getString(R.string.friends),
				this.getString(R.string.manage_your_friends),
				new FriendsClickListener()));
	}
	
	private void addOtherItem()
	{
		// Only this entry uses BOTTOM, so it has to be added last.
		settingsList.addView(ViewSizer.createListItem(getApplicationContext(),
				ViewSizer.ItemPosition.BOTTOM,
				(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), 
				"settings_other", (int) (45 * AppUtils.getDisplayMetrics(this).density),
				this.getString(R.string.other),
				this.getString(R.string.manage_miscellaneous_settings),
				new OtherClickListener()));
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// The back button is released before the layout is cleaned, and the fields are nulled
		// afterwards so nothing keeps the destroyed views.
		if (backButton != null)
			backButton.release();

		AppUtils.cleanupView(rootLayout);
		if (settingsList != null)
			settingsList.removeAllViews();
		backButton = null;
		settingsList = null;
		rootLayout = null;
	}
	
	@Override
	public void onCreate(Bundle inState)
	{
		super.onCreate(inState);
		setupContentView();
		
		// This order sets the list order; onResume repeats the same sequence when it rebuilds.
		addAccountItem();
		addFriendsItem();
		addBlockedUsersItem();
		addOtherItem();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		if (LOGGING_ENABLED)
			Log.d(TAG, "onResume");

		// A finishing activity skips the session check.
		if (this.isFinishing())
			return;
		else if (isSessionValid())
		{
			if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("premiumApp", false))
			{
				// Clearing first keeps the rebuild from duplicating the four entries added in
				// onCreate.
				settingsList.removeAllViews();
				
				addAccountItem();
				addFriendsItem();
				addBlockedUsersItem();
				addOtherItem();
			}
		}
		else
		{
			if (LOGGING_ENABLED)
				Log.d(TAG, "checkAppValidation false");
			this.setVisible(false);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	private class AccountClickListener implements View.OnClickListener 
	{
		@Override
		public void onClick(View v) 
		{
			// A missing email reads as empty and is passed to isGuestEmail that way.
			if (AppUtils.isGuestEmail(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("email", "")))
			{
				startActivity(new Intent("com.ralnovio.reversiworld.activity.GUESTACCOUNTSETTINGS"));
			}
			else
			{
				startActivity(new Intent("com.ralnovio.reversiworld.activity.ACCOUNTSETTINGS"));
			}
		}
	}
	
	private class BlockedUsersClickListener implements View.OnClickListener 
	{
		@Override
		public void onClick(View v) 
		{
			startActivity(new Intent("com.ralnovio.reversiworld.activity.BLOCKED_USERS"));
		}
	}
	
	private class FriendsClickListener implements View.OnClickListener 
	{
		@Override
		public void onClick(View view) 
		{
			Intent intent = new Intent("com.ralnovio.reversiworld.activity.FRIENDS");
			// The FROM_ACTIVITY extra marks settings as the caller.
			intent.putExtra("FROM_ACTIVITY", "settings");
			startActivity(intent);
		}
	}

	private class OtherClickListener implements View.OnClickListener 
	{
		@Override
		public void onClick(View v) 
		{
			// Opens Preferences by explicit class, unlike the other entries, which use action
			// strings.
			startActivity(new Intent(SettingsActivity.this, Preferences.class));
		}
	}
}
