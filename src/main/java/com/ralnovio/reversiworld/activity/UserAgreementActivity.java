/*
 * Shows the agreement with accept and decline buttons. Accept records the acceptance in the
 * default shared preferences, starts RootActivity and closes this screen. Decline only closes this
 * screen and stores nothing.
 */
package com.ralnovio.reversiworld.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.utils.Preferences;

/**
 * Shows the user agreement before the first connection. Accepting stores the answer and starts
 * the launcher flow again; declining closes the app.
 */
public class UserAgreementActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_agreement);
        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes synchronously, so the flag is stored before RootActivity starts.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putBoolean(Preferences.USER_EULA_ACCEPTED, true).commit();
                startActivity(new Intent(UserAgreementActivity.this, RootActivity.class));
                finish();
            }
        });
        findViewById(R.id.decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
