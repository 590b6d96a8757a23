/*
 * Reads product settings from the name/value table rmpproductconfigurations. getSessionTimeout
 * validates the raw value that getSetting returns.
 */
package com.calvodex.rmp.admin;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.rmp.common.LogWriter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Product settings kept as name/value rows in RMPProductConfigurations.
 */
public class ProductConfiguration {

    /** Minutes a web session may stay idle. */
    private static final String DEFAULT_SESSION_TIMEOUT = "30";

    /** The SESSION_TIMEOUT setting in minutes (30 when not set). */
    public String getSessionTimeout() {
        String value = getSetting("SESSION_TIMEOUT");
        // Only a value made of digits after trimming is used. Null, blank, negative or non-numeric
        // values give the default: " 45 " gives "45", and "abc" gives "30".
        return value == null || !value.trim().matches("\\d+") ? DEFAULT_SESSION_TIMEOUT : value.trim();
    }

    private String getSetting(String name) {
        // When a name has several rows, the one with the lowest priority value wins. No row, or a
        // database error, yields null.
        String sql = "select \"setting_value\" from \"rmpproductconfigurations\" where \"setting_name\" = ? order by \"priority\" limit 1";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            LogWriter.general.severe("ProductConfiguration.getSetting " + name + " : " + e);
            return null;
        }
    }
}
