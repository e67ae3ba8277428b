// The game-server stand-in's chat scripts (see GameServer).
package gameserver;

class ChatScripts {

    static void register(GameServer server) {
        Store store = server.store();
        // The game's messages between the two, one "senderID|text" a line, oldest first; the ones
        // to the reader are marked read. "0" when refused.
        server.register("GetMessagesUTF8.php", r -> {
            Store.Game game = gameOfPair(store, r);
            if (game == null) {
                return "0";
            }
            String reader = r.email();
            String other = r.get("messageToID").toLowerCase();
            StringBuilder reply = new StringBuilder();
            for (Store.Message message : store.messages) {
                if (message.gameId == game.id && (message.from.equals(reader) && message.to.equals(other)
                        || message.from.equals(other) && message.to.equals(reader))) {
                    reply.append(message.from).append('|').append(message.text).append('\n');
                    if (message.to.equals(reader)) {
                        message.read = true;
                    }
                }
            }
            return reply.toString();
        });
        // "1" sent, "0" refused.
        server.register("SendMessageUTF8.php", r -> {
            Store.Game game = gameOfPair(store, r);
            if (game == null || r.get("message").isEmpty()) {
                return "0";
            }
            store.messages.add(new Store.Message(game.id, r.email(), r.get("messageToID").toLowerCase(), r.get("message")));
            return "1";
        });
    }

    // The game of the request's gameID when the logged-in sender (messageFromID) and messageToID
    // are its two players, else null. Account ids are their emails.
    private static Store.Game gameOfPair(Store store, GameServer.Request r) {
        Store.Account account = r.authenticated(store);
        Store.Game game;
        try {
            game = store.games.get(Integer.parseInt(r.get("gameID")));
        } catch (NumberFormatException e) {
            return null;
        }
        if (account == null || game == null || !account.email.equals(r.get("messageFromID").toLowerCase())) {
            return null;
        }
        String other = r.get("messageToID").toLowerCase();
        return game.black.equals(account.email) && game.white.equals(other)
                || game.white.equals(account.email) && game.black.equals(other) ? game : null;
    }
}
