/*
 * Runs both steps from one screen. The first button asks the server to mail a code for the typed
 * address; the second sends the address, the code and the new password together. Each button
 * checks its input locally first and returns with a message at the first failed check, so bad
 * input never produces a request. Replies are ignored once the screen is finishing, and only a "1"
 * to the second request closes it.
 */
package com.ralnovio.reversiworld.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.api.AccountService;
import com.ralnovio.reversiworld.api.ResponseCallback;
import com.ralnovio.reversiworld.api.ServerError;
import com.ralnovio.reversiworld.utils.AppUtils;

/**
 * Resets a forgotten password: the server mails a code to the account's email, and the code with
 * a new password sets it. The screen closes once the password is changed.
 */
public class PasswordResetActivity extends Activity {

    private EditText emailField;
    private EditText codeField;
    private EditText newPasswordField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_reset);
        emailField = findViewById(R.id.reset_email);
        codeField = findViewById(R.id.reset_code);
        newPasswordField = findViewById(R.id.new_password);

        findViewById(R.id.request_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed and lowercased so the address goes out the same way in both steps,
                // whatever case was typed.
                String email = emailField.getText().toString().trim().toLowerCase();
                if (!AppUtils.isValidEmail(email)) {
                    AppUtils.showMessage(PasswordResetActivity.this, getString(R.string.illegal_email),
                            getString(R.string.reset_enter_email));
                    return;
                }
                AccountService.requestPasswordReset(PasswordResetActivity.this, email, new ResponseCallback() {
                    @Override
                    public void onError(ServerError error) {
                        showConnectionFailure();
                    }

                    @Override
                    public void onResponse(String reply) {
                        if (isFinishing()) {
                            return;
                        }
                        // "1" means the code was mailed and "2" means an unknown address. Any
                        // other reply is reported as a connection failure, the same as a network
                        // error.
                        if (reply.equals("1")) {
                            AppUtils.showMessage(PasswordResetActivity.this, getString(R.string.reset_password),
                                    getString(R.string.reset_code_sent));
                        } else if (reply.equals("2")) {
                            AppUtils.showMessage(PasswordResetActivity.this, getString(R.string.illegal_email),
                                    getString(R.string.reset_unknown_email));
                        } else {
                            showConnectionFailure();
                        }
                    }
                });
            }
        });

        findViewById(R.id.set_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read again at this click, so an address edited after the code was requested is
                // the one sent with the code.
                String email = emailField.getText().toString().trim().toLowerCase();
                String code = codeField.getText().toString().trim();
                // Not trimmed: spaces typed at either end count toward the password that is
                // checked and sent.
                String newPassword = newPasswordField.getText().toString();
                // Checked in the order email, code, new password, so a bad email hides a missing
                // code until the email is fixed.
                if (!AppUtils.isValidEmail(email)) {
                    AppUtils.showMessage(PasswordResetActivity.this, getString(R.string.illegal_email),
                            getString(R.string.reset_enter_email));
                } else if (code.equals("")) {
                    AppUtils.showMessage(PasswordResetActivity.this, getString(R.string.reset_password),
                            getString(R.string.reset_enter_code));
                } else if (!AppUtils.isValidPassword(newPassword)) {
                    AppUtils.showMessage(PasswordResetActivity.this, getString(R.string.illegal_password),
                            getString(R.string.your_password_must_be_between_));
                } else {
                    AccountService.resetPassword(PasswordResetActivity.this, email, code, newPassword, new ResponseCallback() {
                        @Override
                        public void onError(ServerError error) {
                            showConnectionFailure();
                        }

                        @Override
                        public void onResponse(String reply) {
                            if (isFinishing()) {
                                return;
                            }
                            // Any reply but "1", including an unexpected one, is shown as a
                            // refused code. In the first step, by contrast, such a reply counts as
                            // a connection failure.
                            if (reply.equals("1")) {
                                AppUtils.showToast(PasswordResetActivity.this, getString(R.string.reset_password_changed));
                                finish();
                            } else {
                                AppUtils.showMessage(PasswordResetActivity.this, getString(R.string.reset_password),
                                        getString(R.string.reset_code_refused));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Network errors can arrive after the user has left, and this guard keeps the dialog off a
     * finishing activity.
     */
    private void showConnectionFailure() {
        if (!isFinishing()) {
            AppUtils.showConnectionError(this);
        }
    }
}
