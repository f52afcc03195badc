package com.evnovex.damis.documentset;

import com.evnovex.common.xml.XMLNodeUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Utility class that allows managing documents from the document set file. 
 * It allows creating these documents by method {@link DamisDocument#createDocument(Node)} 
 * using the information from the document set file.
 */
public class DamisDocument {

	/** Attribute name that holds name and the same time the type of the document */
	public static final String documentTypeAttributeName = "Document.type";
	/** Tag with the list of files */
	public static final String filesTag = "Files";
	/** Tag with the list of attributes */
	public static final String attributesTag = "Attributes";
	/** Tag containing one attribute */
	public static final String attributeTag = "Attribute";
	/** Attribute name that holds the name attribute */
	public static final String nameAttribute = "name";
	/** Attribute name that holds the value of the attribute */
	public static final String valueAttribute = "value";
	/** Tag for document */
	public static final String documentTag = "Document";
	
	/** Holds the attributes of the document. The information about
	 * the type of the document is also stored here */
	private Map<String, String> attributes;
	/** List of ordered files */
	private List<DamisFile> files;

	/** Constructor that initializes attributes and files member variables */
	public DamisDocument() {
		attributes = new HashMap<String, String>();
		files = new LinkedList<DamisFile>();
	}

	/** Creates document from DocumentSet document using the node as the root */
	public static DamisDocument createDocument(Node node) {
		Node child;

		// Only Attributes and Files children are read and other elements are ignored. One
		// malformed attribute or file makes the whole result null.
		child = node.getFirstChild();
		child = XMLNodeUtil.getElement(child);

		DamisDocument document = new DamisDocument();

		while (child != null) {

			if (child.getNodeName().equals(attributesTag)) {
				if (!createAttributes(child, document)) {
					return null;
				}
			} else if (child.getNodeName().equals(filesTag)) {
				if (!createFiles(child, document)) {
					return null;
				}
			}

			child = XMLNodeUtil.getNextElement(child);
		}

		// A document needs at least one file and one attribute. For example, a Files element with
		// no File children gives null.
		if ((document.files.size() == 0) // no files?
				|| (document.attributes.size() == 0)) {
			return null;
		}

		return document;
	}

	/** Creates files within the document. @see #createDocument(Node) */
	public static boolean createFiles(Node node, DamisDocument document) {
		Node child;

		// The first File that cannot be built returns false. Files added before it stay in
		// document, but createDocument then discards that document.
		child = node.getFirstChild();
		child = XMLNodeUtil.getElement(child);

		while (child != null) {
			if (child.getNodeName().equals(DamisFile.fileTag)) {
				DamisFile file = DamisFile.createFile(child);
				if (file == null) {  // unable to create from child?
					return false;
				}
				document.files.add(file);
			}

			child = XMLNodeUtil.getNextElement(child);
		}

		return true;
	}

	/** Creates attributes within the document. @see #createDocument(Node) */
	public static boolean createAttributes(Node node, DamisDocument document) {
		Node child;

		child = node.getFirstChild();
		child = XMLNodeUtil.getElement(child);

		while (child != null) {
			if (child.getNodeName().equals(attributeTag)) {
				// Both name and value are required. A repeated name overwrites the earlier value,
				// so the last one wins.
				String name = XMLNodeUtil.getAttributeText(child, nameAttribute);
				String value = XMLNodeUtil.getAttributeText(child, valueAttribute);

				if ((name == null) || (value == null)) {  // missing something?
					return false;
				}

				document.attributes.put(name, value);
			}

			child = XMLNodeUtil.getNextElement(child);
		}
		
		return true;		
	}

	/** Returns value of attribute for particular name */
	public String getAttribute(String name) {
		// An unknown name gives null.
		return attributes.get(name);
	}

	/** Returns attributes of the documents in Map */
	public Map<String, String> getAttributes() {
		// The live map is returned, so changes to it show up in what storeDamisDocument writes.
		return attributes;
	}

	/** Returns list of files */
	public List<DamisFile> getFiles() {
		// The live list is returned, so adding or removing through it changes the document.
		return files;
	}

	/** Returns number of files */
	public int getNumFiles() {
		return files.size();
	}

	/** Separates the active files into new or original groups. New files are the ones, 
	 * that have been modified. */
	public void separateFiles(HashSet<String> newFiles, HashSet<String> originalFiles) {

		// Results are added to the caller's sets, which are never cleared here, so several
		// documents accumulate into the same sets.
		for (DamisFile file : files) {
			file.separateFiles(newFiles, originalFiles);
		}
	}

	/** Sets attribute for name, if exists value is replaced */
	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}
	
	/** Adds instance of DamisFile to the list of files.
	 * @param damisFile DamisFile instance.
	 */
	public void addDamisFile(DamisFile damisFile) {
		files.add(damisFile);
	}
	
	/** Creates Document tag and fills it with all the data from the document and appends it 
	 * to the parent node.
	 * @param parent The parent node the DOM is appended to.
	 * @see DamisDocumentSet#storeDamisDocumentSet()
	 */
	public void storeDamisDocument(Node parent) {
		// New elements are created in parent's owner document so that they can be appended under
		// parent.
		Document document = parent.getOwnerDocument();
		Element doc, attrs, f;
		
		// The output nests Document, then Attributes, then Files, the same layout createDocument
		// reads. Attribute order follows HashMap iteration and is not stable.
		doc = document.createElement(documentTag);
		parent.appendChild(doc);
		
		attrs = document.createElement(attributesTag);
		doc.appendChild(attrs);
		
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			Element attr;
			attr = document.createElement(attributeTag);
			attrs.appendChild(attr);
			attr.setAttribute(nameAttribute, entry.getKey());
			attr.setAttribute(valueAttribute, entry.getValue());
		}
		
		f = document.createElement(filesTag);
		doc.appendChild(f);
		
		for (DamisFile damisFile : files) {
			damisFile.storeDamisFile(f);
		}
	}
	
	/** Removes attribute for name, if is in the map
	 * @param name Name of the removed attribute. 
	 * @return If the map contained the value, the former value is returned; 
	 * otherwise null is returned.
	 */
	public String removeAttribute(String name) {
		return attributes.remove(name);
	}
	
	/**
	 * Only the attributes are shown; files are left out.
	 */
	@Override
	public String toString() {
		return attributes.toString();
	}
}
