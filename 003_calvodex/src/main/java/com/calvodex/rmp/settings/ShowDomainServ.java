/*
 * Lists each configured domain as a JSON object giving its name, the user name of its stored
 * credential, its first domain controller's name, and a status that is the literal enabled. One
 * query reads all domain rows, then two more queries per domain fetch its controller and
 * credential rows.
 */
package com.calvodex.rmp.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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

public class ShowDomainServ extends HttpServlet 
{
	private static final long serialVersionUID = 1L;
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		try
		{	
			response.setContentType("application/json;charset=utf-8");

			// the domains, their controllers and credentials as the domain settings keep them
			String domainTableName = "ADSDomainConfiguration";
			String dcTableName = "ADSDCConfiguration";
			
			PrintWriter out = response.getWriter();
			List<String> ls = new ArrayList<String>();
			
			// A null criteria reads every domain row; with no rows the reply is [].
			DataObject obj = CommonUtil.getPersistence().get(domainTableName, (Criteria)null);
			Iterator i = obj.getRows(domainTableName);
			
			while(i.hasNext())
			{
				Row domainRow = (Row) i.next(); 
				
				Criteria critDC = new Criteria(Column.getColumn(dcTableName, "DOMAIN_ID"),domainRow.get("DOMAIN_ID"),QueryConstants.EQUAL);
				// When a domain has several controller rows, only the first one is used.
				Row dcRow = CommonUtil.getPersistence().get(dcTableName, critDC).getFirstRow(dcTableName);
				Criteria critCredential = new Criteria(Column.getColumn("ADSCredentials", "CREDENTIAL_ID"),domainRow.get("CREDENTIAL_ID"),QueryConstants.EQUAL);
				Row credentialRow = CommonUtil.getPersistence().get("ADSCredentials", critCredential).getFirstRow("ADSCredentials");
				
				// Values are quoted with JSONObject.quote after String.valueOf, so a null column
				// becomes "null". The list is printed later with List.toString, which yields a
				// JSON array of these objects.
				String json = "{\"domainName\":" + JSONObject.quote(String.valueOf(domainRow.get("DOMAIN_NAME"))) + ",\"credentials\":" + JSONObject.quote(String.valueOf(credentialRow.get("USER_NAME"))) + ",\"status\":\"enabled\",\"dc\":" + JSONObject.quote(String.valueOf(dcRow.get("DOMAIN_CONTROLLER_NAME")))+"}";
				ls.add(json);
			}
			out.print(ls);	
		}
		catch(Exception e) {
			e.printStackTrace();
			// Once the response is committed its status can no longer change, so the 500 is sent
			// only if nothing has been flushed yet.
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST returns the same listing as GET.
		doGet(request,response);
	}

}
