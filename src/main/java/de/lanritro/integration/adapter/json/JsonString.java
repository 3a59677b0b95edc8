/*
 * Wraps a Java string as a JSON string value whose equality and hash follow the content, which
 * lets it serve as a JsonObject key.
 */
package de.lanritro.integration.adapter.json;

public final class JsonString implements JsonValue {

    public final String content;

    private JsonString(String content) {
        this.content = content;
    }

    public static JsonString of(String content) {
        return new JsonString(content);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JsonString && content.equals(((JsonString) o).content);
    }

    @Override
    public int hashCode() {
        return content.hashCode();
    }
}
