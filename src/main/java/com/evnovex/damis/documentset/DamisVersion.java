package com.evnovex.damis.documentset;

import com.evnovex.common.xml.XMLNodeUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Utility class that allows managing particular versions of the file
 * from the document set file. It allows creating these versions by 
 * method {@link DamisVersion#createVersion(Node)} using the information
 * from the document set file.
 */
public class DamisVersion {
	
	/**
	 * These element and attribute names are shared by createVersion and storeDamisVersion.
	 */
	public static final String versionTag = "Version";
	
	public static final String nameAttribute = "name";
	public static final String  mimeTypeAttribute = "mimeType";
	public static final String descriptionAttribute = "description";
	public static final String origNameAttribute = "origName";
	public static final String sizeNameAttribute = "size";
	
	/** Name of the file */
	private final String name;
	/** MIME type of the file */
	private final String mimeType;
	/** Description of the file */
	private final String description;
	/** Original name */
	private final String origName;
	/** Length */
	long length;
	
	/** Constructor with length set to -1. 
	 * For some of the methods it is important that length has correct value (check method {@link DamisVersion#setLength(long)}).
	 * This constructor is used in {@link DamisVersion#createVersion(Node)}. 
	 * @param name Name of the file.
	 * @param mimeType Type of the file (MIME type).
	 * @param description Description of the file.
	 * @param origName Original name of the file.
	 */
	public DamisVersion(String name, String mimeType, String description, 
			String origName) {
		this.name = name;
		this.mimeType = mimeType;
		this.description = description;
		this.origName = origName;
		// -1 means the length is not known until setLength is called.
		this.length = -1;
	}

	/** Constructor.
	 * @see DamisVersion#DamisVersion(String, String, String, String)
	 * @param length Length of the file.
	 */
	public DamisVersion(String name, String mimeType, String description, 
			String origName, long length) {
		this.name = name;
		this.mimeType = mimeType;
		this.description = description;
		this.origName = origName;
		this.length = length;
	}

	/** Sets the length of the file. */
	public void setLength(long length) {
		this.length = length;
	}

	/** Returns the description of the file */
	public String getDescription() {
		return description;
	}

	/** Returns the mime type of the file */
	public String getMimeType() {
		return mimeType;
	}

	/** Returns the name of the file */
	public String getName() {
		return name;
	}
	
	/** Returns the original name of the file */
	public String getOrigName() {
		return origName;
	}
		
	/** Returns status indicating whether file was modified or not */
	public boolean modified() {
		// A version is modified when name differs from origName. For example, name a.pdf with
		// origName "" or b.pdf is modified; name a.pdf with origName a.pdf is not.
		return !name.equals(origName);
	}
	
	
	/** Creates instance using root node, which has to be of type /DocumentSet/Document/Files/File/Version
	 * @param node Default type should be named Version.
	 * @return DamisVersion instance, or null when name or mime type is missing.
	 */
	public static DamisVersion createVersion(Node node) {
		String name = XMLNodeUtil.getAttributeText(node, DamisVersion.nameAttribute);	
		String mimeType = XMLNodeUtil.getAttributeText(node, DamisVersion.mimeTypeAttribute);
		String description = XMLNodeUtil.getAttributeText(node, DamisVersion.descriptionAttribute);
		String origName = XMLNodeUtil.getAttributeText(node, DamisVersion.origNameAttribute);
		
		// name and mimeType are required. The size attribute is never read, so length starts at
		// -1.
		if ((name == null) || (mimeType == null)) {
			return null;
		}
			
		// A missing origName or description becomes an empty string, so stored attributes are
		// never null. A missing origName also makes the version count as modified.
		if (origName == null) {
			origName = "";
		}
		
		if (description == null) {
			description = "";
		}
		
		return new DamisVersion(name, mimeType, description, origName);
	}

	/** Returns size of file
	 * @return Size of file.
	 */
	public long getLength() {
		return length;
	}
	
	/** Creates Version tag and fills it with all the data from the version
	 * and appends it to the parent node.
	 * @param parent The parent node the DOM is appended to.
	 * @see DamisFile#storeDamisFile(Node)
	 */
	public void storeDamisVersion(Node parent) {
		Document document = parent.getOwnerDocument();
		Element version;
		
		version = document.createElement(versionTag);
		parent.appendChild(version);
		
		version.setAttribute(nameAttribute, name);
		version.setAttribute(mimeTypeAttribute, mimeType);
		version.setAttribute(descriptionAttribute, description);
		version.setAttribute(origNameAttribute, origName);
		// length is written as the size attribute, or -1 when it was never set.
		version.setAttribute(sizeNameAttribute, new Long(length).toString());
	}
	
	@Override
	public String toString() {
		return ""+name + ","+ "," + mimeType + "," + description + "," + origName;
	}
	
}
