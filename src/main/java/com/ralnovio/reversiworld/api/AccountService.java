/*
 * Builds the account, friend, block, configuration and message requests and hands each to
 * ServerRequest.send, which posts it on a background thread and returns the reply to the given
 * callback on the main thread. Most methods go through sendAccountRequest, which targets a script
 * under binPathPrefix on the front-end host and never allows plain http. The game list uses
 * rwPathPrefix, the server-address lookup asks the utils host, and the version, game-list and
 * message polls let the caller choose http. Parameters travel as alternating name and value
 * strings, so each name constant must be followed by its value. Several public methods only
 * forward to another one.
 */
package com.ralnovio.reversiworld.api;

import android.app.Activity;
import android.content.Context;

import static com.ralnovio.reversiworld.api.ServerConstants.*;

/**
 * The account, configuration and message requests. Polls and reads send the email alone; writes
 * send the email and password too.
 */
public class AccountService {

    /**
     * Sent as the device type with the device-detail login and with guest registration.
     */
    private static final String deviceType = "android";

    /**
     * keyValues alternate name, value, name, value. ServerRequest.encodeForm drops a trailing name
     * that has no value and sends a null value as empty. Passing false for allowHttp keeps the
     * setting's scheme, which is https when none is set.
     */
    private static void sendAccountRequest(Context context, String script, ResponseCallback callback, String... keyValues) {
        ServerRequest.send(ServerRequest.frontEndUrl(context, binPathPrefix + script, false), callback, keyValues);
    }

    /**
     * Goes to the utils host rather than the front end and sends no form fields.
     */
    public static void requestServerAddress(Activity activity, ResponseCallback callback) {
        ServerRequest.send(ServerRequest.utilsUrl(binPathPrefix + androidFrontEndServerIpScript), callback);
    }

    /**
     * allowHttp switches the request to http and, when the host carries no port, to the http port.
     * No form fields are sent.
     */
    public static void requestLatestVersion(Activity activity, boolean allowHttp, ResponseCallback callback) {
        ServerRequest.send(ServerRequest.frontEndUrl(activity, binPathPrefix + androidRequiredAppVersionScript, allowHttp), callback);
    }

    public static void requestUserConfig(Activity activity, String email, ResponseCallback callback) {
        sendAccountRequest(activity, gameConfigurationScript, callback, emailParam, email);
    }

    /**
     * Same request and reply as requestUserConfig; both this and checkSession only forward to it.
     */
    public static void fetchConfiguration(Activity activity, String email, ResponseCallback callback) {
        requestUserConfig(activity, email, callback);
    }

    public static void checkSession(Activity activity, String email, ResponseCallback callback) {
        requestUserConfig(activity, email, callback);
    }

    public static void login(Activity activity, String email, String password, ResponseCallback callback) {
        sendAccountRequest(activity, loginWithEmailScript, callback, emailParam, email, passwordParam, password);
    }

    public static void verifyAccount(Activity activity, String email, String password, ResponseCallback callback) {
        // Sends exactly the email login of the four-argument login, with the reply going to the
        // callback.
        login(activity, email, password, callback);
    }

    // Logs in again with the device's details, which the server stores; nothing is read back.
    public static void login(Activity activity, String email, String password, String locale, String appVersion,
                             String deviceName, String osVersion) {
        // The locale travels under countryCodeParam, and deviceType is always "android". With a
        // null callback, send logs the reply and stops there.
        sendAccountRequest(activity, loginWithEmailScript, null, emailParam, email, passwordParam, password,
                countryCodeParam, locale, appVersionParam, appVersion, deviceNameParam, deviceName,
                osVersionParam, osVersion, deviceTypeParam, deviceType);
    }

    public static void registerAccount(Activity activity, String email, String password, ResponseCallback callback) {
        sendAccountRequest(activity, regUserScript, callback, emailParam, email, passwordParam, password);
    }

    /**
     * Logs in by nickname rather than email, using loginWithNicknameScript.
     */
    public static void loginAccount(Activity activity, String nickname, String password, ResponseCallback callback) {
        sendAccountRequest(activity, loginWithNicknameScript, callback, nicknameParam, nickname, passwordParam, password);
    }

    public static void registerGuestAccount(Activity activity, String password, String locale, String registrationId,
                                            String appVersion, String osVersion, String deviceName, ResponseCallback callback) {
        // No email is sent. The push registrationId travels under deviceTokenParam, together with
        // the device details and deviceType.
        sendAccountRequest(activity, regGuestUserScript, callback, passwordParam, password, countryCodeParam, locale,
                deviceTokenParam, registrationId, appVersionParam, appVersion, osVersionParam, osVersion,
                deviceNameParam, deviceName, deviceTypeParam, deviceType);
    }

    public static void requestPasswordReset(Activity activity, String email, ResponseCallback callback) {
        sendAccountRequest(activity, requestPasswordResetScript, callback, emailParam, email);
    }

    public static void resetPassword(Activity activity, String email, String code, String newPassword,
                                     ResponseCallback callback) {
        // The code travels under codeParam and the new password under newPasswordParam; no current
        // password is sent.
        sendAccountRequest(activity, passwordResetScript, callback, emailParam, email, codeParam, code,
                newPasswordParam, newPassword);
    }

    public static void removeAccount(Activity activity, String email, String password, ResponseCallback callback) {
        sendAccountRequest(activity, removeAccountScript, callback, emailParam, email, passwordParam, password);
    }

    public static void restoreUpgrades(Activity activity, String email, String password, int removeDelay, int pairStats,
                                       int hundredGames, int premium, ResponseCallback callback) {
        // The four purchase values are packed into one param1 value by PayloadCodec.formatQuad, in
        // the order removeDelay, pairStats, hundredGames, premium, so swapping arguments changes
        // the value sent.
        sendAccountRequest(activity, updatePurchasesScript, callback, emailParam, email, passwordParam, password,
                param1, new PayloadCodec().formatQuad(removeDelay, pairStats, hundredGames, premium));
    }

    public static void updateChatAgreement(Context context, String email, String answer, ResponseCallback callback) {
        // The answer string is sent unchanged under enabledParam.
        sendAccountRequest(context, setChatEnabledScript, callback, emailParam, email, enabledParam, answer);
    }

    public static void updateRegistrationId(Context context, String email, String password, String registrationId,
                                            ResponseCallback callback) {
        // GcmRegistrationHelper calls this with a plain Context and either the new id or "0",
        // which travels under deviceTokenParam.
        sendAccountRequest(context, updateUserScript, callback, emailParam, email, passwordParam, password,
                deviceTokenParam, registrationId);
    }

    public static void fetchGameList(Activity activity, String email, boolean firstLoad, boolean allowHttp,
                                     ResponseCallback callback) {
        // Unlike the other account requests, this script lives under rwPathPrefix. firstLoad is
        // sent under includeRandomParam as valueOne or valueZero.
        ServerRequest.send(ServerRequest.frontEndUrl(activity, rwPathPrefix + getGamesAndStatisticsScript, allowHttp),
                callback, emailParam, email, includeRandomParam, firstLoad ? valueOne : valueZero);
    }

    public static void fetchMessages(Activity activity, String email, boolean allowHttp, ResponseCallback callback) {
        // Sends only the email; allowHttp works as in requestLatestVersion.
        ServerRequest.send(ServerRequest.frontEndUrl(activity, binPathPrefix + androidGetMessageCountScript, allowHttp),
                callback, emailParam, email);
    }

    public static void fetchUpdates(Activity activity, String email, boolean allowHttp, ResponseCallback callback) {
        // Same request as fetchMessages.
        fetchMessages(activity, email, allowHttp, callback);
    }

    public static void addFriend(Activity activity, String email, String password, String friendEmail) {
        // Forwards to addFriendWithEmail with a null callback, so the reply is only logged. The
        // five-argument overload instead names the friend by id and uses another script.
        addFriendWithEmail(activity, email, password, friendEmail, null);
    }

    public static void addFriend(Activity activity, String email, String password, String friendId, ResponseCallback callback) {
        // Names the friend by id under friendIdParam, unlike the four-argument overload, which
        // sends an email.
        sendAccountRequest(activity, addFriendScript, callback, emailParam, email, passwordParam, password,
                friendIdParam, friendId);
    }

    public static void blockUser(Activity activity, String email, String password, String blockEmail, ResponseCallback callback) {
        // The user to block is given by email here, while unblockUser takes the blocked user's id.
        sendAccountRequest(activity, blockUserScript, callback, emailParam, email, passwordParam, password,
                blockEmailParam, blockEmail);
    }

    public static void addFriendWithEmail(Activity activity, String email, String password, String friendEmail,
                                          ResponseCallback callback) {
        sendAccountRequest(activity, addFriendWithEmailScript, callback, emailParam, email, passwordParam, password,
                friendEmailParam, friendEmail);
    }

    public static void getFriends(Activity activity, String email, ResponseCallback callback) {
        sendAccountRequest(activity, getFriendsScript, callback, emailParam, email);
    }

    public static void removeFriend(Activity activity, String email, String password, String friendId,
                                    ResponseCallback callback) {
        // Uses the same friendIdParam as the id-based addFriend.
        sendAccountRequest(activity, removeFriendScript, callback, emailParam, email, passwordParam, password,
                friendIdParam, friendId);
    }

    public static void getBlockedUsers(Activity activity, String email, ResponseCallback callback) {
        sendAccountRequest(activity, getBlockedUsersScript, callback, emailParam, email);
    }

    public static void unblockUser(Activity activity, String email, String password, String blockedUserId,
                                   ResponseCallback callback) {
        sendAccountRequest(activity, unblockUserScript, callback, emailParam, email, passwordParam, password,
                blockedUserIdParam, blockedUserId);
    }
}
