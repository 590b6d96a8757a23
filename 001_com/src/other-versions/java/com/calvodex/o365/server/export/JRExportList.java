package com.calvodex.o365.server.export;

import java.io.File;
import java.util.ArrayList;

import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.commons.io.FileUtils;

/**
 * Holds report objects directly or as file paths; path entries are loaded each time they are read.
 */
public class JRExportList extends ArrayList {

    @Override
    public Object get(int index) {
        Object obj = super.get(index);
        if (obj instanceof String) {
            //A String entry is the path of a saved JR object, loaded on access
            try {
                File jrFile = new File((String) obj);
                return JRLoader.loadObject(jrFile);
            } catch (Exception e) {
                // If loading fails, the error is raised to the caller rather than returning a non-report object.
                throw new IllegalStateException("Unable to load JR object from " + obj, e);
            }
        } else {
            return obj;
        }
    }

    /**
     * Deletes only the files behind path entries; the entries stay in the list.
     */
    public void deleteJRFiles(){
        for (Object obj : this) {
            if(obj instanceof String){
                FileUtils.deleteQuietly(new File((String) obj));
            }
        }
    }

}
