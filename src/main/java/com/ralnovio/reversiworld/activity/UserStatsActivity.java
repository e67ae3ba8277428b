package com.ralnovio.reversiworld.activity;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.api.GameService;
import com.ralnovio.reversiworld.api.ResponseCallback;
import com.ralnovio.reversiworld.api.ServerError;
import com.ralnovio.reversiworld.utils.AppUtils;
import com.ralnovio.reversiworld.widget.BackButton;

/**
 * A player's statistics (extras USER_EMAIL, USER_NICKNAME), as GetUserStatistics returns them:
 * "nickname|level|points|title|played|won|lost|draws|active".
 */
public class UserStatsActivity extends Activity {

    private static final int[] LABELS = { R.string.stats_level, R.string.stats_points, R.string.stats_title,
            R.string.stats_played, R.string.stats_won, R.string.stats_lost, R.string.stats_draws, R.string.stats_active };

    private BackButton backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics);
        backButton = (BackButton) findViewById(R.id.backButton);
        backButton.setActivity(this);
        final String nickname = getIntent().getStringExtra("USER_NICKNAME");
        ((TextView) findViewById(R.id.statsTitle)).setText(getString(R.string.user_statistics, nickname));
        GameService.fetchUserStatistics(this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""),
                getIntent().getStringExtra("USER_EMAIL"), new ResponseCallback() {
                    @Override
                    public void onError(String response) {
                        if (isFinishing()) {
                            return;
                        }
                        String[] values = response.split("\\|");
                        if (values.length != LABELS.length + 1) {
                            AppUtils.showAlert(UserStatsActivity.this, getString(R.string.no_such_player),
                                    getString(R.string.player_is_not_register, nickname));
                            return;
                        }
                        LinearLayout rows = (LinearLayout) findViewById(R.id.statsRows);
                        for (int i = 0; i < LABELS.length; i++) {
                            rows.addView(statRow(UserStatsActivity.this, getString(LABELS[i]), values[i + 1]));
                        }
                    }

                    @Override
                    public void onResponse(ServerError error) {
                        if (!isFinishing()) {
                            AppUtils.showConnectionError(UserStatsActivity.this);
                        }
                    }
                });
    }

    // One "label: value" line of the statistics.
    static TextView statRow(Activity activity, String label, String value) {
        TextView row = new TextView(activity);
        row.setText(label + ": " + value);
        row.setTextSize(16);
        row.setPadding(0, 8, 0, 8);
        return row;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        backButton.release();
    }
}
