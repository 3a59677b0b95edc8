package de.lanritro.integration.adapter.json;

import java.math.BigDecimal;

/**
 * A JSON number; {@code content.toString()} is its JSON text.
 */
public final class JsonNumber implements JsonValue {

    public final BigDecimal content;

    private JsonNumber(BigDecimal content) {
        this.content = content;
    }

    public static JsonNumber of(int value) {
        return new JsonNumber(BigDecimal.valueOf(value));
    }

    /**
     * @throws NumberFormatException if the text is not a number
     */
    public static JsonNumber of(String text) {
        return new JsonNumber(new BigDecimal(text));
    }
}
