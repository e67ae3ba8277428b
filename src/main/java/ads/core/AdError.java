/*
 * A closed set of ad failure causes, each constant bound at declaration to one readable message.
 */
package ads.core;

/**
 * Failure causes passed to onAdFailed. Each carries a fixed readable message that getMessage
 * returns.
 */
public enum AdError {
    NO_NETWORK("No internet connection"),
    NO_AD("No ad is available"),
    TIMEOUT("Ad timeout"),
    AD_EXPIRED("Ad has expired"),
    SERVER_ERROR("Server error"),
    FETCH_LIMIT_EXCEEDED("Fetch limit exceeded"),
    INVALID_APPLICATION_IDENTIFIER("Invalid GUID"),
    UNEXPECTED_ERROR("Unexpected error");

    final String message;

    private AdError(String message) {
        this.message = message;
    }

    /**
     * Returns the text given in the constant's declaration, so TIMEOUT.getMessage() yields "Ad
     * timeout".
     */
    public String getMessage() {
        return this.message;
    }
}
