package com.ralnovio.reversiworld.api;

import android.app.Activity;

import static com.ralnovio.reversiworld.api.ServerConstants.*;

/**
 * The game requests: invitations, loading a game and sending moves. Colours travel as "1"
 * (black) and "2" (white), the board as the 64 digits of GameState.
 */
public class GameService {

    private static void sendGameRequest(Activity activity, String script, ResponseCallback callback, String... keyValues) {
        ServerRequest.send(ServerRequest.frontEndUrl(activity, rwPathPrefix + script, false), callback, keyValues);
    }

    public static void sendInvitation(Activity activity, String email, String password, String opponentEmail,
                                      ResponseCallback callback) {
        sendGameRequest(activity, sendInvitationWithLimitScript, callback, emailParam, email, passwordParam, password,
                opponentEmailParam, opponentEmail);
    }

    public static void sendInvite(Activity activity, String email, String password, String opponentEmail,
                                  ResponseCallback callback) {
        sendInvitation(activity, email, password, opponentEmail, callback);
    }

    public static void requestRandomGame(Activity activity, String email, String password, ResponseCallback callback) {
        sendGameRequest(activity, sendInvitationWithLimitScript, callback, emailParam, email, passwordParam, password,
                openForRandomGameParam, valueOne);
    }

    public static void acceptInvitation(Activity activity, String email, String password, String gameId,
                                        ResponseCallback callback) {
        sendGameRequest(activity, acceptInvitationScript, callback, emailParam, email, passwordParam, password,
                invitationIdParam, gameId);
    }

    public static void rejectInvitation(Activity activity, String email, String password, String gameId,
                                        ResponseCallback callback) {
        sendGameRequest(activity, rejectInvitationScript, callback, emailParam, email, passwordParam, password,
                invitationIdParam, gameId);
    }

    public static void deleteGame(Activity activity, String email, String password, String gameId,
                                  ResponseCallback callback) {
        sendGameRequest(activity, removeFinishedGameScript, callback, emailParam, email, passwordParam, password,
                gameIdParam, gameId);
    }

    public static void loadGame(Activity activity, String email, String gameId, boolean displayAfter,
                                ResponseCallback callback) {
        sendGameRequest(activity, getGameScript, callback, emailParam, email, gameIdParam, gameId);
    }

    public static void fetchUserStatistics(Activity activity, String email, String userEmail, ResponseCallback callback) {
        sendGameRequest(activity, getUserStatisticsScript, callback, emailParam, email, userIdParam, userEmail);
    }

    public static void fetchOpponentStatistics(Activity activity, String email, String opponentEmail,
                                               ResponseCallback callback) {
        sendGameRequest(activity, getOpponentStatsScript, callback, emailParam, email, opponentEmailParam, opponentEmail);
    }
}
