package com.daldezo.turf;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain JSON POST helper with no instance state.
 */
public abstract class JsonHttpPoster {
    /**
     * Posts a JSON string to the given URL and returns the response body.
     * @param did the device id, sent in the X-android-device-id header.
     * @throws IOException if the request fails or the response code is not 200.
     */
    public static byte[] post(String url, String json, String did) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty ("X-android-device-id", did);
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.setDoOutput(true);

        // The body is written and the stream closed before getResponseCode, which completes the
        // request.
        try( OutputStream os = conn.getOutputStream()) {
            // Encoded as UTF-8 to match the declared charset.
            final byte[] input = json.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
        }

        final int responseCode = conn.getResponseCode();
        // Only 200 is accepted. Other success codes such as 201 or 204 still throw.
        if (responseCode != HttpURLConnection.HTTP_OK)
            throw new IOException("Invalid response from server: " + responseCode);

        try (InputStream input = conn.getInputStream()) {
            return IOUtils.toByteArray(input);
        }
    }
}
