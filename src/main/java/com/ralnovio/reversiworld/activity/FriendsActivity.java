/*
 * Reuses PlayerListActivity's list and removal flow for friends, supplying the layout, list, icon
 * and friend requests. It adds one action of its own: adding a friend by e-mail. After a
 * successful add it reloads the list through the base class's loadPlayers.
 */
package com.ralnovio.reversiworld.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.api.AccountService;
import com.ralnovio.reversiworld.api.ResponseCallback;
import com.ralnovio.reversiworld.utils.AppUtils;

/**
 * The friends list: the friends GetFriends returns, each removed by a click after a confirmation,
 * and a friend added by e-mail.
 */
public class FriendsActivity extends PlayerListActivity
{
	private EditText friendEmailField;

	@Override
	public void onCreate(Bundle inState)
	{
		super.onCreate(inState);
		friendEmailField = findViewById(R.id.friendEmail);
		findViewById(R.id.addFriend).setOnClickListener(new AddFriendClickListener());
	}

	@Override
	protected int layout()
	{
		return R.layout.friends;
	}

	@Override
	protected int listId()
	{
		return R.id.friendsList;
	}

	@Override
	protected String icon()
	{
		return "user";
	}

	@Override
	protected void requestList(ResponseCallback callback)
	{
		// The list request sends only the email, while add and remove also send the password.
		AccountService.getFriends(this, email(), callback);
	}

	@Override
	protected String confirmText(String nickname)
	{
		return getString(R.string.remove_friend_question, nickname);
	}

	@Override
	protected String confirmLabel()
	{
		return getString(R.string.remove);
	}

	@Override
	protected void requestRemove(String playerEmail, ResponseCallback callback)
	{
		AccountService.removeFriend(this, email(), password(), playerEmail, callback);
	}

	private class AddFriendClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// The address is only trimmed, not checked locally; the server's reply decides.
			final String friendEmail = friendEmailField.getText().toString().trim();
			// "1" added, "2" a friend already, "3" no such player.
			AccountService.addFriendWithEmail(FriendsActivity.this, email(), password(), friendEmail,
					new Callback() {
						@Override
						public void onResponse(String reply)
						{
							// Replies that arrive after the screen began finishing are ignored, so
							// no dialog opens on a closing activity.
							if (isFinishing())
								return;
							if (reply.equals("1"))
							{
								// The field is cleared only on success, so a rejected address
								// stays in place for editing.
								friendEmailField.setText("");
								// Refetches the whole list so that the new friend appears.
								loadPlayers();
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
