// The game-server stand-in's purchase script (see GameServer): the app reports the upgrades the
// store says it owns, and GameConfiguration reports them back as the android_* flags.
package gameserver;

class PurchaseScripts {

    static void register(GameServer server) {
        Store store = server.store();
        // p1 = "removedelay_pairstats_hundredgames_premium", each 0 or 1. "1" stored, "0" not.
        server.register("UpdatePurchases.php", r -> {
            Store.Account account = r.authenticated(store);
            String[] flags = r.get("p1").split("_");
            if (account == null || flags.length != account.purchases.length) {
                return "0";
            }
            for (int i = 0; i < flags.length; i++) {
                account.purchases[i] = flags[i].equals("1");
            }
            return "1";
        });
    }
}
