/*
 * Starts AdapterRunner in a separate JVM with the test's own class path, passing the adapter class
 * name, the operation and key=value settings as arguments. The tests check the exit code, standard
 * output and standard error. One case is an adapter refused for a missing licence, and the other a
 * connector call whose status and answer are printed.
 */
package de.lanritro.integration.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AdapterRunnerTest {

    private static final String URL = System.getProperty("elasticsearch.url", "http://localhost:9200");

    @Test
    void adapterWithDenyReactionIsRefused() throws Exception {
        Process process = run("ElasticsearchTimeSeries", "doGet", "url=" + URL, "index=x");

        // Exit code 3 goes with the refusal message on standard error, and nothing is printed to
        // standard output.
        assertEquals(3, process.waitFor());
        assertEquals("", new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).contains("requires a licence, and none is installed: refused."));
    }

    @Test
    void connectorRunsWithSettingsFromArguments() throws Exception {
        // The boolean and integer settings are passed as text like the rest. The index does not
        // exist, so the printed answer is the server's 404 error.
        Process process = run("ElasticsearchConnector", "doGetJSONDocument", "url=" + URL, "index=runner-test-missing", "type=t", "id=1",
                "allowBasic=true", "proxyPort=3128");
        // Output is read before waitFor, so the child cannot block on a full output pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(0, process.waitFor());
        assertTrue(output.startsWith("Status: 404\n{\"error\":"), output);
        assertTrue(output.contains("\"index\":\"runner-test-missing\""), output);
    }

    private static Process run(String... arguments) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), AdapterRunner.class.getName()));
        command.addAll(List.of(arguments));
        // Standard input comes from /dev/null, so the child reads end of input at once instead of
        // sharing the test's input.
        return new ProcessBuilder(command).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
    }
}
