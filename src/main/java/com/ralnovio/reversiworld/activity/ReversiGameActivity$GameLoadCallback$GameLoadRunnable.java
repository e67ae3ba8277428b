package com.ralnovio.reversiworld.activity;

import com.ralnovio.reversiworld.view.GameParser;

class ReversiGameActivity$GameLoadCallback$GameLoadRunnable implements Runnable {
        final ReversiGameActivity$GameLoadCallback callback;
        final String response;

        ReversiGameActivity$GameLoadCallback$GameLoadRunnable(final ReversiGameActivity$GameLoadCallback callback, final String response) {
            this.callback = callback;
            this.response = response;
        }

        /**
         * Runs on the activity handler's thread. If parsing throws or yields no game, the activity
         * closes instead of refreshing without a game.
         */
        @Override
        public void run() {
            if (callback.activity.isFinishing()) {
                return;
            }
            try {
                callback.activity.game = GameParser.parse(response);
            } catch (final Exception ex) {
                callback.activity.finish();
                return;
            }

            if (callback.activity.game == null) {
                callback.activity.finish();
                return;
            }

            callback.activity.refreshGame(callback.refresh);
        }
    }
