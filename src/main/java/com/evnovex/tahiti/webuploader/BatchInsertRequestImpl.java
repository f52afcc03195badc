package com.evnovex.tahiti.webuploader;

import com.evnovex.damis.httprequests.uploadbatch.BatchInsertRequest;
import com.evnovex.damis.httprequests.uploadbatch.BatchInsertResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Example of how to handle the uploaded batch in very simple way.
 * The user and domain are ignored, just extracts uploaded batch into the target directory.
 *
 */
public class BatchInsertRequestImpl extends BatchInsertRequest {
    private final AtomicReference<String> targetDir = new AtomicReference<String>();
    private final AtomicLong tmpId = new AtomicLong();

    BatchInsertRequestImpl() {
        super("");
        targetDir.set("");
    }

    BatchInsertRequestImpl(String tempDir, String targetDir) {
        super(tempDir);
        this.targetDir.set(targetDir);
    }

    @Override
    public BatchInsertResult insertBatch(String id, String user, String domain, File path) {
        String batchId = generateId(id);
        String batchDirectory = targetDir.get() + File.separator + batchId;
        try {
            // The batch id may come from the caller, so it is checked before any directory is
            // created; a rejected id returns a failure result and writes nothing.
            checkInsideDirectory(targetDir.get() + File.separator, batchId);
        } catch (IOException e) {
            return new BatchInsertResult("Fail to insert batch", e.toString());
        }
        // A batch stored earlier under the same id is not deleted when this one fails.
        boolean existed = new File(batchDirectory).exists();
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(path);
            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry zipEntry = zipEntries.nextElement();
                String name = zipEntry.getName();
                // Each entry is checked before it is written; a name escaping the batch directory
                // aborts the whole batch and a partial directory this call made is deleted.
                checkInsideDirectory(batchDirectory, name);
                String docPath = FilenameUtils.getPath(name);
                // getPath gives "" for names without a directory part, which makes the batch
                // directory itself; parents are created first because a zip may list files
                // before their directories.
                File dir = new File(batchDirectory + File.separator + docPath);
                FileUtils.forceMkdir(dir);
                if (!zipEntry.isDirectory()) {
                    InputStream inputStream = null;
                    FileOutputStream outputStream = null;
                    try {
                        inputStream = zipFile.getInputStream(zipEntry);
                        outputStream = new FileOutputStream(batchDirectory + File.separator + name);
                        IOUtils.copy(inputStream, outputStream);

                    } finally {
                        IOUtils.closeQuietly(inputStream);
                        IOUtils.closeQuietly(outputStream);
                    }
                }
            }
        } catch (IOException e) {
            try {
                // A cleanup failure is ignored so the original extraction error is what gets
                // reported.
                if (!existed) {
                    FileUtils.deleteDirectory(new File(batchDirectory));
                }
            } catch (IOException ioEx) {}

            return new BatchInsertResult("Fail to insert batch", e.toString());
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {}
            }
        }
        return new BatchInsertResult();
    }

    // rejects batch ids and zip entries whose names would resolve outside the given directory
    private static void checkInsideDirectory(String directory, String name) throws IOException {
        String base = new File(directory).getCanonicalPath();
        // Without the trailing separator, a base of "batch" would also accept paths under a
        // sibling like "batch2".
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        String target = new File(directory, name).getCanonicalPath();
        if (!target.startsWith(base)) {
            throw new IOException("Zip entry outside target directory: " + name);
        }
    }

    private String generateId(String id) {
        if (!"".equals(id)) {
            return id;
        }

        Calendar calendar = Calendar.getInstance();

        // Fourteen timestamp digits followed by the counter, so two batches in the same second
        // still get different ids.
        return String.format("%1$04d%2$02d%3$02d%4$02d%5$02d%6$02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)) + tmpId.incrementAndGet();
    }

    public String getTargetDir() {
        return targetDir.get();
    }

    public void setTargetDir(String targetDir) {
        this.targetDir.set(targetDir);
    }
}
