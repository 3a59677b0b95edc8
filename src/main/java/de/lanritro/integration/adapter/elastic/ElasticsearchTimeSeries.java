/*
 * Moves time-series measurements between an XML format and an Elasticsearch index over HTTP. doPut
 * turns MeasurementPoint/Metric/Data elements into one bulk request, optionally after sending an
 * index template, while doGet and doGetAggregate turn a request element into a search query
 * (filters plus a time sort or nested aggregations) and rebuild MeasurementPoint XML from the JSON
 * response. Every request goes through one HttpClient4Adapter, and its path and query are
 * overwritten before each call. One Status object is handed to the HTTP adapter and the JSON
 * converter in init, so init must run before any operation.
 */
package de.lanritro.integration.adapter.elastic;

import static de.lanritro.integration.util.StringUtils.isEmptyTrim;
import static de.lanritro.integration.util.StringUtils.isNotEmptyTrim;
import static de.lanritro.integration.util.dom4j.DOM4jUtils.elements;
import static java.util.stream.Collectors.joining;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.http4.HttpClient4Adapter;
import de.lanritro.integration.adapter.json.Json2Converter;
import de.lanritro.integration.adapter.json.JsonArray;
import de.lanritro.integration.adapter.json.JsonNumber;
import de.lanritro.integration.adapter.json.JsonObject;
import de.lanritro.integration.adapter.json.JsonString;
import de.lanritro.integration.adapter.json.JsonValue;
import de.lanritro.integration.adapter.json.io.StringParser;
import de.lanritro.integration.adapter.json.io.StringSerializer;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentException;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter whose configuration bean mixes its own settings (URL, index, paging, mapping) with
 * setters that write through to the HTTP adapter's configuration.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
@RequiresLicense(violationReaction = Reaction.Deny)
public class ElasticsearchTimeSeries implements Adapter {

    /**
     * Non-static so the authentication and proxy setters can write straight into the enclosing
     * adapter's HTTP configuration; only url, index, indexDateFormat, fetchSize and forceMapping
     * are kept here.
     */
    public class Configuration {
        /**
         * Split into protocol, host, port and path only in init, so changing it afterwards has no
         * effect until init runs again.
         */
        String url;
        /**
         * Base index name: writes add a date suffix to it and reads add a wildcard when
         * indexDateFormat is set, and the template covers every index starting with it.
         */
        String index;
        /**
         * When present, each document goes to index-<timestamp formatted in UTC>, and searches
         * target index-*.
         */
        Optional<DateTimeFormatter> indexDateFormat = Optional.empty();

        /**
         * Values outside 1..10000, including the default -1, make reads ask for 10000 hits per
         * request.
         */
        int fetchSize = -1;
        /**
         * When true, doPut sends the index template before each bulk write.
         */
        boolean forceMapping = true;

        public void setUrl(String url) {
            this.url = url;
        }

        public void setIndex(String index) {
            this.index = index;
        }

        /**
         * Blank or null clears the suffix; otherwise the trimmed pattern is compiled at once, so
         * an invalid pattern throws IllegalArgumentException here rather than during a write.
         */
        public void setIndexDateFormat(String indexDateFormat) {
            if (isEmptyTrim(indexDateFormat)) {
                this.indexDateFormat = Optional.empty();
            } else {
                this.indexDateFormat = Optional.of(DateTimeFormatter.ofPattern(indexDateFormat.trim()));
            }
        }

        public void setFetchSize(int fetchSize) {
            this.fetchSize = fetchSize;
        }

        public void setForceMapping(boolean forceMapping) {
            this.forceMapping = forceMapping;
        }

        /**
         * This and the following setters store nothing in this class; each value goes straight
         * into the HTTP adapter's configuration bean.
         */
        public void setUsername(String username) {
            http.getConfigurationBean().setUsername(username);
        }

        public void setPassword(String password) {
            http.getConfigurationBean().setPassword(password);
        }

        public void setNtlmWorkstation(String ntlmWorkstation) {
            http.getConfigurationBean().setNtlmWorkstation(ntlmWorkstation);
        }

        public void setNtlmDomain(String ntlmDomain) {
            http.getConfigurationBean().setNtlmDomain(ntlmDomain);
        }

        public void setAllowBasic(boolean allowBasic) {
            http.getConfigurationBean().setAllowBasic(allowBasic);
        }

        public void setAllowDigest(boolean allowDigest) {
            http.getConfigurationBean().setAllowDigest(allowDigest);
        }

        public void setAllowNtlm(boolean allowNtlm) {
            http.getConfigurationBean().setAllowNtlm(allowNtlm);
        }

        public void setAllowSpnego(boolean allowSpnego) {
            http.getConfigurationBean().setAllowSpnego(allowSpnego);
        }

        public void setUsePreemptiveBasicAuth(boolean usePreemptiveBasicAuth) {
            http.getConfigurationBean().setUsePreemptiveBasicAuth(usePreemptiveBasicAuth);
        }

        public void setUseProxy(boolean useProxy) {
            http.getConfigurationBean().setUseProxy(useProxy);
        }

        public void setProxyHost(String proxyHost) {
            http.getConfigurationBean().setProxyHost(proxyHost);
        }

        public void setProxyPort(int proxyPort) {
            http.getConfigurationBean().setProxyPort(proxyPort);
        }

        public void setProxyUser(String proxyUsername) {
            http.getConfigurationBean().setProxyUsername(proxyUsername);
        }

        public void setProxyPassword(String proxyPassword) {
            http.getConfigurationBean().setProxyPassword(proxyPassword);
        }

        public void setProxyNtlmWorkstation(String proxyNtlmWorkstation) {
            http.getConfigurationBean().setProxyNtlmWorkstation(proxyNtlmWorkstation);
        }

        public void setProxyNtlmDomain(String proxyNtlmDomain) {
            http.getConfigurationBean().setProxyNtlmDomain(proxyNtlmDomain);
        }

        public void setProxyAllowBasic(boolean proxyAllowBasic) {
            http.getConfigurationBean().setProxyAllowBasic(proxyAllowBasic);
        }

        public void setProxyAllowDigest(boolean proxyAllowDigest) {
            http.getConfigurationBean().setProxyAllowDigest(proxyAllowDigest);
        }

        public void setProxyAllowNtlm(boolean proxyAllowNtlm) {
            http.getConfigurationBean().setProxyAllowNtlm(proxyAllowNtlm);
        }

        public void setProxyAllowSpnego(boolean proxyAllowSpnego) {
            http.getConfigurationBean().setProxyAllowSpnego(proxyAllowSpnego);
        }

        public void setProxyUsePreemptiveBasicAuth(boolean proxyUsePreemptiveBasicAuth) {
            http.getConfigurationBean().setProxyUsePreemptiveBasicAuth(proxyUsePreemptiveBasicAuth);
        }
    }


    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticsearchTimeSeries.class);

    private static final StringSerializer JSON_SERIALIZER = new StringSerializer();
    private static final StringParser JSON_PARSER = new StringParser();

    /**
     * Index template for the write path: %1$s becomes the index name, so it matches every index
     * whose name starts with it, including the dated ones, and it maps timestamp as date and float
     * as float.
     */
    private static final String INDEX_TEMPLATE =
            "{\"template\": \"%1$s*\"," +
                    "\"mappings\": {" +
                    "\"_default_\": {" +
                    "\"_source\": {\"enabled\": true}," +
                    "\"properties\": {" +
                    "\"timestamp\": {\"type\": \"date\"}," +
                    "\"float\": {\"type\": \"float\"}" +
                    "}}}}";

    /**
     * Ascending timestamp sort added to plain data queries, parsed once; the static block turns a
     * parse failure into AssertionError because the literal is fixed.
     */
    private static final JsonValue JSON_SORT;

    static {
        try {
            JSON_SORT = JSON_PARSER.parseOne("[{\"timestamp\" : {\"order\" : \"asc\"}}]");
        } catch (ParseException e) {
            throw new AssertionError("JSON string has to valid.");
        }
    }

    private static final int MAX_ELASTICSEARCH_FETCH_SIZE = 10000;
    /**
     * Terms bucket size for MeasurementPoint and Metric grouping, so up to that many distinct keys
     * come back instead of the terms aggregation's default count.
     */
    private static final JsonNumber ELASTICSEARCH_AGGREGATION_BUCKET_SIZE = JsonNumber.of(100000000);

    private final Configuration config = new Configuration();
    private final HttpClient4Adapter http = new HttpClient4Adapter();
    private Json2Converter jsonConverter = new Json2Converter();

    /**
     * Set in init and shared with the HTTP adapter and the converter; every operation reads the
     * HTTP result code from it and leaves its own outcome in it.
     */
    private Status status;

    @Override
    public void init(Status status, long actionId) throws AdapterException {
        this.status = status;

        configureHttpAdapter();

        http.init(status, actionId);
        jsonConverter.init(status, actionId);
    }


    @Override
    public Object getConfigurationBean() {
        return config;
    }

    @Override
    public void cleanup() throws AdapterException {
    }

    public X4Document doPut(X4Document input) {
        try {
            Document doc = input.getAsDocument();
            // Both checks run before any request, so input with a MeasurementPoint lacking @id or
            // a Metric lacking @type sends nothing and returns an error document built from the
            // IllegalArgumentException.
            if (doc.getRootElement().selectNodes("MeasurementPoint[not(@id)]").size() > 0)
                throw new IllegalArgumentException("MeasurementPoint/@id must NOT be null");
            if (doc.getRootElement().selectNodes("MeasurementPoint/Metric[not(@type)]").size() > 0)
                throw new IllegalArgumentException("Metric/@type must NOT be null");

            // The template is sent before every bulk write. Its response is not inspected, and the
            // status afterwards reflects only the bulk request. A query left by an earlier read is
            // cleared, since the template and bulk requests take none.
            http.getConfigurationBean().setQuery(null);
            if (config.forceMapping) {
                // The template is always named template_<index>, so repeated writes replace the
                // same template instead of adding new ones.
                http.getConfigurationBean().setPath("_template/template_" + config.index);
                http.doPut(X4DocumentFactory.createX4Document(String.format(INDEX_TEMPLATE, config.index), "UTF-8", "application/json"));
            }

            // Each Data element contributes an action line and a source line, both
            // newline-terminated, so joining with no separator yields the newline-delimited body
            // the bulk API expects, ending in a newline; input with no Data gives an empty body.
            String bulkBody = elements(doc.getRootElement(), "MeasurementPoint")
                    .stream().flatMap(this::measurementPointToJsonString)
                    .collect(joining());

            http.getConfigurationBean().setPath("_bulk");

            X4Document httpResponse = http.doPost(X4DocumentFactory.createX4Document(bulkBody, "UTF-8", "application/json"));
            // Read before the conversion below, because the converter was given the same Status
            // and may change it.
            int httpResponseCode = status.getStatus();

            // A failed connection leaves the HTTP adapter's error document, which is not JSON.
            X4Document output = status.isError() ? httpResponse : jsonConverter.doJSON2XML(httpResponse);

            // Success depends on the HTTP code alone; item results inside the bulk response are
            // only passed on in the converted output.
            if (httpResponseCode == 200)
                status.setOk();
            else
                status.setError();

            return output;
        } catch (DocumentException | IllegalArgumentException e) {
            // DocumentException comes from reading the input, IllegalArgumentException from the
            // checks above or from Float.parseFloat as NumberFormatException.
            status.setError();
            return X4DocumentFactory.createX4Document(e);
        }
    }

    public X4Document doGet(X4Document input) {
        return get(input, false);
    }

    public X4Document doGetAggregate(X4Document input) {
        return get(input, true);
    }

    /**
     * Shared by doGet and doGetAggregate: builds the query, posts it to _search and maps a 200
     * response to MeasurementPoints XML; plain reads also report from and size, so a caller can
     * ask for the next page with from + size.
     */
    private X4Document get(X4Document input, boolean aggregate) {
        try {
            X4Document httpResponse;
            Document doc = input.getAsDocument();

            String queryString = createJsonQueryString(doc.getRootElement(), aggregate);
            int from = 0;

            if (aggregate) {
                httpResponse = requestAggregationFromElasticsearch(queryString);
            } else {
                // Example: fetchSize 500 gives 500, while the default -1 or 20000 give 10000.
                int size = config.fetchSize >= 1 && config.fetchSize <= MAX_ELASTICSEARCH_FETCH_SIZE ? config.fetchSize : MAX_ELASTICSEARCH_FETCH_SIZE;
                String fromString = doc.getRootElement().attributeValue("from");
                if (isNotEmptyTrim(fromString))
                    from = Integer.parseInt(fromString);

                // A non-numeric @from throws NumberFormatException, which is an
                // IllegalArgumentException and ends in the error document below.
                if (from < 0)
                    throw new IllegalArgumentException("@from must not be negative.");

                httpResponse = requestDataFromElasticsearch(queryString, from, size);
            }

            if (status.getStatus() == 200) {
                Document output = DOM4jUtils.createDocumentWithRootElement("MeasurementPoints");
                Element root = output.getRootElement();
                if (!aggregate) {
                    root.addAttribute("from", String.valueOf(from));
                }
                // A top level that is not an object, or parts with other JSON types than expected,
                // end in the ClassCastException handler.
                JsonObject result = (JsonObject) JSON_PARSER.parseOne(httpResponse.getAsString());

                createXmlFromJsonResult(root, result);

                if (!aggregate) {
                    // Counts Data elements anywhere in the result, which is the number of hits
                    // turned into XML for this page.
                    int dataSize = root.selectNodes("//Data").size();
                    root.addAttribute("size", String.valueOf(dataSize));
                }

                // A 200 response that yields no child elements, such as a page past the last hit
                // or an empty aggregation, is reported as timeout-exceeded rather than OK; took
                // and total are attributes and do not count.
                if (!root.elements().isEmpty())
                    status.setOk();
                else
                    status.setTimeoutExceed();

                return X4DocumentFactory.createX4Document(output);
            } else if (status.getStatus() == 204) {
                // A 204 response gives no document at all, only the timeout-exceeded status.
                status.setTimeoutExceed();
                return null;
            } else {
                // After a failed connection the HTTP adapter's own error document is returned
                // unchanged; otherwise the JSON error body is converted.
                X4Document output = status.isError() ? httpResponse : jsonConverter.doJSON2XML(httpResponse);
                status.setError();
                return output;
            }
        } catch (DocumentException | X4DocumentException | ParseException | IllegalArgumentException e) {
            status.setError();
            LOGGER.error(e.getMessage(), e);
            return X4DocumentFactory.createX4Document(e);
        } catch (ClassCastException e) {
            status.setError();
            LOGGER.error("JsonObject does not match expected structure.", e);
            return X4DocumentFactory.createX4Document(e);
        }
    }

    private X4Document requestDataFromElasticsearch(String jsonQueryString, int from, int size) {
        // filter_path trims the response to took, the total hit count and each hit's _source and
        // _id, which is all createXmlFromJsonResult reads for plain data.
        return requestFromElasticsearch(jsonQueryString, "pretty&filter_path=took,hits.total,hits.hits._source,hits.hits._id&size=" + size + "&from=" + from);
    }

    private X4Document requestAggregationFromElasticsearch(String jsonQueryString) {
        // size=0 asks for no hit documents, so the response carries the totals and the
        // aggregations.
        return requestFromElasticsearch(jsonQueryString, "pretty&size=0");
    }

    private X4Document requestFromElasticsearch(String jsonQueryString, String httpQueryString) {
        // With indexDateFormat set the search spans every dated index through index-*, otherwise
        // the plain index; the query set here stays on the HTTP configuration, which is why doPut
        // clears it.
        http.getConfigurationBean().setPath(config.indexDateFormat.map(o -> config.index + "-*").orElse(config.index) + "/_search");
        http.getConfigurationBean().setQuery(httpQueryString);
        return http.doPost(X4DocumentFactory.createX4Document(jsonQueryString, "UTF-8", "application/json"));
    }

    /**
     * Builds query.bool.must with up to three filters, each added only when the request supplies
     * it; with no filters must stays an empty array.
     */
    private String createJsonQueryString(Element rootElement, boolean aggregate) {
        JsonObject root = new JsonObject();

        JsonObject query = new JsonObject();
        root.put("query", query);

        JsonObject bool = new JsonObject();
        query.put("bool", bool);

        JsonArray must = new JsonArray();
        bool.put("must", must);

        // Metrics/Type values filter on the document type, which doPut sets from Metric/@type;
        // MeasurementPoints/Id values filter on the keyword subfield of measurementPointId.
        Optional<JsonObject> typeFilter = createTermsJson(rootElement, "Metrics/Type", "_type");
        Optional<JsonObject> measurementPointFilter = createTermsJson(rootElement, "MeasurementPoints/Id", "measurementPointId.keyword");
        Optional<JsonObject> rangeFilter = createRangeJson(rootElement);

        typeFilter.ifPresent(must::add);
        measurementPointFilter.ifPresent(must::add);
        rangeFilter.ifPresent(must::add);

        Element aggregateElement = (Element) rootElement.selectSingleNode("Aggregate");

        // Aggregations are built only when an Aggregate element is present; an aggregate request
        // without one gets neither aggs nor a sort.
        if (aggregate && aggregateElement != null) {
            List<Element> groupByElements = aggregateElement.selectNodes("GroupBy/*");

            // Folds the GroupBy children into a chain, each bucket nested under the previous one's
            // aggs; the result is the deepest entry, or the root itself when there is no GroupBy.
            // Example: MeasurementPoint then Timestamp gives
            // root.aggs.MeasurementPoint.aggs.Timestamp.
            Map.Entry<JsonString, JsonObject> lastBucketNode = groupByElements.stream()
                    .map(this::createAggregationBucket)
                    .reduce(
                            new AbstractMap.SimpleEntry<>(JsonString.of("root"), root),
                            this::buildJsonBucketHierarchy,
                            this::unsupportedOperation
                    );

            // Every other child of Aggregate is a function; they are collected into one object
            // keyed by element name and placed in the deepest level's aggs, e.g.
            // root.aggs.MeasurementPoint.aggs.Timestamp.aggs.Avg.
            List<Element> aggregateFunctionElements = aggregateElement.selectNodes("*[local-name()!='GroupBy']");

            JsonObject aggregateFunctionsJson = aggregateFunctionElements.stream()
                    .map(this::createAggregationFunction)
                    .collect(
                            JsonObject::new,
                            this::addObjectToParent,
                            this::unsupportedOperation
                    );

            lastBucketNode.getValue().put("aggs", aggregateFunctionsJson);
        } else if (!aggregate) {
            // Plain reads are sorted by ascending timestamp, so the hits, and the Data elements
            // built from them, come in time order.
            root.put("sort", JSON_SORT);
        }

        return JSON_SERIALIZER.serialize(root);
    }

    private void addObjectToParent(JsonObject parent, Map.Entry<JsonString, JsonObject> child) {
        parent.put(child.getKey(), child.getValue());
    }

    /**
     * Reduction step: gives a's object a new aggs member holding b under b's name and returns b,
     * so the next GroupBy nests one level deeper. The names are the XML element names, which is
     * how buildXmlBucketHierarchy recognises them in the response.
     */
    private Map.Entry<JsonString, JsonObject> buildJsonBucketHierarchy(Map.Entry<JsonString, JsonObject> a, Map.Entry<JsonString, JsonObject> b) {
        JsonObject aggs = new JsonObject();
        a.getValue().put("aggs", aggs);
        aggs.put(b.getKey(), b.getValue());
        return b;
    }

    private Map.Entry<JsonString, JsonObject> createAggregationFunction(Element aggregationElement) {
        JsonObject aggregationJson = new JsonObject();
        JsonObject aggregationConfiguration = new JsonObject();
        aggregationConfiguration.put("field", "float");

        String aggregationFunction;

        switch (aggregationElement.getName()) {
            case "Median":
            case "Percentiles":
                aggregationFunction = "percentiles";

                try {
                    // Splits @percents on whitespace, e.g. "25 75" gives [25, 75]; a token
                    // rejected with NumberFormatException turns into IllegalArgumentException.
                    aggregationConfiguration.put("percents", Stream.of(aggregationElement.attributeValue("percents", "50").split("\\s+"))
                            .map(JsonNumber::of)
                            .collect(
                                    JsonArray::new,
                                    this::addNumberToArray,
                                    this::unsupportedOperation
                            ));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("@percents does not contain valid numbers", e);
                }
                aggregationConfiguration.put("keyed", false);
                break;
            case "Sum":
            case "Avg":
            case "Min":
            case "Max":
                // Maps to the aggregation of the lowercased name, e.g. Avg to avg; any other
                // element name rejects the whole request.
                aggregationFunction = aggregationElement.getName().toLowerCase();
                break;
            default:
                throw new IllegalArgumentException("Element <" + aggregationElement.getName() + "> is not supported.");
        }

        aggregationJson.put(aggregationFunction, aggregationConfiguration);

        return new AbstractMap.SimpleEntry<>(JsonString.of(aggregationElement.getName()), aggregationJson);
    }

    private void addNumberToArray(JsonArray array, JsonNumber value) {
        array.add(value);
    }

    private Map.Entry<JsonString, JsonObject> createAggregationBucket(Element groupBy) {
        JsonObject currentBucket = new JsonObject();
        JsonObject bucketDefinition = new JsonObject();

        switch (groupBy.getName()) {
            case "MeasurementPoint":
                bucketDefinition.put("field", "measurementPointId.keyword");
                bucketDefinition.put("size", ELASTICSEARCH_AGGREGATION_BUCKET_SIZE);
                currentBucket.put("terms", bucketDefinition);
                break;
            case "Metric":
                bucketDefinition.put("field", "metricType.keyword");
                bucketDefinition.put("size", ELASTICSEARCH_AGGREGATION_BUCKET_SIZE);
                currentBucket.put("terms", bucketDefinition);
                break;
            case "Timestamp":
                bucketDefinition.put("field", "timestamp");
                if (isEmptyTrim(groupBy.attributeValue("interval")))
                    throw new IllegalArgumentException("Required @interval is empty or does not exist.");

                bucketDefinition.put("interval", groupBy.attributeValue("interval"));
                bucketDefinition.put("time_zone", groupBy.attributeValue("timezone", "UTC"));
                currentBucket.put("date_histogram", bucketDefinition);
                break;
            default:
                throw new IllegalArgumentException("Element <" + groupBy.getName() + "> is not supported.");
        }
        return new AbstractMap.SimpleEntry<>(JsonString.of(groupBy.getName()), currentBucket);
    }

    /**
     * Writes took and total as root attributes, then Data elements from the hits, then the
     * aggregation tree; aggregations are read only when the hits array is present, even if it is
     * empty.
     */
    private void createXmlFromJsonResult(Element root, JsonObject result) throws ClassCastException {
        root.addAttribute("took", JSON_SERIALIZER.serialize(result.get("took")));
        JsonObject hitsRootObject = (JsonObject) result.get("hits");
        root.addAttribute("total", JSON_SERIALIZER.serialize(hitsRootObject.get("total")));

        if (hitsRootObject == null)
            return;
        JsonArray hitsArray = (JsonArray) hitsRootObject.get("hits");
        if (hitsArray == null)
            return;

        // Each hit is added under its MeasurementPoint and Metric, which are created the first
        // time they are seen.
        hitsArray.content.stream()
                .map(JsonObject.class::cast)
                .forEach(hit -> addJsonSourceToDocument(root, hit));

        JsonObject aggregations = (JsonObject) result.get("aggregations");
        if (aggregations == null)
            return;

        // Each top-level aggregation is mapped with the root as parent, so there the total
        // attribute decides forceNullValues.
        aggregations.forEach((e) -> buildXmlBucketHierarchy(root, e));
    }

    /**
     * Function values are written only below an element whose count is not "0". The root has no
     * count attribute, so its total of hits stands for it.
     * Entries with other names, like key or doc_count, are ignored.
     */
    private void buildXmlBucketHierarchy(Element parent, Map.Entry<JsonString, JsonValue> entry) {
        // Example: a date_histogram bucket with doc_count 0 gets count="0", so an Avg below it is
        // written without text.
        boolean forceNullValues = "0".equals(parent.attributeValue("count", parent.attributeValue("total")));
        String entryKey = entry.getKey().content;
        switch (entryKey) {
            case "Timestamp":
            case "MeasurementPoint":
            case "Metric":
                ((JsonArray) ((JsonObject) entry.getValue()).get("buckets")).content.stream()
                        .map(JsonObject.class::cast)
                        .forEach(bucket -> addBucketToElement(parent, entryKey, bucket));
                break;
            case "Sum":
            case "Min":
            case "Max":
            case "Avg":
                Element functionElement = parent.addElement(entryKey);
                if (!forceNullValues)
                    functionElement.addText(JSON_SERIALIZER.serialize(((JsonObject) entry.getValue()).get("value")));
                break;
            case "Median":
            case "Percentiles":
                Element percentilesElement = parent.addElement(entryKey);
                ((JsonArray) ((JsonObject) entry.getValue()).get("values")).content.stream()
                        .map(JsonObject.class::cast)
                        .forEach(o -> addPercentilePercentValueToElement(percentilesElement, o, forceNullValues));
                break;
            default:
                break;
        }

    }

    private void addPercentilePercentValueToElement(Element parent, JsonObject percent, boolean forceNullValues) {
        // The element name is Percent followed by the serialized key, so it depends on how that
        // number serializes; the value text is skipped when forceNullValues is set.
        Element percentElement = parent.addElement("Percent" + JSON_SERIALIZER.serialize(percent.get("key")));
        if (!forceNullValues)
            percentElement.addText(JSON_SERIALIZER.serialize(percent.get("value")));
    }

    private void addBucketToElement(Element parent, String bucketName, JsonObject bucket) {
        // date_histogram buckets carry key_as_string, which is preferred; terms buckets fall back
        // to key, which is cast to a JSON string.
        String bucketKey = ((JsonString) Optional.ofNullable(bucket.get("key_as_string"))
                .orElse(bucket.get("key"))).content;
        String bucketCount = JSON_SERIALIZER.serialize(bucket.get("doc_count"));
        Element element = parent.addElement(bucketName)
                .addAttribute("key", bucketKey)
                .addAttribute("count", bucketCount);

        // Recurses over every member of the bucket: key, doc_count and key_as_string fall to the
        // default branch, while nested aggregations add child elements.
        bucket.content.entrySet().forEach((e) -> buildXmlBucketHierarchy(element, e));
    }

    /**
     * measurementPointId, metricType, timestamp and float are read with fixed JSON types, and a
     * wrong type throws ClassCastException; name, unit and comment are used only when they are
     * non-blank strings.
     */
    private void addJsonSourceToDocument(Element root, JsonObject hit) throws ClassCastException {
        String id = ((JsonString) hit.get("_id")).content;
        JsonObject source = (JsonObject) hit.get("_source");

        String measurementPointId = ((JsonString) source.get("measurementPointId")).content;
        JsonValue measurementPointName = source.get("measurementPointName");
        String metricType = ((JsonString) source.get("metricType")).content;
        JsonValue metricName = source.get("metricName");
        JsonValue metricUnit = source.get("metricUnit");
        JsonValue comment = source.get("comment");
        String timestamp = ((JsonString) source.get("timestamp")).content;
        String value = ((JsonNumber) source.get("float")).content.toString();

        // Name and unit come from the first hit seen for a point or metric; later hits with other
        // names do not change the element.
        Element measurementPoint = Optional.ofNullable(childWithAttribute(root, "MeasurementPoint", "id", measurementPointId))
                .orElseGet(() -> createMeasurementPoint(root, measurementPointId, measurementPointName));

        Element metric = Optional.ofNullable(childWithAttribute(measurementPoint, "Metric", "type", metricType))
                .orElseGet(() -> createMetric(measurementPoint, metricType, metricName, metricUnit));

        Element data = metric.addElement("Data");
        data.addAttribute("id", id);
        data.addElement("Timestamp").setText(timestamp);
        stringValueOf(comment).ifPresent(o -> data.addElement("Comment").setText(o));
        data.addElement("Float").setText(value);
    }

    // Looks up a child by attribute value without building an XPath expression from the value
    private Element childWithAttribute(Element parent, String name, String attribute, String value) {
        for (Element child : elements(parent, name)) {
            if (value.equals(child.attributeValue(attribute)))
                return child;
        }
        return null;
    }

    private Element createMeasurementPoint(Element root, String id, JsonValue name) {
        Element measurementPoint = root.addElement("MeasurementPoint")
                .addAttribute("id", id);
        stringValueOf(name).ifPresent(o -> measurementPoint.addElement("Name").setText(o));
        return measurementPoint;
    }

    private Element createMetric(Element measurementPoint, String type, JsonValue name, JsonValue unit) {
        Element metric = measurementPoint.addElement("Metric")
                .addAttribute("type", type);

        stringValueOf(name).ifPresent(o -> metric.addElement("Name").setText(o));
        stringValueOf(unit).ifPresent(o -> metric.addElement("Unit").setText(o));

        return metric;
    }

    /**
     * Only non-blank JSON strings count; null, numbers or blank strings give empty, so no element
     * is written.
     */
    private Optional<String> stringValueOf(JsonValue json) {
        if (json instanceof JsonString && isNotEmptyTrim(((JsonString) json).content))
            return Optional.of(((JsonString) json).content);

        return Optional.empty();
    }

    /**
     * Collects the trimmed text of every node at xpath into a terms filter on the given field; no
     * matching node gives no filter. Example: two MeasurementPoints/Id elements A and B give terms
     * on measurementPointId.keyword with [A, B].
     */
    private Optional<JsonObject> createTermsJson(Element request, String xpath, String term) {
        JsonArray array = DOM4jUtils.selectNodes(request, xpath)
                .stream()
                .map(Node::getText)
                .map(String::trim)
                .collect(
                        JsonArray::new,
                        this::addToJsonArray,
                        this::unsupportedOperation
                );

        if (array.size() == 0)
            return Optional.empty();

        JsonObject terms = new JsonObject();
        JsonObject key = new JsonObject();
        key.put(term, array);
        terms.put("terms", key);
        return Optional.of(terms);
    }

    /**
     * Combiner for reduce and collect, which only parallel streams invoke; the streams in this
     * class are sequential, so it does not run.
     */
    private <T> T unsupportedOperation(T a, T b) {
        throw new UnsupportedOperationException("Parallel streams are not supported");
    }

    private void addToJsonArray(JsonArray array, String value) {
        array.add(value);
    }

    private Optional<JsonObject> createRangeJson(Element request) {
        boolean hasStart = isNotEmptyTrim(request.attributeValue("start"));
        boolean hasStop = isNotEmptyTrim(request.attributeValue("stop"));

        if (!hasStart && !hasStop)
            return Optional.empty();

        JsonObject condition = new JsonObject();
        if (hasStart)
            condition.put("gte", request.attributeValue("start"));
        if (hasStop)
            condition.put("lte", request.attributeValue("stop"));

        JsonObject range = new JsonObject();
        JsonObject timestamp = new JsonObject();
        timestamp.put("timestamp", condition);
        range.put("range", timestamp);

        return Optional.of(range);
    }

    private void configureHttpAdapter() throws AdapterException {
        try {
            // getPort gives -1 when the URL names no port, and that value is passed on; each
            // request later sets its own path, replacing the one set here.
            URL url = new URL(config.url);
            http.getConfigurationBean().setProtocol(url.getProtocol());
            http.getConfigurationBean().setHost(url.getHost());
            http.getConfigurationBean().setPort(url.getPort());
            http.getConfigurationBean().setPath(url.getPath());
        } catch (MalformedURLException e) {
            throw new AdapterException("Invalid URL configuration: " + config.url, e);
        }
    }

    /**
     * Last of three format passes: fills the %1$s and %2$s left open by metricToJsonString with
     * the quoted id and escaped name; values inserted here face no further pass, so they need no %
     * doubling.
     */
    private Stream<String> measurementPointToJsonString(Element measurementPoint) {
        String id = jsonString(measurementPoint.attributeValue("id"));
        String name = escape(measurementPoint.elementTextTrim("Name"));

        return elements(measurementPoint, "Metric").stream()
                .flatMap(this::metricToJsonString)
                .map(metricsJsonString -> String.format(metricsJsonString, id, name));
    }

    /**
     * Second pass: fills the type into _type and metricType and inserts name and unit; one pass
     * remains, so these have % doubled once, e.g. a unit % becomes %% here and % again after the
     * last pass.
     */
    private Stream<String> metricToJsonString(Element metric) {
        String type = formatLiteral(jsonString(metric.attributeValue("type")));
        String name = formatLiteral(escape(metric.elementTextTrim("Name")));
        String unit = formatLiteral(escape(metric.elementTextTrim("Unit")));

        // %1$s and %2$s are kept as placeholders for the measurement point id and name
        return elements(metric, "Data").stream()
                .map(this::dataToJsonString)
                .map(dataJsonString -> String.format(dataJsonString, type, "%1$s", "%2$s", type, name, unit));
    }

    /**
     * First pass builds both bulk lines with placeholders %1$s to %6$s. Comment and _id go in
     * directly, so their % is doubled twice to survive the two passes still to come: 5% becomes
     * 5%%%% here, 5%% after the second pass and 5% after the third.
     */
    private String dataToJsonString(Element data) {
        String idJsonStringPart = Optional
                .ofNullable(data.attributeValue("id"))
                .map(id -> ", \"_id\":" + formatLiteral(formatLiteral(escape(id))))
                .orElse("");

        // Timestamp must be an ISO date-time with an offset or zone to yield an Instant; without a
        // Timestamp element the current time is used. It is written back as a UTC ISO instant and
        // also chooses the dated index.
        Instant timestamp = Instant.from(Optional
                .ofNullable(data.elementTextTrim("Timestamp"))
                .map(DateTimeFormatter.ISO_DATE_TIME::parse)
                .orElse(Instant.now()));
        String comment = data.elementTextTrim("Comment");
        // The Float text is parsed and reprinted, so 1.50 is stored as 1.5; non-numeric text
        // throws NumberFormatException.
        String value = String.valueOf(Float.parseFloat(data.elementTextTrim("Float")));

        return "{\"index\":{\"_index\":\"" + getCurrentIndex(timestamp) + "\", \"_type\":%1$s" + idJsonStringPart + "}}\n" +
                "{" +
                "\"measurementPointId\":%2$s," +
                "\"measurementPointName\":%3$s," +
                "\"metricType\": %4$s," +
                "\"metricName\": %5$s," +
                "\"metricUnit\": %6$s," +
                "\"comment\": " + formatLiteral(formatLiteral(escape(comment))) + "," +
                "\"timestamp\": \"" + DateTimeFormatter.ISO_INSTANT.format(timestamp) + "\"," +
                "\"float\": " + value +
                "}\n";
    }

    private String getCurrentIndex(Instant timestamp) {
        // Index name, a hyphen and the pattern applied to the timestamp as a UTC local date-time;
        // without a pattern the plain index is used.
        return config.indexDateFormat.map(formatter -> config.index + "-" + formatter.format(LocalDateTime.ofInstant(timestamp, ZoneId.of("Z")))).orElse(config.index);
    }

    /**
     * Null or blank input gives null, which ends up as the JSON literal null once formatted.
     */
    private String escape(String string) {
        if (isEmptyTrim(string))
            return null;

        return JSON_SERIALIZER.serialize(JsonString.of(string));
    }

    private String jsonString(String string) {
        return JSON_SERIALIZER.serialize(JsonString.of(String.valueOf(string)));
    }

    /**
     * Doubles each % so the text passes one String.format pass as a literal; null is passed
     * through so it can still format as null.
     */
    private static String formatLiteral(String string) {
        return string == null ? null : string.replace("%", "%%");
    }
}
