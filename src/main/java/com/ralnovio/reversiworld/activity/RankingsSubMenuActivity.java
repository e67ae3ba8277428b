package com.ralnovio.reversiworld.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.utils.AppUtils;
import com.ralnovio.reversiworld.utils.DrawableCache;
import com.ralnovio.reversiworld.utils.ViewSizer;
import com.ralnovio.reversiworld.widget.BackButton;

/**
 * Menu with four ranking lists for one ranking type: top players and win ratios, each for the
 * current month and for all time. Every button opens RankingsListActivity with the ranking type
 * and country code this screen was started with.
 */
public class RankingsSubMenuActivity extends Activity {
    private BackButton backButton;
    private LinearLayout topRankingsLayout;
    private RelativeLayout rootLayout;
    private TextView headerView, titleView;
    private String rankingType, countryCode;

    /**
     * Private OnClickListener to perform operations when the button of the monthly top ranking is clicked.
     */
    private class TopMonthClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // RANKINGS_PERIOD and RANKING_TITLE are the only extras that differ between the four
            // listeners. rankingType and countryCode are read at click time from fields set in
            // onCreate. countryCode is null when the starting intent did not carry it.
            final Intent intent = new Intent(RankingsSubMenuActivity.this, RankingsListActivity.class);
            intent.putExtra("RANKINGS_PERIOD", "RANKINGS_PERIOD_MONTH");
            intent.putExtra("RANKING_TYPE", rankingType);
            intent.putExtra("COUNTRY_CODE", countryCode);
            intent.putExtra("RANKING_TITLE", "RANKING_TITLE_TOP_RANKINGS_MONTH");
            startActivity(intent);
        }
    }


    /**
     * Private OnClickListener to perform operations when the button of the all-time top ranking is clicked.
     */
    private class TopAllTimeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final Intent intent = new Intent(RankingsSubMenuActivity.this, RankingsListActivity.class);
            intent.putExtra("RANKINGS_PERIOD", "RANKINGS_PERIOD_ALL");
            intent.putExtra("RANKING_TYPE", rankingType);
            intent.putExtra("COUNTRY_CODE", countryCode);
            intent.putExtra("RANKING_TITLE", "RANKING_TITLE_TOP_RANKINGS_ALL");
            startActivity(intent);
        }
    }


    /**
     * Private OnClickListener to perform operations when the button of the monthly win ratio ranking is clicked.
     */
    private class RatioMonthClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final Intent intent = new Intent(RankingsSubMenuActivity.this, RankingsListActivity.class);
            intent.putExtra("RANKINGS_PERIOD", "RANKINGS_PERIOD_MONTH");
            intent.putExtra("RANKING_TYPE", rankingType);
            intent.putExtra("COUNTRY_CODE", countryCode);
            intent.putExtra("RANKING_TITLE", "RANKING_TITLE_RATIO_RANKINGS_MONTH");
            startActivity(intent);
        }
    }


    /**
     * Private OnClickListener to perform operations when the button of the all-time win ratio ranking is clicked.
     */
    private class RatioAllTimeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final Intent intent = new Intent(RankingsSubMenuActivity.this, RankingsListActivity.class);
            intent.putExtra("RANKINGS_PERIOD", "RANKINGS_PERIOD_ALL");
            intent.putExtra("RANKING_TYPE", rankingType);
            intent.putExtra("COUNTRY_CODE", countryCode);
            intent.putExtra("RANKING_TITLE", "RANKING_TITLE_RATIO_RANKINGS_ALL");
            startActivity(intent);
        }
    }

    /**
     * Closes the screen when no login is stored. getString falls back to "", so a missing key and
     * an empty stored value are treated alike. finish() only requests closing, and the current
     * lifecycle call still runs to its end.
     */
    private void checkCredentials() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        String email = preferences.getString("email", "");
        String password = preferences.getString("password", "");

        if (email.equals("") || password.equals("")) {
            // close activity if there is no email/password combination set
            finish();
        }
    }

    /**
     * Initiate the views in the layout.
     */
    private void initViews() {
        // set the content view for the menu
        setContentView(R.layout.rankingssubmenu);

        // get the root layout for the appendment of views in this layout.
        rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        // get the linear layout to add the rankings buttons.
        topRankingsLayout = (LinearLayout) findViewById(R.id.topRankings);
        // get the text view which holds the title.
        titleView = (TextView) findViewById(R.id.rankingsSubMenuTitle);
        // get the text view which holds the header.
        headerView = (TextView) findViewById(R.id.rankingsHeader);
        // get the back button.
        backButton = (BackButton) findViewById(R.id.backButton);
        // bind the back button to this activity.
        backButton.setActivity(this);
    }

    /**
     * Add a spacer textview on the rankings layout.
     */
    private void addSpacer() {
        // The empty TextView is a gap between the won-games pair and the win-ratio pair. Removing
        // it joins the two groups visually.
        final TextView text = new TextView(this);
        text.setText("");
        topRankingsLayout.addView(text);

    }

    /**
     * Add a button to view a ranking list with top players based on the amount of won games.
     */
    private void addTopRankingsAllTimeButton() {
        // BOTTOM matches this button being the last of the won-games pair. If onCreate adds the
        // buttons in a different order, update the positions to match. The icon size is 45 dp in
        // pixels; for example, density 2.0 gives 90 px, with the cast dropping any fraction.
        final View topButton = ViewSizer.createMenuItem(
                getApplicationContext(),
                ViewSizer.ItemPosition.BOTTOM,
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                "trophy",
                (int) (AppUtils.getDisplayMetrics(this).density * 45.0F),
                getString(R.string.top_rankings_all_time),
                AppUtils.getDisplayMetrics(this).density,
                new TopAllTimeClickListener());
        topRankingsLayout.addView(topButton);
    }

    /**
     * Add a button to view a ranking list with top players based on the amount of won games in the month.
     */
    private void addTopRankingsMonthButton() {
        // Added first in onCreate, directly above the all-time top rankings button.
        final View topButton = ViewSizer.createMenuItem(
                getApplicationContext(),
                ViewSizer.ItemPosition.TOP,
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                "trophy",
                (int) (AppUtils.getDisplayMetrics(this).density * 45.0F),
                getString(R.string.top_rankings_current_month),
                AppUtils.getDisplayMetrics(this).density,
                new TopMonthClickListener());
        topRankingsLayout.addView(topButton);
    }

    /**
     * Add a button to view a ranking list with top players based on the win ratio.
     */
    private void addWinRatiosAllTimeButton() {
        final View topButton = ViewSizer.createMenuItem(
                getApplicationContext(),
                ViewSizer.ItemPosition.BOTTOM,
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                "trophy",
                (int) (AppUtils.getDisplayMetrics(this).density * 45.0F),
                getString(R.string.win_ratios_all_time),
                AppUtils.getDisplayMetrics(this).density,
                new RatioAllTimeClickListener());
        topRankingsLayout.addView(topButton);
    }

    /**
     * Add a button to view a ranking list with top players based on the win ratio in the month.
     */
    private void addWinRatiosMonthButton() {
        // TOP because this is the first button after the spacer. Its all-time counterpart follows
        // it with BOTTOM.
        final View topButton = ViewSizer.createMenuItem(
                getApplicationContext(),
                ViewSizer.ItemPosition.TOP,
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                "trophy",
                (int) (AppUtils.getDisplayMetrics(this).density * 45.0F),
                getString(R.string.win_ratios_current_month),
                AppUtils.getDisplayMetrics(this).density,
                new RatioMonthClickListener());
        topRankingsLayout.addView(topButton);
    }

    /**
     * Unlike the title and header, the four buttons are added for every ranking type. An
     * unrecognised type keeps the title and header text the layout gives them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views are bound before the extras check, so onDestroy has its layout references even
        // when the screen closes at once.
        initViews();

        // get the parameters from the intent.
        final Bundle parameters = getIntent().getExtras();

        // close the activity if there is no extra
        if (parameters == null) {
            finish();
            // Without this return, the extras lookups below would dereference the null bundle.
            return;
        }

        // get the ranking type from the intent.
        rankingType = parameters.getString("RANKING_TYPE");
        // get the country code from the intent.
        countryCode = parameters.getString("COUNTRY_CODE");

        // set the title and header based on the ranking type
        if (rankingType.equals("RANKING_TYPE_FRIEND")) {
            // set the title for the friends rankings
            titleView.setText(getString(R.string.friends));

            // set the header with a reference to the friends
            headerView.setText(getString(R.string.friends_top_rankings));
        } else if (rankingType.equals("RANKING_TYPE_WORLD")) {
            // set the title for the worldwide rankings
            titleView.setText(getString(R.string.world));

            // set the header with a reference to the worldwide
            headerView.setText(getString(R.string.world_top_ranking));
        } else if (rankingType.equals("RANKING_TYPE_COUNTRY")) {
            // set the title
            titleView.setText(AppUtils.getCountryName(countryCode));

            // set the header with a reference to the country
            headerView.setText(String.format(getString(R.string._top_rankings), AppUtils.getCountryName(countryCode)));

        }

        // add the top rankings for the month
        addTopRankingsMonthButton();

        // add the top rankings of all time
        addTopRankingsAllTimeButton();

        // add a spacer
        addSpacer();

       // add the win ratios for the month
        addWinRatiosMonthButton();

        // add the win ratios of all time
        addWinRatiosAllTimeButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // backButton stays null if initViews never completed, hence the check.
        if (backButton != null) {
            backButton.release();
        }

        // clear the image cache
        DrawableCache.getInstance().clearCache();

        // clean up the root layout
        AppUtils.cleanUpViews(rootLayout);

        // reset the references
        backButton = null;
        if (topRankingsLayout != null) {
            // Views are detached and the fields cleared so the destroyed activity holds no view
            // references.
            topRankingsLayout.removeAllViews();
        }
        topRankingsLayout = null;
        rootLayout = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // check if it is necessary to finishing the activity if there are no credentials set.
        if (!isFinishing()) {
            checkCredentials();
        }
    }
}
