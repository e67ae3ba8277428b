/*
 * Turns one pipe-separated server row into an immutable top-list entry, and resolves the country
 * code to a name once, at parse time.
 */
package com.ralnovio.reversiworld;

import com.ralnovio.reversiworld.utils.AppUtils;

/**
 * One row of a top list (most won games), parsed from a reply line "email|nickname|countryCode|won".
 */
public class RankedPlayer {
    private final String email;
    private final String displayName;
    private final String country;
    private final int wonGames;

    public RankedPlayer(String row) {
        // The regex [|] matches a literal bar. Fewer than four fields throws
        // ArrayIndexOutOfBoundsException, and a non-numeric fourth field throws
        // NumberFormatException.
        String[] parts = row.split("[|]");
        email = parts[0];
        displayName = parts[1];
        country = AppUtils.getCountryName(parts[2]);
        wonGames = Integer.parseInt(parts[3]);
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getCountry() {
        return country;
    }

    public int getWonGames() {
        return wonGames;
    }
}
