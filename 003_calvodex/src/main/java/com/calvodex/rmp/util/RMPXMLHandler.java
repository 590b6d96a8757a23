/*
 * Loads an XML file into a DOM once, at construction, and offers reads and edits of elements found
 * by tag name. Each edit changes the in-memory tree and then rewrites the whole file at the same
 * path through writeToFile. parseXml sets the shared document and rootElement fields, and most
 * methods dereference rootElement directly, so the file must have parsed before they are called.
 */
package com.calvodex.rmp.util;

import com.calvodex.rmp.common.LogWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class RMPXMLHandler
{
	/**
	 * Set by parseXml and left at their old values, null at first, when parsing fails.
	 */
	public Document document 	= null;
	public Element rootElement 	= null;
	public String fileName 		= null;
	
	public RMPXMLHandler(String path)
	{
		this.fileName=path;
		parseXml();
	}
	
	public void parseXml()
	{
		try
		{
			DocumentBuilderFactory factory 	= DocumentBuilderFactory.newInstance();
			DocumentBuilder builder 		= factory.newDocumentBuilder();
			// External entities resolve to empty content
			EntityResolver resolver 		= new EntityResolver() 
			{
				@Override
				public InputSource resolveEntity(String publicId, String systemId)                                      
				{
					String empty 			= "";
					ByteArrayInputStream bais = new ByteArrayInputStream(empty.getBytes());
					return new InputSource(bais);
				}
			};
			// Parsing therefore needs no DTD file or network access, even when the file declares a
			// DOCTYPE.
			builder.setEntityResolver(resolver);
			File file=new File (fileName);
			document=builder.parse(file);
			rootElement=document.getDocumentElement();
		}
		catch (Exception e) 
		{
			// Errors are logged and swallowed, so the constructor never fails and callers cannot
			// tell whether parsing worked.
			e.printStackTrace();
			LogWriter.general.severe("Error in parsexml file");
		}
	}
	
	public String getSessionTimeOut()
	{
		// Reads the first text child of the first session-timeout element, e.g. "30" for
		// <session-timeout>30</session-timeout>; an empty or missing element makes a link in this
		// chain null.
		return (rootElement.getElementsByTagName("session-timeout")).item(0).getChildNodes().item(0).getNodeValue();	
	}
	public void setSessionTimeOut(String expiryTime)
	{
		// Only the first match changes, and the file is rewritten right away.
		rootElement.getElementsByTagName("session-timeout").item(0).getChildNodes().item(0).setNodeValue(expiryTime);	
		writeToFile();
	}
	public void updateConfidential(boolean isSSLEnabled)
	{
		try
		{
			String confidential = "NONE";
			if(isSSLEnabled)
			{
				confidential = "CONFIDENTIAL";
			}
			// Every transport-guarantee element gets the same value, and each must already hold a
			// text child.
			NodeList ndList     = rootElement.getElementsByTagName("transport-guarantee");
			for(int i=0;i < ndList.getLength();i++)
			{
				Node nod = ndList.item(i);
				nod.getChildNodes().item(0).setNodeValue(confidential);
			}
		}
		catch (Exception e) 
		{
			LogWriter.general.severe("Exception while updating confidential in web-inf\\web.xml ");
			e.printStackTrace();
		}
		// Runs even after a caught exception, so elements updated before the failure are still
		// saved.
		writeToFile();
	}
	public boolean hasSSLEnabled()
	{
		// Only Connector elements nested in a Service count, and the name match ignores case, so
		// "ssl" matches too.
		NodeList nlist = rootElement.getElementsByTagName("Service");
		for(int j=0;j<nlist.getLength();j++)
		{
			Node nl = nlist.item(j);
			NodeList clist=((Element)nl).getElementsByTagName("Connector");
			for(int k=0;k<clist.getLength();k++)
			{
				Node cl=clist.item(k);
				String nodeName=((Element)cl).getAttribute("name");
				if(nodeName != null && nodeName.equalsIgnoreCase("SSL"))
				{
					return true;
				}
			}
		}
		return false;
	}
	public void updateSSLConfiguration()
	{
		// Unlike hasSSLEnabled, this looks at Connector elements anywhere under the root.
		NodeList clist=rootElement.getElementsByTagName("Connector");
        for(int i=0;i<clist.getLength();i++ )
        {
               Node clNode=clist.item(i);
               String nodeName=((Element)clNode).getAttribute("name");
               if(nodeName != null && nodeName.equalsIgnoreCase("SSL"))
               {
            	   	Element element = (Element)clNode;
		   			// Values already present are kept; defaults are added only where the attribute
		   			// is missing.
		   			if(!element.hasAttribute("sslEnabledProtocols"))
		   			{
		   				element.setAttribute("sslEnabledProtocols", "TLSv1,TLSv1.1,TLSv1.2");
		   			}
                    if(!element.hasAttribute("ciphers"))
                    {
                    	element.setAttribute("ciphers", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_RSA_WITH_AES_128_CBC_SHA256,TLS_RSA_WITH_AES_128_CBC_SHA,TLS_RSA_WITH_AES_256_CBC_SHA256,TLS_RSA_WITH_AES_256_CBC_SHA");
                    }
                    // Writes once per matching connector, and writes nothing when no connector
                    // matches.
                    writeToFile();
		 }
             }

	}
	public void writeToFile()
	{
		try 
        {
			TransformerFactory fac 		= TransformerFactory.newInstance();
			Transformer trans 			= fac.newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			// Keeps the source's declared encoding; with no declaration, the transformer's default
			// applies.
			if(this.document != null && this.document.getXmlEncoding() != null)
			{
				trans.setOutputProperty(OutputKeys.ENCODING, this.document.getXmlEncoding());
			}
			DocumentType docType = (this.document != null) ? this.document.getDoctype() : null;
			// Copying the public and system identifiers makes the output keep its DOCTYPE
			// declaration.
			if(docType != null)
			{
				if(docType.getPublicId() != null)
				{
					trans.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, docType.getPublicId());
				}
				if(docType.getSystemId() != null)
				{
					trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, docType.getSystemId());
				}
			}
			// Serializes the whole document, so comments before the root are written back.
			DOMSource domSource         = new DOMSource(this.document);
			// Truncates the file and writes it in the encoding of the output declaration.
			FileOutputStream writer 	= new FileOutputStream(new File(this.fileName));
			try
			{
				StreamResult streamResult   = new StreamResult(writer);
				trans.transform(domSource, streamResult);
			}
			finally
			{
				// The file handle is released even when the transform fails partway.
				writer.close();
			}
            	}catch(Exception e)
		{
         		 e.printStackTrace(); 
         	}
	}
}
