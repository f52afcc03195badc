package com.evnovex.tahiti.webuploader;

import com.evnovex.damis.httprequests.UploadServletBase;

import java.io.File;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class UploadServlet extends UploadServletBase {
    private static final long serialVersionUID = 1L;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        //register simple handler for ID allocation
        addHandler(new AllocateIdsRequestImpl());

        //register custom multipart handler for the batch zip-file insertion
        File tempDir = (File) config.getServletContext().getAttribute("javax.servlet.context.tempdir");
        // The container's temporary directory serves both as the upload temp directory and as the
        // extraction target, so extracted batches land beside uploaded files.
        BatchInsertRequestImpl handler = new BatchInsertRequestImpl(tempDir.getAbsolutePath(), tempDir.getAbsolutePath());
        addMultipartHandler(handler);

        //expose the handler as context attribute "dir"
        config.getServletContext().setAttribute("dir", handler);
    }
}
