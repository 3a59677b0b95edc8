/*
 * A JSON object kept in a LinkedHashMap keyed by JsonString; the String overloads wrap keys and
 * values, and iteration gives members in insertion order.
 */
package de.lanritro.integration.adapter.json;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object; its members keep their insertion order.
 */
public class JsonObject implements JsonValue, Iterable<Map.Entry<JsonString, JsonValue>> {

    public final Map<JsonString, JsonValue> content = new LinkedHashMap<>();

    /**
     * The lookup works with a fresh JsonString because JsonString compares by content; it returns
     * null for an absent key.
     */
    public JsonValue get(String key) {
        return content.get(JsonString.of(key));
    }

    /**
     * Putting an existing key replaces its value but keeps the member's original position.
     */
    public void put(JsonString key, JsonValue value) {
        content.put(key, value);
    }

    public void put(String key, JsonValue value) {
        put(JsonString.of(key), value);
    }

    public void put(String key, String value) {
        put(key, JsonString.of(value));
    }

    public void put(String key, boolean value) {
        put(key, JsonLiteral.of(value));
    }

    @Override
    public Iterator<Map.Entry<JsonString, JsonValue>> iterator() {
        return content.entrySet().iterator();
    }
}
