package com.evnovex.common.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Various utilities for DOM library - upper level wrappers for lower level
 * functionality that makes working with DOM easier.
 */
public class XMLNodeUtil {

	/**
	 * Get next element node.
	 * 
	 * <pre>
	 * &lt;a&gt;
	 *   &lt;!-- 1st elem --&gt;
	 *   &lt;b&gt;&lt;/b&gt;
	 *   &lt;!-- 2nd elem --&gt;
	 * &lt;/a&gt;
	 * </pre>
	 * 
	 * @param n
	 * @return An element node or null
	 */
	public static Node getNextElement(Node n) {

		if (n == null) {
			return null;
		}

		// The scan starts at the sibling after n, so n itself is never returned even when it is an
		// element.
		n = n.getNextSibling();

		if (n == null) {
			return null;
		}

		// pokud jsem na spravne bunce, dam ji
		while (n.getNodeType() != Node.ELEMENT_NODE) {
			// jinak zkusim jeste dal
			n = n.getNextSibling();
			if (n == null) {
				return null;
			}
		}

		return n;
	}

	/**
	 * Get the element node.
	 * 
	 * <pre>
	 * &lt;a&gt;&lt;b&gt;&lt;/b&gt;&lt;/a&gt;
	 * </pre>
	 * 
	 * @param n
	 * @return An element node or null
	 */
	public static Node getElement(Node n) {

		// Unlike getNextElement, this returns n itself when it is already an element. The scan
		// only moves forward through siblings and never goes into children.
		if (n == null) {
			return null;
		}

		// pokud jsem na spravne bunce, dam ji
		while (n.getNodeType() != Node.ELEMENT_NODE) {
			// jinak zkusim jeste dal
			n = n.getNextSibling();
			if (n == null) {
				return null;
			}
		}

		return n;
	}

	/**
	 * Return the text node of the xml element.
	 * 
	 * <pre>
	 * &lt;a&gt;some text&lt;/a&gt;
	 * </pre>
	 * 
	 * @param n
	 * @return The text node or null.
	 */
	public static Node getText(Node n) {

		// This returns n itself when it is a text node. A CDATA section has a different node type
		// and is not matched.
		if (n == null) {
			return null;
		}

		// pokud jsem na spravne bunce, dam ji
		while (n.getNodeType() != Node.TEXT_NODE) {
			// jinak zkusim jeste dal
			n = n.getNextSibling();
			if (n == null) {
				return null;
			}
		}

		return n;
	}

	/**
	 * Return the next CDATA node.
	 * 
	 * <pre>
	 * &lt;a&gt;&lt;![CDATA[ hello ]]&gt;&lt;/a&gt;
	 * </pre>
	 * 
	 * @param n
	 * @return A CDATA node or null.
	 */
	public static Node getCDATA(Node n) {

		// Only CDATA sections match; plain text siblings are skipped over.
		if (n == null) {
			return null;
		}

		// pokud jsem na spravne bunce, dam ji
		while (n.getNodeType() != Node.CDATA_SECTION_NODE) {
			// jinak zkusim jeste dal
			n = n.getNextSibling();
			if (n == null) {
				return null;
			}
		}

		return n;
	}

	/**
	 * Return attribute value
	 * @param n
	 * @param attributeName
	 * @return attribute value
	 */
	public static String getAttributeText(Node n, String attributeName) {
		// A null node and a null name both give null, as does a missing attribute, so callers
		// cannot tell these cases apart.
		if ((n == null) || (attributeName == null)) {
			return null;
		}

		Node attr;
		NamedNodeMap nnm = n.getAttributes();
		attr = nnm.getNamedItem(attributeName);
		if (attr == null) {
			return null;
		}

		return attr.getNodeValue();
	}

	/**
	 * Return attribute as number
	 * @param n
	 * @param attributeName
	 * @return attribute number
	 * @throws NumberFormatException
	 */
	public static int getAttributeNumber(Node n, String attributeName) throws NumberFormatException {
		// A missing attribute is thrown as NumberFormatException, the same exception as unparsable
		// text, so one catch handles both. For example, "-12" parses, but " 12" with a space does
		// not.
		String tmp = getAttributeText(n, attributeName);
		if (tmp == null) {
			throw new NumberFormatException();
		}

		return (new Integer(tmp)).intValue();
	}

	/**
	 * Writes the specified xml document into specified output stream using the specified xml transformer factory.
	 * @param doc
	 * @param os
	 * @param tf
	 * @return True if writing was successful, false otherwise.
	 */
	public static boolean writeDocument(Document doc, OutputStream os, TransformerFactory tf) {
		// A null document or stream gives false before any factory is created. A null factory
		// falls back to the default one.
		if ((doc == null) || (os == null)) {
			return false;
		}

		if (tf == null) {
			tf = TransformerFactory.newInstance();
		}

		Source source = new DOMSource(doc);
		Result result = new StreamResult(os);
		Transformer xformer;
		try {
			// Transformer errors become false. os is not closed here, so the caller still owns it.
			xformer = tf.newTransformer();
			xformer.transform(source, result);
		} catch (TransformerException e) {
			return false;
		}

		return true;
	}

	/**
	 * Writes the specified xml document into specified output stream using default xml transformer factory.
	 * @param doc
	 * @param os
	 * @return True if writing was successful, false otherwise.
	 */
	public static boolean writeDocument(Document doc, OutputStream os) {
		// This behaves like the three-argument form with a null factory, creating a new default
		// factory on every call.
		if ((doc == null) || (os == null)) {
			return false;
		}

		Source source = new DOMSource(doc);
		Result result = new StreamResult(os);
		Transformer xformer;
		try {
			TransformerFactory tf;
			tf = TransformerFactory.newInstance();
			xformer = tf.newTransformer();
			xformer.transform(source, result);
		} catch (TransformerException e) {
			return false;
		}

		return true;
	}

	/**
	 * Reads an xml document from the specified file and returns the DOM tree.
	 * @param fileName
	 * @return
	 * @throws SAXException
	 * @throws IOException
	 */
	public static Document readDocument(String fileName) throws SAXException, IOException {
		DocumentBuilderFactory docBuilderFactory;
		DocumentBuilder docBuilder;
		Document doc = null;
		File file;

		docBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
			// keep external entities and DTDs from being loaded
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docBuilder = docBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException pcEx) {
			// If the parser rejects any of the features above, this is rethrown unchecked, so the
			// only checked failures are parse and I/O errors.
			throw new RuntimeException(pcEx);
		}

		file = new File(fileName);
		// A relative name resolves against the working directory.
		doc = docBuilder.parse(file);

		return doc;
	}

	/**
	 * Reads an xml document from the specified input stream and returns the DOM tree.
	 * 
	 * @param is
	 *            the input stream
	 * @return the document from the input text stream
	 * @throws SAXException
	 * @throws IOException
	 */
	public static Document readDocument(InputStream is) throws IOException, SAXException {
		
		DocumentBuilder docBuilder;
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			try {
				// keep external entities and DTDs from being loaded
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				docBuilder = docBuilderFactory.newDocumentBuilder();
			} catch (ParserConfigurationException pcEx) {
				throw new RuntimeException(pcEx);
			}
		}

		// The stream is read but not closed here.
		return docBuilder.parse(is);
	}
	
	/**
	 * Return the first child node with the specified name.
	 * @param n
	 * @param childName
	 * @return
	 */
	public static Node getElement(Node n, String childName) {
		// This scans n and its following siblings, not the children of n. To search inside an
		// element, pass getFirstChild(). An empty name matches nothing.
		if ((n == null) || (childName == null) || childName.equals("")) {
			return null;
		}

		for (n = getElement(n); n != null; n = getNextElement(n)) {
			if (n.getNodeName().equals(childName)) {
				return n;
			}
		}
		return null;
	}

	/**
	 * Returns all nodes with the same childName.
	 * @param n
	 * @param childName
	 * @return
	 */
	public static LinkedList<Node> getElements(Node n, String childName) {
		// This always returns a list, never null. It is empty for null or empty input, and matches
		// keep document order.
		LinkedList<Node> nodes = new LinkedList<Node>();

		if ((n == null) || (childName == null) || childName.equals("")) {
			return nodes;
		}

		for (n = getElement(n); n != null; n = getNextElement(n)) {
			if (n.getNodeName().equals(childName)) {
				nodes.add(n);
			}
		}

		return nodes;
	}

	/**
	 * Searches through all <Param> nodes and adds name attribute as key and value as value of the returned map.
	 * @param node
	 * @return Map with name: value.
	 */
	public static Map<String, String> getParams(Node node) {
		HashMap<String, String> params = new HashMap<String, String>();

		if (node == null) {
			return params;
		}

		// Param elements are looked for among the children of node, which is why the search starts
		// at the first child.
		Node child = node.getFirstChild();

		LinkedList<Node> nodes = getElements(child, "Param");
		for (Node n : nodes) {
			String name = getAttributeText(n, "name");
			// A Param without a non-empty name is skipped. A missing value is stored as an empty
			// string, and a repeated name keeps the last value.
			if ((name == null) || name.equals("")) {
				continue;
			}

			String value = getAttributeText(n, "value");
			if (value != null) {
				params.put(name, value);
			} else {
				params.put(name, "");
			}
		}

		return params;
	}
	
	/** Returns a new empty document.
	 * @return Returns a new empty document.
	 */
	public static Document createDocument() {

		// No parser features are set here, since no input is parsed.
		DocumentBuilder docBuilder;

		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
			docBuilder = docBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
		
		return docBuilder.newDocument();
	}
}
