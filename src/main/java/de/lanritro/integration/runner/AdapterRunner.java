/*
 * Runs one adapter call from the command line the way the integration server would. main loads the
 * adapter class, applies the RequiresLicense check and creates the adapter through its no-argument
 * constructor. It passes each name=value argument to the configuration bean's setters, calls init
 * with a new Status and action id 1, and then invokes the named do... method with the document
 * read from standard input. Finally it prints the status and the output and calls cleanup. It
 * exits with 2 on bad usage, 3 on a denied licence and 1 when init fails.
 */
package de.lanritro.integration.runner;

import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Does the integration server's part for one adapter call:
 * {@code AdapterRunner <adapter class> <do... method> [name=value ...]}, with the input document on
 * standard input (empty input: none). No licence is installed here, so an adapter that requires one
 * is refused if its reaction is {@link Reaction#Deny}.
 */
public class AdapterRunner {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdapterRunner.class);

    /**
     * Prefixed only to class names without a dot; a name that contains a dot is loaded as given.
     */
    private static final String ADAPTER_PACKAGE = "de.lanritro.integration.adapter.elastic.";

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: AdapterRunner <adapter class> <do... method> [name=value ...] < input");
            System.exit(2);
        }
        Class<?> adapterClass = Class.forName(args[0].contains(".") ? args[0] : ADAPTER_PACKAGE + args[0]);

        RequiresLicense license = adapterClass.getAnnotation(RequiresLicense.class);
        // Only a Deny reaction stops the run; any other reaction logs a warning and continues.
        if (license != null && license.violationReaction() == Reaction.Deny) {
            System.err.println(adapterClass.getSimpleName() + " requires a licence, and none is installed: refused.");
            System.exit(3);
        } else if (license != null) {
            LOGGER.warn("{} requires a licence, and none is installed.", adapterClass.getSimpleName());
        }

        // The class needs a public no-argument constructor and must implement Adapter, or the cast
        // fails.
        Adapter adapter = (Adapter) adapterClass.getConstructor().newInstance();
        // configure calls getClass on the bean, so an adapter whose bean is null, such as
        // Json2Converter, must be run without settings.
        for (int i = 2; i < args.length; i++)
            configure(adapter.getConfigurationBean(), args[i]);

        Status status = new Status();
        try {
            // The action id is always 1 here.
            adapter.init(status, 1);
        } catch (AdapterException e) {
            System.err.println("init failed: " + e.getMessage());
            System.exit(1);
        }
        // The method must be public and take one X4Document; an exception thrown by the adapter
        // arrives wrapped in InvocationTargetException and ends main before the status is printed.
        X4Document output = (X4Document) adapterClass.getMethod(args[1], X4Document.class).invoke(adapter, readInput());

        // Status prints its named constants or the raw number, so an HTTP response shows as
        // "Status: 200".
        System.out.println("Status: " + status);
        System.out.println(output == null ? "(no document)" : output.getAsString());
        // Reached only when the call returns normally.
        adapter.cleanup();
    }

    /**
     * Reads all of standard input as UTF-8; blank input gives null, and any other input is trimmed
     * and labelled text/plain.
     */
    private static X4Document readInput() throws IOException {
        String input = new String(System.in.readAllBytes(), StandardCharsets.UTF_8);
        return input.isBlank() ? null : X4DocumentFactory.createX4Document(input.trim(), StandardCharsets.UTF_8.name(), "text/plain");
    }

    /**
     * Calls the bean's setter for a name=value argument, converting the value to the setter's
     * String, int or boolean parameter.
     */
    private static void configure(Object bean, String argument) throws ReflectiveOperationException {
        // A separator below 1 rejects both a missing "=" (-1) and an empty name (0); an empty
        // value is allowed.
        int separator = argument.indexOf('=');
        if (separator < 1)
            throw new IllegalArgumentException("Expected name=value: " + argument);
        String name = argument.substring(0, separator);
        String value = argument.substring(separator + 1);
        // Only the first letter is raised, so "useProxy" becomes setUseProxy and "port=8080" calls
        // setPort.
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);

        for (Method method : bean.getClass().getMethods()) {
            if (!method.getName().equals(setter) || method.getParameterCount() != 1)
                continue;
            Class<?> type = method.getParameterTypes()[0];
            // "8080" becomes an int, and a non-number throws NumberFormatException. A boolean is
            // true only for "true" in any case, anything else gives false, and every other
            // parameter type gets the raw string.
            if (type == int.class)
                method.invoke(bean, Integer.parseInt(value));
            else if (type == boolean.class)
                method.invoke(bean, Boolean.parseBoolean(value));
            else
                method.invoke(bean, value);
            // Only the first matching one-argument setter is called.
            return;
        }
        throw new IllegalArgumentException("Unknown setting: " + name);
    }
}
