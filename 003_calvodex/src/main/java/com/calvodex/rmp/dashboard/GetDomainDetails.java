/*
 * Assembles one domain's connection settings as Properties from cached persistence.
 * getCachedDomains fetches domain rows joined with forest and credential rows.
 * getConfiguredValues(Long) picks one domain from that result by DOMAIN_ID and merges its domain
 * and forest columns, plus its credential columns when authentication is required. It then splits
 * the login into user and domain parts and adds the controller list from getDCList.
 * getConfiguredValues(String) parses the id, calls the Long overload, copies a chosen subset of
 * keys (some renamed) and swallows failures.
 */
package com.calvodex.rmp.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;

public class GetDomainDetails {

	
	/**
	 * Reads domain rows joined to forest rows on FOREST_ID and to credential rows on CREDENTIAL_ID
	 * through cached persistence. Rethrows the exception if the query throws.
	 */
	public static DataObject getCachedDomains() throws Exception{
		DataObject dataObj = null;
		try {
			
			SelectQuery sq = new SelectQueryImpl(Table.getTable(ADSDomainHandler.tableName));
			Column c1 = new Column(ADSDomainHandler.tableName,"*");
			Column c2 = new Column(ADSDomainHandler.credentialsTableName,"*");
			Column c3 = new Column(ADSDomainHandler.tableForestName,"*");
			ArrayList colList = new ArrayList();
			colList.add(c1);
			colList.add(c2);
			colList.add(c3);
			
			sq.addSelectColumns(colList);
			Join join1 = new Join(ADSDomainHandler.tableName, ADSDomainHandler.tableForestName, new String[]{"FOREST_ID"}, new String[]{"FOREST_ID"},1);
			sq.addJoin(join1);
			
			Join join2 = new Join(ADSDomainHandler.tableName, ADSDomainHandler.credentialsTableName, new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"},1);
			sq.addJoin(join2);
		  
		  dataObj = CommonUtil.getCachedPersistence().get(sq);		  
		  
		 } catch (Exception e) {
			 e.printStackTrace();
			 throw e;
		}
		 return dataObj;		
		}
	
	@SuppressWarnings("unused")
	public static Properties getConfiguredValues(Long domainId) throws Exception{
		int error_code = 0;
		Properties p = new Properties();
		try {
			 
			// Loads every joined domain row and then selects the wanted domain, its forest and its
			// credential in memory by their id columns.
			DataObject obj = getCachedDomains();
			Criteria crit = new Criteria(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_ID"), domainId,0);
			Row domainRow = obj.getRow(ADSDomainHandler.tableName,crit);
			Long forestId = (Long) domainRow.get("FOREST_ID");
			Long credentialId = (Long) domainRow.get("CREDENTIAL_ID");
			Row forestRow = obj.getRow(ADSDomainHandler.tableForestName,new Criteria(Column.getColumn(ADSDomainHandler.tableForestName, "FOREST_ID"), forestId,0));
			Row credentialRow = obj.getRow(ADSDomainHandler.credentialsTableName,new Criteria(Column.getColumn(ADSDomainHandler.credentialsTableName, "CREDENTIAL_ID"), credentialId,0));
			
			// Only non-null columns are copied, because Properties is a Hashtable and rejects null
			// values.
			List columnNames = domainRow.getColumns();
			String columnName;
			
			for(int i=0;i<columnNames.size();i++)
			{
				columnName = (String) columnNames.get(i);
				if(domainRow.get(columnName) != null)				{
					p.put(columnName, domainRow.get(columnName));
				}
			}
			
			// Forest columns are merged after domain columns, so a same-named column such as
			// FOREST_ID overwrites the domain value; the forest is skipped when the domain has no
			// FOREST_ID.
			if(p.get("FOREST_ID") != null)
			{
				columnNames = forestRow.getColumns();				
				for(int i=0;i<columnNames.size();i++)
				{
					columnName = (String) columnNames.get(i);
					if(forestRow.get(columnName) != null)
					{
						p.put(columnName, forestRow.get(columnName));
					}
				}
			}
			String userName,userDomain = (String) p.get("DOMAIN_NAME");
			String encryptedPassword;
			int backSlashindex,atIndex;
			if(p.getProperty("IS_AUTHENTICATION_REQUIRED").equalsIgnoreCase("true"))
			{
				
				// Credential columns go in last and overwrite any same-named domain or forest
				// value.
				columnNames = credentialRow.getColumns();
			
				for(int i=0;i<columnNames.size();i++)
				{
					columnName = (String) columnNames.get(i);
					if(credentialRow.get(columnName) != null)
					{
						p.put(columnName, credentialRow.get(columnName));
					}
				}			
				encryptedPassword = (String) p.get("PASSWORD");
				
				userName = (String) p.get("USER_NAME");
				// Keeps the full unsplit login, for example CORP\alice, before USER_NAME is
				// reduced below.
				p.put("USER_DISTINGUISHED_NAME", userName);
				backSlashindex = userName.indexOf("\\");
				atIndex  = userName.indexOf("@");
				if (backSlashindex != -1) {
					userDomain = userName.substring(0, backSlashindex);
					userName = userName.substring(backSlashindex + 1);
				} else if (atIndex != -1) {
					userDomain = userName.substring(atIndex + 1);
					userName = userName.substring(0, atIndex);
				}
				p.put("USER_NAME", userName);
			}
			else
			{
				// Without authentication the credential row is ignored, the three credential keys
				// are masked and USER_DOMAIN_NAME falls back to DOMAIN_NAME.
				p.put("USER_NAME", "****");
				p.put("USER_DISTINGUISHED_NAME", "****");
				p.put("PASSWORD", "****");
			}
			
			// Stored as a List object, not a string, so getProperty returns null for this key and
			// callers must use get.
			p.put("DOMAIN_CONTROLLER_LIST", getDCList(domainId));
			
			p.put("USER_DOMAIN_NAME", userDomain);
			p.put("SSL", "false");
		} catch (Exception e) {
			e.printStackTrace();
			if (error_code == 1) {
				throw new Exception("ads.error.product_settings.general.sso.no_credentials_found");
			} else {
				throw e;
			}
		}
		return p;
	}
	
	public static List<String> getDCList(Long domainId){
		List<String> dcList=new ArrayList<String>();
		try{
			// Reads the whole domain controller table and then filters it by DOMAIN_ID in memory.
			DataObject dataObject=CommonUtil.getCachedPersistence().get(ADSDomainHandler.tableDCName,(Criteria)null);
			Criteria criteria=new Criteria(Column.getColumn(ADSDomainHandler.tableDCName, "DOMAIN_ID"),domainId,0);
			
			Iterator iterator = dataObject.getRows(ADSDomainHandler.tableDCName,criteria);
			
			// Keying a TreeMap by PRIORITY_ID returns controllers in ascending priority order:
			// priorities 2 and 1 for dc-b and dc-a give [dc-a, dc-b]. Rows sharing a PRIORITY_ID
			// keep only the later name.
			TreeMap map=new TreeMap();
			Row row;
			while(iterator.hasNext()){
				row=(Row)iterator.next();
				map.put(row.get("PRIORITY_ID"), row.get("DOMAIN_CONTROLLER_NAME"));
			}
			
			Set keys=map.keySet();
			
			Iterator it=keys.iterator();
			
			while(it.hasNext()){
				dcList.add((String)map.get(it.next()));
			}
		}
		catch(Exception e){
			// Any failure is printed and swallowed, so callers get an empty or partly filled list
			// rather than an exception.
			e.printStackTrace();
		}
		return dcList;
	}
	
	/**
	 * Copies a fixed subset of keys. Properties cannot hold null, so a key that the domain lacks,
	 * such as DOMAIN_FLAT_NAME, is left out and the copy goes on with the next one.
	 */
	public static Properties getConfiguredValues(String domainId){
		Properties domainDetails = new Properties();
		try{
			// A non-numeric domainId throws NumberFormatException here, which is caught below, so
			// the result is an empty Properties.
			Properties domainProp = getConfiguredValues(Long.parseLong(domainId));
			
			domainDetails.put("DOMAIN_NAME",domainProp.get("DOMAIN_NAME"));
			
			// A missing functional level becomes an empty string rather than an absent key.
			if(domainProp.containsKey("DOMAIN_FUNCTIONAL_LEVEL"))
				domainDetails.put("DOMAIN_FUNCTIONAL_LEVEL",domainProp.get("DOMAIN_FUNCTIONAL_LEVEL"));
			else
				domainDetails.put("DOMAIN_FUNCTIONAL_LEVEL","");
			
			domainDetails.put("IS_AUTHENTICATION_REQUIRED",domainProp.get("IS_AUTHENTICATION_REQUIRED"));
			
			if(domainProp.containsKey("USER_DISTINGUISHED_NAME"))
				domainDetails.put("USER_DISTINGUISHED_NAME",domainProp.get("USER_DISTINGUISHED_NAME"));
			else
				domainDetails.put("USER_DISTINGUISHED_NAME",domainProp.get("USER_NAME"));
			if(domainProp.containsKey("DOMAIN_FLAT_NAME"))
				domainDetails.put("DOMAIN_FLAT_NAME",domainProp.get("DOMAIN_FLAT_NAME"));
			
			if(domainProp.containsKey("DEFAULT_NAMING_CONTEXT"))
				domainDetails.put("ROOT_DOMAIN_NAMING_CONTEXT",domainProp.get("DEFAULT_NAMING_CONTEXT"));
			if(domainProp.containsKey("DOMAIN_DNS_NAME"))
				domainDetails.put("DOMAIN_DNS_NAME",domainProp.get("DOMAIN_DNS_NAME"));
			if(domainProp.containsKey("IS_DEFAULT_DOMAIN"))
				domainDetails.put("IS_DEFAULT_DOMAIN",domainProp.get("IS_DEFAULT_DOMAIN"));		
			
			domainDetails.put("PASSWORD",domainProp.get("PASSWORD"));
			domainDetails.put("USER_NAME",domainProp.get("USER_NAME"));
			domainDetails.put("USER_DOMAIN_NAME", domainProp.get("USER_DOMAIN_NAME"));
			if(domainProp.containsKey("DEFAULT_NAMING_CONTEXT"))
				domainDetails.put("DEFAULT_NAMING_CONTEXT",domainProp.get("DEFAULT_NAMING_CONTEXT"));		
			if(domainProp.containsKey("CONFIGURATION_NAMING_CONTEXT"))
				domainDetails.put("CONFIGURATION_NAMING_CONTEXT",domainProp.get("CONFIGURATION_NAMING_CONTEXT"));
			domainDetails.put("USER_DOMAIN_DNS_NAME",domainProp.get("USER_NAME"));
			if(domainProp.containsKey("SCHEMA_NAMING_CONTEXT"))
				domainDetails.put("SCHEMA_NAMING_CONTEXT",domainProp.get("SCHEMA_NAMING_CONTEXT"));
			if(domainProp.containsKey("ADMIN_STATUS"))
				domainDetails.put("ADMIN_STATUS",domainProp.get("ADMIN_STATUS"));
			if(domainProp.containsKey("STATUS_MESSAGE"))
				domainDetails.put("STATUS_MESSAGE",domainProp.get("STATUS_MESSAGE"));
			
			if(domainProp.containsKey("FOREST_NAME"))
			domainDetails.put("FOREST_NAME",domainProp.get("FOREST_NAME"));
			
			domainDetails.put("SSL","false");
			
			// The controller list is queried again rather than taken from domainProp; it reads the
			// same table with the same criteria.
			List dcList=getDCList(Long.parseLong(domainId));
			
			domainDetails.put("DOMAIN_CONTROLLER_LIST",dcList);
			
		}
		catch (JSONException e) {
			// Both catch blocks only print, so callers must check for absent keys instead of
			// expecting an exception.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return domainDetails;
		
	}
}
