/*
 * Holds report objects either directly or as file paths; get loads a path entry from disk on
 * access, and deleteJRFiles removes those files.
 */
package com.calvodex.o365.server.export;

import java.io.File;
import java.util.ArrayList;

import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.commons.io.FileUtils;

public class JRExportList  extends ArrayList {
    public Object get(int index)
    {
    	Object obj = super.get(index);
    	if(obj instanceof String)
    	{
    		try
    		{
    			File jrFile=new File((String)obj);
   	 			// Each call reads the file again; a failure is rethrown unchecked with the path.
   	 			return JRLoader.loadObject(jrFile);
    		}
    		catch (Exception de) 
    		{
    			throw new IllegalStateException("Unable to load JR object from " + obj, de);
    		}
    	}
    	return obj;
    }
    
    public void deleteJRFiles()
    {
    	for(Object obj : this)
    	{
    		if(obj instanceof String)
    		{
    			FileUtils.deleteQuietly(new File((String)obj));
    		}
    	}
    }
}
