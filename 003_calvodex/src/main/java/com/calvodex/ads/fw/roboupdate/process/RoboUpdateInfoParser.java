/*
 * Reads an XML descriptor under the server.home directory and turns it into per-process lists of
 * classpath and path entries, plus a table of the root element's attributes. The constructor
 * parses the file once with external entity and DTD loading disabled, then walks the root three
 * times: once for classpath elements, once for path elements and once for root attributes. Later
 * lookups are plain map reads. The attribute table is a static Properties object, so every
 * instance writes into and reads from the same table, and a later parse overwrites keys set by an
 * earlier one.
 */
package com.calvodex.ads.fw.roboupdate.process;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RoboUpdateInfoParser
{
    private static final String PROCESS                    = "Process";
    private static final String CLASSPATH                  = "classpath";
    private static final String PATH                       = "path";
    /**
     * Fallback descriptor, resolved against server.home just like a supplied file name.
     */
    private static String DEFAULT_FILE="/conf/RoboupdaterInfo.xml";
    
    DocumentBuilder   dBuild = null;
    Document          doc    = null;

    private HashMap<String, List<String>> classpathInfo = new HashMap<String, List<String>>();
    private HashMap<String, List<String>> pathInfo = new HashMap<String, List<String>>();

    /**
     * Shared by all instances; for a repeated attribute name the last constructed parser wins,
     * while names it lacks keep their earlier values.
     */
    private static Properties updateProperties=new Properties();
    
    public RoboUpdateInfoParser(String file) throws Exception
    {
        String homeDir = System.getProperty("server.home");
        // A null name, or one that does not exist under server.home, switches to the default file;
        // parse throws if that file is missing as well.
        if(file==null || !(new File(homeDir, file).exists()))
        {
        	file=DEFAULT_FILE;
        }
        DocumentBuilderFactory dBuildFac = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities or DTDs
        dBuildFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dBuildFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dBuildFac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dBuildFac.setExpandEntityReferences(false);
        dBuild = dBuildFac.newDocumentBuilder();
        doc = dBuild.parse(new File(homeDir, file));
        Node rootNode=doc.getDocumentElement();
        updateClasspathInfo(rootNode);
        updatePathInfo(rootNode);
        setUpdateProperties(rootNode);
    }

    private void updateClasspathInfo(Node rootNode)
    {
        // getElementsByTagName searches all descendants, so classpath elements nested at any depth
        // inside a Process are collected in document order.
        NodeList processes = ((Element) rootNode).getElementsByTagName(PROCESS);
        for (int i = 0; i < processes.getLength(); i++)
        {
            Element process = (Element)processes.item(i);
            String processName = process.getAttribute("name");
            NodeList classpathElements = process.getElementsByTagName(CLASSPATH);

            List<String> classpathList = new ArrayList<String>();
            for (int j = 0; j < classpathElements.getLength(); j++)
            {
                Element classpathElement = (Element) classpathElements.item(j);
                // Takes the first child's value, so each classpath element must begin with a text
                // node; an element with no children yields a null item and the call throws.
                Node rootNodeElement = (classpathElement).getChildNodes().item(0);
                classpathList.add(rootNodeElement.getNodeValue());
            }
            // A repeated process name replaces the earlier list rather than merging with it.
            classpathInfo.put(processName, classpathList);
        }
    }

    private void updatePathInfo(Node rootNode)
    {
        NodeList processes = ((Element) rootNode).getElementsByTagName(PROCESS);
        for (int i = 0; i < processes.getLength(); i++)
        {
            Element process = (Element)processes.item(i);
            String processName = process.getAttribute("name");
            NodeList pathElements = process.getElementsByTagName(PATH);
            List<String> pathList = new ArrayList<String>();
            for (int j = 0; j < pathElements.getLength(); j++)
            {
                Element pathElement = (Element) pathElements.item(j);
                // Same rule as for classpath: each path element must begin with a text node.
                Node rootNodeElement = (pathElement).getChildNodes().item(0);
                pathList.add(rootNodeElement.getNodeValue());
            }
            pathInfo.put(processName, pathList);
        }
    }
    
    private void setUpdateProperties(Node rootNode)
    {
    	// Only element nodes return an attribute map; for other node kinds the result is null,
    	// which this check handles.
    	NamedNodeMap rootNodeAttributes = rootNode.getAttributes();
    	if(rootNodeAttributes != null)
    	{
    		for(int i=0; i<rootNodeAttributes.getLength(); i++)
    		{
    			Node rootNodeAttribute = rootNodeAttributes.item(i);
    			updateProperties.setProperty(rootNodeAttribute.getNodeName(), rootNodeAttribute.getNodeValue());
    		}
    	}
    }
    
    /**
     * Returns null for a process not named in the descriptor, and an empty list for a process with
     * no classpath entries.
     */
    public List<String> getClasspathForProcess(String process)
    {
        return classpathInfo.get(process);
    }

    public List<String> getPathForProcess(String process)
    {
        return pathInfo.get(process);
    }
    
    /**
     * Looks up a root attribute by its exact name and returns null when it is absent.
     */
    public String getProperty(String key)
    {
    	return updateProperties.getProperty(key);
    }
}
