/*
 * Records one backup run as a row in RMPBackupInfoDashboard, holding the domain id, the backup id
 * and a JSON text with the operation label, status, start time, initiator and time taken. It runs
 * a plain JDBC statement on a RelationalAPI connection and releases both in the finally block.
 */
package com.calvodex.rmp.db.dbhelper;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.rmp.db.dbutil.DBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupInfoDashboardTable {

    public static void update(long domainId, String executedBy, long backupId, Date backupDate, long counts, long timeTaken) {
        Connection conn=null;
        Statement stmt=null;
        try {
            Boolean isSuccess=true;
            String operation = "Backup";

            if (isSuccess) {
                // The label carries the count, e.g. counts 1 gives Backup(1) Object and counts 5
                // gives Backup(5) Objects; 0 also takes the singular.
                if (counts <= 1) {
                    operation += "(" + counts + ") Object";
                } else {
                    operation += "(" + counts + ") Objects";
                }
            }            
            
            conn=RelationalAPI.getInstance().getConnection();
            stmt=conn.createStatement();
            JSONObject jobj = new JSONObject();
            jobj.put("operations", operation);

            if (isSuccess) {
                jobj.put("status", "success");//No I18N
            } else {
                jobj.put("status", "failed");//No I18N
            }

            jobj.put("started", backupDate);
            jobj.put("initiator", executedBy);
            jobj.put("timetaken", timeTaken);
            // single quotes in the JSON text are doubled so the SQL literal stays intact
            String nosql="insert into RMPBackupInfoDashboard values('" + domainId + "','" + backupId + "','" + jobj.toString().replace("'", "''") + "')";
            // SQL and JSON errors are only printed, so the caller gets no sign that the row was
            // not written.
            stmt.executeUpdate(nosql);
            
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finally
        {
            // This runs whether or not the insert succeeded, releasing the statement and
            // connection.
            DBUtil.closeStmtAndConnection(stmt, conn);
        }
    }
}
