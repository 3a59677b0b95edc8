// Stand-in launcher, not part of the adapters: it starts the real Elasticsearch 5.6 server
// embedded in this process on 127.0.0.1, for manual runs and the tests.
package stub.elasticsearch;

import java.nio.file.Path;
import java.util.Collections;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * Starts a single node; the data lies under target/elasticsearch. The HTTP port is 9200 unless
 * the system property http.port says otherwise.
 */
public class ElasticsearchLauncher {

    private static class EmbeddedNode extends Node {
        EmbeddedNode(Settings settings) {
            super(InternalSettingsPreparer.prepareEnvironment(settings, null), Collections.singletonList(Netty4Plugin.class));
        }
    }

    public static void main(String[] args) throws Exception {
        Path home = Path.of(System.getProperty("path.home", "stubs/elasticsearch/target/elasticsearch")).toAbsolutePath();
        Settings settings = Settings.builder()
                .put("path.home", home.toString())
                .put("cluster.name", "stub")
                .put("network.host", "127.0.0.1")
                .put("http.port", System.getProperty("http.port", "9200"))
                .put("transport.type", "netty4")
                .put("http.type", "netty4")
                .build();
        new EmbeddedNode(settings).start();
        System.out.println("Elasticsearch started on 127.0.0.1:" + settings.get("http.port"));
        // The node's threads are daemons; keep the process alive until it is stopped.
        Thread.currentThread().join();
    }
}
