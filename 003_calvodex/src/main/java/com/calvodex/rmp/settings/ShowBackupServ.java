/*
 * Lists the backup settings of every domain as a JSON array, one object per RMPBackupSettings row
 * giving its domain name, frequency, times and object types, plus the OUs marked for backup. Each
 * settings row triggers a second query for the matching RMPOUInfo rows, so the listing costs one
 * extra query per domain.
 */
package com.calvodex.rmp.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONObject;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShowBackupServ extends HttpServlet{

	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try
		{	
			response.setContentType("application/json;charset=utf-8");
			
			
			PrintWriter out = response.getWriter();
			List<String> ls = new ArrayList<String>();
			
			// A null criteria reads every row of the table; with no rows the reply is [].
			DataObject obj = CommonUtil.getPersistence().get("RMPBackupSettings", (Criteria)null);
			Iterator i = obj.getRows("RMPBackupSettings");
			
			while(i.hasNext())
			{
				Row backupRow = (Row) i.next(); 
				// the OUs selected for backup are kept in RMPOUInfo (TO_BACKUP), not in the settings row
				List<String> ous = new ArrayList<String>();
				Criteria ouCriteria = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), backupRow.get("DOMAIN_ID"), QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("RMPOUInfo", "TO_BACKUP"), Boolean.TRUE, QueryConstants.EQUAL));
				// The canonical names are joined into a single comma-separated string, so two OUs
				// give "a,b" rather than a JSON array.
				for (Iterator ou = CommonUtil.getPersistence().get("RMPOUInfo", ouCriteria).getRows("RMPOUInfo"); ou.hasNext();) {
					ous.add(String.valueOf(((Row) ou.next()).get("CANONICAL_NAME")));
				}
				// Each value goes through String.valueOf and then JSONObject.quote, so a null
				// column becomes the string "null" and any quotes or backslashes are escaped.
				String json = "{\"domainname\":" + JSONObject.quote(String.valueOf(backupRow.get("DOMAIN_NAME"))) + ",\"ous\":" + JSONObject.quote(String.join(",", ous)) + ",\"backupfreq\":" + JSONObject.quote(String.valueOf(backupRow.get("BACKUP_FREQUENCY"))) + ",\"times\":" + JSONObject.quote(String.valueOf(backupRow.get("TIMES"))) + ",\"objecttypes\":" + JSONObject.quote(String.valueOf(backupRow.get("OBJECT_TYPES"))) + "}";
				ls.add(json);
			}
			// Printing the list uses List.toString, which wraps the elements in brackets with a
			// comma and space between them. Because each element is already a JSON object, the
			// result is a JSON array.
			out.print(ls);	
		}
		catch(DataAccessException e) {
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request,response);
	}
}
