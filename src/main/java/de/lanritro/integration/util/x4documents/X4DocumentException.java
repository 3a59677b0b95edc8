package de.lanritro.integration.util.x4documents;

/**
 * A document that cannot be read or converted as asked.
 */
public class X4DocumentException extends RuntimeException {

    public X4DocumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
