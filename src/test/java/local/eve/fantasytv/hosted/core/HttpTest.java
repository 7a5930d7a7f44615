package local.eve.fantasytv.hosted.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpTest {

    private HttpServer server;
    /** What the server answers: status, Retry-After (or null) and body bytes. */
    private int status;
    private String retryAfter;
    private byte[] body;
    /** What the server was sent: method, Authorization, Content-Type and body. */
    private String sent;

    @Before public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            sent = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization")
                    + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (retryAfter != null) exchange.getResponseHeaders().set("Retry-After", retryAfter);
            if (status == 302) exchange.getResponseHeaders().set("Location", "/elsewhere");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After public void stop() {
        server.stop(0);
    }

    private Http.Response exchange(String bearer, String json) throws IOException {
        return Http.exchange((HttpURLConnection) new URL("http://127.0.0.1:"
                + server.getAddress().getPort() + "/api/device/live/").openConnection(), bearer, json);
    }

    @Test public void postsJsonWithTheBearerAndReadsTheAnswer() throws IOException {
        status = 201;
        retryAfter = "30";
        body = "{\"ok\": \"\u00e9\"}".getBytes(StandardCharsets.UTF_8);
        Http.Response answer = exchange("s3cret", "{\"device_name\": \"TV\"}");
        assertEquals("POST Bearer s3cret application/json {\"device_name\": \"TV\"}", sent);
        assertEquals(201, answer.status);
        assertEquals(30L, answer.retryAfter);
        assertEquals("{\"ok\": \"\u00e9\"}", answer.body);
        exchange("", null);
        assertEquals("GET null null ", sent);
    }

    @Test public void readsErrorsAndRedirectsAsTheyCome() throws IOException {
        status = 429;
        retryAfter = "Wed, 21 Oct 2026 07:28:00 GMT";
        body = "{\"error\": \"busy\"}".getBytes(StandardCharsets.UTF_8);
        Http.Response answer = exchange(null, null);
        assertEquals(429, answer.status);
        assertEquals(0L, answer.retryAfter);
        assertEquals("{\"error\": \"busy\"}", answer.body);
        status = 302;
        assertEquals(302, exchange("s3cret", null).status);
    }

    @Test public void refusesOversizedOrUndecodableBodiesAndOtherPaths() throws IOException {
        status = 200;
        body = new byte[Http.MAX_BODY];
        Arrays.fill(body, (byte) 'a');
        assertEquals(Http.MAX_BODY, exchange(null, null).body.length());
        body = new byte[Http.MAX_BODY + 1];
        assertThrows(IOException.class, () -> exchange(null, null));
        body = new byte[] {'{', (byte) 0xff, '}'};
        assertThrows(IOException.class, () -> exchange(null, null));
        assertThrows(IOException.class, () -> Http.request("/admin/", null, null));
    }
}
