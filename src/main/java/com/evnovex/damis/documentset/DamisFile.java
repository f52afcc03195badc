package com.evnovex.damis.documentset;

import com.evnovex.common.xml.XMLNodeUtil;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Utility class that allows managing files from the document set file.
 */
public class DamisFile {

	/** Tag for file */
	public static final String fileTag = "File";
	/** Name of attribute for file name */
	public static final String nameAttribute = "name";
	/** Name of attribute for mime type */
	public static final String mimeTypeAttribute = "mimeType";
	
	/** Active version of the file */
	private DamisVersion active;
	private List<DamisVersion> versions;
	
	/** Creates file using the root node.
	 * @param node The elements use for creating the file instance.
	 * @return Instance of the created file, or null if it cannot be created.
	 */
	public static DamisFile createFile(Node node) {
		// name is the active version's name. mimeType decides the form: with it, the File element
		// itself is the only version; without it, Version children are read.
		String name = XMLNodeUtil.getAttributeText(node, nameAttribute);					
		String mimeType = XMLNodeUtil.getAttributeText(node, mimeTypeAttribute);						
		DamisFile file;
		
		if (name == null) {
			return null;
		}
		
		file = new DamisFile();
		
		// without a mime type the file lists its versions as child elements
		if (mimeType == null) {
			
			Node child = node.getFirstChild();
			child = XMLNodeUtil.getElement(child);
			
			// projdi vesky verze souboru (pro kazdou verzi je aktivni nejakah)
			while (child != null) {
				if (child.getNodeName().equals(DamisVersion.versionTag)) {
					
					DamisVersion tmpVersion = DamisVersion.createVersion(child);
					
					if (tmpVersion == null) {
						return null;
					}
					
					file.versions.add(tmpVersion);													
					// The version whose name equals the file's name becomes active. If several
					// match, the last one wins.
					if (tmpVersion.getName().equals(name)) {
						file.active = tmpVersion;
					}					
				}					
									
				child = XMLNodeUtil.getNextElement(child);
			}						
			
			// nemela by byt vubec moznost, abych se odkazal na neexistujici verzi..
			if (file.getActive() == null) {
				return null;
			}
			
		} else {						
			// neobsahuje verze, proto uloz tuto hodnotu jako aktivni
			DamisVersion tmpVersion = new DamisVersion(name, mimeType, "", name);
																	
			// In the single-version form, description is empty and origName equals name, so
			// modified() is false and the file counts as original.
			file.active = tmpVersion;
			file.versions.add(tmpVersion);
		}
		
		return file;
	}
	
	/** Constructor */	
	public DamisFile() {
		active = null;
		versions = new LinkedList<DamisVersion>();
	}

	/** Returns the data of the active version */
	public DamisVersion getActive() {
		return active;
	}

	/** Returns the list of all the versions */
	public List<DamisVersion> getVersions() {
		return versions;
	}

	/** Separates the active files into new or original groups. New files are the ones, 
	 * that have been modified. 
	 */
	public void separateFiles(HashSet<String> newFiles, HashSet<String> originalFiles) {

		// Every version is classified, not only the active one. Modified versions go by name into
		// newFiles and the rest into originalFiles.
		for (DamisVersion version : versions) {
			if (version.modified()) {
				newFiles.add(version.getName());
			} else {
				originalFiles.add(version.getName());
			}
		}
	}
	
	/** Returns list iterator for version list
	 * @return List iterator for version list.
	 */
	public ListIterator<DamisVersion> getVersionIterator() {
		// The iterator works over the live list, so add and remove through it change this file's
		// versions.
		return versions.listIterator();
	}
	
	/** Adds DamisVersion to the list of versions.
	 * @param damisVersion Instance od DamisVersion class.
	 * @param activeVersion If true then set active version, otherwise do not.
	 */
	public void addDamisVersion(DamisVersion damisVersion, boolean activeVersion) {
		versions.add(damisVersion);
		
		// When activeVersion is false, the previous active version is kept.
		if (activeVersion) {
			active = damisVersion;
		}
	}
	
	/** Creates File tag and fills it with all the data from the file and 
	 * appends it to the parent node.
	 * @param parent The parent node the DOM is appended to.
	 * @see DamisDocument#storeDamisDocument(Node)
	 */
	public void storeDamisFile(Node parent) {
		Document document = parent.getOwnerDocument();
		Element file;
		
		file = document.createElement(fileTag);
		parent.appendChild(file);
		
		// Only the active name is written on File, with no mimeType. Reading it back therefore
		// takes the Version-children path and finds the active version by name.
		file.setAttribute(nameAttribute, active.getName());
		
		for (DamisVersion version : versions) {
			version.storeDamisVersion(file);
		}
	}
	
	@Override
	public String toString() {
		return "Num versions:" + versions.size();
	}
	
}
