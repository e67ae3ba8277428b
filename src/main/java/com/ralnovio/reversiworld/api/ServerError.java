/*
 * Carries the error code that ServerRequest.send hands to ResponseCallback.onError.
 */
package com.ralnovio.reversiworld.api;

/**
 * A request that got no usable reply: the message is one of ServerConstants' error codes.
 */
public class ServerError extends Exception {

    public ServerError(String message) {
        super(message);
    }
}
