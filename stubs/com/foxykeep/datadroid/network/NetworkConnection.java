/*
 * Stand-in for DataDroid 1.x (not served by any registry): a small replacement written from this
 * app's callers. It makes a real HTTP GET and hands back the body.
 */
package com.foxykeep.datadroid.network;

import android.content.Context;
import android.os.Build;

import com.foxykeep.datadroid.exception.RestClientException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NetworkConnection {

    private static String sUserAgent;

    private NetworkConnection() {
    }

    /** Sets the User-Agent of later requests from the app's package name and the OS version. */
    public static void generateDefaultUserAgent(Context context) {
        sUserAgent = context.getPackageName() + " (Linux; Android " + Build.VERSION.RELEASE + ")";
    }

    /**
     * Fetches url and returns its body read as UTF-8. Only GET (method 0) is used by the app.
     * An answer other than 2xx throws RestClientException; no connection throws IOException.
     */
    public static NetworkConnectionResult retrieveResponseFromService(String url, int method)
            throws IOException, RestClientException {
        // The method argument is ignored and a GET is always sent, whereas DataDroid's
        // NetworkConnection sends the HTTP method the argument selects.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (sUserAgent != null) {
                connection.setRequestProperty("User-Agent", sUserAgent);
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new RestClientException("Invalid response from server: " + status);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1;) {
                    body.write(buffer, 0, n);
                }
            }
            NetworkConnectionResult result = new NetworkConnectionResult();
            result.wsResponse = body.toString("UTF-8");
            return result;
        } finally {
            connection.disconnect();
        }
    }

    public static final class NetworkConnectionResult {
        public String wsResponse;
    }
}
