/*
 * Fills StatisticsActivity's hooks for one user–opponent pair: the title, the opponent's name, the
 * row labels and the request, all drawn from the launching intent's extras.
 */
package com.ralnovio.reversiworld.activity;

import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.api.GameService;
import com.ralnovio.reversiworld.api.ResponseCallback;

/**
 * The user's games against one opponent (extras USER_EMAIL, USER_NICKNAME, opponentEmail,
 * opponentName), as GetOpponentStats returns them: "played|won|lost|draws".
 */
public class PairStatisticsActivity extends StatisticsActivity {

    /**
     * Ordered to match the reply fields, so the first value gets the played label and the last
     * gets the draws label.
     */
    private static final int[] LABELS = { R.string.stats_played, R.string.stats_won, R.string.stats_lost,
            R.string.stats_draws };

    @Override
    protected String title() {
        return getString(R.string.pair_statistics_title, getIntent().getStringExtra("USER_NICKNAME"), playerName());
    }

    @Override
    protected String playerName() {
        return getIntent().getStringExtra("opponentName");
    }

    @Override
    protected int[] labels() {
        return LABELS;
    }

    @Override
    protected void requestStatistics(ResponseCallback callback) {
        // The user's email comes from the USER_EMAIL extra, not from the stored login.
        GameService.fetchOpponentStatistics(this, getIntent().getStringExtra("USER_EMAIL"),
                getIntent().getStringExtra("opponentEmail"), callback);
    }
}
