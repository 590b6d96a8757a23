/*
 * Reads, saves, switches and removes the log forwarder profiles held in ADSLogForwardConfig, and
 * holds the time zone used to stamp forwarded events. Each stored row is turned into a JSON
 * profile by toConfig, and getAllConfigs and getEnabledConfigs give those profiles to callers such
 * as LogForwarderAPI, which sends to every enabled one. Saving updates only the fields present in
 * the given profile, so it serves both edits and new profiles. One shared instance is used, so the
 * time zone set here is the one every sender reads.
 */
package com.calvodex.ads.fw.logforward;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The log forwarder profiles of the product (syslog or Splunk servers that audit events are sent
 * to), kept in ADSLogForwardConfig: CONFIG_ID, FORWARDER_NAME, FORWARDER_CLASS, TYPE, HOST, PORT,
 * IS_DEFAULT, IS_ENABLED and PARAMS (the JSON parameters of the type).
 */
public class LogForwardHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");

    private static final String TABLE = "ADSLogForwardConfig";
    private static final LogForwardHandler INSTANCE = new LogForwardHandler();

    /**
     * Volatile so that a zone set on one thread is seen by the threads that format outgoing
     * events.
     */
    private volatile TimeZone timeZone = TimeZone.getDefault();

    private LogForwardHandler() {
    }

    public static LogForwardHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Time zone in which forwarded event times are written.
     */
    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * PORT is returned as a string and both flags as booleans; a null flag becomes the text
     * "null", which parses to false. PARAMS is stored as JSON text and parsed here, so a missing
     * value gives an empty object and malformed text throws.
     */
    private static JSONObject toConfig(Row row) {
        JSONObject config = new JSONObject();
        config.put("CONFIG_ID", row.get("CONFIG_ID"));
        config.put("FORWARDER_NAME", row.get("FORWARDER_NAME"));
        config.put("FORWARDER_CLASS", row.get("FORWARDER_CLASS"));
        config.put("TYPE", row.get("TYPE"));
        config.put("HOST", row.get("HOST"));
        config.put("PORT", row.get("PORT") == null ? null : row.get("PORT").toString());
        config.put("IS_DEFAULT", Boolean.parseBoolean(String.valueOf(row.get("IS_DEFAULT"))));
        config.put("IS_ENABLED", Boolean.parseBoolean(String.valueOf(row.get("IS_ENABLED"))));
        Object params = row.get("PARAMS");
        config.put("PARAMS", params == null ? new JSONObject() : new JSONObject(params.toString()));
        return config;
    }

    /**
     * Every profile, in the order of their ids.
     */
    public JSONArray getAllConfigs() {
        JSONArray configs = new JSONArray();
        try {
            // A null criteria reads every row of the table.
            DataObject dataObject = CommonUtil.getPersistence().get(TABLE, (Criteria) null);
            Iterator rows = dataObject.getRows(TABLE);
            java.util.List<JSONObject> list = new java.util.ArrayList<>();
            while (rows.hasNext()) {
                list.add(toConfig((Row) rows.next()));
            }
            // Rows are sorted by CONFIG_ID here, so callers get a stable order whatever order the
            // store returns.
            list.sort((a, b) -> Long.compare(a.optLong("CONFIG_ID"), b.optLong("CONFIG_ID")));
            for (JSONObject config : list) {
                configs.put(config);
            }
        } catch (Exception e) {
            // The array is only filled after every row has been read, so a failure on any row,
            // such as unparsable PARAMS, returns an empty result rather than part of the list.
            logger.log(Level.INFO, "Error while reading the log forwarder profiles", e);
        }
        return configs;
    }

    /**
     * Filters getAllConfigs on IS_ENABLED, so the order by id is kept and a read error gives no
     * enabled profiles.
     */
    public JSONArray getEnabledConfigs() {
        JSONArray enabled = new JSONArray();
        JSONArray all = getAllConfigs();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optBoolean("IS_ENABLED")) {
                enabled.put(all.getJSONObject(i));
            }
        }
        return enabled;
    }

    /**
     * Saves the profile: the one with its CONFIG_ID, else the one with its FORWARDER_NAME, is
     * updated; otherwise a new profile is added.
     */
    public void setLogForwarderProfile(JSONObject config) throws Exception {
        Criteria criteria;
        // optString turns a JSON null into the text "null", hence the second check; a CONFIG_ID
        // that is not a number throws when parsed.
        String configId = config.optString("CONFIG_ID", "");
        if (!configId.isEmpty() && !"null".equals(configId)) {
            criteria = new Criteria(Column.getColumn(TABLE, "CONFIG_ID"), Long.valueOf(configId), QueryConstants.EQUAL);
        } else {
            // Without an id the profile is matched by name, and the name is then required:
            // getString throws when it is absent.
            criteria = new Criteria(Column.getColumn(TABLE, "FORWARDER_NAME"), config.getString("FORWARDER_NAME"), QueryConstants.EQUAL);
        }
        DataObject dataObject = CommonUtil.getPersistence().get(TABLE, criteria);
        boolean isNew = dataObject.isEmpty();
        // When nothing matches, a fresh row is built and later saved as a new profile.
        Row row = isNew ? new Row(TABLE) : dataObject.getFirstRow(TABLE);
        String[] columns = {"FORWARDER_NAME", "FORWARDER_CLASS", "TYPE", "HOST"};
        for (String column : columns) {
            // Only keys that are present and non-null are written, so a partial profile, for
            // example one carrying just HOST, leaves the other stored columns as they were.
            if (config.has(column) && !config.isNull(column)) {
                row.set(column, config.getString(column));
            }
        }
        if (config.has("PORT") && !config.isNull("PORT")) {
            // The port may arrive as a number or as text; " 514 " is trimmed and stored as 514,
            // and non-numeric text throws.
            row.set("PORT", Integer.valueOf(config.get("PORT").toString().trim()));
        }
        if (config.has("IS_DEFAULT") && !config.isNull("IS_DEFAULT")) {
            row.set("IS_DEFAULT", Boolean.valueOf(config.get("IS_DEFAULT").toString()));
        }
        if (config.has("IS_ENABLED") && !config.isNull("IS_ENABLED")) {
            row.set("IS_ENABLED", Boolean.valueOf(config.get("IS_ENABLED").toString()));
        }
        if (config.has("PARAMS") && !config.isNull("PARAMS")) {
            row.set("PARAMS", config.get("PARAMS").toString());
        }
        if (isNew) {
            // A new row goes into a newly built DataObject, because the one read above holds no
            // rows of this table.
            dataObject = CommonUtil.getPersistence().constructDataObject();
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
        } else {
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
        }
        logger.info("Log forwarder profile saved: " + config.optString("FORWARDER_NAME"));
    }

    /**
     * Checks that the host resolves and the port is a port number before the profile is saved.
     */
    public void setValidLogForwarderProfile(JSONObject config) throws Exception {
        // The port is checked before the host lookup, so a port of 0 or 70000 is rejected without
        // any name resolution.
        String host = config.getString("HOST");
        int port = Integer.parseInt(config.get("PORT").toString().trim());
        if (port < 1 || port > 65535) {
            throw new Exception("Invalid port " + port);
        }
        // The result is discarded; the call only serves to throw UnknownHostException for a host
        // that does not resolve, in which case nothing is saved.
        InetAddress.getByName(host);
        setLogForwarderProfile(config);
    }

    public void enableDisableProfiles(String[] forwarderNames, boolean enable) {
        // A null or empty list returns at once, so no IN query is built with no values.
        if (forwarderNames == null || forwarderNames.length == 0) {
            return;
        }
        try {
            // Names with no stored profile are simply not matched; the state of every matching row
            // is set in one update.
            Criteria criteria = new Criteria(Column.getColumn(TABLE, "FORWARDER_NAME"), forwarderNames, QueryConstants.IN);
            DataObject dataObject = CommonUtil.getPersistence().get(TABLE, criteria);
            Iterator rows = dataObject.getRows(TABLE);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                row.set("IS_ENABLED", enable);
                dataObject.updateRow(row);
            }
            CommonUtil.getPersistence().update(dataObject);
            logger.info((enable ? "Enabled" : "Disabled") + " log forwarders " + Arrays.toString(forwarderNames));
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while changing the log forwarder state", e);
        }
    }

    public void enableDisableProfiles(String[] forwarderNames, Boolean enable) {
        // A null Boolean is taken as false, so the listed profiles are disabled.
        enableDisableProfiles(forwarderNames, enable != null && enable.booleanValue());
    }

    public boolean isAnyProfileEnabled(String[] forwarderNames) {
        JSONArray enabled = getEnabledConfigs();
        for (int i = 0; i < enabled.length(); i++) {
            // Names are compared exactly, so the match is case-sensitive, and only enabled
            // profiles are checked.
            String name = enabled.getJSONObject(i).optString("FORWARDER_NAME");
            for (String forwarderName : forwarderNames) {
                if (name.equals(forwarderName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Deletes the profile with this CONFIG_ID whatever its TYPE; false when no such row exists or
     * the delete fails.
     */
    public boolean removeSyslogConfig(long configId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(TABLE, "CONFIG_ID"), configId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(TABLE, criteria);
            if (dataObject.isEmpty()) {
                return false;
            }
            dataObject.deleteRows(TABLE, criteria);
            CommonUtil.getPersistence().update(dataObject);
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while removing the log forwarder " + configId, e);
            return false;
        }
    }
}
