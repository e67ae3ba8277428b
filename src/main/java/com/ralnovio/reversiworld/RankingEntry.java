/*
 * Parses one pipe-separated row into an immutable entry and derives the win ratio on demand from
 * the two stored counts.
 */
package com.ralnovio.reversiworld;

import com.ralnovio.reversiworld.utils.AppUtils;

/**
 * One row of a win-ratio list, parsed from a reply line "email|nickname|countryCode|won|played".
 * The ratio is the won games in percent of the played ones.
 */
public class RankingEntry {
    private final String email;
    private final String name;
    private final String country;
    private final int won;
    private final int total;

    public RankingEntry(String row) {
        // Five fields are required: a missing one throws ArrayIndexOutOfBoundsException, and a
        // non-numeric count throws NumberFormatException.
        String[] parts = row.split("[|]");
        email = parts[0];
        name = parts[1];
        country = AppUtils.getCountryName(parts[2]);
        won = Integer.parseInt(parts[3]);
        total = Integer.parseInt(parts[4]);
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getCountry() {
        return country;
    }

    public float getRatio() {
        // Float arithmetic, so 30 won of 40 played gives 75.0. With 0 played the result is NaN or
        // infinity rather than an exception.
        return won * 100f / total;
    }

    public int getTotal() {
        return total;
    }
}
