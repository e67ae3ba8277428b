package com.ralnovio.reversiworld.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.api.GameService;
import com.ralnovio.reversiworld.api.ResponseCallback;
import com.ralnovio.reversiworld.api.ServerError;
import com.ralnovio.reversiworld.utils.AppUtils;
import com.ralnovio.reversiworld.widget.BackButton;

/**
 * The user's games against one opponent (extras USER_EMAIL, USER_NICKNAME, opponentEmail,
 * opponentName), as GetOpponentStats returns them: "played|won|lost|draws".
 */
public class PairStatisticsActivity extends Activity {

    private static final int[] LABELS = { R.string.stats_played, R.string.stats_won, R.string.stats_lost,
            R.string.stats_draws };

    private BackButton backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics);
        backButton = (BackButton) findViewById(R.id.backButton);
        backButton.setActivity(this);
        final String opponentName = getIntent().getStringExtra("opponentName");
        ((TextView) findViewById(R.id.statsTitle)).setText(getString(R.string.pair_statistics_title,
                getIntent().getStringExtra("USER_NICKNAME"), opponentName));
        GameService.fetchOpponentStatistics(this, getIntent().getStringExtra("USER_EMAIL"),
                getIntent().getStringExtra("opponentEmail"), new ResponseCallback() {
                    @Override
                    public void onError(String response) {
                        if (isFinishing()) {
                            return;
                        }
                        String[] values = response.split("\\|");
                        if (values.length != LABELS.length) {
                            AppUtils.showAlert(PairStatisticsActivity.this, getString(R.string.no_such_player),
                                    getString(R.string.player_is_not_register, opponentName));
                            return;
                        }
                        LinearLayout rows = (LinearLayout) findViewById(R.id.statsRows);
                        for (int i = 0; i < LABELS.length; i++) {
                            rows.addView(UserStatsActivity.statRow(PairStatisticsActivity.this, getString(LABELS[i]), values[i]));
                        }
                    }

                    @Override
                    public void onResponse(ServerError error) {
                        if (!isFinishing()) {
                            AppUtils.showConnectionError(PairStatisticsActivity.this);
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        backButton.release();
    }
}
