package de.lanritro.integration.adapter.elastic;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The Elasticsearch server the tests run against, set by the system property elasticsearch.url.
 */
final class TestServer {

    static final String URL = System.getProperty("elasticsearch.url", "http://localhost:9200");

    private TestServer() {
    }

    /**
     * Makes all written documents visible to searches.
     */
    static void refresh() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + "/_refresh").openConnection();
        connection.setRequestMethod("POST");
        if (connection.getResponseCode() != 200)
            throw new IOException("refresh failed: " + connection.getResponseCode());
    }
}
