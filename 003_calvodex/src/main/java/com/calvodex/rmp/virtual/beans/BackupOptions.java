/*
 * Builds the JSON options for a backup, holding a synthetic flag and padding every known key left
 * unset before output.
 */
package com.calvodex.rmp.virtual.beans;

import com.calvodex.rmp.common.LogWriter;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class BackupOptions{

	private JSONObject options = new JSONObject();

	private static HashMap properties = new HashMap();

	static{

		properties.put("IS_SYNTHETIC","IS_SYNTHETIC");

	}

	public void setIsSynthetic(Boolean isSynthetic) throws Exception{

		options.put(properties.get("IS_SYNTHETIC").toString(),isSynthetic);

	}

	public JSONObject getOptions() throws Exception{

		// Parses the padded string into a new object, so edits to the result do not reach this
		// instance.
		return new JSONObject(toString());

	}

	// Unset known properties are written as empty strings before serializing.
	@Override
	public String toString(){

		try{

			Iterator iterator = properties.keySet().iterator();

			while(iterator.hasNext()){

				String key = iterator.next().toString();

				// Pads the instance's own options, so without setIsSynthetic the output is
				// {"IS_SYNTHETIC":""}.
				if(!options.has(key))
				options.put(key,"");

			}

		}catch(Exception e){
		
			// Failures are only logged, and the options built so far are still returned.
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		
		}

		return options.toString();

	}

}
