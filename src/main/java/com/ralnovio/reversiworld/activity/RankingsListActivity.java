/*
 * Reads the ranking choice from the intent extras, sets the title and header from it, and shows a
 * progress dialog while one of six ranking requests runs. The reply is turned into rows by
 * showRows, one per non-blank line. Each row asks the image loader for that player's avatar. The
 * loader reports finished downloads later on a background thread, so they are posted to the UI
 * thread, where BitmapCache places each avatar into the row in listLayout by its key. The progress
 * dialog is dismissed by the reply, by the error, or in onDestroy, whichever comes first.
 */
package com.ralnovio.reversiworld.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.RankedPlayer;
import com.ralnovio.reversiworld.RankingEntry;
import com.ralnovio.reversiworld.api.RankingService;
import com.ralnovio.reversiworld.api.ResponseCallback;
import com.ralnovio.reversiworld.api.ServerError;
import com.ralnovio.reversiworld.utils.AppUtils;
import com.ralnovio.reversiworld.utils.BitmapCache;
import com.ralnovio.reversiworld.utils.ImageLoader;
import com.ralnovio.reversiworld.utils.RankingRowViews;
import com.ralnovio.reversiworld.widget.BackButton;

/**
 * One ranking list, as RankingsSubMenuActivity starts it: the top players by won games or by win
 * ratio, of the world, a country or the user's friends, for the current month or all time. Each
 * row shows the player's avatar once it is loaded.
 */
public class RankingsListActivity extends Activity {
    /**
     * The most rows asked of the server in every request.
     */
    private static final int ROW_LIMIT = 100;

    private BackButton backButton;
    private LinearLayout listLayout;
    private ProgressDialog progressDialog;
    private ImageLoader imageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rankingslist);
        backButton = (BackButton) findViewById(R.id.backButton);
        backButton.setActivity(this);
        listLayout = (LinearLayout) findViewById(R.id.rankingList);

        final Bundle parameters = getIntent().getExtras();
        // With no extras nothing is requested; onDestroy still runs and releases the back button,
        // which was already set.
        if (parameters == null) {
            finish();
            return;
        }
        // Any period other than this exact string, including a missing one, means all time.
        final boolean month = "RANKINGS_PERIOD_MONTH".equals(parameters.getString("RANKINGS_PERIOD"));
        final String rankingType = parameters.getString("RANKING_TYPE");
        final String countryCode = parameters.getString("COUNTRY_CODE");
        final String rankingTitle = parameters.getString("RANKING_TITLE");
        // The win-ratio form is chosen by the title's prefix, not by the type.
        final boolean ratio = rankingTitle.startsWith("RANKING_TITLE_RATIO");

        TextView titleView = (TextView) findViewById(R.id.rankingsListTitle);
        // For any other type the title keeps its layout text.
        if (rankingType.equals("RANKING_TYPE_FRIEND")) {
            titleView.setText(getString(R.string.friends));
        } else if (rankingType.equals("RANKING_TYPE_WORLD")) {
            titleView.setText(getString(R.string.world));
        } else if (rankingType.equals("RANKING_TYPE_COUNTRY")) {
            titleView.setText(AppUtils.getCountryName(countryCode));
        }
        ((TextView) findViewById(R.id.rankingsListHeader)).setText(getString(ratio
                ? (month ? R.string.win_ratios_current_month : R.string.win_ratios_all_time)
                : (month ? R.string.top_rankings_current_month : R.string.top_rankings_all_time)));

        // The loader tells of a downloaded avatar on its background thread.
        imageLoader = new ImageLoader(this, new ImageLoader.ImageLoadListener() {
            @Override
            public void onImageLoaded(final String key) {
                // Views may only be touched on the UI thread, and this callback arrives on the
                // loader's thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BitmapCache.getInstance().setAvatarInList(RankingsListActivity.this, listLayout, key);
                    }
                });
            }

            @Override
            public void onImageFailed(String key) {
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        // Shown before the request starts so that it covers the whole wait.
        progressDialog.show();

        final ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onError(ServerError serverError) {
                // A reply after the screen is closing touches neither the dialog nor the list.
                if (isFinishing()) return;
                progressDialog.dismiss();
                AppUtils.showConnectionError(RankingsListActivity.this);
            }

            @Override
            public void onResponse(String reply) {
                if (isFinishing()) return;
                progressDialog.dismiss();
                showRows(reply, ratio);
            }
        };

        // The empty string when no account is stored; only the friend rankings send it.
        final String email = PreferenceManager.getDefaultSharedPreferences(this).getString("email", "");
        // Any type other than friend or country, including an unknown one, falls through to the
        // world rankings.
        if (rankingType.equals("RANKING_TYPE_FRIEND")) {
            if (ratio) {
                RankingService.fetchFriendWinRatios(this, email, month, ROW_LIMIT, callback);
            } else {
                RankingService.fetchFriendRankings(this, email, month, ROW_LIMIT, callback);
            }
        } else if (rankingType.equals("RANKING_TYPE_COUNTRY")) {
            if (ratio) {
                RankingService.fetchCountryWinRatios(this, month, countryCode, ROW_LIMIT, callback);
            } else {
                RankingService.fetchCountryRankings(this, month, countryCode, ROW_LIMIT, callback);
            }
        } else {
            if (ratio) {
                RankingService.fetchWorldWinRatios(this, month, ROW_LIMIT, callback);
            } else {
                RankingService.fetchWorldRankings(this, month, ROW_LIMIT, callback);
            }
        }
    }

    /**
     * One row a reply line, in the reply's order; an empty reply adds none.
     */
    private void showRows(String reply, boolean ratio) {
        // The index counts only the rows that are added, so blank lines leave no gaps: "a\n\nb"
        // gives rows 0 and 1.
        int index = 0;
        for (String line : reply.split("\n")) {
            if (line.trim().length() == 0) {
                continue;
            }
            if (ratio) {
                // Trimming removes surrounding whitespace, such as a carriage return, before the
                // line is parsed.
                RankingEntry entry = new RankingEntry(line.trim());
                RankingRowViews.addRankingRatioRow(this, listLayout, index, entry, imageLoader.loadImage(entry.getEmail()));
            } else {
                RankedPlayer player = new RankedPlayer(line.trim());
                RankingRowViews.addRankingRow(this, listLayout, index, player, imageLoader.loadImage(player.getEmail()));
            }
            index++;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Still showing when the screen closes before a reply arrives.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        backButton.release();
    }
}
