/*
 * Reads a CSV file configured as a data source and streams its rows into an InputHandler.
 * getConfiguration adds the file table's columns to the base configuration JSON. readObjects takes
 * that JSON and opens the file with CSVProcessor. It then checks the header row against the
 * data-source rules, works out which columns are permitted, optionally skips rows read earlier,
 * and passes each row to the handler. The reader is released in a finally block however the read
 * ends.
 */
package com.calvodex.o365.server.datasource.file;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.datasource.DataSourceConfigImpl;
import com.calvodex.o365.server.datasource.file.csv.CSVProcessor;
import com.calvodex.o365.server.management.input.InputHandler;
import com.calvodex.o365.server.rules.Rule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

public class FileConfigImpl extends DataSourceConfigImpl 
{
	public FileConfigImpl() {
		
	}

	public FileConfigImpl(ADSResourceBundle rb) {
		super(rb);
	}

	FileConfigImpl(Long configId) {
		super(configId);
	}

	@Override
	public JSONObject getConfiguration(DataObject dObj) throws Exception 
	{
		JSONObject fileConfig = super.getConfiguration(dObj);
		
		Row r = dObj.getFirstRow("O365FileDataSource");
		
		fileConfig.put("SAMPLE_FILE_URL", r.get("SAMPLE_FILE_URL"));
		fileConfig.put("FILE_URL", r.get("FILE_URL"));
		fileConfig.put("FILE_TYPE", r.get("FILE_TYPE"));
		// The header lists are stored as comma-joined strings, which readObjects splits again. A
		// null column becomes a null value, and org.json drops a key put with null, so the later
		// has() checks see no key.
		fileConfig.put("MANDATORY_HEADERS", r.get("MANDATORY_HEADERS")!=null?r.get("MANDATORY_HEADERS").toString():null);
		fileConfig.put("OPTIONAL_HEADERS", r.get("OPTIONAL_HEADERS")!=null?r.get("OPTIONAL_HEADERS").toString():null);
		// Missing flags default to false and missing line counts default to 0, so readObjects
		// never finds these keys absent.
		fileConfig.put("NEW_DATA_ONLY", r.get("NEW_DATA_ONLY")!=null?r.get("NEW_DATA_ONLY"):false);
		fileConfig.put("LAST_READ_LINES", r.get("LAST_READ_LINES")!=null?r.get("LAST_READ_LINES"):0 );
		
		return fileConfig;
	}

	/**
	 * Opens the file of the configuration for reading row by row; the caller closes the reader.
	 */
	public FileSourceReader readObjects(JSONObject props) throws Exception
	{
		return new FileSourceReader(props);
	}

	@Override
	public void readObjects(JSONObject props, InputHandler inputHandler) throws Exception
	{
		CSVProcessor reader =  new CSVProcessor(props.getString("FILE_URL"));
		try {
		
		// Case-insensitive sets let "Email" in the configuration match "email" in the file.
		// Entries are split on commas exactly as stored.
		Set<String> mandatoryHeaders = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		if(props.has("MANDATORY_HEADERS"))
		{
			mandatoryHeaders.addAll(Arrays.asList(props.getString("MANDATORY_HEADERS").split(",")));
		}
		
		Set<String> optionalSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		if(props.has("OPTIONAL_HEADERS"))
		{
			optionalSet.addAll(Arrays.asList(props.getString("OPTIONAL_HEADERS").split(",")));
		}
		
		if(props.has("DATA_SOURCE_RULE"))
		{
			// The value must be a HashSet of Rule objects placed in the JSON by the caller, not a
			// JSON array. An empty set skips validation entirely.
			if(((HashSet<Rule>)props.get("DATA_SOURCE_RULE")).size() > 0)
			{
				Iterator<Rule> rules = ((HashSet<Rule>)props.get("DATA_SOURCE_RULE")).iterator();
				boolean atleastOneRulePassed = false;
				
				// Rules see each header lowercased and mapped to its column index. Validation
				// stops at the first rule that passes. If no rule passes, the read fails with the
				// message key below.
				JSONObject headerObj = new JSONObject();
				
				for(Map.Entry<String, Integer> key : reader.getHeaderMap().entrySet())
				{
					headerObj.put(key.getKey().toLowerCase(), key.getValue());
				}
				
				while(rules.hasNext())
				{
					
					if(rules.next().validate(headerObj))
					{
						atleastOneRulePassed = true;
						break;
					}
				}
				if(!atleastOneRulePassed)
				{
					throw new IllegalStateException("o365.mgmt.error_msg.error.csv_mandatory_attib_missing");
				}
			}
		}
		
		// The permitted columns are every mandatory header plus the optional headers the file
		// really has. For example, mandatory "Name", optional "Dept,Phone" and file headers
		// name,dept give {Name, dept}. A mandatory header absent from the file is harmless later,
		// because getNextRow skips names with no index.
		Set<String> permittedHeaders = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		if(mandatoryHeaders.size() > 0) {
			permittedHeaders.addAll(mandatoryHeaders);
		}
		
		for(String header : reader.getHeaders()) 
		{
			if (optionalSet.contains(header)) 
			{
				permittedHeaders.add(header);
			}
								
		}
		
		// The summary columns are registered and the data column updated before any row reaches
		// the handler.
		inputHandler.addSummaryViewParams(permittedHeaders);
		inputHandler.updateDataColumn();
	
		// Rows are skipped only when NEW_DATA_ONLY is true and a count is stored. skipLines throws
		// EOFException if the file now has fewer rows than that count.
		if(props.optBoolean("NEW_DATA_ONLY") && props.has("LAST_READ_LINES"))
		{
			reader.skipLines(props.getInt("LAST_READ_LINES"));
		}
		
		while(reader.hasNext())
		{
			inputHandler.addObjectToDataTable(reader.getNextRow(permittedHeaders), false);
		}
		
		} finally {
			reader.releaseResources();
		}
		
	}
	
}
