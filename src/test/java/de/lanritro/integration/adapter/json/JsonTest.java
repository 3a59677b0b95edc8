package de.lanritro.integration.adapter.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanritro.integration.adapter.json.io.StringParser;
import de.lanritro.integration.adapter.json.io.StringSerializer;
import de.lanritro.integration.util.x4documents.X4DocumentException;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

class JsonTest {

    private final StringParser parser = new StringParser();
    private final StringSerializer serializer = new StringSerializer();
    private final Json2Converter converter = new Json2Converter();

    @Test
    void parsedJsonIsSerializedBackWithEscapes() throws Exception {
        String json = "{\"a\":[1,-2.5,true,false,null],\"b\":{\"c\":\"q\\\"\\\\\\n\\u0001\\u00e9/\"},\"d\":[]}";

        assertEquals(json.replace("\\u00e9/", "\u00e9/"), serializer.serialize(parser.parseOne(" " + json.replace("/", "\\/") + "\n")));
    }

    @Test
    void invalidJsonIsRefused() {
        for (String json : new String[]{"", "{\"a\":1,}", "[1 2]", "\"open", "tru", "01", "{} {}", "{a:1}", "\"\\x\""})
            assertThrows(ParseException.class, () -> parser.parseOne(json), json);
    }

    @Test
    void xmlAndJsonConvertIntoEachOther() {
        String xml = converter.doJSON2XML(X4DocumentFactory.createX4Document("{\"hits\":{\"total\":2,\"hits\":[{\"id\":\"1\"},{\"id\":\"2\"}]},\"none\":null}", "UTF-8", "application/json")).getAsString();
        assertEquals("<json><hits><total>2</total><hits><id>1</id></hits><hits><id>2</id></hits></hits><none/></json>", xml.substring(xml.indexOf("<json>")));

        String json = converter.doXML2JSON(X4DocumentFactory.createX4Document("<doc><t>x</t><tag>a</tag><tag>b</tag><o><p>1</p></o></doc>", "UTF-8", "application/xml")).getAsString();
        assertEquals("{\"t\":\"x\",\"tag\":[\"a\",\"b\"],\"o\":{\"p\":\"1\"}}", json);

        assertThrows(X4DocumentException.class, () -> converter.doJSON2XML(X4DocumentFactory.createX4Document("<a/>", "UTF-8", "application/xml")));
    }
}
