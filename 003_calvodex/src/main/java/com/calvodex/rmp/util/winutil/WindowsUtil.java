/*
 * Reads a domain controller's time zone bias over WMI, falls back to another domain of the same
 * forest, reads the first WMI result for a caller's query, and seeds the BMR agent rows.
 * getDCTimeZoneOffset calls queryDCTimeZoneOffset, which tries the domain's controllers in list
 * order. When an ADSADException carries a particular error code and the details hold FOREST_NAME,
 * findDomainInSameForest looks up domains in the database and runs queryDCTimeZoneOffset again for
 * each. The three time zone methods return the bias as a string and return "0" whenever no value
 * is obtained.
 */
package com.calvodex.rmp.util.winutil;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class WindowsUtil {

    /**
     * Get the DC TimeZone Offset
     * @param domainDetails
     * @return the time zone bias, or "0" if it could not be found
     */
    public static String getDCTimeZoneOffset(Properties domainDetails) {
        // Only an ADSADException can lead to the forest fallback. Any other failure is printed and
        // ends in "0", including the NullPointerException from dcList.size() when
        // DOMAIN_CONTROLLER_LIST is absent.
        try {
            return queryDCTimeZoneOffset(domainDetails);
        } catch (ADSADException ex) {
            LogWriter.backup.severe("Error Code: " + ex.getExceptionCode() + " Error Messagee: " + ex.getExceptionMsg() + " Key: " + ex.getExceptionKey());
            // The fallback needs both this exact error code and a FOREST_NAME key; otherwise
            // control falls through to return "0".
            if(ex.getExceptionCode().equals("80010002")) {
                if(domainDetails.containsKey("FOREST_NAME")) {
                    return findDomainInSameForest(domainDetails);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    /**
     * Query the DC and get time zone bias time
     * @return the time zone bias, or "0" if no DC returned it
     */
    public static String queryDCTimeZoneOffset(Properties domainDetails) throws ADSADException {
        ArrayList<String> dcList = (ArrayList) domainDetails.get("DOMAIN_CONTROLLER_LIST");
        String domainName = (String) domainDetails.get("DOMAIN_NAME");
        String userName = (String) domainDetails.get("USER_NAME");
        String password = (String) domainDetails.get("PASSWORD");
        String[] prop = new String[]{"Bias"};

        // The first controller whose result has a Bias wins. For [dc1, dc2]: dc1 throws
        // ADSADException at i = 0, which is only printed; dc2 returns a row without Bias, so the
        // loop ends and "0" is returned. Had dc2 thrown, i = 1 equals size - 1 and the exception
        // is rethrown. An empty list returns "0" at once.
        for (int i = 0; i < dcList.size(); i++) {
            try {
                ArrayList list = ADSNativeHandler.getWindowsDirectory(dcList.get(i), domainName, userName, password, prop, "Select * from Win32_TimeZone", null, 0, 0);
                if (list != null && list.size() > 0) {
                    // Only the first result row is read, and toString turns whatever object holds
                    // Bias into the returned string.
                    Properties properties = (Properties) list.get(0);
                    if (!properties.containsKey("Bias")) {
                        continue;
                    }
                    return properties.get("Bias").toString();
                }
            } catch (ADSADException e) {
                e.printStackTrace();
                // Rethrowing only for the last controller lets the caller see that controller's
                // error code, which getDCTimeZoneOffset checks.
                if(i == dcList.size() - 1) throw e;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "0";
    }
    
    /**
     * Find the domain in same forest
     * @param domainDetails
     * @return the time zone bias of another domain in the forest, or "0"
     */
    public static String findDomainInSameForest(Properties domainDetails) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
            query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "*"));
            // Joins ADSDomainConfiguration to ADSForestConfiguration on FOREST_ID and filters on
            // the caller's DOMAIN_ID and FOREST_NAME, so both keys are read from domainDetails.
            query.addJoin(new Join("ADSDomainConfiguration", "ADSForestConfiguration", new String[]{"FOREST_ID"}, new String[]{"FOREST_ID"}, 1));
            Criteria criteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"), domainDetails.getProperty("DOMAIN_ID"), 1);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSForestConfiguration", "FOREST_NAME"), domainDetails.getProperty("FOREST_NAME"), 0));
            query.setCriteria(criteria);
            
            DataObject dobj = CommonUtil.getPersistence().get(query);
            if(!dobj.isEmpty()) {
                Iterator domains = dobj.getRows("ADSDomainConfiguration");
                while(domains.hasNext()) {
                    Row row = (Row) domains.next();
                    // domainDetails is replaced by the found domain's details, so the query uses
                    // that domain's controllers and credentials. The first domain whose query does
                    // not throw decides the result, even when that result is "0"; a throwing
                    // domain is printed and the next row is tried.
                    domainDetails = RMPDomainHandler.getDomainDetailsByName((String)row.get("DOMAIN_NAME"));
                    try {
                        return WindowsUtil.queryDCTimeZoneOffset(domainDetails);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return "0";
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return "0"; 
    }

    /**
     * Runs the caller's query and property list against one named controller, logging in with
     * USER_DOMAIN_NAME rather than DOMAIN_NAME, and returns the first result row. It returns null
     * when there is no result or on any other exception; ADSADException is printed and rethrown.
     */
    public static Properties getOSArchitecture(Properties domainDetails, String dcName, String[] param, String query) throws ADSADException {
        Properties properties = null;
        try {
                    String domainName = (String) domainDetails.get("USER_DOMAIN_NAME");
                    String userName = (String) domainDetails.get("USER_NAME");
                    String password = (String) domainDetails.get("PASSWORD");
                    ArrayList list = ADSNativeHandler.getWindowsDirectory(dcName, domainName, userName, password, param, query, null, 0, 0);
                    if (list != null && list.size() > 0) {
                        properties = (Properties) list.get(0);
                    } else {
                        return null;
                    }
                    return properties;
        } catch (ADSADException e) {
                e.printStackTrace();
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
            }
        return null;
    }
    /**
     * Seeds BMR64 and BMR32 rows, each with its own GUID, .msi location and version and both wait
     * times set to 120 * 1000 = 120000. Both rows go in one add call, and any exception, including
     * one from the existence check, is only printed.
     */
    public static void agentDetails(){
        
        try {
        DataObject dataobj = CommonUtil.getPersistence().constructDataObject();
        SelectQuery agentQuery = new SelectQueryImpl(Table.getTable("ADSAgentConfiguration"));
        agentQuery.addSelectColumn(Column.getColumn("ADSAgentConfiguration", "*"));
        agentQuery.setCriteria(new Criteria(Column.getColumn("ADSAgentConfiguration", "AGENT_NAME"), "BMR64", 0)
                .or(new Criteria(Column.getColumn("ADSAgentConfiguration", "AGENT_NAME"), "BMR32", 0)));
        // Seed rows are added only when the table holds no BMR agent rows yet.
        if (CommonUtil.getPersistence().get(agentQuery).isEmpty())
                {
                Row agentrow = new Row("ADSAgentConfiguration");
                agentrow.set("AGENT_GUID", "{CFDE979F-E065-4B88-A77B-C24627FE09D2}");
                agentrow.set("AGENT_NAME", "BMR64");
                agentrow.set("AGENT_DISPLAY_NAME", "RMP");
                agentrow.set("AGENT_LOCATION", "BMR64.msi");
                agentrow.set("AGENT_VERSION", 4);
                agentrow.set("REMCOM_WAIT_TIME", 120 * 1000);
                agentrow.set("RESTART_WAIT_TIME", 120 * 1000);
                dataobj.addRow(agentrow);

                Row agentrow1 = new Row("ADSAgentConfiguration");
                agentrow1.set("AGENT_GUID", "{262D8F15-C2E3-4B7E-AA5E-F17FF549CAF9}");
                agentrow1.set("AGENT_NAME", "BMR32");
                agentrow1.set("AGENT_DISPLAY_NAME", "RMP");
                agentrow1.set("AGENT_LOCATION", "BMR32.msi");
                agentrow1.set("AGENT_VERSION", 7);
                agentrow1.set("REMCOM_WAIT_TIME", 120 * 1000);
                agentrow1.set("RESTART_WAIT_TIME", 120 * 1000);
                dataobj.addRow(agentrow1);

                CommonUtil.getPersistence().add(dataobj);
                }
         }
        catch(Exception ex)
        {
        ex.printStackTrace();
        } 
    }

    
}
