/*
 * Opens one game's chat from intent extras and the stored login. It paints the locally saved
 * conversation at once, then replaces it with the server's copy when that arrives. A fetched
 * conversation is saved to ChatStore under the game id and clears the opponent's unread count in
 * IntCache. Sending disables the button until the reply comes, then refetches the whole
 * conversation on success. The message list is always rebuilt from the full text, never appended
 * to.
 */
package com.ralnovio.reversiworld.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnovio.reversiworld.IntCache;
import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.api.GameService;
import com.ralnovio.reversiworld.api.ResponseCallback;
import com.ralnovio.reversiworld.api.ServerError;
import com.ralnovio.reversiworld.chat.ChatStore;
import com.ralnovio.reversiworld.utils.AppUtils;
import com.ralnovio.reversiworld.widget.BackButton;

/**
 * The chat with the opponent of one game: shows the stored messages, then the server's, and sends
 * new ones. Reading the messages sets the opponent's unread count to 0. The callers keep guests
 * out.
 */
public class ChatActivity extends Activity {

    /**
     * Set to -1 when the intent has no gameID extra, and then used as-is for both the store and
     * the requests.
     */
    private int gameId;
    /**
     * The user's own sender id: lines from this id are drawn as own messages.
     */
    private String fromId;
    private String toId;
    private String toEmail;
    private String toNickname;
    private String email;
    private String password;

    private ChatStore chatStore;
    private BackButton backButton;
    private ScrollView scrollView;
    private LinearLayout messageList;
    private EditText messageInput;
    private Button sendButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);

        Intent intent = getIntent();
        gameId = intent.getIntExtra("gameID", -1);
        fromId = intent.getStringExtra("messageFromID");
        toId = intent.getStringExtra("messageToID");
        toEmail = intent.getStringExtra("messageToEmail");
        toNickname = intent.getStringExtra("messageToNickname");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        email = prefs.getString("email", "");
        password = prefs.getString("password", "");

        backButton = (BackButton) findViewById(R.id.backButton);
        backButton.setActivity(this);
        ((TextView) findViewById(R.id.chat_title)).setText(toNickname);
        scrollView = (ScrollView) findViewById(R.id.chat_scroll);
        messageList = (LinearLayout) findViewById(R.id.chat_messages);
        messageInput = (EditText) findViewById(R.id.chat_input);
        sendButton = (Button) findViewById(R.id.chat_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        chatStore = new ChatStore(getApplicationContext());
        // Stored text is shown before the fetch starts, so the screen is filled even when the
        // server cannot be reached.
        showMessages(chatStore.load(gameId));
        loadMessages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (backButton != null) {
            backButton.release();
        }
    }

    private void loadMessages() {
        GameService.fetchChatMessages(this, email, password, String.valueOf(gameId), fromId, toId,
                new ResponseCallback() {
                    @Override
                    public void onError(ServerError error) {
                        // The stored messages stay on screen.
                    }

                    @Override
                    public void onResponse(String reply) {
                        // A reply of "0" leaves both the screen and the store untouched. A reply
                        // that arrives after the screen began finishing is dropped as well.
                        if (isFinishing() || reply.equals("0")) {
                            return;
                        }
                        // Saved before painting, so the next time this chat opens it shows this
                        // copy first.
                        chatStore.save(gameId, reply);
                        showMessages(reply);
                        // IntCache lowercases the email, so this clears the count however the
                        // opponent's address is capitalised.
                        IntCache.getInstance().put(toEmail, 0);
                    }
                });
    }

    private void sendMessage() {
        // Surrounding whitespace is dropped, and an empty message never reaches the server.
        String message = messageInput.getText().toString().trim();
        if (message.length() == 0) {
            return;
        }
        // The button stays disabled until either callback fires, so a second tap cannot send the
        // same text twice.
        sendButton.setEnabled(false);
        GameService.sendChatMessage(this, email, password, String.valueOf(gameId), fromId, toId, toEmail,
                toNickname, message, new ResponseCallback() {
                    @Override
                    public void onError(ServerError error) {
                        sendButton.setEnabled(true);
                        AppUtils.showAlert(ChatActivity.this, getString(R.string.communication_error),
                                getString(R.string.could_not_connect_try_later));
                    }

                    @Override
                    public void onResponse(String reply) {
                        sendButton.setEnabled(true);
                        // Only "1" counts as sent. The input is then cleared and the conversation
                        // refetched, so the new message appears from the server's copy.
                        if (reply.equals("1")) {
                            messageInput.setText("");
                            loadMessages();
                        } else {
                            AppUtils.showAlert(ChatActivity.this, getString(R.string.chat_message_not_sent));
                        }
                    }
                });
    }

    // One "senderID|text" a line: own messages on the right, the opponent's on the left.
    private void showMessages(String messages) {
        // Old views are cleared first because every call passes the whole conversation.
        messageList.removeAllViews();
        for (String line : messages.split("\n")) {
            // Limit 2 splits at the first bar only, so "17|a|b" shows "a|b" from sender 17. A line
            // with no bar, including an empty one, is skipped.
            String[] parts = line.split("\\|", 2);
            if (parts.length < 2) {
                continue;
            }
            // Case is ignored when the sender id is matched.
            boolean own = parts[0].equalsIgnoreCase(fromId);
            TextView text = new TextView(this);
            text.setText(parts[1]);
            text.setTextColor(0xFF212121);
            text.setTextSize(16);
            text.setBackgroundResource(own ? R.drawable.chat_bubble_right : R.drawable.chat_bubble_left);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = own ? Gravity.RIGHT : Gravity.LEFT;
            // The margin is 8 pixels, not scaled by density.
            params.topMargin = 8;
            messageList.addView(text, params);
        }
        // The scroll is posted so that it runs after the new rows are laid out and the full height
        // is known.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }
}
