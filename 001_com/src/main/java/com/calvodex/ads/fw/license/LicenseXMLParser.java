/*
 * Reads a license XML file once into a DOM document and answers lookups against it: component and
 * product names, the XML of one component or product license, a Base64-encoded parent application
 * license, the expiry date and a component's license detail properties. The constructor must
 * succeed before any lookup, because every method reads the shared parsed document. Failures in
 * most public lookups are raised as exceptions whose message is the JSON text built by
 * getErrorObject. That JSON holds a severity, an error code, a message key and optional
 * parameters, such as the names that were available.
 */
package com.calvodex.ads.fw.license;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This {@link LicenseXMLParser} class is an utility class for fetching various information from the license file
 */
public class LicenseXMLParser implements LicenseConstants
{

    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Parsed license document, assigned only by the constructor and only read afterwards.
     */
    private Document doc = null;

    /**
     * Parses the given path with the document builder from SecurityUtil. Any failure, including a
     * missing file, is logged and replaced by an exception carrying the JSON for error 00000101,
     * so callers never see the parser's own exception.
     */
    public LicenseXMLParser(String licenseFile) throws Exception
    {
        try
        {
            DocumentBuilder docB = SecurityUtil.getDocumentBuilder();

            doc = docB.parse(new File(licenseFile));
        }
        catch (Exception e)
        {
            out.log(Level.SEVERE, "Failed to parse license xml. Try with some other file.", e);

            throw new Exception(getErrorObject("00000101", null).toString());
        }
    }

    /**
     * A null name gives false. Only the message of a lookup failure is carried over, and that
     * message is the JSON error text from getComponentNode.
     */
    public boolean isComponentPresent(String componentName) throws Exception
    {
        try
        {
            if (getComponentNode(componentName) == null)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        catch (Exception e)
        {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Lists the name attribute of every AdventNetLicense element in document order. Unlike
     * getComponentNode it does not fall back to License elements, so such a file yields an empty
     * array. An element without a name attribute makes the lookup throw, which is reported as
     * error 00000101.
     */
    public JSONArray getAllComponentNames() throws Exception
    {
        JSONArray components = new JSONArray();

        try
        {

            NodeList nodeList = doc.getElementsByTagName("AdventNetLicense");

            for (int i = 0; i < nodeList.getLength(); i++)
            {
                Node node = nodeList.item(i);

                components.put(node.getAttributes().getNamedItem("name").getNodeValue());
            }

            return components;
        }
        catch (Exception e)
        {
            out.log(Level.SEVERE, "Failed to parse license xml. Try with some other file.", e);

            throw new Exception(getErrorObject("00000101", null).toString());
        }
    }

    /**
     * Returns the first license element matching the component, or null when the name is null or
     * nothing matches.
     */
    private Node getComponentNode(String componentName) throws Exception
    {
        if (componentName == null)
        {
            return null;
        }
        try
        {
            NodeList componentNameNode = doc.getElementsByTagName("AdventNetLicense");

            // Files without AdventNetLicense elements are searched through their License elements
            // instead.
            if (componentNameNode.getLength() == 0)
                componentNameNode = doc.getElementsByTagName("License");

            // Product elements are read by position alongside the license elements, so the i-th
            // Product is taken to belong to the i-th license element.
            NodeList productNameNode = doc.getElementsByTagName("Product");

            for (int i = 0; i < componentNameNode.getLength(); i++)
            {
                Node componentNode = componentNameNode.item(i);
                Element componentElement = (Element) componentNode;
                String cn;

                // A license element that has a name attribute must match exactly.
                if (componentElement.hasAttribute("name"))
                {
                    cn = componentNode.getAttributes().getNamedItem("name").getNodeValue();
                    if (cn.equals(componentName))
                    {
                        return componentNode;
                    }
                }
                else
                {
                    // If there are fewer Product elements than license elements, item returns null
                    // here and the lookup ends as error 00000101.
                    Node productNode = productNameNode.item(i);
                    cn = productNode.getAttributes().getNamedItem("Name").getNodeValue();
                    // The Product Name is matched loosely in either direction: a request for
                    // "Suite" matches a product named "Suite Pro", and so does a request for
                    // "Suite Pro Edition".
                    if (cn.contains(componentName) || componentName.contains(cn))
                    {
                        return componentNode;
                    }
                }
            }
            return null;
        }
        catch (Exception e)
        {
            out.log(Level.SEVERE, "Invalid File!", e);

            throw new Exception(getErrorObject("00000101", null).toString());
        }
    }

    /**
     * Returns the matched component's license element as XML. A miss raises error 00000103 with
     * the names from getAllComponentNames under AVAILABLE_COMPONENTS, and the catch rewraps it
     * with the same JSON message.
     */
    public String getComponentLicense(String componentName) throws Exception
    {
        try
        {
            Node componentNode = getComponentNode(componentName);
            if (componentNode == null)
            {
                out.log(Level.SEVERE, "Component not found!");

                JSONObject params = new JSONObject();

                params.put("AVAILABLE_COMPONENTS", getAllComponentNames());

                throw new Exception(getErrorObject("00000103", params).toString());
            }
            return convertNodeToString(componentNode);
        }
        catch (Exception e)
        {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Lists the Name attribute of every Product element in document order; these are the names
     * getProductLicense matches exactly.
     */
    public JSONArray getAllProductNames() throws Exception
    {
        JSONArray components = new JSONArray();

        try
        {
            NodeList nodeList = doc.getElementsByTagName("Product");

            for (int i = 0; i < nodeList.getLength(); i++)
            {
                Node node = nodeList.item(i);

                components.put(node.getAttributes().getNamedItem("Name").getNodeValue());
            }

            return components;
        }
        catch (Exception e)
        {
            out.log(Level.SEVERE, "Invalid File", e);

            throw new Exception(getErrorObject("00000101", null).toString());
        }
    }

    /**
     * Returns the license that owns the named product as XML. A miss raises error 00000102 with
     * the product names listed under AVAILABLE_PRODUCTS.
     */
    public String getProductLicense(String productName) throws Exception
    {
        try
        {
            Node licenseNode = getProductLicenseNode(productName);

            if (licenseNode == null)
            {
                out.log(Level.SEVERE, "Product not found!");

                JSONObject params = new JSONObject();

                params.put("AVAILABLE_PRODUCTS", getAllProductNames());

                throw new Exception(getErrorObject("00000102", params).toString());
            }

            return convertNodeToString(licenseNode);
        }
        catch (Exception e)
        {
            throw new Exception(e.getMessage());
        }
    }

    private Node getProductLicenseNode(String productName) throws Exception
    {
        try
        {
            NodeList nodeList = doc.getElementsByTagName("Product");

            for (int i = 0; i < nodeList.getLength(); i++)
            {
                Node node = nodeList.item(i);

                String cn = node.getAttributes().getNamedItem("Name").getNodeValue();

                // Matching is exact and the first Product with that Name wins.
                if (cn.equals(productName))
                {
                    // The license element is taken to be the Product's grandparent, two levels up.
                    return node.getParentNode().getParentNode();
                }
            }
            return null;
        }
        catch (Exception e)
        {
            // Lookup failures are logged and treated as not found, so getProductLicense reports
            // them as 00000102 rather than 00000101.
            out.log(Level.SEVERE, "", e);
            return null;
        }
    }

    /**
     * Writes the node and its subtree through an identity transformer with no XML declaration, so
     * the result is just the element markup. A null node gives null, and a transform failure
     * becomes error 00000101.
     */
    private String convertNodeToString(Node node) throws Exception
    {
        if (node != null)
        {
            try
            {
                StreamResult xmlOutput = new StreamResult(new StringWriter());

                Transformer transformer = TransformerFactory.newInstance().newTransformer();

                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

                transformer.transform(new DOMSource(node), xmlOutput);

                return xmlOutput.getWriter().toString();
            }
            catch (Exception e)
            {
                throw new Exception(getErrorObject("00000101", null).toString());
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Decodes the license attribute of the element whose tag is the parent application's product
     * tag followed by "License". If several such elements exist, the last one wins. The parent
     * application is resolved through CommonUtil on each call.
     */
    public String getParentAppLicense()
    {

        String parentAppLicense = null;
        try
        {
            byte license[] = null;

            String parentApp = CommonUtil.getProductTagName(CommonUtil.getProductId(CommonUtil.getParentAppName()));
            NodeList nList = doc.getElementsByTagName(parentApp + "License");

            for (int temp = 0; temp < nList.getLength(); temp++)
            {

                Node nNode = nList.item(temp);

                if (nNode.getNodeType() == Node.ELEMENT_NODE && nNode.getNodeName().equals(parentApp + "License"))
                {
                    Element eElement = (Element) nNode;
                    // An element without the attribute yields an empty string, which decodes to an
                    // empty license rather than null.
                    license = eElement.getAttribute("license").getBytes();

                }
            }

            if (license != null)
            {
                license = Base64.decodeBase64(license);
                // The decoded bytes are turned into text with the platform default charset.
                parentAppLicense = new String(license);
            }

        }
        catch (Exception exp)
        {
            // Any failure is printed and null is returned, the same result as when no element
            // matches.
            exp.printStackTrace();
        }

        return parentAppLicense;
    }

    /**
     * Maps each of the three known codes to a severe status with its own message key; any other
     * code gives null.
     */
    public static JSONObject getErrorObject(String errorCode, JSONObject params)
    {
        try
        {
            if (errorCode.equals("00000101"))
            {
                return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.license.invalid_license", errorCode, params);
            }
            else if (errorCode.equals("00000102"))
            {
                return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.license.product_not_found", errorCode, params);
            }
            else if (errorCode.equals("00000103"))
            {
                return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.license.component_not_found", errorCode, params);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the status with SEVERITY, ERROR_CODE, STATUS_MESSAGE and PARAMS; an error while
     * filling it is logged at FINE and the object built so far is returned.
     */
    private static JSONObject getFormattedStatus(String severity, String message, String errorCode, JSONObject params)
    {
        JSONObject formattedMsg = new JSONObject();
        try
        {
            formattedMsg.put("SEVERITY", severity);
            formattedMsg.put("ERROR_CODE", errorCode);
            formattedMsg.put("STATUS_MESSAGE", message);
            formattedMsg.put("PARAMS", params);
        }
        catch (Exception e)
        {
            out.log(Level.FINE, "", e);
        }
        return formattedMsg;
    }
    
    /**
     * <p>
     * Get the License expiry date from the License file 
     * </p>
     * 
     * @return the expiry date, or "never" when the file has none.
     */
    public String getLicenseExpiryDate() 
    {
    	// Keeps the ExpiryDate attribute of the last UserInfo element. A missing attribute reads
    	// as an empty string and, like a file with no UserInfo element, ends as "never".
    	String expiryDate = null;
    	try {
            NodeList nList = doc.getElementsByTagName("UserInfo");
    		
            for (int temp = 0; temp < nList.getLength(); temp++) {

                Node nNode = nList.item(temp);

                if (nNode.getNodeName().equals("UserInfo")) 
                {
                    Element eElement = (Element) nNode;
                    
                    expiryDate = eElement.getAttribute("ExpiryDate");
                }
            }
            
    		if (expiryDate == null || expiryDate.equals(""))
    		{
    			expiryDate = "never";
    		}
    	}
    	catch (Exception e)
    	{
    		out.log(Level.INFO, "", e);
    	}
    	
    	return expiryDate;
    }
    
    /**
     * Collects the Name and Value attributes of every Properties element found under the
     * component's Component elements named LicenseDetails into one JSON object. A later property
     * with the same name overwrites an earlier one. Any error, including no matching component, is
     * logged at INFO, and whatever was gathered is returned, so the result may be empty or
     * partial.
     */
    public JSONObject getLicenseDetails(String componentName)
    {
    	JSONObject licenseDetails = new JSONObject();
    	
 	   try
 	   {
 		    Node productNode = getComponentNode(componentName);
 		   
 		    NodeList nodes = ((Element) productNode).getElementsByTagName("Component");
 		   
 		    for (int i = 0; i < nodes.getLength(); i++)
 		    {
 		    	Node currentComponent = nodes.item(i);
 		    	
 		    	if (currentComponent.getAttributes().getNamedItem("Name").getNodeValue().equals("LicenseDetails"))
 		    	{
 		    		NodeList licenseProperties = ((Element) currentComponent).getElementsByTagName("Properties");
 		    		
 		    		for (int j = 0; j < licenseProperties.getLength(); j++)
 		    		{
 		    			Node propertyNode = licenseProperties.item(j);
 		    			licenseDetails.put(propertyNode.getAttributes().getNamedItem("Name").getNodeValue(), propertyNode.getAttributes().getNamedItem("Value").getNodeValue());
 		    		}
 		    	}
 		    }
 	   }
 	   catch(Exception e)
 	   {
 		   out.log(Level.INFO, "", e);
 	   }
 	   return licenseDetails;
    }
}
