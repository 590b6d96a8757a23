/*
 * Prepares a newly configured account and fills its data in the background. The constructor looks
 * up the stored account id by ACCOUNT_NAME, adds the signed-in user's id to the caller's JSON,
 * updates the account's domains and starts itself as a thread. run then calls initDB, which
 * executes thirteen fixed reports in order for that user and account and, unless the account is
 * being refreshed, updates the dashboard.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PostConfiguration extends Thread {
    private static Logger logger = Logger.getLogger("PostConfiguration");
    JSONObject account = null;

    public PostConfiguration(JSONObject accountDetails) throws Exception {
        Long userId = AuthUtil.getUserCredential().getUserId();
        // This can be null if no account with this name is stored; the caller's O365_ACCOUNT_ID
        // then stays.
        Long accntId = getAccountId(accountDetails);
        accountDetails.put("USER_ID", userId);
        if (accntId != null) {
            accountDetails.put("O365_ACCOUNT_ID", accntId);
        }
        // Must be set before start() below, or run could read a null account.
        this.account=accountDetails;
        Office365Handler.updateDomains(accountDetails);
        this.start();
    }
    
    public static void initDB(JSONObject accountDetails){
        String[] reportNames = {"O365_MAILBOXES","LICENSE_DETAILS","MOBILE_DEVICES",
            "ALL_USERS","ALL_GROUPS","DYNAMIC_DISTRIBUTION_GROUPS",
            "EXCHANGE_USERS","EX_RECIPIENTS","DISTRIBUTION_GROUP",
            "O365_GROUPS","MAILBOX_RETENTION_POLICY_DETAILS","USERS_WITH_MANAGER","GROUP_MEMBERS"};
        
        try {
            Long userId = accountDetails.getLong("USER_ID");
            // getLong throws when O365_ACCOUNT_ID is absent, as when getAccountId found no row and
            // the caller sent none; no report runs then.
            Long accntId = accountDetails.getLong("O365_ACCOUNT_ID");
            // Reports run one after another on this thread, and an exception from any of them is
            // caught outside the loop, so the remaining reports are skipped.
            for(int i=0;i<reportNames.length;i++)
            {
                JSONObject props = new JSONObject();
                Long reportId = ReportHandler.getReportId(reportNames[i]);
                
                props.put("REPORT_ID", reportId);
                props.put("USER_ID", userId);
                props.put("O365_ACCOUNT_ID", accntId);
                props.put("IS_GRAPH", false);
                
                ReportHandler.executeReport(props);
            }
            // The dashboard is skipped only when IS_REFRESH_ACCOUNT is present and true.
            if(!accountDetails.has("IS_REFRESH_ACCOUNT") || (accountDetails.has("IS_REFRESH_ACCOUNT") && !accountDetails.getBoolean("IS_REFRESH_ACCOUNT")))
           {                 
            DashboardHandler.updateDashboard(userId,accntId);
            }
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
    }
    
    /**
     * Returns the O365_ACCOUNT_ID of the first row with this ACCOUNT_NAME, or null when none
     * matches, ACCOUNT_NAME is missing or the read fails.
     */
    public static Long getAccountId(JSONObject accountDetails) {
        Long accountId = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("O365AccountConfiguration", "ACCOUNT_NAME"),accountDetails.get("ACCOUNT_NAME"),QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("O365AccountConfiguration", crit);
            if(!dataObject.isEmpty()){
                Row row=dataObject.getFirstRow("O365AccountConfiguration");
                accountId = (Long)row.get("O365_ACCOUNT_ID");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(),e);
        }
        return accountId;
    }

    @Override
    public void run() {
        initDB(this.account);
    }
}
