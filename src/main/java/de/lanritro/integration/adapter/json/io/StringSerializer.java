/*
 * Writes JSON values as compact text. serialize creates one StringBuilder, and write recurses into
 * objects and arrays by type, appending members in iteration order with no whitespace. Strings,
 * member names included, pass through writeString for quoting and escaping.
 */
package de.lanritro.integration.adapter.json.io;

import de.lanritro.integration.adapter.json.JsonArray;
import de.lanritro.integration.adapter.json.JsonLiteral;
import de.lanritro.integration.adapter.json.JsonNumber;
import de.lanritro.integration.adapter.json.JsonObject;
import de.lanritro.integration.adapter.json.JsonString;
import de.lanritro.integration.adapter.json.JsonValue;

import java.util.Map;

/**
 * Writes JSON values as compact JSON text; a Java null is written as null.
 */
public class StringSerializer {

    public String serialize(JsonValue value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private void write(StringBuilder out, JsonValue value) {
        if (value == null) {
            out.append(JsonLiteral.NULL.text);
        } else if (value instanceof JsonObject) {
            out.append('{');
            String separator = "";
            for (Map.Entry<JsonString, JsonValue> member : (JsonObject) value) {
                out.append(separator);
                // Member names are JsonString values and so pass through writeString with the same
                // escaping as values.
                write(out, member.getKey());
                out.append(':');
                write(out, member.getValue());
                separator = ",";
            }
            out.append('}');
        } else if (value instanceof JsonArray) {
            out.append('[');
            String separator = "";
            for (JsonValue item : ((JsonArray) value).content) {
                out.append(separator);
                write(out, item);
                separator = ",";
            }
            out.append(']');
        } else if (value instanceof JsonString) {
            writeString(out, ((JsonString) value).content);
        } else if (value instanceof JsonNumber) {
            // BigDecimal.toString may use an exponent; "1e3" as parsed comes out as "1E+3", which
            // is still valid JSON.
            out.append(((JsonNumber) value).content);
        } else {
            // Every type not matched above is cast to JsonLiteral, so any other JsonValue
            // implementation fails here with a ClassCastException.
            out.append(((JsonLiteral) value).text);
        }
    }

    private void writeString(StringBuilder out, String string) {
        out.append('"');
        for (char c : string.toCharArray()) {
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    if (c < 0x20)
                        out.append(String.format("\\u%04x", (int) c));
                    else
                        out.append(c);
            }
        }
        out.append('"');
    }
}
