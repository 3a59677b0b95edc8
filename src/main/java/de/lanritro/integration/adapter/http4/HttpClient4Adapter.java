/*
 * Sends one HTTP request per do... call through Apache HttpClient. The server first fills the
 * Configuration bean through its setters and then calls init, which hands over the Status that
 * every request writes to, so init must come before any do... call. execute builds the target host
 * and an optional proxy host from the configuration. It derives the preferred authentication
 * schemes, registers credentials for each scheme and puts preemptive Basic schemes in an auth
 * cache. It then opens a fresh client, sends the request, stores the response code and wraps the
 * body in an X4Document. GET and DELETE send no body, while POST and PUT send the input document.
 */
package de.lanritro.integration.adapter.http4;

import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.util.StringUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.ChallengeState;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP adapter on Apache HttpClient 4.5. Each do... method sends one request to
 * protocol://host[:port]/path[?query]; the status gets the response code and the body is returned.
 * A request that cannot be sent sets the status to error and returns an error document.
 */
public class HttpClient4Adapter implements Adapter {

    /**
     * Target address, credentials and proxy. Credentials are offered to the schemes whose allow flag
     * is set; preemptive Basic sends them up front.
     */
    public static class Configuration {
        String protocol = "http";
        String host;
        /**
         * -1 leaves the port out of the URI, so the protocol's default port applies.
         */
        int port = -1;
        /**
         * A path without a leading slash gets one in uri(), so "api" and "/api" give the same
         * request.
         */
        String path = "";
        /**
         * Appended after "?" only when StringUtils.isNotEmptyTrim accepts it.
         */
        String query;
        /**
         * While this is null, addCredentials registers nothing for the target, so the allow flags
         * alone send no credentials.
         */
        String username;
        String password;
        /**
         * Used only for the NTLM scheme, where they go into NTCredentials together with username
         * and password.
         */
        String ntlmWorkstation;
        String ntlmDomain;
        boolean allowBasic;
        boolean allowDigest;
        boolean allowNtlm;
        boolean allowSpnego;
        /**
         * Also puts Basic in the preferred scheme list, so the credentials get a Basic scope even
         * when allowBasic is false.
         */
        boolean usePreemptiveBasicAuth;
        /**
         * When false, every proxy setting below is ignored and the request goes directly to the
         * target.
         */
        boolean useProxy;
        String proxyHost;
        /**
         * Passed to HttpHost unchanged; -1 lets the proxy host fall back to its scheme's default
         * port.
         */
        int proxyPort = -1;
        String proxyUsername;
        String proxyPassword;
        String proxyNtlmWorkstation;
        String proxyNtlmDomain;
        boolean proxyAllowBasic;
        boolean proxyAllowDigest;
        boolean proxyAllowNtlm;
        boolean proxyAllowSpnego;
        boolean proxyUsePreemptiveBasicAuth;

        public void setUsername(String username) {
            this.username = username;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setNtlmWorkstation(String ntlmWorkstation) {
            this.ntlmWorkstation = ntlmWorkstation;
        }

        public void setNtlmDomain(String ntlmDomain) {
            this.ntlmDomain = ntlmDomain;
        }

        public void setAllowBasic(boolean allowBasic) {
            this.allowBasic = allowBasic;
        }

        public void setAllowDigest(boolean allowDigest) {
            this.allowDigest = allowDigest;
        }

        public void setAllowNtlm(boolean allowNtlm) {
            this.allowNtlm = allowNtlm;
        }

        public void setAllowSpnego(boolean allowSpnego) {
            this.allowSpnego = allowSpnego;
        }

        public void setUsePreemptiveBasicAuth(boolean usePreemptiveBasicAuth) {
            this.usePreemptiveBasicAuth = usePreemptiveBasicAuth;
        }

        public void setUseProxy(boolean useProxy) {
            this.useProxy = useProxy;
        }

        public void setProxyHost(String proxyHost) {
            this.proxyHost = proxyHost;
        }

        public void setProxyPort(int proxyPort) {
            this.proxyPort = proxyPort;
        }

        public void setProxyUsername(String proxyUsername) {
            this.proxyUsername = proxyUsername;
        }

        public void setProxyPassword(String proxyPassword) {
            this.proxyPassword = proxyPassword;
        }

        public void setProxyNtlmWorkstation(String proxyNtlmWorkstation) {
            this.proxyNtlmWorkstation = proxyNtlmWorkstation;
        }

        public void setProxyNtlmDomain(String proxyNtlmDomain) {
            this.proxyNtlmDomain = proxyNtlmDomain;
        }

        public void setProxyAllowBasic(boolean proxyAllowBasic) {
            this.proxyAllowBasic = proxyAllowBasic;
        }

        public void setProxyAllowDigest(boolean proxyAllowDigest) {
            this.proxyAllowDigest = proxyAllowDigest;
        }

        public void setProxyAllowNtlm(boolean proxyAllowNtlm) {
            this.proxyAllowNtlm = proxyAllowNtlm;
        }

        public void setProxyAllowSpnego(boolean proxyAllowSpnego) {
            this.proxyAllowSpnego = proxyAllowSpnego;
        }

        public void setProxyUsePreemptiveBasicAuth(boolean proxyUsePreemptiveBasicAuth) {
            this.proxyUsePreemptiveBasicAuth = proxyUsePreemptiveBasicAuth;
        }
        public void setProtocol(String protocol) {
            this.protocol = protocol;
        }

        public void setHost(String host) {
            this.host = host;
        }

        /**
         * @param port the port, -1 for the protocol's default
         */
        public void setPort(int port) {
            this.port = port;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        /**
         * @param query the query string, already encoded; it is sent as it is
         */
        public void setQuery(String query) {
            this.query = query;
        }
    }

    /**
     * One instance for the adapter's lifetime; the server's setters change it in place, and
     * execute reads it anew on every call, so a change between calls applies to the next request.
     */
    private final Configuration config = new Configuration();

    /**
     * The caller's object, kept so the caller sees the response code or the error that execute
     * stores.
     */
    private Status status;

    @Override
    public void init(Status status, long actionId) {
        this.status = status;
    }

    @Override
    public Configuration getConfigurationBean() {
        return config;
    }

    /**
     * Nothing outlives a call, because execute closes its client and response before it returns.
     */
    @Override
    public void cleanup() {
    }

    /**
     * The input is ignored and the request carries no body.
     */
    public X4Document doGet(X4Document input) {
        return execute("GET", null);
    }

    /**
     * The input's text is sent as the body, labelled with the input's MIME type and encoding; a
     * null input sends no body.
     */
    public X4Document doPost(X4Document input) {
        return execute("POST", input);
    }

    public X4Document doPut(X4Document input) {
        return execute("PUT", input);
    }

    /**
     * Like GET, this sends no body whatever the input holds.
     */
    public X4Document doDelete(X4Document input) {
        return execute("DELETE", null);
    }

    /**
     * Each call builds all client state from scratch, so no connection or authentication state
     * carries over from one call to the next.
     */
    private X4Document execute(String method, X4Document input) {
        HttpHost target = new HttpHost(config.host, config.port, config.protocol);
        HttpHost proxy = config.useProxy ? new HttpHost(config.proxyHost, config.proxyPort) : null;
        // The list order Basic, Digest, NTLM, SPNEGO is the preference order; for example,
        // allowDigest with usePreemptiveBasicAuth gives [Basic, Digest].
        List<String> targetSchemes = schemes(config.allowBasic || config.usePreemptiveBasicAuth, config.allowDigest, config.allowNtlm, config.allowSpnego);
        List<String> proxySchemes = schemes(config.proxyAllowBasic || config.proxyUsePreemptiveBasicAuth, config.proxyAllowDigest, config.proxyAllowNtlm, config.proxyAllowSpnego);

        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        addCredentials(credentials, target, targetSchemes, config.username, config.password, config.ntlmWorkstation, config.ntlmDomain);
        AuthCache authCache = new BasicAuthCache();
        // A BasicScheme in the cache makes the client send the Authorization header with the first
        // request, without waiting for a 401 challenge.
        if (config.usePreemptiveBasicAuth)
            authCache.put(target, new BasicScheme());
        if (proxy != null) {
            addCredentials(credentials, proxy, proxySchemes, config.proxyUsername, config.proxyPassword, config.proxyNtlmWorkstation, config.proxyNtlmDomain);
            // ChallengeState.PROXY makes the cached scheme answer as a proxy, so its header is
            // Proxy-Authorization.
            if (config.proxyUsePreemptiveBasicAuth)
                authCache.put(proxy, new BasicScheme(ChallengeState.PROXY));
        }
        HttpClientContext context = HttpClientContext.create();
        context.setCredentialsProvider(credentials);
        context.setAuthCache(authCache);

        // A null proxy means a direct connection.
        RequestConfig.Builder requestConfig = RequestConfig.custom().setProxy(proxy);
        // A list is set only when it has entries, so with no flags set the client keeps its
        // default scheme order.
        if (!targetSchemes.isEmpty())
            requestConfig.setTargetPreferredAuthSchemes(targetSchemes);
        if (!proxySchemes.isEmpty())
            requestConfig.setProxyPreferredAuthSchemes(proxySchemes);

        // A new client for every request, closed by try-with-resources once the body has been
        // read.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            // The URI is a plain string from uri(); a malformed one raises
            // IllegalArgumentException, which the catch below turns into an error document.
            RequestBuilder request = RequestBuilder.create(method).setUri(uri()).setConfig(requestConfig.build());
            if (input != null)
                request.setEntity(new StringEntity(input.getAsString(), ContentType.create(input.getMimeType(), input.getEncoding())));

            try (CloseableHttpResponse response = client.execute(request.build(), context)) {
                // The raw HTTP code goes into the status, so 200 or 404 is stored as it is, and
                // Status.toString prints such codes as numbers.
                status.setStatus(response.getStatusLine().getStatusCode());
                HttpEntity entity = response.getEntity();
                // getOrDefault also copes with a null entity, falling back to the library's
                // default content type.
                ContentType contentType = ContentType.getOrDefault(entity);
                // UTF-8 is used only when the content type has no charset parameter, for example a
                // bare "application/json".
                Charset charset = contentType.getCharset() == null ? StandardCharsets.UTF_8 : contentType.getCharset();
                // A response without an entity, such as a 204, gives an empty body rather than an
                // exception.
                String body = entity == null ? "" : EntityUtils.toString(entity, charset);
                // The returned document carries the charset actually used for decoding and the
                // response's MIME type.
                return X4DocumentFactory.createX4Document(body, charset.name(), contentType.getMimeType());
            }
        } catch (IOException | IllegalArgumentException e) {
            // This overwrites any response code already stored, so the caller sees ERROR whenever
            // no document was read.
            status.setError();
            return X4DocumentFactory.createX4Document(e);
        }
    }

    private String uri() {
        return config.protocol + "://" + config.host + (config.port >= 0 ? ":" + config.port : "")
                + (config.path.startsWith("/") ? "" : "/") + config.path
                + (StringUtils.isNotEmptyTrim(config.query) ? "?" + config.query : "");
    }

    /**
     * Returns an empty list when no flag is set, which execute takes as "keep the client's
     * default".
     */
    private static List<String> schemes(boolean basic, boolean digest, boolean ntlm, boolean spnego) {
        List<String> schemes = new ArrayList<>();
        if (basic)
            schemes.add(AuthSchemes.BASIC);
        if (digest)
            schemes.add(AuthSchemes.DIGEST);
        if (ntlm)
            schemes.add(AuthSchemes.NTLM);
        if (spnego)
            schemes.add(AuthSchemes.SPNEGO);
        return schemes;
    }

    /**
     * Adds one credentials entry per scheme, scoped to the host name, port, any realm and that
     * scheme. A port of -1 equals AuthScope.ANY_PORT, so the entry then matches every port on that
     * host. NTLM gets NTCredentials with workstation and domain, and every other scheme gets
     * username and password.
     */
    private static void addCredentials(BasicCredentialsProvider provider, HttpHost host, List<String> schemes,
                                       String username, String password, String workstation, String domain) {
        if (username == null)
            return;
        for (String scheme : schemes) {
            AuthScope scope = new AuthScope(host.getHostName(), host.getPort(), AuthScope.ANY_REALM, scheme);
            provider.setCredentials(scope, AuthSchemes.NTLM.equals(scheme)
                    ? new NTCredentials(username, password, workstation, domain)
                    : new UsernamePasswordCredentials(username, password));
        }
    }
}
