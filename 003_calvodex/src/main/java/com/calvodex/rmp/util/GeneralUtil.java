/*
 * Static helpers used across the application. They read multi-valued attribute Properties whose
 * values are ArrayLists, query and update persistence tables through CommonUtil.getPersistence(),
 * and read build settings from product.conf. They also format sizes, durations and agent error
 * codes for display. Integration mode comes from system properties, and getIntegrationParam and
 * getLoginIdFromSession branch on it. getBuildProperty feeds displayDeprecatedTabs and
 * is32BitProcess, which caches its answer in the shared is32Bit field. Many of the database, file,
 * network and session helpers catch their own exceptions and return a fallback such as null,
 * false, 0 or an empty string instead of throwing.
 */
package com.calvodex.rmp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.ad.rangedattributes.LinkedAttributesUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.patch.MigrationConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.validator.routines.InetAddressValidator;
import org.json.JSONObject;

public class GeneralUtil {
    /**
     * Stays null until is32BitProcess first reads the architecture successfully, then holds that
     * answer for every later call; it is public, so other code can also set it.
     */
    public static Boolean is32Bit = null;
    public static Boolean isMasked( Long typeMask, Long typeMasks){
        // True when the two masks share at least one set bit, for example 4 & 6 = 4 gives true and
        // 1 & 6 = 0 gives false; a null argument throws on unboxing.
        return (typeMasks & typeMask) != 0;
    }

    /**
     * Returns the first string value stored for the given property, or an empty string if absent.
     */
    public static String getADProperty( Properties prop,  String propertyName){
        // Each value must be an ArrayList whose first element is a String, otherwise the cast
        // throws; any further values in the list are ignored.
        if(prop.containsKey(propertyName)){
            return (String) ((ArrayList)prop.get(propertyName)).get(0);
        }
        else{
            return "";
        }
    }

    public static ArrayList getStringAsArrayList( String attribute)
	{
		 ArrayList<String> temp = new ArrayList<String>();
		 // A null attribute gives null, not an empty list, unlike getArrayList which wraps even a
		 // null value.
		 if(attribute != null){
			temp.add(attribute);
			return temp;
		 }
		 return null;
	}

    /**
     * To get properties which stored as byte Array
     */
    public static Byte[] getByteArrayADProperty( Properties prop,  String propertyName){
        if(prop.containsKey(propertyName)){
            // The stored element must be a boxed Byte[] rather than a primitive byte[], or the
            // cast throws ClassCastException.
            return  (Byte[]) ((ArrayList)prop.get(propertyName)).get(0);
        }
        else{
            return null;
        }
    }

    public static Boolean getBoolADProperty( Properties prop,  String propertyName){
        // A missing property gives false rather than null, so callers can unbox the result
        // directly.
        if(prop.containsKey(propertyName)) {
            return (Boolean) ((ArrayList)prop.get(propertyName)).get(0);
        }else{
            return false;
        }
    }

    /**
     * Returns the Status whether the RMPIntegratedWithADMP or not
     */
    public static boolean isRMPIntegratedToADMP() {
        // An unset property parses as false; only the text "true", in any letter case, gives true.
        return Boolean.parseBoolean(System.getProperty("IS_RMP_INTEGRATED_TO_ADMP"));
    }

    /**
     * Returns the Status whether the RMP runs integrated with the Office 365 part (OMP), sharing
     * its tenants; read from the system property IS_RMP_INTEGRATED_TO_OMP like the ADMP one.
     */
    public static boolean isRMPIntegratedToOMP() {
        return Boolean.parseBoolean(System.getProperty("IS_RMP_INTEGRATED_TO_OMP"));
    }
	
	/**
	 * This method does getting the value of parameter form RMPIntegrationParams
	 * table, falling back to defaultValue
	 * @throws Exception
	 */
	public static String getIntegrationParam( String param,  String defaultValue ) throws Exception {
		
		// When not integrated, the default is returned without touching the database.
		if( isRMPIntegratedToADMP() )
		{
			Criteria paramCriteria = new Criteria(Column.getColumn("RMPIntegrationParams", "PARAM_NAME"), param, 0);
	    	DataObject dataObject = CommonUtil.getPersistence().get("RMPIntegrationParams", paramCriteria);
	    	
	    	// If several rows match the parameter name, getRow returns just one of them and the
	    	// rest are ignored.
	    	if (!dataObject.isEmpty()) {
	    		
	    		Row oldRow = dataObject.getRow("RMPIntegrationParams");
	            return (String) oldRow.get("PARAM_VALUE");
	    	}
		}
		
		return defaultValue;
	}

    public static UUID getParentGuid(Properties prop, String ouNam, Long domainId) throws DataAccessException {
        try {
            // The attribute value is preferred; the DN lookup runs only when parentGUID is absent,
            // and any failure in either path is logged and yields null.
            if (prop.containsKey("parentGUID")) {
                String temp = (String) ((ArrayList) prop.get("parentGUID")).get(0);
                // The first and last characters are dropped, so "{0a1b...}" becomes "0a1b..."; a
                // value without braces would lose real characters and then fail UUID parsing.
                return UUID.fromString(temp.substring(1, temp.length() - 1));  // To Get rid of "{ <------- string -------> }"
            } else {
                return LinkedAttributesUtil.getGuidForDN(ouNam, domainId);
            }
        }catch(Exception e){
            LogWriter.backup.severe("Error in getParentGuid "+LogWriter.getStackTrace(e));
        }
        return null;
    }

	public static boolean displayDeprecatedTabs() {
		boolean isTabsDisplayed = false;
		try{
			SelectQuery selQuery = new SelectQueryImpl(Table.getTable("RMPDataMigrationInfo"));
			// Only data-migration records count; when none exist, the method falls back to the
			// build number and then to the action table.
			selQuery.setCriteria(new Criteria(Column.getColumn("RMPDataMigrationInfo", "OPERATION_TYPE"),MigrationConstants.DataMigration.value,0));
			selQuery.addSortColumn(new SortColumn(new Column("RMPDataMigrationInfo","PREVIOUS_VERSION"), true));
			selQuery.addSelectColumn(new Column("RMPDataMigrationInfo", "*"));
			DataObject dObj = CommonUtil.getPersistence().get(selQuery);
			if (!dObj.isEmpty()){
				// Only the first row in PREVIOUS_VERSION sort order decides the result.
				Row row = dObj.getFirstRow("RMPDataMigrationInfo");
				long previousVersion = (Long)row.get("PREVIOUS_VERSION");
				// For example a previous version of 5300 shows the tabs and 5400 hides them.
				isTabsDisplayed = previousVersion < 5350 ;				
			}
			else{
				// If product.conf lacks the build number, getBuildProperty returns null,
				// Long.valueOf throws, and the catch leaves the result false.
				long buildNum = Long.valueOf(getBuildProperty("product.build_number"));
				if(buildNum < 5350){
					isTabsDisplayed = true;
				}
				else {
					SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("adsactions"));
					selectQuery.addSelectColumn(new Column("adsactions","ACTION_ID"));
					Criteria actionTypeIdCrit = new Criteria(Column.getColumn("adsactions","ACTION_TYPE_ID"), 1, 0);
					Criteria virtualEnvironmentCrit = new Criteria(Column.getColumn("adsactions","DISPLAY_NAME"),"rmp.common.Virtual_Environment"  , 0);
					selectQuery.setCriteria(actionTypeIdCrit.and(virtualEnvironmentCrit));
					DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
					// On builds at or above 5350, the tabs show only when an action row of type 1
					// with this display name exists.
					isTabsDisplayed = !dataObject.isEmpty();
				}
				
			}
		}
		catch(Exception ex){
			// Any failure leaves the default false, so the tabs stay hidden.
			ex.printStackTrace();
		}
		return isTabsDisplayed;
	}

    public static String getObjectDnFromGuid(String objId, Long domainId) {
        try {
            // Each domain has its own table, so a domainId of 3 queries RMPObjCurrentInfo_3; a
            // null domainId builds the name RMPObjCurrentInfo_null.
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPObjCurrentInfo_" + domainId));
            Criteria criteria = new Criteria(Column.getColumn("RMPObjCurrentInfo_" + domainId, "OBJECT_GUID"), objId, 0, false);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("RMPObjCurrentInfo_" + domainId, "CURRENTINFO_ID"));
            query.addSelectColumn(Column.getColumn("RMPObjCurrentInfo_" + domainId, "OBJECT_DN"));

            DataObject dataObject = CommonUtil.getPersistence().get(query);

            if (dataObject.isEmpty()) {
                return null;
            } else {
                Row row = dataObject.getFirstRow("RMPObjCurrentInfo_" + domainId);
                // A row with a null DN makes toString throw; the catch logs it and the method
                // returns null.
                return (row.get("OBJECT_DN")).toString();
            }
        }catch(Exception e){
            LogWriter.backup.severe("Error in getObjectDnFromGuid "+LogWriter.getStackTrace(e));
        }
        return null;
    }

	 public static String getBuildProperty( String property){
		 try{
			 // An unset server.home property makes this path start with the text "null".
			 String fileHome = System.getProperty("server.home") + File.separator + "conf";
			 Properties installProp = new Properties();
			 File installFile = new File(fileHome + File.separator + "product.conf");
			 // A missing file, a missing key and any read error all give null, so callers must
			 // handle null.
			 if (!installFile.exists()) {
				 return null;
			 }
			 // The input stream is closed once the properties are loaded.
			 try (FileInputStream installStream = new FileInputStream(installFile)) {
				 installProp.load(installStream);
			 }
			 if (!installProp.containsKey(property)) {
				 return null;
			 }
		     return installProp.getProperty(property);
		 }
		 catch(Exception ex){
			 ex.printStackTrace();
			 return null;
		 }
	}

    public static ArrayList hexToInt( ArrayList hex){
        ArrayList retval = new ArrayList();
        for(int i=0;i<hex.size();i++){
            // Each element must be a String of hex digit pairs; for example "0aff" becomes
            // "[10,255]".
            String val = (String) hex.get(i);
            String numval = "[";
            for(int j=0; j < val.length(); j+=2){
                // An odd number of digits makes substring run past the end and throw, and nothing
                // here catches it.
                String sub = val.substring(j, j+2);
                Integer num = Integer.parseInt(sub, 16);
                numval += num.toString();
                // A comma follows every pair except the last, which closes the bracket instead.
                if(j != val.length()-2) {
                    numval += ",";
                }else{
                    numval += "]";
                }
            }
            retval.add(numval);
        }
        return retval;
    }

    public static void mergeProperties( Properties prop1,  Properties prop2){
        //This function merges prop2 into prop1;
        //Note that this function only works if the values of all the properties are instances of ArrayLists. Take care that all values in the properties are ArrayLists
        Enumeration propnames = prop2.propertyNames();
        while(propnames.hasMoreElements()){
            String propname = (String) propnames.nextElement();
            if(!prop1.containsKey(propname)){
                // put stores the same list object from prop2, so a later addAll into that key in
                // prop1 also changes the list prop2 holds.
                prop1.put(propname, prop2.get(propname));
            }else{
                ArrayList newValue = (ArrayList) prop2.get(propname);
                ArrayList templist = (ArrayList) prop1.get(propname);
                // Values are appended, not deduplicated, so a value present in both lists appears
                // twice.
                templist.addAll(newValue);
                prop1.put(propname, templist);
            }
        }
    }

    public static boolean checkInternetConnection( String urlStr){
		try {
		    URL url = new URL(urlStr);
		    // Success means the URL opened and its content was fetched; a malformed URL, an
		    // unreachable host or an error status that makes getContent throw all give false.
		    HttpURLConnection urlConnect = (HttpURLConnection) url.openConnection();
		    try {
		        Object content = urlConnect.getContent();
		        if (content instanceof InputStream) {
		            ((InputStream) content).close();
		        }
		    } finally {
		        // The connection is released in finally whether or not reading the content throws.
		        urlConnect.disconnect();
		    }
		  }
		  catch (Exception e) {
		    e.printStackTrace();
		    return false;
		  }
		  return true;
	}

    /**
     * For example "50%+off%20x" becomes "50%25%2Boff%20x", which decodes to "50%+off x".
     */
    public static String replaceChar(JSONObject obj,  String searchText)
    {  
        try {
			// Escapes a % that starts no %XX sequence, then +, so the decode keeps them literal
			// and still decodes the encoded sequences. A missing key returns null.
			return obj.get(searchText).toString().replaceAll("%(?![0-9a-fA-F]{2})", "%25").replaceAll("\\+", "%2B");
		} catch (Exception e) {
			e.printStackTrace();
		}
        return null;
    }

	public static ArrayList getArrayList( String value)
	{
		ArrayList array = new ArrayList();
		// Unlike getStringAsArrayList, a null value is added too, giving a one-element list that
		// holds null.
		array.add(value);
		return array;
	}

	  @SuppressWarnings({"unchecked","deprecation"})
	  public static JSONObject getAgentErrorMessage( String machineName) {
			// The result always has an "error" key; a successful latest run gives "No Error" for
			// both values.
			JSONObject returnObject=new JSONObject();
			String error="No Error";
			String errorMsg="No Error";
			try {
				SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSAgentWorkstationAudit"));
		        query.addSelectColumn(Column.getColumn("ADSAgentWorkstationAudit", "*"));
		        // Only the first row under this COMPLETED_TIME sort for the machine is examined.
		        query.addSortColumn(new SortColumn("ADSAgentWorkstationAudit", "COMPLETED_TIME", false));
		        Criteria dcCriteria = new Criteria(Column.getColumn("ADSAgentWorkstationAudit", "MACHINE_NAME"), machineName, 0);
		        query.setCriteria(dcCriteria);
		        DataObject dobj = CommonUtil.getPersistence().get(query);
		        if (!dobj.isEmpty()) {
		        	Row row = dobj.getFirstRow("ADSAgentWorkstationAudit");
		        	// A null IS_SUCCESS fails on unboxing and falls into the catch, which reports
		        	// "Exception".
		        	boolean status=(boolean) row.get("IS_SUCCESS");
		        	if(!status)
		        	{
		        		error = (String) row.get("STATUS_MESSAGE");
		        		// STATUS_MESSAGE holds a numeric code as text; a null value throws here
		        		// and reaches the catch, and any code not listed maps to the unknown-error
		        		// text.
		        		if(error.equals("17"))
		        			errorMsg="Error : Network not accessible or invalid credentials ; Configure a Domain Admin as the RecoveryManager Plus service log on account and retry";
		        		else if(error.equals("18"))
		        			errorMsg=null;
		        		else if(error.equals("19"))
		        			errorMsg="Error : Execution failed";
		        		else if(error.equals("21"))
		        			errorMsg="Error : Time exceeded";
		        		else if(error.equals("22"))
		        			errorMsg="Error : Reboot required";
		        		else if(error.equals("23"))
		        			errorMsg="Error : Invalid Data";
		        		else if(error.equals("24"))
		        			errorMsg="Error : Invalid Parameter";
		        		else if(error.equals("25"))
		        			errorMsg="Error : Install Service Failure";
		        		else if(error.equals("26"))
		        			errorMsg="Error : User Exit";
		        		else if(error.equals("27"))
		        			errorMsg="Error : Installation failure ; Check if .NET Framework 4 is installed in machine";
		        		else if(error.equals("28"))
		        			errorMsg="Error : Installation Suspended";
		        		else if(error.equals("29"))
		        			errorMsg="Error : Unknown Feature";
		        		else if(error.equals("30"))
		        			errorMsg="Error : Unknown Component";
		        		else if(error.equals("31"))
		        			errorMsg="Error : Unknown Property";
		        		else if(error.equals("32"))
		        			errorMsg="Error : Invalid Handle state";
		        		else if(error.equals("33"))
		        			errorMsg="Error : Bad Configuration";
		        		else if(error.equals("34"))
		        			errorMsg="Error : Index Absent";
		        		else if(error.equals("35"))
		        			errorMsg="Error : Source Absent";
		        		else if(error.equals("36"))
		        			errorMsg="Error : Package Version";
		        		else if(error.equals("37"))
		        			errorMsg="Error : Product Uninstalled";
		        		else if(error.equals("38"))
		        			errorMsg="Error : Bad Query Syntax";
		        		else if(error.equals("39"))
		        			errorMsg="Error : Invalid Field";
		        		else if(error.equals("40"))
		        			errorMsg="Error : Already Running";
		        		else if(error.equals("41"))
		        			errorMsg="Error : Package Open Failed";
		        		else if(error.equals("42"))
		        			errorMsg="Error : Invalid Package";
		        		else if(error.equals("43"))
		        			errorMsg="Error : UI Failure";
		        		else if(error.equals("44"))
		        			errorMsg="Error : Log failure";
		        		else if(error.equals("45"))
		        			errorMsg="Error : Language unsupported";
		        		else if(error.equals("46"))
		        			errorMsg="Error : Transform Failure";
		        		else if(error.equals("47"))
		        			errorMsg="Error : Package rejected";
		        		else if(error.equals("48"))
		        			errorMsg="Error : Function not called";
		        		else if(error.equals("49"))
		        			errorMsg="Error : Function failed";
		        		else if(error.equals("50"))
		        			errorMsg="Error : Invalid Table";
		        		else if(error.equals("51"))
		        			errorMsg="Error : Datatype Mismatch";
		        		else if(error.equals("52"))
		        			errorMsg="Error : Unsupported type";
		        		else if(error.equals("53"))
		        			errorMsg="Error : Create failed";
		        		else if(error.equals("54"))
		        			errorMsg="Error : Temp unwritable";
		        		else if(error.equals("55"))
		        			errorMsg="Error : Platform unsupported";
		        		else if(error.equals("56"))
		        			errorMsg="Error : Not used";
		        		else if(error.equals("57"))
		        			errorMsg="Error : Patch package open failed";
		        		else if(error.equals("58"))
		        			errorMsg="Error : Patch package invalid";
		        		else if(error.equals("59"))
		        			errorMsg="Error : Patch package unsupported";
		        		else if(error.equals("60"))
		        			errorMsg="Error : Invalid command line";
		        		else if(error.equals("61"))
		        			errorMsg="Error : Remote disallowed";
		        		else if(error.equals("62"))
		        			errorMsg="Error : Reboot initiated";
		        		else if(error.equals("63"))
		        			errorMsg="Error : Patch target not found";
		        		else
		        			errorMsg="Error: Unknown error";
		        	}
		        }
		        else
		        {
		        	error="No rows Found";
		        	errorMsg="Error: Unknown error";
		        }
		       
		        // For code 18, errorMsg is null and org.json's put drops the key, so the object
		        // then has only "error".
		        returnObject.put("error",error);
				returnObject.put("errorMsg",errorMsg);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					// Even when the query fails, the caller still gets both keys, with fixed
					// fallback texts.
					returnObject.put("error","Exception");
					returnObject.put("errorMsg","Error: Unknown error");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return returnObject;
		}

		public static String formatTimeUnit( Long seconds){
			TimeUnit tseconds = TimeUnit.SECONDS;
			// A null argument throws on unboxing; zero seconds gives an empty string.
			if(seconds==0)
				return "";
			long hrs;
			// At least an hour shows hours and leftover minutes: 3725 seconds gives "1 hour 2
			// minutes" (62 minutes % 60 = 2); seconds are dropped.
			if((hrs = tseconds.toHours(seconds))>=1)
				{
					String hours =hrs +(hrs > 1?" hours ":" hour ");
					long mins = tseconds.toMinutes(seconds) % 60;
	 		        return hours.concat(mins+(mins > 1?" minutes":" minute"));
				}
			long mins;
			// Under an hour but at least a minute: 125 seconds gives "2 minutes 5 seconds".
			if((mins = tseconds.toMinutes(seconds))>=1)
			{
				String minutes =mins +(mins > 1?" minutes ":" minute ");
				long secs = seconds % 60;
 		        return minutes.concat(secs+(secs > 1?" seconds":" second"));
			}
			// Under a minute: 45 gives "45 seconds"; only values above 1 are plural, so 1 gives "1
			// second".
			return seconds+(seconds > 1?" seconds":" second");

		}

		public static String formatSize( Long size){
			// Sizes are in bytes and printed with two decimals; even tiny sizes use KB, so 512
			// gives "0.50 KB".
			DecimalFormat formatter = new DecimalFormat("0.00");
			float sizeKb=1024.0f;
			float sizeMb=sizeKb*sizeKb;
			float sizeGb=sizeMb*sizeKb;
			float sizeTerra=sizeGb*sizeKb;

	    // Each test picks the largest unit still below the next threshold; 1536 bytes gives "1.50
	    // KB" and 3,221,225,472 bytes gives "3.00 GB".
	    if (size< sizeMb)
	        return formatter.format(size/ sizeKb)+" KB";
	    else if(size< sizeGb)
	        return formatter.format(size/ sizeMb)+" MB";
	    else if(size< sizeTerra)
	        return formatter.format(size/ sizeGb)+" GB";
	 
	    // Sizes of a terabyte or more fall through to an empty string.
	    return "";
	}

	public static Float formatSize( String size){
		// Reverses formatSize(Long): "1.50 KB" becomes 1.5 * 1024 = 1536.0; the space before the
		// unit is tolerated by Float.parseFloat.
		size = size.trim();
		if (size.endsWith("KB"))
			return Float.parseFloat(size.substring(0, size.indexOf("KB")))*1024;
		else if (size.endsWith("MB"))
			return Float.parseFloat(size.substring(0, size.indexOf("MB")))*1024*1024;
		else if (size.endsWith("GB"))
			return Float.parseFloat(size.substring(0, size.indexOf("GB")))*1024*1024*1024;
		
		 // Any other suffix, TB included, gives 0; text before a known unit that is not a number
		 // throws NumberFormatException to the caller.
		 return 0f;
	}

	    public static boolean isGDPREnabled()
	    {
	    	boolean isEnabled = false;
			try {
				SelectQuery query = new SelectQueryImpl(Table.getTable("SystemParams"));
				query.setCriteria(new Criteria(Column.getColumn("SystemParams","PARAM_NAME"),"IS_GDPR_ENABLED",0));
				query.addSelectColumn(new Column("SystemParams", "*"));
				DataObject dObj = CommonUtil.getPersistence().get(query);
				if (!dObj.isEmpty()) {
					Row row = dObj.getFirstRow("SystemParams");
			        // Boolean.valueOf is true only for the text "true" in any case; a missing row
			        // or a failed query leaves false.
			        isEnabled = Boolean.valueOf((row.get("PARAM_VALUE")).toString());
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	return isEnabled;
	    }
	    
	    public static void setGDPRStats( boolean isEnabled)
	    {
			try {
				
				Criteria criteria = new Criteria(Column.getColumn("SystemParams","PARAM_NAME"),"IS_GDPR_ENABLED",0);
				DataObject dataObj = CommonUtil.getPersistence().get("SystemParams", criteria);
				
				// The setting is updated if it exists and inserted otherwise, so only one row is
				// written for the name.
				if(!dataObj.isEmpty()) {
					Criteria sysParamcriteria = new Criteria(Column.getColumn("SystemParams","PARAM_NAME"),"IS_GDPR_ENABLED",0);
				    UpdateQuery updateQuery = new UpdateQueryImpl("SystemParams");
				    updateQuery.setCriteria(sysParamcriteria);
				    // The flag is stored as the text "true" or "false", which isGDPREnabled parses
				    // back.
				    updateQuery.setUpdateColumn("PARAM_VALUE", String.valueOf(isEnabled));
				    CommonUtil.getPersistence().update(updateQuery);
				} else {
					DataObject dObj = new WritableDataObject();
		        	Row row = new Row("SystemParams");
		        	row.set("PARAM_NAME", "IS_GDPR_ENABLED");
		        	row.set("PARAM_VALUE", String.valueOf(isEnabled));
		        	dObj.addRow(row);
		        	CommonUtil.getPersistence().add(dObj);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	    
	    public static boolean checkPortAvailability( int portNum){  
		   // Negative ports are rejected up front; port 0 binds any free port, so it reports true.
		   if(portNum < 0) return false;
		    ServerSocket sock = null;
		    try {
		        // Binding and closing at once only shows the port was free at that moment; ports
		        // above 65535 and ports in use both throw and give false.
		        sock = new ServerSocket(portNum);
		        sock.close();
		        return true;
		    } catch (Exception ex) {
		       return false;
		    }
	    }  

		public static void decodeJsonValues(JSONObject jsonObject, List<String> keys) {
		    try {
				for (String key : keys) {
				    // Missing keys are skipped, and each present value is replaced in place by its
				    // decoded text.
				    if (jsonObject.has(key)) {
				        // replaceChar escapes a lone % and + first so the decode keeps them
				        // literal. A null from replaceChar makes decode throw, which stops the
				        // remaining keys.
				        String decodedValue = URLDecoder.decode(GeneralUtil.replaceChar(jsonObject,key), "UTF-8");
				        jsonObject.put(key, decodedValue);
				    }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        
        /**
         * Returns false when the request comes from this machine, true otherwise
         */
        public static boolean isRemoteRequest( HttpServletRequest request){
           try
           {
                String ipAddress = request.getRemoteAddr();
                // A request without a remote address counts as remote.
                if(ipAddress == null){
                    return true;
                }
                LogWriter.general.info("Received IP of the Client = "+ ipAddress);
                // Only these two loopback texts are matched directly; other loopback forms go
                // through the host address check below.
                if ("127.0.0.1".equals(ipAddress) || "0:0:0:0:0:0:0:1".equals(ipAddress)) {
                        return false;
                } else {
                   String ipv4Address = null, ipv6Address = null;
                   // A host address of each family equal to the request address is kept once
                   // found; otherwise the last IPv4 and the last IPv6 address are kept.
                   for (InetAddress addr : InetAddress.getAllByName(InetAddress.getLocalHost().getHostName())) {
                        if (addr instanceof Inet6Address && !ipAddress.equals(ipv6Address)) {
                            ipv6Address = addr.getHostAddress();
                        }
                        if (addr instanceof Inet4Address && !ipAddress.equals(ipv4Address)) {
                            ipv4Address = addr.getHostAddress();
                        }
                    }
                   InetAddressValidator validator=InetAddressValidator.getInstance();
                   if((validator.isValidInet4Address(ipAddress) && ipv4Address != null && ipv4Address.equals(ipAddress)) || (validator.isValidInet6Address(ipAddress) && ipv6Address != null && ipv6Address.equals(ipAddress))){
                       return false;
                   }
                   return true;
                }
           }catch(Exception ex)
           {
        	   LogWriter.general.severe(LogWriter.getStackTrace(ex));
           }
            // Any lookup failure is logged, and the request is then treated as remote.
            return true;
        }

	/**
	 * This method returns whether the process is running in 32-bit or 64-bit
	 * @return - true if running in 32-bit else false if 64-bit
	 */
	public static boolean is32BitProcess()
	{
		try{
			// If the architecture property is missing, equals on null throws, the catch returns
			// true, and nothing is cached, so later calls read product.conf again.
			if(is32Bit == null) {
				is32Bit = getBuildProperty("product.processor_architecture").equals("32");
			}
			return is32Bit;
		}catch (Exception e) {
			return true;
		}
	}

	public static String getWeekDay( int weekNo ){

		String returnString = null;
		try{
			// Numbering runs from 1 for Sunday to 7 for Saturday, matching java.util.Calendar's
			// DAY_OF_WEEK values; any other number gives null.
			switch (weekNo){

				case 1:
					returnString = "Sunday";
					break;

				case 2:
					returnString = "Monday";
					break;

				case 3:
					returnString = "Tuesday";
					break;

				case 4:
					returnString = "Wednesday";
					break;

				case 5:
					returnString = "Thursday";
					break;

				case 6:
					returnString = "Friday";
					break;

				case 7:
					returnString = "Saturday";
					break;

			}

		}catch (Exception e){
			e.printStackTrace();
		}

		return returnString;

	}

	public static Boolean checkForAdminImpersonation( Long loginId, String domainName ){

		LogWriter.general.info("API Called checkForAdminImpersonation() with login id:"+loginId+" and domainName:"+domainName);
		Boolean returnResult = false;
		try{

			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
			query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "*"));

			Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginId, 0);
			Criteria domainCriteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"), "All Domains", 0);
			// A role row matches either for every domain, through the fixed "All Domains" text, or
			// for the named domain.
			domainCriteria = domainCriteria.or(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"), domainName, 0));

			criteria = criteria.and(domainCriteria);

			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);

			// When both kinds of row exist, only the first returned row decides the result; no
			// row, or an error, gives false.
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADMPUsersRoleMapping");
				// USER_CREDENTIAL is read as text, so only "true" in any case gives true.
				returnResult = Boolean.parseBoolean(row.get("USER_CREDENTIAL").toString());
			}

		}catch (Exception e){
			LogWriter.general.info("Exception in checkForAdminImpersonation()");
			e.printStackTrace();
		}

		return returnResult;
	}

	public static long getLoginIdFromSession( HttpSession session ){

		long loginId = 0L;

		try {
			// The integration mode picks which session attribute holds the login id.
			if( isRMPIntegratedToADMP() ) {
				// A null session or a missing attribute throws here; the catch logs it and 0 is
				// returned.
				loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			}else {
				loginId = (Long) session.getAttribute("LOGIN_ID");
			}
		}catch (Exception e){
			LogWriter.general.info("Exception in getLoginIdFromSession()");
			e.printStackTrace();
		}
		return loginId;
	}

}
