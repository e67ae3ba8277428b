// The game-server stand-in's friend and block scripts (see GameServer).
package gameserver;

class SocialScripts {

    static void register(GameServer server) {
        Store store = server.store();
        server.register("AddFriendWithEmail.php", r -> addFriend(store, r.authenticated(store), r.get("friendEmail")));
        // Account ids are their emails.
        server.register("AddFriend.php", r -> addFriend(store, r.authenticated(store), r.get("friendID")));
        server.register("BlockUser.php", r -> {
            Store.Account account = r.authenticated(store);
            Store.Account other = store.account(r.get("blockEmail"));
            if (account == null) {
                return "0";
            }
            if (other == null || other == account) {
                return "3";
            }
            for (Store.Game game : store.games.values()) {
                if (game.status == Store.Game.RUNNING && (game.black.equals(account.email) && game.white.equals(other.email)
                        || game.white.equals(account.email) && game.black.equals(other.email))) {
                    return "4";
                }
            }
            // "1" newly blocked, "2" blocked already.
            return account.blockedUsers.add(other.email) ? "1" : "2";
        });
    }

    // "1" added, "2" a friend already, "3" no such player, "0" not logged in.
    private static String addFriend(Store store, Store.Account account, String friend) {
        Store.Account other = store.account(friend);
        if (account == null) {
            return "0";
        }
        if (other == null || other == account) {
            return "3";
        }
        return account.friends.add(other.email) ? "1" : "2";
    }
}
