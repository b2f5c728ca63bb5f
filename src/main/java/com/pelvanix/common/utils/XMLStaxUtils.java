/*
 * Parses XML text into a DOM tree, with document type declarations refused. It then walks the path
 * from the document element one level per step, keeping the matching child elements at each level.
 * The matches come back either as serialized XML or as trimmed text.
 */
package com.pelvanix.common.utils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads command output in XML by element paths: names separated by '/', starting at the document
 * element, where '*' matches any element; name spaces are ignored (local names compare).
 */
public final class XMLStaxUtils {

    private XMLStaxUtils() {
    }

    /** @return the elements at the path, each as XML text */
    public static List<String> extractAsString(String xml, String path) {
        List<String> fragments = new ArrayList<>();
        // Each call parses the XML afresh, so text that is not XML raises IllegalArgumentException
        // here.
        for (Element e : select(parse(xml), path)) {
            fragments.add(toXml(e));
        }
        return fragments;
    }

    /** @return the text content of each element at the path */
    public static List<String> eval(String xml, String path) {
        List<String> values = new ArrayList<>();
        for (Element e : select(parse(xml), path)) {
            // getTextContent joins the text of all descendants, so an element with children yields
            // their combined text.
            values.add(e.getTextContent().trim());
        }
        return values;
    }

    /** @return the text of the first child element of the root element, or null when there is none */
    public static String evalFirst(String xml, String root, String child) {
        // Root and child form a two-step path; for example, child "*" picks the first child
        // element of any name, and a root that does not match the document element gives null.
        List<String> values = eval(xml, root + "/" + child);
        return values.isEmpty() ? null : values.get(0);
    }

    private static Element parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness makes getLocalName available, which is what lets matches ignore
            // prefixes.
            factory.setNamespaceAware(true);
            // A parser that does not support this feature throws ParserConfigurationException,
            // which surfaces as the "Not XML" IllegalArgumentException.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            return doc.getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new IllegalArgumentException("Not XML", e);
        }
    }

    private static List<Element> select(Element root, String path) {
        List<String> steps = new ArrayList<>();
        // Empty pieces are dropped, so "/a//b/" gives the steps [a, b] and leading, trailing or
        // doubled slashes are harmless.
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                steps.add(s);
            }
        }
        List<Element> current = new ArrayList<>();
        // The first step must match the document element itself; a path of only slashes selects
        // nothing.
        if (steps.isEmpty() || !matches(root, steps.get(0))) {
            return current;
        }
        current.add(root);
        // Each later step goes down exactly one level, to direct children only, and keeps document
        // order within each parent.
        for (int i = 1; i < steps.size(); i++) {
            List<Element> next = new ArrayList<>();
            for (Element e : current) {
                for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element && matches((Element) n, steps.get(i))) {
                        next.add((Element) n);
                    }
                }
            }
            current = next;
        }
        return current;
    }

    private static boolean matches(Element e, String step) {
        String name = e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
        return step.equals("*") || step.equals(name);
    }

    private static String toXml(Element e) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // Leaving out the declaration makes each fragment begin at its own start tag.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(e), new StreamResult(out));
            return out.toString();
        } catch (TransformerException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
