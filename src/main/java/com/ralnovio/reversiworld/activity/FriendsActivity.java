package com.ralnovio.reversiworld.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.api.AccountService;
import com.ralnovio.reversiworld.api.ResponseCallback;
import com.ralnovio.reversiworld.api.ServerError;
import com.ralnovio.reversiworld.utils.AppUtils;
import com.ralnovio.reversiworld.utils.ViewSizer;
import com.ralnovio.reversiworld.widget.BackButton;

/**
 * The friends list: the friends GetFriends returns ("email|nickname" a line), each removed by a
 * click after a confirmation, and a friend added by e-mail.
 */
public class FriendsActivity extends Activity
{
	private RelativeLayout rootLayout;
	private LinearLayout friendsList;
	private EditText friendEmailField;
	private BackButton backButton;

	private String email()
	{
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", "");
	}

	private String password()
	{
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "");
	}

	@Override
	public void onCreate(Bundle inState)
	{
		super.onCreate(inState);
		setContentView(R.layout.friends);

		rootLayout = findViewById(R.id.relativeLayout);
		friendsList = findViewById(R.id.friendsList);
		friendEmailField = findViewById(R.id.friendEmail);
		findViewById(R.id.addFriend).setOnClickListener(new AddFriendClickListener());

		backButton = findViewById(R.id.backButton);
		backButton.setActivity(this);

		loadFriends();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (backButton != null)
			backButton.release();
		AppUtils.cleanupView(rootLayout);
		backButton = null;
		friendsList = null;
		friendEmailField = null;
		rootLayout = null;
	}

	private void loadFriends()
	{
		AccountService.getFriends(this, email(), new ResponseCallback() {
			@Override
			public void onResponse(ServerError serverError)
			{
				if (!isFinishing())
					AppUtils.showConnectionError(FriendsActivity.this);
			}

			@Override
			public void onError(String reply)
			{
				if (isFinishing())
					return;
				friendsList.removeAllViews();
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				String[] lines = reply.split("\n");
				for (int i = 0; i < lines.length; i++)
				{
					String[] parts = lines[i].split("\\|");
					if (parts.length != 2)
						continue;
					friendsList.addView(ViewSizer.createListItem(getApplicationContext(),
							i == lines.length - 1 ? ViewSizer.ItemPosition.BOTTOM : ViewSizer.ItemPosition.MIDDLE,
							inflater, "user", (int) (45 * AppUtils.getDisplayMetrics(FriendsActivity.this).density),
							parts[1], parts[0], new RemoveClickListener(parts[0], parts[1])));
				}
			}
		});
	}

	private class RemoveClickListener implements View.OnClickListener
	{
		private final String friendEmail;
		private final String friendNickname;

		RemoveClickListener(String friendEmail, String friendNickname)
		{
			this.friendEmail = friendEmail;
			this.friendNickname = friendNickname;
		}

		@Override
		public void onClick(View v)
		{
			AppUtils.showConfirmDialog(FriendsActivity.this,
					getString(R.string.remove_friend_question, friendNickname),
					getString(R.string.remove), getString(R.string.cancel),
					new AppUtils.DialogCallback() {
						@Override
						public void onCancel()
						{
						}

						@Override
						public void onComplete()
						{
							AccountService.removeFriend(FriendsActivity.this, email(), password(), friendEmail,
									new ResponseCallback() {
										@Override
										public void onResponse(ServerError serverError)
										{
											if (!isFinishing())
												AppUtils.showConnectionError(FriendsActivity.this);
										}

										@Override
										public void onError(String reply)
										{
											if (!isFinishing())
												loadFriends();
										}
									});
						}
					});
		}
	}

	private class AddFriendClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			final String friendEmail = friendEmailField.getText().toString().trim();
			// "1" added, "2" a friend already, "3" no such player.
			AccountService.addFriendWithEmail(FriendsActivity.this, email(), password(), friendEmail,
					new ResponseCallback() {
						@Override
						public void onResponse(ServerError serverError)
						{
							if (!isFinishing())
								AppUtils.showConnectionError(FriendsActivity.this);
						}

						@Override
						public void onError(String reply)
						{
							if (isFinishing())
								return;
							if (reply.equals("1"))
							{
								friendEmailField.setText("");
								loadFriends();
							}
							else if (reply.equals("2"))
								AppUtils.showMessageDialog(FriendsActivity.this, getString(R.string.add_friend),
										getString(R.string.already_your_friend, friendEmail));
							else if (reply.equals("3"))
								AppUtils.showMessageDialog(FriendsActivity.this, getString(R.string.add_friend),
										getString(R.string.no_such_player));
							else
								AppUtils.showMessageDialog(FriendsActivity.this, getString(R.string.add_friend),
										getString(R.string.an_error_occured));
						}
					});
		}
	}
}
