/*
 * Parses JSON text by recursive descent. parseOne creates a Reader, reads one value and then
 * requires that only whitespace remains. The Reader methods share one cursor, pos: each starts at
 * the first character of its construct and leaves pos just after it, so the caller continues from
 * there. Every failure is a ParseException whose error offset is the cursor position at that
 * moment. Numbers are matched by a regular expression and kept as BigDecimal, and strings have
 * their escapes decoded.
 */
package de.lanritro.integration.adapter.json.io;

import de.lanritro.integration.adapter.json.JsonArray;
import de.lanritro.integration.adapter.json.JsonLiteral;
import de.lanritro.integration.adapter.json.JsonNumber;
import de.lanritro.integration.adapter.json.JsonObject;
import de.lanritro.integration.adapter.json.JsonString;
import de.lanritro.integration.adapter.json.JsonValue;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses JSON text.
 */
public class StringParser {

    /**
     * JSON's number grammar, with no leading zeros and no "+" sign. "-0.5e+3" matches whole, ".5"
     * does not match at all, and "012" matches only "0", so parseOne then fails at offset 1 on the
     * leftover "12".
     */
    private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");

    /**
     * Parses a text holding exactly one JSON value, with optional whitespace around it.
     *
     * @throws ParseException if the text is not JSON; the error offset is where reading stopped
     */
    public JsonValue parseOne(String text) throws ParseException {
        Reader reader = new Reader(text);
        JsonValue value = reader.value();
        reader.skipWhitespace();
        // Trailing content fails; for example, "{} x" reports offset 3.
        if (reader.pos < text.length())
            throw reader.error("end of text");
        return value;
    }

    private static final class Reader {
        private final String text;
        private int pos;

        Reader(String text) {
            this.text = text;
        }

        JsonValue value() throws ParseException {
            skipWhitespace();
            // Empty or whitespace-only text fails here, with the offset at the end of the text.
            if (pos >= text.length())
                throw error("a value");
            switch (text.charAt(pos)) {
                case '{':
                    return object();
                case '[':
                    return array();
                case '"':
                    return JsonString.of(string());
                case 't':
                    return literal(JsonLiteral.TRUE);
                case 'f':
                    return literal(JsonLiteral.FALSE);
                case 'n':
                    return literal(JsonLiteral.NULL);
                default:
                    // Every other character goes to the number rule, which reports "a value" when
                    // nothing matches.
                    return number();
            }
        }

        private JsonObject object() throws ParseException {
            JsonObject object = new JsonObject();
            // Steps past "{"; next("}") then accepts "{}" with or without whitespace inside.
            pos++;
            if (next('}'))
                return object;
            do {
                skipWhitespace();
                // Member names must be strings, which also rejects a trailing comma: in {"a":1,}
                // the "}" after the comma fails here.
                if (pos >= text.length() || text.charAt(pos) != '"')
                    throw error("a member name");
                String key = string();
                expect(':');
                // A repeated key replaces the earlier value and keeps the earlier position.
                object.put(key, value());
            } while (next(','));
            expect('}');
            return object;
        }

        private JsonArray array() throws ParseException {
            JsonArray array = new JsonArray();
            pos++;
            if (next(']'))
                return array;
            do {
                // A trailing comma in "[1,]" fails inside value(), because "]" falls through to
                // the number rule.
                array.add(value());
            } while (next(','));
            expect(']');
            return array;
        }

        /**
         * Entered on the opening quote; returns with pos just after the closing quote.
         */
        private String string() throws ParseException {
            StringBuilder result = new StringBuilder();
            pos++;
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '"')
                    return result.toString();
                // Raw characters below 0x20 are not allowed inside a JSON string; they must be
                // escaped.
                if (c < 0x20)
                    throw error("no control character in a string");
                if (c != '\\') {
                    result.append(c);
                    continue;
                }
                // A backslash as the last character leaves the loop and fails as an unterminated
                // string.
                if (pos >= text.length())
                    break;
                char escaped = text.charAt(pos++);
                switch (escaped) {
                    case '"':
                    case '\\':
                    case '/':
                        result.append(escaped);
                        break;
                    case 'b':
                        result.append('\b');
                        break;
                    case 'f':
                        result.append('\f');
                        break;
                    case 'n':
                        result.append('\n');
                        break;
                    case 'r':
                        result.append('\r');
                        break;
                    case 't':
                        result.append('\t');
                        break;
                    case 'u':
                        if (pos + 4 > text.length() || !text.substring(pos, pos + 4).matches("[0-9a-fA-F]{4}"))
                            throw error("four hex digits");
                        result.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default:
                        throw error("a valid escape");
                }
            }
            // Reached when the text ends before a closing quote.
            throw error("end of string");
        }

        private JsonValue literal(JsonLiteral literal) throws ParseException {
            // The full word must be present, so "tru" fails here; "truex" passes this check, and
            // the leftover "x" fails in the caller.
            if (!text.startsWith(literal.text, pos))
                throw error(literal.text);
            pos += literal.text.length();
            return literal;
        }

        private JsonNumber number() throws ParseException {
            // lookingAt anchors the match at pos but allows other text after it.
            Matcher matcher = NUMBER.matcher(text).region(pos, text.length());
            if (!matcher.lookingAt())
                throw error("a value");
            pos = matcher.end();
            // BigDecimal keeps the text's exact value and scale, for example "1.50" keeps scale 2.
            return JsonNumber.of(matcher.group());
        }

        /**
         * Skips whitespace first and leaves pos after it even when the character does not match.
         */
        private boolean next(char c) {
            skipWhitespace();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) throws ParseException {
            if (!next(c))
                throw error("'" + c + "'");
        }

        void skipWhitespace() {
            // Only JSON's four whitespace characters are skipped.
            while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0)
                pos++;
        }

        ParseException error(String expected) {
            return new ParseException("JSON: expected " + expected + " at offset " + pos, pos);
        }
    }
}
