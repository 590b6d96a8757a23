/*
 * Backs a SQL run-query console and a diagnostics page. It loads which enabled SQL tasks each user
 * may run, answers per-request checks from that cached map, validates and executes a submitted
 * query into JSON, and rewrites queries for row counting and paging on postgres or mssql.
 * Construction order matters: fetchEnabledSqlTasks must fill enabledSqlTasks before
 * fetchRunQueryData reads it, and both static maps are shared by every caller. Further static
 * helpers report machine and build details, write heap and thread dumps under the server logs
 * folder, record the dump's file name in the session and stream a log file back.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSProductAuthenticator;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps its permission caches in static fields, so every new instance reloads them for all
 * callers, not just for itself.
 */
public class RunQueryHandler {
	
	
	/**
	 * Created lazily by getInstance; volatile so the double-checked lock publishes a fully
	 * constructed object to other threads.
	 */
	@SuppressWarnings({ "unused", "rawtypes" })
	private static volatile RunQueryHandler instance = null;
	/**
	 * Proxy for the HotSpot diagnostic bean. It is built on the first heap dump and reused
	 * afterwards, held as Object and called through reflection.
	 */
	private static volatile Object hotspotMBean = null;
	
	private static Logger logger=Logger.getLogger("ADSLogger");
	
	
	/**
	 * Keyed by user id; each value maps a task id to its SQL task name, and only tasks present in
	 * enabledSqlTasks at load time are kept.
	 */
	private static HashMap<Long,HashMap<Long,String>> runQueryData;        //Stores Tasks Allowed to Users from RunQueryTable
    public static String superAdminParam = "PRODUCT_AUTHENTICATION_CLASS"; //Product param naming the authenticator class used to check superAdmin
    
    public static final String RUNQUERY_TABLE = "ADSUsersVsRunQueryOperations";
    public static final String SQL_TASK_TABLE = "ADSRunQueryConf";
    /**
     * Maps task id to SQL task name for rows marked enabled. It must be filled before
     * fetchRunQueryData runs, because that method filters against it.
     */
    public static HashMap<Long, String> enabledSqlTasks;

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists,
     * and the second check inside the lock stops two threads that both passed the first check from
     * each constructing one.
     */
    public static RunQueryHandler getInstance() 
    {
        if (instance == null) 
        {
            synchronized (RunQueryHandler.class) 
            {
                if (instance == null) 
                {
                    instance = new RunQueryHandler();
                }
            }
        }
        return instance;
    }

    /**
     * The constructor is public, so any direct construction reloads both static maps as well, not
     * only the one made through getInstance.
     */
    public RunQueryHandler() 
    {
        // Must run first: fetchRunQueryData looks up each task id here, and a null map would make
        // its loop throw inside its try, leaving it with no rows.
        enabledSqlTasks = fetchEnabledSqlTasks();
    	runQueryData = fetchRunQueryData();            //Polls Allowed Task details from RunQueryTable
    }
    
    

    /**
     * Returns an empty map rather than null when no row is enabled or the read fails, since the
     * map is created before the query runs; a failure part-way keeps the rows already added.
     */
    public static HashMap<Long, String> fetchEnabledSqlTasks() 
    {
        HashMap<Long, String> sqlTasks = null;
        try 
        {
            sqlTasks = new HashMap<Long, String>();
            // comparator 0 is equality
        	Criteria c = new Criteria(Column.getColumn("ADSRunQueryConf", "IS_ENABLED"), true, 0);
            DataObject dobj = CommonUtil.getPersistence().get("ADSRunQueryConf", c);
            if (!dobj.isEmpty()) 
            {
                Iterator it = dobj.getRows("ADSRunQueryConf");
                while (it.hasNext()) 
                {
                    Row r = (Row) it.next();
                    // UNIQUE_ID is parsed from its string form, so any numeric column type works;
                    // a null or non-numeric value makes parseLong throw, which ends the loop.
                    Long uniqueId = Long.parseLong(String.valueOf(r.get("UNIQUE_ID")));
                    String sqlTask = String.valueOf(r.get("SQL_TASK"));
                    sqlTasks.put(uniqueId, sqlTask);
                }
            }
        } 
        catch (Exception e) 
        {
            logger.log(Level.INFO, "error in fetchEnabled Task : " + e.getMessage());
        }
        return sqlTasks;
    }

    /**
     * Replaces the shared cache for every caller; isRunQueryEnabled and getRunQueryTask read
     * whatever map is set here.
     */
    public static void setRunQueryData(HashMap<Long,HashMap<Long,String>> allowedTasks){
    	runQueryData = allowedTasks;
    }
    
    public static HashMap<Long,HashMap<Long,String>> getRunQueryData(){
    	return runQueryData;
    }

    /**
     * Reads every row of the user-vs-task table (null criteria) and groups the rows by user. A
     * user becomes a key only when at least one of their tasks is enabled, which is what
     * isRunQueryEnabled relies on. Duplicate user/task rows collapse onto the same entry.
     */
    public HashMap<Long,HashMap<Long,String>> fetchRunQueryData() 
    { 	
    	HashMap<Long,HashMap<Long,String>> runQueryTableData = null;
        try
        {
        	runQueryTableData = new HashMap<Long,HashMap<Long,String>>();
        	
        	DataObject dobj = CommonUtil.getPersistence().get(RUNQUERY_TABLE, (Criteria)null);
           
            if(!dobj.isEmpty())
            {
              	Iterator it = dobj.getRows(RUNQUERY_TABLE);
                while (it.hasNext()) 
                {
                    Row r = (Row) it.next();
                    Long userId = Long.parseLong(String.valueOf(r.get("USER_ID")));
                    Long taskId = Long.valueOf(String.valueOf(r.get("SQL_TASK_ID")));
                    
                    // Rows that point at a disabled or unknown task are dropped here.
                    if(enabledSqlTasks.containsKey(taskId))
                    {
                    	// Example: rows (user 7, task 1), (7, 2) and (9, 2), with both tasks
                    	// enabled, give {7: {1, 2}, 9: {2}}.
                    	if(runQueryTableData.containsKey(userId))
                    		runQueryTableData.get(userId).put(taskId,enabledSqlTasks.get(taskId));
                    	else
                    	{
                    		HashMap<Long,String> allowedTaskMap = new HashMap<Long,String>();
                        	allowedTaskMap.put(taskId,enabledSqlTasks.get(taskId));
                        	runQueryTableData.put(userId, allowedTaskMap);
                    	}	 
                    }
                }
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,e.getMessage());
        }
        return runQueryTableData;
    }    
    
     
    /**
     * Turns the session login id into a user id through the user details, then checks the cached
     * map. Any failure, such as a missing session attribute, yields false. The response argument
     * is not read.
     */
    public boolean isRunQueryEnabled(HttpServletRequest request,HttpServletResponse response)
    {
    	boolean status = false;
    	try
    	{
    		Long loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
            Properties prop = CommonUtil.getUserDetails(loginId);
            Long userId = Long.parseLong(String.valueOf(prop.get("USER_ID")));

    		if(runQueryData.containsKey(userId))
    			status = true;
    	}
    	catch(Exception e){
    		logger.log(Level.INFO,"Error In isRunQueryEnabled" + e);
    	}
    	return status;
    }
   
    /**
     * Returns the cached inner map itself, so a caller that changes it changes the shared cache.
     * An unknown user or any error yields a new empty map.
     */
    public HashMap<Long,String> getRunQueryTask(HttpServletRequest request )
    {
    	HashMap<Long,String> allowedTasks = new HashMap<Long,String>();
    	
    	try
    	{
    		Long loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
            Properties prop = CommonUtil.getUserDetails(loginId);
            Long userId = Long.parseLong(String.valueOf(prop.get("USER_ID")));

    		if(runQueryData.containsKey(userId)){
    			allowedTasks = runQueryData.get(userId);
            }	
    	}
    	catch(Exception e){
    		logger.log(Level.INFO,"Error Occured In GetRunQueryTask " +e);
    	}
    	
    	return allowedTasks;
    }
    
    /**
     * Reads Windows environment variables. PROCESSOR_ARCHITEW6432 is set for 32-bit processes on
     * 64-bit Windows, so either value ending in 64 reports 64; when neither is set the result is
     * 32.
     */
    public static String getSystemArch() 
    {
        String arch = System.getenv("PROCESSOR_ARCHITECTURE");
        String serverArch = System.getenv("PROCESSOR_ARCHITEW6432");
        return arch != null && arch.endsWith("64") || serverArch != null && serverArch.endsWith("64") ? "64" : "32";
    }

    /**
     * validateQuery is expected to put SQL_TASK into result, and that task name then chooses
     * between returning rows and returning an update count. Exceptions thrown inside the try,
     * including a missing SQL_TASK, are stored as eSTATUS in the same object that is returned.
     */
    public static JSONObject executeQueryHandler(String query,HttpServletRequest request)  throws  Exception
    {
    	 JSONObject result = new JSONObject();
    	 
    	try
    	{
    		
    		result.put("QUERY", query);
            RunQuery.validateQuery(query,result,request);
            // Upper-cased with a fixed English locale so the match against the task lists does not
            // depend on locale case rules; a task in neither list adds no ROWS or ROWS_AFFECTED.
            String sqlTask = result.getString("SQL_TASK").toUpperCase(Locale.ENGLISH);
            if (Arrays.asList(RunQuery.eQTasks).contains(sqlTask)) {
                result.put("ROWS", RunQuery.executeQuery(query,request));
                // executeQuery supplies Vectors under header, tabular and headerTableName. Each
                // one is turned into a JSONArray, and every row in tabular becomes its own nested
                // array, so the object serialises as plain arrays.
                JSONObject rows = result.getJSONObject("ROWS");
                Vector header = (Vector) rows.get("header");
                Vector tabular = (Vector) rows.get("tabular");
                Vector headername=(Vector) rows.get("headerTableName");
                Vector tab = new Vector();

                for (int i = 0; i < tabular.size(); i++) {
                    Vector temp = new Vector();
                    temp = (Vector) tabular.get(i);

                    tab.addElement(new JSONArray(temp));
                }

                rows.put("header", new JSONArray(header));
                rows.put("tabular", new JSONArray(tab));
                rows.put("headerTableName", new JSONArray(headername));
                result.put("ROWS", rows);

                
                
            } else if (Arrays.asList(RunQuery.eUTasks).contains(sqlTask)) {
                result.put("ROWS_AFFECTED",  RunQuery.executeUpdate(query));
            }

        } 

        catch (Exception e) { 
        	result.put("eSTATUS",e.getMessage());
        }

        return result;
    }
    
    /**
     * Counts the rows a SELECT would return by wrapping it as a derived table under select
     * count(*). ORDER BY is cut out first because SQL Server rejects it inside a derived table
     * unless TOP or OFFSET is present. If the count fails once a statement exists, the original
     * query is run and its rows are counted one by one. rb is not used.
     */
    public static int getQueryCount(String query,ADSResourceBundle rb) throws Exception {

        Connection conn = null;
        ResultSet  rs=null;
        Statement stmt = null;
        
        int orderByIndex = -1;
        String order = "order";
        String countQuery = query; 
        int queryLength = query.length();
        int totalRows=0;
        String temp = "";
        
        String dbName = CommonUtil.getDBServerName();
        
        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
              
            
            // checkPattern gives the index just past the first sort column. Example: in 'select a
            // from t order by a desc', orderByIndex lands on the space before desc.
            if ((orderByIndex = checkPattern(query, "\\s+order\\s+by\\s+\\S+")) != -1) 
            {
                String str = "";
                String tempQuery = query;
                int k = 0;
                while (true) 
                {
                    // The keyword is found by plain text, so 'order' inside a name such as
                    // 'orders' can be found first. When the next word is not 'by', the search
                    // moves past that match and k keeps the running offset into the full query.
                    int j = tempQuery.toLowerCase(Locale.ENGLISH).indexOf(order);
                    if (j != -1) 
                    {
                        j += order.length();
                        tempQuery = tempQuery.substring(j);
                        str = tempQuery.trim().split(" ")[0];
                        if (!str.equalsIgnoreCase("by")) 
                        {
                            k += j;
                            continue;
                        }
                        // s is the word right after the sort column; ASC or DESC is skipped so it
                        // is removed together with the ORDER BY.
                        String s = query.substring(orderByIndex).trim().split(" ")[0];
                        if (s.equalsIgnoreCase("ASC") || s.equalsIgnoreCase("DESC")) 
                        	orderByIndex += s.length();
                        if (orderByIndex < queryLength) 
                        	temp = query.substring(orderByIndex + 1);
                        // j + k - order.length() is where the matched 'order' starts in the full
                        // query. Text before it is kept and the tail after the column and
                        // direction is appended, so 'select a from t order by a desc' becomes
                        // 'select a from t ' with an empty tail.
                        countQuery = query.substring(0, j + k - order.length()) + temp;
                    
                    }
                    // On mssql an OFFSET ... ROWS clause makes ORDER BY legal inside a derived
                    // table, so the untouched query is wrapped instead.
                    if (dbName.equals("mssql")) 
                    {
                        int offsetIdx = checkPattern(query, "\\s+offset\\s+\\S+\\s+rows");
                        if (offsetIdx != -1) 
                            countQuery = query;
                    }
                    break;
                }
            }
            countQuery = "select count(*) from("+countQuery+") myNewTable";
            rs = stmt.executeQuery(countQuery);
            // The count is read as a string and parsed, so it works for any numeric column type;
            // an empty result gives 0.
            totalRows = ((rs.next())?Integer.parseInt(rs.getString(1)):0);
        }
        catch (Exception exc) 
        {
           // With no statement the connection itself failed, so there is nothing to retry with and
           // the error is rethrown.
           if (stmt == null)
               throw exc;
           logger.log(Level.INFO, "Count query failed, counting rows of the query directly", exc);
           rs = stmt.executeQuery(query);
           totalRows = 0;
           while (rs.next())
               totalRows++;
        } finally {
          if (rs != null) {
            try {
              rs.close();
            }
            catch (Exception e) {
            	logger.log(Level.INFO, " ", e);
            }
          }

          if (stmt != null) {
            try {
              stmt.close();
            }
            catch (Exception e) {
            	logger.log(Level.INFO, " ", e);
            }
          }

          if (conn != null) {
            try {
              conn.close();
            }
            catch (Exception e) {
            	logger.log(Level.INFO, " ", e);
            }
          }
        }
        return totalRows;
    }

   
    /**
     * Rewrites a query to return at most range rows starting at start. It merges with any LIMIT,
     * OFFSET, FETCH or TOP already in the query, so the page never goes past the query's own
     * bound. A negative start becomes 0. If parsing fails, the error is logged and the query as
     * rewritten so far is returned.
     */
    public static String constructQuery(String query, int start, int range) {
        String limitstr  = "limit";
        String offsetstr = "offset";
        String fetch     = "fetch";
        String top       = "top";
        int queryLength = query.length();
        boolean limitflag=false;
        boolean offsetflag=false;
        String dbName = CommonUtil.getDBServerName();
        int index=-1;
       
        try {
            
            if(start < 0)
                start=0;
            
            int limit  = range;
            int offset = start;
            
            // keywords are located case-insensitively so literals keep their case
            
            if(dbName.equals("postgres")){
                if((index = query.toLowerCase(Locale.ENGLISH).indexOf(limitstr)) != -1){
                    String str= query.substring(index+limitstr.length());
                    if(checkPattern(query,"\\s+limit\\s+")!= -1){
                        str = str.trim();
                        str = str.split(" ")[0];
                        // The word after limit must be a plain integer; anything else throws, and
                        // the query is returned as rewritten up to this point.
                        int limitval = Integer.parseInt(str);            
                        // The smaller bound wins. Example: with range 50, start 20 and an existing
                        // limit 60, 60 is not below 50, and 20 < 60 gives 40, so the limit becomes
                        // 40.
                        if(limitval < limit)
                            limit = limitval;
                        else if(offset < limitval){
                            int temp = limitval - offset;
                            limit = (temp < limit) ? temp : limit;
                        }
                        // j is the end of 'limit N', so text after it, such as an offset clause,
                        // is kept behind the new limit.
                        int j = checkPattern(query, "\\s+limit\\s+"+str) ;
                        String offsetQuery = "";
                        if(j < queryLength)
                            offsetQuery = query.substring(j+1);
                        query = query.substring(0,index)+ " limit " +limit+ " "+ offsetQuery;
                        limitflag = true;
                    }
                }
            } 
            // Runs for both databases. An existing offset is added to start, so page offsets count
            // from the query's own offset; for example 'offset 10' with start 20 becomes 'offset
            // 30'.
            if((index = query.toLowerCase(Locale.ENGLISH).indexOf(offsetstr)) != -1){
                String str= query.substring(index+offsetstr.length());
                if(checkPattern(query,"\\s+offset\\s+")!= -1){
                    str = str.trim();
                    str = str.split(" ")[0];
                    int offsetval = Integer.parseInt(str);            
                    start = start + offsetval;
                    int j = checkPattern(query, "\\s+offset\\s+"+str) ;
                    String limitquery = "";
                    if(j < queryLength)
                        limitquery = query.substring(j+1);
                    query = query.substring(0,index)+ " offset " +start+ " "+ limitquery;
                    offsetflag = true;
                }
            }
            
            if(dbName.equals("mssql")) {
                
                if( checkPattern(query,"\\s+fetch\\s+next\\s+")!= -1 || checkPattern(query, "\\s+fetch\\s+first\\s+") != -1) {
                    // n is the end of the 'fetch next ' or 'fetch first ' match, so the substring
                    // taken from it begins at the row count.
                    int n = (checkPattern(query,"\\s+fetch\\s+next\\s+") != -1)  ? checkPattern(query,"\\s+fetch\\s+next\\s+") : checkPattern(query,"\\s+fetch\\s+first\\s+");
                    index = query.toLowerCase(Locale.ENGLISH).indexOf(fetch);
                    String str = "";
                    if(n < queryLength)
                        str = query.substring(n);
                    String value = str.split(" ")[0];
                    int limitval = Integer.parseInt(value); 
                    if(limitval < limit)
                        limit = limitval;
                    else if(offset < limitval){
                        int temp = limitval - offset;
                        limit = (temp < limit) ? temp : limit;
                    }
                    // j is the end of the row count; the text one character past it is kept as the
                    // tail after the new FETCH NEXT.
                    int j = n + value.length();
                    String limitquery = "";
                    if(j < queryLength  && j != -1)
                        limitquery = query.substring(j+1);
                    query = query.substring(0,index)+ "  fetch next "+limit+ " "+limitquery;
                    limitflag = true;
                }
                
                // TOP is merged into limit the same way, then removed, because the OFFSET/FETCH
                // clause added below carries the bound instead.
                if((index = query.toLowerCase(Locale.ENGLISH).indexOf(top)) != -1){
                    String str= query.substring(index+top.length());
                    if(checkPattern(query,"\\s+top\\s+")!= -1){
                        str = str.trim();
                        str = str.split(" ")[0];
                        int limitval = Integer.parseInt(str);            
                        if(limitval < limit)
                            limit = limitval;
                        else if(offset < limitval){
                            int temp = limitval - offset;
                            limit = (temp < limit) ? temp : limit;
                        }
                        int j = checkPattern(query, "\\s+top\\s+"+str);
                        // Cuts from the start of 'top' to one character past the count, removing
                        // 'top N ' from the query.
                        query = query.substring(0,index)+ query.substring(j+1);
                    }
                }
            }
            // With no offset in the query, postgres gets a trailing OFFSET. mssql needs ORDER BY
            // before OFFSET ... FETCH, so a constant ordering on SELECT @@version is added when
            // there is none.
            if(!offsetflag) {
                if(dbName.equals("postgres")){
                    query = query + " offset " + offset;
                } else {
                    if(checkPattern(query,"\\s+order\\s+by\\s+") == -1)
                       query = query + " ORDER BY (SELECT @@version)";
                    query = query + " offset "+ offset + " ROWS";
                    query = query + " FETCH NEXT "+limit+ " ROWS ONLY";
                }
                    
            }
            // postgres accepts LIMIT after OFFSET, so a limit is appended only when none was
            // merged above.
            if(!limitflag && dbName.equals("postgres"))
                query = query + " limit " + limit;
            
            // When the mssql query had its own OFFSET, FETCH NEXT is added unless one is already
            // present, so the page size still applies.
            if(offsetflag && dbName.equals("mssql")){
                if(checkPattern(query,"\\bfetch\\s+next\\b") == -1)
                    query = query + " FETCH NEXT "+limit+ " ROWS ONLY";
            }
           
        } catch(Exception e){
            logger.log(Level.INFO, "Exception at Query limit check" +e);
        }
        return query;
    }
    
    /**
     * Returns the index just after the first case-insensitive match, or -1 when there is none;
     * callers resume reading from that end index. Example: in 'a limit 5', '\\s+limit\\s+' matches
     * ' limit ' and returns 8.
     */
    public static int checkPattern(String query,String pattern){
        int end = -1;
        Pattern r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = r.matcher(query);
        if(m.find()){
            end = m.end()  ;
        }
        return end;
    }

  /**
   * Builds key/val rows, each a localised label and a value. The working directory comes first,
   * then the four system properties, the architecture and the host name. A failure part-way
   * returns the rows built so far.
   */
  public static JSONArray getMachineDetails(ADSResourceBundle rb) {
    JSONArray rows = new JSONArray();

    try {
      Properties system = System.getProperties();
      JSONObject keys = new JSONObject();
      keys.put("user.name", rb.getString("ads.common.runquery.machine_details.user.name"));
      keys.put("user.language", rb.getString("ads.common.runquery.machine_details.user.language"));
      keys.put("os.name", rb.getString("ads.common.runquery.machine_details.os.name"));
      keys.put("os.version", rb.getString("ads.common.runquery.machine_details.os.version"));
      JSONObject ud = new JSONObject();
      ud.put("key", rb.getString("ads.common.runquery.machine_details.user.dir"));
      String userDir = String.valueOf(system.get("user.dir"));

      // Cuts at the first backslash-bin, so C:\App\bin becomes C:\App; a path without it is kept
      // whole.
      int index = userDir.indexOf("\\bin") != -1 ? userDir.indexOf("\\bin") : userDir.length();
      userDir = userDir.substring(0, index);
      ud.put("val", userDir);
      rows.put(ud);
      // Rows follow the order in which getJSONKeys returns the keys; each system property is
      // looked up by the same name used as the JSON key.
      String[] key = JSONUtil.getJSONKeys(keys);

      for (int i = 0; i < key.length; ++i) {
        JSONObject row = new JSONObject();
        row.put("key", keys.getString(key[i]));
        row.put("val", system.get(key[i]));
        rows.put(row);
      }

      JSONObject pa = new JSONObject();
      pa.put("key", rb.getString("ads.common.runquery.machine_details.system_arch"));
      pa.put("val", getSystemArch());
      rows.put(pa);
      JSONObject hostName = new JSONObject();
      hostName.put("key", rb.getString("ads.common.runquery.machine_details.host_name"));
      hostName.put("val", InetAddress.getLocalHost().getHostName());
      rows.put(hostName);
    } catch (Exception e) {
      logger.log(Level.INFO, e.getMessage());
    }

    return rows;
  }

  /**
   * Adds a row only for values that are not null, so the array holds zero to five rows; a failure
   * stops adding and returns what was built.
   */
  public static JSONArray getBuildDetails(ADSResourceBundle rb) {
    JSONArray rows = new JSONArray();

    try {
      Properties productDetails = new Properties();
      productDetails = CommonUtil.getProductDetails();
      JSONObject bt;
      if (CommonUtil.getBuildNumber() != null) {
        bt = new JSONObject();
        bt.put("key", rb.getString("ads.common.runquery.machine_details.build_number"));
        bt.put("val", CommonUtil.getBuildNumber());
        rows.put(bt);
      }

      if (productDetails.getProperty("product.build_type") != null) {
        bt = new JSONObject();
        bt.put("key", rb.getString("ads.common.runquery.machine_details.build_type"));
        bt.put("val", String.valueOf(productDetails.getProperty("product.build_type")));
        rows.put(bt);
      }

      JSONObject db;
      if (CommonUtil.getDBServerName() != null) {
        db = new JSONObject();
        db.put("key", rb.getString("ads.common.runquery.machine_details.database"));
        db.put("val", CommonUtil.getDBServerName());
        rows.put(db);
      }

      JSONObject ba;
      if (CommonUtil.getBuildArchitecture() != null) {
        ba = new JSONObject();
        ba.put("key", rb.getString("ads.common.runquery.machine_details.product_processor_arch"));
        ba.put("val", CommonUtil.getBuildArchitecture());
        rows.put(ba);
      }

      JSONObject dl;
      if (productDetails.getProperty("product.default_locale") != null) {
        dl = new JSONObject();
        dl.put("key", rb.getString("ads.common.runquery.machine_details.product_default_locale"));
        dl.put("val", String.valueOf(productDetails.getProperty("product.default_locale")));
        rows.put(dl);
      }
    } catch (Exception e) {
      logger.log(Level.INFO, e.getMessage());
    }

    return rows;
  }

  /**
   * Creates the diagnostic proxy once through reflection, then calls dumpHeap with live set to
   * true, which writes only reachable objects. The file name carries the current millis, and the
   * session stores it with type binary so a later download can find it. On error the result has a
   * message and no success key.
   */
  public static JSONObject heapDumpHandler(HttpServletRequest request) throws Exception {
    JSONObject ret = new JSONObject();

    try {
      ADSResourceBundle rb = I18N.getInstance().getBundle(request);
      if (hotspotMBean == null) {
        String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";
        // Loaded by name; on a JVM without this type, the ClassNotFoundException is caught and its
        // text is returned as the message.
        Class clazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        hotspotMBean = ManagementFactory.newPlatformMXBeanProxy(server, HOTSPOT_BEAN_NAME, clazz);
      }

      String fName = "java_pid_manual_" + System.currentTimeMillis() + ".hprof";
      String fileName = System.getProperty("server.home") + File.separator + "logs" + File.separator + fName;
      boolean live = true;      
      Class clazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
      Method m = clazz.getMethod("dumpHeap", String.class, Boolean.TYPE);
      m.invoke(hotspotMBean, fileName, live);
      ret.put("success", true);
      ret.put("message", rb.getString("ads.admin.heap_dump_successfull"));
      request.getSession().setAttribute("logFile", fName);
      request.getSession().setAttribute("logType", "binary");
    } catch (Exception e) {
      e.printStackTrace();
      ret.put("message", "Error : " + e.getMessage());
    }

    return ret;
  }

  /**
   * Collects info for every thread id the bean reports, with unlimited stack depth
   * (Integer.MAX_VALUE), and writes a plain text report to the logs folder. It then stores the
   * file name with type text in the session for a later download.
   */
  public static JSONObject threadDumpHandler(HttpServletRequest request) throws Exception {
    JSONObject ret = new JSONObject();

    try {
      ADSResourceBundle rb = I18N.getInstance().getBundle(request);
      String fName = "";
      StringBuilder dump = new StringBuilder();
      Long time = System.currentTimeMillis();
      SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss  yyyy:MM:dd");
      String lastmod = format.format(new Date(time));
      dump.append("$ Log is generated at " + lastmod);
      ThreadMXBean threadmxbean = ManagementFactory.getThreadMXBean();
      ThreadInfo[] threadinfos = threadmxbean.getThreadInfo(threadmxbean.getAllThreadIds(), 2147483647);
      ThreadInfo[] threadArray = threadinfos;
      int threadCount = threadinfos.length;

      for (int threadIndex = 0; threadIndex < threadCount; ++threadIndex) {
        ThreadInfo threadinfo = threadArray[threadIndex];
        // getThreadInfo returns null for a thread that ended between listing ids and reading its
        // info, so such entries are skipped.
        if (threadinfo == null) {
          continue;
        }
        dump.append("\n\nThread Name:");
        dump.append('"');
        dump.append(threadinfo.getThreadName());
        dump.append("\" ");
        dump.append("\nThread ID:");
        dump.append('"');
        dump.append(threadinfo.getThreadId());
        dump.append("\" ");
        dump.append("\n java.lang.Thread.State: ");
        Thread.State sta = threadinfo.getThreadState();
        dump.append(sta);
        StackTraceElement[] stacktraceElements = threadinfo.getStackTrace();
        StackTraceElement[] elementArray = stacktraceElements;
        int elementCount = stacktraceElements.length;

        for (int elementIndex = 0; elementIndex < elementCount; ++elementIndex) {
          StackTraceElement stacktraceElement = elementArray[elementIndex];
          dump.append("\n       at ");
          dump.append(stacktraceElement);
        }

        String lockOwnername = threadinfo.getLockOwnerName() != null ? threadinfo.getLockOwnerName() : "-";
        String lockName = threadinfo.getLockName() != null ? threadinfo.getLockName() : "-";
        dump.append("\n Lock Owner Name:" + lockOwnername);
        dump.append("\n Lock Name:" + lockName);
        dump.append("\n\n");
      }

      fName = "Thread_Dump_" + time + ".txt";
      // false means an existing file is overwritten; the millis in the name keep separate dumps
      // apart.
      FileWriter write = new FileWriter(System.getProperty("server.home") + File.separator + "logs" + File.separator + fName, false);
      write.write(dump.toString());
      write.close();
      ret.put("success", true);
      ret.put("message", rb.getString("ads.admin.thread_dump_successfull"));
      request.getSession().setAttribute("logFile", fName);
      request.getSession().setAttribute("logType", "text");
    } catch (Exception e) {
      // Newlines are stripped so the message stays on one line; String.valueOf turns a null
      // message into the text null.
      ret.put("message", String.valueOf(e.getMessage()).replace("\n", ""));
      e.printStackTrace();
    }

    return ret;
  }

  /**
   * Resolves fName inside the logs folder and refuses any name whose canonical path leaves that
   * folder, such as one using '..'. That refusal, like a missing file, is only logged, and no body
   * is written. Type text gives text/plain; any other type is sent as a binary stream.
   */
  public static void downloadLogFile(String fName, String type,HttpServletResponse response) {
    OutputStream outStream = null;
    InputStream in = null;

    try {
      File logDir = new File(System.getProperty("server.home") + File.separator + "logs");
      File logFile = new File(logDir, fName);
      if (!logFile.getCanonicalPath().startsWith(logDir.getCanonicalPath() + File.separator)) {
        throw new FileNotFoundException(fName);
      }
      in = new BufferedInputStream(new FileInputStream(logFile));
      byte[] buffer = new byte[4096];
      if (type.equals("text")) {
        response.setContentType("text/plain");
      } else {
        response.setContentType("application/octet-stream");
      }

      response.setHeader("Content-Disposition", "attachment; filename=" + fName);
      outStream = response.getOutputStream();

      int length;
      // Copies in 4 KB chunks until read reports end of stream.
      while ((length = in.read(buffer)) > 0) {
        outStream.write(buffer, 0, length);
      }
    } catch (Exception e) {
      logger.log(Level.INFO, e.getMessage());
    } finally {
      if (outStream != null) {
        try {
          outStream.close();
        } catch (Exception e) {
          logger.log(Level.INFO, " ", e);
        }
      }

      if (in != null) {
        try {
          in.close();
        } catch (Exception e) {
          logger.log(Level.INFO, " ", e);
        }
      }
    }

  }
    
  /**
   * Uses the class named by the product parameter when one is set, otherwise the base
   * authenticator. A named class must extend it and have a no-arg constructor. Any failure, such
   * as a bad class name, counts as not super admin.
   */
  public static boolean isSuperAdmin(HttpServletRequest request)
  {
      boolean isAdmin = false;
      try
      {
          ADSProductAuthenticator authenticator;
          String className = CommonUtil.getProductParamValue(superAdminParam);
          if(className == null)
              authenticator = new ADSProductAuthenticator();
          else
              authenticator = (ADSProductAuthenticator)Class.forName(className).newInstance();
          isAdmin = authenticator.isProductSuperAdmin(request);
      }
      catch (Exception e)
      {
        logger.log(Level.INFO, "Error in Checking isSuperAdmin");
      }
      return isAdmin;
  }
  
 
}
