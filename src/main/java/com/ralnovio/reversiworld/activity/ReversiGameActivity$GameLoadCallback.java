package com.ralnovio.reversiworld.activity;

import com.ralnovio.reversiworld.api.ResponseCallback;
import com.ralnovio.reversiworld.api.ServerError;

class ReversiGameActivity$GameLoadCallback implements ResponseCallback {
        final ReversiGameActivity activity;
        final boolean refresh;

        ReversiGameActivity$GameLoadCallback(final ReversiGameActivity activity, final boolean refresh) {
            this.activity = activity;
            this.refresh = refresh;
        }

        @Override
        public void onResponse(ServerError serverError) {
        }

        /**
         * The server's game text arrives through onError. Parsing is posted to the activity's
         * handler, and if posting fails, even with OutOfMemoryError, the activity closes.
         */
        @Override
        public void onError(final String response) {
            try {
                activity.handler.post(new ReversiGameActivity$GameLoadCallback$GameLoadRunnable(this, response));
            } catch (final OutOfMemoryError e) {
                activity.finish();
            } catch (final Exception e) {
                activity.finish();
            }
        }
    }
