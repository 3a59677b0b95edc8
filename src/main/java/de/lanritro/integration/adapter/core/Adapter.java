package de.lanritro.integration.adapter.core;

/**
 * An adapter as the integration server runs it: the server fills the configuration bean through
 * its setters, calls {@link #init(Status, long)}, one or more do... methods and {@link #cleanup()}.
 */
public interface Adapter {

    void init(Status status, long actionId) throws AdapterException;

    Object getConfigurationBean();

    void cleanup() throws AdapterException;
}
