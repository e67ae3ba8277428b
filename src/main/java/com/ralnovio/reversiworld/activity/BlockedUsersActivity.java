/*
 * Fills in PlayerListActivity's hooks for the block list: its layout, list view, row icon, the
 * request that lists blocked players, and the unblock request with its confirmation texts.
 */
package com.ralnovio.reversiworld.activity;

import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.api.AccountService;
import com.ralnovio.reversiworld.api.ResponseCallback;

/**
 * The block list: the players GetBlockedUsers returns, each unblocked by a click after a
 * confirmation.
 */
public class BlockedUsersActivity extends PlayerListActivity
{
	@Override
	protected int layout()
	{
		return R.layout.blocked_users;
	}

	@Override
	protected int listId()
	{
		return R.id.blockedList;
	}

	@Override
	protected String icon()
	{
		return "blocked_user";
	}

	@Override
	protected void requestList(ResponseCallback callback)
	{
		// The list request sends only the email, while the unblock request also sends the
		// password.
		AccountService.getBlockedUsers(this, email(), callback);
	}

	@Override
	protected String confirmText(String nickname)
	{
		// The tapped player's nickname fills the placeholder of the question string.
		return getString(R.string.unblock_question, nickname);
	}

	@Override
	protected String confirmLabel()
	{
		return getString(R.string.unblock);
	}

	@Override
	protected void requestRemove(String playerEmail, ResponseCallback callback)
	{
		AccountService.unblockUser(this, email(), password(), playerEmail, callback);
	}
}
