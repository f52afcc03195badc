/*
 * Dispatches POSTed XML commands to DomainRequestHandler instances, chosen by the name of the root
 * element. doPost takes an optional domain name from the part of the URI after the servlet path,
 * then branches on the request type. A multipart request must carry a "command" part holding the
 * XML and a "batch.zip" part, which is passed on as upload data; its handler is looked up in the
 * multipart map. A plain request must have the content type exactly text/xml and is looked up in
 * the other map. Handlers must be registered through the add methods before requests arrive,
 * because both maps are plain HashMaps filled only by those calls.
 */
package com.evnovex.damis.httprequests;

import com.evnovex.common.xml.XMLNodeUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class UploadServletBase extends HttpServlet {

  private static final long serialVersionUID = 1L;

  /**
   * Both maps are keyed by getTagName(), and they are separate, so one tag name may have both a
   * multipart handler and a plain handler.
   */
  private Map<String, DomainRequestHandler> nameToMultipartHandler = new HashMap<String, DomainRequestHandler>();
  private Map<String, DomainRequestHandler> nameToHandler = new HashMap<String, DomainRequestHandler>();
  
  public UploadServletBase() {
    super();
  }

  public void addHandler(DomainRequestHandler handler) {
    // A non-null previous value means the tag name was already registered in this map, and that is
    // reported as a RuntimeException.
    if (this.nameToHandler.put(handler.getTagName(), handler) != null)
      throw new RuntimeException("Duplicated handler with name:"+handler.getTagName());
  }

  public void addMultipartHandler(DomainRequestHandler handler) {
    if (this.nameToMultipartHandler.put(handler.getTagName(), handler) != null)
      throw new RuntimeException("Duplicated handler with name:"+handler.getTagName());
  }

  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    String domainName = null;
    
    String uri = request.getRequestURI();
    String fullServletPath = request.getContextPath() + request.getServletPath();
    // Example: context "/app", servlet path "/upload" and URI "/app/upload/books" give a prefix of
    // 11 characters; the URI is longer than 12, so the domain is "books". For "/app/upload/" the
    // URI is not longer, so the domain stays null and the handlers fall back to a domain attribute
    // in the XML.
    if (uri.length() > (fullServletPath.length()+1)) {
      domainName = uri.substring(fullServletPath.length()+1);
    }

    // If we have multipart data, we process it separately
    if (ServletFileUpload.isMultipartContent(request)) 
      handleMultipartRequest(request, response, domainName);
    else 
      handleRequest(request, response, domainName);
  }

  private void handleMultipartRequest(HttpServletRequest request, HttpServletResponse response, String domainName) throws IOException {
    
    File temp = (File) this.getServletContext().getAttribute("javax.servlet.context.tempdir");

    // Parts of up to 10000 bytes stay in memory, and larger ones are written to the container's
    // temporary directory.
    DiskFileItemFactory factory = new DiskFileItemFactory(10000, temp);
    ServletFileUpload upload = new ServletFileUpload(factory);

    // Parse the request
    List<FileItem> items = null;
    
    try {
      items = upload.parseRequest(request);
    } catch (FileUploadException fuEx) {
      log("Fail to parse multipart request from:"+request.getRemoteAddr(), fuEx);
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Error parse multipart request");
      return;
    }

    Iterator<FileItem> iter = items.iterator();
    FileItem command = null;
    FileItem data = null;
    
    // Parts with any other field name are ignored, and if a field name repeats, the last part
    // wins.
    while (iter.hasNext()) {
      FileItem fileItem = iter.next();
      String name = fileItem.getFieldName();
      
      if ("command".equals(name)) {
        command = fileItem;
      } else if ("batch.zip".equals(name)) {
        data = fileItem;
      }
    }
    
    if (command == null || data == null) {
      log("Missing command or data in request from:"+request.getRemoteAddr());
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing command or data");
      return;
    }
        
    InputStream is = null;
    try {
      is = command.getInputStream();
      
      // Any exception from here on, including the missing root element and anything the handler
      // throws, is caught below and turned into a 400 carrying the exception message.
      Document doc = XMLNodeUtil.readDocument(is);
      Node node = XMLNodeUtil.getElement(doc.getFirstChild());
      if (node == null)
        throw new Exception("Invalid xml request (missing root element).");

      DomainRequestHandler rh = this.nameToMultipartHandler.get(node.getNodeName());
      if (rh == null) {
        log("Invalid xml request, unknown command name:"+node.getNodeName()+" from"+request.getRemoteAddr());
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid xml request, unknown command:"+node.getNodeName());
        return;
      }

      rh.handleRequest(node, request, response, this, data, domainName);
      
    } catch (Exception e) {
      log("Exception when processing request from:"+request.getRemoteAddr(), e);
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
      return;
    } finally {
      // This runs on every exit after the null check above, so the stored data of both parts is
      // deleted even when the handler throws.
      IOUtils.closeQuietly(is);
      command.delete();
      data.delete();
    }
  }

  private void handleRequest(HttpServletRequest request, HttpServletResponse response, String domainName) throws IOException, ServletException {
    String contentType = request.getContentType();
    
    // The comparison is exact, so a header with parameters such as "text/xml; charset=UTF-8" is
    // rejected.
    if (!DomainRequestHandler.contentType.equals(request.getContentType())) {
      log("Invalid content type:"+contentType+" in request from:"+request.getRemoteAddr());
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid request (missing or invalid content-type).");
      return;
    }
    // Only XML parse errors become a 400 here; an IOException from reading the body propagates out
    // of doPost.
    try { 
      // read xml document
      Document doc = XMLNodeUtil.readDocument(request.getInputStream());
      Node node = XMLNodeUtil.getElement(doc.getFirstChild());
      if (node == null) {
        log("Invalid xml request (missing root element) from:"+request.getRemoteAddr());
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid xml request (missing root element).");
        return;
      }  
      
      DomainRequestHandler rh = null;
      if ((rh = this.nameToHandler.get(node.getNodeName())) == null) {
        log("Invalid xml request, unknown command name:"+node.getNodeName()+" from"+request.getRemoteAddr());
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid xml request, unknown command:"+node.getNodeName());
        return;
      }
      
      // Plain requests have no upload data, so handlers here receive null, and the boolean the
      // handler returns is not used.
      rh.handleRequest(node, request, response, this, null, domainName);

    } catch (SAXException se) {
      log("Error parse request from:"+request.getRemoteAddr(), se);
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Error parse request");
      return;
    }
  }

}
