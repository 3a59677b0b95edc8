/*
 * Builds X4Document instances in three ways: from raw text with a given encoding and mime type,
 * from a dom4j document written out as UTF-8 XML, or from a throwable as an XML error document.
 * The error form goes through the dom4j form, so error answers are application/xml.
 */
package de.lanritro.integration.util.x4documents;

import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public final class X4DocumentFactory {

    private static final String XML_MIME_TYPE = "application/xml";

    private X4DocumentFactory() {
    }

    public static X4Document createX4Document(String content, String encoding, String mimeType) {
        return new X4Document(content, encoding, mimeType);
    }

    public static X4Document createX4Document(Document document) {
        return new X4Document(document.asXML(), StandardCharsets.UTF_8.name(), XML_MIME_TYPE);
    }

    /**
     * An error document naming the exception's class and message.
     */
    public static X4Document createX4Document(Throwable throwable) {
        Document document = DocumentHelper.createDocument();
        Element error = document.addElement("Error");
        error.addElement("Class").setText(throwable.getClass().getName());
        // String.valueOf turns a null message into the text "null".
        error.addElement("Message").setText(String.valueOf(throwable.getMessage()));
        return createX4Document(document);
    }
}
