/*
 * Serves the dashboard's quick-backup actions: one path returns per-domain backup settings as
 * JSON, and every other request configures a domain as needed and then starts a backup for it. A
 * backup request passes licence and domain-status checks, then an optional credential update that
 * aborts on failure, then optional schedule saving, and ends in BackupInitiator.doBackup, whose
 * operation id goes back to the client. Static helpers do first-time setup for integrated use:
 * loading GPO seed XML into the database, adding Elasticsearch jars to the system class loader,
 * starting Elasticsearch and OU sync on background threads, filling empty DNS zone values,
 * creating domain tables and saving a default schedule. The public static initialConfigPending
 * flag is raised by enableDomainAdmp only while it sets up a domain that has no backup settings.
 */
package com.calvodex.rmp.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.ad.gpo.policies.PolicySettingUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.RMPCommonUtil;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.db.dbhelper.DomainTablesUtil;
import com.calvodex.rmp.es.ESTemplateIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.licensing.FunctionalityModel;
import com.calvodex.rmp.licensing.SubscriptionModel;
import com.calvodex.rmp.metracker.InfoTracker;
import com.calvodex.rmp.settings.AddDomainServ;
import com.calvodex.rmp.settings.BackupSettings;
import com.calvodex.rmp.settings.ConfigureBackupSettings;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.settings.DomainSettingsAction;
import com.calvodex.rmp.settings.dataobjects.BackupSettingsObject;
import com.calvodex.rmp.technician.RMPTechnicianHandler;
import com.calvodex.rmp.util.ADObjectsUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.util.RMPDomainNativeImpl;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance fields, so the servlet instance shares no per-request state; the only shared
 * state is the static initialConfigPending flag.
 */
public class QuickBackupNow extends HttpServlet {

    /**
     * True only while enableDomainAdmp configures a domain that has no backup settings. It is
     * cleared at the start and end of every call, including after an exception; this class only
     * writes it.
     */
    public static boolean initialConfigPending = false;

    /**
     * Processes requests for both HTTP
     * <code>GET</code> and
     * <code>POST</code> methods.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            // The settings read is answered before the req parameter is parsed, so it needs no
            // domain id and no subscription check. getPathInfo returns null when the request has
            // no extra path, and the outer catch then only prints the exception.
            if (request.getPathInfo().equals("/getQuickBackupData")) {
                getQuickBackupData(request, response);
                return;
            }
            // req is URL-encoded JSON whose key d is the domain id; the same object is later
            // passed to saveSchedule, so any times or weeklyMask keys it carries reach the saved
            // schedule.
            JSONObject reqParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            JSONObject resobj = new JSONObject();
            Long domainId = reqParams.getLong("d");
            // Status -1 means the instant-backup functionality is outside the subscription, and
            // status 0 means the domain status is 0; both return before any configuration or
            // backup.
            if (!SubscriptionModel.checkSubscription(FunctionalityModel.InstantBackup)) {
                resobj.put("status", -1);
                response.getWriter().print(resobj);
                return;
            } else if (DomainSettings.getDomainStatus(domainId) == 0) {
                resobj.put("status", 0);
                response.getWriter().print(resobj);
                return;
            }
            // The credential update runs before scheduling and backup; any failure answers with
            // status 1 and skips everything after it.
            if (reqParams.has("credentialUpdate")) {
                JSONObject credentialDetails = reqParams.getJSONObject("credentialUpdate");
                // Password and admin name are decoded again after GeneralUtil.replaceChar and
                // written back into the JSON before the domain properties are built from it.
                credentialDetails.put("pwd", URLDecoder.decode(GeneralUtil.replaceChar(credentialDetails, "pwd"), "utf-8"));
                credentialDetails.put("admin", URLDecoder.decode(GeneralUtil.replaceChar(credentialDetails, "admin"), "utf-8"));
                try {
                    Properties prop = AddDomainServ.getDomainDetailsInfo(credentialDetails);
                    List dcList = ADSDomainHandler.getDomainConfigurationList((String) prop.get("DOMAIN_NAME"));
                    String errormsg = AddDomainServ.editDomain(prop, dcList);
                    // The OU list refresh after the edit is best effort: its exceptions are
                    // printed and do not change the outcome of the credential check.
                    try {
                        Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
                        Properties dnsDetails = RMPDomainHandler.getDNSDetails(domainId);
                        RMPDomainHandler.getInitialOUList(domainId, domainDetails, dnsDetails);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only the exact text "success" lets the request continue; any other message
                    // is mapped by getErrorCode to the errorId sent to the client.
                    errormsg = AddDomainServ.getErrorMessage(domainId.toString(), errormsg);
                    int errorCode = DomainSettingsAction.getErrorCode(errormsg, "credentialUpdate");
                    if (!(errormsg).equals("success")) {
                        // because save schedule (later two functions) will only be reached if credentials are fine
                        resobj.put("status", 1);
                        resobj.put("errorId", errorCode);
                        response.getWriter().print(resobj);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    resobj.put("status", 1);
                    response.getWriter().print(resobj);
                    return;
                }

            }

            // For a domain that already has backup settings, the stored times and weeklyMask
            // overwrite whatever the client sent, so those two values cannot change through this
            // path.
            if (reqParams.has("schedule")) {
                try {
                    if (BackupSettings.isBackupConfigured(domainId)) {
                        BackupSettingsObject object = BackupSettings.getBackupSettings(domainId);
                        reqParams.put("times", object.times);
                        reqParams.put("weeklyMask", object.weeklyMask);
                    }

                    // Domain tables are created only when isInitBackup reports the initial backup,
                    // and before the schedule is saved.
                    if(DomainTablesUtil.isInitBackup(domainId)){
					LogWriter.backup.info("init backup for domain id" + domainId + ", creating tables");
                    DomainTablesUtil.createDomainTables(domainId);
                	}
                    ConfigureBackupSettings.saveSchedule(reqParams, null, true);

                } catch (Exception e) {
                    // A failed schedule save is only printed; the request still falls through and
                    // starts the backup.
                    e.printStackTrace();
                }
            }

            // isAdmp saves the default schedule instead of one built from req, behind the same
            // table-creation guard; failures are printed and the backup still runs.
            if (reqParams.has("isAdmp")) {
                try {
                   if(DomainTablesUtil.isInitBackup(domainId)){
					LogWriter.backup.info("init backup for domain id" + domainId + ", creating tables");
                    DomainTablesUtil.createDomainTables(domainId);
                	}
                    ConfigureBackupSettings.saveDefaultSchedule(domainId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Sent as -1 when doBackup returns null.
            long operationId = -1;
            HttpSession session = request.getSession();
            String loginName = null;
            // Integrated mode reads the username attribute and falls back to the container's user
            // principal; standalone mode reads LOGIN_NAME, which is null if the session lacks it.
            if (GeneralUtil.isRMPIntegratedToADMP()) {
                loginName = (String) session.getAttribute("username");
                if (loginName == null) {
                    loginName = request.getUserPrincipal().getName();
                }
            } else {
                loginName = (String) session.getAttribute("LOGIN_NAME");
            }

            OperationInfo operationInfo = BackupInitiator.doBackup(domainId, loginName, false);
            if (operationInfo != null) {
                operationId = operationInfo.operationId;
            }
            // tempId must be present in req: org.json's get throws for a missing key, and the
            // outer catch then prints it without writing a response, although the backup has
            // already been started.
            resobj.put("domainId", domainId.toString());
            resobj.put("tempId", reqParams.get("tempId"));
            resobj.put("operationId", operationId);
            response.getWriter().print(resobj);

        } catch (Exception e) {
            // Any other exception, such as a malformed req parameter, is printed and the response
            // body stays empty.
            e.printStackTrace();
        }
    }

    /**
     * Fills the stored DNS zone values for a domain and its forest when they are empty strings.
     * The domain row is found by DOMAIN_NAME; the forest row is fetched only if its
     * FOREST_DNS_ZONES is empty. When at least one value is empty the domain is queried live once,
     * and only the empty columns are written back.
     */
    public static void updateForestDnsZone(Properties domainDetails) {
        try {
            boolean updateForestDnsZones = false, updateDomainDnsZones = false;
            String domainName = (String) domainDetails.get("DOMAIN_NAME");
            SelectQueryImpl query1 = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
            query1.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria1 = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            query1.setCriteria(criteria1);
            DataObject obj = CommonUtil.getPersistence().get(query1);
            // With no configuration row for the name the method ends without changes; otherwise
            // only the first matching row is used.
            if (!obj.isEmpty()) {
                Row domain = obj.getFirstRow("ADSDomainConfiguration");
                Long forestId = (Long) domain.get("FOREST_ID");
                SelectQueryImpl query2 = new SelectQueryImpl(Table.getTable("ADSForestConfiguration"));
                query2.addSelectColumn(Column.getColumn(null, "*"));
                Criteria criteria2 = new Criteria(Column.getColumn("ADSForestConfiguration", "FOREST_ID"), forestId, QueryConstants.EQUAL);
                // This criteria makes the query return a row only when the forest's
                // FOREST_DNS_ZONES is empty, so a non-empty obj2 is itself the signal to update
                // the forest.
                criteria2 = criteria2.and(new Criteria(Column.getColumn("ADSForestConfiguration", "FOREST_DNS_ZONES"), "", QueryConstants.EQUAL));
                query2.setCriteria(criteria2);
                DataObject obj2 = CommonUtil.getPersistence().get(query2);
                if (!obj2.isEmpty()) {
                    updateForestDnsZones = true;
                }
                // A null DOMAIN_DNS_ZONES makes this equals call throw, which is logged below with
                // nothing written.
                if (domain.get("DOMAIN_DNS_ZONES").equals("")) {
                    updateDomainDnsZones = true;
                }
                if (updateForestDnsZones || updateDomainDnsZones) {
                    RMPDomainNativeImpl domainImpl = new RMPDomainNativeImpl();
                    // One live lookup serves both updates; its returned Properties replace
                    // domainDetails and supply the FOREST_DNS_ZONES and DOMAIN_DNS_ZONES values.
                    domainDetails = domainImpl.getDomainDetails(domainDetails);
                    if (updateForestDnsZones) {
                        // obj2 is non-empty whenever updateForestDnsZones is true, so getFirstRow
                        // finds a row here.
                        Row forest = obj2.getFirstRow("ADSForestConfiguration");
                        forest.set("FOREST_DNS_ZONES", (String) domainDetails.get("FOREST_DNS_ZONES"));
                        obj2.updateRow(forest);
                        CommonUtil.getPersistence().update(obj2);
                    }

                    if (updateDomainDnsZones) {
                        domain.set("DOMAIN_DNS_ZONES", (String) domainDetails.get("DOMAIN_DNS_ZONES"));
                        obj.updateRow(domain);
                        CommonUtil.getPersistence().update(obj);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged at SEVERE under the RMPDomainHandler logger name, not this
            // class's.
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * Configures a domain that has no backup settings and starts its first backup; a domain that
     * already has settings is left untouched. Being static synchronized, calls run one at a time,
     * so flag changes never interleave. Returns true only when this call found the GPO setting
     * table empty and loaded it, the same case in which Elasticsearch jars are loaded and
     * Elasticsearch is started; a failed domain lookup leaves it false.
     */
    public static synchronized boolean enableDomainAdmp(String domainName, String loginName) {
        boolean firstTime = false;
        initialConfigPending = false;
        try {
            Properties domainDetails = RMPDomainHandler.getDomainDetailsByName(domainName);
            Long domainId = Long.valueOf(domainDetails.getProperty("DOMAIN_ID"));

            if (!BackupSettings.isBackupConfigured(domainId)) {
                initialConfigPending = true;
                // An empty GPO table marks the first setup on this installation; later domains
                // find it filled and skip class loading and the Elasticsearch start.
                firstTime = populateGpoFiles();
                if (firstTime) {
                    addClassFiles();
                    startElasticSearch(domainId);
                }

                // The remaining steps run for every newly configured domain in order: index check,
                // DNS zone fill, OU sync, table creation, default schedule, first backup and
                // tracker thread. OU sync and the tracker run on their own threads, so this method
                // does not wait for them.
                ESTemplateIndexer.checkForUnindexedTemplates();
                updateForestDnsZone(domainDetails);
                loadInitialOus(domainId);
                LogWriter.backup.info("init backup for domain id" + domainId + ", creating tables");
                DomainTablesUtil.createDomainTables(domainId);
                ConfigureBackupSettings.saveDefaultSchedule(domainId);
                // The returned OperationInfo is not used here.
                BackupInitiator.doBackup(domainId, loginName, false);
                InfoTracker adInfoTracker = new InfoTracker(domainName); //constructor
                Thread infoTrackerThread = new Thread(adInfoTracker); //make thread
                infoTrackerThread.start(); //run thread
            }
            LogWriter.backup.info("domain id is " + domainName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Placed after the try and catch so the flag is cleared even when a step above throws.
        initialConfigPending = false;
        return firstTime;
    }

    /**
     * Runs the initial OU sync and object count on a new thread and returns at once. Each step is
     * followed by marking its operation completed, so InitialOUSync is marked before counting
     * starts and InitialObjectCount only after counts are stored. An exception inside run stops
     * the later steps and is not caught by the catch here, which only covers creating and starting
     * the thread.
     */
    public static void loadInitialOus(Long domainId) {
        try {
            Thread thread = new Thread() {
                public void run() {
                    Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
                    Properties dnsDetails = RMPDomainHandler.getDNSDetails(domainId);
                    RMPDomainHandler.getInitialOUList(domainId, domainDetails, dnsDetails);
                    RMPCommonUtil.updateCommonOperationsInfo(domainId, RMPCommonFlags.InitialOUSync.value, RMPCommonFlags.OperationCompleted.value);
                    ADObjectsUtil.setObjectsCount(domainDetails, dnsDetails, domainId);
                    RMPCommonUtil.updateCommonOperationsInfo(domainId, RMPCommonFlags.InitialObjectCount.value, RMPCommonFlags.OperationCompleted.value);
                }
            };
            thread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets up and backs up a domain with no backup settings like enableDomainAdmp, but without
     * synchronization or the initialConfigPending flag, and it loads jars and starts Elasticsearch
     * on every such call instead of only when the GPO table was empty. It skips the index check,
     * DNS fill, OU sync and tracker, and creates tables only when isInitBackup reports the initial
     * backup.
     */
    public static void doAdmpQuickBackup(String domainName, String loginName) {
        try {
            Properties domainDetails = RMPDomainHandler.getDomainDetailsByName(domainName);
            Long domainId = Long.valueOf(domainDetails.getProperty("DOMAIN_ID"));

            if (!BackupSettings.isBackupConfigured(domainId)) {
                populateGpoFiles();
                addClassFiles();
                startElasticSearch(domainId);
                if(DomainTablesUtil.isInitBackup(domainId)){
				LogWriter.backup.info("init backup for domain id" + domainId + ", creating tables");
                DomainTablesUtil.createDomainTables(domainId);
				}
                ConfigureBackupSettings.saveDefaultSchedule(domainId);

                BackupInitiator.doBackup(domainId, loginName, false);
            }
            LogWriter.backup.info("domain id is " + domainId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Makes Elasticsearch classes loadable by adding jars to the system class loader in three
     * groups: every jar in the Elasticsearch lib folder, one REST client jar from the product lib
     * folder, then the jars in each subfolder of the Elasticsearch modules folder. An exception
     * stops the later groups, is printed, and leaves jars already added in place.
     */
    public static void addClassFiles() {
        try {
            File[] esJarFiles = PolicySettingUtil.finder(RmpPaths.ES_PATH + File.separator + "lib" + File.separator, "jar");
            loadClasses(esJarFiles);
            File esJarFromLib = new File(RmpPaths.RMP_ROOT_DIR + File.separator + "lib" + File.separator + "elasticsearch-rest-high-level-client-6.5.4.jar");
            loadClasses(new File[]{esJarFromLib});
            File esModuleFolders = new File(RmpPaths.ES_PATH + File.separator + "modules" + File.separator);
            // list gives the names of entries directly under modules, each searched as a folder;
            // if modules is absent list returns null and the loop throws into the catch.
            String[] folderList = esModuleFolders.list();
            for (int i = 0; i < folderList.length; i++) {
                File[] esJarFiles2 = PolicySettingUtil.finder(RmpPaths.ES_PATH + File.separator + "modules" + File.separator + folderList[i], "jar");
                loadClasses(esJarFiles2);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Adds each file's URL to the system class loader by calling URLClassLoader's protected addURL
     * through reflection after making it accessible. The system class loader must be a
     * URLClassLoader or the cast throws. An exception stops at that file, so earlier files stay
     * added; a null array throws at its length check and is printed.
     */
    public static void loadClasses(File[] esJarFiles) {
        try {
            for (int i = 0; i < esJarFiles.length; i++) {
                File esJarFile = esJarFiles[i];
                URL url = esJarFile.toURL();
                URLClassLoader urlClassLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
                Class urlClass = URLClassLoader.class;
                Method method = urlClass.getDeclaredMethod("addURL", new Class[]{URL.class});
                method.setAccessible(true);
                method.invoke(urlClassLoader, new Object[]{url});
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Starts Elasticsearch on its own thread so the caller returns at once; failures inside are
     * printed on that thread.
     */
    public static void startElasticSearch(Long domainId) {
        try {
            Thread elasticSearchThread = new Thread() {
                public void run() {
                    try {
                        ESUtil.startElasticsearch();
                    } catch (Exception exception1) {
                        exception1.printStackTrace();
                    }
                }
            };
            elasticSearchThread.start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Loads seed data when RMPGPOSettingDetails has no rows, judged by UNIQUE_ID, and returns
     * whether it was empty. Each of six XML files under conf\rmpdb in the product root is
     * converted to a DataObject and written with update, in listed order. The result reflects only
     * the emptiness check: with an empty table and a failure on the third file it returns true
     * with the first two loaded.
     */
    public static boolean populateGpoFiles() {
        boolean gpoNotPopulated = false;
        try {
            gpoNotPopulated = RMPCommonUtil.isTableEmpty("RMPGPOSettingDetails", null, new String[]{"UNIQUE_ID"});
            if (gpoNotPopulated) {
                String[] files = {"AdAttributesDetails.xml", "RMPAttributeDetails.xml", "MailerSettings.xml", "GPOSettingDetails.xml", "RMPGPOSettingsData.xml", "RMPGPOSettingDetails.xml"};
                for (int i = 0; i < files.length; i++) {
                    String rmpDBFiles = RmpPaths.RMP_ROOT_DIR + "\\conf\\rmpdb\\" + files[i];
                    File file = new File(rmpDBFiles);
                    URL url = file.toURL();
                    DataObject dataObject = Xml2DoConverter.transform(url, false);
                    CommonUtil.getPersistence().update(dataObject);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return gpoNotPopulated;
    }

    /**
     * Builds the dashboard's backup settings list from RMPBackupSettings left-joined to
     * RMPDomainConfiguration through the cached persistence, optionally filtered to one domain.
     * Writes a two-element JSON array: an empty object, then an array with one positional array
     * per listed domain.
     */
    public void getQuickBackupData(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        try {
            resp.setContentType("application/json;charset=utf-8");
            SelectQuery selectqry = new SelectQueryImpl(Table.getTable("RMPBackupSettings"));
            selectqry.addSelectColumn(Column.getColumn(null, "*"));
            Join join = new Join("RMPBackupSettings", "RMPDomainConfiguration", new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"), Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), QueryConstants.EQUAL), Join.LEFT_JOIN);
            selectqry.addJoin(join);

            // The dashboard parameter must be JSON; without a domainId key, every domain's
            // settings are read.
            JSONObject requestData = new JSONObject(req.getParameter("dashboard"));
            if (requestData.has("domainId")) {
                selectqry.setCriteria(new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), requestData.getLong("domainId"), QueryConstants.EQUAL));
            }
            DataObject dataObj = CommonUtil.getCachedPersistence().get(selectqry);
            Iterator backupSettingsIterator = dataObj.getRows("RMPBackupSettings");
            JSONArray domainarray = new JSONArray();

            while (backupSettingsIterator.hasNext()) {
                JSONArray dataArray = new JSONArray();

                Row backupSettingsInfo = (Row) backupSettingsIterator.next();
                // The domain row is looked up in the same DataObject; a settings row without a
                // matching configuration row, which the left join allows, is skipped.
                Row domainConfig = dataObj.getRow("RMPDomainConfiguration", new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"), backupSettingsInfo.get("DOMAIN_ID"), QueryConstants.EQUAL));
                if (domainConfig == null) {
                    continue;
                }
                int domainId = Integer.parseInt(backupSettingsInfo.get("DOMAIN_ID").toString());
                String domainName = domainConfig.get("DOMAIN_NAME").toString();
                // A role id of 0 leaves the domain out of the list; any other role includes it,
                // with displayDomain carrying isDisplayDomain's result for this request URI.
                Long roleId = RMPTechnicianHandler.getRoleIdByDomainName(domainName, req);
                boolean displayDomain = false;

                if (roleId.compareTo(0L) != 0) {
                    if (RMPTechnicianHandler.isDisplayDomain(roleId, req.getRequestURI())) {
                        displayDomain = true;
                    }
                    String ous = backupSettingsInfo.get("SELECTED_OU_COUNT").toString();
                    int objectTypes = Integer.parseInt(backupSettingsInfo.get("OBJECT_TYPES").toString());
                    String times = backupSettingsInfo.get("TIMES").toString();
                    String fullTimes = backupSettingsInfo.get("FULL_TIMES").toString();
                    int backupFrequency = Integer.parseInt(backupSettingsInfo.get("BACKUP_FREQUENCY").toString());
                    int fullBackupFrequency = Integer.parseInt(backupSettingsInfo.get("FULL_BACKUP_FREQUENCY").toString());
                    boolean isPaused = Boolean.parseBoolean(backupSettingsInfo.get("IS_PAUSED").toString());
                    boolean replicate = Boolean.parseBoolean(backupSettingsInfo.get("REPLICATE").toString());
                    boolean trackDisabled = Boolean.parseBoolean(backupSettingsInfo.get("TRACK_DISABLED").toString());
                    boolean excludeChild = Boolean.parseBoolean(backupSettingsInfo.get("EXCLUDE_CHILD").toString());
                    boolean isPaExecEnabled = Boolean.parseBoolean(backupSettingsInfo.get("ENABLE_PAEXEC").toString());
                    String weekyMask = backupSettingsInfo.get("WEEKLY_MASK").toString();
                    String fullMask = backupSettingsInfo.get("FULL_MASK").toString();
                    String selectedAttributes = backupSettingsInfo.get("ATTRIBUTES").toString();
                    int retentionPeriod = Integer.parseInt(backupSettingsInfo.get("RETENTION").toString());
                    // Negative retention is sent as 0, so -5 becomes 0; zero and positive values
                    // pass unchanged.
                    retentionPeriod = retentionPeriod < 0 ? 0 : retentionPeriod;
                    // The paused state goes out as the string "1" or "0", while the other flags go
                    // out as JSON booleans.
                    String isPausedString = "";
                    if (isPaused) {
                        isPausedString = "1";
                    } else {
                        isPausedString = "0";
                    }
                    // Each domain is an 18-value positional array in this fixed order; readers can
                    // only rely on position, so inserting or reordering entries changes every
                    // later index.
                    dataArray.put(domainId);
                    dataArray.put(domainName);
                    dataArray.put(ous);
                    dataArray.put(objectTypes);
                    dataArray.put(backupFrequency);
                    dataArray.put(isPausedString);
                    dataArray.put(selectedAttributes);
                    dataArray.put(times);
                    dataArray.put(weekyMask);
                    dataArray.put(replicate);
                    dataArray.put(retentionPeriod);
                    dataArray.put(trackDisabled);
                    dataArray.put(displayDomain);
                    dataArray.put(excludeChild);
                    dataArray.put(fullBackupFrequency);
                    dataArray.put(fullTimes);
                    dataArray.put(fullMask);
                    dataArray.put(isPaExecEnabled);
                    domainarray.put(dataArray);
                }
            }
            // The result is [{}, domainarray], so the domain list always sits at index 1.
            JSONArray retval = new JSONArray();
            JSONObject temp = new JSONObject();
            retval.put(temp);
            retval.put(domainarray);

            resp.getWriter().print(retval.toString());

        } catch (Exception ex) {
            // Any failure is printed and the body stays empty, with the JSON content type already
            // set.
            ex.printStackTrace();
        }
    }

    /**
     * Handles the HTTP
     * <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET and POST both go through processRequest, so the two verbs behave the same.
        processRequest(request, response);
    }

    /**
     * Handles the HTTP
     * <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

}
