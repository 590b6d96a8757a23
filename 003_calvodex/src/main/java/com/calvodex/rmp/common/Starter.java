/*
 * Runs once when the web application starts, as a servlet context listener: it records the
 * integration mode as a JVM system property, loads licensing, and turns operations left running at
 * the last shutdown into interrupted or failed records across the AD, Office 365, Elasticsearch
 * repository and virtual machine modules, registering live objects with their managers on the way.
 * Work that can block, such as waiting for Elasticsearch, resuming repository migrations or
 * re-running backups, goes to background threads so the listener can return. The remaining steps
 * run in order on the servlet thread. Most helpers catch and log their own exceptions, so one
 * failed step does not stop the next.
 */
package com.calvodex.rmp.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.ProcessUtil;
import com.calvodex.me.clientSync.ClientSyncManager;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.ad.backup.BackedupObjectsCache;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.ad.gpo.policies.PolicySettingUtil;
import com.calvodex.rmp.admin.ESRepositoryMigration;
import com.calvodex.rmp.admin.MailInfoVM;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.admin.constants.OperationstatusMailnotification;
import com.calvodex.rmp.bmr.configure.BMRDatabase;
import com.calvodex.rmp.bmr.configure.FLRDatabase;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.DataStoreType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.constants.StatusId;
import com.calvodex.rmp.dashboard.DashboardUtil;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.es.ESTemplateIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterActions;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.es.node.ESNodeDetails;
import com.calvodex.rmp.es.node.NodeCollectionManager;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.es.node.NodeMapper;
import com.calvodex.rmp.jni.RMPMountManager;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.licensing.ProductSubscriptionInfo;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.configuration.ExchangeUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.office365.explorer.SearchObject;
import com.calvodex.rmp.office365.flowhandler.ExchangeServerManager;
import com.calvodex.rmp.office365.restore.O365RestoreUtil;
import com.calvodex.rmp.patch.PatchManager;
import com.calvodex.rmp.scheduler.BackupScheduler;
import com.calvodex.rmp.settings.ConfigureBackupSettings;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.util.RmpPaths;
import com.calvodex.rmp.util.backupdb.DBUtil;
import com.calvodex.rmp.virtual.VMConnection;
import com.calvodex.rmp.virtual.VirtualMachineUtil;
import com.calvodex.rmp.virtual.backup.VirtualBackupServerUtil;
import com.calvodex.rmp.virtual.flowhandler.schedule.BackupCollectionManager;
import com.calvodex.rmp.virtual.repository.RepositoryHandler;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;

import java.io.File;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class Starter implements ServletContextListener
{
	/**
	 * Guard that makes the startup work run once per class load. It is checked and set inside
	 * contextInitialized; nothing in this class ever resets it.
	 */
	public static boolean isInitialized = false;
	public static HashMap<Long, HashMap<String, JSONObject>> allObjectsInfo = new HashMap<Long, HashMap<String, JSONObject>>();

	/**
	 * Startup steps run in a fixed order. License data is loaded before the object-limit check
	 * reads the ProductSubscriptionInfo counters. The two shared client-sync stores are created
	 * before updateStores adds the per-domain ones. Any exception not caught by a helper ends the
	 * whole sequence at the outer catch.
	 */
	@Override
	public void contextInitialized(ServletContextEvent sce)
    {
	try
		{
			// The flag is set only after the product-name check. If getBuildProperty returns null,
			// equalsIgnoreCase throws a NullPointerException, the flag stays false, and a later
			// call would try again.
			if(!isInitialized)
			{
				LogWriter.general.severe("context initialized");
				
				// The name check ignores case. Any other build name sets the property to "false",
				// so it is always defined after this block.
				if(GeneralUtil.getBuildProperty("product.name").equalsIgnoreCase("CalvoDex ADManager Plus"))/* No I18n */
				{
					System.setProperty("IS_RMP_INTEGRATED_TO_ADMP", "true");/* No I18n */
				}
				else
				{
					System.setProperty("IS_RMP_INTEGRATED_TO_ADMP", "false");
				}
				
				// Set before the remaining steps. An exception further down still leaves it true,
				// so a partly failed start is not retried in this JVM.
				isInitialized = true;
				DidHandler.insertDidToDb();

				setLicenseData();
				
				// Only on a cold start of a standalone build. The refresh flag is set before the
				// discovery thread starts, so the flag is already on while discovery runs.
				if(PersistenceInitializer.isColdStart() && !GeneralUtil.isRMPIntegratedToADMP())
				{
					MailboxManagerServer.setMailboxRefreshStatusFlag(true);
					new Thread(new ExchangeUtil.DiscoveryHandler()).start();
				}
				
				if(PersistenceInitializer.isColdStart())
				{
					ESClusterActions.updateDefaultNodeDetails();	
				}
				
				// The cache singleton is created in both modes. It is filled only below, and only
				// when the data-migration status reports done.
				BackedupObjectsCache backedObjectsCache = BackedupObjectsCache.getInstance(); //for loading the backedupObjects list
				// Runs before the domain discovery and URL steps. It may start its own OU-sync
				// threads.
				checkCommonOperationStatus();
				
				if(!GeneralUtil.isRMPIntegratedToADMP())
				{
					if(PatchManager.getDataMigrationStatus()){ // Fills the backuped objects only after data migration done.
						backedObjectsCache.fillBackedObjectsCache();
					}
					
					ExchangeServerManager.registerExchangeServers();
					DomainSettings.checkForDomainDiscovery();
					setAppUrl();
					updateRollbackStatus();
					FLRDatabase.unmountDrives(-1L);
					BMRDatabase.checkStatusAtStart();
				}

				// A subscribed count of -1 turns the check off. For example, 100 subscribed and
				// 120 tracked sets the flag, while 120 against 120 does not. This block never
				// clears the flag.
				if(ProductSubscriptionInfo.subscribedObjectCt != -1 && ProductSubscriptionInfo.trackedObjectCt > ProductSubscriptionInfo.subscribedObjectCt)
				{
					ProductSubscriptionInfo.isObjectLimitExceeded = true;
				}

				ClientSyncManager.createStore(DataStoreType.DomainInfo.id, DataStoreType.DomainInfo.defaultSize);
				ClientSyncManager.createStore(DataStoreType.RunningOperationInfo.id, DataStoreType.RunningOperationInfo.defaultSize);
				// Must follow the createStore calls above. It only adds the per-domain
				// recent-operation stores and their contents.
				updateStores();
				
				// The interrupted-operation sweep runs on its own thread because it first waits
				// for Elasticsearch to start.
				new Thread()
				{
					public void run()
					{
						updateAnyInterruptedOperation();
					}
				}.start();
				
				// Node objects are registered only when an Elasticsearch batch file is found under
				// the ES bin folder.
				if(isElasticSearchAvailable())
				{
					ESNodeDetails.registerAllNodeObjects();
				}
				
				if(!GeneralUtil.isRMPIntegratedToADMP())
				{
					DBUtil.updateInterruptedBackups();
					O365BackupUtil.registerAllBackupObjects();
					// The interrupted Office 365 backup and restore identifiers are collected here
					// on the servlet thread. They are final so the background thread below can
					// read them and populate operation info for each one.
					final List backupIdentifiers = O365BackupUtil.checkAndUpdateInterruptedBackups();
					final List restoreIdentifiers = O365RestoreUtil.checkAndUpdateInterruptedRestores();
					TenantConfigurationServer.registerAllO365AccountObjects();
					
					// Audit statuses, template indexing, temporary-index cleanup and Office 365
					// operation info are handled first. Repository migration comes last because it
					// can sleep in ten-second steps until the Elasticsearch nodes it needs are
					// free.
					new Thread()
					{
						public void run()
						{
							updateInterruptedAuditOperations();
							ESTemplateIndexer.checkForUnindexedTemplates();
							SearchObject.deleteUnusedTempIndices(true);
							
							for (int i=0;i<backupIdentifiers.size();i++)
							{
								O365BackupUtil.populateOperationInfo((Long)backupIdentifiers.get(i));
							}
							
							for (int i=0;i<restoreIdentifiers.size();i++)
							{
								O365RestoreUtil.populateOperationInfo((Long)restoreIdentifiers.get(i));
							}							
							updateAnyInterruptedRepositoryMigration();
						}
					}.start();
					
					// The virtual machine steps run in sequence on the servlet thread. Each one
					// catches its own exceptions.
					registerAllBackupswithBackupCllectionManager();
					checkForInterruptedVMBackups();
					checkForInterruptedVMRestores();
					checkForInterruptedVirtualMigration();
					VMConnection.trustAll();
					UpdateVirtualRepositoryDetails();
					createDefaultRepositoryForVirtualBackup();
					removeRegistryNotification();
				}
			}
    	}
	catch(Exception e)
		{
						e.printStackTrace();
		}
	}

	public void contextDestroyed(ServletContextEvent sce)
    {
		
    }
	 
	private void setAppUrl() throws SAXException, ParserConfigurationException
	{
		try
		{
			String serverHomePath = System.getProperty("server.home");/* No Internationlisation */
			 DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			 documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			 documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			 documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			 Document doc = documentBuilderFactory.newDocumentBuilder().parse(serverHomePath +
					 																File.separator + "conf" + File.separator + "server.xml");/* No Internationlisation */
			 // Evaluated as STRING, each XPath gives the value from the first matching Connector,
			 // or an empty string when no Connector has that attribute.
			 XPathExpression expr = XPathFactory.newInstance().newXPath().compile("//Server/Service/Connector/@port");/* No Internationlisation */
			 XPathExpression expradd = XPathFactory.newInstance().newXPath().compile("//Server/Service/Connector/@address");/* No Internationlisation */
				String port =	(String) expr.evaluate(doc, XPathConstants.STRING );
				String hostAddress = (String) expradd.evaluate(doc, XPathConstants.STRING );
				if(hostAddress != null) {
					hostAddress = hostAddress.trim();
					// An empty or blank address means no fixed address is set. The Windows
					// COMPUTERNAME variable is tried first, then the local IP.
					if(hostAddress.isEmpty()) {
						try
						{
							hostAddress = System.getenv("COMPUTERNAME"); //COMPUTERNAME is system environment variable - No I18n
							// getenv returns null when the variable is not defined, for example on
							// non-Windows hosts.
							if(hostAddress == null)
							{
								hostAddress = getHostAddress();
							}
						}
						catch(Exception e)
						{
							LogWriter.general.info("Exception at Starter.setAppUrl()"+e);
							hostAddress = getHostAddress(); //No I18N
						}
					}
				}
				else
				{
					hostAddress = getHostAddress(); //No I18N
				}
						// When both lookups fail, hostAddress is null and appUrlHostAddress keeps
						// its earlier value.
						if(hostAddress != null) {//No I18N
							AppData.appUrlHostAddress = "http://"+hostAddress+":"+port;
						}
			// Set however host resolution turned out, so appUrl always has the port.
			AppData.appUrl = "http://localhost:"+port;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns the textual IP of the local host, or null if resolution throws. The caller then
	 * skips setting the host URL.
	 */
	private String getHostAddress(){
		String hAdd = null;
		InetAddress iAdd = null;
		try{
			iAdd = InetAddress.getLocalHost();
			hAdd = iAdd.getHostAddress();
	   	   }catch(Exception e){
	   		LogWriter.general.severe("Exception while resolving IP address in Starter.getHostName(): "+e); //No I18N
	   	}
	   	return hAdd;
	   }
	   	
	
	
	/**
	 * Loads every RMPCommonOperationInfo row once and then, for each domain, finds the initial
	 * OU-sync and initial object-count rows still marked OperationStarted. OU sync is retried on a
	 * new thread until REPEAT_COUNTER reaches RepeatMaxCounter. After that, it and any started
	 * object count are marked OperationAbruptlyEnded. All row changes are saved in one update at
	 * the end.
	 */
	private void checkCommonOperationStatus()
	{
		try
		{
			ArrayList<Properties> domains = RMPDomainHandler.getRMPDomainDetails();
			// A null criteria fetches every row of the table, so each per-domain lookup below is
			// an in-memory filter on this object.
			DataObject obj = CommonUtil.getPersistence().get("RMPCommonOperationInfo", (Criteria) null);
			boolean toUpdate = false;
			
			for (int i=0; i<domains.size();i++)
			{
				Properties domainProps = domains.get(i);
				// domainId and domainProps are effectively final, which lets the anonymous thread
				// below capture them.
				Long domainId = Long.parseLong(domainProps.getProperty("DOMAIN_ID"));
				
				Criteria criteria = new Criteria(Column.getColumn("RMPCommonOperationInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
				Criteria criteria1 = new Criteria(Column.getColumn("RMPCommonOperationInfo", "OPERATION_TYPE"), RMPCommonFlags.InitialOUSync.value, QueryConstants.EQUAL);
				
				Row OUInfoRow = obj.getRow("RMPCommonOperationInfo", criteria.and(criteria1));
				
				if(OUInfoRow != null && (int)(OUInfoRow.get("OPERATION_STATUS")) == RMPCommonFlags.OperationStarted.value)
				{
					toUpdate = true;
					// Strict comparison. With a maximum of 3, a counter of 2 becomes 3 and syncs
					// again. On the next start, 3 is not below 3, so the row is marked ended and
					// the counter is reset to RepeatMinCounter.
					if((int)OUInfoRow.get("REPEAT_COUNTER") < RMPCommonFlags.RepeatMaxCounter.value)
					{
						OUInfoRow.set("REPEAT_COUNTER", (int)OUInfoRow.get("REPEAT_COUNTER") + 1);

						// The thread writes its completion through updateCommonOperationsInfo,
						// separately from the batch update at the end of this method.
						Thread thread = new Thread(){
							public void run()
							{
								Properties dnsDetails = RMPDomainHandler.getDNSDetails(domainId);
								RMPDomainHandler.getInitialOUList(domainId, domainProps, dnsDetails);	
								RMPCommonUtil.updateCommonOperationsInfo(domainId, RMPCommonFlags.InitialOUSync.value, RMPCommonFlags.OperationCompleted.value);
							}
						};
						thread.start();
					}
					else
					{
						OUInfoRow.set("OPERATION_STATUS", RMPCommonFlags.OperationAbruptlyEnded.value);	
						OUInfoRow.set("REPEAT_COUNTER", RMPCommonFlags.RepeatMinCounter.value);
					}
					obj.updateRow(OUInfoRow);
				}
				
				Criteria criteria2 = new Criteria(Column.getColumn("RMPCommonOperationInfo", "OPERATION_TYPE"), RMPCommonFlags.InitialObjectCount.value, QueryConstants.EQUAL);
				
				Row objectCountRow = obj.getRow("RMPCommonOperationInfo", criteria.and(criteria2));
				
				// Object counting is never retried; a started row is only marked as abruptly
				// ended.
				if(objectCountRow != null && (int)(objectCountRow.get("OPERATION_STATUS")) == RMPCommonFlags.OperationStarted.value)
				{
					toUpdate = true;
					objectCountRow.set("OPERATION_STATUS", RMPCommonFlags.OperationAbruptlyEnded.value);
				    obj.updateRow(objectCountRow);
				}
			}
			
			// No write is made when no domain had a started row.
			if(toUpdate)
			{
				CommonUtil.getPersistence().update(obj);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * This has no try block, unlike the other helpers. An exception here reaches the outer catch
	 * in contextInitialized and skips every later startup step.
	 */
	private void setLicenseData()
	{
		LicenseUtil.setLicenseData();
	}
	
	/**
	 * For each domain, creates a recent-operation store whose id is the RecentOperationInfo base
	 * id plus the domain id; domain 5 gets base plus 5. It fills the store with operation rows
	 * from DashboardUtil. Column 6 of each row is the operation id, and column 0 is overwritten
	 * with the FullBackup ordinal for the initial backup.
	 */
	public static void updateStores()
	{
		try
		{
			ArrayList<Properties> domainSettings = RMPDomainHandler.getRMPDomainDetails();
			
			for(Integer domainIndex=0; domainIndex<domainSettings.size() ; domainIndex++)
			{
				Properties domainInfo = domainSettings.get(domainIndex);
				String domainIdString = (String) domainInfo.get("DOMAIN_ID");//No I18N
				Long domainId = Long.parseLong(domainIdString);
				
				Integer storeId = (Integer) DataStoreType.RecentOperationInfo.id + domainId.intValue();
				ClientSyncManager.createStore(storeId, DataStoreType.RecentOperationInfo.defaultSize);
				
				// Add backup information
				
				JSONArray backupInfos = DashboardUtil.getOperationInfoDataForClientSync(domainId, 1, 25);
				
				// Walks the array from last to first, so entries are pushed to the store in
				// reverse array order.
				for(Integer i=backupInfos.length()-1; i>=0; i--)
				{
					JSONArray backupInfo = backupInfos.getJSONArray(i);
					Long operationId = backupInfo.getLong(6);
					long initBackupId = BackupUtil.getInitBackupId(domainId);
					// An initial backup id of 0 means every entry in the domain is shown as a full
					// backup. Otherwise only the entry whose operation id matches is shown that
					// way.
					if(initBackupId == 0 || initBackupId == operationId)
					{
						backupInfo = backupInfo.put(0,OperationType.FullBackup.ordinal());
						
					}
					// Each entry is keyed by its operation id in the domain's store.
					ClientSyncManager.update("0", storeId, operationId, backupInfo);
				}
				
			}
		}
		catch(Exception e)
		{
			// The try wraps the loop, so one failing domain skips every domain after it.
			LogWriter.general.severe("Starter.updaterStores "+e);// No I18N
		}
	}
		
	/**
	 * True when at least one .bat file exists in the Elasticsearch bin path. Any exception during
	 * the search is logged and gives false.
	 */
	public static boolean isElasticSearchAvailable()
	{
		try
		{
			File[] esBatchFile = PolicySettingUtil.finder(RmpPaths.ES_BIN, "bat");
			if(esBatchFile.length > 0)
			{
				return true;
			}
		}
		catch(Exception e)
		{
			LogWriter.general.severe("Elastic search folder is missing");
		}
		return false;		
	}
	
	/**
	 * This method updates the audit operations information which are in progress/not started during application shut down
	 */
	private void updateInterruptedAuditOperations()
	{
		// Every RMPHDTActivityDetails row whose STATUS is one of the three in-progress texts is
		// set to "Interrupted" in memory. All of them are saved with a single update.
		try 
		{
			ArrayList<String> statusValues = new ArrayList<String>();	
			statusValues.add("Initiated"); // No I18n
			statusValues.add("Running"); // No I18n
			statusValues.add("In Queue"); // No I18n
			
			SelectQuery selectQuery =  new SelectQueryImpl(Table.getTable("RMPHDTActivityDetails"));
			selectQuery.addSelectColumn(Column.getColumn("RMPHDTActivityDetails", "*"));
			Criteria criteria = new Criteria(Column.getColumn("RMPHDTActivityDetails", "STATUS"), statusValues.toArray(), QueryConstants.IN);
			selectQuery.setCriteria(criteria);
			
			DataObject DO = CommonUtil.getPersistence().get(selectQuery);
			Iterator itr = DO.getRows("RMPHDTActivityDetails");
			while(itr.hasNext())
			{
				Row row = (Row) itr.next();
				row.set("STATUS","Interrupted");
				DO.updateRow(row);
			}
			CommonUtil.getPersistence().update(DO);
		} 
		catch (Exception e) 
		{
			LogWriter.general.severe("Starter.updateInterruptedAuditOperations "+e);
		}		
	}
	
	/**
	 * For each running repository migration, waits until neither the source nor the target node is
	 * in use, then resumes the move according to MODULE_ID and records success or failure on the
	 * migration. Module 3 goes through ConfigureBackupSettings.updateRepository, 9 changes the
	 * Office 365 index routing allocation, and 12 moves node data. An exception ends the loop,
	 * leaving later migrations untouched.
	 */
	private void updateAnyInterruptedRepositoryMigration() 
	{
		try 
		{		
				JSONArray runningMigrations = ESRepositoryMigration.getRunningMigrations();
				for(int i=0;i<runningMigrations.length();i++)
				{
					JSONObject migrationInfo = runningMigrations.getJSONObject(i);
					Long migrationId = migrationInfo.getLong("MIGRATION_ID");		        
			        Long oldRepositoryId = migrationInfo.getLong("SOURCE_REPOSITORY_ID");
			        Long changeRepositoryId = migrationInfo.getLong("TARGET_REPOSITORY_ID");
			        Long operationId = migrationInfo.getLong("OPERATION_ID");
			        int moduleId = migrationInfo.getInt("MODULE_ID");
			        
					NodeMapper srcNodeMapper = NodeCollectionManager.getCollectionManager().getNodeObject(oldRepositoryId);
					NodeMapper targetNodeMapper = NodeCollectionManager.getCollectionManager().getNodeObject(changeRepositoryId);
					// Polls every ten seconds and loops until both nodes are free. This blocks
					// only the background thread that runs this method.
					while(ESClusterUtil.isNodeInUse(srcNodeMapper) || ESClusterUtil.isNodeInUse(targetNodeMapper))
					{
						Thread.sleep(10000);
					}
					
					JSONObject  esRepositories = ESClusterDetails.getESRepositories(true, false);
					JSONObject oldRepositoryDetails = esRepositories.getJSONObject(oldRepositoryId.toString());
					JSONObject changeRepositoryDetails = esRepositories.getJSONObject(changeRepositoryId.toString());					
					String srcNode = oldRepositoryDetails.getString("NODE_NAME");;
					String changeNode = changeRepositoryDetails.getString("NODE_NAME");;		
					String oldRepositoryName = oldRepositoryDetails.getString("REPOSITORY_NAME");
					String changeRepositoryName = changeRepositoryDetails.getString("REPOSITORY_NAME");
					// When the source repository is marked deleted, the routing change is made
					// without waiting for shard status.
					boolean waitForShardStatus = !oldRepositoryDetails.getBoolean("IS_DELETED");
					
			        JSONObject routingSetting = new JSONObject();
					// The routing setting names only the target node, under the key held in
					// UpdateDynamicSettings.indexRoutingAllocationInclude.
					routingSetting.put(UpdateDynamicSettings.indexRoutingAllocationInclude, changeNode);
					boolean status = false;
			        
					switch (moduleId) {
					case 3://Constants.Task.EDIT_REPOSITORY_BACKUP_MODULE:
						// Error code 2: the move is resumed, and records its outcome on a migration row of its own.
						status = ConfigureBackupSettings.updateRepository(operationId, oldRepositoryId, changeRepositoryId,true, null).optInt("errorCode") == 2;
						break;
	
					case 9://Constants.Task.CHANGE_BACKUP_LOCATION_FOR_O365_BACKUPS_MODULE:						
						// The operation is registered on both node mappers for the length of the
						// move and removed after it, whether the move succeeded or failed.
						srcNodeMapper.registerOperation(operationId, NodeMapper.Modules.EXCHANGE_REPOSITORY_CHANGE);
						targetNodeMapper.registerOperation(operationId, NodeMapper.Modules.EXCHANGE_REPOSITORY_CHANGE);
						O365BackupUtil.updateLastRunStatus(operationId, 8);
						Long backupIdentifier = O365BackupUtil.populateBackupOperation(operationId, "Scheduler", 8, "Changing repository from " + oldRepositoryName + " to " + changeRepositoryName);
						status = O365BackupUtil.updateRoutingAllocationSetting(operationId, routingSetting, waitForShardStatus);
						LogWriter.elasticsearch.info("Change repository from starter for backupId : " + operationId + " from " + oldRepositoryName + " to " + changeRepositoryName+" status : "+status);
						// The last-run status is set to the change-repository code before the
						// move, then to the success or failure constant.
						O365BackupUtil.updateLastRunStatus(operationId, status ? O365Constants.CHANGE_REPOSITORY_SUCCESS : O365Constants.CHANGE_REPOSITORY_FAILED);
						if(status)
						{
							O365BackupUtil.finishPopulatingBackupOperation(backupIdentifier, O365Constants.CHANGE_REPOSITORY_SUCCESS, "Repository successfully changed from " + oldRepositoryName + " to " + changeRepositoryName, 0L, 0L, true);
							// The backup's repository id is switched to the target only when the
							// routing change succeeded.
							O365BackupUtil.updateRepositoryId(operationId,changeRepositoryId);
						}
						else
						{
							O365BackupUtil.finishPopulatingBackupOperation(backupIdentifier, O365Constants.CHANGE_REPOSITORY_FAILED, "Repository change from " + oldRepositoryName + " to " + changeRepositoryName + " failed", 0L, 0L, true);
						}
						srcNodeMapper.removeOperation(operationId, NodeMapper.Modules.EXCHANGE_REPOSITORY_CHANGE);
						targetNodeMapper.removeOperation(operationId, NodeMapper.Modules.EXCHANGE_REPOSITORY_CHANGE);
						break;
						
					case  12://Constants.Task.NODE_MANAGER_MOVE_MODULE:						
						srcNodeMapper.registerOperation(operationId, NodeMapper.Modules.NODE_MANAGER_MOVE);
						targetNodeMapper.registerOperation(operationId, NodeMapper.Modules.NODE_MANAGER_MOVE);
						NodeConfiguration prop = new NodeConfiguration(srcNode, changeNode, oldRepositoryId,changeRepositoryId);		
					    prop.updateRunningStatus("rmp.admin.dm.move_initiated");
						// If the move fails, reAddDataForNode is called with the same
						// configuration.
						status = ESClusterUtil.moveDataFromNode(prop, "MOVE");
						if(!status)
						{
							ESClusterUtil.reAddDataForNode(prop);
						}
						prop.updateSuccessStatus("rmp.admin.dm.node_successful");
						srcNodeMapper.removeOperation(operationId, NodeMapper.Modules.NODE_MANAGER_MOVE);
						targetNodeMapper.removeOperation(operationId, NodeMapper.Modules.NODE_MANAGER_MOVE);
						break;
					}
				
					// status starts as false, so a module id outside 3, 9 and 12 is recorded as a
					// failed migration.
					if(status)
					{
						ESRepositoryMigration.updateSuccessStatus(migrationId);
					}
					else
					{
						ESRepositoryMigration.updateFailedStatus(migrationId);
					}
			}
		} 
		catch (Exception ex) 
		{
			LogWriter.general.severe("Starter.updateAnyInterruptedRepositoryMigration "+ex);
			
		}
	}
	
	/**
	 * Once Elasticsearch has started, loads every RMPOperationInfo row in Processing or Initiated,
	 * marks each Interrupted with the application-restart status id, and builds an OperationInfo
	 * for the notification. Backups also update RMPBackupStat, notify and start a new backup.
	 * Restore, revert, recycle and rollback only notify. All status changes are committed together
	 * after the loop.
	 */
	private void updateAnyInterruptedOperation()
	{
		try
		{
			
			if(isElasticSearchAvailable())
			{
				ESUtil.waitForElasticsearchToGetStarted();
				// The STATUS column holds OperationStatus ordinals, so the IN list depends on the
				// enum's declaration order.
				Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "STATUS"), new int[]{OperationStatus.Processing.ordinal(), OperationStatus.Initiated.ordinal()}, QueryConstants.IN);
				DataObject dobj = CommonUtil.getPersistence().get("RMPOperationInfo", criteria);
				Iterator itr = dobj.getRows("RMPOperationInfo");
				Row rowData = null;
				while(itr.hasNext())
				{
					rowData = (Row) itr.next();
					Long domainId = (Long) rowData.get("DOMAIN_ID");
					Long operationId = (Long) rowData.get("OPERATION_ID");
					rowData.set("STATUS", OperationStatus.Interrupted.ordinal());
					rowData.set("STATUS_ID", StatusId.ApplicationRestared.value);
					LogWriter.general.info(String.format("Starter : Updating interrupted operation for domain %s operationId %s", domainId, operationId));
					dobj.updateRow(rowData);

					int operationType = (int)rowData.get("OPERATION_TYPE"); 
					
					// Always built with OperationType.Backup. The NotificationType chosen below is
					// what separates the operation kinds.
					OperationInfo operationInfo = new OperationInfo(domainId, OperationType.Backup, (String) rowData.get("INITIATOR"), StatusId.ApplicationRestared.value, operationId);
					operationInfo.startTime = DateUtil.timestampToDate((((Timestamp) rowData.get("START_TIME")).toString()));
					operationInfo.timeTaken = (Long) rowData.get("TIME_TAKEN");
					operationInfo.data = rowData.get("DATA");
					operationInfo.count = (Integer) rowData.get("COUNTS");
					// Reads back the value set above, so the status passed on is always
					// Interrupted.
					operationInfo.status = OperationStatus.values()[(int) rowData.get("STATUS")];

					if(operationType == OperationType.Backup.ordinal())
					{
						// An ADMIN_STATUS of 0 skips notification and the new backup. The row has
						// already been marked Interrupted and is still committed at the end.
						if(Integer.parseInt(RMPDomainHandler.getDomainDetailsById(domainId).get("ADMIN_STATUS").toString()) == 0)
						{
							//backup is disabled
							continue;
						}
						boolean isFullBackupScheduler = false;
						// Only a backup that counted objects updates the stats. With no stat row
						// for the domain, this one becomes the first, oldest and latest backup,
						// with a total of 1.
						if((int)rowData.get("COUNTS") > 0)
						{
							try {
								Row row = BackupUtil.getBackupStat(domainId);
								if(row == null)
								{
									LogWriter.general.info(String.format("Starter : Inserting initial backup stat for interrupted backup on domain %s backupId %s", domainId, operationId));
									operationInfo.backupType = "FB";
									DataObject dataObject = new WritableDataObject();
									row = new Row("RMPBackupStat");
									row.set("DOMAIN_ID",rowData.get("DOMAIN_ID"));
									row.set("OLDEST_BACKUP_ID",operationId);
									row.set("LATEST_BACKUP_ID",operationId);
									row.set("LAST_SYNC_TIME",rowData.get("START_TIME"));
									// nextBackupSchedule gives epoch milliseconds, which become
									// the next sync timestamp.
									Date nextScheduleDate = new Date(BackupScheduler.nextBackupSchedule(domainId));
									row.set("NEXT_SYNC_TIME", DateUtil.DateToTimestamp(nextScheduleDate));
									row.set("TOTAL_BACKUP",1);
									dataObject.addRow(row);
									CommonUtil.getPersistence().add(dataObject);
								}
								else
								{
									LogWriter.general.info(String.format("Starter : Updating backup stat for interrupted backup on domain %s backupId %s", domainId, operationId));
									// A null type, when no full-backup info row exists, leaves
									// backupType unset and the new backup not full.
									BackupType backupType = getBackupType(domainId, operationId);
									if(backupType == BackupType.Fullbackup)
									{
										isFullBackupScheduler = true;
										operationInfo.backupType = "FB";
									}
									else if(backupType == BackupType.Sync)
									{
										operationInfo.backupType = "IB";
									}
									UpdateQuery updateObj = new UpdateQueryImpl("RMPBackupStat");
									//oldestbackupid is not updated. which is not necessary
	
									Integer oldBackupCount = (Integer) row.get("TOTAL_BACKUP");
									// Example: a stored TOTAL_BACKUP of 4 is written as 5.
									updateObj.setUpdateColumn("TOTAL_BACKUP",1 + oldBackupCount); // No I18n
									updateObj.setUpdateColumn("LAST_SYNC_TIME", rowData.get("START_TIME")); // No I18n
									updateObj.setUpdateColumn("LATEST_BACKUP_ID", operationId); // No I18n
									Timestamp nextSync = new Timestamp(BackupScheduler.nextBackupSchedule(domainId));
									updateObj.setUpdateColumn("NEXT_SYNC_TIME", DateUtil.DateToTimestamp(nextSync)); // No I18n
									Criteria domainCriteria = new Criteria(Column.getColumn("RMPBackupStat", "DOMAIN_ID"), domainId,QueryConstants.EQUAL); // No I18n
									updateObj.setCriteria(domainCriteria);
									CommonUtil.getPersistence().update(updateObj);
								}
	
							} catch (Exception e) {
								LogWriter.backup.severe("Error in updateAnyInterruptedBackup "+LogWriter.getStackTrace(e));
							}
						}
						// A backup that counted nothing, on a domain with no stat row, clears the
						// domain's backups.
						if((int)rowData.get("COUNTS") == 0 && BackupUtil.getBackupStat(domainId) == null)
						{
							BackupUtil.deleteBackups(domainId);
						}
						LogWriter.general.info("Mail: Calling NotificationAPI.notifyAD() from Starter.updateAnyInterruptedBackup()");
						NotificationAPI.notifyAD(NotificationType.ADBackup, operationInfo);
						BackupUtil.checkForDataMigration();
						LogWriter.backup.info("from starter");
						// Starts a fresh backup with the interrupted row's initiator; it is full
						// only when the interrupted one was a full backup.
						BackupInitiator.doBackup(domainId,rowData.get("INITIATOR").toString(),isFullBackupScheduler);
						
					}
					else if(operationType == OperationType.Restore.ordinal() || operationType == OperationType.Revert.ordinal())
					{
						LogWriter.general.info("Mail: Calling NotificationAPI.notifyAD() from Starter.updateAnyInterruptedBackup()");
						NotificationAPI.notifyAD(NotificationType.ADRestore, operationInfo);
					}
					else if(operationType == OperationType.Recycle.ordinal())
					{
						LogWriter.general.info("Mail: Calling NotificationAPI.notifyAD() from Starter.updateAnyInterruptedBackup()");
						NotificationAPI.notifyAD(NotificationType.ADRecycle, operationInfo);
					}
					else if(operationType == OperationType.Rollback.ordinal())
					{
						LogWriter.general.info("Mail: Calling NotificationAPI.notifyAD() from Starter.updateAnyInterruptedBackup()");
						NotificationAPI.notifyAD(NotificationType.ADRollback, operationInfo);
					}
				}
				LogWriter.general.info("Starter : Committing interrupted operation status");
				// Committed only if the loop ends normally. An exception outside the per-backup
				// catch skips this commit for every row.
				CommonUtil.getPersistence().update(dobj);
			}
			
			
		}
		catch(Exception e)
		{
			LogWriter.general.severe("Starter.updateAnyInterruptedOperation "+e);
		}
	
	}
	
	/**
	 * Reads the RMPFullBackupInfo row for the domain and operation. BACKUP_TYPE 0 maps to Sync and
	 * any other value to Fullbackup. No row, or an error, gives null.
	 */
	private BackupType getBackupType(Long domainId, Long operationId)
	{
		BackupType backupType = null;
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPFullBackupInfo"));
			selectQuery.addSelectColumn(Column.getColumn("RMPFullBackupInfo", "*")); // No I18N
			Criteria criteria =  new Criteria(Column.getColumn("RMPFullBackupInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL); // No I18N
			criteria = criteria.and(new Criteria(Column.getColumn("RMPFullBackupInfo", "OPERATION_ID"), operationId, QueryConstants.EQUAL)); // No I18N
			selectQuery.setCriteria(criteria);
			
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty())
			{
				Row row = (Row) dataObject.getFirstRow("RMPFullBackupInfo");
				backupType = Long.parseLong(row.get("BACKUP_TYPE").toString()) == 0 ? BackupType.Sync : BackupType.Fullbackup; //No I18N
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return backupType;
	}
	
	private void updateRollbackStatus()
	{
		try
		{
			//update interrupted rollback operation started from backup-when the application was shutdown
			Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "STATUS"), OperationStatus.UnStarted.ordinal(), QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPOperationInfo", "STATUS_ID"), 256, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), OperationType.Rollback.ordinal(), QueryConstants.EQUAL));

			// A single bulk update query; no rows are loaded into memory.
			UpdateQuery updateObj = new UpdateQueryImpl("RMPOperationInfo");
			updateObj.setUpdateColumn("STATUS", OperationStatus.Interrupted.ordinal());
			updateObj.setUpdateColumn("STATUS_ID", StatusId.ApplicationRestared.value);
			updateObj.setCriteria(criteria);
			CommonUtil.getPersistence().update(updateObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Hands the map of registered virtual backups to the collection manager. A null map is only
	 * logged.
	 */
	private void registerAllBackupswithBackupCllectionManager(){
	    try{
	    	HashMap registeredHash = VirtualBackupServerUtil.registerAllBackupObjects();
	    	if(registeredHash != null){
	    		BackupCollectionManager.getCollectionManager().registerAll(registeredHash);
	    	}
	    	else{
	    		LogWriter.general.severe("No backups Registered");
	    	}
	    	
	    }
	    catch(Exception ex){
	    	ex.printStackTrace();
	    	LogWriter.general.severe("Virtual Backups Registration Failed");
	    }
	}
	
	/**
	 * First, every step at status -1 is set to 0 in one bulk update. Then each operation in
	 * "Started" gets last-run status 2, is set to "Interrupted", and sends an interrupted mail.
	 * Environment 1 picks the VMware type, any other value the Hyper-V type.
	 */
	private void checkForInterruptedVMBackups()
	{
		try
		{
			//Updating RMPVirtualBackupSteps
			UpdateQuery query = new UpdateQueryImpl("RMPVirtualBackupSteps");
			Criteria criteria = new Criteria(new Column("RMPVirtualBackupSteps","BACKUP_STEP_STATUS"),-1,QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.setUpdateColumn("BACKUP_STEP_STATUS", 0);
			query.setUpdateColumn("BACKUP_STEP_MESSAGE", "Backup was Interrupted");
			CommonUtil.getPersistence().update(query);
			
			//Updating RMPVirtualBackupOperation
			Criteria cr = new Criteria(new Column("RMPVirtualBackupOperation", "BACKUP_STATUS"),"Started", QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupOperation", cr);
			Iterator rowIterator = dataObject.getRows("RMPVirtualBackupOperation");
			while(rowIterator.hasNext())
			{
				Row row = (Row)rowIterator.next();
				Long backupId = Long.parseLong(row.get("BACKUP_ID").toString());
				VirtualBackupServerUtil.updateLastRunStatus(backupId, 2);
				row.set("BACKUP_STATUS", "Interrupted");
				dataObject.updateRow(row);
				int virtualEnvironment = VirtualMachineUtil.getvirtualEnvironmentfrombackupId(backupId);
				JSONObject mailData = MailInfoVM.setVMBackupMailInfo(backupId, OperationstatusMailnotification.Interrupted, virtualEnvironment);
				NotificationAPI.notifyVM(virtualEnvironment == 1 ?NotificationType.VMWareBackup: NotificationType.HyperVBackup, mailData); 
			}
			// Written after all the mails are sent. An exception inside the loop skips this write,
			// although the step update above is already saved.
			CommonUtil.getPersistence().update(dataObject);
		}
		catch(DataAccessException ex)
		{
			LogWriter.general.severe("Interrupt Update Failed");
			ex.printStackTrace();
		}
		catch(Exception e)
		{
			LogWriter.general.severe("Error in Starter.checkForInterruptedVMBackups()");
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Same pattern as the backup check. Restore steps at -1 become 0, and restores that were
	 * Running, Started or unmounting become "Failed" with an interrupted mail for each.
	 */
	private void checkForInterruptedVMRestores()
	{
		try
		{
			//Updating in restore_steps
			UpdateQuery squery = new UpdateQueryImpl("RMPVirtualRestoreSteps");
			Criteria criteria = new Criteria(new Column("RMPVirtualRestoreSteps","RESTORE_STEP_STATUS"),-1,QueryConstants.EQUAL);
			squery.setCriteria(criteria);
			squery.setUpdateColumn("RESTORE_STEP_STATUS",0);
			squery.setUpdateColumn("RESTORE_STEP_MESSAGE", "Operation Interrupted");
			CommonUtil.getPersistence().update(squery);
			
			//Updating in restore_operation table and sending Mail
			criteria = new Criteria(new Column("RMPVMRestore", "RESTORE_STATUS"), "Running", QueryConstants.EQUAL);
			// The three states are joined with OR, so a row in any one of them matches.
			criteria = criteria.or(new Criteria(new Column("RMPVMRestore", "RESTORE_STATUS"), "Started", QueryConstants.EQUAL));
			criteria = criteria.or(new Criteria(new Column("RMPVMRestore", "RESTORE_STATUS"), "Unmounting in progress", QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVMRestore", criteria);
			Iterator rowIterator = dataObject.getRows("RMPVMRestore");
			while(rowIterator.hasNext())
			{
				Row row = (Row)rowIterator.next();
				Long restoreID = Long.parseLong(row.get("RESTORE_IDENTIFIER").toString());
				row.set("RESTORE_STATUS", "Failed");
				dataObject.updateRow(row);
				int virtualEnvironment = VirtualMachineUtil.getvirtualEnvironmentfromrestoreId(restoreID);
				JSONObject mailData = MailInfoVM.setVMRestoreMailInfo(restoreID, OperationstatusMailnotification.Interrupted, virtualEnvironment);
				NotificationAPI.notifyVM(virtualEnvironment == 1 ?NotificationType.VMWareRestore: NotificationType.HyperVRestore, mailData);
			}
			CommonUtil.getPersistence().update(dataObject);
		}
		
		catch(DataAccessException ex)
		{
			LogWriter.general.severe("Interrupt Update Failed");
			ex.printStackTrace();
		}
		
		catch(Exception e)
		{
			LogWriter.general.severe("Error in Starter.checkForInterruptedVMRestores()");
			e.printStackTrace();
		}
	}
	
	private void checkForInterruptedVirtualMigration()
	{
		// Two independent bulk updates: migration rows at status -1 and migration steps at -1 are
		// both reset to 0 with fixed duration values.
		try {
			
			Criteria criteria ;
			UpdateQuery updatequery = new UpdateQueryImpl("RMPVMMigrationDetails");
			criteria = new Criteria(new Column("RMPVMMigrationDetails","MIGRATION_STATUS"),-1,QueryConstants.EQUAL);
			updatequery.setUpdateColumn("MIGRATION_STATUS",0);
			updatequery.setUpdateColumn("MIGRATION_DURATION",0l);
			updatequery.setCriteria(criteria);
			CommonUtil.getPersistence().update(updatequery);
			criteria = new Criteria(new Column("RMPVirtualMigrationSteps","MIGRATION_STEP_STATUS"),-1,QueryConstants.EQUAL);
			UpdateQuery updatequery1= new UpdateQueryImpl("RMPVirtualMigrationSteps");
			updatequery1.setUpdateColumn("MIGRATION_STEP_STATUS", 0);
			updatequery1.setUpdateColumn("MIGRATION_STEP_MESSAGE", "Interrupted");
			updatequery1.setUpdateColumn("MIGRATION_STEP_DURATION", 1000l);
			updatequery1.setCriteria(criteria);
			CommonUtil.getPersistence().update(updatequery1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void UpdateVirtualRepositoryDetails(){
		// Called only so that the singleton gets created, which happens on its first request.
		RepositoryHandler.getInstance();
	}
	
	/**
	 * When the VMware repository list is empty, creates a "virtual_backup" folder in the working
	 * directory, validates it and registers it as the "Default" repository. The Hyper-V reference
	 * folder is created on every start if it is missing.
	 */
	private void createDefaultRepositoryForVirtualBackup(){
		try{
			//For VMWare Backups
			JSONObject allBackupRepo = VMRepositoryServer.getAllBackupRepository(1, 0, true);
			JSONArray repositoryList = allBackupRepo.getJSONArray("repositoryList");
			if(repositoryList.length()==0){
				
				// The relative path resolves against the working directory, which is the same
				// user.dir path passed to validation below.
				File directory = new File(String.valueOf("virtual_backup"));
				if (!directory.exists()) {
					directory.mkdir();
				}
				JSONObject validationResult = VMRepositoryServer.validateBackupRepository(System.getProperty("user.dir")+File.separator+"virtual_backup", "", "", true);
				if(validationResult.get("retVal").toString().equals("Success")){
					// Sizes come back as integers and are stored as text with a unit, for example
					// 120 becomes "120 GB".
					String freeSpace = validationResult.getInt("freespace")+" GB";
					String capacity = validationResult.getInt("capacity")+ " GB";
					Long backupSize = validationResult.getLong("backupSize");
					JSONObject status = VMRepositoryServer.createBackupRepository(new String("Default"), System.getProperty("user.dir")+File.separator+"virtual_backup","", "", freeSpace, capacity, backupSize, true);
					LogWriter.general.severe(status.toString());
				}
				else{
					LogWriter.general.severe("Default directory creation failed");
				}
			}
			//For Hyper-V Backups
			File directory = new File(String.valueOf("hyper-v_reference_points"));
			if (!directory.exists()) {
				directory.mkdir();
			}
		}
		catch(Exception e){
			LogWriter.general.severe("Default directory creation failed");
			e.printStackTrace();
		}
	}
	
	/**
	 * Acts only when the IS_REGISTRY_UPDATE_FAILED parameter parses as true; parseBoolean ignores
	 * case. It queries the two listed uninstall keys, native and Wow6432Node, with reg query. When
	 * DisplayName matches the expected name and a Readme value is found, the parameter row is
	 * deleted.
	 */
	public void removeRegistryNotification(){
		try{
			Persistence per = CommonUtil.getPersistence();
	    	Criteria criteria = new Criteria(Column.getColumn("SystemParams","PARAM_NAME"),"IS_REGISTRY_UPDATE_FAILED", QueryConstants.EQUAL);
	    	DataObject dobj = per.get("SystemParams", criteria);
	    	if(!dobj.isEmpty()){
	    		Row row = dobj.getFirstRow("SystemParams");
	    		String paramValue = row.get("PARAM_VALUE").toString();
	    		Boolean isUpdated = Boolean.parseBoolean(paramValue);
	    		if(isUpdated){
	    			String[] searchloc = { "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{B9409617-CC54-4EC6-AE32-42C48443C4C5}","HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{B9409617-CC54-4EC6-AE32-42C48443C4C5}" };
		   			String getDataCmd = "reg query %s /v %s";	//No I18N
		   			boolean deleteNotify = false;
		   			for (String searchLocation : searchloc) {

		   				String command = String.format(getDataCmd, searchLocation, "DisplayName");
		   				// Output is read as a list of lines. A null or empty result moves on to
		   				// the next location.
		   				List<String> data = ProcessUtil.executeAndGetOutput(false, "cmd.exe", "/c " + command);
		   				if (data != null && !data.isEmpty()) {
		   					String displayName = getData(data, "DisplayName");
		   					if ("RecoveryManager Plus".equals(displayName)) { // No I18N
		   						command = String.format(getDataCmd, searchLocation, "Readme");
		   						data = ProcessUtil.executeAndGetOutput(false, "cmd.exe", "/c " + command);
		   						// The third output line must name the Readme value. The first
		   						// location that has it ends the search.
		   						if (data != null && !data.isEmpty() && data.get(2).contains("Readme")) {
		   							deleteNotify = true;
		   							break;
		   						}
		   					}
		   				}
		   			}
		   			if(deleteNotify){
		    			LogWriter.general.severe("Deleting registry notification");
						dobj.deleteRow(row);
						per.update(dobj);
						LogWriter.general.severe("Deleted registry notification");
		    		}
		    		// Returns whenever the flag was true, whether or not the row was deleted.
		    		return;
	    		}
	    	}
	    	
		}
		catch(Exception e){
			LogWriter.general.severe("Registry notification delete failed");
			e.printStackTrace();
		}
	}
	
	private void uninstallRMPFileMounter()
	{
		try
		{
			boolean value = false;
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SystemParams"));
			query.addSelectColumn(Column.getColumn("SystemParams", "*"));
			Criteria crit = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "INSTALL_DRIVERS", QueryConstants.EQUAL);
			query.setCriteria(crit);
			DataObject dataobj = CommonUtil.getPersistence().get(query);
			if(!dataobj.isEmpty())
			{
				Row row = dataobj.getFirstRow("SystemParams");
				String paramValue = String.valueOf(row.get("PARAM_VALUE"));
				value = Boolean.parseBoolean(paramValue);
			}
			if(PersistenceInitializer.isColdStart() || value == true)
			{
				int deleteStatus = RMPMountManager.deleteRMPDriver();
				LogWriter.bmr.info("uninstallRMPFileMounter status : "+deleteStatus);
				String serverHome = System.getProperty("server.dir");
				String productBin = serverHome + File.separator + "bin" + File.separator + "driver"+File.separator ;
				int vdkUninstall = RMPMountManager.uninstallVdk(productBin+"BMR\\vdk.exe");
				LogWriter.bmr.info("vdkUninstall: "+vdkUninstall);
				if(vdkUninstall == 0)
					LogWriter.bmr.info("vdkUninstall success");
				updateDriversInstallStatus(false);
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Upserts the INSTALL_DRIVERS parameter as the text "true" or "false": it inserts a row when
	 * none exists, otherwise runs an update query on that name.
	 */
	public static void updateDriversInstallStatus(boolean value)
	{
		try
		{
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SystemParams"));
			query.addSelectColumn(Column.getColumn("SystemParams", "*"));
			Criteria crit = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "INSTALL_DRIVERS", QueryConstants.EQUAL);
			query.setCriteria(crit);
			DataObject dataobj = CommonUtil.getPersistence().get(query);
			if(dataobj.isEmpty())
			{
				DataObject dobj = new WritableDataObject();
				Row row = new Row("SystemParams");
				row.set("PARAM_NAME","INSTALL_DRIVERS");
				row.set("PARAM_VALUE", Boolean.toString(value));
				dobj.addRow(row);
				// The insert uses the Persistence bean looked up by name, while the read and the
				// update use CommonUtil.getPersistence.
				Persistence per = (Persistence) BeanUtil.lookup("Persistence");
	        	per.add(dobj);
        	
			}
			else
			{
				Criteria criteria = new Criteria(Column.getColumn("SystemParams","PARAM_NAME"),"INSTALL_DRIVERS", QueryConstants.EQUAL);
				UpdateQuery upquery = new UpdateQueryImpl("SystemParams");
				upquery.setUpdateColumn("PARAM_VALUE",Boolean.toString(value));
				upquery.setCriteria(criteria);
				CommonUtil.getPersistence().update(upquery);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Parses reg query value lines of the form name, type, value, separated by runs of spaces, and
	 * returns the value of the first line whose name matches, or null. Example: "DisplayName"
	 * followed by four spaces, "REG_SZ", four spaces and "Foo Bar" becomes three-space gaps,
	 * splits into "DisplayName", " REG_SZ" and " Foo Bar", and returns "Foo Bar".
	 */
	private String getData(List<String> data, String keyName) {
		for (String d : data) {
			if (d != null && !d.isEmpty()) {
				d = d.trim().replace("   ", "  ");
				String dataArray[] = d.split("  ");
				// Exactly three pieces are required. A value containing two adjacent spaces splits
				// into more pieces, and that line is skipped.
				if (dataArray.length == 3 && dataArray[0].equals(keyName)) {
					return dataArray[2].trim();
				}
			}
		}
		return null;
	}
}
