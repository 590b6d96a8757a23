/*
 * Models one tree node, container or leaf, through the TreeObject interface. It holds a name,
 * relative name, GUID, object class, parent key and a Properties map of child nodes. Setters fill
 * the fields after construction, and only prop starts non-null. getChildObjectList returns the
 * children in key order, while getActionLink, getImageIcon and toString turn the fields into
 * strings. scriptEscape and htmlEscape are standalone string helpers that return null for null.
 */
package com.calvodex.rmp.popup.util;

import com.calvodex.ads.fw.tree.TreeObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

/*
 * This class represents an Object either a node or leaf of a tree.
 * This also hold the information of all its child and how to render them
 */



public class DirectoryObject  implements TreeObject
{
  Properties prop = null;
  String key = null; //Unique identifier for this object.
  String parentKey = null;
  boolean leaf  = false;
  boolean isContainer = false;
  /**
   * Child nodes looked up by key. This stays null until setChildObjects is called, and
   * getChildObjectList treats null as no children.
   */
  Properties childObjects = null;
  String adsPath  = null;
  String guid = null;
  String relativeName = null;
  String name = null;
  String objectClass = null;

	public DirectoryObject() 
	{
		prop = new Properties();
	}

	public void setProperties(Properties prop) 
	{
		this.prop = prop;
	}

	public Properties getProperties() 
	{
		return this.prop;
	}

	public void setChildObjects(Properties childs)
	{
		this.childObjects = childs;
	}

	public Properties getChildObjects()
	{
		return this.childObjects;
	}

  public ArrayList getChildObjectList()
  {
		// Builds a new list each call, ordered by the natural order of the keys: keys "b" and "a"
		// yield the "a" child first. The keys must be mutually comparable for the TreeSet.
		ArrayList array = new ArrayList();					//sort the children and return.
		if(childObjects!=null)
		{
			TreeSet set = new TreeSet(childObjects.keySet());
			Iterator it = set.iterator();
			while(it.hasNext())
			{
				array.add(childObjects.get(it.next()));
			}
		} 
		return array;
	}

	  public void setIsContainer(boolean isContainer) 
	  {
		this.isContainer = isContainer;
	  }

	  public boolean isContainer()
	  {
		return this.isContainer;
	  }

	  public void setIsLeaf(boolean isLeaf)
	  {
		this.leaf = isLeaf;
	  }

	  public boolean isLeaf()
	  {
		return this.leaf;
	  }

	public void setParentKey(String parentKey)
	{
		this.parentKey = parentKey;
	}

	public String getParentKey()
	{
		return this.parentKey;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getKey()
	{
		return this.key;
	}

	public void setGuid(String aValue)
	{
		this.guid = aValue;
	}

	public String getGuid()
	{
		return this.guid;
	}
	
	public void setName(String aValue)
	{
		this.name = aValue;
	}

	public String getName()
	{
		return this.name;
	}

	public void setRelativeName(String aValue)
	{
		this.relativeName = aValue;
	}

	/**
	 * getID and getDistinguishName both return relativeName; no separate ID field is kept.
	 */
	public String getID()
	{
		return this.relativeName;
	}


	public void setObjectClass(String aValue)
	{
		this.objectClass = aValue;
	}

	public String getObjectClass()
	{
		return this.objectClass;
	}

	public String getDistinguishName()
	{
		return this.relativeName;
	}

	public String getActionLink()
	{

		String escapedRelativeName = htmlEscape(this.relativeName);
		escapedRelativeName = scriptEscape(escapedRelativeName);
		String escapedName=htmlEscape(this.name);
		escapedName = scriptEscape(escapedName);

		// With guid g1, class user and leaf true, this returns 'guid=g1&objectClass=user', 'true'.
		return "'guid="+this.guid+"&objectClass="+objectClass+"', '"+this.leaf+"'";
	}

	public String getImageIcon()
	{
		return "images/container_ad.png";
	}

	public String toString()
	{
		return new String("Name="+name+":Leaf="+this.leaf+":RelativeName="+this.relativeName + ":Class="+this.objectClass+":ChildObjects="+this.getChildObjects());
	}

	public String scriptEscape(String orgStr)
	{
		if(orgStr == null)
		{
			return null;
		}

		// Backslash is handled first so the backslashes added before quotes are not doubled again:
		// a"b\c becomes a\"b\\c.
		String specialChars[] = {"\\","\"", "'"};
		String replaceChars[] = {"\\\\\\\\", "\\\\\"","\\\\'"};

		for(int i=0;i<specialChars.length;i++)
		{
			if(orgStr.contains(specialChars[i]))
			{
				// A lone backslash is not a valid regex, so this branch uses an escaped pattern
				// that turns each backslash into two.
				if(specialChars[i].equalsIgnoreCase("\\"))
				{
					orgStr = orgStr.replaceAll("\\\\", "\\\\\\\\");
					continue;
				}
				orgStr = orgStr.replaceAll(specialChars[i], replaceChars[i]);
			}
		} 
		return orgStr;
	}

	public String htmlEscape(String inStr)
	{
		
		if(inStr == null)
		{
			return null;
		}

		// & comes first so the & inside entities added later is not escaped again: <a&b> becomes
		// &lt;a&amp;b&gt;. None of the four characters is special in a regex, so replaceAll
		// matches them literally.
		String specialChars[] = {"&", ">", "<" , "\""};
		String replaceChars[] = {"&amp;" , "&gt;" , "&lt;", "&quot;"};

		for(int i=0;i<specialChars.length;i++)
		{
			if(inStr != null && inStr.contains(specialChars[i]))
			{
				inStr = inStr.replaceAll(specialChars[i], replaceChars[i]);
			}
		}  
		return inStr;
  }
}
