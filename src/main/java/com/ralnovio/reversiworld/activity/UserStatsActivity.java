/*
 * Shows another player's statistics through StatisticsActivity, using the viewer's stored email
 * and the player's email and nickname from the intent extras. The first reply field is skipped and
 * the remaining eight are labelled in order.
 */
package com.ralnovio.reversiworld.activity;

import android.preference.PreferenceManager;

import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.api.GameService;
import com.ralnovio.reversiworld.api.ResponseCallback;

/**
 * A player's statistics (extras USER_EMAIL, USER_NICKNAME), as GetUserStatistics returns them:
 * "nickname|level|points|title|played|won|lost|draws|active".
 */
public class UserStatsActivity extends StatisticsActivity {

    /**
     * Label i names reply field i+1: level, points, title, played, won, lost, draws, active.
     */
    private static final int[] LABELS = { R.string.stats_level, R.string.stats_points, R.string.stats_title,
            R.string.stats_played, R.string.stats_won, R.string.stats_lost, R.string.stats_draws, R.string.stats_active };

    @Override
    protected String title() {
        return getString(R.string.user_statistics, playerName());
    }

    @Override
    protected String playerName() {
        return getIntent().getStringExtra("USER_NICKNAME");
    }

    @Override
    protected int[] labels() {
        return LABELS;
    }

    @Override
    protected int firstValue() {
        // Skips the leading nickname, so a valid reply has exactly 1 + 8 = 9 fields.
        return 1;
    }

    @Override
    protected void requestStatistics(ResponseCallback callback) {
        // Sends the viewer's stored email (empty when none is stored) and the viewed player's
        // email.
        GameService.fetchUserStatistics(this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""),
                getIntent().getStringExtra("USER_EMAIL"), callback);
    }
}
