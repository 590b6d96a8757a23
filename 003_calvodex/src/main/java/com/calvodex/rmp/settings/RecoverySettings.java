/*
 * Serves and stores the per-domain recovery settings kept in the RMPRecoverySettings table, with
 * the request path info choosing the action. No path info lists the settings of visible domains as
 * JSON. /UPDATE saves the changed flags and password and writes an audit entry, and /GET_PASS
 * returns a domain's stored password with its name. Column positions come from the table
 * definition at run time, so the listing, the password lookup and the update's row match all
 * depend on that column order. configureRecoverySettings seeds a row for a new domain, and
 * getRecoverySettings(long) loads one row so an update can compare the requested preserve-password
 * value with the stored one. The handlers catch and print their exceptions instead of sending an
 * error status.
 */
package com.calvodex.rmp.settings;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.common.RMPCommonUtil;
import com.calvodex.rmp.settings.dataobjects.RecoverySettingsObject;
import com.calvodex.rmp.technician.RMPTechnicianHandler;
import com.calvodex.rmp.util.ADObjectsUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.util.Reflector;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecoverySettings extends HttpServlet 
{
	private static final long serialVersionUID = 1L;
		
	/**
	 * A path info other than none, /UPDATE or /GET_PASS falls through every branch and writes
	 * nothing to the response.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			if(request.getPathInfo()==null)
			{
				getRecoverySettings(request,response);
			}
			else if(request.getPathInfo().equals("/UPDATE"))
			{
				updateRecoverySettings(request, response);
			}
			else if(request.getPathInfo().equals("/GET_PASS")){
				// The req parameter must hold a JSON object with a domainId key; a missing
				// parameter or key throws, and the catch below only logs it.
				JSONObject obj=new JSONObject(request.getParameter("req"));
				String domainId = obj.get("domainId").toString();
				getDefaultPassword(domainId,response);
			}
			
		}catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}
	/**
	 * Writes the lookup result through RMPCommonUtil.getResponseStream; the result is an empty
	 * object when no row matched or the lookup failed.
	 */
	public static void getDefaultPassword(String domainId, HttpServletResponse response) {
		try{
			response.setContentType("application/json;charset=utf-8");
            JSONObject result = getDefaultPassword(domainId);
            response.getWriter().print(RMPCommonUtil.getResponseStream(result));
		}catch(Exception exception){
			exception.printStackTrace();
		}
	}
	/**
	 * Returns pwd and domainName for one domain, or an empty object when the domain has no
	 * recovery row or the query throws.
	 */
	public static JSONObject getDefaultPassword(String domainId){
		JSONObject result = new JSONObject();
		try{
			 
            TableDefinition recoverySettingsTableDef = MetaDataUtil.getTableDefinitionByName("RMPRecoverySettings");
            List<String> recoverySettingsColNames = recoverySettingsTableDef.getColumnNames();
            SelectQuery query=new SelectQueryImpl(Table.getTable("RMPRecoverySettings")); 
            query.addSelectColumn(Column.getColumn(null,"*"));
        	
        	// Pairs the settings row with its RMPDomainConfiguration row by DOMAIN_ID, so the
        	// domain name comes back in the same query.
        	Join join=new Join("RMPRecoverySettings","RMPDomainConfiguration",new Criteria(Column.getColumn("RMPRecoverySettings", "DOMAIN_ID"), Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"),0),2);
        	query.addJoin(join);
        	
        	Criteria objTypeCriteria=new Criteria(Column.getColumn("RMPRecoverySettings","DOMAIN_ID"),domainId,QueryConstants.EQUAL);  
        	query.setCriteria(objTypeCriteria);
        	 
        	DataObject dataObject =CommonUtil.getPersistence().get(query);
        	if(!dataObject.isEmpty()){
        		Row recoverySettingsRow = (Row) dataObject.getFirstRow("RMPRecoverySettings");
         		Row rmpDomainRow = (Row) dataObject.getFirstRow("RMPDomainConfiguration");
         		// The password is read by position, as the third name in the table definition's
         		// column list, so a change in column order changes which value is returned as pwd.
         		result.put("pwd", String.valueOf(recoverySettingsRow.get(recoverySettingsColNames.get(2))));
         		result.put("domainName", String.valueOf(rmpDomainRow.get("DOMAIN_NAME")));
        	}
		}catch(Exception exception){
			exception.printStackTrace();
		}
		return result;
		
	}
	/**
	 * Writes a JSON array whose first element is an empty object, followed by one array per
	 * permitted domain. Each array holds the values in table column order with PASSWORD left out,
	 * the domain name right after DOMAIN_ID, and the display flag last.
	 */
	private void getRecoverySettings(HttpServletRequest request,HttpServletResponse response)
	{
		try
		{	
			response.setContentType("application/json;charset=utf-8");
			TableDefinition recoverySettingsTableDef = MetaDataUtil.getTableDefinitionByName("RMPRecoverySettings");
			List<String> recoverySettingsColNames = recoverySettingsTableDef.getColumnNames();
			SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("RMPRecoverySettings"));  
		    selectQuery.addSelectColumn(Column.getColumn(null,"*"));
		    Join join=new Join("RMPRecoverySettings","ADSDomainConfiguration",new String[]{"DOMAIN_ID"},new String[]{"DOMAIN_ID"},1);
		    selectQuery.addJoin(join); 
		    Criteria crit = null;
        	// When integrated, only domains delegated to the session's login are read; otherwise
        	// crit stays null and every settings row is read.
        	if(GeneralUtil.isRMPIntegratedToADMP()){
        		HttpSession session = request.getSession();
    			Long sessionLoginId = (Long)session.getAttribute("SESSION_LOGIN_ID");
    			// The delegation method is invoked reflectively as a static method with the login
    			// id, and its result must be an ArrayList of domains.
    			ArrayList domainList = (ArrayList)Reflector.domainDelegationMethod.invoke(null, sessionLoginId);
        		ArrayList domainIds = RMPDomainHandler.getDomainIDList(domainList);
        		crit = new Criteria(Column.getColumn("RMPRecoverySettings","DOMAIN_ID"), domainIds.toArray(),QueryConstants.IN);
        	}
        			
		    selectQuery.setCriteria(crit);

		    DataObject obj = CommonUtil.getPersistence().get(selectQuery);
		    Iterator iter = obj.getRows("RMPRecoverySettings");
		    // Both iterators are advanced together, so the nth settings row is paired with the nth
		    // domain configuration row.
		    Iterator adsIter = obj.getRows("ADSDomainConfiguration");
		    ArrayList result = new ArrayList();
		    while(iter.hasNext())
		    {
		        Row row = (Row)iter.next();
		        Row adsRow = (Row) adsIter.next();
		        JSONArray inner = new JSONArray();
		        String domainName = "";
		        // Each value is read at j+1, one past the name's index in the list. Example: with
		        // columns DOMAIN_ID, PASSWORD, FORCE_REPLICATE and a permitted domain, inner
		        // becomes [id, domain name, force value, display flag].
		        for(int j=0;j!=recoverySettingsColNames.size();j++)
		        {
		        	if(!recoverySettingsColNames.get(j).equals("PASSWORD"))
		            inner.put(row.get(j+1).toString());
		            
		        	if(recoverySettingsColNames.get(j).equals("DOMAIN_ID"))
		        	{
		        		// The name is kept for the role lookup after the loop; without a DOMAIN_ID
		        		// column it stays the empty string.
		        		Properties domainDetailsJson = RMPDomainHandler.getDomainDetailsById(((Long) row.get(j+1)).longValue());
		        		domainName = (String) domainDetailsJson.get("DOMAIN_NAME");
		        		inner.put(domainName);
		        	}
		        }
		        
		        // Checking if the logged in technicians role is granted with corresponding domain's permissions
		        Long roleId = RMPTechnicianHandler.getRoleIdByDomainName(domainName, request);
		        boolean displayDomain = false;
				// A role id of 0 drops the domain from the list. Any other id lists it, with a
				// flag saying whether that role may display it for this request URI.
				if(roleId.compareTo(0L)!=0){
					if(RMPTechnicianHandler.isDisplayDomain(roleId, request.getRequestURI()))
						displayDomain = true;
					inner.put(displayDomain);
				
					// The default domain is inserted at index 0 so it comes first; the other
					// domains keep query order.
					if(Boolean.parseBoolean(adsRow.get("IS_DEFAULT_DOMAIN").toString())){
			    		result.add(0,inner);
				    }
				    else{
				    	result.add(inner);
				    	
				    }
				}
		    }
		    // The outer array is built by hand around the JSON list, giving for example
		    // [{},[...],[...]], or [{},[]] when no domain is listed.
		    response.getWriter().print("[{},"+new JSONArray(result)+"]");		
		}catch(Exception exception){
			exception.printStackTrace();
		}
	}
	/**
	 * Inserts the initial settings row for a domain and returns true, or returns false when
	 * anything throws. PRESERVE_PASS stores whatever ADObjectsUtil.preservePassword returns when
	 * asked to enable it. The password is the domain name, an @ and a random 36-character UUID.
	 */
	public static boolean configureRecoverySettings(Long domainId,String domainName)
	{
		try
		{	
			DataObject object=CommonUtil.getPersistence().constructDataObject();
        	Row row = new Row("RMPRecoverySettings");
        	row.set("DOMAIN_ID",domainId);
        	row.set("PRESERVE_PASS",ADObjectsUtil.preservePassword(domainName,true));
        	String password =domainName+"@"+UUID.randomUUID().toString();
        	row.set("PASSWORD",password);
        	row.set("FORCE_REPLICATE",true);
        	row.set("RECREATE_OBJECT",true);
        	
        	object.addRow(row);
        	if(!object.isEmpty())
        	CommonUtil.getPersistence().add(object);
		}catch(Exception exception){
			exception.printStackTrace();
			return false;
		}
		return true;
	}
	public static void updateRecoverySettings(HttpServletRequest request,HttpServletResponse response){
  		try{
  			
  			TableDefinition recoverySettingsTableDef = MetaDataUtil.getTableDefinitionByName("RMPRecoverySettings");
  			List<String> recoverySettingsColNames = recoverySettingsTableDef.getColumnNames();
  			
  			JSONObject obj=new JSONObject(request.getParameter("req"));
  			// The password is passed through GeneralUtil.replaceChar and then URL-decoded as UTF-8
  			// before it is stored.
  			if(obj.has("PASSWORD")){
  				obj.put("PASSWORD", URLDecoder.decode(GeneralUtil.replaceChar(obj, "PASSWORD"),"utf-8"));
  			}
  			
  			response.setContentType("application/json;charset=utf-8");
  			UpdateQuery  updateQuery = new UpdateQueryImpl ("RMPRecoverySettings");
  			
  			Long domainId = obj.getLong("DOMAIN_ID");
  			
  			// The stored row supplies the current preserve-password value, so a change can be
  			// detected and reverted if applying it fails.
  			RecoverySettingsObject recoverySettings = getRecoverySettings(domainId.longValue());
  			String domainName = RMPDomainHandler.getDomainDetailsById(domainId).getProperty("DOMAIN_NAME");
  			
  			// Only columns named in the request are updated. Every column except DOMAIN_ID and
  			// PASSWORD is treated as a flag whose value must parse as an int: 1 gives true and any
  			// other number gives false, so "0" and "2" both store false. A non-numeric value
  			// throws and aborts the whole update.
  			for(int i=0;i<recoverySettingsColNames.size();i++)
  	 		{
  	 			if(obj.has(recoverySettingsColNames.get(i)))
  	 			{	
  		 			if(!recoverySettingsColNames.get(i).equals("DOMAIN_ID") && !recoverySettingsColNames.get(i).equals("PASSWORD"))
  		 			{
  		 				Boolean valToUpdate; 
  		 				if(Integer.parseInt((obj.get(recoverySettingsColNames.get(i)).toString())) ==1){
  			 				valToUpdate = true; 
  			 			}	
  		 				else{
  		 					valToUpdate = false; 
  		 				}
  		 				
  		 				// Preserve password is applied through ADObjectsUtil only when it differs
  		 				// from the stored value. If that call returns false or throws, the stored
  		 				// value is written instead.
  		 				if(recoverySettingsColNames.get(i).equalsIgnoreCase("PRESERVE_PASS"))
  		 					if(recoverySettings.isPreservePassword != valToUpdate)
			 					try{
			 						if(!ADObjectsUtil.preservePassword(domainName, valToUpdate))
			 							valToUpdate = recoverySettings.isPreservePassword;
		 						}
  		 				catch(Exception e){
  		 							valToUpdate = recoverySettings.isPreservePassword;
		 						}
  		 					
  		 				updateQuery.setUpdateColumn(recoverySettingsColNames.get(i),(Object)valToUpdate);
  		 			
  		 			}
  		 			else
  		 			updateQuery.setUpdateColumn(recoverySettingsColNames.get(i), obj.get(recoverySettingsColNames.get(i)).toString());
  	 			}
  	 			
  	 		}
  			// The row to update is chosen by the first column of the table definition, and that
  			// column's value must be in the request; a missing key throws before anything is
  			// written.
  			Column col = Column.getColumn("RMPRecoverySettings",recoverySettingsColNames.get(0));
  	 		Criteria criteria = new Criteria(col,obj.get(recoverySettingsColNames.get(0)).toString(),QueryConstants.EQUAL);
  	 		updateQuery.setCriteria(criteria);
  	 		CommonUtil.getPersistence().update(updateQuery);
  	 		
  	 		// filling audit details
			JSONObject auditObject = new JSONObject();
  	 		auditObject.put("TEHNICIAN_NAME",AuthUtil.getUserCredential().getLoginName());
  	 		auditObject.put("MODULE_ID",RMPAuditHandler.ACTIVE_DIRECTORY);
  	 		auditObject.put("CATEGORY_ID",RMPAuditHandler.RMP_SETTINGS);
  	 		auditObject.put("ACTIVITY_TYPE_ID",RMPAuditHandler.RMP_AD_SETTING_RECOVERY_MODIFIED);
  	 		auditObject.put("ACTIVITY_OBJECT",domainName);
  	 		auditObject.put("STATUS", "Success");
  	 		JSONObject normalParams = new JSONObject();
  	 		// The three flags are read from the request with getInt, so all three keys must be
  	 		// present. A missing one throws after the row has already been updated, and then
  	 		// neither the audit nor the reply is written.
  	 		normalParams.put("Preserve Password", obj.getInt("PRESERVE_PASS") == 1?"Enabled":"Disabled");
  	 		normalParams.put("Force Replication", obj.getInt("FORCE_REPLICATE") == 1?"Enabled":"Disabled");
  	 		normalParams.put("Recreate Objects", obj.getInt("RECREATE_OBJECT") == 1?"Enabled":"Disabled");
  	 		auditObject.put("AUDIT_PARAMS", new JSONObject().put("NORMAL", normalParams));
  	 		RMPAuditHandler.fillAuditDetails(auditObject, false);
  	 		
  	 		response.getWriter().print("{\"d\":{\"status\":\"true\"}}");
  		}
  		catch(Exception ex)
  		{
  			ex.printStackTrace();
  		}
  	}
	/**
	 * Loads one domain's row into a RecoverySettingsObject. When no row matches or the query
	 * throws, the object is returned as constructed, with nothing set from a row.
	 */
	public static RecoverySettingsObject getRecoverySettings(long domainId){
		RecoverySettingsObject recoverySettings = new RecoverySettingsObject();
	    try{
	    	SelectQuery query=new SelectQueryImpl(Table.getTable("RMPRecoverySettings"));
			query.addSelectColumn(Column.getColumn(null,"*"));
			
			Criteria criteria = new Criteria(Column.getColumn("RMPRecoverySettings", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			
			if(!dataObject.isEmpty())
			{
				Row row = dataObject.getRow("RMPRecoverySettings");
				recoverySettings.set(new RowHelper(row));
			}
			
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    }
		return recoverySettings;
	}

	/**
	 * POST is handled the same way as GET, including the path-info dispatch.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
	
}
