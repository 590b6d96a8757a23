/*
 * Runs one scheduled Office 365 mailbox backup as a Runnable. run takes the schedule's lock,
 * registers this collector with the account and the repository node, and calls doBackup. doBackup
 * records each phase as a step row keyed by backupIdentifier. It checks the license, repository
 * availability, disk space and index templates, connects to the organization, and hands each
 * configured mailbox to a MailboxBackupThread in a pool, waiting for the pool to end. Those
 * threads call back here to add item counts, sizes, indexed document counts and folders to
 * recount. Afterwards folders are recounted, retention deletes old items, folders are recounted
 * again, and both success and failure paths finish with a last-run status, an audit update and a
 * notification.
 */
package com.calvodex.rmp.office365.flowhandler.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.es.node.NodeCollectionManager;
import com.calvodex.rmp.es.node.NodeMapper;
import com.calvodex.rmp.es.node.NodeMapper.Modules;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.MailboxDiscovery;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.O365Account;
import com.calvodex.rmp.office365.O365AccountManager;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.OperationInfo;
import com.calvodex.rmp.office365.backup.O365BackupServer;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.office365.explorer.CountUpdateObject;
import com.calvodex.rmp.office365.explorer.SearchObject;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxBackupThread;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxThreadPool;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance drives one run of one schedule; terminate may be called on it from another thread
 * while run is executing.
 */
public class BackupCollector implements Runnable 
{
	/**
	 * Supplies the backup id and the lockCheck/lockRelease pair that gates run.
	 */
	Backup backupObject=null;
	Long scheduleId=null;
	/**
	 * Set true in run's finally, whether the backup ran, was left to the queue, or threw.
	 */
	boolean isCompleted;
	/**
	 * Not set by the constructor; doBackup passes it to every step, status and audit update, so
	 * the caller sets it through setBackupIdentifier before the run starts.
	 */
	public Long backupIdentifier = null;
	public Long backupId=null,accountID=null; 
	String initiator=null;
	JSONObject backupDetails=null;
	JSONObject repoDetails=null;
	NodeMapper nodeMapper = null;
	
	/**
	 * Running totals that mailbox threads add to concurrently through setItemsCount and
	 * setBackupSize.
	 */
	AtomicLong backupItemsCount=null,backupSize=null; 
	Date backupStartTime=null;
	/**
	 * Null until doBackup reaches the mailbox phase; terminate checks for null before stopping it.
	 */
	MailboxThreadPool mbxThreadPool;
	/**
	 * Still null when the OperationInfo is built in doBackup; it is assigned from the account's
	 * EXCHANGE_TYPE property only after the repository and index checks.
	 */
	public Integer exchangeType = null;
	/**
	 * Stays empty unless exchangeType is 1, in which case it is taken from the account's
	 * AZURE_ENVIRONMENT.
	 */
	public String ewsUrl="";
	/**
	 * Set by terminate; doBackup checks it once on entry and waitForIndexing checks it on every
	 * poll.
	 */
	public boolean  forceTerminated=false;
	/**
	 * terminate iterates this list from another thread, and the copy-on-write list lets that
	 * iteration run while the list changes; doBackup clears it once the pool has ended.
	 */
	public List<MailboxBackupThread> runningMailboxBackupThreads=new CopyOnWriteArrayList<MailboxBackupThread>();
	/**
	 * doBackup appends the schedule's own excluded ids to these without removing duplicates.
	 */
	public List<Integer> excludedFolderIds=new ArrayList<Integer>(Arrays.asList(1,3,5,6,7,8,10,11,12)); //{'undefined','Drafts', 'Sent Items', 'JunkEmail', 'Search Folders','Common Views','Conversation History','Calendar Logging','View States'}
	OperationInfo operationInfo=null;
	O365Account o365Account=null;
	Long auditPK=null;
	/**
	 * Created at the start of doBackup; the failure handler also uses it unless the repository
	 * connection failed.
	 */
	RetentionTask retentionTask;

	/**
	 * Sum of the document counts that mailbox threads report through setIndexedDocsCount; added to
	 * the baseline to get the index total the recount waits for.
	 */
	private AtomicLong indexedDocsCount = new AtomicLong(0);
	/**
	 * Index document count taken just before connecting to the organization; it stays null if
	 * doBackup fails earlier, and the recount waits then fail on unboxing and write no counts.
	 */
	private Long itemsCountBeforeBackup = null;

	/**
	 * Maps backupIdentifier to mailbox id to the list of {folderId, docId} entries whose counts
	 * must be recounted; replaced by an empty map after a successful recount.
	 */
	private HashMap<Long, HashMap<Long, ArrayList<HashMap<String, String>>>> foldersToBeUpdated = new HashMap<>();
	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap<Long, HashMap<Long, ArrayList<HashMap<String, String>>>> getFoldersToBeUpdated() 
	{
		return foldersToBeUpdated;
	}
	
	/**
	 * Loads the schedule, account, repository and node for the backup. Any exception is only
	 * logged, so fields after the failing step stay null. For example, with no schedule row
	 * backupDetails is an empty object, getLong("O365_ACCOUNT_ID") throws, and accountID,
	 * o365Account, repoDetails and nodeMapper remain null.
	 */
	public BackupCollector(final Backup backupObject,final Long scheduleId, String initiator, long auditPK)  
	{
		try 
		{
			LogWriter.office365.info("API called: BackupCollector.BackupCollector(Backup backupObject,"+scheduleId+")");
			this.backupObject=backupObject;
			this.scheduleId=scheduleId;
			this.isCompleted=false;
			this.backupId=backupObject.getBackupId();
			this.initiator=initiator;
			this.backupItemsCount=new AtomicLong(0);
			this.backupSize=new AtomicLong(0);
			this.backupStartTime=new Date();
			this.backupDetails=getBackupDetails(backupId);
			this.accountID=backupDetails.getLong("O365_ACCOUNT_ID");
			this.o365Account=O365AccountManager.getCollectionManager().getO365tAccountObject(accountID);
			this.repoDetails =O365BackupServer.getRepositoryDetails(backupId);
			this.nodeMapper=NodeCollectionManager.getCollectionManager().getNodeObject(repoDetails.getLong("REPOSITORY_ID"));
			this.auditPK = auditPK;
			LogWriter.office365.severe("BackupCollector Object Created");
		}
		catch(Exception ex) 
		{
			LogWriter.office365.severe(LogWriter.getStackTrace(ex));
		}
	}

	/** -------------------------------------------------------------------------------------------- 
	 * This is the function where backup initiation goes through.
	 * @see java.lang.Runnable#run()
	 */
	public void run() 
	{
		LogWriter.office365.info("API called: BackupCollector.run()");
		try 
		{
			// When the lock is not granted no backup work is done here; the finally below still
			// marks completion and calls lockRelease.
			if(backupObject.lockCheck()) 
			{
				LogWriter.office365.severe("BackupCollector with backup id : ["+backupId+"] started Running");
				// Registration on both the account and the node mapper is undone once doBackup
				// returns, whether normally or by throwing.
				this.o365Account.registerBackup(this);
				this.nodeMapper.registerOperation(backupId, Modules.EXCHANGE_BACKUP);
				try
				{
					this.doBackup();
				}
				finally
				{
					this.o365Account.removeBackup(this);
					this.nodeMapper.removeOperation(backupId, Modules.EXCHANGE_BACKUP);
				}
			}
			else
			{
				LogWriter.office365.severe("Will automatically be queued");
			}
		}
		catch(Exception e) 
		{
			LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		finally 
		{
			// These run on every path out of run, including the one where lockCheck returned
			// false.
			this.isCompleted=true;
			backupObject.lockRelease();
			LogWriter.office365.severe("BackupCollector with backup id : ["+backupId+"] unlocked");
		}
	}

	public boolean isBackupCompleted()
	{
		return isCompleted;
	}
	/**
	 * Adds rather than replaces, since each mailbox thread reports its own share: calls with 10
	 * and then 5 leave a total of 15.
	 */
	public void setItemsCount(Long count) 
	{
		backupItemsCount.addAndGet(count);
	}
	public Long getItemsCount() 
	{
		return backupItemsCount.get();
	}
	/**
	 * Accumulates like setItemsCount.
	 */
	public void setBackupSize(Long size) 
	{
		backupSize.addAndGet(size);
	}
	public Long getBackupSize()
	{
		return backupSize.get();
	}
	/**
	 * Must be called before run so that step rows and status updates have a key.
	 */
	public void setBackupIdentifier(long backupIdentifier) {
		this.backupIdentifier = backupIdentifier;
	}
	
	/** -------------------------------------------------------------------------------------------- 
	 * This is the function where backup hierarchy goes through.
	 */
	public void doBackup() throws Exception
	{
		// Checked only on entry; if terminate came first, the method returns without writing
		// steps, statuses or a notification.
		if(forceTerminated)
		{
			return;
		}

		SimpleDateFormat dateFormat; 
		// getBackupDetails returns an object even when no row exists; an empty one makes
		// getJSONArray below throw outside the try, so run's catch logs it.
		if(this.backupDetails!=null)
		{
			this.retentionTask = new RetentionTask(this.backupId, this.backupDetails, this.backupStartTime, this);
			Date dateToCheck = O365BackupUtil.getRetentionDate(this.backupDetails, this.backupStartTime);
			dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			// An empty string is passed to every mailbox thread when no retention date applies.
			String retentionDateToCheck = dateToCheck == null ? "" : dateFormat.format(dateToCheck);
			ArrayList list=JSONArrayUtil.toArrayList(this.backupDetails.getJSONArray("EXCLUDED_FOLDER_IDS"));
			excludedFolderIds.addAll(list);
			LogWriter.office365.info("Backup Collector::doBackup : BackupId="+this.backupId+", Backup Identifier="+this.backupIdentifier+", Retention Date="+ retentionDateToCheck + ", Excluded Folders="+excludedFolderIds.toString());
			// Declared outside the try so the catch can close the open step and choose the final
			// status.
			Long stepId = null, connectionTime = null;
			Date tempDate =  new Date(),connectDate=null;
			boolean failedBeforeMailboxEnumeration=false;
			// Stays null unless the mailbox pool finished, so earlier failures pass null to
			// updateAuditOperationStatus.
			JSONObject completedInfo=null;
			try
			{
				operationInfo=new OperationInfo(this.accountID, OperationType.Backup,backupStartTime,exchangeType,initiator);
				RmpResourceBundle resBundle=ResourceBundleMgr.getInstance().getBundle();
				// Status -1 marks the run as in progress before any check. The step rows use the
				// codes that hasAllTheMbxsCompleted reads: 0 failed, 1 success, 2 warning,
				// anything else running.
				O365BackupUtil.updateBackupOperationStatus(backupIdentifier,-1);
				O365BackupUtil.updateLastRunStatus(backupId,-1);
				O365BackupUtil.updateAuditOperationStatus(auditPK, backupIdentifier, completedInfo);
				O365BackupUtil.updateLastRunTime(backupId);

				// Calls ending in 0L open a new step and return its id, and later calls pass that
				// id back to close it; here the start step is opened and closed at once.
				stepId = O365BackupUtil.updateSteps(backupIdentifier, "Backup job started", 0L, -1, "Job Started", 0L, 0L);
				O365BackupUtil.updateSteps(backupIdentifier, "Backup job started", 0L, 1, "Job Started", 0L, stepId);

				// A failed mailbox refresh is only recorded as a failed step; the backup goes on.
				if(!MailboxManagerServer.isMailboxRefreshSuccessful())
				{
					stepId = O365BackupUtil.updateSteps(backupIdentifier, "Performing Mailbox Refresh for organization", 0L, -1, "", 0L, 0L);
					JSONObject errorStatus = MailboxDiscovery.retryMailboxesMigration();
					if(errorStatus == null)
					{
						O365BackupUtil.updateSteps(backupIdentifier, "Successfully refreshed mailboxes",0L, 1, "Performing Mailbox Refresh for organization", 0L, stepId);
					}
					else
					{
						O365BackupUtil.updateSteps(backupIdentifier, "Mailbox Refresh failed.", 0L, 0, errorStatus.getString("statusMsg"), 0L, stepId);
					}
				}
				//License verification starts
				if(LicenseUtil.getDaysToExpire() < 0)
				{
					O365BackupUtil.updateSteps(backupIdentifier, "License Verification", 0L, 0, "License has expired. Please upgrade your license.", 0L, 0L);
					stepId = O365BackupUtil.updateSteps(backupIdentifier,"Post processing and stats updation", 0L, -1, "Post processing and stats updation", 0L, 0L);
					operationInfo.setFailureMessage("License has expired. Please upgrade your license");
					failedBeforeMailboxEnumeration=true;
					operationInfo.setOperationStatus(OperationStatus.Failed);
					operationInfo.setTotalCount(0L);
					operationInfo.setTimeTaken(((new Date().getTime()-backupStartTime.getTime())/1000)+1);
					throw new Exception();
				}
				//License verification ends
				stepId = O365BackupUtil.updateSteps(backupIdentifier, "Connecting to repository "+repoDetails.getString("REPOSITORY_NAME"), 0L, -1, "Connecting to repository "+repoDetails.getString("REPOSITORY_NAME"), 0L, 0L);
				tempDate = new Date();
				boolean repositoryQueued=false;
				// Polls every 10 seconds for as long as the node is in use by the cluster or by a
				// repository change for this backup, updating the queued step each time.
				do
				{
					if(ESClusterUtil.isNodeInUse(nodeMapper) || nodeMapper.isNodeInUse(Modules.EXCHANGE_REPOSITORY_CHANGE,backupId))
					{
						repositoryQueued=true;
						O365BackupUtil.updateSteps(backupIdentifier, "Connecting to repository has been queued", (new Date().getTime()-tempDate.getTime())/1000, -1, repoDetails.getString("REPOSITORY_NAME") + " is in use. Request has been queued.", 0L, stepId);   
						Thread.sleep(10*1000);
					}
					else
					{
						// After a wait the repository details are reloaded and the registration is
						// moved from the old node to the new one. Because the field is replaced,
						// the removal in run's finally acts on the new node.
						if(repositoryQueued)
						{
							repoDetails=O365BackupServer.getRepositoryDetails(backupId);
							this.nodeMapper.removeOperation(backupId, Modules.EXCHANGE_BACKUP);
							this.nodeMapper=NodeCollectionManager.getCollectionManager().getNodeObject(repoDetails.getLong("REPOSITORY_ID"));
							this.nodeMapper.registerOperation(backupId, Modules.EXCHANGE_BACKUP);
							O365BackupUtil.updateSteps(backupIdentifier, "Connecting to repository "+repoDetails.getString("REPOSITORY_NAME"), (new Date().getTime()-tempDate.getTime())/1000, -1, "Connecting to repository "+repoDetails.getString("REPOSITORY_NAME"), 0L, stepId);   

						}
						// An empty result, or a first entry whose STATUS_MSG is not the success
						// key, fails with the exact message that the catch below recognises to
						// skip retention.
						JSONArray repoStats = ESClusterDetails.refreshNode(repoDetails, false);
						LogWriter.office365.info("Repository status : "+ repoStats.toString());
						if(repoStats.length() == 0)
						{
							O365BackupUtil.updateSteps(backupIdentifier, "Connecting to repository", 0L, 0, "Connecting to repository " + repoDetails.getString("REPOSITORY_NAME") + " failed.", 0L, stepId);    
							stepId = O365BackupUtil.updateSteps(backupIdentifier, "Post processing and stats updation", 0L, -1, "Post processing and stats updation", 0L, 0L);
							operationInfo.setFailureMessage("Connecting to repository "+repoDetails.getString("REPOSITORY_NAME") + " failed.");
							failedBeforeMailboxEnumeration = true;
							operationInfo.setOperationStatus(OperationStatus.Failed);
							operationInfo.setTotalCount(0L);
							operationInfo.setTimeTaken(((new Date().getTime()-backupStartTime.getTime())/1000)+1);
							throw new Exception("Connecting to repository failed.");
						} 
						else if((repoStats.length() > 0) && (!repoStats.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful")))
						{
							O365BackupUtil.updateSteps(backupIdentifier, "Connecting to repository", 0L, 0, "Connecting to repository " + repoDetails.getString("REPOSITORY_NAME") + " failed.", 0L, stepId);    
							stepId = O365BackupUtil.updateSteps(backupIdentifier, "Post processing and stats updation", 0L, -1, "Post processing and stats updation", 0L, 0L);
							operationInfo.setFailureMessage("Connecting to repository "+repoDetails.getString("REPOSITORY_NAME") + " failed.");
							failedBeforeMailboxEnumeration = true;
							operationInfo.setOperationStatus(OperationStatus.Failed);
							operationInfo.setTotalCount(0L);
							operationInfo.setTimeTaken(((new Date().getTime()-backupStartTime.getTime())/1000)+1);
							throw new Exception("Connecting to repository failed.");
						}
						break;
					}
				}
				while(true);

				// The duration shown is measured from before the queue loop, so it includes any
				// waiting.
				O365BackupUtil.updateSteps(backupIdentifier, "Successfully connected to repository "+repoDetails.getString("REPOSITORY_NAME"), (new Date().getTime()-tempDate.getTime())/1000, 1, "Successfully connected to repository "+repoDetails.getString("REPOSITORY_NAME"), 0L, stepId);   

				// A true result means there is not enough free space.
				if(ESUtil.spaceCheck()) 
				{
					O365BackupUtil.updateSteps(backupIdentifier, "Insufficient storage space", 0L, 0, "Disk free space should be at least 2GB.", 0L, 0L);
					stepId = O365BackupUtil.updateSteps(backupIdentifier,"Post processing and stats updation", 0L, -1, "Post processing and stats updation", 0L, 0L);
					operationInfo.setFailureMessage("Insufficient storage space. Disk free space should be at least 20% of the total.");
					failedBeforeMailboxEnumeration=true;
					operationInfo.setOperationStatus(OperationStatus.Failed);
					operationInfo.setTotalCount(0L);
					operationInfo.setTimeTaken(((new Date().getTime()-backupStartTime.getTime())/1000)+1);
					throw new Exception();
				}

				// Both templates must be ready; if the first wait fails the second is not
				// attempted.
				if(!ESIndexer.waitForTemplateIndexing("o365mailbox") || !ESIndexer.waitForTemplateIndexing("o365mailboxdata"))
				{
					O365BackupUtil.updateSteps(backupIdentifier, "Backup has failed", 0L, 0, "Please try after sometime.", 0L, 0L);
					stepId = O365BackupUtil.updateSteps(backupIdentifier,"Post processing and stats updation", 0L, -1, "Post processing and stats updation", 0L, 0L);
					operationInfo.setFailureMessage("Backup has failed. Please try after sometime.");
					failedBeforeMailboxEnumeration=true;
					operationInfo.setOperationStatus(OperationStatus.Failed);
					operationInfo.setTotalCount(0L);
					operationInfo.setTimeTaken(((new Date().getTime()-backupStartTime.getTime())/1000)+1);
					throw new Exception();
				}

				// Baseline for the recount waits; from here on waitBeforeRetention and
				// waitAfterRetention can compute their targets.
				this.setItemsCountBeforeBackup();

				Properties accountDetails = TenantConfigurationServer.getO365AccountProps(accountID);
				String organizationName;
				exchangeType = Integer.parseInt(accountDetails.getProperty("EXCHANGE_TYPE"));
				organizationName = accountDetails.getProperty("O365_ACCOUNT");
				connectDate = new Date();
				stepId = O365BackupUtil.updateSteps(backupIdentifier, "Connecting to organization " + organizationName, 0L, -1, "", 0L, 0L);

				if(exchangeType==1)
				{
					int azureEnvironment = Integer.parseInt(accountDetails.getProperty("AZURE_ENVIRONMENT"));
					ewsUrl = O365Constants.getEwsEndPoint(azureEnvironment);
				}
				// The returned map carries a "status" value and an "errorMsg" resource key, which
				// is looked up in the bundle if the connection fails.
				HashMap connectionStatus = ExchangeManagedNative.connectToOrganization(accountDetails,ewsUrl,accountID,exchangeType);

				operationInfo.setTenantName(organizationName);
				operationInfo.setOperationStatus(OperationStatus.Initiated);
				operationInfo.setExchangeType(exchangeType);

				connectionTime = new Date().getTime() - connectDate.getTime();
				// The status is read through toString, so both a Boolean and the string "true"
				// count as success.
				if(Boolean.parseBoolean(connectionStatus.get("status").toString())) 
				{
					O365BackupUtil.updateSteps(backupIdentifier, "Successfully connected to organization " + organizationName, connectionTime/1000, 1, "Connecting to " + organizationName , 0L, stepId);   
					tempDate = new Date();
					stepId = O365BackupUtil.updateSteps(backupIdentifier, "Enumerating mailboxes configured for this schedule",
							0L, -1,
							"",
							0L, 0L);	
					JSONArray mbxsForBackup= O365BackupServer.getConfiguredMailboxes(backupId);
					connectionTime = new Date().getTime() - tempDate.getTime();
					operationInfo.setMailboxCount(mbxsForBackup.length());
					// Zero configured mailboxes ends the run as failed before any thread starts.
					if(mbxsForBackup.length() == 0)
					{
						O365BackupUtil.updateSteps(backupIdentifier, "Enumerating mailboxes configured for this schedule", connectionTime/1000, 0, "No mailboxes available for backup", 0L, stepId);   
						stepId = O365BackupUtil.updateSteps(backupIdentifier, "Post processing and stats updation",0L, -1,"Post processing and stats updation",0L, 0L);
						failedBeforeMailboxEnumeration = true;
						operationInfo.setFailureMessage("No mailboxes available for backup");
						operationInfo.setOperationStatus(OperationStatus.Failed);
						operationInfo.setTimeTaken(((new Date().getTime()-backupStartTime.getTime())/1000)+1);
						throw new Exception();
					}
					
					ArrayList<Long> mailboxIds = new ArrayList<>();
					for(int i=0; i < mbxsForBackup.length() ; i++)
					{
						mailboxIds.add((Long)mbxsForBackup.getJSONObject(i).get("MAILBOX_ID"));
					}
					// Receives the full list of mailbox ids before any mailbox thread starts.
					SearchObject.preCheckForIndicesToBeDeleted(this.backupId, mailboxIds);
					
					O365BackupUtil.updateSteps(backupIdentifier, "Mailboxes enumerated : "+mbxsForBackup.length()+"", connectionTime/1000, 1, "", 0L, stepId);   
					// The pool has 5 threads, or 3 when the local heap size divided by 1024 or the
					// repository's JVM_HEAP_SIZE is below 2.0; a local value of 1536 gives 1.5 and
					// so 3 threads.
					int mailboxThreadPoolCount = 5,i;
					if(Double.compare(ESUtil.getLocalESHeapSize()/1024.0, 2.00) < 0 || Double.compare(this.repoDetails.getDouble("JVM_HEAP_SIZE"), 2.0) < 0)
					{
						mailboxThreadPoolCount = 3;
					}
					mbxThreadPool = new MailboxThreadPool(mailboxThreadPoolCount);					
					Properties accountProps;
					MailboxBackupThread mailboxBackupThread;
					JSONObject mbxInfo;
					for( i=0; i < mbxsForBackup.length() ; i++)
					{
						// Each thread gets its own copy of the account properties, so the mailbox
						// keys set below do not leak between threads.
						accountProps=(Properties)accountDetails.clone();
						mbxInfo=mbxsForBackup.getJSONObject(i);
						accountProps.put("MAILBOX_UPN", mbxInfo.get("UPN").toString());
						accountProps.put("MAILBOX_ID",(Long)mbxInfo.get("MAILBOX_ID"));
						accountProps.put("IS_LICENSED", mbxInfo.get("IS_LICENSED"));
						accountProps.put("IS_DELETED", mbxInfo.get("IS_DELETED"));
						accountProps.put("DISPLAY_NAME", mbxInfo.getString("DISPLAY_NAME"));
						accountProps.put("MAILBOX_TYPE", mbxInfo.get("MAILBOX_TYPE").toString());
						mailboxBackupThread = new MailboxBackupThread(accountProps,this.backupIdentifier,this.backupId, retentionDateToCheck,this);

						mbxThreadPool.runTask(mailboxBackupThread);	
					}
					// shutDown accepts no new tasks; the loop then polls every 3 seconds until all
					// queued tasks end, logging interrupts and continuing.
					mbxThreadPool.shutDown();

					while(!mbxThreadPool.isTerminated()) 
					{
						try 
						{
							Thread.sleep(3000L);
						} 
						catch (InterruptedException e) 
						{
							LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
						}
					}
					this.runningMailboxBackupThreads.clear();
					// Counts mailbox step statuses and also marks leftover in-progress steps as
					// failed in the database.
					completedInfo=hasAllTheMbxsCompleted();
					operationInfo.setCompletedInfo(completedInfo);
					operationInfo.setTotalCount(getItemsCount());
					stepId = O365BackupUtil.updateSteps(backupIdentifier, "Post processing and stats updation", 0L, -1, "Post processing and stats updation", 0L, 0L);
					 tempDate = new Date();
					// With true, this recounts the folders that the mailbox threads recorded once
					// their documents are indexed, before retention deletes anything.
					this.updateFolderDetails(true);
					// Warnings do not block success: {failed 0, running 0, warning 2, success 8}
					// completes, runs retention, and then recounts with deletions subtracted.
					if(completedInfo.getInt("failed")<=0 && completedInfo.getInt("running")<=0)
					{
						this.retentionTask.deleteOldMailboxItems();
						this.updateFolderDetails(false);
						O365BackupUtil.finishPopulatingBackupOperation(backupIdentifier, 1, "Backup has been completed", getItemsCount(), getBackupSize(), true);  
						O365BackupUtil.updateSteps(backupIdentifier, "Post Processing and Stats Updation", (new Date().getTime()-tempDate.getTime())/1000+1, 1, "Post Processing and Stats Updation." , 0L, stepId);               
						O365BackupUtil.updateLastRunStatus(backupId,1);
						O365BackupUtil.updateAuditOperationStatus(auditPK, backupIdentifier, completedInfo);
						operationInfo.setTotalCount(getItemsCount());
						operationInfo.setTimeTaken(((new Date().getTime()-backupStartTime.getTime())/1000)+1);
						operationInfo.setTimeTaken(((new Date().getTime()-backupStartTime.getTime())/1000)+1);
						operationInfo.setOperationStatus(OperationStatus.Completed);
						operationInfo.setBackupSize(getBackupSize());
						LogWriter.office365.info("Mail: Calling NotificationAPI.notifyOffice365() from BackupCollector.doBackup() for Schedule ID : "+scheduleId);
						NotificationAPI.notifyOffice365(NotificationType.ExchangeBackup, operationInfo);
						// Returning here skips the failure handler.
						return;
					}
					operationInfo.setOperationStatus(OperationStatus.Failed);
					operationInfo.setFailureMessage("Backup has failed. Please try after sometime.");
					operationInfo.setTimeTaken(((new Date().getTime()-backupStartTime.getTime())/1000)+1);
					LogWriter.office365.info("Mail: Calling NotificationAPI.notifyOffice365() from BackupCollector.doBackup() for Schedule ID : "+scheduleId);
					operationInfo.setBackupSize(getBackupSize());
					// failedBeforeMailboxEnumeration stays false, so the final status is 0. For
					// example, 2 failed and 1 running gives "[3] Mailboxes could not be backed
					// up".
					throw new Exception("["+(completedInfo.getInt("failed") + completedInfo.getInt("running") )+"] Mailboxes could not be backed up");

				}
				// Reached only when the organization connection failed, since the success branch
				// always returns or throws.
				String errorMsg=resBundle.getString(connectionStatus.get("errorMsg").toString());
				O365BackupUtil.updateSteps(backupIdentifier, "Connecting to organization " + organizationName + " Failed.", connectionTime/1000, 0, errorMsg, 0L, stepId);
				stepId = O365BackupUtil.updateSteps(backupIdentifier,"Post processing and stats updation", 0L, -1, "Post processing and stats updation", 0L, 0L);
				operationInfo.setFailureMessage("Connection to organization Failed ");
				operationInfo.setAdditionalInfo(errorMsg);
				failedBeforeMailboxEnumeration=true;
				operationInfo.setOperationStatus(OperationStatus.Failed);
				operationInfo.setTotalCount(0L);
				operationInfo.setTimeTaken(((new Date().getTime()-backupStartTime.getTime())/1000)+1);
				throw new Exception();
			}
			catch(Exception ex)
			{
				// Retention is skipped only for a repository connection failure; every other
				// failure, including license, space and mailbox failures, still deletes old items.
				if(ex.getMessage() != null && ex.getMessage().equalsIgnoreCase("Connecting to repository failed."))
				{

				}
				else
				{
					this.retentionTask.deleteOldMailboxItems();
				}
				
				// Recounts after retention on every failure; it writes nothing if the index wait
				// fails, for example when the baseline was never taken.
				this.updateFolderDetails(false);
				// 4 marks a failure before the mailbox phase; 0 marks a failure during or after
				// it.
				O365BackupUtil.finishPopulatingBackupOperation(backupIdentifier, failedBeforeMailboxEnumeration?4:0, "Backup has failed", getItemsCount(), getBackupSize(), true);   
				// Closes the post-processing step that each failure opened just before throwing.
				O365BackupUtil.updateSteps(backupIdentifier, "Post Processing and Stats Updation", (new Date().getTime()-tempDate.getTime())/1000+1, 1, "Post Processing and Stats Updation.", 0L, stepId);               
				O365BackupUtil.updateLastRunStatus(backupId,0);
				O365BackupUtil.updateAuditOperationStatus(auditPK, backupIdentifier, completedInfo);
				operationInfo.setTimeTaken(((new Date().getTime()-backupStartTime.getTime())/1000)+1);
				LogWriter.office365.info("Mail: Calling NotificationAPI.notifyOffice365() from BackupCollector.doBackup()");
				NotificationAPI.notifyOffice365(NotificationType.ExchangeBackup, operationInfo);
				LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
			}
		}
	} 

	/** -------------------------------------------------------------------------------------------- 
	 * Fetches the backup schedule details using backup id
	 */
	private JSONObject getBackupDetails(Long backupId)
	{
		LogWriter.office365.info("API called: BackupCollector.getBackupDetails("+backupId+")");
		// Returned empty when no row matches or the query throws.
		JSONObject backupDetails = new JSONObject();
		try 
		{
			Criteria criteria =  new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId,QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPO365BackupSchedule", criteria);
			if(!dataObject.isEmpty())
			{
				Row backupScheduleRow = dataObject.getFirstRow("RMPO365BackupSchedule");
				backupDetails.put("BACKUP_ID", backupScheduleRow.get("BACKUP_ID"));
				backupDetails.put("O365_ACCOUNT_ID",backupScheduleRow.get("O365_ACCOUNT_ID"));
				backupDetails.put("SCHEDULE_NAME", backupScheduleRow.get("BACKUP_SCHEDULE_NAME"));
				backupDetails.put("RETENTION_COUNT", backupScheduleRow.get("RETENTION_COUNT"));
				backupDetails.put("RETENTION_TYPE", backupScheduleRow.get("RETENTION_TYPE"));
				// The column holds JSON array text, which is parsed so doBackup can read it with
				// getJSONArray.
				backupDetails.put("EXCLUDED_FOLDER_IDS",new JSONArray(backupScheduleRow.get("EXCLUDED_FOLDER_IDS").toString()));
			}
		}
		catch(Exception e)
		{
			LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return backupDetails;
	}

	/** -------------------------------------------------------------------------------------------- 
	 * Checks if all the selected mailboxes in a backup schedule has completed backup, or if any of them in the middle of the backup and return the backup status of mailboxes.
	 */
	private JSONObject hasAllTheMbxsCompleted()
	{
		JSONObject backupStatus=new JSONObject();
		JSONArray backupSteps;
		LogWriter.office365.info("API called: BackupCollector.hasAllTheMbxsCompleted()");
		int failed=0,success=0,warning=0,running=0;
		try 
		{
			backupSteps = O365BackupUtil.getBackupScheduleSteps(backupIdentifier);
			JSONObject backupstep;
			for(int i=0;i<backupSteps.length();i++) 
			{
				backupstep=backupSteps.getJSONObject(i);
				// Steps with mailbox id 0 are job-level steps and are not counted.
				if(Long.compare(backupstep.getLong("mailboxId"),0)!=0) 
				{
					if(backupstep.getInt("status")==0)
					{
						failed++;
					}
					else if(backupstep.getInt("status")==2)
					{
						warning++;
					}
					else if(backupstep.getInt("status")==1)
					{
						success++;
					}
					else
					{
						running++;
					}
				}
			}
			backupStatus.put("failed", failed);
			backupStatus.put("success", success);
			backupStatus.put("warning", warning);
			backupStatus.put("running", running);
			
			// This runs after counting, so a step still at -1 is reported as running in the result
			// even though its row is now stored as 0.
			Criteria criteria=new Criteria(new Column("RMPO365BackupSteps","BACKUP_IDENTIFIER"),backupIdentifier,QueryConstants.EQUAL);
			criteria=criteria.and(new Column("RMPO365BackupSteps","BACKUP_STEP_STATUS"),-1,QueryConstants.EQUAL);
			DataObject stepsDobj=CommonUtil.getPersistence().get("RMPO365BackupSteps",criteria);
			Iterator stepsIterator=stepsDobj.getRows("RMPO365BackupSteps");
			while(stepsIterator.hasNext())
			{
				Row row=(Row)stepsIterator.next();
				row.set("BACKUP_STEP_STATUS",0);
				stepsDobj.updateRow(row); 
			}
			CommonUtil.getPersistence().update(stepsDobj);
		} 
		catch (Exception ex) 
		{
			LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
		}
		return backupStatus;
	}
	
	public void terminate()
	{
		try 
		{
			LogWriter.office365.info("BackupCollector : terminate() called..");
			// Set first so that doBackup and waitForIndexing see it even if the pool is not yet
			// running.
			forceTerminated=true;
			if(auditPK != 0) 
			{
				RMPAuditHandler.updateAuditDetails(auditPK, "Interrupted", null);  
			}
			// Before the mailbox phase the pool is null and only the flag and audit entry change.
			if(this.mbxThreadPool!=null && !this.mbxThreadPool.isTerminated())
			{
				// Stops the pool, tells each listed mailbox thread to terminate, then blocks
				// without a practical time limit until the executor ends.
				ExecutorService executorService=mbxThreadPool.terminate();
				for(MailboxBackupThread mailboxBackupThread:runningMailboxBackupThreads)
				{
					mailboxBackupThread.terminate();
				}
				try 
				{
					LogWriter.office365.info("Awaiting MailboxThreadpool Termination..");
					executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
					LogWriter.office365.info("MailboxThreadpool Termination completed..");
				} 
				catch (Exception ex) 
				{
					LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
				}
			}
		}
		catch(Exception e) 
		{
			LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
	}
	// setting and getting and function related to count(attachments, mails etc) verification and folder's count updation
	private void setItemsCountBeforeBackup(){
		// Counts the documents in all indices matching the pattern for this backup id; this is the
		// baseline for both recount waits.
		itemsCountBeforeBackup = ESIndexer.getIndexedDocsCountWithRetry("o365mailbox_*_"+backupId);
		LogWriter.office365.info("["+backupIdentifier+"] " + "itemsCountBeforeBackup: " + itemsCountBeforeBackup);
	}
	private Long getItemsCountBeforeBackup(){
		return itemsCountBeforeBackup;
	}
	/**
	 * Polls once a second until the index count equals count exactly. It returns false on
	 * termination or after 2 minutes, when the timeout exception is caught and logged; a null
	 * count ends the loop and returns true. Expecting 1200 and reading 1180, then 1200, returns
	 * true after about a second.
	 */
	private boolean waitForIndexing(Long count){
		Long newItemsCount = null;
		try {
			long startTime = System.currentTimeMillis();
			newItemsCount = ESRetriever.getItemsCountInAnIndex("o365mailbox_*_"+backupId);
			while(newItemsCount != null && count.compareTo(newItemsCount) != 0)
			{
				if(this.forceTerminated)
					return false;
				if(System.currentTimeMillis() - startTime > 2 * 60 * 1000) {
					throw new Exception("Waited for more than 2 minutes");
				}
				try{
					Thread.sleep(1000);
				}
				catch(Exception e){}
				newItemsCount = ESRetriever.getItemsCountInAnIndex("o365mailbox_*_"+backupId);
			}
			return true;
		} catch(Exception e) {
			LogWriter.office365.severe("Exception in BackupCollector.waitForIndexing (" + count + "/" + newItemsCount + "): " + LogWriter.getStackTrace(e));
		}
		return false;
	}
	/**
	 * Called by mailbox threads; adds rather than replaces.
	 */
	public synchronized void setIndexedDocsCount(Long count) {
		indexedDocsCount.addAndGet(count);
	}
	private long getIndexedDocsCount() {
		return indexedDocsCount.get();
	}
	/**
	 * Creates the inner map and list on first use, then appends one {folderId, docId} entry;
	 * repeated folders are appended again.
	 */
	public synchronized void setFoldersToBeUpdated(Long mailboxId, String folderId, String docId, long backupIdentifier) {
		HashMap<String, String> folder = new HashMap<>();
		folder.put("folderId", folderId);
		folder.put("docId", docId);
		if(!foldersToBeUpdated.containsKey(backupIdentifier))
			foldersToBeUpdated.put(backupIdentifier, new HashMap<>());
		if(!foldersToBeUpdated.get(backupIdentifier).containsKey(mailboxId))
			foldersToBeUpdated.get(backupIdentifier).put(mailboxId, new ArrayList<>());
		foldersToBeUpdated.get(backupIdentifier).get(mailboxId).add(folder);
	}
	/**
	 * This waits until the index reflects all additions (and, when beforeRetention is false, the
	 * deletions). It then recounts every recorded folder and mailbox and clears the map only on
	 * success. If the wait fails, the entries are kept and no counts are written.
	 */
	private void updateFolderDetails(boolean beforeRetention){
		LogWriter.office365.info(new StringBuilder().append("updateFolderDetails[")
				.append(this.backupIdentifier)
				.append("] ")
				.append(beforeRetention? "before retention" : "after retention")
				.toString()
		);
		ESIndexer indexer = null;
		try
		{
			indexer = new ESIndexer(new StringBuilder().append("updateFolderDetails[")
					.append(this.backupIdentifier)
					.append("]-")
					.append(beforeRetention? "before retention" : "after retention")
					.toString()
			);
			// A failed wait returns before any count is written, and the map keeps its entries for
			// the next call.
			if(beforeRetention && !waitBeforeRetention())
				return;
			else if(!beforeRetention && !waitAfterRetention())
				return;
			// The loop variable is the map key, not the field of the same name.
			for(long backupIdentifier : foldersToBeUpdated.keySet())
			{
				for(long mailboxId : foldersToBeUpdated.get(backupIdentifier).keySet())
				{
					// One count update per mailbox, all sharing this indexer.
					CountUpdateObject countUpdateObject = new CountUpdateObject(mailboxId, backupId, backupIdentifier, indexer);
					countUpdateObject.setFoldersToBeUpdated(foldersToBeUpdated.get(backupIdentifier).get(mailboxId));
					countUpdateObject.updateFoldersCount();
					countUpdateObject.updateMailboxCount();
				}
			}
			// The map is reset only after the indexer has finished its writes.
			indexer.waitForCompletion();
			foldersToBeUpdated = new HashMap<>();
		} catch(Exception e) {
			LogWriter.office365.severe("Exception in BackupCollector.updateFolderDetails" + LogWriter.getStackTrace(e));
		} finally {
			// Closed on every path, including an early return after a failed wait.
			if(indexer != null)
				indexer.close();
			LogWriter.office365.info(new StringBuilder().append("updateFolderDetails[")
					.append(this.backupIdentifier)
					.append("] ")
					.append(beforeRetention? "before retention" : "after retention")
					.append(" done")
					.toString()
			);
		}
	}
	private boolean waitBeforeRetention(){
		try 
		{
			// Target is baseline plus reported documents: 1000 before the backup plus 250 indexed
			// waits for 1250. A null baseline throws on unboxing and yields false.
			return waitForIndexing(getItemsCountBeforeBackup() + getIndexedDocsCount());
		}
		catch(Exception e) {	}
		return false;
	}
	private boolean waitAfterRetention(){
		try 
		{
			// Subtracts the items retention marked for deletion: 1000 + 250 - 40 waits for 1210.
			return waitForIndexing(getItemsCountBeforeBackup() + getIndexedDocsCount() - retentionTask.getItemsCountToBeDeleted());
		}
		catch(Exception e) {}
		return false;
	}
	// /setting and getting and function related to count(attachments, mails etc) verification and folder's count updation

}
