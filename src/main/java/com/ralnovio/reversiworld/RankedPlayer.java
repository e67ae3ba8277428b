package com.ralnovio.reversiworld;

import com.ralnovio.reversiworld.utils.AppUtils;

/**
 * One row of a top list (most won games), parsed from a reply line "email|nickname|countryCode|won".
 * The name is the player's id (the email), the tag the title line (the player's country) and the
 * rank the number of won games.
 */
public class RankedPlayer {
    private final String name;
    private final String displayName;
    private final String tag;
    private final int rank;

    public RankedPlayer(String row) {
        String[] parts = row.split("[|]");
        name = parts[0];
        displayName = parts[1];
        tag = AppUtils.getCountryName(parts[2]);
        rank = Integer.parseInt(parts[3]);
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getTag() {
        return tag;
    }

    public int getRank() {
        return rank;
    }
}
