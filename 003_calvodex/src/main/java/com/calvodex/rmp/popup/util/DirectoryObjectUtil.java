/*
 * Static helpers that build and search a tree of DirectoryObject nodes and work on distinguished
 * names. The four-argument getDirectoryObject loads one level of OUs from OUManager into a fresh
 * node. getObject and the five-argument overload find a node by DN in an existing tree and attach
 * its children on demand. The list helpers reduce DN lists to their topmost entries or expand them
 * into ancestor paths, and the LdapName helpers test domain membership and split DNs.
 */
package com.calvodex.rmp.popup.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.oumanager.OUManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.naming.ldap.LdapName;

public class DirectoryObjectUtil {
	/**
	 * Depth-first search on getID that visits children in sorted key order and returns the first
	 * match, or null when nothing in the subtree matches.
	 */
	public static DirectoryObject getDirectoryObject(
			String nodeClicked, DirectoryObject obj) {

		if (obj.getID().equals(nodeClicked)) {
			return obj;
		} else {
			ArrayList childList = obj.getChildObjectList();
			if (childList.size() > 0) {
				for (int i = 0; i < childList.size(); i++) {          
					DirectoryObject dirObject = (DirectoryObject) childList                
							.get(i);
					DirectoryObject childObject = getDirectoryObject(   
							nodeClicked, dirObject);
					if (childObject != null) {
						return childObject;
					}
				}
			}
		}
		return null;
	}

  /**
   * A selected DN that any excluded DN ends with is set aside; e.g. OU=A,DC=x is set aside when
   * OU=Z,OU=A,DC=x is excluded. The set-aside DNs are appended unchanged after the remaining DNs
   * are reduced to their topmost OUs.
   */
  public static ArrayList getParentOUsWithExcluded(ArrayList selectedlist, ArrayList excludedChildOUs)
  {
    /* Do not modify the original selectedlist at any cost */ 
    
    ArrayList list = (ArrayList) selectedlist.clone();
    ArrayList excludedOUList = new ArrayList();
    
    for (int i = 0; i < list.size(); i++)
    {
      String dn = (String) list.get(i);
      
      for ( int counter = 0; (excludedChildOUs != null) && (counter < excludedChildOUs.size()) ; counter++ )
      {
        String excludedOUDN = (String)excludedChildOUs.get(counter);
        
        if (excludedOUDN.endsWith(dn))
        {
          excludedOUList.add(dn);
          
          list.remove(i);
          // Stepping i back after the removal re-examines the element that has shifted into this
          // index.
          i--;
          break;
        }
      }
    }
    
    list = getParentOUs(list);
    list.addAll(excludedOUList);
    
    return list;
  }

	/**
	 * Keeps only DNs that no other listed DN contains, comparing suffixes case-insensitively; e.g.
	 * [OU=B,OU=A,DC=x, OU=A,DC=x] becomes [OU=A,DC=x], and of two equal DNs one survives.
	 */
	public static ArrayList getParentOUs(ArrayList l)
	{
    /* Do not modify the original list at any cost */ 
    
    ArrayList list = (ArrayList) l.clone();
		for(int i=0;i<list.size() ;i++)
		{
			String s1=( (String) list.get(i) ).toLowerCase();
			for(int j=i+1;j<list.size();j++)
			{
				String s2=( (String) list.get(j) ).toLowerCase();
				if(s1.endsWith(s2))
				{   
					list.remove(i);
					// The current element is the descendant; i-- together with the loop increment
					// retries the same index, which now holds the next element.
					i--;
					break;
				} 
				else if(s2.endsWith(s1))
				{
					list.remove(j);
					// The later element is the descendant; i-- makes the outer loop run s1 again
					// against the shortened list.
					i--;
					break;
				}
			}
		}

		return list;

	}

	/**
	 * The distinguishname argument is passed to OUManager.getOUs and also becomes the returned
	 * node's relative name, and so its getID. Each RMPOUInfo row becomes a non-leaf container
	 * child keyed by its DISTINGUISHED_NAME, and rootNode only switches the class between
	 * domainDNs and ous.
	 */
	public static DirectoryObject getDirectoryObject(long domainID,String domainName,String distinguishname, boolean rootNode) throws Exception
	{
		DirectoryObject dirObject = null;
		Properties childs = null;

		try
		{
			childs = new Properties();
			dirObject = new DirectoryObject(); 

      OUManager ouUtil = new OUManager();
      DataObject dataObject = ouUtil.getOUs(domainID, distinguishname);
      Iterator it = dataObject.getRows("RMPOUInfo");
      while (it.hasNext())
      {
        Row row = (Row) it.next();
        
        DirectoryObject child = new DirectoryObject();

        child.setName((String)row.get("OBJECT_NAME"));
        child.setRelativeName((String)row.get("DISTINGUISHED_NAME"));
        child.setGuid((String)row.get("OBJECT_GUID"));
        child.setObjectClass("ou");
        child.setIsLeaf(false);
        child.setIsContainer(true);

        childs.put((String)row.get("DISTINGUISHED_NAME"), child);
      }
			dirObject.setName(domainName);
			dirObject.setChildObjects(childs);
			dirObject.setIsContainer(true);
			dirObject.setIsLeaf(false);
			dirObject.setRelativeName(distinguishname);

			if(rootNode)
				dirObject.setObjectClass("domainDNs");
			else
				dirObject.setObjectClass("ous");
		}
		catch(Exception exp)
		{
        LogWriter.general.severe(String.format("DirectoryObjectUtil.getDirectoryObject %s", exp));
				// The new exception carries only the message, so callers see neither the original
				// type nor its stack.
				throw new Exception(exp.getMessage());
		}


		return dirObject;
	}

  /**
   * Descends only through children whose key is a case-sensitive suffix of dn; e.g. for
   * OU=B,OU=A,DC=x it enters OU=A,DC=x, then takes OU=B,OU=A,DC=x once a key equals dn ignoring
   * case. Returns null if the children are unloaded or no key matches.
   */
  public static DirectoryObject getObject(DirectoryObject dirObject, String dn)
  {
    Properties childObjects = dirObject.getChildObjects();
    DirectoryObject ret = null;
    if (childObjects != null)
    {
      Enumeration e = childObjects.keys();
      while (e.hasMoreElements())
      {
        String key = (String) e.nextElement();
        DirectoryObject obj = (DirectoryObject) childObjects.get(key);
        if (dn.endsWith(key))
        {
          if (key.equalsIgnoreCase(dn))
          {
            ret= obj;
          } 
          else
          {
            ret = getObject(obj, dn);
          }
        }
      }
    }
    
    return ret;
  }




	/**
	 * Fetches children only for a node that has none yet, keeping just the fetched map, so
	 * repeated calls for one DN do not refetch. The parent must already be loaded; otherwise no
	 * node is found, and the resulting exception is only logged.
	 */
	public static void getDirectoryObject(long domainID, DirectoryObject dirObject,String distinguishedName, String guid, String domainName) 
	{
		try
		{
      DirectoryObject directoryObject = getObject(dirObject, distinguishedName);
      if (directoryObject.getChildObjects() == null)
      {
				DirectoryObject r =  getDirectoryObject(domainID, domainName, guid, false);
        directoryObject.setChildObjects(r.getChildObjects());
      } 
		}
		catch(Exception exp)
		{
        LogWriter.general.severe(String.format("DirectoryObjectUtil.getDirectoryObject %s", exp));
		}
		
  }

  public static boolean isDomainObjectDN(String defaultNamingContext, String objectDN)
  {
    try
    {
      LdapName domainLdapName = new LdapName(defaultNamingContext);

      return isDomainObjectDN(domainLdapName, objectDN);
		}
	  catch (Exception exp) 
	  {
	    LogWriter.general.severe(String.format("DirectoryObjectUtil.isDomainObjectDN %s", exp));
	  }
    return false;
  }
  
  /**
   * True only when the object DN ends with the domain DN, has more RDNs than it, and the RDN just
   * below the domain does not start with dc. E.g. for DC=example,DC=com,
   * OU=Sales,DC=example,DC=com passes and DC=sub,DC=example,DC=com fails. The size test comes
   * first, so getRdn is never given an index past the end.
   */
  public static boolean isDomainObjectDN(LdapName domainLdapName, String objectDN)
  {
    boolean isDomainObject = true;
    try
    {
      LdapName objectLdapName = new LdapName(objectDN);
      if ((objectLdapName.size() <= domainLdapName.size()) || (objectLdapName.getRdn(domainLdapName.size()).toString().toLowerCase().startsWith("dc")) || (! objectLdapName.startsWith(domainLdapName)) )
      {
        isDomainObject = false;
      }
    }
    catch (Exception exp)
    {
      LogWriter.general.severe(String.format("DirectoryObjectUtil.isDomainObjectDN %s", exp));
      isDomainObject = false;
    }
    return isDomainObject;
  }
  
  /**
   * Drops the leftmost RDN and rebuilds the rest left to right, so OU=B,OU=A,DC=x gives OU=A,DC=x;
   * a single-RDN or unparsable DN gives an empty string.
   */
  public static String getOUNameFromDN(String distinguishname)
  {
    StringBuilder ouName = new StringBuilder("");
    try
    {
      LdapName dn = new LdapName(distinguishname);
      for (int i = dn.size() - 2; i >= 0; i--)
      {
        ouName.append( dn.getRdn(i).toString() );
        if (i > 0)
        {
          ouName.append(",");
        }
      }
    }
    catch (Exception exp)
    {
      LogWriter.general.severe(String.format("DirectoryObjectUtil.getOUNameFromDN %s", exp));
    }
    return ouName.toString();
  }
  
  /**
   * Returns the value of the leftmost RDN, e.g. B for OU=B,OU=A,DC=x; an empty or unparsable DN is
   * logged and yields an empty string.
   */
  public static String getNameFromDN(String distinguishname)
  {
    String name = "";
    try
    {
      LdapName dn = new LdapName(distinguishname);
      name = (String) (dn.getRdn(dn.size()-1).getValue());
    }
    catch (Exception exp)
    {
      LogWriter.general.severe(String.format("DirectoryObjectUtil.getNameFromDN %s", exp));
    }
    return name;
  }
  
  /**
   * Gathers, without duplicates, each DN's proper ancestors that share its literal, case-sensitive
   * OU= or CN= prefix, topmost first. E.g. OU=C,OU=B,OU=A,DC=x adds OU=A,DC=x, then
   * OU=B,OU=A,DC=x, but never the DN itself. Searching backwards from just before each match walks
   * one level deeper per step, and a null list yields an empty one.
   */
  public static ArrayList getOpenNodes(ArrayList selOUs)
  {
    ArrayList openNode = new ArrayList();
    try
    {
      if (selOUs == null)
      {
        return openNode;
      }
      for(int i=0;i<selOUs.size();i++)
      {
        String dN = (String)selOUs.get(i);

        String[] dNArr = dN.split("OU=");
        if(dNArr.length>2)
        {
          int cI = dN.length();
          for(int j=2;j<dNArr.length;j++)
          {
            int ouIndex = dN.lastIndexOf("OU=",cI);
            String dNStr = dN.substring(ouIndex,dN.length());
      			if(!openNode.contains(dNStr))
            	openNode.add(dNStr);		    
            cI = ouIndex-1;
          }
        }
        dNArr = dN.split("CN=");
        if(dNArr.length>2)
        {
          int cI = dN.length();
          for(int j=2;j<dNArr.length;j++)
          {
            int ouIndex = dN.lastIndexOf("CN=",cI);
            String dNStr = dN.substring(ouIndex,dN.length());
      			if(!openNode.contains(dNStr))
            	openNode.add(dNStr);		    
            cI = ouIndex-1;
          } 
        }
      }
    }
    catch (Exception exp)
    {
      LogWriter.general.severe(String.format("DirectoryObjectUtil.getOpenNodes %s", exp));
    }
		return openNode;
  }
}
