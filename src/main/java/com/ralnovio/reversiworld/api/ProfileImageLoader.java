/*
 * Keeps one shared instance whose server address, set by setServerAddress, chooses the host for
 * every picture fetch. Until that address is set, fetches fall back to the configured or default
 * front-end host. fetchImage posts synchronously through ServerRequest.post on the calling thread
 * and decodes the reply bytes into a Bitmap.
 */
package com.ralnovio.reversiworld.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralnovio.reversiworld.AppConstants;

import java.io.IOException;

/**
 * Fetches account pictures from the server. The fetches block, so callers run them off the main
 * thread; each returns null when there is no picture or the request fails.
 */
public class ProfileImageLoader {

    /**
     * Created lazily by getInstance, which is synchronized so two threads cannot create two
     * instances.
     */
    private static ProfileImageLoader instance;

    /**
     * Read on every fetch. Null or empty selects the fallback host in ServerRequest.frontEndUrl.
     */
    private String serverAddress;

    public static synchronized ProfileImageLoader getInstance() {
        if (instance == null) {
            instance = new ProfileImageLoader();
        }
        return instance;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    // With encryption the email travels encoded, with the pad lengths beside it.
    public Bitmap fetchImage(String email, boolean encryptionEnabled) {
        // allowHttp is false, so the scheme is https unless the server setting names another one.
        String url = ServerRequest.frontEndUrl(serverAddress, ServerConstants.imgPathPrefix
                + ServerConstants.getAccountPictureScript, false);
        try {
            byte[] image;
            if (encryptionEnabled) {
                PayloadCodec codec = new PayloadCodec();
                image = ServerRequest.post(url, ServerConstants.emailParam, codec.encodeString(email),
                        ServerConstants.param1, codec.combinedPads());
            } else {
                image = ServerRequest.post(url, ServerConstants.emailParam, email);
            }
            // An empty reply means no picture. Bytes that BitmapFactory cannot decode also yield
            // null.
            return image.length == 0 ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
        } catch (IOException e) {
            if (AppConstants.LOGGING_ENABLED) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public Bitmap fetchProfileImage(String email, boolean encryptionEnabled) {
        return fetchImage(email, encryptionEnabled);
    }
}
