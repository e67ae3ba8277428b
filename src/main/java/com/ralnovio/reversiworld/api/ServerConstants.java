/*
 * Holds the fixed strings and numbers that networking code shares: path prefixes, server script
 * file names, request parameter names, small numeric values kept as strings, HTTP header pieces,
 * error tokens, ports and timeouts. Every member is a static final field initialised from a
 * literal or constant expression, so the compiler copies each value into the classes that use it.
 * Changing a value therefore needs those classes recompiled. Several constants hold the same value
 * under different names, and editing one leaves its twins unchanged. Protected members are
 * reachable only from this package, because the final class cannot be subclassed.
 */
package com.ralnovio.reversiworld.api;

public final class ServerConstants {

    /**
     * These identifiers and the signing values below are protected, not public, so only classes in
     * this package can read them. Each comes as a primary and a secondary constant.
     */
    protected static final String appIdPrimary = "YOUR_APP_ID_1";
    protected static final String appIdSecondary = "YOUR_APP_ID_2";
    public static final String appCode = "10001";

    protected static final String signingSecret = "YOUR_SECRET_1";
    protected static final String secondarySigningSecret = "YOUR_SECRET_2";
    public static final String fixedToken = "edpv";
    /**
     * The rw and img prefixes both extend binPathPrefix, and all three end in '/', so a script
     * name can be appended directly. For example, rwPathPrefix plus regUserScript gives
     * "/wbg-bin/rw/RegUser.php".
     */
    public static final String binPathPrefix = "/wbg-bin/";
    public static final String rwPathPrefix = "/wbg-bin/rw/";
    public static final String imgPathPrefix = "/wbg-bin/img/";

    /**
     * The trailing space separates the scheme word from the credentials in an Authorization header
     * value. Dropping it would join the word to the encoded text.
     */
    public static final String basicAuthPrefix = "Basic ";
    public static final String authorizationHeader = "Authorization";

    /**
     * Parameter names are exact keys and are case-sensitive as written. Most end in a capitalised
     * ID, such as invitationID or friendID, while searchStringParam's value is all lowercase.
     */
    public static final String invitationIdParam = "invitationID";
    public static final String newPasswordParam = "newPassword";
    public static final String nicknameParam = "nickname";
    public static final String codeParam = "code";
    public static final String newEmailParam = "newEmail";
    public static final String secondaryEmailParam = "secondaryEmail";
    public static final String emailParam = "email";
    public static final String passwordParam = "password";
    public static final String receiverEmailParam = "receiverEmail";
    /**
     * Two %s fields are joined by a colon, so "a" and "b" give "a:b". This is the user:password
     * form that the Basic scheme base64-encodes after basicAuthPrefix.
     */
    public static final String credentialFormat = "%s:%s";
    public static final String newNicknameParam = "newNickname";
    public static final String friendIdParam = "friendID";
    public static final String includeRandomParam = "includeRandom";
    public static final String openForRandomGameParam = "openForRandomGame";
    public static final String countryCodeParam = "countryCode";
    public static final String imageFileParam = "imageFile";
    public static final String friendEmailParam = "friendEmail";
    public static final String opponentEmailParam = "opponentEmail";

    /**
     * blockEmailParam and blockedUserIdParam name the same kind of target in two forms, one by
     * email and one by ID. Keep both spellings unchanged.
     */
    public static final String blockEmailParam = "blockEmail";
    public static final String blockedUserIdParam = "blockedUserID";
    public static final String whiteIdParam = "whiteID";
    public static final String whiteNicknameParam = "whiteNickname";
    public static final String blackNicknameParam = "blackNickname";
    public static final String messageToIdParam = "messageToID";
    public static final String messageFromIdParam = "messageFromID";
    public static final String messageToEmailParam = "messageToEmail";
    public static final String messageFromEmailParam = "messageFromEmail";
    public static final String messageToNicknameParam = "messageToNickname";
    /**
     * Count values are sent as separate keys for each colour, matching the white and black ID and
     * nickname keys above.
     */
    public static final String whiteCountParam = "whiteCount";
    public static final String blackCountParam = "blackCount";
    public static final String gameIdParam = "gameID";
    public static final String blackIdParam = "blackID";
    public static final String searchStringParam = "searchstring";
    public static final String rowLimitParam = "rowLimit";
    public static final String deviceNameParam = "deviceName";
    public static final String deviceTypeParam = "deviceType";
    public static final String osVersionParam = "osVersion";

    public static final String appVersionParam = "appVersion";
    public static final String userIdParam = "userID";
    public static final String enabledParam = "enabled";

    public static final String deviceTokenParam = "deviceToken";
    public static final String messageParam = "message";
    /**
     * Digits are stored as Strings, so valueTwo is the text "2", not the int 2. They need equals
     * for comparison and parsing for arithmetic.
     */
    public static final String valueZero = "0";
    public static final String valueOne = "1";
    public static final String valueTwo = "2";
    public static final String valueThree = "3";
    public static final String valueFour = "4";

    /**
     * The lettered variants repeat the same digits: every valueZero variant is "0", every valueOne
     * variant is "1", every valueTwo variant is "2", every valueThree variant is "3" and every
     * valueFour variant is "4". They are separate constants, so changing one leaves the others as
     * they are.
     */
    public static final String valueZeroB = "0";
    public static final String valueZeroC = "0";
    public static final String valueOneB = "1";
    public static final String valueOneC = "1";
    public static final String valueOneD = "1";
    public static final String valueOneE = "1";
    public static final String valueOneF = "1";
    public static final String valueOneG = "1";
    public static final String valueTwoB = "2";
    public static final String valueTwoC = "2";
    public static final String valueTwoD = "2";
    public static final String valueTwoE = "2";
    public static final String valueTwoF = "2";
    public static final String valueTwoG = "2";
    public static final String valueTwoH = "2";
    public static final String valueTwoI = "2";
    public static final String valueTwoJ = "2";
    public static final String valueThreeB = "3";
    public static final String valueThreeC = "3";
    public static final String valueFourB = "4";
    public static final String valueFourD = "4";
    /**
     * This is the only negative value here, and as text it needs the minus sign kept when
     * concatenated.
     */
    public static final String valueMinusOne = "-1";
    /**
     * The Copy and Alt names hold the same p-values as param1 to param9 further down. For example,
     * param1Copy, param1Alt and param1 are all "p1".
     */
    public static final String param1Copy = "p1";
    public static final String param1Alt = "p1";
    public static final String param2Copy = "p2";
    public static final String param2Alt = "p2";
    public static final String param3Copy = "p3";
    public static final String param4Copy = "p4";
    public static final String param5Copy = "p5";
    public static final String param7Copy = "p7";
    public static final String param8Copy = "p8";
    public static final String param9Copy = "p9";

    /**
     * param8 and param9 equal param8Copy and param9Copy, while param10 and param11 have no twin in
     * this class.
     */
    public static final String param8 = "p8";
    public static final String param9 = "p9";
    public static final String param10 = "p10";
    public static final String param11 = "p11";
    /**
     * This holds the same file name as getUserAchievementsScript, so either constant yields
     * "GetUserAchievements.php".
     */
    public static final String getUserAchievementsScriptAlt = "GetUserAchievements.php";

    /**
     * Together with param8 to param11 above, these give the keys p1 through p11 in order.
     */
    public static final String param1 = "p1";
    public static final String param2 = "p2";
    public static final String param3 = "p3";
    public static final String param4 = "p4";
    public static final String param5 = "p5";
    public static final String param6 = "p6";
    public static final String param7 = "p7";

    /**
     * These are the default TCP ports for HTTPS and HTTP.
     */
    public static final int httpsPort = 443;
    public static final int httpPort = 80;
    /**
     * Script names carry no leading slash, so they append cleanly to a prefix ending in '/'. For
     * example, imgPathPrefix plus getAccountPictureScript would give
     * "/wbg-bin/img/GetAccountPicture.php".
     */
    public static final String setAccountPictureScript = "SetAccountPicture.php";
    public static final String getAccountPictureScript = "GetAccountPicture.php";
    /**
     * "iso-8859-1" is the standard Latin-1 name, and "utf8" is written without a hyphen. Any code
     * that looks these names up must accept that exact spelling.
     */
    public static final String utf8Charset = "utf8";
    public static final String latin1Charset = "iso-8859-1";
    public static final String regUserScript = "RegUser.php";
    public static final String regGuestUserScript = "RegGuestUser.php";
    /**
     * Email and nickname logins use two different script files, so switching the login key also
     * means switching the script constant.
     */
    public static final String loginWithEmailScript = "LoginWithEmailCheckBlock.php";
    public static final String loginWithNicknameScript = "LoginWithNicknameCheckBlock.php";
    public static final String passwordResetScript = "PasswordReset.php";
    public static final String convertGuestUserScript = "ConvertGuestUser.php";
    public static final String updateNickScript = "UpdateNick.php";
    public static final String updateUserScript = "UpdateUser.php";
    public static final String gameConfigurationScript = "GameConfiguration.php";

    public static final String sendInvitationWithLimitScript = "SendInvitationWithLimit.php";

    /**
     * getWorldRankingsAltScript further down holds this same file name.
     */
    public static final String getWorldRankingsScript = "GetWorldRankings.php";

    public static final String getCountryRankingsScript = "GetCountryRankings.php";
    public static final String acceptInvitationScript = "AcceptInvitation.php";
    public static final String rejectInvitationScript = "RejectInvitation.php";
    public static final String getMyMonthRankInWorldScript = "GetMyMonthRankInWorld.php";
    public static final String getWorldMonthRankingsScript = "GetWorldMonthRankings.php";

    public static final String removeFinishedGameScript = "RemoveFinishedGame.php";
    public static final String makeDrawScript = "MakeDraw.php";
    public static final String passDrawScript = "PassDraw.php";
    public static final String makeFinalDrawScript = "MakeFinalDraw.php";
    public static final String resignGameScript = "ResignGame.php";
    public static final String getOpponentStatsScript = "GetOpponentStats.php";
    public static final String getUserCountriesScript = "GetUserCountries.php";
    public static final String getCountryMonthRankingsScript = "GetCountryMonthRankings.php";

    public static final String getAllActiveGamesCountScript = "GetAllActiveGamesCount.php";
    public static final String getCountryMonthWinRatioScript = "GetCountryMonthWinRatio.php";

    /**
     * The message scripts end in UTF8 in their file names. This suffix is part of the literal name
     * and must be kept.
     */
    public static final String getMessagesScript = "GetMessagesUTF8.php";

    public static final String sendMessageScript = "SendMessageUTF8.php";

    public static final String getWorldWinRatioScript = "GetWorldWinRatio.php";

    public static final String getWorldMonthWinRatioScript = "GetWorldMonthWinRatio.php";

    public static final String getFriendsScript = "GetFriends.php";

    public static final String addFriendScript = "AddFriend.php";

    public static final String removeFriendScript = "RemoveFriend.php";

    public static final String searchUserScript = "SearchUser.php";

    /**
     * This duplicates getWorldRankingsScript, and both give "GetWorldRankings.php".
     */
    public static final String getWorldRankingsAltScript = "GetWorldRankings.php";

    public static final String getFriendRankingsScript = "GetFriendRankings.php";

    public static final String getCountryScoresScript = "GetCountryScores.php";

    public static final String getMyRankInWorldScript = "GetMyRankInWorld.php";

    public static final String getFriendWinRatioScript = "GetFriendWinRatio.php";

    public static final String getFriendMonthWinRatioScript = "GetFriendMonthWinRatio.php";

    public static final String getFriendMonthRankingsScript = "GetFriendMonthRankings.php";

    public static final String getPreviousOpponentsScript = "GetPreviousOpponents.php";

    public static final String updatePurchasesScript = "UpdatePurchases.php";

    public static final String getGameScript = "GetGame.php";

    public static final String getCountryWinRatioScript = "GetCountryWinRatio.php";

    public static final String getTopScoresWorldScript = "GetTopScoresWorld.php";

    public static final String getTopScoresFriendScript = "GetTopScoresFriend.php";

    public static final String setSecondaryEmailScript = "SetSecondaryEmail.php";

    public static final String removeAccountScript = "RemoveAccount.php";

    public static final String acceptEulaScript = "AcceptEULA.php";

    public static final String requestPasswordResetScript = "RequestPasswordReset.php";

    public static final String importFriendsScript = "ImportFriends.php";

    public static final String blockUserScript = "BlockUser.php";

    public static final String getBlockedUsersScript = "GetBlockedUsers.php";

    public static final String unblockUserScript = "UnblockUser.php";
    public static final String addFriendWithEmailScript = "AddFriendWithEmail.php";
    public static final String getMyAchievementsInternalScript = "GetMyAchievementsInternal.php";
    public static final String getUserAchievementsScript = "GetUserAchievements.php";
    public static final String saveAchievementScript = "SaveAchievement.php";
    public static final String getMyOpponentsScript = "GetMyOpponents.php";
    public static final String getUserStatisticsScript = "GetUserStatistics.php";
    public static final String getGamesAndStatisticsScript = "GetGamesAndStatistics.php";
    /**
     * The Android-prefixed scripts are file names like the others and need the same path prefix to
     * form a full path.
     */
    public static final String androidFrontEndServerIpScript = "AndroidFrontEndServerIP.php";
    public static final String androidRequiredAppVersionScript = "AndroidRequiredAppVersion.php";
    public static final String androidGetMessageCountScript = "AndroidGetMessageCountAndReqAppVersion.php";
    public static final String androidRecommendedAppsScript = "AndroidRecommendedApps.php";
    public static final String androidDisableNewGameIndicatorScript = "AndroidDisableNewGameIndicator.php";
    public static final String androidWbgAppsScript = "AndroidWBGApps.php";
    public static final String chatEnabledScript = "ChatEnabled.php";
    public static final String setChatEnabledScript = "SetChatEnabled.php";
    public static final String removeAccountPictureScript = "RemoveAccountPicture.php";
    /**
     * Host names are package-only, unlike the public path prefixes. They contain no scheme, port
     * or path, so those have to be added separately.
     */
    protected static final String feHost = "fe.gamehost.example";
    protected static final String utilsHost = "utils.gamehost.example";
    /**
     * The error tokens are uppercase words joined by underscores, so any string match against them
     * must use the exact case.
     */
    public static final String badConnectionError = "BAD_CONNECTION";
    public static final String serverBadConnectionError = "SERVER_BAD_CONNECTION";
    public static final String dbConnectionError = "DB_CON_ERROR";
    public static final String dbSelectError = "DB_SELECT_DB_ERROR";

    /**
     * 30 * 1000 is 30000 milliseconds, or 30 seconds. The connect and read limits are equal but
     * separate, so either can be changed alone.
     */
    public static final int connectTimeoutMillis = 30 * 1000;
    public static final int readTimeoutMillis = 30 * 1000;
}
