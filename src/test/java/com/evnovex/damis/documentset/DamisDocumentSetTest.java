/*
 * Exercises the reading, writing and querying of XML document sets. One sample set is parsed from
 * a stream, from bytes, from a parsed DOM and from a zip archive, and every result goes through
 * the same structural checks in assertSampleSet. Storing the set back to XML and reading it again
 * must give the same structure. Malformed sets must give null rather than throw, and a last test
 * checks the XMLNodeUtil query helpers on a small file.
 */
package com.evnovex.damis.documentset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evnovex.common.xml.XMLNodeUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Node;

public class DamisDocumentSetTest {
	/**
	 * Each test gets a fresh temporary folder for the zip archives and XML files it writes, and
	 * the folder is removed after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** One document: a.pdf edited into a2.pdf (active), and b.txt as a single-version file. */
	private static final String SET = "<?xml version=\"1.0\"?><!-- set --><DocumentSet><Document>"
			+ "<Attributes><Attribute name=\"Document.type\" value=\"invoice\"/><Attribute name=\"no\" value=\"7\"/></Attributes>"
			+ "<Files><File name=\"a2.pdf\">"
			+ "<Version name=\"a.pdf\" mimeType=\"application/pdf\" origName=\"a.pdf\"/>"
			+ "<Version name=\"a2.pdf\" mimeType=\"application/pdf\" description=\"edited\" origName=\"a.pdf\"/></File>"
			+ "<File name=\"b.txt\" mimeType=\"text/plain\"/></Files></Document></DocumentSet>";

	/**
	 * UTF-8 is the default encoding of an XML document that has no encoding declaration, so the
	 * parser reads these bytes as they were written.
	 */
	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Files come back in their XML order. The first file has two versions with the later one,
	 * a2.pdf, active. The second file has no Version children and gets a single version that
	 * carries the file's own name and MIME type.
	 */
	private static void assertSampleSet(DamisDocumentSet set) {
		assertEquals(1, set.getNumDocuments());
		DamisDocument doc = set.getDocuments().get(0);
		assertEquals("invoice", doc.getAttribute(DamisDocument.documentTypeAttributeName));
		assertEquals("7", doc.getAttribute("no"));
		assertEquals(2, doc.getNumFiles());
		DamisFile edited = doc.getFiles().get(0);
		assertEquals(2, edited.getVersions().size());
		assertEquals("a2.pdf", edited.getActive().getName());
		assertEquals("edited", edited.getActive().getDescription());
		DamisFile single = doc.getFiles().get(1);
		assertEquals(1, single.getVersions().size());
		assertEquals("b.txt", single.getActive().getName());
		assertEquals("text/plain", single.getActive().getMimeType());
	}

	/**
	 * Arguments alternate entry name and text content, so zip("docset.xml", SET) writes one entry.
	 * Entries keep the order given.
	 */
	private File zip(String... namesAndContents) throws Exception {
		File file = folder.newFile();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < namesAndContents.length; i += 2) {
			zip.putNextEntry(new ZipEntry(namesAndContents[i]));
			zip.write(bytes(namesAndContents[i + 1]));
			zip.closeEntry();
		}
		// Closing writes the archive's central directory, without which createFromZip could not
		// read the entries.
		zip.close();
		return file;
	}

	@Test
	public void readsSetFromStreamBytesAndDom() throws Exception {
		// The stream, byte-array and DOM overloads must all build the same set.
		assertSampleSet(DamisDocumentSet.createDocumentSet(new ByteArrayInputStream(bytes(SET))));
		assertSampleSet(DamisDocumentSet.createDocumentSet(bytes(SET)));
		assertSampleSet(DamisDocumentSet.createDocumentSet(XMLNodeUtil.readDocument(new ByteArrayInputStream(bytes(SET)))));
	}

	@Test
	public void readsZipAndSizesActiveVersions() throws Exception {
		// The archive holds content for every version, the old a.pdf included, beside the
		// docset.xml entry that describes them.
		File zip = zip("docset.xml", SET, "a.pdf", "old", "a2.pdf", "edited", "b.txt", "bb");
		DamisDocumentSet set = DamisDocumentSet.createFromZip(zip.getPath());
		assertSampleSet(set);
		// The length comes from the zip entry of the active version: "edited" is 6 bytes, not the
		// 3 bytes of the older a.pdf.
		assertEquals(6, set.getDocuments().get(0).getFiles().get(0).getActive().getLength());
		assertEquals(2, set.getDocuments().get(0).getFiles().get(1).getActive().getLength());
	}

	@Test
	public void storedSetReadsBackTheSame() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// writeDocument must report success before its bytes are parsed again and checked with the
		// same assertions.
		assertTrue(XMLNodeUtil.writeDocument(DamisDocumentSet.createDocumentSet(bytes(SET)).storeDamisDocumentSet(), out));
		assertSampleSet(DamisDocumentSet.createDocumentSet(out.toByteArray()));
	}

	@Test
	public void separatesModifiedVersionsFromOriginals() {
		HashSet<String> newFiles = new HashSet<String>();
		HashSet<String> originalFiles = new HashSet<String>();
		// a2.pdf is the active version and is named differently from its origName a.pdf, so it
		// lands in the new set. The older version a.pdf and the single-version b.txt land in the
		// originals.
		DamisDocumentSet.createDocumentSet(bytes(SET)).separateFiles(newFiles, originalFiles);
		assertEquals(new HashSet<String>(Arrays.asList("a2.pdf")), newFiles);
		assertEquals(new HashSet<String>(Arrays.asList("a.pdf", "b.txt")), originalFiles);
	}

	@Test
	public void malformedSetsGiveNull() throws Exception {
		String attrs = "<Attributes><Attribute name=\"n\" value=\"v\"/></Attributes>";
		String files = "<Files><File name=\"b.txt\" mimeType=\"text/plain\"/></Files>";
		// In order: no documents; a wrong root element; a document without Files; a document
		// without Attributes; a file whose only version has a different name; a version without a
		// mimeType; unterminated XML.
		String[] bad = {
				"<DocumentSet/>",
				"<Other><Document>" + attrs + files + "</Document></Other>",
				"<DocumentSet><Document>" + attrs + "</Document></DocumentSet>",
				"<DocumentSet><Document>" + files + "</Document></DocumentSet>",
				"<DocumentSet><Document>" + attrs + "<Files><File name=\"x\"><Version name=\"y\" mimeType=\"t\"/></File></Files></Document></DocumentSet>",
				"<DocumentSet><Document>" + attrs + "<Files><File name=\"x\"><Version name=\"x\"/></File></Files></Document></DocumentSet>",
				"<DocumentSet><Document>" };
		for (String xml : bad) {
			assertNull(xml, DamisDocumentSet.createDocumentSet(bytes(xml)));
		}
		// The first archive names its set entry other.xml instead of docset.xml. The second lacks
		// the entries for a.pdf and b.txt that the set names.
		assertNull(DamisDocumentSet.createFromZip(zip("other.xml", SET).getPath()));
		assertNull(DamisDocumentSet.createFromZip(zip("docset.xml", SET, "a2.pdf", "edited").getPath()));
	}

	@Test
	public void xmlNodeUtilQueries() throws Exception {
		File file = folder.newFile("q.xml");
		FileUtils.writeStringToFile(file, "<Root><!-- c --><Param name=\"p\" value=\"1\"/><Param name=\"q\"/><Param value=\"x\"/>"
				+ "<Item n=\"5\"/><Other/><Item n=\"-2\"/></Root>", StandardCharsets.UTF_8);
		// The document's first child is the Root element, and getElement returns it.
		Node root = XMLNodeUtil.getElement(XMLNodeUtil.readDocument(file.getPath()).getFirstChild());

		Map<String, String> params = new HashMap<String, String>();
		params.put("p", "1");
		params.put("q", "");
		// A Param without a value maps to an empty string, and a Param without a name is left out.
		assertEquals(params, XMLNodeUtil.getParams(root));

		// The search starts at the comment node and steps through its siblings, keeping only Item
		// elements, so Other is skipped.
		List<Node> items = XMLNodeUtil.getElements(root.getFirstChild(), "Item");
		assertEquals(2, items.size());
		assertEquals(-2, XMLNodeUtil.getAttributeNumber(items.get(1), "n"));
		Node item = XMLNodeUtil.getElement(root.getFirstChild(), "Item");
		assertEquals(5, XMLNodeUtil.getAttributeNumber(item, "n"));
		// A missing attribute is not read as zero; it raises NumberFormatException.
		try {
			XMLNodeUtil.getAttributeNumber(item, "missing");
			fail();
		} catch (NumberFormatException expected) {
		}
	}
}
