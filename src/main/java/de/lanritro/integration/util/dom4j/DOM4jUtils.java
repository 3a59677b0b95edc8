/*
 * Wraps dom4j calls that return raw lists, so callers get List<Element> or List<Node> without
 * casting themselves, and builds an empty document that holds one named root element.
 */
package de.lanritro.integration.util.dom4j;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Typed access to dom4j's raw lists.
 */
public final class DOM4jUtils {

    private DOM4jUtils() {
    }

    /**
     * The cast is unchecked because dom4j declares these methods with a raw List, and the element
     * overloads return child elements only.
     */
    @SuppressWarnings("unchecked")
    public static List<Element> elements(Element parent) {
        return parent.elements();
    }

    @SuppressWarnings("unchecked")
    public static List<Element> elements(Element parent, String name) {
        return parent.elements(name);
    }

    @SuppressWarnings("unchecked")
    public static List<Node> selectNodes(Element context, String xpath) {
        return context.selectNodes(xpath);
    }

    /**
     * Callers reach the new root through getRootElement().
     */
    public static Document createDocumentWithRootElement(String name) {
        Document document = DocumentHelper.createDocument();
        document.addElement(name);
        return document;
    }
}
