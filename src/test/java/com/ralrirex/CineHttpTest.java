/*
 * Exercises CineHttp.open against two servers answering through one HANDLER: a JDK HttpServer on a
 * free loopback port for http, and the shared StandIn's https server, on which /echo, /moved and
 * /gone are registered. Since both run the same handler, any difference in results comes from the
 * connection CineHttp returns. Cases cover GET and POST round trips, refusal of other schemes,
 * error streams, redirect handling and the TLS session exposed by the HttpsURLConnection.
 */
package com.ralrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CineHttp.open over http (a server of the test's) and https (the stand-in). */
@RunWith(RobolectricTestRunner.class)
public class CineHttpTest {
    /**
     * Set once in startServers: plain is the http server and http is its base URL.
     */
    private static HttpServer plain;
    private static String http;

    /** /echo answers "METHOD X-Test body" with the request's Content-Type in X-Type; /moved redirects to /echo; anything else is 404 "gone". */
    private static final HttpHandler HANDLER = exchange -> {
        // Routing is by path alone; on the plain server the root context hands every path here, so
        // unknown ones get 404.
        String path = exchange.getRequestURI().getPath();
        if ("/moved".equals(path)) {
            exchange.getResponseHeaders().set("Location", "/echo");
            reply(exchange, 302, "");
        } else if ("/echo".equals(path)) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // String.valueOf turns a missing Content-Type into the text null instead of failing.
            exchange.getResponseHeaders().set("X-Type", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
            reply(exchange, 200, exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test") + " " + body);
        } else {
            reply(exchange, 404, "gone");
        }
    };

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // HttpServer takes -1 as no body; 0 would mean a chunked body of unknown length.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    @BeforeClass
    public static void startServers() throws Exception {
        StandIn.start();
        for (String path : new String[] {"/echo", "/moved", "/gone"}) StandIn.server.createContext(path, HANDLER);
        // Port 0 lets the system choose a free port, which is read back after start to build http.
        plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", HANDLER);
        plain.start();
        http = "http://127.0.0.1:" + plain.getAddress().getPort();
    }

    @AfterClass
    public static void stopServers() {
        // Removing the contexts leaves the shared StandIn as other classes expect it.
        for (String path : new String[] {"/echo", "/moved", "/gone"}) StandIn.server.removeContext(path);
        plain.stop(0);
    }

    private static String read(InputStream input) throws IOException {
        try (input) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void getAndPostOverHttpAndHttps() throws Exception {
        for (String base : new String[] {http, "https://localhost"}) {
            HttpURLConnection get = (HttpURLConnection) CineHttp.open(new URL(base + "/echo"));
            get.setRequestProperty("X-Test", "get");
            // A GET sends no body, so the echo ends in a space.
            assertEquals("GET get ", read(get.getInputStream()));

            HttpURLConnection post = (HttpURLConnection) CineHttp.open(new URL(base + "/echo"));
            post.setRequestMethod("POST");
            post.setRequestProperty("X-Test", "post");
            // Set in lowercase, it still reaches the handler as Content-Type, since header lookup
            // there ignores case.
            post.setRequestProperty("content-type", "text/plain; charset=utf-8");
            post.setDoOutput(true);
            post.getOutputStream().write("olá".getBytes(StandardCharsets.UTF_8));
            assertEquals(200, post.getResponseCode());
            assertEquals("POST post olá", read(post.getInputStream()));
            assertEquals("text/plain; charset=utf-8", post.getHeaderField("X-Type"));
        }
        // Schemes other than http and https are refused with IOException.
        assertThrows(IOException.class, () -> CineHttp.open(new URL("ftp://localhost/")));
    }

    @Test
    public void errorStreamAndRedirectsSwitchedOff() throws Exception {
        HttpURLConnection missing = (HttpURLConnection) CineHttp.open(new URL(http + "/gone"));
        assertEquals(404, missing.getResponseCode());
        // A 404 makes getInputStream throw FileNotFoundException; the body is read from
        // getErrorStream instead.
        assertThrows(FileNotFoundException.class, missing::getInputStream);
        assertEquals("gone", read(missing.getErrorStream()));

        HttpURLConnection followed = (HttpURLConnection) CineHttp.open(new URL(http + "/moved"));
        // This connection follows the 302 to /echo by default, so 200 is seen.
        assertEquals(200, followed.getResponseCode());
        HttpsURLConnection held = (HttpsURLConnection) CineHttp.open(new URL("https://localhost/moved"));
        // With following switched off, the raw 302 and its Location come through.
        held.setInstanceFollowRedirects(false);
        assertEquals(302, held.getResponseCode());
        assertEquals("/echo", held.getHeaderField("Location"));
    }

    @Test
    public void httpsGivesTheTlsSession() throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) CineHttp.open(new URL("https://localhost/echo"));
        connection.connect();
        // connect() alone completes the handshake; the cipher suite name must be a TLS_ one.
        assertTrue(connection.getCipherSuite().startsWith("TLS_"));
        assertEquals("CN=stand-in", connection.getPeerPrincipal().getName());
        assertEquals("CN=stand-in", ((X509Certificate) connection.getServerCertificates()[0]).getSubjectX500Principal().getName());
        // The StandIn presents its own certificate, and the client presents none.
        assertEquals(0, connection.getLocalCertificates().length);
        connection.disconnect();
    }
}
