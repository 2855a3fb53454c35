package com.calrovio.epub.reader.parser;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * DOM helper over one XML text (OPF, NCX, nav, SMIL, encryption.xml). Names are matched as written,
 * prefix included ("dc:title", "epub:type"), since the document is not parsed namespace-aware.
 * Every getter returns "" when the element or attribute is missing.
 */
public class XmlParser {

	private final String xml;
	private Document document = null;
	private boolean parsed = false;

	public XmlParser(String xml) {
		this.xml = xml;
	}

	/**
	 * Parses the text once. Returns null when it is not well-formed XML. External DTDs (NCX files
	 * name one) are not fetched.
	 */
	public Document parse() {
		if (parsed) {
			return document;
		}
		parsed = true;
		if (xml == null) {
			return null;
		}
		String text = xml;
		// a leading byte order mark is not allowed before the prolog
		if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
			text = text.substring(1);
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setValidating(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			document = builder.parse(new InputSource(new StringReader(text.trim())));
		} catch (Exception e) {
			document = null;
		}
		return document;
	}

	public Document getDocument() {
		return parse();
	}

	/**
	 * Attribute of an element node.
	 */
	public String getAttribute(Node node, String name) {
		return getNodeAttribute(node, name);
	}

	/**
	 * Attribute of any node that carries attributes.
	 */
	public String getNodeAttribute(Node node, String name) {
		if (node == null) {
			return "";
		}
		NamedNodeMap attributes = node.getAttributes();
		if (attributes == null) {
			return "";
		}
		Node attribute = attributes.getNamedItem(name);
		if (attribute == null || attribute.getNodeValue() == null) {
			return "";
		}
		return attribute.getNodeValue();
	}

	/**
	 * Text of the first descendant of parent named tagName.
	 */
	public String getElementText(Element parent, String tagName) {
		if (parent == null) {
			return "";
		}
		NodeList list = parent.getElementsByTagName(tagName);
		if (list.getLength() < 1) {
			return "";
		}
		return textOf(list.item(0));
	}

	/**
	 * Text of the first descendant named tagName whose attribute attrName holds attrValue.
	 */
	public String getElementTextByAttribute(Element parent, String tagName, String attrName, String attrValue) {
		Element element = findByAttribute(parent, tagName, attrName, attrValue);
		return element == null ? "" : textOf(element);
	}

	/**
	 * Attribute wanted of the first descendant named tagName whose attribute attrName holds
	 * attrValue, e.g. the href of the item whose id is "ncx".
	 */
	public String getAttributeByAttribute(Element parent, String tagName, String attrName, String attrValue, String wanted) {
		Element element = findByAttribute(parent, tagName, attrName, attrValue);
		return element == null ? "" : getNodeAttribute(element, wanted);
	}

	/**
	 * Attribute attrName of the first descendant named tagName whose value contains first; failing
	 * that, of the first whose value contains second.
	 */
	public String findAttributeMatching(Element parent, String tagName, String attrName, String first, String second) {
		if (parent == null) {
			return "";
		}
		NodeList list = parent.getElementsByTagName(tagName);
		String[] patterns = new String[] { first, second };
		for (String pattern : patterns) {
			if (pattern == null || pattern.length() == 0) {
				continue;
			}
			for (int i = 0; i < list.getLength(); i++) {
				String value = getNodeAttribute(list.item(i), attrName);
				if (value.contains(pattern)) {
					return value;
				}
			}
		}
		return "";
	}

	/**
	 * Text of the first direct child element of node named childName.
	 */
	public String getChildText(Node node, String childName) {
		if (node == null) {
			return "";
		}
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(childName)) {
				return textOf(child);
			}
		}
		return "";
	}

	/**
	 * The attribute may hold a space-separated list (OPF "properties"); one token matching is
	 * enough.
	 */
	private Element findByAttribute(Element parent, String tagName, String attrName, String attrValue) {
		if (parent == null || attrValue == null) {
			return null;
		}
		NodeList list = parent.getElementsByTagName(tagName);
		for (int i = 0; i < list.getLength(); i++) {
			Element element = (Element) list.item(i);
			String value = getNodeAttribute(element, attrName);
			if (value.equals(attrValue)) {
				return element;
			}
			for (String token : value.trim().split("\\s+")) {
				if (token.equals(attrValue)) {
					return element;
				}
			}
		}
		return null;
	}

	private String textOf(Node node) {
		String text = node.getTextContent();
		return text == null ? "" : text;
	}
}
