/*
 * Builds the game requests and sends each through sendGameRequest. That method targets a script
 * under rwPathPrefix on the front-end host, never allows plain http, and hands the reply to the
 * callback on the main thread. Writes send the email and password, while most reads send the email
 * alone. The move requests share one layout: game id, turn colour as param1, both players'
 * nicknames and ids, and, where a board is sent, the board as param2 and the last square as
 * param3. Scores travel as decimal strings under the count parameters.
 */
package com.ralnovio.reversiworld.api;

import android.app.Activity;

import static com.ralnovio.reversiworld.api.ServerConstants.*;

/**
 * The game requests: invitations, loading a game and sending moves. Colours travel as "1"
 * (black) and "2" (white), the board as the 64 digits of GameState.
 */
public class GameService {

    // Also sends the ranking requests (RankingService).
    static void sendGameRequest(Activity activity, String script, ResponseCallback callback, String... keyValues) {
        // keyValues alternate name and value. The false allowHttp keeps the setting's scheme,
        // which is https when none is set.
        ServerRequest.send(ServerRequest.frontEndUrl(activity, rwPathPrefix + script, false), callback, keyValues);
    }

    public static void sendInvitation(Activity activity, String email, String password, String opponentEmail,
                                      ResponseCallback callback) {
        // The opponent is named by email. The same script also serves requestRandomGame.
        sendGameRequest(activity, sendInvitationWithLimitScript, callback, emailParam, email, passwordParam, password,
                opponentEmailParam, opponentEmail);
    }

    public static void sendInvite(Activity activity, String email, String password, String opponentEmail,
                                  ResponseCallback callback) {
        // Only forwards to sendInvitation.
        sendInvitation(activity, email, password, opponentEmail, callback);
    }

    public static void requestRandomGame(Activity activity, String email, String password, ResponseCallback callback) {
        // Same script as sendInvitation, but sends openForRandomGameParam as valueOne in place of
        // an opponent email.
        sendGameRequest(activity, sendInvitationWithLimitScript, callback, emailParam, email, passwordParam, password,
                openForRandomGameParam, valueOne);
    }

    public static void acceptInvitation(Activity activity, String email, String password, String gameId,
                                        ResponseCallback callback) {
        // The gameId argument travels under invitationIdParam, not gameIdParam, and
        // rejectInvitation does the same.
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
        // Uses removeFinishedGameScript, with the game named only by gameIdParam.
        sendGameRequest(activity, removeFinishedGameScript, callback, emailParam, email, passwordParam, password,
                gameIdParam, gameId);
    }

    public static void loadGame(Activity activity, String email, String gameId, boolean displayAfter,
                                ResponseCallback callback) {
        // Sends only the email and game id; no password is sent.
        sendGameRequest(activity, getGameScript, callback, emailParam, email, gameIdParam, gameId);
    }

    // The game's messages between the two players, one "senderID|text" a line; "0" when refused.
    public static void fetchChatMessages(Activity activity, String email, String password, String gameId,
                                         String fromId, String toId, ResponseCallback callback) {
        // Unlike the statistics reads, this sends the password too, plus the two player ids under
        // the message id parameters.
        sendGameRequest(activity, getMessagesScript, callback, emailParam, email, passwordParam, password,
                gameIdParam, gameId, messageFromIdParam, fromId, messageToIdParam, toId);
    }

    // "1" when the message was sent, else "0".
    public static void sendChatMessage(Activity activity, String email, String password, String gameId,
                                       String fromId, String toId, String toEmail, String toNickname,
                                       String message, ResponseCallback callback) {
        // The sender's email is sent twice, as emailParam and as messageFromEmailParam. The
        // recipient is named by id, email and nickname.
        sendGameRequest(activity, sendMessageScript, callback, emailParam, email, passwordParam, password,
                gameIdParam, gameId, messageFromIdParam, fromId, messageToIdParam, toId,
                messageFromEmailParam, email, messageToEmailParam, toEmail, messageToNicknameParam, toNickname,
                messageParam, message);
    }

    public static void submitDraw(Activity activity, String email, String password, int gameId, String turnColor,
                                  String blackName, String blackId, String whiteName, String whiteId, String board,
                                  int lastSquare, ResponseCallback callback) {
        // gameId and lastSquare become decimal strings. turnColor goes as param1, the 64-digit
        // board as param2 and lastSquare as param3, so a lastSquare of 19 is sent as "19".
        sendGameRequest(activity, makeDrawScript, callback, emailParam, email, passwordParam, password,
                gameIdParam, String.valueOf(gameId), param1, turnColor, blackNicknameParam, blackName, blackIdParam, blackId,
                whiteNicknameParam, whiteName, whiteIdParam, whiteId, param2, board, param3, String.valueOf(lastSquare));
    }

    public static void submitFinishedGame(Activity activity, String email, String password, int gameId, String turnColor,
                                          String blackName, String blackId, String whiteName, String whiteId, String board,
                                          int lastSquare, int blackScore, int whiteScore, ResponseCallback callback) {
        // Same fields as submitDraw plus both final scores, sent to makeFinalDrawScript. A game
        // ending 40 to 24 sends blackCountParam=40 and whiteCountParam=24.
        sendGameRequest(activity, makeFinalDrawScript, callback, emailParam, email, passwordParam, password,
                gameIdParam, String.valueOf(gameId), param1, turnColor, blackNicknameParam, blackName, blackIdParam, blackId,
                whiteNicknameParam, whiteName, whiteIdParam, whiteId, param2, board, param3, String.valueOf(lastSquare),
                blackCountParam, String.valueOf(blackScore), whiteCountParam, String.valueOf(whiteScore));
    }

    public static void submitPass(Activity activity, String email, String password, int gameId, String turnColor,
                                  String blackName, String blackId, String whiteName, String whiteId, int blackScore,
                                  int whiteScore, ResponseCallback callback) {
        // A pass sends no board or last square, only the turn colour, the players and the two
        // scores.
        sendGameRequest(activity, passDrawScript, callback, emailParam, email, passwordParam, password,
                gameIdParam, String.valueOf(gameId), param1, turnColor, blackNicknameParam, blackName, blackIdParam, blackId,
                whiteNicknameParam, whiteName, whiteIdParam, whiteId,
                blackCountParam, String.valueOf(blackScore), whiteCountParam, String.valueOf(whiteScore));
    }

    public static void resignGame(Activity activity, String email, String password, int gameId, String blackName,
                                  String blackId, String whiteName, String whiteId, int blackScore, int whiteScore,
                                  ResponseCallback callback) {
        // Sends neither turn colour nor board, only the players and the two scores.
        sendGameRequest(activity, resignGameScript, callback, emailParam, email, passwordParam, password,
                gameIdParam, String.valueOf(gameId), blackNicknameParam, blackName, blackIdParam, blackId,
                whiteNicknameParam, whiteName, whiteIdParam, whiteId,
                blackCountParam, String.valueOf(blackScore), whiteCountParam, String.valueOf(whiteScore));
    }

    // Sends a text to the server; nothing is read back.
    public static void sendCommand(Activity activity, String email, String password, String message) {
        // Uses the chat script with no game or player ids and a null callback, so send only logs
        // the reply.
        sendGameRequest(activity, sendMessageScript, null, emailParam, email, passwordParam, password,
                messageParam, message);
    }

    public static void fetchUserStatistics(Activity activity, String email, String userEmail, ResponseCallback callback) {
        // The other user's email travels under userIdParam.
        sendGameRequest(activity, getUserStatisticsScript, callback, emailParam, email, userIdParam, userEmail);
    }

    public static void fetchOpponentStatistics(Activity activity, String email, String opponentEmail,
                                               ResponseCallback callback) {
        // The opponent goes under opponentEmailParam, as in sendInvitation.
        sendGameRequest(activity, getOpponentStatsScript, callback, emailParam, email, opponentEmailParam, opponentEmail);
    }
}
