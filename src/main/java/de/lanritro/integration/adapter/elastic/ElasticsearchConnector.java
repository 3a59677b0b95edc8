/*
 * Connects the integration platform to an Elasticsearch REST endpoint by driving an embedded
 * HttpClient4Adapter. init splits the configured URL into protocol, host, port and base path on
 * that adapter. Each endpoint then appends index, type, id or _search segments to the path before
 * a POST, GET or DELETE. The XML endpoints wrap the JSON ones, and a Json2Converter converts
 * bodies between XML and JSON. After each request the shared Status is remapped from the response
 * code, and missing arguments come back as error documents rather than exceptions.
 */
package de.lanritro.integration.adapter.elastic;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.http4.HttpClient4Adapter;
import de.lanritro.integration.adapter.json.Json2Converter;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.StringUtils;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * An Elasticsearch connector.
 * <p>
 * This connector allows x4-Integration to connect Elasticsearch via REST, using the HTTP v4 connector {@link HttpClient4Adapter}.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
@RequiresLicense(violationReaction = Reaction.Log)
public class ElasticsearchConnector implements Adapter {

    private static final Pattern URL_PATTERN = Pattern.compile("^([^:]+)://([^:/]+)(:([0-9]+))?(/.*)?$");

    /**
     * Path segment appended for a GET without an id, and for every URI search.
     */
    private static final String SEARCH_PATH = "_search";

    /**
     * Connector configuration; authentication and proxy settings are passed on to the embedded HTTP adapter.
     */
    public class Configuration {

        /**
         * Only these four values are kept in this bean. url is parsed in init, and index, type and
         * id are read by each endpoint as path segments.
         */
        String url;
        String index;
        String type;
        String id;

        public void setUrl(String url) {
            this.url = url;
        }

        public void setIndex(String index) {
            this.index = index;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * Configuration is an inner class, so this and the following setters write straight into
         * the embedded HTTP adapter's configuration bean instead of storing anything here.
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

    /**
     * The configuration.
     */
    private final Configuration config = new Configuration();

    /**
     * HTTP4 adapter for communication.
     */
    private HttpClient4Adapter http = new HttpClient4Adapter();

    /**
     * Json converter.
     */
    private Json2Converter jsonConverter = new Json2Converter();

    /**
     * The status.
     */
    private Status status;


    public void init(Status status, long actionId) throws AdapterException {
        this.status = status;

        // Runs before http.init, so protocol, host, port and path are already on the HTTP
        // adapter's bean when it is initialised. url must be set by now, and an unmatched URL
        // throws before either adapter is initialised.
        configureHttpAdapter();

        http.init(status, actionId);
        jsonConverter.init(status, actionId);
    }

    @Override
    public Configuration getConfigurationBean() {
        return config;
    }

    public void cleanup() throws AdapterException {

    }

//    -------------- helper ----------------

    /**
     * Helper for doing a pre XML conversion, call of JSON function with first parameter and post XML conversion.
     *
     * @param input X4Document
     * @param f     Function to call
     * @return f(parameter-converted)
     */
    private X4Document translateAndCallFunction(X4Document input, Function<X4Document, X4Document> f) {
        // A null input stays null and is not converted. Otherwise the XML is turned into JSON
        // before f runs.
        X4Document result = f.apply(Optional.ofNullable(input).map(jsonConverter::doXML2JSON).orElse(null));

        try {
            return jsonConverter.doJSON2XML(result);
        } catch (Throwable e) {
            // If converting the JSON reply back to XML fails for any reason, the status is marked
            // as an error and the unconverted result is returned instead of throwing.
            status.setError();

            return result;
        }

    }

    /**
     * see {@link #translateAndCallFunction(X4Document, Function)}
     *
     * @param f Function to call
     * @return f() converted to XML
     */
    private X4Document translateAndCallFunction(Function<X4Document, X4Document> f) {
        // Used by endpoints whose JSON variant ignores its input, so nothing is converted on the
        // request side.
        return translateAndCallFunction(null, f);
    }

    /**
     * Reads and validate the URL configuration and to the HttpClient4Adapter.
     *
     * @throws AdapterException For any unexpected  invalid url.
     */
    private void configureHttpAdapter() throws AdapterException {
        Matcher matcher = URL_PATTERN.matcher(config.url);
        if (matcher.find()) {
            http.getConfigurationBean().setProtocol(matcher.group(1));
            http.getConfigurationBean().setHost(matcher.group(2));

            // Group 3 is the optional ':port' part. When it is absent, the HTTP adapter's port
            // setting is left untouched.
            if (Objects.nonNull(matcher.group(3))) {
                http.getConfigurationBean().setPort(Integer.parseInt(matcher.group(4)));
            }

            // The path is likewise only set when the URL has one.
            if (Objects.nonNull(matcher.group(5))) {
                http.getConfigurationBean().setPath(matcher.group(5));
            }
        } else {
            // A URL without a scheme, such as localhost:9200, fails to match and ends up here.
            throw new AdapterException("Invalid URL configuration: " + config.url, new Exception());
        }
    }

    /**
     * Appends a list subpaths to the configured path in the embedded HttpClient4Adapter, terminating by
     * the first empty/null subpath.
     *
     * @param subpaths Subpaths
     * @return true if all subpaths have been appended
     */
    private boolean appendToPath(String... subpaths) {
        boolean result = true;
        // Builds on whatever path the HTTP adapter already holds, so segments accumulate across
        // calls on the same instance.
        StringBuilder paths = new StringBuilder(http.getConfigurationBean().getPath()).append("/");

        for (String subpath : subpaths) {
            // Stops at the first blank segment, but the segments before it stay appended. With
            // base /es, index books and a blank type, the path becomes /es/books/ and false is
            // returned.
            if (StringUtils.isEmptyTrim(subpath)) {
                result = false;
                break;
            }
            paths.append(subpath).append("/");
        }

        // Collapses doubled slashes from the joining. For example, base /es/ gives /es//books/,
        // which becomes /es/books/.
        http.getConfigurationBean().setPath(paths.toString().replaceAll("/+", "/"));

        return result;
    }

    /**
     * Conversion of status codes from ES to X4i.
     *
     */
    private void adaptStatusCode() {
        // Reads the code the HTTP request left in status: 200 and 201 map to OK, 204 to the
        // timeout-exceeded state, and 500 and above to error. Any other code, such as 404, is left
        // as it is.
        if (status.getStatus() == 200 || status.getStatus() == 201) {
            status.setOk();
        }
        else if (status.getStatus() == 204) {
            // 204: No Content
            status.setTimeoutExceed();
        } else if (status.getStatus() >= 500) {
            status.setError();
        }
    }

//    --------------- endpoints ---------------

    /**
     * X4Document with XML Elasticsearch document
     *
     * @param input X4Document
     * @return X4Document
     */
    public X4Document doPutXMLDocument(X4Document input) {
        // The body goes from XML to JSON before the request, and the JSON reply goes back to XML.
        return translateAndCallFunction(input, this::doPutJSONDocument);
    }

    /**
     * X4Document GET XML
     *
     * @param input X4Document
     * @return X4Document
     */
    public X4Document doGetXMLDocument(X4Document input) {
        // The input is ignored because the GET carries no body; only the reply is converted.
        return translateAndCallFunction(this::doGetJSONDocument);
    }

    /**
     * X4Document DELETE XML
     *
     * @param input X4Document
     * @return X4Document
     */
    public X4Document doDeleteXMLDocument(X4Document input) {
        // As with GET, the input is ignored and only the reply is converted.
        return translateAndCallFunction(this::doDeleteJSONDocument);
    }

    /**
     * X4Document XML Search URI
     *
     * @param input X4Document
     * @return X4Document
     */
    public X4Document doURISearchXML(X4Document input) {
        // Passes the input unconverted, because the JSON search takes a raw query string or XML
        // elements itself. A failure converting the reply is not caught here, unlike in
        // translateAndCallFunction.
        return jsonConverter.doJSON2XML(doURISearchJSON(input));
    }

    /**
     * X4Document PUT JSON
     *
     * @param input X4Document
     * @return X4Document
     */
    public X4Document doPutJSONDocument(X4Document input) {
        // Index and type are mandatory. The id is optional and its result is ignored, so without
        // an id the body goes to the index/type path, e.g. /es/books/doc/.
        if (appendToPath(config.index, config.type)) {
            appendToPath(config.id);

            try {
                // input must be non-null here. Its encoding and MIME type are overwritten so the
                // HTTP adapter sends it as UTF-8 JSON.
                input.setEncoding(StandardCharsets.UTF_8.name());
                input.setMimeType("application/json");

                return http.doPost(input);
            } finally {
                // Runs even if the request throws, so the status is always remapped.
                adaptStatusCode();
            }

        } else {
            return errorDocumentIndexAndTypeRequired();
        }
    }

    /**
     * X4Document GET JSON
     *
     * @param input X4Document
     * @return X4Document
     */
    public X4Document doGetJSONDocument(X4Document input) {
        if (appendToPath(config.index, config.type)) {
            // Without an id, the GET becomes a search over index and type, e.g.
            // /es/books/doc/_search/.
            if (!appendToPath(config.id)) {
                appendToPath(SEARCH_PATH);
            }

            try {
                return http.doGet(null);
            } finally {
                adaptStatusCode();
            }
        } else {
            return errorDocumentIndexAndTypeRequired();
        }
    }

    /**
     * X4Document DELETE JSON
     *
     * @param input X4Document
     * @return X4Document
     */
    public X4Document doDeleteJSONDocument(X4Document input) {
        // All three segments are required. If one is blank, the segments before it still remain in
        // the adapter's path.
        if (appendToPath(config.index, config.type, config.id)) {
            try {
                return http.doDelete(null);
            } finally {
                adaptStatusCode();
            }

        } else {
            return errorDocumentIndexAndTypeAndIdRequired();
        }
    }

    /**
     * X4Document JSON Search URI
     *
     * @param input X4Document
     * @return X4Document
     */
    public X4Document doURISearchJSON(X4Document input) {
        // Both results are ignored, so a blank index or type just shortens the path. For example,
        // index books with no type gives /es/books/_search/.
        appendToPath(config.index, config.type);
        appendToPath(SEARCH_PATH);

        if (Objects.nonNull(input)) {
            String queryString = input.getAsString();

            // A body starting with '<' is parsed as XML, and each element that DOM4jUtils.elements
            // yields for the root becomes name=value. For example, q holding title:java and size
            // holding 5 give q=title%3Ajava&size=5. Any other body is used verbatim as the query
            // string.
            if (queryString.startsWith("<")) {
                try {
                    Element query = input.getAsDocument().getRootElement();
                    queryString = DOM4jUtils.elements(query).stream().map(this::createQueryParameter).collect(Collectors.joining("&"));
                } catch (DocumentException e) {
                    // XML that fails to parse ends the search before any request and returns the
                    // exception as a document with error status.
                    status.setError();
                    return X4DocumentFactory.createX4Document(e);
                }
            }

            // With a null input, no query is set here.
            http.getConfigurationBean().setQuery(queryString);
        }

        try {
            return http.doGet(null);
        } finally {
            adaptStatusCode();
        }
    }

    private String createQueryParameter(Element e) {
        try {
            // Only the element text is URL-encoded; the element name goes into the query
            // unchanged.
            return e.getName() + "=" + URLEncoder.encode(e.getText(), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e1) {
            // Unreachable in practice, since every Java platform must support UTF-8.
            throw new AssertionError("UTF-8 must be a supported encoding.");
        }
    }

//    ------ errors -------

    private X4Document errorDocumentIndexAndTypeRequired() {
        // Returned by PUT and GET when index or type is blank.
        return errorDocumentIllegalArgumentException("Index and Type must not be empty.");
    }


    private X4Document errorDocumentIndexAndTypeAndIdRequired() {
        // Returned by DELETE when index, type or id is blank.
        return errorDocumentIllegalArgumentException("Index, Type and Id must not be empty.");
    }

    /**
     * Generic IllegalArgumentException for errors.
     *
     * @param message The detail message.
     * @return X4Document.
     */
    private X4Document errorDocumentIllegalArgumentException(String message) {
        // Marks the shared status as an error and wraps the exception in a document, so callers
        // receive a reply document instead of an exception.
        status.setError();

        return X4DocumentFactory.createX4Document(new IllegalArgumentException(message));
    }
}
