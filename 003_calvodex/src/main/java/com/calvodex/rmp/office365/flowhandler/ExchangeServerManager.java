/*
 * Keeps an in-memory, per-account list of Exchange Web Services URLs in order of preference and
 * answers lookups against it. registerExchangeServers fills the map from the
 * RMPExchangeConfiguration and RMPExchangeServers tables and must run before the count,
 * first-server and membership lookups can see an account. Callers take the head URL from
 * getExchangeServer, and deprioritizeExchangeServer can push a failing URL to the back so the next
 * lookup returns another one. getExchangeServers instead reads the server table directly.
 */
package com.calvodex.rmp.office365.flowhandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeServerManager {

    /**
     * Keyed by O365_ACCOUNT_ID, and the list order is the order servers are handed out, head
     * first. The map object is the lock for all access, including when an account's list is
     * swapped for a new one.
     */
    private static Map<Long, List<String>> accountsAndES = new HashMap<>();

    public static void registerExchangeServers() {
        try {
            synchronized (accountsAndES) {
                SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPExchangeConfiguration"));
                o365AccountQuery.addSelectColumn(Column.getColumn("RMPExchangeConfiguration", "*"));
                DataObject dObj = CommonUtil.getPersistence().get(o365AccountQuery);
                if (!dObj.isEmpty()) {
                    Iterator i = dObj.getRows("RMPExchangeConfiguration");
                    while (i.hasNext()) {
                        Row row = (Row) i.next();
                        // Each configuration row gets a fresh list that replaces any earlier one
                        // for the account, but accounts missing from the table keep what an
                        // earlier call stored, because the map is not cleared here. The list goes
                        // into the map before it is filled, so an exception midway leaves a partly
                        // filled list in place.
                        long accountID = (long) row.get("O365_ACCOUNT_ID");
                        List<String> exchangeServers = new ArrayList<>();
                        accountsAndES.put(accountID, exchangeServers);
                        if((int) row.get("SERVER_TYPE") == 2){
                            SelectQuery serverSelQuery = new SelectQueryImpl(Table.getTable("RMPExchangeServers"));
                            serverSelQuery.addSelectColumn(Column.getColumn("RMPExchangeServers", "*"));
                           
                            Criteria accountIdCriteria = new Criteria(Column.getColumn("RMPExchangeServers", "ORGANIZATION_ID"), (long) row.get("ORGANIZATION_ID"), QueryConstants.EQUAL);
                            Criteria isSelectedCriteria = new Criteria(Column.getColumn("RMPExchangeServers", "IS_SELECTED"), true, QueryConstants.EQUAL);
                            
                            serverSelQuery.setCriteria(accountIdCriteria.and(isSelectedCriteria));
                            
                            DataObject serverDobj = CommonUtil.getPersistence().get(serverSelQuery);
                            if (!serverDobj.isEmpty()) {
                                Iterator<?> serverIterator = serverDobj.getRows("RMPExchangeServers");
                                while (serverIterator.hasNext()) {
                                    Row serverRow = (Row) serverIterator.next();
                                    if (serverRow.get("EWS_URL") != null) {
                                        exchangeServers.add(serverRow.get("EWS_URL").toString());
                                    }
                                }
                            }
                        }else{
                            String ewsUrl = "https://"+row.get("SERVER_NAME").toString()+"/EWS/Exchange.asmx";
                            exchangeServers.add(ewsUrl);
                        }
                       
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.office365.info("Exception in registerExchangeServers : " + LogWriter.getStackTrace(e));
        }
    }

    public static int getNumberOfExchangeServers(long accountID) {
        int i;
        synchronized(accountsAndES) {
            // An ID of -1 yields 0 without a lookup. Any other ID must already be registered,
            // because a missing entry makes get return null and size() throw.
            i = accountID == -1 ? 0 : accountsAndES.get(accountID).size();
        }
        return i;
    }

    public static Properties getExchangeServer(long accountID) {
        Properties serverProps;
        synchronized (accountsAndES) {
            serverProps = new Properties();
            List<String> exchangeServers = accountsAndES.get(accountID);
            // Returns empty Properties when the account is unknown or has no URLs. Otherwise
            // EWS_URL holds only the head of the list.
            if (exchangeServers == null || exchangeServers.isEmpty()) {
                    
            } else {
                Iterator iterator = exchangeServers.iterator();
               
                if (iterator.hasNext()) {
                    String ewsUrl = (String) iterator.next();
                    serverProps.put("EWS_URL",ewsUrl);
                }
            }
        }
        return serverProps;
    }
    // Moves the given URL to the end of the account's list so other servers are tried first
    public static void deprioritizeExchangeServer(long accountID, String ewsURLToBeDeprioritized) {
        synchronized (accountsAndES) {
            List<String> exchangeServers = accountsAndES.get(accountID);
            if(exchangeServers != null && exchangeServers.contains(ewsURLToBeDeprioritized)) {
                // Builds a new list instead of reordering in place, so with [a, b, c] and a the
                // account ends up with [b, c, a]. remove drops only the first match, so [a, b, a]
                // becomes [b, a, a], and a URL not in the list changes nothing.
                List<String> prioritizedExchangeServers = new ArrayList<String>();
                exchangeServers.remove(ewsURLToBeDeprioritized);
                prioritizedExchangeServers.addAll(exchangeServers);
                prioritizedExchangeServers.add(ewsURLToBeDeprioritized);
                accountsAndES.put(accountID, prioritizedExchangeServers);
            }
        }
    }
    public static boolean checkIfServerIsSelected(long accountID, String ewsURLToBeDeprioritized) {
        boolean isSelected;
        synchronized (accountsAndES) {
            List<String> exchangeServers = accountsAndES.get(accountID);
            // Checks only the cached list from the last registration, not the database, so a
            // server deselected since then still counts as selected.
            isSelected = exchangeServers != null && exchangeServers.contains(ewsURLToBeDeprioritized);
        }
        return isSelected;
    }

    public static JSONArray getExchangeServers(long accountID) {
        JSONArray serverArr = new JSONArray();
        try {
            // Bypasses the cache and returns every server whose ORGANIZATION_ID equals accountID,
            // selected or not. IS_SELECTED is reported as CHECKED and SERVER_GUID as SERVER_ID.
            SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPExchangeServers"));
            o365AccountQuery.addSelectColumn(Column.getColumn("RMPExchangeServers", "*"));
            Criteria accountIdCriteria = new Criteria(Column.getColumn("RMPExchangeServers", "ORGANIZATION_ID"), accountID, QueryConstants.EQUAL);
            o365AccountQuery.setCriteria(accountIdCriteria);
            DataObject dObj = CommonUtil.getPersistence().get(o365AccountQuery);
            if (!dObj.isEmpty()) {
                Iterator i = dObj.getRows("RMPExchangeServers");
                while (i.hasNext()) {
                    JSONObject serverObj = new JSONObject();
                    Row row = (Row) i.next();
                    serverObj.put("SERVER_NAME", row.get("SERVER_NAME").toString());
                    serverObj.put("SERVER_ID", row.get("SERVER_GUID").toString());
                    serverObj.put("CHECKED", (boolean) row.get("IS_SELECTED"));
                    // In org.json, putting a null value removes the key, so a row without a
                    // connection URI or EWS URL gives an object without that key.
                    serverObj.put("CONNECTION_URI", row.get("CONNECTION_URI"));
                    serverObj.put("EWS_URL", row.get("EWS_URL"));
                    serverArr.put(serverObj);
                }
            }
        } catch (Exception ex) {
            // On failure the array keeps the rows converted before the exception.
            LogWriter.office365.info(LogWriter.getStackTrace(ex));
        }
        return serverArr;
    }
}
