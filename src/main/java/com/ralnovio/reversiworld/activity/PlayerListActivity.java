/*
 * Loads a player list from the server when the screen opens and adds one row per reply line that
 * has exactly an email and a nickname. Clicking a row asks for confirmation, sends the removal,
 * and then reloads the whole list. Subclasses supply the layout, the list view, the row icon, the
 * dialog texts and the two requests, which can use email() and password() for the stored account.
 * Every reply first checks isFinishing, so a closing screen is never filled. A failed request goes
 * through Callback to the connection error.
 */
package com.ralnovio.reversiworld.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.api.ResponseCallback;
import com.ralnovio.reversiworld.api.ServerError;
import com.ralnovio.reversiworld.utils.AppUtils;
import com.ralnovio.reversiworld.utils.ViewSizer;
import com.ralnovio.reversiworld.widget.BackButton;

/**
 * A list of players as the server returns it ("email|nickname" a line), each taken off the list
 * by a click after a confirmation: the friends and the block list.
 */
public abstract class PlayerListActivity extends Activity
{
	private RelativeLayout rootLayout;
	private LinearLayout playerList;
	private BackButton backButton;

	protected abstract int layout();
	protected abstract int listId();
	protected abstract String icon();
	protected abstract void requestList(ResponseCallback callback);
	protected abstract String confirmText(String nickname);
	protected abstract String confirmLabel();
	protected abstract void requestRemove(String playerEmail, ResponseCallback callback);

	/**
	 * The stored account email, or the empty string when none is stored.
	 */
	protected String email()
	{
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", "");
	}

	protected String password()
	{
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "");
	}

	@Override
	public void onCreate(Bundle inState)
	{
		super.onCreate(inState);
		setContentView(layout());

		rootLayout = findViewById(R.id.relativeLayout);
		playerList = findViewById(listId());

		backButton = findViewById(R.id.backButton);
		backButton.setActivity(this);

		// Runs last, after playerList is found, because the reply fills that view.
		loadPlayers();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Guarded because onDestroy clears the field, so a second pass finds it null.
		if (backButton != null)
			backButton.release();
		AppUtils.cleanupView(rootLayout);
		backButton = null;
		playerList = null;
		rootLayout = null;
	}

	// A failed request shows the connection error.
	protected abstract class Callback implements ResponseCallback
	{
		@Override
		public void onError(ServerError serverError)
		{
			if (!isFinishing())
				AppUtils.showConnectionError(PlayerListActivity.this);
		}
	}

	protected void loadPlayers()
	{
		requestList(new Callback() {
			@Override
			public void onResponse(String reply)
			{
				if (isFinishing())
					return;
				// A reload, such as the one after a removal, replaces the rows instead of
				// appending to them.
				playerList.removeAllViews();
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// String.split drops trailing empty strings, so a reply ending in a newline adds
				// no empty last line.
				String[] lines = reply.split("\n");
				for (int i = 0; i < lines.length; i++)
				{
					// The bar is escaped because split takes a regular expression, in which a bare
					// bar means alternation.
					String[] parts = lines[i].split("\\|");
					if (parts.length != 2)
						continue;
					// The row is 45 dp converted to pixels, for example 90 px at density 2.0. The
					// nickname (parts[1]) is shown first, and the email (parts[0]) is what a
					// removal sends.
					playerList.addView(ViewSizer.createListItem(getApplicationContext(),
							i == lines.length - 1 ? ViewSizer.ItemPosition.BOTTOM : ViewSizer.ItemPosition.MIDDLE,
							inflater, icon(), (int) (45 * AppUtils.getDisplayMetrics(PlayerListActivity.this).density),
							parts[1], parts[0], new RemoveClickListener(parts[0], parts[1])));
				}
			}
		});
	}

	/**
	 * Holds one row's player so that the confirmation and the removal both refer to that row.
	 */
	private class RemoveClickListener implements View.OnClickListener
	{
		private final String playerEmail;
		private final String playerNickname;

		RemoveClickListener(String playerEmail, String playerNickname)
		{
			this.playerEmail = playerEmail;
			this.playerNickname = playerNickname;
		}

		@Override
		public void onClick(View v)
		{
			// Cancelling does nothing, and only confirming sends the removal.
			AppUtils.showConfirmDialog(PlayerListActivity.this, confirmText(playerNickname), confirmLabel(),
					getString(R.string.cancel), new AppUtils.DialogCallback() {
						@Override
						public void onCancel()
						{
						}

						@Override
						public void onComplete()
						{
							// A successful removal reloads the list from the server instead of
							// removing the row locally.
							requestRemove(playerEmail, new Callback() {
								@Override
								public void onResponse(String reply)
								{
									if (!isFinishing())
										loadPlayers();
								}
							});
						}
					});
		}
	}
}
