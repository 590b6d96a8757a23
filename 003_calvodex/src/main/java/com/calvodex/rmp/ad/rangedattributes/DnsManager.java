/*
 * Brings back the DNS records a zone had at a backup that have since been deleted. RestoreZone and
 * recycleZone share restoreRecords, which reads the zone's DN and its linked records from the
 * database. It then reanimates each deleted record directly under the zone and marks its backup
 * entry as no longer deleted. Only RestoreZone passes a recovery handler, which collects the error
 * codes.
 */
package com.calvodex.rmp.ad.rangedattributes;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.dataobjects.LdapAttribute;
import com.calvodex.rmp.recovery.RecoveryHandler;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Properties;

/**
 * Restore of the records of a DNS zone: the zone's dnsNode objects at a backup are linked to it
 * under the Records attribute; those deleted since are brought back from the deleted objects.
 */
public class DnsManager {

    private final long domainId;

    public DnsManager(long domainId) {
        this.domainId = domainId;
    }

    /** Brings back the records the zone had at the backup; true when all could be restored. */
    public Boolean RestoreZone(long domainId, long backupId, String zoneCurrentInfoId, long options, RecoveryHandler recoveryHandler) {
        boolean ok = restoreRecords(domainId, zoneCurrentInfoId, backupId, recoveryHandler);
        LogWriter.recovery.info("DnsManager.RestoreZone zone " + zoneCurrentInfoId + " backup " + backupId + " : " + ok);
        return ok;
    }

    /** Reanimates the deleted records of the zone that it had at the backup. */
    public Boolean recycleZone(long domainId, String zoneCurrentInfoId, long backupId) {
        return restoreRecords(domainId, zoneCurrentInfoId, backupId, null);
    }

    private boolean restoreRecords(long domainId, String zoneCurrentInfoId, long backupId, RecoveryHandler recoveryHandler) {
        // One failed record makes the result false but does not stop the others. An exception does
        // stop them and returns false.
        boolean ok = true;
        try {
            Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
            String zoneDN = zoneDN(domainId, zoneCurrentInfoId);
            if (domainDetails == null || zoneDN == null) {
                return false;
            }
            // Keys are the records' current info ids and values are their DNs. Records that are
            // still live need nothing and are skipped.
            Map<String, String> records = FrontLinkAttrManager.linkedObjects(domainId, LdapAttribute.Records.ldapAttributeId, false, backupId, zoneCurrentInfoId, true);
            for (Map.Entry<String, String> record : records.entrySet()) {
                String dn = record.getValue();
                if (!FrontLinkAttrManager.isDeletedDN(dn)) {
                    continue;
                }
                // The record name lies between the first '=' and the deletion mark. For example,
                // "DC=www\0ADEL:..." gives www, and the restore DN becomes "DC=www," plus the zone
                // DN.
                String name = dn.substring(dn.indexOf('=') + 1, indexOfEnd(dn));
                String restoreDN = "DC=" + name + "," + zoneDN;
                long errorCode = ADSNativeHandler.restoreDeletedObject(domainDetails, dn, restoreDN);
                if (errorCode != 0) {
                    ok = false;
                    if (recoveryHandler != null) {
                        // Error codes are kept only when a handler is given; recycleZone passes
                        // none.
                        recoveryHandler.recoverObjErrorId.add(errorCode);
                    }
                    continue;
                }
                // The record's GUID is needed to mark its backup state as restored at the new DN.
                // Without it the record is restored, but its state is left unchanged.
                String guid = guidOf(domainId, record.getKey());
                if (guid != null) {
                    BackupUtil.updateDeleteObjectState(domainId, guid, false, restoreDN);
                }
            }
        } catch (Exception e) {
            LogWriter.recovery.severe("DnsManager.restoreRecords " + LogWriter.getStackTrace(e));
            return false;
        }
        return ok;
    }

    /** End of the record name in a deleted DN ("DC=name\0ADEL:guid,..."). */
    private static int indexOfEnd(String dn) {
        // When the escaped mark is absent, this falls back to a raw newline and then to the first
        // comma.
        int mark = dn.indexOf("\\0ADEL:");
        if (mark < 0) {
            mark = dn.indexOf('\n');
        }
        return mark < 0 ? dn.indexOf(',') : mark;
    }

    private static String zoneDN(long domainId, String currentInfoId) throws Exception {
        return column(domainId, currentInfoId, "object_dn");
    }

    private static String guidOf(long domainId, String currentInfoId) throws Exception {
        return column(domainId, currentInfoId, "object_guid");
    }

    /**
     * The table is per domain, and currentInfoId must parse as a long, or NumberFormatException
     * reaches the caller's catch. The first row's value is returned, or null when there is no row.
     */
    private static String column(long domainId, String currentInfoId, String column) throws Exception {
        String sql = "select \"" + column + "\" from \"rmpobjcurrentinfo_" + domainId + "\" where \"currentinfo_id\" = ?";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, Long.parseLong(currentInfoId));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
