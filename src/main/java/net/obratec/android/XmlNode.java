/*
 * Reads an XML document from a stream into DOM and answers lookups of the first element with a
 * given name and of that element's attributes. loadInputStream must run first: before it, or after
 * a first parse that fails, selectSingleNodeByName gives null, and getAttribute then gives "".
 */
package net.obratec.android;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Simple XML document node.
 */
public class XmlNode {
	private Document document = null;
	
	/**
	 * Parses an XML document from a stream, and closes the stream.
	 *
	 * @param is Stream holding the document.
	 */
	public void loadInputStream(InputStream is) throws ParserConfigurationException, SAXException, IOException {
		try {
			// A parse that throws leaves any document from an earlier call in place.
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		} finally {
			// The stream is closed in finally, so it is closed even when building the parser or
			// parsing fails.
			is.close();
		}
	}
	
	/**
	 * Returns the first element of the document with the given name.
	 *
	 * @param name Element name.
	 * @return Node object or null if not found.
	 */
	public Node selectSingleNodeByName(String name) {
		// Matches are in document order, and item(0) of an empty list gives null.
		return document != null ? document.getElementsByTagName(name).item(0) : null;
	}
	
	/**
	 * Returns an attribute's value of a node.
	 *
	 * @param node Element node.
	 * @param name Attribute name.
	 * @return The value, or "" if there is none.
	 */
	public String getAttribute(Node node, String name) {
		// A null node also gives "", because instanceof is false for null.
		return node instanceof Element ? ((Element)node).getAttribute(name) : "";
	}
}
