/*
 * Serves the backup settings of the domains as JSON over HTTP GET, and offers static helpers that
 * read and update those settings in the RMPBackupSettings and RMPDomainConfiguration tables. doGet
 * joins each backup settings row to its domain configuration and then to the ADS domain
 * configuration by domain name. It narrows the rows by an optional requested domain id and, when
 * the product is integrated, by the domains delegated to the logged-in user. It returns one
 * positional array per domain the user has a role for. The static helpers query or update single
 * tables, swallow their exceptions and return defaults on failure.
 */
package com.calvodex.rmp.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.admin.ESRepositoryMigration;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.node.NodeMapper;
import com.calvodex.rmp.settings.dataobjects.BackupSettingsObject;
import com.calvodex.rmp.technician.RMPTechnicianHandler;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.util.Reflector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupSettings extends HttpServlet {

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        try {

            resp.setContentType("application/json;charset=utf-8");

            // Selecting all columns from all three joined tables lets the loop below read backup
            // settings, the domain name and the default-domain flag from one query.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("RMPBackupSettings"));
            sq.addSelectColumn(Column.getColumn(null, "*"));

            Join join = new Join("RMPBackupSettings", "RMPDomainConfiguration", new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"), Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), 0), 1);
            sq.addJoin(join);

            Join join2 = new Join("RMPDomainConfiguration", "ADSDomainConfiguration", new String[]{"DOMAIN_NAME"}, new String[]{"DOMAIN_NAME"}, 1);
            sq.addJoin(join2);

            // The request's "dashboard" parameter holds a JSON object; only its optional
            // "domainId" key is read here.
            JSONObject requestData = new JSONObject(req.getParameter("dashboard")); //No I18N
            Criteria domainCriteria = null;
            if (requestData.has("domainId")) {
                domainCriteria = new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), requestData.getLong("domainId"), 0); //No I18N
            }
            // In integrated mode the result is further limited to the domain ids delegated to the
            // session's login, and this limit is ANDed with any requested domain id, so a
            // requested domain outside the delegation yields no rows.
            if (GeneralUtil.isRMPIntegratedToADMP()) {
                HttpSession session = req.getSession();
                Long sessionLoginId = (Long) session.getAttribute("SESSION_LOGIN_ID"); //No I18N
                // The domain list comes from a reflectively invoked static method, called with a
                // null target and the session's login id.
                ArrayList domainList = (ArrayList) Reflector.domainDelegationMethod.invoke(null, sessionLoginId);

                ArrayList domainIds = RMPDomainHandler.getDomainIDList(domainList);
                Criteria crit = new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), domainIds.toArray(), 8); //No I18N
                domainCriteria = (domainCriteria == null) ? crit : domainCriteria.and(crit);
            }
            if (domainCriteria != null) {
                sq.setCriteria(domainCriteria);
            }
            DataObject dataObj = CommonUtil.getCachedPersistence().get(sq);
            Iterator backupSettingsIterator = dataObj.getRows("RMPBackupSettings");
            Iterator domainConfigIterator = dataObj.getRows("RMPDomainConfiguration");
            Iterator adsDomainConfigIterator = dataObj.getRows("ADSDomainConfiguration");
            ArrayList domainarray = new ArrayList();
            // The nth row of each of the three tables is taken together as one domain, so the
            // three iterators are advanced in step.
            while (backupSettingsIterator.hasNext()) {
                JSONArray dm = new JSONArray();
                Row backupSettingsInfo = (Row) backupSettingsIterator.next();
                Row domainConfig = (Row) domainConfigIterator.next();
                Row adsDomainConfig = (Row) adsDomainConfigIterator.next();
                Long domainId = Long.parseLong(backupSettingsInfo.get("DOMAIN_ID").toString());
                String domainName = domainConfig.get("DOMAIN_NAME").toString();
                // The role id is looked up per domain name for this request; a role id of 0 skips
                // the domain entirely, so it never appears in the response.
                Long roleId = RMPTechnicianHandler.getRoleIdByDomainName(domainName, req);

                boolean displayDomain = false;
                if (roleId.compareTo(0L) != 0) {
                    // displayDomain is sent to the client as a flag rather than used to filter, so
                    // a domain with a nonzero role is listed even when this is false.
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
                    // A negative stored retention is reported as 0, for example -5 becomes 0,
                    // while 0 and positive values pass through unchanged.
                    retentionPeriod = retentionPeriod < 0 ? 0 : retentionPeriod;
                    Long repositoryId = (Long) backupSettingsInfo.get("REPOSITORY_ID");
                    // The last run status is fetched per domain for the AD repository change
                    // module, so each listed domain costs one extra lookup.
                    JSONObject lastRunStatus = ESRepositoryMigration.getLastRunStatus(NodeMapper.Modules.AD_REPOSITORY_CHANGE.moduleId, domainId);
                    String isPausedString = "";
                    // The paused flag is sent as the string "1" or "0", not as a JSON boolean like
                    // the other flags.
                    if (isPaused) {
                        isPausedString = "1";
                    } else {
                        isPausedString = "0";
                    }
                    // The entries are positional, 20 in all from domainId at index 0 to
                    // lastRunStatus at index 19; inserting or reordering any put shifts every
                    // later index the client reads.
                    dm.put(domainId);
                    dm.put(domainName);
                    dm.put(ous);
                    dm.put(objectTypes);
                    dm.put(backupFrequency);
                    dm.put(isPausedString);
                    dm.put(selectedAttributes);
                    dm.put(times);
                    dm.put(weekyMask);
                    dm.put(replicate);
                    dm.put(retentionPeriod);
                    dm.put(trackDisabled);
                    dm.put(displayDomain);
                    dm.put(excludeChild);
                    dm.put(fullBackupFrequency);
                    dm.put(fullTimes);
                    dm.put(fullMask);
                    dm.put(isPaExecEnabled);
                    dm.put(repositoryId);
                    dm.put(lastRunStatus);
                    // the default domain is listed first
                    if (Boolean.parseBoolean(adsDomainConfig.get("IS_DEFAULT_DOMAIN").toString())) {
                        // Inserting at index 0 puts the default domain first; if several rows are
                        // flagged default, each later one goes ahead of the earlier ones.
                        domainarray.add(0, dm);
                    } else {
                        domainarray.add(dm);
                    }
                }
            }
            // The response is a two-element array: an empty object followed by the array of domain
            // entries, which is empty when no domain qualifies.
            JSONArray retval = new JSONArray();
            JSONObject temp = new JSONObject();
            retval.put(temp);
            retval.put(new JSONArray(domainarray));
            resp.getWriter().print(retval.toString());
        } catch (Exception ex) {
            Logger.getLogger("BackupSettings").log(Level.SEVERE, ex.getMessage()); //No I18N
            ex.printStackTrace();
            // On any failure the error is logged and the status is set to 500, with no JSON error
            // body written here.
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Reads IS_BACKUP_CONFIGURED for the domain with this id from the cached persistence; when no
     * row matches, the domain does not exist, or the value is null, the exception is caught and
     * false is returned.
     */
    public static boolean isBackupConfigured(Long domainId) {
        boolean isConfigured = false;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPDomainConfiguration"));
            query.addSelectColumn(Column.getColumn(null, "*")); //No I18N
            Criteria criteria = new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"), domainId, 0);
            query.setCriteria(criteria);

            DataObject dataObj = CommonUtil.getCachedPersistence().get(query);

            Row row = dataObj.getFirstRow("RMPDomainConfiguration");
            isConfigured = (Boolean) row.get("IS_BACKUP_CONFIGURED");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isConfigured;
    }

    /**
     * Same lookup as the id overload, but matched by domain name, with false returned on any
     * exception.
     */
    public static boolean isBackupConfigured(String domainName) {
        boolean isConfigured = false;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPDomainConfiguration"));
            query.addSelectColumn(Column.getColumn(null, "*")); //No I18N
            Criteria criteria = new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_NAME"), domainName, 0, false);
            query.setCriteria(criteria);
            DataObject dataObj = CommonUtil.getCachedPersistence().get(query);

            Row row = dataObj.getFirstRow("RMPDomainConfiguration");
            isConfigured = (Boolean) row.get("IS_BACKUP_CONFIGURED");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isConfigured;
    }

    /**
     * Reads through the uncached persistence and always returns a non-null object; it keeps its
     * default values when the domain has no backup settings row or the query fails.
     */
    public static BackupSettingsObject getBackupSettings(long domainId) {
        BackupSettingsObject backupSettings = new BackupSettingsObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPBackupSettings"));
            query.addSelectColumn(Column.getColumn(null, "*")); //No I18N
            Criteria criteria = new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), domainId, 0);
            query.setCriteria(criteria);

            DataObject dataObject = CommonUtil.getPersistence().get(query);

            if (!dataObject.isEmpty()) {
                // Only one row is read, so at most one backup settings row per domain id is taken
                // into account.
                Row row = dataObject.getRow("RMPBackupSettings");

                backupSettings.set(new RowHelper(row));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return backupSettings;
    }

    /**
     * Returns the ids of the domains whose backup settings point at the given repository, or an
     * empty array when none do or the query fails.
     */
    public static JSONArray getConfiguredDomains(long repositoryId) {
        JSONArray domainIds = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPBackupSettings"));
            query.addSelectColumn(Column.getColumn(null, "*")); //No I18N
            Criteria criteria = new Criteria(Column.getColumn("RMPBackupSettings", "REPOSITORY_ID"), repositoryId, 0);
            query.setCriteria(criteria);

            DataObject dataObject = CommonUtil.getPersistence().get(query);

            if (!dataObject.isEmpty()) {
                Iterator iter = dataObject.getRows("RMPBackupSettings");
                Row row;
                while (iter.hasNext()) {
                    row = (Row) iter.next();
                    domainIds.put((Long) row.get("DOMAIN_ID"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainIds;
    }

    /**
     * Moves every backup settings row from the old repository id to the new one in a single
     * update; a failure is logged with its stack trace and not rethrown.
     */
    public static void updateRepositoryId(Long oldRepositoryId, Long changeRepositoryId) {

        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPBackupSettings");
            updateQuery.setUpdateColumn("REPOSITORY_ID", changeRepositoryId);
            Criteria criteria = new Criteria(Column.getColumn("RMPBackupSettings", "REPOSITORY_ID"), oldRepositoryId, 0);
            updateQuery.setCriteria(criteria);
            CommonUtil.getPersistence().update(updateQuery);
            LogWriter.general.info("Successfully updated RMPBackupSettings table : respoitoryId for oldRepositoryId - " + oldRepositoryId + " with repositoryId - " + changeRepositoryId);
        } catch (Exception ex) {
            LogWriter.general.severe("Exception in updating RMPBackupSettings table :respoitoryId for oldRepositoryId - " + oldRepositoryId + " with repositoryId - " + changeRepositoryId + ": " + LogWriter.getStackTrace(ex));
        }

    }

    /**
     * Sets REPOSITORY_ID on the rows selected by an equals-null criterion on REPOSITORY_ID, so the
     * rows it touches depend on how the query layer treats that criterion; failures are logged,
     * not thrown.
     */
    public static void updateAllRepositoryIds(Long changeRepositoryId) {

        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPBackupSettings");
            updateQuery.setUpdateColumn("REPOSITORY_ID", changeRepositoryId);
            Criteria criteria = new Criteria(Column.getColumn("RMPBackupSettings", "REPOSITORY_ID"), null, 0);
            updateQuery.setCriteria(criteria);
            CommonUtil.getPersistence().update(updateQuery);
            LogWriter.general.info("Successfully updated RMPBackupSettings table : with repositoryId - " + changeRepositoryId);
        } catch (Exception ex) {
            LogWriter.general.severe("Exception in updating RMPBackupSettings table :with repositoryId - " + changeRepositoryId + ": " + LogWriter.getStackTrace(ex));
        }

    }
}
