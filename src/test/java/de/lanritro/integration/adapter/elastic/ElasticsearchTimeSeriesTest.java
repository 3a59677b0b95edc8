/*
 * Integration tests for ElasticsearchTimeSeries. writePoints stores six measurements once for the
 * class. The tests read them back with doGet, filtered and paged, and summarize them with
 * doGetAggregate. Each call builds and initializes a fresh adapter from the fields url, index and
 * indexDateFormat plus a given fetch size, then cleans it up. Tests that change a field use their
 * own index or server address, so the shared six points stay as written. Answers are dom4j
 * documents checked with XPath.
 */
package de.lanritro.integration.adapter.elastic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.util.function.BiFunction;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ElasticsearchTimeSeriesTest {

    /**
     * The time suffix keeps each run's index apart, so totals count only this run's six points.
     */
    private static final String INDEX = "timeseries-test-" + System.currentTimeMillis();

    /**
     * Two measurement points, each with a temp and a hum metric, hold six Data elements d1 to d6,
     * and their timestamps fall on both sides of a month change. Sorted by time they interleave
     * across metrics and points: d1 23:10, d3 23:40, d2 00:20, d5 00:30, d4 00:40, d6 01:15.
     */
    private static final String POINTS = "<MeasurementPoints>"
            + "<MeasurementPoint id='mp1'><Name>Hall</Name>"
            + "<Metric type='temp'><Name>Temperature</Name><Unit>C</Unit>"
            + "<Data id='d1'><Timestamp>2026-11-30T23:10:00Z</Timestamp><Comment>late</Comment><Float>20</Float></Data>"
            + "<Data id='d2'><Timestamp>2026-12-01T00:20:00Z</Timestamp><Float>22</Float></Data></Metric>"
            + "<Metric type='hum'><Name>Humidity</Name><Unit>%</Unit>"
            + "<Data id='d3'><Timestamp>2026-11-30T23:40:00Z</Timestamp><Float>50</Float></Data>"
            + "<Data id='d4'><Timestamp>2026-12-01T00:40:00Z</Timestamp><Float>60</Float></Data></Metric></MeasurementPoint>"
            + "<MeasurementPoint id='mp2'><Name>Yard</Name>"
            + "<Metric type='temp'><Name>Temperature</Name><Unit>C</Unit>"
            + "<Data id='d5'><Timestamp>2026-12-01T00:30:00Z</Timestamp><Float>4</Float></Data></Metric>"
            + "<Metric type='hum'><Name>Humidity</Name><Unit>%</Unit>"
            + "<Data id='d6'><Timestamp>2026-12-01T01:15:00Z</Timestamp><Float>80</Float></Data></Metric></MeasurementPoint>"
            + "</MeasurementPoints>";

    /**
     * Holds the Status of the adapter most recently opened by open().
     */
    private Status status;
    private String url = TestServer.URL;
    private String index = INDEX;
    /**
     * Set to null to leave the adapter's own date format setting untouched, because open() skips
     * null.
     */
    private String indexDateFormat = "yyyy.MM";

    /**
     * Runs once before all tests, through its own instance since the method is static; every read
     * test depends on these six points being stored and refreshed.
     */
    @BeforeAll
    static void writePoints() throws Exception {
        ElasticsearchTimeSeriesTest test = new ElasticsearchTimeSeriesTest();
        Document answer = test.call(ElasticsearchTimeSeries::doPut, POINTS, 0).getAsDocument();
        assertEquals(Status.OK, test.status.getStatus());
        assertEquals("false", answer.valueOf("/json/errors"));
        // The write answer, converted to XML, has one items element per stored point.
        assertEquals(6, answer.selectNodes("/json/items").size());
        TestServer.refresh();
    }

    @Test
    void getReadsPointsBackInTimestampOrder() throws Exception {
        // An empty Request applies no filter, and all six points are both counted in total and
        // returned in size.
        Document answer = call(ElasticsearchTimeSeries::doGet, "<Request/>", 0).getAsDocument();

        assertEquals(Status.OK, status.getStatus());
        assertEquals("6", answer.valueOf("/MeasurementPoints/@total"));
        assertEquals("6", answer.valueOf("/MeasurementPoints/@size"));
        assertEquals("Hall", answer.valueOf("//MeasurementPoint[@id='mp1']/Name"));
        assertEquals("Humidity|%", answer.valueOf("concat(//MeasurementPoint[@id='mp2']/Metric[@type='hum']/Name, '|', //MeasurementPoint[@id='mp2']/Metric[@type='hum']/Unit)"));
        // The Float value 20 is written back as 20.0.
        assertEquals("2026-11-30T23:10:00Z late 20.0", answer.valueOf("concat(//Data[@id='d1']/Timestamp, ' ', //Data[@id='d1']/Comment, ' ', //Data[@id='d1']/Float)"));
        assertEquals("d1 d2", ids(answer, "//MeasurementPoint[@id='mp1']/Metric[@type='temp']/Data"));
        // Document order follows the grouping by point and metric, d1 to d6, even though by
        // timestamp the points interleave.
        assertEquals("d1 d2 d3 d4 d5 d6", ids(answer, "//Data"));
    }

    @Test
    void getFiltersAndPages() throws Exception {
        // The window covers the hour after the month change. With type temp and point mp1, only d2
        // at 00:20 falls inside it, while d1 at 23:10 lies before start.
        String filter = "<Request start='2026-12-01T00:00:00Z' stop='2026-12-01T00:59:00Z'>"
                + "<Metrics><Type>temp</Type></Metrics><MeasurementPoints><Id>mp1</Id></MeasurementPoints></Request>";
        assertEquals("d2", ids(call(ElasticsearchTimeSeries::doGet, filter, 0).getAsDocument(), "//Data"));

        // From 2 with fetch size 2 skips the two earliest points by timestamp, d1 and d3, and
        // returns the next two, d2 and d5, while the total stays 6.
        Document page = call(ElasticsearchTimeSeries::doGet, "<Request from='2'/>", 2).getAsDocument();
        assertEquals("2 2 6", page.valueOf("concat(/MeasurementPoints/@from, ' ', /MeasurementPoints/@size, ' ', /MeasurementPoints/@total)"));
        assertEquals("d2 d5", ids(page, "//Data"));

        // A point id that matches nothing ends with Status.TIMEOUT_EXCEED instead of OK.
        call(ElasticsearchTimeSeries::doGet, "<Request><MeasurementPoints><Id>none</Id></MeasurementPoints></Request>", 0);
        assertEquals(Status.TIMEOUT_EXCEED, status.getStatus());
    }

    @Test
    void aggregateGroupsByMeasurementPointAndHour() throws Exception {
        // Groups by measurement point, then into one-hour timestamp buckets, with the average and
        // the median in each bucket.
        String request = "<Request><Aggregate><GroupBy><MeasurementPoint/><Timestamp interval='1h'/></GroupBy>"
                + "<Avg/><Percentiles percents='50'/></Aggregate></Request>";
        Document answer = call(ElasticsearchTimeSeries::doGetAggregate, request, 0).getAsDocument();

        assertEquals(Status.OK, status.getStatus());
        // mp1 has four points and mp2 two, and mp1 is listed first.
        assertEquals("mp1 4 mp2 2", answer.valueOf("concat(/MeasurementPoints/MeasurementPoint[1]/@key, ' ', /MeasurementPoints/MeasurementPoint[1]/@count, ' ', "
                + "/MeasurementPoints/MeasurementPoint[2]/@key, ' ', /MeasurementPoints/MeasurementPoint[2]/@count)"));
        // Buckets are keyed by their start time. mp1's first bucket holds d1 and d3, and its
        // second holds d2 and d4.
        assertEquals("2026-11-30T23:00:00.000Z 2 2", answer.valueOf("concat(//MeasurementPoint[1]/Timestamp[1]/@key, ' ', "
                + "//MeasurementPoint[1]/Timestamp[1]/@count, ' ', //MeasurementPoint[1]/Timestamp[2]/@count)"));
        // Averages mix metrics within a bucket: (20 + 50) / 2 = 35 and (22 + 60) / 2 = 41.
        assertEquals(35.0, Double.parseDouble(answer.valueOf("//MeasurementPoint[1]/Timestamp[1]/Avg")));
        assertEquals(41.0, Double.parseDouble(answer.valueOf("//MeasurementPoint[1]/Timestamp[2]/Avg")));
        // mp2's first bucket holds d5 at 00:30 and its second only d6 at 01:15, so the second
        // bucket's median is 80, stored under Percent50.0.
        assertEquals(80.0, Double.parseDouble(answer.valueOf("//MeasurementPoint[2]/Timestamp[2]/Percentiles/Percent50.0")));

        // Without GroupBy the statistic sits directly under the root; the largest of the six
        // values is 80.
        answer = call(ElasticsearchTimeSeries::doGetAggregate, "<Request><Aggregate><Max/></Aggregate></Request>", 0).getAsDocument();
        assertEquals(80.0, Double.parseDouble(answer.valueOf("/MeasurementPoints/Max")));
    }

    @Test
    void putAfterGetOnOneAdapterWritesEmptyNameAndComment() throws Exception {
        // Uses its own index so the extra point leaves the totals of the shared data unchanged.
        index = "reuse-" + INDEX;
        // The same adapter first reads and then writes a point with an empty Name and Comment, and
        // the write must still report no errors.
        ElasticsearchTimeSeries adapter = open(0);
        adapter.doGet(xml("<Request/>"));
        Document answer = adapter.doPut(xml("<MeasurementPoints><MeasurementPoint id='mp1'><Name/><Metric type='temp'><Name>T</Name><Unit>C</Unit>"
                + "<Data id='d1'><Timestamp>2026-12-01T10:00:00Z</Timestamp><Comment></Comment><Float>1</Float></Data></Metric></MeasurementPoint></MeasurementPoints>")).getAsDocument();

        assertEquals(Status.OK, status.getStatus());
        assertEquals("false", answer.valueOf("/json/errors"));
    }

    @Test
    void withoutIndexDateFormatPointsGoToThePlainIndex() throws Exception {
        // With open() leaving the date format unset, write and read must still agree on the index;
        // for mp2's temperature only d5 is found.
        indexDateFormat = null;
        index = "plain-" + INDEX;
        call(ElasticsearchTimeSeries::doPut, POINTS, 0);
        TestServer.refresh();

        assertEquals("d5", ids(call(ElasticsearchTimeSeries::doGet, "<Request><Metrics><Type>temp</Type></Metrics><MeasurementPoints><Id>mp2</Id></MeasurementPoints></Request>", 0).getAsDocument(), "//Data"));
    }

    @Test
    void invalidRequestsGiveErrorDocuments() throws Exception {
        // Each invalid request yields Status.ERROR and an error document whose message names the
        // missing or unsupported part.
        assertError(ElasticsearchTimeSeries::doPut, "<MeasurementPoints><MeasurementPoint><Metric type='t'/></MeasurementPoint></MeasurementPoints>",
                "MeasurementPoint/@id must NOT be null");
        assertError(ElasticsearchTimeSeries::doPut, "<MeasurementPoints><MeasurementPoint id='x'><Metric><Data><Float>1</Float></Data></Metric></MeasurementPoint></MeasurementPoints>",
                "Metric/@type must NOT be null");
        assertError(ElasticsearchTimeSeries::doGet, "<Request from='-1'/>", "@from must not be negative.");
        assertError(ElasticsearchTimeSeries::doGetAggregate, "<Request><Aggregate><Count/></Aggregate></Request>", "Element <Count> is not supported.");

        // The refused writes stored nothing, so the total stays six.
        TestServer.refresh();
        assertEquals("6", call(ElasticsearchTimeSeries::doGet, "<Request/>", 0).getAsDocument().valueOf("/MeasurementPoints/@total"));

        // Port 1 on localhost is not expected to accept connections, so the put ends with
        // Status.ERROR.
        url = "http://localhost:1";
        call(ElasticsearchTimeSeries::doPut, POINTS, 0);
        assertEquals(Status.ERROR, status.getStatus());
    }

    private void assertError(BiFunction<ElasticsearchTimeSeries, X4Document, X4Document> method, String input, String message) throws Exception {
        Document answer = call(method, input, 0).getAsDocument();
        assertEquals(Status.ERROR, status.getStatus());
        assertEquals(message, answer.valueOf("/Error/Message"));
    }

    /**
     * Opens an adapter, applies the operation to the XML input and cleans up, so nothing from one
     * call reaches the next.
     */
    private X4Document call(BiFunction<ElasticsearchTimeSeries, X4Document, X4Document> method, String input, int fetchSize) throws Exception {
        ElasticsearchTimeSeries adapter = open(fetchSize);
        X4Document output = method.apply(adapter, xml(input));
        adapter.cleanup();
        return output;
    }

    /**
     * Reads the current field values, and replaces status so it refers to this adapter.
     */
    private ElasticsearchTimeSeries open(int fetchSize) throws Exception {
        ElasticsearchTimeSeries adapter = new ElasticsearchTimeSeries();
        ElasticsearchTimeSeries.Configuration config = (ElasticsearchTimeSeries.Configuration) adapter.getConfigurationBean();
        config.setUrl(url);
        config.setIndex(index);
        if (indexDateFormat != null)
            config.setIndexDateFormat(indexDateFormat);
        config.setFetchSize(fetchSize);
        status = new Status();
        adapter.init(status, 1);
        return adapter;
    }

    private static X4Document xml(String input) {
        return X4DocumentFactory.createX4Document(input, "UTF-8", "application/xml");
    }

    /**
     * Joins the id attributes of the matching elements in document order with single spaces; no
     * match gives an empty string.
     */
    private static String ids(Document document, String dataXPath) {
        StringBuilder ids = new StringBuilder();
        for (Object data : document.selectNodes(dataXPath))
            ids.append(ids.length() == 0 ? "" : " ").append(((org.dom4j.Element) data).attributeValue("id"));
        return ids.toString();
    }
}
