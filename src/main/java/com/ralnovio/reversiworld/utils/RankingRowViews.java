/*
 * Builds one ranking row per call: it inflates a row layout, sizes the avatar for the screen,
 * fills the texts, tags the row with the player's email and appends it to the given list.
 * addRankingRatioRow shows a win percentage and games played, while addRankingRow shows won games.
 * The email tag is what BitmapCache.setAvatarInList matches to swap in an avatar that arrives
 * after the row was built.
 */
package com.ralnovio.reversiworld.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.RankedPlayer;
import com.ralnovio.reversiworld.RankingEntry;

public class RankingRowViews {
    /**
     * index is zero-based and shown one-based, so index 0 appears as rank 1; a null player adds
     * nothing.
     */
    public static void addRankingRatioRow(final Activity context, final LinearLayout currListLayout, final int index, RankingEntry currentPlayer, Bitmap currImage) {
        if (currentPlayer == null) return;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int size = 60;
        double scale = 1.0;

        // Inflated without a parent; addView at the end attaches it as the last child, so rows
        // appear in call order.
        View currentPlayerView = inflater.inflate(
                R.layout.rankingratiolayout, null);
        if (AppUtils.isExtraLarge(context)) {
            scale = 1.2;
        } else if (AppUtils.isLarge(context)) {
            scale = 1.1;
        }

        ImageView iconImage = (ImageView) currentPlayerView
                .findViewById(R.id.image);

        // The avatar side is 60 dp times 1.2 on screens AppUtils reports as extra-large and 1.1 on
        // large ones; density 3.0 on a large screen gives 3.0 * 60 * 1.1 = 198 pixels, the same
        // size setAvatarInList sets.
        ViewGroup.LayoutParams lp = iconImage.getLayoutParams();
        lp.height = (int) ((AppUtils.getDisplayMetrics(context).density
                * size) * scale);
        lp.width = (int) ((AppUtils.getDisplayMetrics(context).density
                * size) * scale);
        iconImage.setLayoutParams(lp);
        iconImage.requestLayout();

        // A null image shows the shared user icon from DrawableCache until setAvatarInList
        // replaces it.
        if (currImage != null) {
            iconImage.setImageBitmap(currImage);
        } else {
            iconImage.setImageDrawable(DrawableCache.getInstance().getDrawable(context, DrawableCache.userIcon));
        }

        TextView nickname = (TextView) currentPlayerView
                .findViewById(R.id.nickname);

        TextView totalscore = (TextView) currentPlayerView
                .findViewById(R.id.totalscore);

        TextView title = (TextView) currentPlayerView
                .findViewById(R.id.title);

        TextView gamePlayed = (TextView) currentPlayerView
                .findViewById(R.id.gamePlayed);

        nickname.setText(String.format(
                context
                        .getString(R.string.current_title_format),
                index+1,  currentPlayer.getName()));

        // Rounds to a whole percent, so 66.7 becomes 67%; getRatio must return a floating-point
        // value or the format throws.
        String ratio = String.format("%.0f%%", currentPlayer.getRatio());
        totalscore.setText(ratio);
        title.setText(currentPlayer.getCountry());

        gamePlayed.setText(String.format(
                        context
                                .getString(R.string._played_games),
                        currentPlayer.getTotal()));


        // setAvatarInList casts this tag to String and compares it with the id it is given.
        currentPlayerView.setTag(currentPlayer.getEmail());
        currListLayout.addView(currentPlayerView);
    }

    /**
     * Same layout rules as addRankingRatioRow, with the won games as the score. %d requires an
     * integral getWonGames.
     */
    public static void addRankingRow(final Activity context, final LinearLayout currListLayout, final int index, RankedPlayer currentPlayer, Bitmap currImage) {
        if (currentPlayer == null) return;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int size = 60;
        double scale = 1.0;
        View currentPlayerView = inflater.inflate(
                R.layout.rankinglayout, null);
        ImageView iconImage = (ImageView) currentPlayerView
                .findViewById(R.id.image);
        ViewGroup.LayoutParams lp = iconImage
                .getLayoutParams();
        if (AppUtils.isExtraLarge(context)) {
            scale = 1.2;
        } else if (AppUtils.isLarge(context)) {
            scale = 1.1;
        }
        // Same sizing as addRankingRatioRow, so avatars match across both kinds of rows and
        // setAvatarInList.
        lp.height = (int) ((AppUtils
                .getDisplayMetrics(context).density
                * size) * scale);
        lp.width = (int) ((AppUtils.getDisplayMetrics(
                context).density
                * size) * scale);
        iconImage.setLayoutParams(lp);
        iconImage.requestLayout();
        if (currImage != null) {
            iconImage.setImageBitmap(currImage);
        } else {
            iconImage.setImageDrawable(DrawableCache.getInstance().getDrawable(context, DrawableCache.userIcon));
        }

        TextView nickname = (TextView) currentPlayerView
                .findViewById(R.id.nickname);

        TextView totalscore = (TextView) currentPlayerView
                .findViewById(R.id.totalscore);

        TextView title = (TextView) currentPlayerView
                .findViewById(R.id.title);

        // This row shows getDisplayName, where the ratio row shows getName.
        nickname.setText(String.format(
                context
                        .getString(R.string.current_title_format),
                index+1,  currentPlayer.getDisplayName()));
        totalscore.setText(String.format("%d", currentPlayer
                .getWonGames()));
        title.setText(currentPlayer.getCountry());
        currentPlayerView.setTag(currentPlayer.getEmail());
        currListLayout.addView(currentPlayerView);
    }
}
