/*
 * Builds a six-row menu in code, with each row starting a prepared intent, and on every start
 * checks the stored login and the push registration. A missing email or password closes the menu.
 * Otherwise it either asks GCM for a registration id or, if an id is stored but not marked as
 * registered on the server, sends it through GcmRegistrationHelper. The three ranking rows open
 * the same submenu and differ only in their RANKING_TYPE extra.
 */
package com.ralnovio.reversiworld.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gcm.GCMRegistrar;
import com.ralnovio.reversiworld.GCMIntentService;
import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.push.GcmRegistrationHelper;
import com.ralnovio.reversiworld.utils.AppUtils;
import com.ralnovio.reversiworld.utils.ViewSizer;
import com.ralnovio.reversiworld.widget.BackButton;

/**
 * The main menu of a logged-in user: play, the rankings, the settings and the store.
 */
public class MainMenuActivity extends Activity {

    private BackButton backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_menu);
        backButton = (BackButton) findViewById(R.id.backButton);
        backButton.setActivity(this);
        LinearLayout menu = (LinearLayout) findViewById(R.id.menuItems);
        // The country comes from the "locale" preference, or "XX" when that is unset. It serves
        // both as the row's label and as its COUNTRY_CODE extra.
        String country = PreferenceManager.getDefaultSharedPreferences(this).getString("locale", "XX");
        // Rows are added top to bottom: the first is TOP, the last BOTTOM and the rest MIDDLE,
        // which ViewSizer takes as each row's place in the list.
        addItem(menu, ViewSizer.ItemPosition.TOP, "buttons_topmenu_play", getString(R.string.play),
                new Intent(this, GamesActivity.class));
        addItem(menu, ViewSizer.ItemPosition.MIDDLE, "buttons_topmenu_rankings", getString(R.string.world_rankings),
                rankings("RANKING_TYPE_WORLD", null));
        addItem(menu, ViewSizer.ItemPosition.MIDDLE, "buttons_topmenu_rankings", getString(R.string.friends_rankings),
                rankings("RANKING_TYPE_FRIEND", null));
        addItem(menu, ViewSizer.ItemPosition.MIDDLE, "buttons_topmenu_rankings",
                getString(R.string.country_rankings, AppUtils.getCountryName(country)), rankings("RANKING_TYPE_COUNTRY", country));
        addItem(menu, ViewSizer.ItemPosition.MIDDLE, "buttons_topmenu_settings", getString(R.string.settings),
                new Intent(this, SettingsActivity.class));
        // The store is opened by action name rather than by class.
        addItem(menu, ViewSizer.ItemPosition.BOTTOM, "buttons_topmenu_upgrade", getString(R.string.store),
                new Intent("com.ralnovio.reversiworld.activity.MAINSTORE"));
    }

    private Intent rankings(String type, String countryCode) {
        // The world and friends rankings pass a null COUNTRY_CODE; only the country row carries a
        // code.
        return new Intent(this, RankingsSubMenuActivity.class).putExtra("RANKING_TYPE", type)
                .putExtra("COUNTRY_CODE", countryCode);
    }

    /**
     * The intent is final so that the click listener can capture it, and each row keeps its own.
     */
    private void addItem(LinearLayout menu, ViewSizer.ItemPosition position, String icon, String title, final Intent intent) {
        float density = AppUtils.getDisplayMetrics(this).density;
        // The icon is 45 dp truncated to whole pixels, for example 67 at density 1.5 (67.5). The
        // density itself is also handed to ViewSizer.
        menu.addView(ViewSizer.createMenuItem(getApplicationContext(), position,
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), icon, (int) (45 * density), title,
                density, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(intent);
                    }
                }));
    }

    @Override
    public void onStart() {
        // Because the login check runs in onStart rather than onCreate, it repeats each time the
        // menu comes back into view. A login cleared while another screen was open therefore
        // closes the menu on return.
        super.onStart();
        // Without a stored login there is nothing to show.
        String email = PreferenceManager.getDefaultSharedPreferences(this).getString("email", "");
        String password = PreferenceManager.getDefaultSharedPreferences(this).getString("password", "");
        if (email.equals("") || password.equals("")) {
            finish();
            return;
        }
        // Push: GCM is asked for an id once; an id that the server does not have yet is sent to it.
        String registrationId = PreferenceManager.getDefaultSharedPreferences(this).getString("registration_id", "");
        if (registrationId.equals("")) {
            GCMRegistrar.register(this, GCMIntentService.SENDER_ID);
        } else if (!GCMRegistrar.isRegisteredOnServer(this)) {
            GcmRegistrationHelper.register(getApplicationContext(), registrationId, true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        backButton.release();
    }
}
