package com.calvodex.o365.server.export;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.commons.io.FileUtils;

public class JRExportList  extends ArrayList {
    private static Logger logger = Logger.getLogger("O365Logger");
    public Object get(int index)
    {
    	Object obj = super.get(index);
    	if(obj instanceof String)
    	{
    		try
    		{
    			File jrFile=new File((String)obj);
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
