/*
 * Maintains the bare metal backup's machine table, bmrdomaincontrollers, and reads backup counts
 * from bmrtotalbackupdetails. When a domain name is given, both are joined to
 * rmpdomainconfiguration by domain id. A machine's license state is stored as a LicenseType
 * ordinal. Newly found domain controllers enter unlicensed, and pausing or resuming flips all
 * machines except the not-required ones. The database methods log errors instead of throwing them,
 * and return an empty list, "" or false where they return a value.
 */
package com.calvodex.rmp.bmr.configure;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.jni.RMPNativeManager;
import com.calvodex.rmp.licensing.LicenseType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Domain controllers (and other Windows servers) known to the bare metal backup
 * (BMRDomainControllers) and the count of their backups (BMRTotalBackupDetails).
 */
public class BMRDatabase {

    /** Whether the native library of the bare metal backup (BMRIso) could be loaded. */
    private static volatile boolean isDLLLoaded = false;

    public static void setDLLDetails(boolean loaded) {
        // The field is volatile, so other threads read the latest value written here.
        isDLLLoaded = loaded;
        LogWriter.bmr.info("BMRDatabase : BMR native library " + (loaded ? "loaded" : "not available"));
    }

    /**
     * At start: the state of the native library and of the machines known to the bare metal
     * backup is logged; without the library no BMR backup or restore can run.
     */
    public static void checkStatusAtStart() {
        // Null lists the machines of every domain; the count is only logged.
        JSONArray machines = getBMRMachineDetails(null);
        LogWriter.bmr.info("BMRDatabase.checkStatusAtStart : native library " + (isDLLLoaded ? "loaded" : "not available") + ", machines " + machines.length());
    }

    /** The machines of the domain (all domains when null): serverID, domainId, isLicensed, objectType. */
    public static JSONArray getBMRMachineDetails(Long domainId) {
        JSONArray machines = new JSONArray();
        // The domain filter, and with it parameter 1, exists only when domainId is given. A null
        // object_type is reported as "DC", and on error the machines read so far are returned.
        String sql = "select \"dc_id\", \"domain_id\", \"is_licensed\", \"object_type\" from \"bmrdomaincontrollers\"" + (domainId != null ? " where \"domain_id\" = ?" : "") + " order by \"dc_id\"";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            if (domainId != null) {
                ps.setLong(1, domainId);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    JSONObject machine = new JSONObject();
                    machine.put("serverID", rs.getLong(1));
                    machine.put("domainId", rs.getLong(2));
                    machine.put("isLicensed", rs.getInt(3));
                    machine.put("objectType", rs.getString(4) == null ? "DC" : rs.getString(4));
                    machines.put(machine);
                }
            }
        } catch (Exception e) {
            LogWriter.bmr.severe("BMRDatabase.getBMRMachineDetails " + e);
        }
        return machines;
    }

    public static String getObjectTypeFromId(long dcId) {
        String sql = "select \"object_type\" from \"bmrdomaincontrollers\" where \"dc_id\" = ?";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, dcId);
            try (ResultSet rs = ps.executeQuery()) {
                // Returns "" for an unknown id, a null type or a failed query alike.
                return rs.next() && rs.getString(1) != null ? rs.getString(1) : "";
            }
        } catch (Exception e) {
            LogWriter.bmr.severe("BMRDatabase.getObjectTypeFromId " + e);
            return "";
        }
    }

    /** Whether a domain controller of the domain is licensed for bare metal backup. */
    public static boolean isBMRConfigured(String domainName) {
        // Domain names are compared case-insensitively, and one licensed machine of the domain is
        // enough.
        return exists("select 1 from \"bmrdomaincontrollers\" c join \"rmpdomainconfiguration\" d on d.\"domain_id\" = c.\"domain_id\""
                + " where lower(d.\"domain_name\") = lower(?) and c.\"is_licensed\" = " + LicenseType.Licensed.ordinal(), domainName);
    }

    /** Whether a full or incremental bare metal backup of the domain was taken. */
    public static boolean isBMRBackupDone(String domainName) {
        // Null full or incremental counts count as 0. The domain qualifies when any row sums above
        // 0, for example 0 full and 2 incremental.
        return exists("select 1 from \"bmrtotalbackupdetails\" b join \"rmpdomainconfiguration\" d on d.\"domain_id\" = b.\"domain_id\""
                + " where lower(d.\"domain_name\") = lower(?) and coalesce(b.\"fb_count\", 0) + coalesce(b.\"ib_count\", 0) > 0", domainName);
    }

    /** Backups taken of each domain controller of the domain ({"domain": name}): dcId, full, incremental and size (count). */
    public static JSONArray getDCChartDetails(JSONObject domainDetails) {
        JSONArray list = new JSONArray();
        String sql = "select b.\"dc_id\", coalesce(b.\"fb_count\", 0), coalesce(b.\"ib_count\", 0) from \"bmrtotalbackupdetails\" b"
                + " join \"rmpdomainconfiguration\" d on d.\"domain_id\" = b.\"domain_id\" where lower(d.\"domain_name\") = lower(?) order by b.\"dc_id\"";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            // domainDetails must hold "domain"; without it getString throws and an empty list is
            // returned.
            ps.setString(1, domainDetails.getString("domain"));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    JSONObject dc = new JSONObject();
                    dc.put("dcId", rs.getLong(1));
                    dc.put("fullBackups", rs.getInt(2));
                    dc.put("incrementalBackups", rs.getInt(3));
                    // size is the number of backups, full plus incremental (3 and 4 give 7), not a
                    // byte size.
                    dc.put("size", rs.getInt(2) + rs.getInt(3));
                    list.put(dc);
                }
            }
        } catch (Exception e) {
            LogWriter.bmr.severe("BMRDatabase.getDCChartDetails " + e);
        }
        return list;
    }

    /**
     * Pausing the AD backup of a domain also takes its domain controllers out of the bare metal
     * backup (unlicensed); resuming licenses them again.
     */
    public static void enableOrDisableAllDCs(long domainId, boolean toPause) {
        // The third parameter skips rows marked NotRequired, so those machines keep that state
        // through pause and resume. Rows already in the target state are not rewritten.
        String sql = "update \"bmrdomaincontrollers\" set \"is_licensed\" = ? where \"domain_id\" = ? and \"is_licensed\" <> ?";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, toPause ? LicenseType.Unlicensed.ordinal() : LicenseType.Licensed.ordinal());
            ps.setLong(2, domainId);
            ps.setInt(3, LicenseType.NotRequired.ordinal());
            ps.executeUpdate();
        } catch (Exception e) {
            LogWriter.bmr.severe("BMRDatabase.enableOrDisableAllDCs " + e);
        }
    }

    /**
     * Adds the domain controllers of a newly added domain (found through the native manager) as
     * unlicensed BMR machines.
     */
    public static void addDCDetailstoBMR(Properties domainDetails, Long domainId) {
        ArrayList dcs;
        try {
            // Throwable is caught because the native call can fail with linkage errors as well as
            // exceptions; in that case nothing is inserted.
            dcs = RMPNativeManager.getAllDCs(null, domainDetails.getProperty("DOMAIN_NAME"), domainDetails.getProperty("USER_NAME"),
                    domainDetails.getProperty("PASSWORD"), domainDetails.getProperty("DC_NAME"));
        } catch (Throwable e) {
            LogWriter.bmr.severe("BMRDatabase.addDCDetailstoBMR : domain controllers cannot be listed : " + e);
            return;
        }
        if (dcs == null) {
            return;
        }
        String next = "select coalesce(max(\"dc_id\"), 0) + 1 from \"bmrdomaincontrollers\"";
        String count = "select count(*) from \"bmrdomaincontrollers\" where \"domain_id\" = ?";
        String insert = "insert into \"bmrdomaincontrollers\" (\"dc_id\", \"domain_id\", \"is_licensed\", \"object_type\") values (?, ?, ?, 'DC')";
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            int known;
            try (PreparedStatement ps = con.prepareStatement(count)) {
                ps.setLong(1, domainId);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    known = rs.getInt(1);
                }
            }
            // Only controllers beyond the number already stored for the domain are added. With 2
            // stored and 5 returned, 3 rows are inserted, each holding only an id, the domain and
            // the type 'DC'.
            for (int i = known; i < dcs.size(); i++) {
                long id;
                // Each new id is read as max(dc_id)+1 just before its insert, so with ids up to 7
                // stored the rows get 8, then 9.
                try (PreparedStatement ps = con.prepareStatement(next); ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    id = rs.getLong(1);
                }
                try (PreparedStatement ps = con.prepareStatement(insert)) {
                    ps.setLong(1, id);
                    ps.setLong(2, domainId);
                    ps.setInt(3, LicenseType.Unlicensed.ordinal());
                    ps.executeUpdate();
                }
            }
        } catch (Exception e) {
            LogWriter.bmr.severe("BMRDatabase.addDCDetailstoBMR " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Runs a query with one string parameter and reports whether it returned any row; a failure
     * counts as no row.
     */
    private static boolean exists(String sql, String value) {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (Exception e) {
            LogWriter.bmr.severe("BMRDatabase " + e);
            return false;
        }
    }
}
