/*
 * Robolectric tests for PasswordResetActivity as reached from LoginActivity's reset button.
 * requestCode asks the Store for a reset code, which the test then reads straight from the
 * account, and setPassword submits a code with a new password. The helpers share the screen field,
 * so requestCode must run before type or setPassword.
 */
package com.ralnovio.reversiworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;

import com.ralnovio.reversiworld.AppTestSupport;
import com.ralnovio.reversiworld.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gameserver.Store;

@RunWith(RobolectricTestRunner.class)
public class PasswordResetActivityTest extends AppTestSupport {

    private PasswordResetActivity screen;

    // Opens the reset screen from the login screen and asks for a code for the email.
    private LoginActivity requestCode(String email) {
        // The login screen is returned so the success test can log in on it after the reset.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent("com.ralnovio.reversiworld.activity.LOGIN")).setup().get();
        login.findViewById(R.id.resetpassword).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PasswordResetActivity.class.getName(), next.getComponent().getClassName());
        screen = Robolectric.buildActivity(PasswordResetActivity.class, next).setup().get();
        type(R.id.reset_email, email);
        screen.findViewById(R.id.request_code).performClick();
        // Waiting for the sent dialog ensures the Store has generated the code before the test
        // reads it.
        waitFor(() -> dialogsWithMessage(string(R.string.reset_code_sent)) == 1);
        return login;
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private void setPassword(String code, String newPassword) {
        type(R.id.reset_code, code);
        type(R.id.new_password, newPassword);
        screen.findViewById(R.id.set_password).performClick();
    }

    @Test
    public void resetThenLogInWithTheNewPassword() {
        Store.Account account = store.addAccount("anna@example.com", "anna", "secret1");
        // The address in another case still finds the account.
        LoginActivity login = requestCode("Anna@example.com");
        // The code the Store created for the account is submitted as the correct one.
        setPassword(account.resetCode, "newpass1");
        waitFor(() -> screen.isFinishing());
        assertEquals("newpass1", account.password);

        // Granted before the click so the login flow does not stop at the permission request; with
        // no welcome_flow entry, the welcome dialog follows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((EditText) login.findViewById(R.id.email_address)).setText("anna@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("newpass1");
        login.findViewById(R.id.login).performClick();
        waitFor(() -> "anna@example.com".equals(prefs().getString("email", null)));
        assertEquals("newpass1", prefs().getString("password", null));
        waitFor(() -> dialogsWithMessage(login.getString(R.string.welcome_message, "anna")) == 1);
    }

    @Test
    public void wrongCodeIsRefused() {
        Store.Account account = store.addAccount("anna@example.com", "anna", "secret1");
        requestCode("anna@example.com");
        // Picks whichever of the two codes differs from the real one, so the submission is always
        // wrong.
        String wrong = account.resetCode.equals("000000") ? "111111" : "000000";
        setPassword(wrong, "newpass1");
        waitFor(() -> dialogsWithMessage(string(R.string.reset_code_refused)) == 1);
        // A refused code leaves the screen open and the old password in place.
        assertFalse(screen.isFinishing());
        assertEquals("secret1", account.password);
    }
}
