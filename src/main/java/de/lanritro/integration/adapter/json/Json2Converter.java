/*
 * Converts JSON documents to XML and back, with StringParser and StringSerializer for the JSON
 * text and dom4j for the XML. doJSON2XML parses the input, requires an object at the top and
 * writes each member under a root element through the recursive addElements. doXML2JSON walks the
 * XML from its root with the recursive toJson and serializes the result as UTF-8 application/json.
 * The two directions are not exact inverses: numbers and literals become element text and come
 * back as strings, and the root name is dropped.
 */
package de.lanritro.integration.adapter.json;

import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.json.io.StringParser;
import de.lanritro.integration.adapter.json.io.StringSerializer;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentException;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Converts between JSON and XML documents. The XML root element stands for the JSON object: its
 * members become child elements named after their keys, array items repeated elements and other
 * values text; from XML, repeated sibling elements become an array. Failures are thrown as
 * {@link X4DocumentException}.
 */
public class Json2Converter implements Adapter {

    /**
     * Used only for JSON to XML; the reverse direction ignores the root element's name.
     */
    private static final String ROOT_ELEMENT = "json";

    private final StringParser parser = new StringParser();
    private final StringSerializer serializer = new StringSerializer();

    @Override
    public void init(Status status, long actionId) {
    }

    @Override
    public Object getConfigurationBean() {
        return null;
    }

    @Override
    public void cleanup() {
    }

    /**
     * Input "[1]" parses but is rejected below because its top level is not an object; unparsable
     * text fails with the parser's offset in the message.
     */
    public X4Document doJSON2XML(X4Document input) {
        JsonValue json;
        try {
            json = parser.parseOne(input.getAsString());
        } catch (ParseException e) {
            throw new X4DocumentException("Document is not JSON: " + e.getMessage(), e);
        }
        if (!(json instanceof JsonObject))
            throw new X4DocumentException("JSON document must be an object.", null);

        Document document = DOM4jUtils.createDocumentWithRootElement(ROOT_ELEMENT);
        for (Map.Entry<JsonString, JsonValue> member : (JsonObject) json)
            addElements(document.getRootElement(), member.getKey().content, member.getValue());
        return X4DocumentFactory.createX4Document(document);
    }

    public X4Document doXML2JSON(X4Document input) {
        try {
            JsonValue json = toJson(input.getAsDocument().getRootElement());
            return X4DocumentFactory.createX4Document(serializer.serialize(json), StandardCharsets.UTF_8.name(), "application/json");
        } catch (DocumentException e) {
            throw new X4DocumentException("Document is not XML: " + e.getMessage(), e);
        }
    }

    /**
     * Arrays add no element of their own: each item is added under the same name. For example,
     * {"a":[1,2]} gives <a>1</a><a>2</a>, an empty array adds nothing and [[1]] flattens to a
     * single <a>1</a>.
     */
    private void addElements(Element parent, String name, JsonValue value) {
        if (value instanceof JsonArray) {
            for (JsonValue item : ((JsonArray) value).content)
                addElements(parent, name, item);
            return;
        }
        Element element = parent.addElement(name);
        if (value instanceof JsonObject) {
            for (Map.Entry<JsonString, JsonValue> member : (JsonObject) value)
                addElements(element, member.getKey().content, member.getValue());
        } else if (value instanceof JsonString) {
            element.setText(((JsonString) value).content);
        } else if (value != JsonLiteral.NULL) {
            element.setText(serializer.serialize(value));
        }
    }

    /**
     * An element without child elements always becomes a string, so <n>1</n> comes back as "1".
     * Attributes are not read, and text beside child elements is dropped.
     */
    private JsonValue toJson(Element element) {
        if (element.elements().isEmpty())
            return JsonString.of(element.getText());

        JsonObject object = new JsonObject();
        for (Element child : DOM4jUtils.elements(element)) {
            JsonValue value = toJson(child);
            JsonValue present = object.get(child.getName());
            // Repeated names turn into an array. For <a>1</a><a>2</a><a>3</a>, the first child is
            // stored as a string, the second replaces it with ["1","2"] and the third appends to
            // that array. A single <a> stays a plain value and never a one-item array.
            if (present == null) {
                object.put(child.getName(), value);
            } else if (present instanceof JsonArray) {
                ((JsonArray) present).add(value);
            } else {
                JsonArray array = new JsonArray();
                array.add(present);
                array.add(value);
                object.put(child.getName(), array);
            }
        }
        return object;
    }
}
