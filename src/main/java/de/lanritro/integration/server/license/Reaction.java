package de.lanritro.integration.server.license;

/**
 * What the server does when an adapter's licence is missing.
 */
public enum Reaction {
    /**
     * Log a warning and run the adapter.
     */
    Log,
    /**
     * Refuse the adapter.
     */
    Deny
}
