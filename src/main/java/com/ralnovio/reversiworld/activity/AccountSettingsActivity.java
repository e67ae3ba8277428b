/*
 * Builds a two-row settings list in code and routes each row's click to its own screen through one
 * reusable listener class. On destroy it releases the back button, cleans up the view tree and
 * drops its view references, so the activity holds no views afterwards.
 */
package com.ralnovio.reversiworld.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.utils.AppUtils;
import com.ralnovio.reversiworld.utils.ViewSizer;
import com.ralnovio.reversiworld.widget.BackButton;

/**
 * Account settings, for registered and guest accounts alike: the way in to the profile details
 * (AboutYouActivity) and to removing the account (RemoveAccountActivity).
 */
public class AccountSettingsActivity extends Activity
{
	private RelativeLayout rootLayout;
	private LinearLayout settingsList;
	private BackButton backButton;

	@Override
	public void onCreate(Bundle inState)
	{
		super.onCreate(inState);
		setContentView(R.layout.account_settings);

		rootLayout = findViewById(R.id.relativeLayout);
		settingsList = findViewById(R.id.settingsList);

		backButton = findViewById(R.id.backButton);
		backButton.setActivity(this);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Icons are 45 density-independent pixels, converted to pixels and truncated: 90 at
		// density 2.0, and 67 at density 1.5.
		int iconSize = (int) (45 * AppUtils.getDisplayMetrics(this).density);
		// Rows are added in order, and the ItemPosition passed with each one tells ViewSizer where
		// that row sits in the list.
		settingsList.addView(ViewSizer.createListItem(getApplicationContext(), ViewSizer.ItemPosition.MIDDLE,
				inflater, "user_info", iconSize, getString(R.string.about_you), getString(R.string.about_you_summary),
				new StartClickListener(AboutYouActivity.class)));
		settingsList.addView(ViewSizer.createListItem(getApplicationContext(), ViewSizer.ItemPosition.BOTTOM,
				inflater, "lock", iconSize, getString(R.string.remove_account),
				getString(R.string.remove_account_summary), new StartClickListener(RemoveAccountActivity.class)));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (backButton != null)
			backButton.release();
		// The view tree is cleaned while rootLayout is still set, and only then are the fields
		// nulled.
		AppUtils.cleanupView(rootLayout);
		backButton = null;
		settingsList = null;
		rootLayout = null;
	}

	/**
	 * Holds the target screen class, so each row gets its own listener instance. A click starts
	 * that screen on top and leaves this one in the back stack.
	 */
	private class StartClickListener implements View.OnClickListener
	{
		private final Class<? extends Activity> screen;

		StartClickListener(Class<? extends Activity> screen)
		{
			this.screen = screen;
		}

		@Override
		public void onClick(View v)
		{
			startActivity(new Intent(AccountSettingsActivity.this, screen));
		}
	}
}
