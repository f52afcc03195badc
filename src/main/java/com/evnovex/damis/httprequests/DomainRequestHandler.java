package com.evnovex.damis.httprequests;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.w3c.dom.Node;

public interface DomainRequestHandler {
   
   static final String contentType="text/xml";
   /**
    * 
    * @return tag name of the member of pool
    */
   public String getTagName();
   
   /**
    * Handles the xml request and writes the response.
    * @return true when the request was processed successfully
    */
   public boolean handleRequest(Node xmlRequest, HttpServletRequest request, HttpServletResponse response, HttpServlet servlet, FileItem uploadData, String domainName) throws IOException, ServletException;
  
   
}
