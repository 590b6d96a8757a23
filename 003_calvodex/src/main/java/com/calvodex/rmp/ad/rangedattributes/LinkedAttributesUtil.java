package com.calvodex.rmp.ad.rangedattributes;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.rmp.common.LogWriter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Linked attributes (member/memberOf, gPLink, ...) as the backup keeps them: rows of
 * RMPRangedAttributesNew_<domain> (RMPGpoLinkAttributesNew_<domain> for gPLink) that join a
 * front link object to a back link object by their current-info ids, and the GUIDs of objects
 * named by DN.
 */
public class LinkedAttributesUtil {

    /** GUID of the backed up object (or OU) with this distinguished name; null when unknown. */
    public static UUID getGuidForDN(String distinguishedName, Long domainId) {
        if (distinguishedName == null) {
            return null;
        }
        String current = "select \"object_guid\" from \"rmpobjcurrentinfo_" + domainId + "\" where lower(\"object_dn\") = lower(?) limit 1";
        String ou = "select \"object_guid\" from \"rmpouinfo\" where \"domain_id\" = ? and lower(\"distinguished_name\") = lower(?) limit 1";
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(current)) {
                ps.setString(1, distinguishedName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next() && rs.getString(1) != null) {
                        return UUID.fromString(rs.getString(1));
                    }
                }
            } catch (Exception e) {
                LogWriter.backup.fine("LinkedAttributesUtil.getGuidForDN current info : " + e.getMessage());
            }
            try (PreparedStatement ps = con.prepareStatement(ou)) {
                ps.setLong(1, domainId);
                ps.setString(2, distinguishedName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next() && rs.getString(1) != null) {
                        return UUID.fromString(rs.getString(1));
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.backup.severe("LinkedAttributesUtil.getGuidForDN " + e);
        }
        return null;
    }

    /** GUIDs (text) of the objects with these DNs; DNs that are not backed up are left out. */
    public static ArrayList<String> getGuidsForDNs(String[] distinguishedNames, Long domainId) {
        ArrayList<String> guids = new ArrayList<String>();
        for (String dn : distinguishedNames) {
            UUID guid = getGuidForDN(dn, domainId);
            if (guid != null) {
                guids.add(guid.toString());
            }
        }
        return guids;
    }

    /**
     * Query of the links of one object for one linked attribute up to a backup: the link rows
     * of the attribute whose front link (or, with isBackLink, back link) is the object, of the
     * given links type (LinkType id; -1 for all), with the DN of the object at the other end
     * under dnAlias. The front and back columns are selected under the given aliases; count > 0
     * limits the rows to count from start.
     */
    public static SelectQuery getLinksListFromRangedAttr(Long domainId, int forwardLinkId, Long backupId, String objectId, int linksType,
            String frontAlias, String backAlias, String dnAlias, boolean isBackLink, int start, int count) {
        boolean gpLink = forwardLinkId == ForwardLink.gPLink.linkId;
        String links = (gpLink ? "RMPGpoLinkAttributesNew_" : "RMPRangedAttributesNew_") + domainId;
        String current = "RMPObjCurrentInfo_" + domainId;
        String own = isBackLink ? "BACKLINK_OBJECT_GUID" : "FRONTLINK_OBJECT_GUID";
        String other = isBackLink ? "FRONTLINK_OBJECT_GUID" : "BACKLINK_OBJECT_GUID";

        SelectQuery query = new SelectQueryImpl(Table.getTable(links));
        query.addSelectColumn(Column.getColumn(links, "UNIQUE_ID"));
        query.addSelectColumn(Column.getColumn(links, "FORWARD_LINK_ID"));
        query.addSelectColumn(Column.getColumn(links, "BACKUP_ID"));
        query.addSelectColumn(Column.getColumn(links, "LINKS_TYPE"));
        query.addSelectColumn(Column.getColumn(links, "FRONTLINK_OBJECT_GUID", frontAlias));
        query.addSelectColumn(Column.getColumn(links, "BACKLINK_OBJECT_GUID", backAlias));
        if (gpLink) {
            query.addSelectColumn(Column.getColumn(links, "STATUS"));
            query.addSelectColumn(Column.getColumn(links, "PRIORITY"));
        }
        query.addSelectColumn(Column.getColumn(current, "OBJECT_DN", dnAlias));
        query.addJoin(new Join(links, current, new String[] {other}, new String[] {"CURRENTINFO_ID"}, Join.LEFT_JOIN));

        Criteria criteria = new Criteria(Column.getColumn(links, "FORWARD_LINK_ID"), forwardLinkId, 0)
                .and(new Criteria(Column.getColumn(links, own), objectId, 0));
        if (backupId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn(links, "BACKUP_ID"), backupId, QueryConstants.LESS_EQUAL));
        }
        if (linksType >= 0) {
            criteria = criteria.and(new Criteria(Column.getColumn(links, "LINKS_TYPE"), linksType, 0));
        }
        query.setCriteria(criteria);
        if (count > 0) {
            query.setRange(new Range(start, count));
        }
        return query;
    }
}
