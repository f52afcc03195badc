/*
 * Handles the AllocAttributesRequest command. It reads user, numAttributes and domain from the
 * request element, validates them, asks the subclass's allocateIds for that many identifiers, and
 * writes an AllocAttributesResponse. Every failure is reported in the XML body with status FAIL
 * and no Attribute children, not through an HTTP error, and in those cases handleRequest returns
 * false.
 */
package com.evnovex.damis.httprequests.uploadbatch;

import com.evnovex.common.string.StringUtil;
import com.evnovex.common.xml.XMLNodeUtil;
import com.evnovex.damis.httprequests.DomainRequestHandler;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AllocateIdsRequest implements DomainRequestHandler{

  private static final String tagAllocAttributesRequest = "AllocAttributesRequest";
  private static final String tagAllocAttributesResponse = "AllocAttributesResponse";
  private static final String tagAttributeName = "Attribute";
  
  private static final String attributeUserName = "user";
  private static final String attributeDomainName = "domain";
  private static final String attributeNumAttributesName = "numAttributes";
  
  private static final String attributeStatusName = "status";
  private static final String attributeValueName = "value";
  
  private static final String stateOKName = "OK";
  private static final String stateFAILName = "FAIL";
  
  public AllocateIdsRequest() {
    super();
  }

  /** 
   * Vrací request tag name
   */
  @Override
  public String getTagName() {
    return AllocateIdsRequest.tagAllocAttributesRequest;
  }

  /**
   * Alokuje identifikátory na základě xml requestu 
   */
  @Override
  public boolean handleRequest(Node node, HttpServletRequest request, HttpServletResponse response, HttpServlet servlet, FileItem uploadData, String domainName) throws IOException, ServletException {
    
    String user = XMLNodeUtil.getAttributeText(node, AllocateIdsRequest.attributeUserName);
    String numAttributesStr = XMLNodeUtil.getAttributeText(node, AllocateIdsRequest.attributeNumAttributesName);
    String domain;
    
    // A domain taken from the request URI overrides the domain attribute in the XML.
    if (domainName == null)
      domain = XMLNodeUtil.getAttributeText(node, AllocateIdsRequest.attributeDomainName);
    else 
      domain = domainName;
        
    // kontrola existence parametrů
    if (StringUtil.isNullOrEmpty(user) || StringUtil.isNullOrEmpty(domain) || StringUtil.isNullOrEmpty(numAttributesStr)) {
      servlet.log("Missing user, domain or numAttributes");
      this.createResponse(true,null,response);
      return false;
    }

    // přečtení parametru
    int numAttributes = 0;

    // Non-numeric text is mapped to -1 so that it goes through the negative-value check below.
    // Zero passes, so allocateIds can be asked for no identifiers.
    try {
      numAttributes = Integer.parseInt(numAttributesStr);
    } catch (NumberFormatException e) {
      numAttributes = -1;
    }
    if (numAttributes < 0) {
      servlet.log("Invalid numAttributes:"+numAttributesStr);
      this.createResponse(true,null,response);
      return false;
    }
    // A null list means allocation failed. Otherwise, for example, numAttributes "3" with a result
    // of a, b, c gives three Attribute elements with those values.
    List<String> ids = allocateIds(numAttributes, domain, user);

    if (ids == null) {
      servlet.log("Fail to allocate identifiers from domain:"+domain);
      this.createResponse(true,null,response);
      return false;
    } 
    
    this.createResponse(false, ids, response);
    return true;
    
  }
  
  /**
   * When fail is set, ids is never read, so callers pass null; otherwise ids must be non-null
   * because it is iterated.
   */
  private void createResponse(boolean fail, List<String> ids, HttpServletResponse response) throws IOException {
    Document doc = XMLNodeUtil.createDocument();
    Element root = doc.createElement(tagAllocAttributesResponse);
    doc.appendChild(root);
    
    if (fail)
      root.setAttribute(attributeStatusName, stateFAILName);
    else {
      root.setAttribute(attributeStatusName, stateOKName);
      for (String id: ids) {
        Element attributeElement = doc.createElement(tagAttributeName);
        attributeElement.setAttribute(attributeValueName, id);
        root.appendChild(attributeElement);
      }
    }
    
    response.setContentType(DomainRequestHandler.contentType);
    XMLNodeUtil.writeDocument(doc, response.getOutputStream());
  }
  
  /**
   * Implemented by subclasses; returning null signals failure, and each returned string becomes
   * one Attribute value in the response.
   */
  abstract public List<String> allocateIds(int numAttributes, String domain, String user);

}
