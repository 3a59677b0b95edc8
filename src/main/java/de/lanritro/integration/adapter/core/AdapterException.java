package de.lanritro.integration.adapter.core;

/**
 * Thrown when an adapter cannot be initialised or cleaned up.
 */
public class AdapterException extends Exception {

    public AdapterException(String message, Throwable cause) {
        super(message, cause);
    }
}
