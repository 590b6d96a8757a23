/*
 * Manages per-account Office 365 audit scheduling. enableAuditConfiguration creates a schedule and
 * an O365AuditConfiguration row for an account, updateAuditConfiguration and updateAlertThreshold
 * edit them, and disableAudit and updateProfileStatus switch schedules and profiles off.
 * executeSchedule takes a schedule id, reads the matching audit row back, and queues each enabled
 * profile of that account for collection unless the account is already collecting.
 * getAuditConfigurations joins accounts with their audit, schedule and period rows into the JSON
 * shown to the user, filtered by the caller's delegated tabs and menus. The mail trace profile id
 * is looked up once and cached in a static field.
 */
package com.calvodex.o365.server.audit;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.profiles.listener.AbstractListener;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.scheduler.ScheduleConstants;
import com.calvodex.o365.server.scheduler.ScheduleHandler;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuditHandler 
{
    /**
     * Cache for the PROFILE_ID of the profile named MAIL_TRACE; getMailTraceProfileId fills it on
     * first use and it is kept for the life of the class.
     */
    private static Long mailTraceProfileId = null;
    
    private static Logger logger=Logger.getLogger("O365Logger");
	/**
	 * Loads the account and audit configuration linked to the schedule; if no audit row matches,
	 * it returns without doing anything. Otherwise it either queues the account's profiles or,
	 * when the account is already collecting audit data, logs the session and throws, so a second
	 * run does not overlap the first.
	 */
	public static void executeSchedule( Long scheduleId ) throws Exception 
	{
		ArrayList<String> tables = new ArrayList<String>(2);
		tables.add("O365AccountConfiguration");
		tables.add("O365AuditConfiguration");
		
		// One fetch covers both tables under the schedule criterion, and the tenant name is taken
		// from the account row in the same DataObject.
		DataObject auditConfiguration = CommonUtil.getPersistence().get(tables,new Criteria(Column.getColumn("O365AuditConfiguration", "SCHEDULE_ID"),scheduleId, QueryConstants.EQUAL));
		Row r = auditConfiguration.getRow("O365AuditConfiguration");
		if(r != null)
		{
			Long accountId = (Long)r.get("O365_ACCOUNT_ID");
			Row accountRow = auditConfiguration.getRow("O365AccountConfiguration");
			String tenantName = (String)accountRow.get("O365_ACCOUNT");
			if(!AbstractListener.isAuditDataCollectingForAccount(accountId))
			{			
			    // Selects this account's enabled profiles whose PROFILE_TYPE is above 0 and is not
			    // the mail content type; grouping and the ascending sort on PROFILE_ID give each
			    // id once, in increasing order, so profiles are queued in a stable order.
			    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
		        Criteria c = new Criteria(Column.getColumn("O365ReportProfiles","ENABLED"), true, QueryConstants.EQUAL);
		        c = c.and( new Criteria(Column.getColumn("O365ReportProfiles","PROFILE_TYPE"), 0L, QueryConstants.GREATER_THAN ) );
		        c = c.and( new Criteria(Column.getColumn("O365ReportProfiles","PROFILE_TYPE"), ProfileConstants.MAIL_CONTENT_PROFILE, QueryConstants.NOT_EQUAL));
		        c = c.and( new Criteria(Column.getColumn("O365ReportProfiles","O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		        List<Column> columns = new ArrayList<Column>();
		        columns.add( Column.getColumn("O365ReportProfiles", "PROFILE_ID"));
		        GroupByClause gr = new GroupByClause(columns);
		        sq.addSelectColumns(columns);
		        sq.setGroupByClause(gr);
		        sq.setCriteria(c);
		        SortColumn sortCol = new SortColumn(Column.getColumn("O365ReportProfiles","PROFILE_ID"), true );
		        sq.addSortColumn(sortCol);
		        
		        // The credential is fetched once, for the default admin user, and the same object
		        // goes into every queued profile's properties.
		        O365CredentialProvider.O365Credential cred = Office365Handler.getCredential(accountId, RoleHandler.getDefaultAdminUserId());
                RelationalAPI repApi = RelationalAPI.getInstance();
                Connection connection = null;
                DataSet ds = null;
                try 
                {
                    connection = repApi.getConnection();
                    // The connection and data set opened here are closed in finally, whether the
                    // loop finishes or throws.
                    ds = repApi.executeQuery(sq, connection);
                    boolean result = true;
                    while (ds.next()) 
                    {
                        // A fresh property object is built per profile: account id, the shared
                        // credential, profile id, tenant name and CLASS_NAME ExchangeListener.
                        JSONObject auditProps = new JSONObject();
                        auditProps.put("O365_ACCOUNT_ID", accountId);
                        auditProps.put("O365_CREDENTIAL", cred);
                        Long profieId = (Long) ds.getValue("PROFILE_ID");
                        // Only the mail trace profile gets EXECUTE_SUMMARY_REPORTS; the comparison
                        // calls getMailTraceProfileId, which queries the database only on its
                        // first call.
                        if (getMailTraceProfileId().equals(profieId)) {
                            auditProps.put("EXECUTE_SUMMARY_REPORTS", true);
                        }
                        auditProps.put("PROFILE_ID", profieId);
                        auditProps.put("CLASS_NAME", "ExchangeListener");
                        auditProps.put("O365_TENANT_NAME", tenantName);
                        ProfileHandler.addProfileToQueue(auditProps);
                        // Every profile is added to the account queue; once one add fails, result
                        // stays false while later profiles are still added and queued to
                        // ProfileHandler.
                        result = AbstractListener.addAccountProfileQueue(accountId, (Long) ds.getValue("PROFILE_ID"))
                                && result;
                    }
                    // Session info is logged with false when at least one account-queue add
                    // returned false.
                    if (!result) 
                    {
                        O365CredentialProvider.logSessionInfo(false);
                    }
                }
                catch ( Exception e) 
                {
                    // Failures while querying or queuing are logged and swallowed, so the caller
                    // does not see them; profiles queued before the failure stay queued.
                    logger.log(Level.INFO,e.getMessage(),e);
                }
                finally
                {
                    DBUtil.safeClose(null, ds, null, null, connection);
                }
		    }
			else
			{
				O365CredentialProvider.logSessionInfo(false);
				throw new Exception("ACCOUNT ALREADY RUNNING IN THE BACKEND");
			}
		}
	}
	
	/**
	 * Applies edited schedule settings: status first through SchedulerUtil, then the period.
	 * TIME_OF_DAY and MIN_OF_HOUR arrive as strings and are merged into one minute count stored
	 * with UNIT_OF_TIME Minutes; for example "2" and "30" give 2*60+30 = 150, which
	 * getAuditConfigurations splits back into 150/60 = 2 and 150%60 = 30.
	 */
	public static void updateAuditConfiguration( JSONObject auditProps ) throws Exception
	{
		SchedulerUtil.changeStatus(auditProps.getLong("SCHEDULE_ID"), auditProps.getString("ADMIN_STATUS"));
		
		Long timeOfDay = Long.valueOf(auditProps.getString("TIME_OF_DAY"));
		Long minOfHour = Long.valueOf(auditProps.getString("MIN_OF_HOUR"));
		
		String unitOfTime = "Hours" ;
		
		if(minOfHour != null)
		{
			timeOfDay = (timeOfDay*60) + minOfHour;
			unitOfTime = "Minutes";
		}
				
		Criteria c = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), Long.valueOf(auditProps.getLong("SCHEDULE_ID")), QueryConstants.EQUAL);
		// Reads the Periodic row of this schedule and overwrites its period and unit in place
		// before saving.
		DataObject periodicDO = CommonUtil.getPersistence().get("Periodic", c);
		Row r = periodicDO.getRow("Periodic");
		r.set("TIME_PERIOD",timeOfDay);
		r.set("UNIT_OF_TIME", unitOfTime );
		periodicDO.updateRow(r);
		CommonUtil.getPersistence().update(periodicDO);
		
		// ADMIN_STATUS is passed to changeStatus as a string above and read as an int here; a
		// value of 0 also disables the account's AUDIT-module schedulers through ScheduleHandler.
		if( auditProps.getInt("ADMIN_STATUS") == 0 )
		{
			ScheduleHandler.disableSchedulers( ScheduleConstants.Module.AUDIT, auditProps.getLong("O365_ACCOUNT_ID") );
		}
	}
	
	/**
	 * Creates audit configuration for each account that has none yet, passing TIME_OF_DAY 1 and
	 * MIN_OF_HOUR 0; accounts that already have an O365AuditConfiguration row are left untouched.
	 * In the integrated product without an AUDIT entry in the license's module map it returns at
	 * once. Errors are logged, not thrown, and because the catch sits outside the loop a failure
	 * on one account stops the remaining accounts.
	 */
	public static void enableAuditByDefault(boolean isAdd)
	{
		try
		{
		    if(ProductHandler.isIntegratedProduct && !LicenseManager.getInstance().moduleVsService.containsKey("AUDIT") )
		    {
		    	return;
		    }
			// Both tables are read whole once, and the per-account check below searches the
			// in-memory audit DataObject instead of querying per account.
			DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", (Criteria)null);
			DataObject auditConfig = CommonUtil.getPersistence().get("O365AuditConfiguration", (Criteria)null);
			
			if( dObj.isEmpty() == false )
			{
				Iterator<Row> it = dObj.getRows("O365AccountConfiguration");
				while( it.hasNext() )
				{
					Row r= it.next();
					Long accountId = (Long)r.get("O365_ACCOUNT_ID");
					
					if( auditConfig.getRow("O365AuditConfiguration", new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)) == null )
					{
						 JSONObject account = new JSONObject();
						 account.put("TIME_OF_DAY", 1L);
					     account.put("MIN_OF_HOUR", 0L);
					     account.put("O365_ACCOUNT_ID", r.get("O365_ACCOUNT_ID"));
						 account.put("ACCOUNT_NAME", r.get("ACCOUNT_NAME"));
						 // IS_ADD decides whether enableAuditConfiguration starts enabling the
						 // unified audit log in the background.
						 account.put("IS_ADD", isAdd);
						 enableAuditConfiguration(account);
						
						// When isAdd is false the new schedule is switched to status "0"; this
						// relies on enableAuditConfiguration having written the new SCHEDULE_ID
						// back into the same JSON object.
						if(!isAdd)
						SchedulerUtil.changeStatus(account.getLong("SCHEDULE_ID"), "0");
					}
				}
			}		
		}
		catch (Exception e)
		{
		    logger.log(Level.INFO,e.getMessage(),e);
		}
	}
	/**
	 * Builds the schedule tables and an O365AuditConfiguration row in one DataObject and persists
	 * them with a single add, then creates default profiles for the account and writes the new
	 * SCHEDULE_ID back into auditProps for the caller. auditProps must carry O365_ACCOUNT_ID and
	 * ACCOUNT_NAME.
	 */
	public static void enableAuditConfiguration(JSONObject auditProps) throws Exception
	{				
		DataObject dObj = CommonUtil.getPersistence().constructDataObject();
        auditProps.put("TASK_NAME","Office365AuditTask");
        // The schedule name joins the id and account name with no separator, e.g. account 7 named
        // tenantA gives "Audit -7tenantA".
        auditProps.put("SCHEDULE_NAME","Audit -"+auditProps.getLong("O365_ACCOUNT_ID")+auditProps.getString("ACCOUNT_NAME"));
        auditProps.put("DESCRIPTION","Desc Audit -"+auditProps.getLong("O365_ACCOUNT_ID")+auditProps.getString("ACCOUNT_NAME"));
        // Because put returns the object it was called on, REPEAT_FREQUENCY Hourly and
        // REPEAT_VALUE 1 land on auditProps itself, while FREQUENCY holds a nested object with
        // only SERVER_VALUE CUSTOM.
        auditProps.put("FREQUENCY",new JSONObject().put("SERVER_VALUE","CUSTOM")).put("REPEAT_FREQUENCY","Hourly").put("REPEAT_VALUE",1L);
        SchedulerUtil.populateScheduleTables( auditProps, dObj );
        
        Row schedulerRow = new Row("O365AuditConfiguration");
        // The Schedule row added by populateScheduleTables supplies the SCHEDULE_ID that links the
        // audit row to its schedule, so this must follow that call. ALERT_THRESHOLD 365 and
        // DELETE_OLD_ALERTS false are the same defaults getAuditConfigurations reports for
        // accounts without audit rows.
        Object scheduleId = dObj.getFirstValue("Schedule","SCHEDULE_ID");
        schedulerRow.set("SCHEDULE_ID",scheduleId);
        schedulerRow.set("O365_ACCOUNT_ID",Long.valueOf(auditProps.getLong("O365_ACCOUNT_ID")));
        schedulerRow.set("ALERT_THRESHOLD", 365);
        schedulerRow.set("DELETE_OLD_ALERTS", false);
        dObj.addRow(schedulerRow);
        CommonUtil.getPersistence().add(dObj);
        // Default profiles are owned by the logged-in user when a credential exists, else by the
        // default admin user.
        Long userId = AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId() : null;
        userId = userId != null ?  userId : RoleHandler.getDefaultAdminUserId();
        ProfileHandler.populateDefaultProfiles(userId, Long.valueOf(auditProps.getLong("O365_ACCOUNT_ID")));
        auditProps.put("SCHEDULE_ID", schedulerRow.get("SCHEDULE_ID"));
        // IS_ADD defaults to true when absent. Enabling the unified audit log runs on a new thread
        // so this method returns without waiting; the catch covers only creating and starting the
        // thread, so an exception thrown inside run is not caught here.
        if(auditProps.optBoolean("IS_ADD",true)){
            final Long accntId=auditProps.getLong("O365_ACCOUNT_ID");
            try
            {
                new Thread(new Runnable() {                    
                    @Override
                    public void run() {
                        Office365Handler.enableUnifiedAuditLog(accntId);                        
                    }
                }).start();
              
            }
            catch(Exception e)
            {
                logger.log(Level.INFO,e.getMessage(),e);
                
            }
        }
	}
	/**
	 * Overload with no menu filter and the default resource bundle.
	 */
	public static JSONObject getAuditConfigurations( Long profileType) throws Exception 
	{
	    return getAuditConfigurations( profileType, null, HDTAuthHandler.getDefaultADSResourceBundle());
	}
	
	/**
	 * Overload with a menu filter and the default resource bundle.
	 */
	public static JSONObject getAuditConfigurations( Long profileType,String menuName) throws Exception 
    {
        return getAuditConfigurations( profileType, menuName, HDTAuthHandler.getDefaultADSResourceBundle());
    }

	/**
	 * Returns a JSON object keyed by account id string, each value holding that account's audit
	 * status, last run, schedule state, time split and alert settings, plus SELECTED_ACCOUNT,
	 * ACCOUNTS, ADMIN_ACCOUNTS and license fields. Only accounts with LICENSE_STATUS true are
	 * read. For callers other than the default admin the query is narrowed to the accounts their
	 * delegation grants, and the lists are filtered again per row.
	 */
	public static JSONObject getAuditConfigurations( Long profileType,String menuName,ADSResourceBundle rb ) throws Exception 
	{
	    HDTAuthObject authObject=HDTAuthHandler.getAuthObject();        
		JSONObject configurations = new JSONObject();
		// Left joins keep accounts that have no audit configuration, schedule or period row; those
		// get default values further down.
		Join accountJoin = new Join("O365AccountConfiguration","O365AuditConfiguration",new String[]{"O365_ACCOUNT_ID"},new String[]{"O365_ACCOUNT_ID"}, Join.LEFT_JOIN);
		Join periodicJoin = new Join("O365AuditConfiguration","Periodic",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.LEFT_JOIN);
		Join schAuditJoin = new Join ("O365AuditConfiguration","Scheduled_Task",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.LEFT_JOIN);
		SelectQuery query = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
		query.addJoin(accountJoin);
		query.addJoin(schAuditJoin);
		query.addJoin(periodicJoin);		
		Criteria managedTenant= new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"),true,QueryConstants.EQUAL);
		if(!authObject.isDefaultAdmin )
        {
		    HashSet accIds=new HashSet();
	        // For the content profile type, allowed accounts are those under the SECURITY tab plus
	        // any account whose menus include SECURITY_PROFILES.
	        if(ProfileConstants.CONTENT_PROFILE.equals(profileType))
	        {
                if(authObject.accountVsTabs.containsKey("SECURITY")){
                    accIds.addAll(authObject.accountVsTabs.get("SECURITY"));
                }                
                Set<Long> menus=authObject.accountVsMenus.keySet();
               
                Iterator<Long> accs= menus.iterator();
                while(accs.hasNext()){
                    Long acId=accs.next();
                    if(authObject.accountVsMenus.get(acId).contains("SECURITY_PROFILES")){
                        accIds.add(acId);
                    }
                }                
                // A -1 entry is treated as all accounts, so the IN restriction is skipped when it
                // is present.
                if(!accIds.contains(-1L))
                {
                    managedTenant=managedTenant.and(new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"),accIds.toArray(), QueryConstants.IN));
                }
	        }
	        else 
	        {
	            // Otherwise, with a menu name the allowed accounts come from both the
	            // menu-to-account map and the tab map for that name; without one, from the AUDIT
	            // tab.
	            if(menuName != null )
	            {
	                HashMap<String,HashSet<Long>>  menuVsAccounts =authObject.getMenuVsAccounts();
                    if(menuVsAccounts.containsKey(menuName)){
                        accIds.addAll(menuVsAccounts.get(menuName));
                    }
                    if(authObject.accountVsTabs.containsKey(menuName)){
                        accIds.addAll(authObject.accountVsTabs.get(menuName));
                    } 
	            }
	            else if(authObject.accountVsTabs.containsKey("AUDIT"))
    	        {
	                accIds.addAll(authObject.accountVsTabs.get("AUDIT"));
    	        }
                if(!accIds.contains(-1L))
                {
                    // This branch restricts on the audit configuration's account id rather than
                    // the account table's, so an account whose left-joined audit row is missing
                    // has null there and does not match the IN list.
                    managedTenant=managedTenant.and(new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"),accIds.toArray(), QueryConstants.IN));
                }
		    
	        }
        }
		
		query.setCriteria(managedTenant);
		query.addSelectColumn(Column.getColumn("O365AccountConfiguration","*"));
		query.addSelectColumn(Column.getColumn("O365AuditConfiguration","*"));
		query.addSelectColumn(Column.getColumn("Scheduled_Task","*"));
		query.addSelectColumn(Column.getColumn("Periodic","*"));
		
		DataObject auditConfiguration = CommonUtil.getPersistence().get(query);
		Row r = null;
    	// Stored audit times are parsed with pattern yyyy-MM-dd kk:mm:ss (kk is hour 1 to 24) and
    	// shown in the format from the logged-in user's time zone settings; this line needs a user
    	// credential to be present.
    	SimpleDateFormat dateFormat = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
    	
        JSONArray accounts = new JSONArray();
        JSONArray adminAccounts = new JSONArray();
        Long accId = null; 
		if(auditConfiguration.size("O365AccountConfiguration") > 0 )
		{
			Iterator it = auditConfiguration.getRows("O365AccountConfiguration");
			while( it.hasNext() )
			{
				JSONObject configuration = new JSONObject();
				JSONObject account = new JSONObject();
				
				r = (Row)it.next();
				
				Long accountId = (Long)r.get("O365_ACCOUNT_ID");
				// The stored account name is used as a resource bundle key before being shown.
				account.put("CLIENT_VALUE", rb.getString((String)r.get("O365_ACCOUNT")));
				account.put("SERVER_VALUE", r.get("O365_ACCOUNT_ID"));
				account.put("IS_DEFAULT_ACCOUNT", r.get("IS_DEFAULT_ACCOUNT"));
				// ACCOUNTS repeats the query-time permission checks for each row, with -1 in a set
				// granting every account; ADMIN_ACCOUNTS gets accounts whose menu set includes
				// SECURITY_PROFILES.
				if(!authObject.isDefaultAdmin )
                {
	                if(ProfileConstants.CONTENT_PROFILE.equals(profileType))
	                {
	                    if(authObject.accountVsTabs.containsKey("SECURITY")
	                            && (authObject.accountVsTabs.get("SECURITY").contains(accountId)
	                            || authObject.accountVsTabs.get("SECURITY").contains(-1L) ))
	                    {
	                        accounts.put(account);
	                    }
	                }
	                else if(menuName != null){
	                    HashMap<Long, HashSet<String>>  accountVsMenus =authObject.accountVsMenus;
	                    HashMap<String,HashSet<Long>>  menuVsAccounts =authObject.getMenuVsAccounts();
	                    if(menuVsAccounts.containsKey(menuName) 
	                            && (menuVsAccounts.get(menuName).contains(accountId)
	                            || menuVsAccounts.get(menuName).contains(-1L) ))
	                    {
	                        accounts.put(account);
	                    }
                        // Under a menu an account is added once even if both the menu map and
                        // the tab map allow it.
                        else if(authObject.accountVsTabs.containsKey(menuName)
                                && (authObject.accountVsTabs.get(menuName).contains(accountId)
                                      || authObject.accountVsTabs.get(menuName).contains(-1L) ))
                        {
                              accounts.put(account);
                          }                    
                    }
	                else if(authObject.accountVsTabs.containsKey("AUDIT")
	                        && (authObject.accountVsTabs.get("AUDIT").contains(accountId)
	                        || authObject.accountVsTabs.get("AUDIT").contains(-1L) ))
	                {
	                    accounts.put(account);
	                }
	                // The -1 menu entry is consulted only when the account has no entry of its
	                // own, so an account listed without SECURITY_PROFILES stays out of
	                // ADMIN_ACCOUNTS even if -1 has it.
	                if(authObject.accountVsMenus.containsKey(accountId)){
                        if(authObject.accountVsMenus.get(accountId).contains("SECURITY_PROFILES")){
                            adminAccounts.put(account);
                        } 
	                }
	                else if(authObject.accountVsMenus.containsKey(-1L))
	                {
	                    if(authObject.accountVsMenus.get(-1L).contains("SECURITY_PROFILES"))
	                    {
                            adminAccounts.put(account);
                        }
	                }
                }
                else
                {					
                	accounts.put(account);
                	adminAccounts.put(account);
				}
				// The default account becomes SELECTED_ACCOUNT; accId keeps the last account seen,
				// used as a fallback after the loop.
				if((Boolean)r.get("IS_DEFAULT_ACCOUNT"))
				{					
					configurations.put("SELECTED_ACCOUNT",accountId);
				}
				accId = accountId;
				
				configuration.put("O365_ACCOUNT_ID",accountId);
				Criteria c = new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"),accountId,QueryConstants.EQUAL);
				// r is reused for each joined table in turn; from here on it no longer refers to
				// the account row.
				r = auditConfiguration.getRow("O365AuditConfiguration", c);
				if( r != null )
				{
					Long scheduleId = (Long)r.get("SCHEDULE_ID");
					// A SUCCESS status, in any letter case, shows the bundle's success text; other
					// stored statuses are used as bundle keys, and null shows "-".
					configuration.put("LAST_AUDIT_STATUS",(r.get("LAST_AUDIT_STATUS") != null )?(r.get("LAST_AUDIT_STATUS").toString().equalsIgnoreCase("SUCCESS")?rb.getString("o365.common.text.success"):rb.getString(r.get("LAST_AUDIT_STATUS").toString())):"-");
					if(r.get("LAST_AUDIT_TIME") != null)
					{
						Date date = sdf.parse(r.get("LAST_AUDIT_TIME").toString());
						configuration.put("LAST_AUDIT_TIME", dateFormat.format(date));
					}
					else
					{
						configuration.put("LAST_AUDIT_TIME",rb.getString("o365.admin.report_profile.never_run"));
					}
					// A null threshold or delete flag falls back to 365 or false, matching what
					// enableAuditConfiguration stores.
					configuration.put("ALERT_THRESHOLD", r.get("ALERT_THRESHOLD")!=null?r.get("ALERT_THRESHOLD"):365);
					configuration.put("DELETE_OLD_ALERTS", r.get("DELETE_OLD_ALERTS")!=null?r.get("DELETE_OLD_ALERTS"):false);
					configuration.put("SCHEDULE_ID",scheduleId);
					c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
					r = auditConfiguration.getRow("Scheduled_Task",c);
					// Only a Scheduled_Task ADMIN_STATUS of 3 is reported as enabled (ADMIN_STATUS
					// 1, AUDIT_DISABLED false); a missing row or any other value reports disabled.
					if( r != null && ( (Integer)r.get("ADMIN_STATUS") == 3))
					{
						configuration.put("ADMIN_STATUS",1);	
						configuration.put("AUDIT_DISABLED",false);
					}
					else
					{
						configuration.put("ADMIN_STATUS",0);
						configuration.put("AUDIT_DISABLED",true);
					}
					c = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
					r = auditConfiguration.getRow("Periodic",c);
					if( r != null )
					{
						// TIME_PERIOD is the minute count written by updateAuditConfiguration; 150
						// splits into TIME_OF_DAY 2 and MIN_OF_HOUR 30. Without a Periodic row
						// neither key is set.
						Long timePeriod = (Long)r.get("TIME_PERIOD");						
						configuration.put("TIME_OF_DAY",(Long)(timePeriod / 60));
						configuration.put("MIN_OF_HOUR",(Long)(timePeriod % 60));
					}					
				}
				else
				{
					// Accounts with no audit row get placeholder values: never fetched, 5 and 5
					// for the time fields, disabled, and the usual alert defaults.
					configuration.put("LAST_AUDIT_STATUS",rb.getString("o365.common.text.never_fetched"));
					configuration.put("LAST_AUDIT_TIME",rb.getString("o365.common.text.never_fetched"));
					configuration.put("TIME_OF_DAY",5);
					configuration.put("MIN_OF_HOUR",5);
					configuration.put("ADMIN_STATUS",0);
					configuration.put("AUDIT_DISABLED",true);
					configuration.put("ALERT_THRESHOLD",365);
					configuration.put("DELETE_OLD_ALERTS",false);
				}
				
				// AUDIT_RUNNING uses the same collecting check that makes executeSchedule refuse a
				// run.
				configuration.put("AUDIT_RUNNING", AbstractListener.isAuditDataCollectingForAccount(accountId));
				configurations.put(accountId.toString(), configuration);
			}
		}
		// If no account is flagged default, the last one iterated is selected; with no accounts
		// the key stays absent.
		if(!configurations.has("SELECTED_ACCOUNT") && accId !=null)
		{
			configurations.put("SELECTED_ACCOUNT",accId);
		}
		configurations.put("ACCOUNTS",  accounts);
		configurations.put("ADMIN_ACCOUNTS",  adminAccounts);
		// When the license reports an error for AUDIT at the PROFESSIONAL level, the message is
		// localized with the license name as its argument and the result is marked DISABLED with
		// promotion text and link.
		JSONObject errorObject= LicenseManager.getInstance().getErrorObject("AUDIT", "PROFESSIONAL");
		if(errorObject.optString("ERROR_MESSAGE",null)!=null){
		    String string=errorObject.getString("ERROR_MESSAGE");
		    configurations.put("lSTATUS",rb.handleGetObject(string, new String[]{LicenseManager.getInstance().licenseName}));
			configurations.put("PROMOTION_URL",  errorObject.getString("PROMOTION_URL"));
			configurations.put("PROMOTION_TEXT",  errorObject.getString("PROMOTION_TEXT"));
			configurations.put("DISABLED",  true);
		}
		return configurations;
	}
	
	public static void getAuditEnabledMailboxes(JSONObject auditProps) throws Exception
	{
		Table tb  = Table.getTable("O365ObjectReportResult"); 
		SelectQueryImpl sq = new SelectQueryImpl( tb );
		sq.addSelectColumn(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"));
		sq.addSelectColumn(Column.getColumn("O365Users", "DISPLAY_NAME"));
		
		// The report generation id comes from the ALL_USERS report for the given account, looked
		// up as the default admin user.
		Long reportId = ReportHandler.getReportId("ALL_USERS");
		Long reportGenId = ReportsActionHandler.getReportGenId(reportId, RoleHandler.getDefaultAdminUserId(), auditProps.getLong("O365_ACCOUNT_ID"), false, null, true);
		Criteria c = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"),reportGenId, QueryConstants.EQUAL);
		Join j1 = new Join( tb,Table.getTable("O365Users"), new String[]{"OBJECT_ID"},new String[]{"OBJECT_ID"},Join.INNER_JOIN);
		
	}
	/**
	 * Updates the alert threshold settings of the given account.
	 */
	
	public static void updateAlertThreshold( JSONObject alertThresConfig ) throws Exception
	{
		// optLong gives 0 when O365_ACCOUNT_ID is absent. Only an existing audit row is updated;
		// none is created. A missing input key writes null, which getAuditConfigurations later
		// shows as 365 or false.
		Criteria c = new Criteria( Column.getColumn("O365AuditConfiguration","O365_ACCOUNT_ID"),alertThresConfig.optLong("O365_ACCOUNT_ID"),QueryConstants.EQUAL);
		DataObject dobj = CommonUtil.getPersistence().get("O365AuditConfiguration", c);
		if( dobj.isEmpty() == false )
		{
			Row r = dobj.getFirstRow("O365AuditConfiguration");
			r.set("ALERT_THRESHOLD",alertThresConfig.opt("ALERT_THRESHOLD"));
			// The input key DELETED_ENABLED feeds the DELETE_OLD_ALERTS column.
			r.set("DELETE_OLD_ALERTS", alertThresConfig.opt("DELETED_ENABLED"));
			dobj.updateRow(r);
			CommonUtil.getPersistence().update(dobj);		
		}
	}
	
	/**
	 * With no criteria, the update sets the disable status on every Scheduled_Task row that has an
	 * O365AuditConfiguration row, that is, each account's audit schedule, and then the
	 * AUDIT-module schedulers are disabled.
	 */
	public static void disableAudit() throws Exception
	{

	     UpdateQuery updateQuery = new UpdateQueryImpl("Scheduled_Task");
		 updateQuery.addJoin(new Join("Scheduled_Task","O365AuditConfiguration", new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN));
		 updateQuery.setUpdateColumn("ADMIN_STATUS",SchedulerUtil.ADMIN_STATUS_DISABLE);
		 CommonUtil.getPersistence().update(updateQuery);
		 ScheduleHandler.disableSchedulers(ScheduleConstants.Module.AUDIT);
	}
	 
	/**
	 * Disables every report profile whose O365_SERVICE is not in the given set, after adding
	 * ALL_ALERT so profiles of that service are kept; the caller's set is changed in place. The
	 * same set is then handed to ScheduleHandler for the AUDIT module.
	 */
	public static void updateProfileStatus( HashSet service ) throws Exception 
	{
	    service.add("ALL_ALERT");
		 UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportProfiles");
		 updateQuery.addJoin( new Join("O365ReportProfiles","O365ProfileDetails",new String[]{"PROFILE_ID"},new String[]{"PROFILE_ID"},Join.INNER_JOIN));
		 updateQuery.setCriteria(new Criteria( Column.getColumn("O365ProfileDetails","O365_SERVICE"), service.toArray(),QueryConstants.NOT_IN ));
		 updateQuery.setUpdateColumn("ENABLED",false);
		 CommonUtil.getPersistence().update(updateQuery);
		 ScheduleHandler.disableSchedulers(ScheduleConstants.Module.AUDIT,service);
	}

	/**
	 * Switches the product-wide IS_PROFILE_CUSTOMIZATION_ENABLED parameter (false when unset), which
	 * lets audit profiles be customized, and returns its new value.
	 */
	public static synchronized boolean toggleIsProfileCustomizationEnabled() throws Exception
	{
		// synchronized makes the read, flip and write one step for callers of this method, so two
		// parallel toggles end where they started instead of both writing the same value.
		boolean enabled = !Boolean.parseBoolean(ProductHandler.getParam("IS_PROFILE_CUSTOMIZATION_ENABLED", null, null, "false"));
		ProductHandler.setParam("IS_PROFILE_CUSTOMIZATION_ENABLED", null, null, String.valueOf(enabled));
		logger.log(Level.INFO, "Profile customization enabled: {0}", enabled);
		return enabled;
	}

	/**
	 * Looks up the PROFILE_ID of the O365ProfileDetails row whose PROFILE_NAME is MAIL_TRACE
	 * through the lite persistence and caches it; later calls return the cached id without
	 * querying.
	 */
	private static Long getMailTraceProfileId() throws Exception {
        if (mailTraceProfileId == null) {
            
            DataObject profileDataObject = CommonUtil.getPersistenceLite().get("O365ProfileDetails",
                    new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_NAME"), "MAIL_TRACE", 0));
            mailTraceProfileId = (Long) profileDataObject.getFirstRow("O365ProfileDetails").get("PROFILE_ID");
        
        }
        return mailTraceProfileId;
    }
}
