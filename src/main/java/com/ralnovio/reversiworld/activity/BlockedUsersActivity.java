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
import com.ralnovio.reversiworld.api.AccountService;
import com.ralnovio.reversiworld.api.ResponseCallback;
import com.ralnovio.reversiworld.api.ServerError;
import com.ralnovio.reversiworld.utils.AppUtils;
import com.ralnovio.reversiworld.utils.ViewSizer;
import com.ralnovio.reversiworld.widget.BackButton;

/**
 * The block list: the players GetBlockedUsers returns ("email|nickname" a line), each unblocked
 * by a click after a confirmation.
 */
public class BlockedUsersActivity extends Activity
{
	private RelativeLayout rootLayout;
	private LinearLayout blockedList;
	private BackButton backButton;

	private String email()
	{
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", "");
	}

	@Override
	public void onCreate(Bundle inState)
	{
		super.onCreate(inState);
		setContentView(R.layout.blocked_users);

		rootLayout = findViewById(R.id.relativeLayout);
		blockedList = findViewById(R.id.blockedList);

		backButton = findViewById(R.id.backButton);
		backButton.setActivity(this);

		loadBlockedUsers();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (backButton != null)
			backButton.release();
		AppUtils.cleanupView(rootLayout);
		backButton = null;
		blockedList = null;
		rootLayout = null;
	}

	private void loadBlockedUsers()
	{
		AccountService.getBlockedUsers(this, email(), new ResponseCallback() {
			@Override
			public void onResponse(ServerError serverError)
			{
				if (!isFinishing())
					AppUtils.showConnectionError(BlockedUsersActivity.this);
			}

			@Override
			public void onError(String reply)
			{
				if (isFinishing())
					return;
				blockedList.removeAllViews();
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				String[] lines = reply.split("\n");
				for (int i = 0; i < lines.length; i++)
				{
					String[] parts = lines[i].split("\\|");
					if (parts.length != 2)
						continue;
					blockedList.addView(ViewSizer.createListItem(getApplicationContext(),
							i == lines.length - 1 ? ViewSizer.ItemPosition.BOTTOM : ViewSizer.ItemPosition.MIDDLE,
							inflater, "blocked_user", (int) (45 * AppUtils.getDisplayMetrics(BlockedUsersActivity.this).density),
							parts[1], parts[0], new UnblockClickListener(parts[0], parts[1])));
				}
			}
		});
	}

	private class UnblockClickListener implements View.OnClickListener
	{
		private final String blockedEmail;
		private final String blockedNickname;

		UnblockClickListener(String blockedEmail, String blockedNickname)
		{
			this.blockedEmail = blockedEmail;
			this.blockedNickname = blockedNickname;
		}

		@Override
		public void onClick(View v)
		{
			AppUtils.showConfirmDialog(BlockedUsersActivity.this,
					getString(R.string.unblock_question, blockedNickname),
					getString(R.string.unblock), getString(R.string.cancel),
					new AppUtils.DialogCallback() {
						@Override
						public void onCancel()
						{
						}

						@Override
						public void onComplete()
						{
							AccountService.unblockUser(BlockedUsersActivity.this, email(),
									PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", ""),
									blockedEmail, new ResponseCallback() {
										@Override
										public void onResponse(ServerError serverError)
										{
											if (!isFinishing())
												AppUtils.showConnectionError(BlockedUsersActivity.this);
										}

										@Override
										public void onError(String reply)
										{
											if (!isFinishing())
												loadBlockedUsers();
										}
									});
						}
					});
		}
	}
}
