/*
 * Integration tests that run ElasticsearchConnector operations against the server at
 * TestServer.URL. Each operation goes through a fresh adapter configured with the index, type and
 * id under test. The JSON and XML variants each put, read, search and delete one document. JSON
 * answers are parsed with the project's parser and XML answers as dom4j documents. The Status of
 * the latest call is kept in a field, so assertions can check the server's HTTP code or
 * Status.ERROR.
 */
package de.lanritro.integration.adapter.elastic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.json.JsonArray;
import de.lanritro.integration.adapter.json.JsonObject;
import de.lanritro.integration.adapter.json.JsonString;
import de.lanritro.integration.adapter.json.io.StringParser;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.util.function.BiFunction;

import org.dom4j.Document;
import org.junit.jupiter.api.Test;

class ElasticsearchConnectorTest {

    /**
     * The time suffix gives each run its own index, so documents left by earlier runs do not
     * change hit counts.
     */
    private static final String INDEX = "connector-test-" + System.currentTimeMillis();

    /**
     * Replaced by call() with the Status of the latest adapter call, and read right after each
     * call.
     */
    private Status status;
    /**
     * Not final because missingPartsGiveErrorDocuments sets it to null. JUnit creates a new
     * instance per test, so that change stays within that test.
     */
    private String index = INDEX;

    @Test
    void jsonDocumentRoundTrip() throws Exception {
        JsonObject put = json(call(ElasticsearchConnector::doPutJSONDocument, "books", "1", "{\"title\":\"Hello world\",\"year\":2026}"));
        assertEquals(Status.OK, status.getStatus());
        assertEquals("created", string(put, "result"));

        // A null input passes no document, and the configured id alone selects what is read.
        JsonObject get = json(call(ElasticsearchConnector::doGetJSONDocument, "books", "1", null));
        assertEquals("Hello world", string((JsonObject) get.get("_source"), "title"));

        TestServer.refresh();
        JsonObject search = json(call(ElasticsearchConnector::doURISearchJSON, "books", null, "q=title:hello&size=5"));
        assertEquals("1", ids(search));

        call(ElasticsearchConnector::doDeleteJSONDocument, "books", "1", null);
        assertEquals(Status.OK, status.getStatus());
        // Reading the deleted id leaves the server's 404 in the status.
        call(ElasticsearchConnector::doGetJSONDocument, "books", "1", null);
        assertEquals(404, status.getStatus());
    }

    @Test
    void xmlDocumentRoundTrip() throws Exception {
        // The XML variants answer with the server's JSON converted to XML under a json root, so
        // fields are read by XPath such as /json/result.
        Document put = call(ElasticsearchConnector::doPutXMLDocument, "papers", "x1", "<paper><title>Graph search</title><tag>a</tag><tag>b</tag></paper>").getAsDocument();
        assertEquals(Status.OK, status.getStatus());
        assertEquals("created", put.valueOf("/json/result"));

        Document get = call(ElasticsearchConnector::doGetXMLDocument, "papers", "x1", null).getAsDocument();
        // The repeated tag elements come back as tag[1] and tag[2], so the list survives the round
        // trip.
        assertEquals("Graph search a b", get.valueOf("concat(/json/_source/title, ' ', /json/_source/tag[1], ' ', /json/_source/tag[2])"));

        TestServer.refresh();
        // The search parameters q and size are given as XML child elements of query.
        Document search = call(ElasticsearchConnector::doURISearchXML, "papers", null, "<query><q>title:graph search</q><size>5</size></query>").getAsDocument();
        // A hits/total of 1 and the single id x1 show that exactly the one paper matched.
        assertEquals("1 x1", search.valueOf("concat(/json/hits/total, ' ', /json/hits/hits/_id)"));

        assertEquals("deleted", call(ElasticsearchConnector::doDeleteXMLDocument, "papers", "x1", null).getAsDocument().valueOf("/json/result"));
        // A get of the deleted id still returns a document, with found false, together with status
        // 404.
        assertEquals("false", call(ElasticsearchConnector::doGetXMLDocument, "papers", "x1", null).getAsDocument().valueOf("/json/found"));
        assertEquals(404, status.getStatus());
    }

    @Test
    void putWithoutIdIsFoundByGetWithoutId() throws Exception {
        // With a null id the server assigns one, which is read from _id in the put answer.
        String id = string(json(call(ElasticsearchConnector::doPutJSONDocument, "notes", null, "{\"text\":\"no id\"}")), "_id");
        TestServer.refresh();

        // A get without an id answers with a search result, so ids() applies; in this run's own
        // index it lists only the one note.
        assertEquals(id, ids(json(call(ElasticsearchConnector::doGetJSONDocument, "notes", null, null))));
        assertEquals(Status.OK, status.getStatus());
    }

    @Test
    void missingPartsGiveErrorDocuments() throws Exception {
        // An empty type is refused with an error document and Status.ERROR.
        assertError(call(ElasticsearchConnector::doPutJSONDocument, "", "1", "{}"), "Index and Type must not be empty.");
        // An id of one space is refused as empty, and delete also requires the id.
        assertError(call(ElasticsearchConnector::doDeleteJSONDocument, "books", " ", null), "Index, Type and Id must not be empty.");
        // A null index is reported with the same message as an empty type.
        index = null;
        assertError(call(ElasticsearchConnector::doGetJSONDocument, "books", "1", null), "Index and Type must not be empty.");

        ElasticsearchConnector adapter = new ElasticsearchConnector();
        // A URL without a scheme makes init throw AdapterException instead of producing an error
        // document.
        adapter.getConfigurationBean().setUrl("localhost:9200");
        assertThrows(AdapterException.class, () -> adapter.init(new Status(), 1));
    }

    private void assertError(X4Document answer, String message) throws Exception {
        assertEquals(Status.ERROR, status.getStatus());
        assertEquals(message, answer.getAsDocument().valueOf("/Error/Message"));
    }

    /**
     * Builds, initializes and cleans up one adapter per operation, so no adapter state carries
     * over between calls. A null input stays null, and any other input is wrapped as a text/plain
     * UTF-8 document.
     */
    private X4Document call(BiFunction<ElasticsearchConnector, X4Document, X4Document> method, String type, String id, String input) throws Exception {
        ElasticsearchConnector adapter = new ElasticsearchConnector();
        ElasticsearchConnector.Configuration config = adapter.getConfigurationBean();
        config.setUrl(TestServer.URL);
        config.setIndex(index);
        config.setType(type);
        config.setId(id);
        status = new Status();
        adapter.init(status, 1);
        X4Document output = method.apply(adapter, input == null ? null : X4DocumentFactory.createX4Document(input, "UTF-8", "text/plain"));
        adapter.cleanup();
        return output;
    }

    private static JsonObject json(X4Document document) throws Exception {
        return (JsonObject) new StringParser().parseOne(document.getAsString());
    }

    private static String string(JsonObject object, String key) {
        return ((JsonString) object.get(key)).content;
    }

    /**
     * Joins the _id of each hit with single spaces, so a search with no hits gives an empty
     * string.
     */
    private static String ids(JsonObject searchResult) {
        JsonObject hits = (JsonObject) searchResult.get("hits");
        StringBuilder ids = new StringBuilder();
        ((JsonArray) hits.get("hits")).content
                .forEach(hit -> ids.append(ids.length() == 0 ? "" : " ").append(string((JsonObject) hit, "_id")));
        return ids.toString();
    }
}
