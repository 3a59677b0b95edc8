package de.lanritro.integration.adapter.json;

/**
 * The JSON literals true, false and null.
 */
public enum JsonLiteral implements JsonValue {
    TRUE("true"), FALSE("false"), NULL("null");

    public final String text;

    JsonLiteral(String text) {
        this.text = text;
    }

    public static JsonLiteral of(boolean value) {
        return value ? TRUE : FALSE;
    }
}
