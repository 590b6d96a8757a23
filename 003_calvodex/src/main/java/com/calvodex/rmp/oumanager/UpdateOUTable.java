/*
 * Applies OU selection changes from the tree to stored OU state through OUManager.setOuChildren.
 * doGet parses the "req" JSON and passes it to updateOUTableInfo. That method reads the domain
 * from "d" and the GUID arrays "ParentoustoAdd" and "ParentoustoRemove", then takes either an
 * exclude/include path or a selection-change path. A failure is logged, rethrown as
 * RuntimeException and turned into a 500 by doGet; success writes no body.
 */
package com.calvodex.rmp.oumanager;

import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OuSelectionType;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateOUTable extends HttpServlet { 

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		try {

			JSONObject requestData = new JSONObject(request.getParameter("req"));
			updateOUTableInfo(requestData);
		} catch (Exception e) {
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	public static void updateOUTableInfo(JSONObject requestData) {
		try {

			String domainId = requestData.get("d").toString();
			JSONArray selectedOus = requestData.getJSONArray("ParentoustoAdd");
			JSONArray unSelectedOus = requestData.getJSONArray("ParentoustoRemove");
			Boolean isExcludeOU = false;
			// When "isExcludeOU" is absent, the selection-change path runs.
			if (requestData.has("isExcludeOU")) {
				isExcludeOU = requestData.getBoolean("isExcludeOU");
			}
			
			OUManager ouManager = new OUManager();

			// Case 1 : During Exclude/Include operation
			if (isExcludeOU) {
				// removing
				if (unSelectedOus.length() > 0) {
					ouManager.setOuChildren(JSONArrayUtil.toStringArray(unSelectedOus),
							Long.parseLong(domainId), false, OuSelectionType.None, false);
				}
				// adding
				if (selectedOus.length() > 0) {
					// Both passes receive the same GUIDs, and the Root pass always runs before the
					// None pass.
					ouManager.setOuChildren(JSONArrayUtil.toStringArray(selectedOus),
							Long.parseLong(domainId), true,OuSelectionType.Root, false,true,false);
					ouManager.setOuChildren(JSONArrayUtil.toStringArray(selectedOus),
							Long.parseLong(domainId), false, OuSelectionType.None, false,false,true);
				}
			} 
			// Case 2 : During OU selection change
			else {
				if (selectedOus.length() > 0) {
					//Selected Tick
					ouManager.setOuChildren(JSONArrayUtil.toStringArray(selectedOus),
							Long.parseLong(domainId), true,OuSelectionType.Root, false);
				}
				if (unSelectedOus.length() > 0) {
					//Removed for Backup
					ouManager.setOuChildren(JSONArrayUtil.toStringArray(unSelectedOus),
							Long.parseLong(domainId), false, OuSelectionType.None, false);
					//Selected DNs
					JSONArray selectedDNs = new JSONArray();
					// DNs are built in the same order as selectedOus, so index k below maps a DN
					// back to its GUID. The Root pass that follows repeats the earlier one after
					// the None pass, so the selected OUs' last write is Root rather than what the
					// None pass left.
					for (int i = 0; i < selectedOus.length(); i++) {
						String dName = OUManager.getDNFromGuid(domainId, selectedOus.get(i).toString());
						selectedDNs.put(dName);
					}
					
					//Current selected OU still retains the tick
					ouManager.setOuChildren(JSONArrayUtil.toStringArray(selectedOus),
							Long.parseLong(domainId), true,OuSelectionType.Root, false);
					
					//Child removed but parent still ticked
					ArrayList<String> partiallySelectedList = new ArrayList<String>();
					for (int i = 0; i < unSelectedOus.length(); i++) {
						String guid = unSelectedOus.get(i).toString();
						String dName = OUManager.getDNFromGuid(domainId, guid);
						for (int k = 0; k < selectedDNs.length(); k++) {
							String selDN = selectedDNs.get(k).toString();
							// A removed OU whose DN ends with a selected OU's DN lies under it, so
							// that selected OU is collected for Partial. Example: removing
							// OU=B,OU=A,DC=x while OU=A,DC=x is selected adds A's GUID once,
							// however many of its children are removed.
							if (dName.endsWith(selDN)) {
								if(!partiallySelectedList.contains(selectedOus.get(k).toString()))
									partiallySelectedList.add(selectedOus.get(k).toString());
							}
						}
					}
					
					// Partial is written after the Root pass, so it is the final state for those
					// parents.
					if (!partiallySelectedList.isEmpty()) {	
						ouManager.setOuChildren(partiallySelectedList.toArray(new String[partiallySelectedList.size()]),
								Long.parseLong(domainId), true,OuSelectionType.Partial, false);
					}
					
				}
			}
		} catch (Exception e) {
			LogWriter.general.severe(String.format("UpdateOUTable.doGet %s",e));
			throw new RuntimeException(e);
		}
	}
}
