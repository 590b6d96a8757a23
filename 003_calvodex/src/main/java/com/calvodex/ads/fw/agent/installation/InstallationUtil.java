/*
 * Reads agent configuration and records per-workstation agent operation outcomes in database
 * tables through a persistence service. The persistence handle is looked up once and cached in a
 * static field, and each data method gets it through getPersistence before querying.
 * getAgentDetails flattens one configuration row into Properties, and addAgentExecutionStatus
 * inserts or updates an audit row for a workstation. getAgentGUIDOfAgentInstalled joins the audit
 * and configuration tables on AGENT_ID to find the agent GUID. Failures are printed and turned
 * into empty, null or -1 results rather than thrown.
 */
package com.calvodex.ads.fw.agent.installation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class InstallationUtil{

  private InstallationUtil(){}
  /**
   * Cached lookup result; stays null until a lookup succeeds.
   */
  private static Persistence persistence = null;

  /**
   * Returns the cached handle when present, otherwise looks up the "Persistence" bean. A failed
   * lookup returns null without caching it, so the next call tries again.
   */
  public static Persistence getPersistence(){
        if(persistence != null){
            return persistence;
        }
        try{
         persistence=(Persistence) BeanUtil.lookup("Persistence");
       return persistence;
       }catch(Exception me)
           {
           me.printStackTrace();
           return null;
           }
    }
 public static Properties getAgentDetails(String agentName)
   {
   Properties resultantProp=null;
   try
       {
       // Created inside the try, so callers get an empty Properties, not null, when the agent name
       // matches no row or the query fails.
       resultantProp = new Properties();
       Persistence pers=getPersistence();
       DataObject resultantDO=pers.get("ADSAgentConfiguration",new Criteria(new Column("ADSAgentConfiguration","AGENT_NAME"),agentName,QueryConstants.EQUAL));
       Iterator iter=resultantDO.getRows("ADSAgentConfiguration");
       // Only the first matching row is read; any further rows with the same AGENT_NAME are
       // ignored.
       if(iter.hasNext())
           {
           Row r = (Row)iter.next();
           // AGENT_ID is read as a Long and narrowed to int, so a stored 5L becomes the string
           // "5".
           Integer agentID = ((Long)r.get("AGENT_ID")).intValue();
           String agentGUID = (String)r.get("AGENT_GUID");
           String agentDisplayName=(String)r.get("AGENT_DISPLAY_NAME");
           String fileLocation = (String)r.get("AGENT_LOCATION");
           String version = (String)r.get("AGENT_VERSION");
           Integer remcomWaitTime = (Integer)r.get("REMCOM_WAIT_TIME");
           Integer restartWaitTime = (Integer)r.get("RESTART_WAIT_TIME");
           // Properties.setProperty rejects a null value with NullPointerException; the catch
           // absorbs it, so the caller gets only the keys set before the null column.
           resultantProp.setProperty("AGENT_ID",String.valueOf(agentID));
           resultantProp.setProperty("AGENT_GUID",agentGUID);
           resultantProp.setProperty("AGENT_NAME",agentName);
           resultantProp.setProperty("AGENT_DISPLAY_NAME",agentDisplayName);
           resultantProp.setProperty("INSTALLATION_FILE_LOCATION",fileLocation);
           resultantProp.setProperty("AGENT_VERSION",version);
           // String.valueOf on a null Integer yields the text "null", so missing wait times come
           // back as "null" rather than being absent.
           resultantProp.setProperty("REMCOM_WAIT_TIME",String.valueOf(remcomWaitTime));
           resultantProp.setProperty("RESTART_WAIT_TIME",String.valueOf(restartWaitTime));
           }
       }
   catch(Exception e)
       {
       e.printStackTrace();
       }
   return resultantProp;
   }

   /**
    * Keeps one audit row per combination of workstation GUID, agent ID and success flag, so a
    * failed and a successful attempt for the same agent are stored as separate rows. Returns 0
    * once the insert or update is issued and -1 if any step throws.
    */
   public static int addAgentExecutionStatus(Properties workstationProp , String agentID ,String operation ,boolean isSuccessOperation , String statusMessage)
      {
      try
          {
          String workstationGUID = workstationProp.getProperty("OBJECT_GUID");
          Persistence pers=getPersistence();
          Criteria crit1 = new Criteria(Column.getColumn("ADSAgentWorkstationAudit","OBJECT_GUID"),workstationGUID,QueryConstants.EQUAL);
          Criteria crit2 = new Criteria(Column.getColumn("ADSAgentWorkstationAudit","AGENT_ID"),agentID,QueryConstants.EQUAL);
          Criteria crit3 = new Criteria(Column.getColumn("ADSAgentWorkstationAudit","IS_SUCCESS"),isSuccessOperation,QueryConstants.EQUAL);
          Criteria crit4 = crit1.and(crit2).and(crit3);
          DataObject resultDO = pers.get("ADSAgentWorkstationAudit",crit4);
          // A null row here selects the insert branch; otherwise the first matching row is updated
          // in place.
          Row resultRow = resultDO.getRow("ADSAgentWorkstationAudit");
          if(resultRow == null)
              {
              // New row: copies the workstation identity fields from the supplied properties along
              // with the operation outcome and the current time.
              DataObject workstationsDO = new WritableDataObject();
              Row row=new Row("ADSAgentWorkstationAudit");
              row.set("OBJECT_GUID",workstationGUID);
              row.set("MACHINE_NAME",workstationProp.getProperty("WORKSTATION_NAME"));
              row.set("MACHINE_IP",workstationProp.getProperty("WORKSTATION_IP"));
              row.set("MACHINE_OS",workstationProp.getProperty("WORKSTATION_OS"));
              row.set("DNS_NAME",workstationProp.getProperty("DNS_NAME"));
              row.set("DOMAIN_NAME",workstationProp.getProperty("DOMAIN_NAME"));
              row.set("DISTINGUISHED_NAME",workstationProp.getProperty("DISTINGUISHED_NAME"));
              row.set("AGENT_ID",agentID);
              row.set("OPERATION",operation);
              row.set("IS_SUCCESS",isSuccessOperation);
              row.set("COMPLETED_TIME",new Timestamp(System.currentTimeMillis()));
              row.set("STATUS_MESSAGE",statusMessage);
              workstationsDO.addRow(row);
              pers.add(workstationsDO);
              }
          else
              {
              // Existing row: only operation, completion time and message change; the identity
              // fields keep their first stored values.
              resultRow.set("OPERATION",operation);
              resultRow.set("COMPLETED_TIME",new Timestamp(System.currentTimeMillis()));
              resultRow.set("STATUS_MESSAGE",statusMessage);
              resultDO.updateRow(resultRow);
              pers.update(resultDO);
              }
          }
      catch(Exception e)
        {
        e.printStackTrace();
        return -1;
         }
      return 0;
      }
 /**
  * Returns the GUID of the configured agent linked to any audit row for this workstation and agent
  * ID, whatever its success flag, or null when nothing matches or the query fails.
  */
 public static String getAgentGUIDOfAgentInstalled(String objectGUID,String agentID){
        if(objectGUID==null){
            return null;
        }
        String resultantValue=null;
        Connection connection=null;
        try{

        SelectQuery sq=new SelectQueryImpl(new Table("ADSAgentWorkstationAudit"));
        ArrayList selectColumnList=new ArrayList();
        Column column=new Column("ADSAgentConfiguration","AGENT_GUID");
        selectColumnList.add(column);
        sq.addSelectColumns(selectColumnList);
        Join join=new Join("ADSAgentWorkstationAudit","ADSAgentConfiguration",new String[]{"AGENT_ID"},new String[]{"AGENT_ID"},Join.INNER_JOIN);
        sq.addJoin(join);
        Criteria crit1 = new Criteria(Column.getColumn("ADSAgentWorkstationAudit","OBJECT_GUID"),objectGUID,QueryConstants.EQUAL);
        Criteria crit2 = new Criteria(Column.getColumn("ADSAgentWorkstationAudit","AGENT_ID"),agentID,QueryConstants.EQUAL);
        Criteria crit3 =crit1.and(crit2);
        sq.setCriteria(crit3);
        RelationalAPI relAPI = RelationalAPI.getInstance();
        connection = relAPI.getConnection();
        DataSet resultDS = relAPI.executeQuery((Query)sq, connection);
        if (resultDS.next()) {
        // Reads the first selected column of the first row only; a null GUID value becomes the
        // string "null".
        resultantValue = String.valueOf(resultDS.getValue(1));
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            // Closing in finally releases the connection even when the query throws.
            try{
            if( connection != null ){ connection.close(); }
            }catch( SQLException sqlEx ){ sqlEx.printStackTrace(); }
        }
        return resultantValue;
    }
    /**
     * Case-insensitive match against "mac"; a null os throws NullPointerException.
     */
    public static boolean isMac(String os){
        if(os.equalsIgnoreCase("mac")){
            return true;
        }
        return false;
    }
}
