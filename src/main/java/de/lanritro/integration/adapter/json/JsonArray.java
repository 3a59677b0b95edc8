/*
 * A JSON array as a mutable list of values kept in order; the String overload wraps text as a
 * JsonString.
 */
package de.lanritro.integration.adapter.json;

import java.util.ArrayList;
import java.util.List;

public class JsonArray implements JsonValue {

    public final List<JsonValue> content = new ArrayList<>();

    public void add(JsonValue value) {
        content.add(value);
    }

    public void add(String value) {
        add(JsonString.of(value));
    }

    public int size() {
        return content.size();
    }
}
