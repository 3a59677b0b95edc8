package de.lanritro.integration.adapter.json;

/**
 * A JSON value: {@link JsonObject}, {@link JsonArray}, {@link JsonString}, {@link JsonNumber} or
 * {@link JsonLiteral}.
 */
public interface JsonValue {
}
