/*
 * Contract receiving either a server error or the raw reply string.
 */
package com.ralnovio.reversiworld.api;

public interface ResponseCallback {
    public void onError(ServerError serverError);
    public void onResponse(String reply);
}
