/*
 * Serves one level of an OU tree as a flat GUID-to-name map for a domain. doGet reads the JSON in
 * the "req" parameter and picks the parent OU, either the one given or the domain's root. It asks
 * OUManager.getOUs for rows only once the domain's initial OU sync is reported completed;
 * formJSONData then turns those RMPOUInfo rows into the map.
 */
package com.calvodex.rmp.oumanager;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.RMPCommonUtil;
import com.calvodex.rmp.constants.RMPCommonFlags;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

@SuppressWarnings({"rawtypes"})
public class GetChildOus extends HttpServlet { 

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		try {
			
			JSONObject requestData = new JSONObject(request.getParameter("req"));
			
			long domainId = requestData.getLong("domainId");
			String parentGuid;
			
			if(requestData.has("parentId")) {
				parentGuid = requestData.get("parentId").toString();
			}
			else {
				// Without "parentId" the listing starts at the domain's root node.
				parentGuid = OUManager.getRootNodeGuid(domainId);
			}
			
			OUManager ouManager = new OUManager();
			
			int ouBackupStatus = RMPCommonUtil.getCommonOperationsStatus(domainId, RMPCommonFlags.InitialOUSync.value);
			
			JSONObject data = new JSONObject();
			
			data.put("domainId", domainId);
			// The response looks like {"domainId":5,"data":{"<guid>":"Sales"}}; an unfinished sync
			// yields "data":{} instead of an error.
			data.put("data", ouBackupStatus == RMPCommonFlags.OperationCompleted.value ? formJSONData(ouManager.getOUs(domainId, parentGuid)):new JSONObject());
			
			response.getWriter().print(data);
			
		} catch(Exception e) {
			LogWriter.general.severe(String.format("GetChildOUs.doGet%s",e));
			// sendError cannot be used once output is committed, so a failure after printing is
			// only logged.
			if(!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}
	
	// Each row's GUID becomes a key, so a repeated GUID keeps the last name put. Any exception
	// stops the loop, and whatever was gathered so far is returned.
	public static JSONObject formJSONData(DataObject dataObject) {
		
		JSONObject jsonObject = new JSONObject();
		
		try {
			
			Iterator iterator = dataObject.getRows("RMPOUInfo");
			
			while(iterator.hasNext()) {
				
				Row row = (Row) iterator.next();
				
				jsonObject.put(row.get("OBJECT_GUID").toString(), row.get("OBJECT_NAME"));
			}
		}
		
		catch(Exception e) {
			LogWriter.general.severe(String.format("GetChildOUs.formJSONData%s",e));
		}
		
		return jsonObject;
	}
	
}
