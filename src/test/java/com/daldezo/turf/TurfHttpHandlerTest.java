/*
 * Starts a JDK HttpServer on a free loopback port before each test and stops it after. Its /api
 * handler records the request body, the device-id header and the content type. It answers with the
 * body prefixed by "echo:" under a status the test chooses. post stores a known ANDROID_ID in
 * secure settings, then sends JSON through TurfHttpHandler.byteArrayFromUrlWithPost, so the tests
 * can compare both what was sent and what came back.
 */
package com.daldezo.turf;

import static org.junit.Assert.*;

import android.content.Context;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The engine's HTTP channel: a JSON POST with the device id, answered by a local server. */
@RunWith(RobolectricTestRunner.class)
public class TurfHttpHandlerTest {
    private HttpServer server;
    /**
     * Read when each exchange is answered, so a test sets it before calling post.
     */
    private int status = 200;
    private String gotBody, gotDid, gotType;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; post reads the actual one back from
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                in.transferTo(buf);
                gotBody = buf.toString("UTF-8");
            }
            gotDid = exchange.getRequestHeaders().getFirst("X-android-device-id");
            gotType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] answer = ("echo:" + gotBody).getBytes(StandardCharsets.UTF_8);
            // The exact length gives a fixed-length body; the stream is closed with the exchange.
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private byte[] post(String json) {
        Context context = RuntimeEnvironment.getApplication();
        // Set on every post so the X-android-device-id header has a known value to compare.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1234");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
        return new TurfHttpHandler(context).byteArrayFromUrlWithPost(url, json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void postsJsonWithTheDeviceIdAndReturnsTheBody() {
        byte[] answer = post("{\"a\":1}");
        assertEquals("echo:{\"a\":1}", new String(answer, StandardCharsets.UTF_8));
        assertEquals("{\"a\":1}", gotBody);
        assertEquals("dev-1234", gotDid);
        assertTrue(gotType.startsWith("application/json"));
    }

    @Test
    public void answerOtherThan200GivesAnEmptyArray() {
        status = 201;
        // The server still receives the body under 201; only the returned bytes are empty.
        assertArrayEquals(new byte[0], post("{}"));
        assertEquals("{}", gotBody);
    }
}
