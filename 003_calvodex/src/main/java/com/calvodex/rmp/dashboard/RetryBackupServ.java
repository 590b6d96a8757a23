/*
 * Retries a domain backup for one object type by clearing that type's stored sync result, then
 * starting a backup through BackupNowServ with the same request and response.
 */
package com.calvodex.rmp.dashboard;

import com.calvodex.rmp.ad.adsync.ADSyncObjectsConfig;
import com.calvodex.rmp.common.LogWriter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RetryBackupServ extends HttpServlet {

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            // req is parsed without URL decoding and must hold domainId and objectType; a missing
            // key throws into the catch.
            JSONObject reqParams = new JSONObject(request.getParameter("req"));
            Long domainId = reqParams.getLong("domainId");
            Integer objectType = reqParams.getInt("objectType");
            ADSyncObjectsConfig.deleteSyncResult(domainId, objectType);
            BackupNowServ.startBackup(request, response);
        } catch (Exception e) {
            LogWriter.backup.severe("RetryBackupServ : "+LogWriter.getStackTrace(e));
            // A 500 is sent only if nothing is committed yet, since startBackup may already have
            // written a response.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }

        }
    }
}
