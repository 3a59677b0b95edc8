package de.lanritro.integration.util.x4documents;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * A document passed between the server and its adapters: text content with an encoding and a
 * mime type.
 */
public class X4Document {

    private final String content;
    private String encoding;
    private String mimeType;

    X4Document(String content, String encoding, String mimeType) {
        this.content = content;
        this.encoding = encoding;
        this.mimeType = mimeType;
    }

    public String getAsString() {
        return content;
    }

    /**
     * @throws DocumentException if the content is not well-formed XML
     */
    public Document getAsDocument() throws DocumentException {
        return DocumentHelper.parseText(content);
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
