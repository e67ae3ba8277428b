// The game-server stand-in's settings scripts: profile and push token, chat agreement, account
// removal, and the friend and block lists (see GameServer).
package gameserver;

import java.util.Set;

class SettingsScripts {

    // The profile fields as UpdateUser's p1..p4 carry them.
    static final String[] PROFILE_FIELDS = { "birthYear", "postalCode", "city", "gender" };

    static void register(GameServer server) {
        Store store = server.store();
        // "1" stored, "0" not logged in. A deviceToken of "0" turns push off.
        server.register("UpdateUser.php", r -> {
            Store.Account account = r.authenticated(store);
            if (account == null) {
                return "0";
            }
            for (int i = 0; i < PROFILE_FIELDS.length; i++) {
                if (r.get("p" + (i + 1)).length() > 0) {
                    account.profile.put(PROFILE_FIELDS[i], r.get("p" + (i + 1)));
                }
            }
            if (r.get("deviceToken").length() > 0) {
                account.deviceToken = r.get("deviceToken");
            }
            return "1";
        });
        // Sent with the email alone: "1" stored, "0" no such account.
        server.register("SetChatEnabled.php", r -> {
            Store.Account account = store.account(r.email());
            if (account == null) {
                return "0";
            }
            account.chatEnabled = r.get("enabled").equals("1");
            return "1";
        });
        server.register("RemoveAccount.php", r -> removeAccount(store, r.authenticated(store)));
        server.register("GetFriends.php", r -> list(store, r.email(), true));
        server.register("GetBlockedUsers.php", r -> list(store, r.email(), false));
        server.register("RemoveFriend.php", r -> remove(r.authenticated(store), true, r.get("friendID")));
        server.register("UnblockUser.php", r -> remove(r.authenticated(store), false, r.get("blockedUserID")));
    }

    // "1" removed with its games, messages and its place in the others' lists; "0" not logged in.
    private static String removeAccount(Store store, Store.Account account) {
        if (account == null) {
            return "0";
        }
        store.accounts.remove(account.email);
        for (Store.Account other : store.accounts.values()) {
            other.friends.remove(account.email);
            other.blockedUsers.remove(account.email);
        }
        store.games.values().removeIf(game -> game.black.equals(account.email) || game.white.equals(account.email));
        store.messages.removeIf(message -> message.from.equals(account.email) || message.to.equals(account.email));
        return "1";
    }

    // "email|nickname" a line for each friend (or blocked player) that still has an account.
    private static String list(Store store, String email, boolean friends) {
        Store.Account account = store.account(email);
        if (account == null) {
            return "";
        }
        StringBuilder reply = new StringBuilder();
        for (String id : friends ? account.friends : account.blockedUsers) {
            Store.Account other = store.account(id);
            if (other != null) {
                reply.append(other.email).append('|').append(other.nickname).append('\n');
            }
        }
        return reply.toString();
    }

    // "1" removed, "2" not on the list, "0" not logged in.
    private static String remove(Store.Account account, boolean friends, String id) {
        if (account == null) {
            return "0";
        }
        Set<String> list = friends ? account.friends : account.blockedUsers;
        return list.remove(id.toLowerCase()) ? "1" : "2";
    }
}
