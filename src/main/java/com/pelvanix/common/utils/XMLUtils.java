package com.pelvanix.common.utils;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XPath reads of command output in XML, and filling beans from XML rows: a row element's child
 * elements go to the bean's fields of the same name (compared ignoring case, '-' and '_'),
 * converted to the field's type.
 */
public final class XMLUtils {

    private XMLUtils() {
    }

    /** @return a factory of parsers that refuse document type declarations */
    public static DocumentBuilderFactory getDocumentBuilderFactory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        factory.setExpandEntityReferences(false);
        return factory;
    }

    /**
     * @return the XPath's value in the document as the type: String (null when nothing matches),
     * Double, Boolean, Node or NodeList
     */
    public static Object eval(String xpath, Document doc, Class<?> type) {
        try {
            if (type == String.class) {
                Node node = (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODE);
                return node == null ? null : node.getTextContent();
            }
            return XPathFactory.newInstance().newXPath().evaluate(xpath, doc, returnType(type));
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Bad XPath " + xpath, e);
        }
    }

    /** @return the nodes of the XML text that the XPath selects, in document order */
    public static List<Node> getNodeList(String xpath, String content) {
        NodeList nodes = nodes(xpath, content);
        List<Node> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add(nodes.item(i));
        }
        return list;
    }

    private static NodeList nodes(String xpath, String content) {
        try {
            return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, parse(content), XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Bad XPath " + xpath, e);
        }
    }

    /** @return the text of each node the XPath selects under the node */
    public static List<String> getAsStringList(String xpath, Node node) {
        try {
            NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, node, XPathConstants.NODESET);
            List<String> values = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                values.add(nodes.item(i).getTextContent());
            }
            return values;
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Bad XPath " + xpath, e);
        }
    }

    /** Fills the bean from the first row the XPath selects; nothing is set when none does. */
    public static void reflectAndPopulate(Object target, String xpath, String content) {
        NodeList rows = nodes(xpath, content);
        if (rows.getLength() > 0) {
            populate(target, rows.item(0));
        }
    }

    /** @return a bean (made with its no-argument constructor) per row the XPath selects */
    public static <T> List<T> reflectAndPopulateAsList(Class<T> clazz, String xpath, String content) {
        NodeList rows = nodes(xpath, content);
        List<T> beans = new ArrayList<>();
        for (int i = 0; i < rows.getLength(); i++) {
            try {
                T bean = clazz.getDeclaredConstructor().newInstance();
                populate(bean, rows.item(i));
                beans.add(bean);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
            }
        }
        return beans;
    }

    /**
     * @return a bean (made with its no-argument constructor) per row the XPath selects; with
     *         nested set, child elements that have elements of their own fill nested beans: a
     *         field of a bean type gets one bean, a List field gets one member per element
     *         (a bean, or the converted text for a list of strings or numbers)
     */
    public static <T> List<T> reflectAndPopulateAsList(Class<T> clazz, String xpath, String content, boolean nested) {
        if (!nested) {
            return reflectAndPopulateAsList(clazz, xpath, content);
        }
        NodeList rows = nodes(xpath, content);
        List<T> beans = new ArrayList<>();
        for (int i = 0; i < rows.getLength(); i++) {
            beans.add(newBean(clazz, rows.item(i)));
        }
        return beans;
    }

    private static <T> T newBean(Class<T> clazz, Node element) {
        try {
            java.lang.reflect.Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            T bean = constructor.newInstance();
            populateNested(bean, element);
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void populateNested(Object target, Node element) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Field field = findField(target.getClass(), child.getNodeName());
            if (field == null) {
                continue;
            }
            try {
                field.setAccessible(true);
                Class<?> type = field.getType();
                if (List.class.isAssignableFrom(type)) {
                    Class<?> memberType = String.class;
                    if (field.getGenericType() instanceof java.lang.reflect.ParameterizedType) {
                        java.lang.reflect.Type arg = ((java.lang.reflect.ParameterizedType) field.getGenericType())
                                .getActualTypeArguments()[0];
                        if (arg instanceof Class) {
                            memberType = (Class<?>) arg;
                        }
                    }
                    List<Object> list = (List<Object>) field.get(target);
                    if (list == null) {
                        list = new ArrayList<>();
                        field.set(target, list);
                    }
                    list.add(isSimple(memberType) ? convert(child.getTextContent().trim(), memberType)
                            : newBean(memberType, child));
                } else if (isSimple(type)) {
                    field.set(target, convert(child.getTextContent().trim(), type));
                } else {
                    field.set(target, newBean(type, child));
                }
            } catch (IllegalAccessException | IllegalArgumentException e) {
                // a value that does not fit the field's type leaves the field as it was
            }
        }
    }

    private static boolean isSimple(Class<?> type) {
        return type == String.class || type.isPrimitive() || Number.class.isAssignableFrom(type)
                || type == Boolean.class;
    }

    private static void populate(Object target, Node row) {
        for (Node child = row.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Field field = findField(target.getClass(), child.getNodeName());
            if (field != null) {
                try {
                    field.setAccessible(true);
                    field.set(target, convert(child.getTextContent().trim(), field.getType()));
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    // a value that does not fit the field's type leaves the field as it was
                }
            }
        }
    }

    private static Field findField(Class<?> clazz, String elementName) {
        String wanted = normalize(elementName);
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && normalize(f.getName()).equals(wanted)) {
                    return f;
                }
            }
        }
        return null;
    }

    private static String normalize(String name) {
        int colon = name.indexOf(':');
        return (colon >= 0 ? name.substring(colon + 1) : name).replace("-", "").replace("_", "").toLowerCase(Locale.ROOT);
    }

    private static Object convert(String text, Class<?> type) {
        if (type == String.class) {
            return text;
        }
        if (type == int.class || type == Integer.class) {
            return Integer.parseInt(text);
        }
        if (type == long.class || type == Long.class) {
            return Long.parseLong(text);
        }
        if (type == double.class || type == Double.class) {
            return Double.parseDouble(text);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(text);
        }
        throw new IllegalArgumentException("Unsupported field type " + type.getName());
    }

    private static QName returnType(Class<?> type) {
        if (type == Double.class || type == Number.class) {
            return XPathConstants.NUMBER;
        }
        if (type == Boolean.class) {
            return XPathConstants.BOOLEAN;
        }
        if (type == Node.class) {
            return XPathConstants.NODE;
        }
        if (type == NodeList.class) {
            return XPathConstants.NODESET;
        }
        return XPathConstants.STRING;
    }

    private static Document parse(String content) {
        try {
            return getDocumentBuilderFactory().newDocumentBuilder().parse(new InputSource(new StringReader(content)));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new IllegalArgumentException("Not XML", e);
        }
    }
}
