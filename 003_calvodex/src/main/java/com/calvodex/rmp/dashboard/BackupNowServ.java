/*
 * Starts an on-demand backup of one domain and answers with a JSON object whose fields encode the
 * outcome. GET and POST both go through startBackup. It first checks the subscription for the
 * instant backup feature, then reads the JSON "req" parameter and returns early for a domain whose
 * status is 0. Otherwise it resolves the requesting login name, makes sure node objects are
 * registered, and calls BackupInitiator.doBackup.
 */
package com.calvodex.rmp.dashboard;

import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.es.node.ESNodeDetails;
import com.calvodex.rmp.es.node.NodeCollectionManager;
import com.calvodex.rmp.licensing.FunctionalityModel;
import com.calvodex.rmp.licensing.SubscriptionModel;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class BackupNowServ extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		startBackup(request, response);
	}
	
	public static void startBackup(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			LogWriter.backup.info("from startBackup");
			JSONObject resp = new JSONObject();
			// Without the subscription the body is only {"status":-1}, and the request parameters
			// are never read.
			if(!SubscriptionModel.checkSubscription(FunctionalityModel.InstantBackup)){
				resp.put("status", -1);
			}else{
				JSONObject reqParams = new JSONObject(request.getParameter("req"));
				Long domainId = reqParams.getLong("domainId");
				
				// A domain with status 0 gets status 0 and its domainId, with no operationId, and
				// no backup is attempted.
				if(DomainSettings.getDomainStatus(domainId) == 0){
					resp.put("status", 0);
					resp.put("domainId", domainId);
					response.getWriter().print(resp);
					return;
				}
				LogWriter.backup.info("Backup now requested for "+domainId);
				long operationId = -1;
				HttpSession session = request.getSession();
				String loginName = null;
				LogWriter.backup.info("from session");
				// The login name comes from a different session attribute depending on integration
				// mode. In integrated mode a missing "username" attribute falls back to the
				// request's user principal.
				if(GeneralUtil.isRMPIntegratedToADMP()){
					loginName = (String) session.getAttribute("username");
					if(loginName==null)loginName = request.getUserPrincipal().getName();
				}else{
					loginName = (String) session.getAttribute("LOGIN_NAME");
				}
				LogWriter.backup.info("from backupnowser");
				// Node objects are registered here, before doBackup is called, whenever the
				// collection manager reports that none are registered.
				if(!NodeCollectionManager.getCollectionManager().areNodesRegistered()) {
					ESNodeDetails.registerAllNodeObjects();
				}
				// The outcome is reported through operationId. A returned OperationInfo gives its
				// id. A null result with no backupStatus entry for the domain gives -2. A null
				// result with an existing entry keeps -1 and adds that entry's initiator.
				OperationInfo operationInfo = BackupInitiator.doBackup(domainId, loginName, false);
				if( operationInfo != null){
					operationId = operationInfo.operationId;
				} else if(BackupInitiator.backupStatus.get(domainId) == null){
					operationId = -2;
				} else{
					resp.put("initiator",BackupInitiator.backupStatus.get(domainId).initiator);
				}
				LogWriter.backup.info("from resp.put");
				resp.put("domainId", domainId);
				resp.put("tempId", reqParams.get("tempId"));
				resp.put("operationId", operationId);
				
			}
		
			response.getWriter().print(resp);
		}
		catch (Exception e) {
			LogWriter.backup.severe(LogWriter.getStackTrace(e)); 
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
}
