/*
 * Stores and reads the configured Active Directory domains through the persistence layer. Adding a
 * domain first builds its forest row (shared by domains that name the same forest) and, when the
 * domain authenticates, its credential row; their generated ids go into the domain row, which is
 * written with its ordered domain-controller rows. updateDomainDetails and changeDomainStatus
 * match DOMAIN_NAME alone, while the other lookups go through getDomainRow, which also accepts the
 * DNS or flat name. Reads return JSON or Properties that merge in the forest's columns and, where
 * asked for, the credential. Nothing is cached; every call reads the tables.
 */
package com.calvodex.ads.fw.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The configured Active Directory domains: one ADSDomainConfiguration row per domain, its forest in
 * ADSForestConfiguration, its credential in ADSCredentials (when IS_AUTHENTICATION_REQUIRED is
 * "true") and its domain controllers, by PRIORITY_ID, in ADSDCConfiguration. A product extends this
 * class to store its own rows when a domain is added (addDetails).
 */
public class ADSDomainHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Every query in this class names its table through these four fields.
     */
    public static String tableName = "ADSDomainConfiguration";
    public static String tableDCName = "ADSDCConfiguration";
    public static String tableForestName = "ADSForestConfiguration";
    public static String credentialsTableName = "ADSCredentials";

    /** Domain columns taken over from the details read from the domain. */
    private static final String[] DOMAIN_COLUMNS = {"DOMAIN_DNS_NAME", "DOMAIN_FLAT_NAME", "DEFAULT_NAMING_CONTEXT",
        "DOMAIN_DNS_ZONES", "DOMAIN_FUNCTIONAL_LEVEL", "IS_AUTHENTICATION_REQUIRED", "IS_DEFAULT_DOMAIN",
        "CONFIGURATION_NAMING_CONTEXT", "SCHEMA_NAMING_CONTEXT", "STATUS_MESSAGE"};

    /**
     * The base version only delegates to addDomainDetails and drops the returned DOMAIN_ID;
     * ADDiscoveryModuleHandler calls it on a new instance.
     */
    public void addDetails(Properties prop) throws Exception {
        addDomainDetails(prop);
    }

    /**
     * Stores a new domain (an existing one of the same DOMAIN_NAME is updated instead) and returns
     * its DOMAIN_ID.
     */
    public static Long addDomainDetails(Properties prop) throws Exception {
        String domainName = prop.getProperty("DOMAIN_NAME");
        // A missing or empty name fails with a message key before anything is read or written.
        if (domainName == null || domainName.isEmpty()) {
            throw new Exception("ads.domain_settings.error.domain_name_required");
        }
        // If a domain already exists under any of its names, the add becomes an update and that
        // domain's stored DOMAIN_ID is returned.
        Row existing = getDomainRow(domainName);
        if (existing != null) {
            updateDomainDetails(prop);
            return (Long) existing.get("DOMAIN_ID");
        }
        // dataObject collects the rows the domain row refers to: a new forest and a credential.
        // When the forest already exists and no credential is needed, it stays empty and is not
        // written.
        DataObject dataObject = DataAccess.constructDataObject();
        Row forestRow = getOrCreateForestRow(prop, dataObject);
        Row credentialRow = null;
        if ("true".equalsIgnoreCase(prop.getProperty("IS_AUTHENTICATION_REQUIRED"))) {
            credentialRow = new Row(credentialsTableName);
            setCredential(credentialRow, prop);
            dataObject.addRow(credentialRow);
        }
        // Generating the ids now lets FOREST_ID and CREDENTIAL_ID be copied into the domain row
        // before anything is written.
        DataAccess.generateValues(forestRow);
        if (credentialRow != null) {
            DataAccess.generateValues(credentialRow);
        }

        DataObject domainObject = DataAccess.constructDataObject();
        Row domainRow = new Row(tableName);
        domainRow.set("DOMAIN_NAME", domainName);
        setDomainColumns(domainRow, prop);
        // These defaults apply only when the details did not carry the flag.
        if (domainRow.get("IS_AUTHENTICATION_REQUIRED") == null) {
            domainRow.set("IS_AUTHENTICATION_REQUIRED", "false");
        }
        if (domainRow.get("IS_DEFAULT_DOMAIN") == null) {
            // The first domain stored becomes the default: with no row marked as default,
            // getDefaultDomainName returns "" and the flag is set to "true". Later domains get
            // "false" unless their details say otherwise.
            domainRow.set("IS_DEFAULT_DOMAIN", getDefaultDomainName().isEmpty() ? "true" : "false");
        }
        // New domains start enabled, which is 1 on the ADMIN_STATUS scale of changeDomainStatus.
        domainRow.set("ADMIN_STATUS", 1);
        domainRow.set("FOREST_ID", forestRow.get("FOREST_ID"));
        if (credentialRow != null) {
            domainRow.set("CREDENTIAL_ID", credentialRow.get("CREDENTIAL_ID"));
        }
        domainObject.addRow(domainRow);
        // The DOMAIN_ID must exist before addDCRows runs, because every controller row carries it.
        DataAccess.generateValues(domainRow);
        Long domainId = (Long) domainRow.get("DOMAIN_ID");
        addDCRows(domainObject, domainId, domainName, (List) prop.get("DOMAIN_CONTROLLER_LIST"));
        // The referenced forest and credential rows are written before the domain row that points
        // at them.
        if (!dataObject.isEmpty()) {
            DataAccess.add(dataObject);
        }
        DataAccess.add(domainObject);
        logger.log(Level.INFO, "Domain {0} added with id {1}", new Object[]{domainName, domainId});
        return domainId;
    }

    /**
     * Writes the given details over the stored domain of the same DOMAIN_NAME: its columns, its
     * credential and, when DOMAIN_CONTROLLER_LIST is given, its domain controllers. Returns false
     * when no such domain is stored.
     */
    public static boolean updateDomainDetails(Properties prop) throws Exception {
        String domainName = prop.getProperty("DOMAIN_NAME");
        // Matches DOMAIN_NAME only, ignoring case; the DNS and flat names are not checked here.
        DataObject dataObject = DataAccess.get(tableName, domainCriteria(domainName));
        if (dataObject.isEmpty()) {
            return false;
        }
        Row domainRow = dataObject.getFirstRow(tableName);
        Long domainId = (Long) domainRow.get("DOMAIN_ID");
        // Columns are set from prop before the authentication check, so details that switch
        // IS_AUTHENTICATION_REQUIRED to "true" are judged by the new value.
        setDomainColumns(domainRow, prop);
        // The credential is written only when the domain authenticates and prop holds a user
        // (distinguished or plain name) and a password; otherwise the stored credential is left as
        // it is.
        if ("true".equalsIgnoreCase((String) domainRow.get("IS_AUTHENTICATION_REQUIRED"))
                && (prop.get("USER_DISTINGUISHED_NAME") != null || prop.get("USER_NAME") != null) && prop.get("PASSWORD") != null) {
            Long credentialId = (Long) domainRow.get("CREDENTIAL_ID");
            DataObject credentialObject = credentialId == null ? null : DataAccess.get(credentialsTableName,
                    new Criteria(Column.getColumn(credentialsTableName, "CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL));
            // A domain with no CREDENTIAL_ID, or whose credential row is not found, gets a new
            // credential row that is then linked to the domain row.
            if (credentialObject == null || credentialObject.isEmpty()) {
                credentialObject = DataAccess.constructDataObject();
                Row credentialRow = new Row(credentialsTableName);
                setCredential(credentialRow, prop);
                credentialObject.addRow(credentialRow);
                DataAccess.add(credentialObject);
                // The link is saved by the domain-row update that follows.
                domainRow.set("CREDENTIAL_ID", credentialRow.get("CREDENTIAL_ID"));
            } else {
                Row credentialRow = credentialObject.getFirstRow(credentialsTableName);
                setCredential(credentialRow, prop);
                credentialObject.updateRow(credentialRow);
                DataAccess.update(credentialObject);
            }
        }
        dataObject.updateRow(domainRow);
        DataAccess.update(dataObject);
        List dcList = (List) prop.get("DOMAIN_CONTROLLER_LIST");
        // An absent list keeps the stored controllers. A given list, even an empty one, replaces
        // them all: the old rows are deleted and the new ones are numbered again from 1.
        if (dcList != null) {
            DataAccess.delete(new Criteria(Column.getColumn(tableDCName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
            DataObject dcObject = DataAccess.constructDataObject();
            addDCRows(dcObject, domainId, domainName, dcList);
            if (!dcObject.isEmpty()) {
                DataAccess.add(dcObject);
            }
        }
        return true;
    }

    /** Sets ADMIN_STATUS (0 disabled, 1 enabled, 2 deleted) of the domain named DOMAIN_NAME. */
    public static void changeDomainStatus(Properties prop) throws Exception {
        String domainName = prop.getProperty("DOMAIN_NAME");
        DataObject dataObject = DataAccess.get(tableName, domainCriteria(domainName));
        if (dataObject.isEmpty()) {
            throw new Exception("ads.domain_settings.error.domain_not_found");
        }
        Row domainRow = dataObject.getFirstRow(tableName);
        // The value is parsed from its text form, so the number 2 and the string "2" both work. A
        // missing key throws NullPointerException and a non-numeric value throws
        // NumberFormatException.
        domainRow.set("ADMIN_STATUS", Integer.valueOf(prop.get("ADMIN_STATUS").toString()));
        dataObject.updateRow(domainRow);
        DataAccess.update(dataObject);
    }

    /** Removes the domain, its domain controllers and its credential. */
    public static void deleteDomain(String domainName) throws Exception {
        // An unknown name returns without error, so a second delete of the same domain does
        // nothing.
        Row domainRow = getDomainRow(domainName);
        if (domainRow == null) {
            return;
        }
        Long domainId = (Long) domainRow.get("DOMAIN_ID");
        // Controller rows, which carry the DOMAIN_ID, go first, then the domain row. The
        // credential id was read from the row beforehand, so it is still known after that row is
        // deleted.
        DataAccess.delete(new Criteria(Column.getColumn(tableDCName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
        if (domainRow.get("CREDENTIAL_ID") != null) {
            DataAccess.delete(new Criteria(Column.getColumn(credentialsTableName, "CREDENTIAL_ID"), domainRow.get("CREDENTIAL_ID"), QueryConstants.EQUAL));
        }
        logger.log(Level.INFO, "Domain {0} deleted", domainName);
    }

    public static boolean checkDomainExists(String domainName) {
        // A lookup failure is logged and read as "not configured", so a caller such as ADDiscovery
        // may go on to add the domain.
        try {
            return getDomainRow(domainName) != null;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "ADSDomainHandler.checkDomainExists " + domainName, e);
        }
        return false;
    }

    /** Name of the domain marked IS_DEFAULT_DOMAIN, or "" when there is none. */
    public static String getDefaultDomainName() {
        try {
            DataObject dataObject = DataAccess.get(tableName,
                    new Criteria(Column.getColumn(tableName, "IS_DEFAULT_DOMAIN"), "true", QueryConstants.EQUAL, false));
            // When several domains are marked as default, only the first row read is used.
            if (!dataObject.isEmpty()) {
                return (String) dataObject.getFirstRow(tableName).get("DOMAIN_NAME");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "ADSDomainHandler.getDefaultDomainName", e);
        }
        return "";
    }

    /**
     * The domain's columns and its forest's, with USER_NAME and PASSWORD when it authenticates;
     * an empty object when no domain has this DOMAIN_NAME, DNS or flat name.
     */
    public static JSONObject getDomainDetails(String domainName) throws Exception {
        Row domainRow = getDomainRow(domainName);
        // An unknown name gives an empty object rather than null, unlike
        // getDomainCredentialValues.
        return domainRow == null ? new JSONObject() : toDomainJSON(domainRow, true);
    }

    public static JSONObject getDomainDetailsFromID(Long domainId) throws Exception {
        DataObject dataObject = DataAccess.get(tableName,
                new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
        return dataObject.isEmpty() ? new JSONObject() : toDomainJSON(dataObject.getFirstRow(tableName), true);
    }

    public static JSONObject getForestDetailsFromID(String forestId) throws Exception {
        DataObject dataObject = DataAccess.get(tableForestName,
                new Criteria(Column.getColumn(tableForestName, "FOREST_ID"), Long.valueOf(forestId), QueryConstants.EQUAL));
        return dataObject.isEmpty() ? new JSONObject() : JSONUtil.getRowAsJSON(dataObject.getFirstRow(tableForestName));
    }

    /** Every domain with its forest's columns; credentials are left out. */
    public static JSONArray getAllDomainDetails() throws Exception {
        JSONArray result = new JSONArray();
        DataObject dataObject = DataAccess.get(tableName, (Criteria) null);
        Iterator<Row> rows = dataObject.getRows(tableName);
        while (rows.hasNext()) {
            // Passes false, so no credential is read for any domain.
            result.put(toDomainJSON(rows.next(), false));
        }
        return result;
    }

    /** USER_NAME and PASSWORD of the credential, or null when there is none of that id. */
    public static JSONObject getCredential(Long credentialId) throws Exception {
        DataObject dataObject = DataAccess.get(credentialsTableName,
                new Criteria(Column.getColumn(credentialsTableName, "CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL));
        if (dataObject.isEmpty()) {
            return null;
        }
        Row row = dataObject.getFirstRow(credentialsTableName);
        JSONObject credential = new JSONObject();
        // Missing values become "" so callers can use getString without checking for null.
        credential.put("USER_NAME", row.get("USER_NAME") != null ? row.get("USER_NAME") : "");
        credential.put("PASSWORD", row.get("PASSWORD") != null ? row.get("PASSWORD") : "");
        return credential;
    }

    /**
     * The details a native Active Directory call needs: the domain's and forest's columns, the
     * credential (USER_DISTINGUISHED_NAME as stored, USER_NAME and USER_DOMAIN_NAME split from
     * it, PASSWORD) and DOMAIN_CONTROLLER_LIST in priority order. Null when the domain is not
     * configured.
     */
    public static Properties getDomainCredentialValues(String domainName) throws Exception {
        Row domainRow = getDomainRow(domainName);
        if (domainRow == null) {
            return null;
        }
        Properties prop = new Properties();
        // The forest's columns come in with the domain's. The credential is added separately below
        // because the stored user name has to be split.
        JSONObject details = toDomainJSON(domainRow, false);
        for (String key : details.keySet()) {
            prop.put(key, details.get(key));
        }
        // Without a credential, USER_DOMAIN_NAME stays the configured domain's own name.
        String userDomain = (String) domainRow.get("DOMAIN_NAME");
        Long credentialId = (Long) domainRow.get("CREDENTIAL_ID");
        JSONObject credential = credentialId == null ? null : getCredential(credentialId);
        if ("true".equalsIgnoreCase((String) domainRow.get("IS_AUTHENTICATION_REQUIRED")) && credential != null) {
            String userName = credential.getString("USER_NAME");
            prop.put("USER_DISTINGUISHED_NAME", userName);
            // Example: "CORP\admin" gives USER_DOMAIN_NAME "CORP" and USER_NAME "admin";
            // "admin@corp" gives "corp" and "admin"; a plain "admin" keeps the domain's name. When
            // both marks are present, the backslash wins.
            int backSlash = userName.indexOf('\\');
            int at = userName.indexOf('@');
            if (backSlash != -1) {
                userDomain = userName.substring(0, backSlash);
                userName = userName.substring(backSlash + 1);
            } else if (at != -1) {
                userDomain = userName.substring(at + 1);
                userName = userName.substring(0, at);
            }
            prop.put("USER_NAME", userName);
            prop.put("PASSWORD", credential.getString("PASSWORD"));
        }
        prop.put("USER_DOMAIN_NAME", userDomain);
        // The controller names are in PRIORITY_ID order, so the native call receives them in their
        // stored order.
        prop.put("DOMAIN_CONTROLLER_LIST", getDCNames((Long) domainRow.get("DOMAIN_ID")));
        return prop;
    }

    /** The domain's controllers, in PRIORITY_ID order. */
    public static List<String> getDomainConfigurationList(String domainName) throws Exception {
        Row domainRow = getDomainRow(domainName);
        return domainRow == null ? new ArrayList<String>() : getDCNames((Long) domainRow.get("DOMAIN_ID"));
    }

    /**
     * Same result as getDomainConfigurationList, but a failure is logged and gives an empty list.
     */
    public static List<String> getDCList(String domainName) {
        try {
            return getDomainConfigurationList(domainName);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "ADSDomainHandler.getDCList " + domainName, e);
        }
        return new ArrayList<String>();
    }

    /** DOMAIN_IDs of the named domains; names that are not configured are left out. */
    public static ArrayList getDomainIDList(ArrayList domainNames) throws Exception {
        ArrayList<Long> domainIds = new ArrayList<Long>();
        if (domainNames == null) {
            return domainIds;
        }
        for (Object domainName : domainNames) {
            // Each entry is turned into text, so a name that is not a String is looked up by its
            // string form.
            Row domainRow = getDomainRow(String.valueOf(domainName));
            if (domainRow != null) {
                domainIds.add((Long) domainRow.get("DOMAIN_ID"));
            }
        }
        return domainIds;
    }

    private static Criteria domainCriteria(String domainName) {
        // The final false makes the match ignore case.
        return new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
    }

    /** The domain row whose DOMAIN_NAME, DNS name or flat name is the given name, any case. */
    private static Row getDomainRow(String domainName) throws Exception {
        if (domainName == null) {
            return null;
        }
        // When more than one row matches, for example one domain's flat name equal to another
        // domain's DOMAIN_NAME, the first row read is returned.
        Criteria criteria = domainCriteria(domainName)
                .or(Column.getColumn(tableName, "DOMAIN_DNS_NAME"), domainName, QueryConstants.EQUAL, false)
                .or(Column.getColumn(tableName, "DOMAIN_FLAT_NAME"), domainName, QueryConstants.EQUAL, false);
        DataObject dataObject = DataAccess.get(tableName, criteria);
        return dataObject.isEmpty() ? null : dataObject.getFirstRow(tableName);
    }

    private static List<String> getDCNames(Long domainId) throws Exception {
        List<String> dcList = new ArrayList<String>();
        DataObject dataObject = DataAccess.get(tableDCName,
                new Criteria(Column.getColumn(tableDCName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
        // The rows read are sorted in memory, lowest PRIORITY_ID first.
        dataObject.sortRows(tableDCName, new SortColumn(Column.getColumn(tableDCName, "PRIORITY_ID"), true));
        Iterator<Row> rows = dataObject.getRows(tableDCName);
        while (rows.hasNext()) {
            dcList.add((String) rows.next().get("DOMAIN_CONTROLLER_NAME"));
        }
        return dcList;
    }

    private static JSONObject toDomainJSON(Row domainRow, boolean withCredential) throws Exception {
        // Forest keys are added only where the domain row lacks that key, so a column both tables
        // have, such as SCHEMA_NAMING_CONTEXT, keeps the domain's value.
        JSONObject details = JSONUtil.getRowAsJSON(domainRow);
        Object forestId = domainRow.get("FOREST_ID");
        if (forestId != null) {
            JSONObject forest = getForestDetailsFromID(forestId.toString());
            for (String key : forest.keySet()) {
                if (!details.has(key)) {
                    details.put(key, forest.get(key));
                }
            }
        }
        Object credentialId = domainRow.get("CREDENTIAL_ID");
        // The credential is merged only when the caller asks for it and the domain requires
        // authentication; a CREDENTIAL_ID left on a domain switched to "false" is ignored.
        if (withCredential && credentialId != null && "true".equalsIgnoreCase((String) domainRow.get("IS_AUTHENTICATION_REQUIRED"))) {
            JSONObject credential = getCredential((Long) credentialId);
            if (credential != null) {
                details.put("USER_NAME", credential.get("USER_NAME"));
                details.put("PASSWORD", credential.get("PASSWORD"));
            }
        }
        return details;
    }

    private static void setDomainColumns(Row domainRow, Properties prop) {
        // Only keys present in prop overwrite the row, so partial details leave the other stored
        // columns unchanged. Values are stored as text, so Boolean true becomes "true".
        for (String column : DOMAIN_COLUMNS) {
            Object value = prop.get(column);
            if (value != null) {
                domainRow.set(column, value.toString());
            }
        }
    }

    private static void setCredential(Row credentialRow, Properties prop) {
        // When a distinguished name is given, it is stored as USER_NAME in preference to the plain
        // name; getDomainCredentialValues later splits it again.
        Object userName = prop.get("USER_DISTINGUISHED_NAME") != null ? prop.get("USER_DISTINGUISHED_NAME") : prop.get("USER_NAME");
        credentialRow.set("USER_NAME", userName != null ? userName.toString() : null);
        credentialRow.set("PASSWORD", prop.get("PASSWORD") != null ? prop.get("PASSWORD").toString() : null);
        // The credential's domain is the user's domain when given, otherwise the domain being
        // configured.
        credentialRow.set("DOMAIN_NAME", prop.getProperty("USER_DOMAIN_NAME", prop.getProperty("DOMAIN_NAME")));
    }

    /** The forest row of FOREST_NAME (the domain's name when not given), new ones added to dataObject. */
    private static Row getOrCreateForestRow(Properties prop, DataObject dataObject) throws Exception {
        // Without FOREST_NAME, the domain's own name is used as the forest name. Domains naming
        // the same forest, in any case, share one row.
        String forestName = prop.getProperty("FOREST_NAME", prop.getProperty("DOMAIN_NAME"));
        DataObject forestObject = DataAccess.get(tableForestName,
                new Criteria(Column.getColumn(tableForestName, "FOREST_NAME"), forestName, QueryConstants.EQUAL, false));
        // An existing forest row is returned without being added to dataObject, so it is not
        // written again.
        if (!forestObject.isEmpty()) {
            return forestObject.getFirstRow(tableForestName);
        }
        Row forestRow = new Row(tableForestName);
        forestRow.set("FOREST_NAME", forestName);
        forestRow.set("FOREST_DNS_ZONES", prop.getProperty("FOREST_DNS_ZONES", ""));
        forestRow.set("SCHEMA_NAMING_CONTEXT", prop.getProperty("SCHEMA_NAMING_CONTEXT", ""));
        dataObject.addRow(forestRow);
        return forestRow;
    }

    /** DC rows in list order; entries are names or Properties with DOMAIN_CONTROLLER_NAME and MESSAGE. */
    private static void addDCRows(DataObject dataObject, Long domainId, String domainName, List dcList) throws Exception {
        if (dcList == null) {
            return;
        }
        // Example: ["dc1", "dc2"] gives PRIORITY_IDs 1 and 2, the order getDCNames later sorts by.
        long priorityId = 1;
        for (Object dc : dcList) {
            Row dcRow = new Row(tableDCName);
            dcRow.set("DOMAIN_ID", domainId);
            if (dc instanceof Properties) {
                Properties dcProp = (Properties) dc;
                dcRow.set("DOMAIN_CONTROLLER_NAME", dcProp.getProperty("DOMAIN_CONTROLLER_NAME"));
                // A Properties entry keeps its own MESSAGE; a plain name, or an entry without
                // MESSAGE, gets "success".
                dcRow.set("MESSAGE", dcProp.getProperty("MESSAGE", "success"));
            } else {
                // Anything that is not a Properties, such as the strings ADDiscovery passes, is
                // stored in its text form.
                dcRow.set("DOMAIN_CONTROLLER_NAME", String.valueOf(dc));
                dcRow.set("MESSAGE", "success");
            }
            dcRow.set("PRIORITY_ID", priorityId++);
            dataObject.addRow(dcRow);
        }
    }
}
