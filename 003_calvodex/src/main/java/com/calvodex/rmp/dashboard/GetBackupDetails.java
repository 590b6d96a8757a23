package com.calvodex.rmp.dashboard;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class GetBackupDetails extends HttpServlet{
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			// All four fields are required. A missing field or a missing "req" throws, the trace
			// is printed and an error status is sent.
			JSONObject requestData = new JSONObject(req.getParameter("req"));
			int domainIndex = requestData.getInt("index");
			Long domainId = requestData.getLong("id");
			int pageNo = requestData.getInt("pageNo"); 
			int pageSize = requestData.getInt("pageSize");
			resp.getWriter().print(DashboardUtil.getBackupDetails(domainIndex,domainId, pageNo, pageSize));
		} catch (Exception e) {
			e.printStackTrace();
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}
}
