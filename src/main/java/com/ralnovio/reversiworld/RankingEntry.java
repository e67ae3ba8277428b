package com.ralnovio.reversiworld;

import com.ralnovio.reversiworld.utils.AppUtils;

/**
 * One row of a win-ratio list, parsed from a reply line "email|nickname|countryCode|won|played".
 * The title is the player's id (the email), the name the nickname, the extra the title line (the
 * player's country) and the ratio the won games in percent of the played ones.
 */
public class RankingEntry {
    private final String title;
    private final String name;
    private final String extra;
    private final int won;
    private final int total;

    public RankingEntry(String row) {
        String[] parts = row.split("[|]");
        title = parts[0];
        name = parts[1];
        extra = AppUtils.getCountryName(parts[2]);
        won = Integer.parseInt(parts[3]);
        total = Integer.parseInt(parts[4]);
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getExtra() {
        return extra;
    }

    public float getRatio() {
        return won * 100f / total;
    }

    public int getTotal() {
        return total;
    }
}
