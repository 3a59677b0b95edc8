/*
 * Tests HttpClient4Adapter against an in-process HTTP server on a free local port. The server
 * records each request and answers 401 with a Basic challenge when neither auth header is present.
 * The cases check whether credentials go out preemptively, only after a challenge for an allowed
 * scheme, or to a proxy, and which status and answer document the adapter produces. Each test gets
 * a new server and request log, and adapter() points the adapter at that server with a user and
 * password.
 */
package de.lanritro.integration.adapter.http4;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HttpClient4AdapterTest {

    /**
     * The Authorization value that Basic authentication yields for the user and password set in
     * adapter().
     */
    private static final String BASIC_USER = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));

    private HttpServer server;
    private final List<String> requests = new ArrayList<>();
    /**
     * Shared by every adapter in one test, so it holds the status of the latest call.
     */
    private final Status status = new Status();

    /**
     * Records "method uri authorization proxy-authorization body" and asks for Basic credentials
     * when neither header is sent.
     */
    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which adapter() reads back through
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String proxyAuthorization = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
            // A missing header is recorded as the text null, which the expected strings rely on.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + authorization + " " + proxyAuthorization
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
            if (authorization == null && proxyAuthorization == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
                // A length of -1 sends no response body, so the challenge carries headers only.
                exchange.sendResponseHeaders(401, -1);
            } else {
                exchange.sendResponseHeaders(201, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void preemptiveBasicAuthSendsCredentialsUpFront() {
        HttpClient4Adapter adapter = adapter();
        adapter.getConfigurationBean().setPath("idx/_search");
        adapter.getConfigurationBean().setQuery("q=a%20b");
        // Preemptive mode sends the Basic header with the first request, so the server records one
        // POST and never answers 401.
        adapter.getConfigurationBean().setUsePreemptiveBasicAuth(true);

        X4Document answer = adapter.doPost(X4DocumentFactory.createX4Document("{\"x\":1}", "UTF-8", "application/json"));

        // The path gains a leading slash, and the already encoded query arrives unchanged.
        assertEquals(List.of("POST /idx/_search?q=a%20b " + BASIC_USER + " null {\"x\":1}"), requests);
        assertEquals(201, status.getStatus());
        // The answer's mime type and encoding come from the response's Content-Type header, split
        // into type and charset.
        assertEquals("{\"ok\":true} application/json UTF-8", answer.getAsString() + " " + answer.getMimeType() + " " + answer.getEncoding());
    }

    @Test
    void credentialsGoOnlyToAllowedSchemes() {
        HttpClient4Adapter digestOnly = adapter();
        // Only Digest is allowed while the server offers Basic, so the challenge goes unanswered
        // and 401 is the final status.
        digestOnly.getConfigurationBean().setAllowDigest(true);
        digestOnly.doGet(null);
        assertEquals(401, status.getStatus());

        HttpClient4Adapter basic = adapter();
        // With Basic allowed, the adapter answers the 401 and its retry gets 201; the last
        // recorded request carries the header and an empty body.
        basic.getConfigurationBean().setAllowBasic(true);
        basic.doGet(null);
        assertEquals(201, status.getStatus());
        assertEquals("GET / " + BASIC_USER + " null ", requests.get(requests.size() - 1));
    }

    @Test
    void proxyGetsTheRequestWithProxyCredentials() {
        HttpClient4Adapter adapter = adapter();
        // The .invalid host cannot be resolved, so the request has to go through the proxy, which
        // here is the test server itself.
        adapter.getConfigurationBean().setHost("search.invalid");
        adapter.getConfigurationBean().setPort(9200);
        adapter.getConfigurationBean().setPath("/idx/doc/1");
        adapter.getConfigurationBean().setUseProxy(true);
        adapter.getConfigurationBean().setProxyHost("127.0.0.1");
        adapter.getConfigurationBean().setProxyPort(server.getAddress().getPort());
        adapter.getConfigurationBean().setProxyUsername("user");
        adapter.getConfigurationBean().setProxyPassword("secret");
        adapter.getConfigurationBean().setProxyUsePreemptiveBasicAuth(true);

        adapter.doDelete(null);

        // The proxy receives the absolute URL and only Proxy-Authorization; the server never
        // challenges, so no Authorization is sent.
        assertEquals(List.of("DELETE http://search.invalid:9200/idx/doc/1 null " + BASIC_USER + " "), requests);
    }

    @Test
    void failedConnectionSetsErrorAndReturnsErrorDocument() throws Exception {
        HttpClient4Adapter adapter = adapter();
        // Stopping the server before the call makes the connection fail.
        server.stop(0);

        X4Document answer = adapter.doGet(null);

        assertEquals(Status.ERROR, status.getStatus());
        // The error document names the exception class that the HTTP client library threw.
        assertEquals("org.apache.http.conn.HttpHostConnectException", answer.getAsDocument().valueOf("/Error/Class"));
    }

    private HttpClient4Adapter adapter() {
        HttpClient4Adapter adapter = new HttpClient4Adapter();
        adapter.getConfigurationBean().setHost("127.0.0.1");
        adapter.getConfigurationBean().setPort(server.getAddress().getPort());
        adapter.getConfigurationBean().setUsername("user");
        adapter.getConfigurationBean().setPassword("secret");
        adapter.init(status, 1);
        return adapter;
    }
}
