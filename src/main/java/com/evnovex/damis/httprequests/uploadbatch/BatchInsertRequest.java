/*
 * Handles the BatchInsertRequest command, which arrives as a multipart upload. It reads id, user
 * and domain from the request element, writes the uploaded batch data to a temporary file, and
 * passes that file to the subclass's insertBatch. The returned BatchInsertResult is then turned
 * into a BatchInsertResponse. The temporary file is deleted once insertBatch and the response are
 * finished, whether or not they throw. A missing id or user gives a FAIL response with an empty
 * id, while a failure to write the upload is reported as an HTTP 400 instead of XML.
 */
package com.evnovex.damis.httprequests.uploadbatch;

import com.evnovex.common.file.TemporaryFileNameGenerator;
import com.evnovex.common.string.DelimitedStringBuilder;
import com.evnovex.common.string.StringUtil;
import com.evnovex.common.xml.XMLNodeUtil;
import com.evnovex.damis.httprequests.DomainRequestHandler;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class BatchInsertRequest implements DomainRequestHandler{

  // xml name of batch insert request
  public static final String tagBatchInsertRequest = "BatchInsertRequest";
  // xml name of batch insert response element
  private static final String tagBatchInsertResponse = "BatchInsertResponse";
  // attributes
  private static final String attributeIdName = "id";
  private static final String attributeStatusName = "status";
  private static final String attributeDomainName = "domain";
  private static final String attributeUserName = "user";
  // states
  private static final String stateOKName = "OK";
  private static final String stateFAILName = "FAIL";
  private static final String stateCOLLISIONName = "COLLISION";
  // elements
  private static final String tagBatchIdCollision = "BatchIdCollision";
  private static final String tagIdCollision = "IdCollision";
  
  // responses
  private static final String contentType = "text/xml";
  private static final String attributeErrorMessageName = "error";
  private static final String attributeErrorDescriptionName = "description";

  // generator of temporary file names
  private final TemporaryFileNameGenerator fileNameGenerator;
  
  /**
   * The temporary directory and this class's simple name are handed to the file name generator,
   * which is asked for a path on each request.
   */
  public BatchInsertRequest(String temporaryDir) {
    super();
    this.fileNameGenerator = new TemporaryFileNameGenerator(temporaryDir, BatchInsertRequest.class.getSimpleName());
  }

  /** 
   * Vrací request tag name
   */
  @Override
  public String getTagName() {
    return BatchInsertRequest.tagBatchInsertRequest;
  }
  
  /**
   * Vytvoří package v domény na základě uploadnutého zipu dat 
   */
  @Override
  public boolean handleRequest(Node requestNode, HttpServletRequest request, HttpServletResponse response, HttpServlet servlet, FileItem uploadData, String domainName) throws IOException, ServletException {
    // Only id and user are checked below, and only for null, so empty strings are accepted.
    String id = XMLNodeUtil.getAttributeText(requestNode, BatchInsertRequest.attributeIdName);
    String user = XMLNodeUtil.getAttributeText(requestNode, BatchInsertRequest.attributeUserName);
    String domain;
    if (domainName == null)
      domain = XMLNodeUtil.getAttributeText(requestNode, BatchInsertRequest.attributeDomainName);
    else
      domain = domainName;
    
        
    // kontrola existence parametrů
    if (id == null || user == null) {
      servlet.log("Missing id or user");
      this.createFailResponse(response);
      return false;
    }

    File path = new File(this.fileNameGenerator.getNextName());

    // uploadnutí zipu
    try {
      // uploadData is the "batch.zip" part of the multipart request; this write must succeed
      // before insertBatch runs, since insertBatch is given this path.
      uploadData.write(path);
    } catch (Exception e) {
      servlet.log("Fail to write batch to temporary file", e);
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Fail to create temporary file");
      return false;
    }
    
    try {
      BatchInsertResult result = insertBatch(id, user, domain, path);
      createResponse(id, result, response, servlet, user);
    } finally {
      // smaž soubor
      path.delete();
    }
    
    // true is returned for every result state that reaches this point, including FAIL and
    // COLLISION; the outcome is carried in the XML status.
    return true;
    
  }
  
  private void createResponse(String id, BatchInsertResult batchInsertResult, HttpServletResponse response, HttpServlet servlet, String user) throws IOException {
    Document doc = XMLNodeUtil.createDocument();
    Element root = doc.createElement(tagBatchInsertResponse);
    doc.appendChild(root);
    root.setAttribute(attributeIdName, id);
    
    switch(batchInsertResult.getState()) {
    case OK:
      root.setAttribute(attributeStatusName, stateOKName);
      break;
    // VALIDATION_FAIL and FAIL share the FAIL status; the error and description attributes are
    // added only when they are not blank after trimming.
    case VALIDATION_FAIL: 
    case FAIL:
      root.setAttribute(attributeStatusName, stateFAILName);
      if (!StringUtil.isNullOrEmptyTrim(batchInsertResult.getErrorMessage()))
        root.setAttribute(attributeErrorMessageName, batchInsertResult.getErrorMessage());
      if (!StringUtil.isNullOrEmptyTrim(batchInsertResult.getErrorDescription()))
        root.setAttribute(attributeErrorDescriptionName, batchInsertResult.getErrorDescription());
      break;
    case COLLISION:
      // This list is collected only for the log line below, with a comma as delimiter:
      // "batchid:<id>" when the batch id collided, then each collided id in set iteration order.
      DelimitedStringBuilder dsb = new DelimitedStringBuilder(",");
      root.setAttribute(attributeStatusName, stateCOLLISIONName);
      
      if (batchInsertResult.isBatchIdCollision()) {
        dsb.append("batchid:"+id);
        Element batchIdCollision = doc.createElement(BatchInsertRequest.tagBatchIdCollision);
        root.appendChild(batchIdCollision);
      }
      
      // Each collided id gets its own IdCollision element carrying the id. A BatchIdCollision
      // element, if present, comes before them and has no attributes.
      for (String collisionId : batchInsertResult.getCollidedIds()) {
        Element idCollision = doc.createElement(BatchInsertRequest.tagIdCollision);
        idCollision.setAttribute(BatchInsertRequest.attributeIdName, collisionId);
        root.appendChild(idCollision);
        dsb.append(collisionId);
      }

      servlet.log("Fail to insert batch due collision:"+dsb.toString()+"; user:"+user);
      break;
    // A state with no case here leaves the root without a status attribute, but the response is
    // still written.
    default:
      servlet.log("Fail to insert batch, invalid state:"+ batchInsertResult.getState());
      break;
    }
    
    response.setContentType(BatchInsertRequest.contentType);
    XMLNodeUtil.writeDocument(doc, response.getOutputStream());
  }

  private void createFailResponse(HttpServletResponse response) throws IOException {
    Document doc = XMLNodeUtil.createDocument();
    Element root = doc.createElement(tagBatchInsertResponse);
    doc.appendChild(root);
    // The id is left empty because this response is sent when the id may be missing from the
    // request.
    root.setAttribute(attributeIdName, "");
    root.setAttribute(attributeStatusName, stateFAILName);
    
    response.setContentType(BatchInsertRequest.contentType);
    XMLNodeUtil.writeDocument(doc, response.getOutputStream());
  }

  
  
  /**
   * Implemented by subclasses; the file at path is deleted after this returns, so it must not be
   * kept for later use.
   */
  abstract public BatchInsertResult insertBatch(String id, String user, String domain, final File path);
}
