/*
 * Requests one player's statistics when the screen opens and, if the reply has exactly
 * firstValue() plus one field per label, adds one text row per label. Subclasses supply the title,
 * the labels, the request and the name used in the alert. A reply of any other length shows the
 * no-such-player alert instead of rows. Replies and errors after the screen begins finishing are
 * ignored.
 */
package com.ralnovio.reversiworld.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.api.ResponseCallback;
import com.ralnovio.reversiworld.api.ServerError;
import com.ralnovio.reversiworld.utils.AppUtils;
import com.ralnovio.reversiworld.widget.BackButton;

/**
 * A statistics screen: a title, then one "label: value" line for each value of the server's
 * "|"-separated reply from firstValue on. A reply of another length means no such player.
 */
public abstract class StatisticsActivity extends Activity {

    private BackButton backButton;

    protected abstract String title();

    // The player named when there is no such player.
    protected abstract String playerName();

    /**
     * One string resource per shown value, in the order the values appear in the reply.
     */
    protected abstract int[] labels();

    protected abstract void requestStatistics(ResponseCallback callback);

    // The values before this one are not shown.
    protected int firstValue() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics);
        backButton = (BackButton) findViewById(R.id.backButton);
        backButton.setActivity(this);
        ((TextView) findViewById(R.id.statsTitle)).setText(title());
        requestStatistics(new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                if (isFinishing()) {
                    return;
                }
                // An escaped bar, because split takes a regular expression. Trailing empty fields
                // are dropped, so a reply whose last value is empty comes out shorter.
                String[] values = response.split("\\|");
                int[] labels = labels();
                // With firstValue 1 and eight labels the reply needs exactly nine fields; eight or
                // ten show the alert.
                if (values.length != firstValue() + labels.length) {
                    AppUtils.showAlert(StatisticsActivity.this, getString(R.string.no_such_player),
                            getString(R.string.player_is_not_register, playerName()));
                    return;
                }
                LinearLayout rows = (LinearLayout) findViewById(R.id.statsRows);
                for (int i = 0; i < labels.length; i++) {
                    TextView row = new TextView(StatisticsActivity.this);
                    // Label i is paired with field firstValue()+i, so the skipped leading fields
                    // never appear.
                    row.setText(getString(labels[i]) + ": " + values[firstValue() + i]);
                    // The size is in sp, while the padding values are raw pixels.
                    row.setTextSize(16);
                    row.setPadding(0, 8, 0, 8);
                    rows.addView(row);
                }
            }

            @Override
            public void onError(ServerError error) {
                if (!isFinishing()) {
                    AppUtils.showConnectionError(StatisticsActivity.this);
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
