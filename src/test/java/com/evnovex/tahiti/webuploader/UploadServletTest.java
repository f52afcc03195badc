/*
 * Runs the webapp from src/main/webapp in an embedded Jetty on a loopback port and sends it real
 * HTTP requests. Allocation requests go as an XML request body. Batch uploads go as multipart
 * requests with a command field and a zip file part. One server and one client are started before
 * the first test and shared by all of them. The webapp's temp directory is a class-level temporary
 * folder, so tests can inspect what an upload extracted, and each test picks batch ids no other
 * test uses.
 */
package com.evnovex.tahiti.webuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.BytesContentProvider;
import org.eclipse.jetty.client.util.MultiPartContentProvider;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the webapp from its own web.xml in an embedded Jetty and talks to it over HTTP. */
public class UploadServletTest {
    /**
     * A class rule keeps the folder alive as long as the server started in start(). A per-test
     * rule would delete it while the webapp still used it as its temp directory.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static File tempDir;
    private static Server server;
    private static HttpClient client;
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        tempDir = folder.newFolder("tmp");
        // Port 0 lets the operating system pick a free port. The real port is read from the
        // connector after start.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // Classes are looked up in the test's class loader before the webapp's own, so the classes
        // built for this run are the ones served.
        webapp.setParentLoaderPriority(true);
        // This must be set before start. The tests below look for extracted batches and leftover
        // upload files in this folder.
        webapp.setTempDirectory(tempDir);
        server.setHandler(webapp);
        server.start();
        // The port is known only once the server has started, so the URL is built afterwards.
        url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/upload";
        client = new HttpClient();
        client.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        client.stop();
        server.stop();
    }

    /**
     * path is appended after /upload, so "/d" posts to /upload/d. The content type is sent as
     * given, which lets a test send the wrong one.
     */
    private static ContentResponse post(String path, String contentType, String body) throws Exception {
        return client.POST(url + path).content(new StringContentProvider(contentType, body, StandardCharsets.UTF_8)).send();
    }

    /**
     * Passing null for either argument leaves that part out, so a request can lack the command or
     * the zip. close() ends the multipart body and must come before send.
     */
    private static ContentResponse upload(String command, byte[] zip) throws Exception {
        MultiPartContentProvider parts = new MultiPartContentProvider();
        if (command != null)
            parts.addFieldPart("command", new StringContentProvider(command), null);
        if (zip != null)
            parts.addFilePart("batch.zip", "batch.zip", new BytesContentProvider(zip), null);
        parts.close();
        return client.POST(url).content(parts).send();
    }

    @Test
    public void allocatesDistinctIdsWithDomainFromAttributeOrPath() throws Exception {
        ContentResponse r = post("", "text/xml", "<AllocAttributesRequest user=\"u\" domain=\"d\" numAttributes=\"3\"/>");
        // The response must be a 200 with status OK.
        assertEquals(200, r.getStatus());
        assertTrue(r.getContentAsString(), r.getContentAsString().contains("<AllocAttributesResponse status=\"OK\">"));
        Set<String> ids = new HashSet<String>();
        Matcher m = Pattern.compile("<Attribute value=\"([^\"]+)\"/>").matcher(r.getContentAsString());
        while (m.find())
            ids.add(m.group(1));
        // The Set drops repeats, so a size of 3 shows the three allocated values are all distinct.
        assertEquals(3, ids.size());

        // The domain is missing from the XML and comes from the /d path segment instead.
        r = post("/d", "text/xml", "<AllocAttributesRequest user=\"u\" numAttributes=\"1\"/>");
        assertTrue(r.getContentAsString(), r.getContentAsString().contains("status=\"OK\""));
    }

    @Test
    public void incompleteRequestsFailAndBadRequestsAreRejected() throws Exception {
        // Each request lacks one of user, domain or numAttributes. The servlet still answers
        // normally, with a FAIL status in the body.
        for (String xml : new String[] { "<AllocAttributesRequest domain=\"d\" numAttributes=\"3\"/>",
                "<AllocAttributesRequest user=\"u\" numAttributes=\"3\"/>",
                "<AllocAttributesRequest user=\"u\" domain=\"d\"/>" }) {
            ContentResponse r = post("", "text/xml", xml);
            assertTrue(xml, r.getContentAsString().contains("<AllocAttributesResponse status=\"FAIL\"/>"));
        }

        String good = "<AllocAttributesRequest user=\"u\" domain=\"d\" numAttributes=\"3\"/>";
        // These are rejected with HTTP 400 instead: a non-XML content type, an unknown root
        // element, unparseable XML, an upload with no zip and an upload with no command.
        assertEquals(400, post("", "text/plain", good).getStatus());
        assertEquals(400, post("", "text/xml", "<Unknown/>").getStatus());
        assertEquals(400, post("", "text/xml", "<AllocAttributesRequest").getStatus());
        assertEquals(400, upload("<BatchInsertRequest id=\"b\" user=\"u\"/>", null).getStatus());
        assertEquals(400, upload(null, new byte[] { 1 }).getStatus());
    }

    /** Zips the given names and contents, in that order. */
    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (int i = 0; i < namesAndContents.length; i += 2) {
            zip.putNextEntry(new ZipEntry(namesAndContents[i]));
            zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    private static String read(File file) throws Exception {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    @Test
    public void uploadedBatchIsExtractedIntoItsFolder() throws Exception {
        ContentResponse r = upload("<BatchInsertRequest id=\"batch42\" user=\"u\" domain=\"d\"/>",
                zip("a.txt", "top", "sub/b.txt", "nested"));
        assertTrue(r.getContentAsString(), r.getContentAsString().contains("<BatchInsertResponse id=\"batch42\" status=\"OK\"/>"));
        // The zip's folder structure is kept under a folder named after the batch id.
        assertEquals("top", read(new File(tempDir, "batch42/a.txt")));
        assertEquals("nested", read(new File(tempDir, "batch42/sub/b.txt")));
        // Files the multipart parsing stored in the temp directory must be gone once the request
        // ends.
        for (String name : tempDir.list())
            assertFalse("uploaded file left behind: " + name, name.startsWith("BatchInsertRequest") || name.startsWith("upload_"));
    }

    @Test
    public void badBatchesFailWithoutWritingAndEmptyIdIsGenerated() throws Exception {
        byte[] good = zip("a.txt", "x");
        // A missing id or a missing user fails the batch.
        assertTrue(upload("<BatchInsertRequest user=\"u\"/>", good).getContentAsString().contains("status=\"FAIL\""));
        assertTrue(upload("<BatchInsertRequest id=\"b1\"/>", good).getContentAsString().contains("status=\"FAIL\""));

        // An id that points outside the temp folder fails with error and description attributes.
        // Nothing is created beside the folder.
        String r = upload("<BatchInsertRequest id=\"../evil\" user=\"u\"/>", good).getContentAsString();
        assertTrue(r, r.contains("status=\"FAIL\"") && r.contains("error=") && r.contains("description="));
        assertFalse(new File(folder.getRoot(), "evil").exists());

        // One entry climbs out of the batch folder. The whole batch fails, no file is written
        // outside the folder, and ok.txt is not kept either.
        r = upload("<BatchInsertRequest id=\"b2\" user=\"u\"/>", zip("ok.txt", "x", "../evil.txt", "x")).getContentAsString();
        assertTrue(r, r.contains("status=\"FAIL\"") && r.contains("error=") && r.contains("description="));
        assertFalse(new File(tempDir, "evil.txt").exists());
        assertFalse(new File(tempDir, "b2").exists());

        assertTrue(upload("<BatchInsertRequest id=\"b3\" user=\"u\"/>", good).getContentAsString().contains("status=\"OK\""));
        // A second upload under the same id with an unreadable zip fails and leaves the earlier
        // extraction untouched.
        r = upload("<BatchInsertRequest id=\"b3\" user=\"u\"/>", new byte[] { 1 }).getContentAsString();
        assertTrue(r, r.contains("status=\"FAIL\""));
        assertEquals("x", read(new File(tempDir, "b3/a.txt")));

        // An empty id is replaced by a server-made name. The check accepts any folder named by 15
        // or more digits that holds a.txt.
        r = upload("<BatchInsertRequest id=\"\" user=\"u\"/>", good).getContentAsString();
        assertTrue(r, r.contains("status=\"OK\""));
        boolean generated = false;
        for (File dir : tempDir.listFiles())
            generated |= dir.getName().matches("\\d{15,}") && new File(dir, "a.txt").isFile();
        assertTrue(generated);
    }
}
