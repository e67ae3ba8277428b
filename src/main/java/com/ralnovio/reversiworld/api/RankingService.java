/*
 * Picks one of two scripts per list by the month flag and sends it through
 * GameService.sendGameRequest. Every ranking therefore goes to a script under rwPathPrefix, never
 * over plain http, with the reply handed to the callback on the main thread. World lists send only
 * the row limit, country lists add the country code, and friend lists add the user's email.
 * rowLimit travels as a decimal string.
 */
package com.ralnovio.reversiworld.api;

import android.app.Activity;

import static com.ralnovio.reversiworld.api.ServerConstants.*;

/**
 * The ranking lists: the top players by won games and by win ratio, of the world, a country or the
 * user's friends, for the current month or all time. The reply holds one player a line, best first.
 */
public class RankingService {

    /**
     * month true picks getWorldMonthRankingsScript, false the all-time script. A rowLimit of 50 is
     * sent as rowLimitParam=50.
     */
    public static void fetchWorldRankings(Activity activity, boolean month, int rowLimit, ResponseCallback callback) {
        GameService.sendGameRequest(activity, month ? getWorldMonthRankingsScript : getWorldRankingsScript, callback,
                rowLimitParam, String.valueOf(rowLimit));
    }

    public static void fetchCountryRankings(Activity activity, boolean month, String countryCode, int rowLimit,
                                            ResponseCallback callback) {
        // countryCode is sent as given under countryCodeParam, the same parameter that carries the
        // locale at login.
        GameService.sendGameRequest(activity, month ? getCountryMonthRankingsScript : getCountryRankingsScript, callback,
                countryCodeParam, countryCode, rowLimitParam, String.valueOf(rowLimit));
    }

    public static void fetchFriendRankings(Activity activity, String email, boolean month, int rowLimit,
                                           ResponseCallback callback) {
        // The email names whose friends are ranked; no password is sent.
        GameService.sendGameRequest(activity, month ? getFriendMonthRankingsScript : getFriendRankingsScript, callback,
                emailParam, email, rowLimitParam, String.valueOf(rowLimit));
    }

    /**
     * Same shape as fetchWorldRankings, using the win-ratio scripts.
     */
    public static void fetchWorldWinRatios(Activity activity, boolean month, int rowLimit, ResponseCallback callback) {
        GameService.sendGameRequest(activity, month ? getWorldMonthWinRatioScript : getWorldWinRatioScript, callback,
                rowLimitParam, String.valueOf(rowLimit));
    }

    public static void fetchCountryWinRatios(Activity activity, boolean month, String countryCode, int rowLimit,
                                             ResponseCallback callback) {
        GameService.sendGameRequest(activity, month ? getCountryMonthWinRatioScript : getCountryWinRatioScript, callback,
                countryCodeParam, countryCode, rowLimitParam, String.valueOf(rowLimit));
    }

    public static void fetchFriendWinRatios(Activity activity, String email, boolean month, int rowLimit,
                                            ResponseCallback callback) {
        GameService.sendGameRequest(activity, month ? getFriendMonthWinRatioScript : getFriendWinRatioScript, callback,
                emailParam, email, rowLimitParam, String.valueOf(rowLimit));
    }
}
