package com.evnovex.damis.documentset;

import com.evnovex.common.xml.XMLNodeUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/** Utility class that allows managing DocumentSet files. It allows maintaining 
 * and working with the file DocumentSet.
 */
public class DamisDocumentSet {
	public static final String documentSetTag = "DocumentSet";
	
	/** List of the documents in the DocumentSet file */
	private List<DamisDocument> documents;
	
		
	/** Creates document set using the DOM object 
	 * as the representation of the DocumentSet XML file. 
	 * @param document Instance of the DocumentSet file in the DOM form.
	 * @return Instance of the DamisDocumentSet class or null.
	 */
	public static DamisDocumentSet createDocumentSet(Document document) {
		Node root, child;
		
		// Leading non-element nodes, such as comments or processing instructions, are skipped to
		// reach the root element.
		root = document.getFirstChild();
		root = XMLNodeUtil.getElement(root);
		
		if (root == null)
			return null;
		
		// A root element other than DocumentSet gives null.
		if (root.getNodeName().equals(documentSetTag)) {
			DamisDocumentSet documentSet = new DamisDocumentSet();
			
			child = root.getFirstChild();
			child = XMLNodeUtil.getElement(child);
			
			while (child != null) {
				if (child.getNodeName().equals(DamisDocument.documentTag)) {					
					// Any Document that fails to build rejects the whole set. A set with no
					// documents is null as well.
					DamisDocument doc = DamisDocument.createDocument(child);
					if (doc == null) {
						return null;
					}
					documentSet.documents.add(doc);
				}
								
				child = XMLNodeUtil.getNextElement(child);
			}
			
			if (documentSet.getNumDocuments() == 0) {
				return null;
			}
			
			return documentSet;
		}
		
		return null;
	}
	
	
	
	/** Constructor */
	public DamisDocumentSet() {
		documents = new LinkedList<DamisDocument>();
	}

	/** Returns the list of all documents. */
	public List<DamisDocument> getDocuments() {
		return documents;
	}

	
	/** Returns number of documents */
	public int getNumDocuments() {
		return documents.size();
	}
	
	/** Separates the active files into new or original groups. New files are the ones, 
	 * that have been modified. 
	 */
	public void separateFiles(HashSet<String> newFiles, HashSet<String> originalFiles) {

		for (DamisDocument document : documents) {
			document.separateFiles(newFiles, originalFiles);
		}
	}	

	/** Adds the instance of DamisDocument to the document set. 
	 * @param damisDocument DamisDocument to be appended into document set file. 
	 */ 
	public void addDamisDocument(DamisDocument damisDocument) {
		documents.add(damisDocument);
	}
	
	/** Creates instance of DOM representing the document set.
	 * @return Instance of the DOM representation of the document set.
	 */
	public Document storeDamisDocumentSet() 
	{
		Document doc = null;
		
		// Each call builds a new DOM with DocumentSet as the single root and one Document element
		// per entry, in list order.
		doc = XMLNodeUtil.createDocument();
		
		Element root = doc.createElement(documentSetTag);
		doc.appendChild(root);
		
		for (DamisDocument damisDocument : documents) {
			damisDocument.storeDamisDocument(root);
		}		
			
		return doc;		
	}
	
	/** Creates DamisDocumentSet instance from the DocumentSet XML.
	 * @param in Instance of InputStream with the DocumentSet XML.
	 * @return Reference to the instance of the DocumentSet or null.
	 */
	public static synchronized DamisDocumentSet createDocumentSet(InputStream in) {		
		// An I/O error and a parse error both collapse to null.
		try {
			Document document = XMLNodeUtil.readDocument(in);
			return createDocumentSet(document);
		} catch (IOException ioEx) {
			return null;
		} catch (SAXException saxEx) {
			return null;
		}
	}	
	
	/** Creates DamisDocumentSet instance from the DocumentSet XML bytes.
	 * @param XMLBytes bytes of the document set
	 * @return Reference to the instance of the DocumentSet or null.
	 */
	public static DamisDocumentSet createDocumentSet(byte [] XMLBytes) {		
		// Unlike the InputStream overload, this method is not synchronized.
		ByteArrayInputStream bais = new ByteArrayInputStream(XMLBytes);
		Document doc = null;
		
		try {
			doc = XMLNodeUtil.readDocument(bais);
		} catch (IOException e) {
			return null;
		} catch (SAXException e) {
			return null;
		}
			
		return createDocumentSet(doc);
	}
	
	
	/** Creates DamisDocumentSet instance with all the files set from the ZIP file.
	 * @param fileName Name of the ZIP file containing the DocumentSet file and all 
	 * the files included in it.
	 * @return Instance of DamisDocumentSet class, or null if an I/O error occurred or an
	 * active version has no entry in the ZIP file.
	 */
	public static DamisDocumentSet createFromZip(String fileName) {
		ZipFile zf = null;
		ZipEntry ze;
		InputStream is;
		DamisDocumentSet damisDocumentSet = null;
		
		try {
			// The archive must hold the set as docset.xml. Each active version's name is then
			// looked up as an entry and that entry's size is copied into the version.
			zf = new ZipFile(fileName);
			
			ze = zf.getEntry("docset.xml");
			if (ze == null) {
				return null;
			}
			is = zf.getInputStream(ze);
			damisDocumentSet = DamisDocumentSet.createDocumentSet(is);
			// The entry stream is closed right after parsing. The ZipFile is closed in finally on
			// every path.
			is.close();
			if (damisDocumentSet == null) {
				return null;
			}
			
			for (DamisDocument damisDocument : damisDocumentSet.getDocuments()) {						
				for (DamisFile damisFile : damisDocument.getFiles()) {						
					DamisVersion damisVersion = damisFile.getActive(); 
					ze = zf.getEntry(damisVersion.getName());
					if (ze == null) {
						return null;
					}
					// getSize returns -1 when the archive does not record the entry's size.
					damisVersion.setLength(ze.getSize());
				}		
			}												
		} catch (IOException ioEx) {
			return null;
		} finally {
			// Errors on close are ignored, so an already parsed set is still returned.
			try {
				if (zf != null)
					zf.close();
			} catch (Exception e) {
			
			}
		}
		
		return damisDocumentSet;
	}
	
	@Override
	public String toString() {
		return "Num documents:" + documents.size();
	}
}
