/*
 * Sends one of two requests, either an invitation to the typed opponent or a random-game request,
 * and handles both replies in one callback class whose flag only changes the success toast. The
 * login is reread from preferences on every request rather than kept in fields. Success closes the
 * screen, while refusals show an alert and leave it open for another try.
 */
package com.ralnovio.reversiworld.activity;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.api.GameService;
import com.ralnovio.reversiworld.api.ResponseCallback;
import com.ralnovio.reversiworld.api.ServerError;
import com.ralnovio.reversiworld.utils.AppUtils;
import com.ralnovio.reversiworld.widget.BackButton;

/**
 * Starts a game: invites a player by e-mail or nickname, or asks for a random opponent. The lobby
 * checks the game limit before it opens this screen; the server checks it again.
 */
public class NewGameActivity extends Activity {

    private BackButton backButton;
    private EditText opponentField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_game);
        backButton = (BackButton) findViewById(R.id.backButton);
        backButton.setActivity(this);
        opponentField = (EditText) findViewById(R.id.opponent);
        findViewById(R.id.invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The server resolves the typed text; no local check is made.
                GameService.sendInvitation(NewGameActivity.this, email(), password(),
                        opponentField.getText().toString().trim(), new InvitationCallback(false));
            }
        });
        findViewById(R.id.randomGame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameService.requestRandomGame(NewGameActivity.this, email(), password(), new InvitationCallback(true));
            }
        });
    }

    private String email() {
        // Read on each call, so a login changed elsewhere is used by the next request.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("email", "");
    }

    private String password() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("password", "");
    }

    /**
     * Reply "1" sent (or matched) and back to the lobby, "2" unknown player, "4" the game limit.
     */
    private class InvitationCallback implements ResponseCallback {
        /**
         * Only selects the toast text; both requests' replies are otherwise handled alike.
         */
        private final boolean random;

        InvitationCallback(boolean random) {
            this.random = random;
        }

        @Override
        public void onResponse(String response) {
            if (isFinishing()) {
                return;
            }
            // Replies other than "1", "2" and "4" fall through with no message, and the screen
            // stays open.
            if (response.equals("1")) {
                AppUtils.showToast(getApplicationContext(),
                        getString(random ? R.string.random_game_requested : R.string.game_invitation_was_sent));
                finish();
            } else if (response.equals("2")) {
                // The name in the message is read from the field at reply time, so an edit made
                // while waiting shows the new text.
                AppUtils.showAlert(NewGameActivity.this, getString(R.string.no_such_player),
                        getString(R.string.player_is_not_register, opponentField.getText().toString().trim()));
            } else if (response.equals("4")) {
                AppUtils.showAlert(NewGameActivity.this, getString(R.string.invite),
                        getString(R.string.you_cannot_start_anymore_games));
            }
        }

        @Override
        public void onError(ServerError error) {
            // A connection error that arrives after the screen began finishing is not shown.
            if (!isFinishing()) {
                AppUtils.showConnectionError(NewGameActivity.this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        backButton.release();
    }
}
