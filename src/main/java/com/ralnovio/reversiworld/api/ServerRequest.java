/*
 * Works out each request's URL from a system property, a stored front-end address and
 * ServerConstants defaults. It encodes the fields as a form body and posts it with a Basic
 * authorization header. send queues the post on one background thread, maps the outcome to a reply
 * or an error code, then posts the callback to the main thread. post can also be called directly
 * on a worker thread, as ProfileImageLoader does.
 */
package com.ralnovio.reversiworld.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.ralnovio.reversiworld.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends one form-encoded POST to a server script and hands the reply to a ResponseCallback on
 * the main thread: the reply text through onResponse, a failure through onError.
 */
class ServerRequest {

    private static final String TAG = "ServerRequest";

    // The first host asked, "scheme://host[:port]"; a run or test points it at its own server.
    static final String SERVER_SETTING = "reversiworld.server";

    // One request at a time, in the order they are sent.
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts callbacks to the main looper, so callback code runs on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static String settingScheme() {
        String setting = System.getProperty(SERVER_SETTING);
        return setting == null ? "https" : setting.substring(0, setting.indexOf("://"));
    }

    private static String settingHost() {
        String setting = System.getProperty(SERVER_SETTING);
        return setting == null ? null : setting.substring(setting.indexOf("://") + 3);
    }

    private static String url(String scheme, String host, String path) {
        // Only a host with no colon gets its scheme's default port: "localhost" under http becomes
        // "localhost:" plus httpPort, while "localhost:8080" is kept as it is.
        if (host.indexOf(':') < 0) {
            host = host + ":" + ("http".equals(scheme) ? ServerConstants.httpPort : ServerConstants.httpsPort);
        }
        return scheme + "://" + host + path;
    }

    // The utils host, asked for the front-end address.
    static String utilsUrl(String path) {
        String host = settingHost();
        // When set, the property replaces the utils host as well as the front-end host, so one
        // setting points every request at one server.
        return url(settingScheme(), host == null ? ServerConstants.utilsHost : host, path);
    }

    // The front-end address that requestServerAddress stored, else the first host.
    static String frontEndUrl(Context context, String path, boolean allowHttp) {
        // A missing preference gives null, which the next method treats like an empty string.
        String host = PreferenceManager.getDefaultSharedPreferences(context).getString("fe_server_ip", null);
        return frontEndUrl(host, path, allowHttp);
    }

    static String frontEndUrl(String host, String path, boolean allowHttp) {
        if (host == null || host.length() == 0) {
            // Order of choice: the stored address, then the property's host, then feHost.
            host = settingHost() == null ? ServerConstants.feHost : settingHost();
        }
        // allowHttp forces http even when the property names https. Otherwise the scheme is the
        // property's, or https.
        return url(allowHttp ? "http" : settingScheme(), host, path);
    }

    static String encodeForm(String... keyValues) {
        StringBuilder body = new StringBuilder();
        // Walks the array in pairs. The i + 1 < length test drops a trailing key with no value,
        // and an empty array gives an empty body. For example, ("email", "a b", "p", null) gives
        // "email=a+b&p=".
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (body.length() > 0) {
                body.append('&');
            }
            // A null value is sent as empty, not as the text "null".
            String value = keyValues[i + 1] == null ? "" : keyValues[i + 1];
            body.append(URLEncoder.encode(keyValues[i], StandardCharsets.UTF_8))
                    .append('=')
                    .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        }
        return body.toString();
    }

    // Blocking: the raw reply bytes of a 2xx reply, else an IOException.
    static byte[] post(String url, String... keyValues) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(ServerConstants.connectTimeoutMillis);
            connection.setReadTimeout(ServerConstants.readTimeoutMillis);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The credentials come from ServerConstants alone, not from the user's login, so every
            // request carries the same header.
            String credentials = String.format(ServerConstants.credentialFormat, ServerConstants.appIdPrimary,
                    ServerConstants.signingSecret);
            connection.setRequestProperty(ServerConstants.authorizationHeader, ServerConstants.basicAuthPrefix
                    + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(encodeForm(keyValues).getBytes(StandardCharsets.UTF_8));
            }
            // Any status outside 200..299 becomes an IOException carrying
            // serverBadConnectionError, which send maps back to that code.
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException(ServerConstants.serverBadConnectionError);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toByteArray();
            }
        } finally {
            // Runs on every path, including the thrown status error.
            connection.disconnect();
        }
    }

    // Sends in the background; the callback, if any, runs on the main thread.
    static void send(final String url, final ResponseCallback callback, final String... keyValues) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String reply = null;
                String error = null;
                try {
                    // The reply is trimmed, so a trailing newline does not spoil the comparisons
                    // below or in callers: "1\n" arrives as "1".
                    reply = new String(post(url, keyValues), StandardCharsets.UTF_8).trim();
                    // These two database error texts arrive with a 2xx status but are still
                    // reported through onError.
                    if (reply.equals(ServerConstants.dbConnectionError) || reply.equals(ServerConstants.dbSelectError)) {
                        error = reply;
                    }
                } catch (IOException e) {
                    // Only the status error carries that exact message. Timeouts, unknown hosts
                    // and other I/O failures become badConnectionError.
                    error = ServerConstants.serverBadConnectionError.equals(e.getMessage())
                            ? ServerConstants.serverBadConnectionError : ServerConstants.badConnectionError;
                }
                if (AppConstants.LOGGING_ENABLED) {
                    Log.d(TAG, url + " -> " + (error == null ? reply : error));
                }
                // Logging happens before this check, so requests sent with a null callback are
                // still logged.
                if (callback == null) {
                    return;
                }
                // Copied into final locals so the inner Runnable can read them.
                final String finalReply = reply;
                final String finalError = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Exactly one of onError and onResponse runs for each request.
                        if (finalError != null) {
                            callback.onError(new ServerError(finalError));
                        } else {
                            callback.onResponse(finalReply);
                        }
                    }
                });
            }
        });
    }
}
