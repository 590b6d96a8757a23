/*
 * Reads and writes the RMPOUInfo table of organizational units for each domain through the
 * persistence layer. It maps between OU GUIDs, distinguished names and canonical names, and marks
 * OUs for backup. Most lookups combine a DOMAIN_ID criteria with one key column, log any failure
 * and return null, an empty string or a partial list instead of throwing. setOuChildren links OU
 * selection to the per-domain RMPObjCurrentInfo_<domainId> table by setting or clearing the
 * IsBackupSet bit of IS_BACKUP_SET for the chosen OUs, their subtree or their direct child
 * objects. After an OU move, ouChangeLocationUpdate and objectLocationUpdater walk its subtree
 * recursively and rewrite names in both tables.
 */
package com.calvodex.rmp.oumanager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.ad.backup.OuConfig;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OuSelectionType;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.dataobjects.LdapAttribute;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.util.LdapUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * It provides method which are used to Get/Set values into RMPOUInfo
 */
public class OUManager {

    /**
     * Only initializeCriteria writes this field, and it holds the last DOMAIN_ID criteria built
     * there. The other methods declare their own local or parameter named criteria, which shadows
     * it.
     */
    Criteria criteria;

    /**
     * Returns the OU rows of one domain whose PARENT_GUID equals parentGuid. A DataAccessException
     * is logged and gives null, so callers must check for null as well as for an empty DataObject.
     */
    public DataObject getOUs(long domainId, String parentGuid) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, 0);
            criteria = criteria.and(Column.getColumn("RMPOUInfo", "PARENT_GUID"), parentGuid, 0);
            return CommonUtil.getPersistence().get("RMPOUInfo", criteria);
        } catch (DataAccessException e) {
            e.printStackTrace();
            LogWriter.general.severe(String.format("OUManager.GetOUs %s %s", domainId, e));
            return null;
        }
    }

    /**
     * Looks up the DISTINGUISHED_NAME of the OU with this GUID in the domain. Returns null when no
     * row matches and also when the query or the toString call fails.
     */
    public String getOuDn(long domainId, String guid) {
        try {
            SelectQuery sel = new SelectQueryImpl(Table.getTable("RMPOUInfo"));
            Criteria crit = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, 0);
            crit = crit.and(new Criteria(Column.getColumn("RMPOUInfo", "OBJECT_GUID"), guid, 0));
            sel.addSelectColumn(Column.getColumn("RMPOUInfo", "DOMAIN_ID"));
            sel.addSelectColumn(Column.getColumn("RMPOUInfo", "OBJECT_GUID"));
            sel.addSelectColumn(Column.getColumn("RMPOUInfo", "DISTINGUISHED_NAME"));
            sel.setCriteria(crit);
            DataObject obj = (DataObject) CommonUtil.getPersistence().get(sel);
            if (obj.isEmpty()) {
                return null;
            } else
                return obj.getFirstRow("RMPOUInfo").get("DISTINGUISHED_NAME").toString();
        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.general.severe(String.format("OUManager.GetOUName %s %s", domainId, e));
            return null;
        }

    }

    /**
     * Builds a DOMAIN_ID equality criteria from a String id, stores it in the criteria field and
     * returns that same object, so later reads of the field see the result of the latest call.
     */
    public Criteria initializeCriteria(String domainId){
        criteria = new Criteria(Column.getColumn("RMPOUInfo","DOMAIN_ID"),domainId,0);
        return criteria;
    }

    /**
     * Method returns OuConfig cache
     *
     * @param domainId of the specified criteria
     * @return HashMap of canonical name with OUConfig details
     */
    public static HashMap<String, OuConfig> getOuCache(final Long domainId) {
        // Keyed by canonical name, so if two rows share a canonical name the later row in
        // iteration order replaces the earlier one. A failed query returns null instead of this
        // map, while a domain with no OUs returns it empty.
        HashMap<String, OuConfig> ouCache = new HashMap<String, OuConfig>();
        try {
            final SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOUInfo"));
            final Criteria crit = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, 0);
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn("RMPOUInfo", "*"));
            final Iterator rows = CommonUtil.getPersistence().get(query).getRows("RMPOUInfo");
            while (rows.hasNext()) {
                RowHelper row = new RowHelper((Row) rows.next());
                OuConfig ouConfig = new OuConfig(row);
                ouCache.put(ouConfig.canonicalName, ouConfig);
            }
            return ouCache;
        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.general.severe(String.format("OUManager.getOuCache %s, %s", domainId, e));
            return null;
        }
    }

    /**
     * Marks every OU matched by the caller's criteria for backup with selection type All. Unlike
     * updateOUs it takes no flag and always sets TO_BACKUP to true. Failures are logged and
     * swallowed, so the caller cannot tell whether any rows changed.
     */
    public void updateAllOUs(Criteria criteria) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPOUInfo");
            updateQuery.setUpdateColumn("TO_BACKUP", true);
            // As in updateOUs, the enum's ordinal() is stored.
            updateQuery.setUpdateColumn("SELECTION_TYPE", OuSelectionType.All.ordinal());
            updateQuery.setCriteria(criteria);
            CommonUtil.getPersistence().update(updateQuery);
        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.general.severe(String.format("OUManager.UpdateAllOUs %s", e));
        }
    }

    /**
     * Updates the OUs matching the criteria, with selection type Unknown
     */
    public void updateOUs(Criteria criteria, boolean isSelected) {
        updateOUs(criteria, isSelected, OuSelectionType.Unknown);
    }

    /*
     * This method updates ous as per given params
     */
    public void updateOUs(Criteria criteria, boolean isSelected, OuSelectionType ouSelectionType) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPOUInfo");
            updateQuery.setUpdateColumn("TO_BACKUP", isSelected);
            // Because the ordinal is stored, reordering or inserting constants in OuSelectionType
            // changes what existing SELECTION_TYPE values mean.
            updateQuery.setUpdateColumn("SELECTION_TYPE", ouSelectionType.ordinal());
            updateQuery.setCriteria(criteria);
            CommonUtil.getPersistence().update(updateQuery);
        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.general.severe(String.format("OUManager.UpdateOUs %s", e));
        }
    }

    /**
     * Returns the OBJECT_GUID of the OU with the given DN in the domain. Errors, including
     * dereferencing a null row when nothing matches, are logged and give null.
     */
    public String getGUIDFromDN(long domainId, String dName) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, 0);
            criteria = criteria.and(Column.getColumn("RMPOUInfo", "DISTINGUISHED_NAME"), dName, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPOUInfo", criteria);
            Row row = dataObject.getRow("RMPOUInfo");
            return (String) row.get("OBJECT_GUID");
        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.general.severe(String.format("OUManager.GetGUIDFromDN %s %s", domainId, e));
            return null;
        }
    }

    /**
     * Maps GUIDs to DNs in input order and leaves out unknown GUIDs, so the result can be shorter
     * than the input and its indices need not line up with guids. Null or empty input gives an
     * empty list, and an error part way through returns whatever was collected before it.
     */
    public ArrayList getDNsFromGuids(long domainId, String[] guids) {
        ArrayList dnList = new ArrayList();
        try {
            if (guids == null || guids.length == 0) {
                return dnList;
            }
            Criteria domainIDCriteria = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPOUInfo", domainIDCriteria);
            for (int i = 0; i < guids.length; i++) {
                Criteria criteria = new Criteria(Column.getColumn("RMPOUInfo", "OBJECT_GUID"), guids[i], 0);
                // Every OU row of the domain is loaded once, and each GUID is filtered from it in
                // memory. If a GUID is unknown, row is null and that GUID is skipped.
                Row row = dataObject.getRow("RMPOUInfo", criteria);
                if (row != null) { // can be null if OU is removed/moved
                    dnList.add((String) row.get("DISTINGUISHED_NAME"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.general.severe(String.format("OUManager.GetDNsFromGuids %s %s", domainId, e));
        }
        return dnList;
    }

    /**
     * Works like getDNsFromGuids in the other direction: one query loads the whole domain, then
     * each DN is matched in memory against DISTINGUISHED_NAME. Unknown DNs are skipped, and an
     * error keeps the GUIDs found so far.
     */
    public ArrayList getGuidsFromDNs(long domainId, String[] dNs) {
        ArrayList guidList = new ArrayList();
        try {
            if (dNs == null || dNs.length == 0) {
                return guidList;
            }
            Criteria domainIDCriteria = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPOUInfo", domainIDCriteria);
            for (int i = 0; i < dNs.length; i++) {
                Criteria criteria = new Criteria(Column.getColumn("RMPOUInfo", "DISTINGUISHED_NAME"), dNs[i], 0);
                Row row = dataObject.getRow("RMPOUInfo", criteria);
                if (row != null) { // can be null if OU is removed/moved
                    guidList.add((String) row.get("OBJECT_GUID"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.general.severe(String.format("OUManager.GetDNsFromGuids %s %s", domainId, e));
        }
        return guidList;
    }

    /**
     * Static lookup that takes the domain id as a String. Unlike the instance lookups it returns
     * an empty string, not null, on any failure, including a DN with no matching row.
     */
    public static String getDNFromGuid(String domainId, String guid) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, 0);
            criteria = criteria.and(Column.getColumn("RMPOUInfo", "OBJECT_GUID"), guid, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPOUInfo", criteria);
            Row row = dataObject.getRow("RMPOUInfo");
            return (String) row.get("DISTINGUISHED_NAME");
        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.general.severe(String.format("OUManager.GetDNFromGuid %s %s", domainId, e));
            return "";
        }
    }

    /**
     * Finds the domain's root OU as the row whose PARENT_GUID equals the UUID built from two zero
     * longs. Gives an empty string both when no such row exists, which is logged at SEVERE, and
     * when the query fails.
     */
    public static String getRootNodeGuid(Long domainId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, 0);
            criteria = criteria.and(Column.getColumn("RMPOUInfo", "PARENT_GUID"), new UUID(0, 0), 0);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPOUInfo", criteria);
            Row row = dataObject.getRow("RMPOUInfo");
            if (row == null) {
                LogWriter.general.log(Level.SEVERE, "Root node id is null for domainId: {0}", domainId);
                return "";
            } else {
                return (String) row.get("OBJECT_GUID");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.general.severe(String.format("OUManager.GetRootNodeGuid domainId : %s %s", domainId, e));
            return "";
        }
    }

    /**
     * Recomputes HAS_CHILDREN for all OUs in the domain with two updates. Returns true even if a
     * DataAccessException stopped it part way through.
     */
    public static Boolean setHasChildren(Long domainId) {
        try {
            SelectQuery parentGuidSQ = new SelectQueryImpl(Table.getTable("RMPOUInfo"));
            parentGuidSQ.addSelectColumn(Column.getColumn("RMPOUInfo", "PARENT_GUID"));
            Criteria criteria = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, 0);
            parentGuidSQ.setCriteria(criteria);

            // This reset must run first. If the two updates were swapped, every flag would end up
            // false.
            UpdateQuery updQry = new UpdateQueryImpl("RMPOUInfo");
            updQry.setCriteria(criteria);
            updQry.setUpdateColumn("HAS_CHILDREN", false);
            CommonUtil.getPersistence().update(updQry);

            UpdateQuery updQry2 = new UpdateQueryImpl("RMPOUInfo");
            // Sets true on rows whose OBJECT_GUID appears among the subquery's PARENT_GUID values.
            // For example, with rows A (parent R) and B (parent A) the subquery yields R and A, so
            // A and R become true and B stays false.
            Criteria criteria2 = criteria.and(Column.getColumn("RMPOUInfo", "OBJECT_GUID"), new DerivedColumn("PARENT_GUID", parentGuidSQ), 8);
            updQry2.setCriteria(criteria2);
            updQry2.setUpdateColumn("HAS_CHILDREN", true);
            CommonUtil.getPersistence().update(updQry2);
        } catch (DataAccessException e) {
            e.printStackTrace();
            LogWriter.general.severe("Erro in setHasChildren " + e);
        }
        return true;
    }

    /**
     * Shorthand that passes false for both excludeChildOus and updateChildOusOnly, so a
     * non-Partial selection covers the whole subtree, including the listed OUs.
     */
    public void setOuChildren(String[] parentGuid, Long domainId, boolean isSelected, OuSelectionType ouSelectionType, boolean isBackupSettingsCall) {
        setOuChildren(parentGuid, domainId, isSelected, ouSelectionType, isBackupSettingsCall, false, false);
    }

    /**
     * This method sets the ous childs *
     */
    /*
     * Update RMPObjCurrentInfo.IS_BACKUP_SET for subtree
     */
    public void setOuChildren(String[] parentGuid, Long domainId, boolean isSelected, OuSelectionType ouSelectionType, boolean isBackupSettingsCall, boolean excludeChildOus, boolean updateChildOusOnly) {
        try {
            LogWriter.general.info("setouChildren start " + ouSelectionType);
            String ouTable = "RMPOUInfo";
            // Current object info lives in one table per domain, so domainId 75 addresses
            // RMPObjCurrentInfo_75.
            String currentInfoTable = "RMPObjCurrentInfo_" + domainId;
            Column domainIdColumn = Column.getColumn(ouTable, "DOMAIN_ID");
            Column cnColumn = Column.getColumn(ouTable, "CANONICAL_NAME");
            Column objGuidColumn = Column.getColumn(ouTable, "OBJECT_GUID");
            Criteria domainIdCriteria = new Criteria(domainIdColumn, domainId, 0);
            // Takes the whole parentGuid array at once to match the listed OUs themselves. It is
            // reused both for the RMPOUInfo update and for the canonical-name lookup.
            Criteria objectGuidCriteria = new Criteria(objGuidColumn, parentGuid, 8);
            // This query object is never executed. It only carries the criteria that
            // DBUtil.executeUpdate reads at the end.
            UpdateQuery currentInfoUpdateQuery = new UpdateQueryImpl(currentInfoTable);

            // IS_BACKUP_SET masked down to the IsBackupSet bit. It is used only in the filters
            // below, so rows already in the target state are not rewritten.
            Column isBackupSet = Column.createFunction("AND_OPERATOR", new Object[]{Column.getColumn("RMPObjCurrentInfo_" + domainId, "IS_BACKUP_SET"), RMPCommonFlags.IsBackupSet.maskValue});
            isBackupSet.setType(4);

            Column operation;
            Criteria notIsBackupSetCriteria;
            if (isSelected) {
                // Selecting ORs the bit in and leaves the other flag bits of IS_BACKUP_SET
                // unchanged.
                operation = Column.createFunction("OR_OPERATOR", new Object[]{Column.getColumn(currentInfoTable, "IS_BACKUP_SET"), RMPCommonFlags.IsBackupSet.maskValue});
                operation.setType(4);

                // call matching current info object without IsBackupSet flag
                notIsBackupSetCriteria = new Criteria(isBackupSet, 0, 0);
            } else {
                // Deselecting ANDs with the complemented mask, which clears only that bit. For
                // example, a value holding that bit and one other ends up holding only the other.
                operation = Column.createFunction("AND_OPERATOR", new Object[]{Column.getColumn(currentInfoTable, "IS_BACKUP_SET"), ~RMPCommonFlags.IsBackupSet.maskValue});
                operation.setType(4);

                // call matching current info object with IsBackupSet flag
                notIsBackupSetCriteria = new Criteria(isBackupSet, 0, 5);
            }

            // update IS_BACKUP_SET column in the current info table
            currentInfoUpdateQuery.setUpdateColumn("IS_BACKUP_SET", operation);

            // A Partial selection, or excludeChildOus, touches only the listed OUs in RMPOUInfo.
            // In the current info table it reaches those OUs plus the objects directly under them,
            // without walking the subtree.
            if (ouSelectionType == OuSelectionType.Partial || excludeChildOus) {
                updateOUs(domainIdCriteria.and(objectGuidCriteria), isSelected, ouSelectionType);

                // Runs after the RMPOUInfo update above, and only when BackupUtil reports a backup
                // status for the domain.
                if (BackupUtil.getBackupStat(domainId) != null) {
                    BackupUtil.updateOUCurrentInfoPreviousBackupSettings(domainId, parentGuid);
                }

                // objects whose parent is one of the selected OUs
                Criteria parentGuidCriteria = new Criteria(Column.getColumn(currentInfoTable, "PARENT_GUID"), parentGuid, 8);
                // the selected OUs themselves
                Criteria objectguidCriteria = new Criteria(Column.getColumn(currentInfoTable, "OBJECT_GUID"), parentGuid, 8);


                // call matching current info matching child objects + exact OU and without IsBackupSet flag
                currentInfoUpdateQuery.setCriteria(notIsBackupSetCriteria.and(objectguidCriteria.or(parentGuidCriteria)));

            } else {
                //*************************************************************************************************************************
                //  Get selected ous canonical as criteria below
                //  SELECT CANONICAL_NAME FROM RMPOUInfo WHERE ( DOMAIN_ID =75 and ( OBJECT_GUID in ('84963e30-012f-4582-a453-9464f4fe06b2' , '316DED18-1DE5-48C9-899E-6C4A191A854F')))
                //*************************************************************************************************************************

                //Set criteria as sub ou and ous..like
                SelectQuery getCNQuery = new SelectQueryImpl(Table.getTable(ouTable));
                // Reads the canonical names of the listed OUs. Each name becomes a pattern that
                // reaches the subtree below that OU.
                getCNQuery.addSelectColumn(domainIdColumn);
                getCNQuery.addSelectColumn(objGuidColumn);
                getCNQuery.addSelectColumn(cnColumn);
                getCNQuery.setCriteria(domainIdCriteria.and(objectGuidCriteria));
                DataObject dob = CommonUtil.getPersistence().get(getCNQuery);
                Iterator ouCNsIterator = dob.getRows(ouTable);
                Criteria ouCriteria = null;
                int i = 0;
                while (ouCNsIterator.hasNext()) {
                    Row row = (Row) ouCNsIterator.next();
                    // Backslashes are doubled and [ is escaped so the name is matched literally
                    // inside the pattern. For example, a\b[1] becomes a\\b\[1].
                    String cn_name = ((String) row.get("CANONICAL_NAME")).replace("\\", "\\\\");
                    cn_name = cn_name.replace("[", "\\[");
                    // The first row starts the criteria and each later row is ORed on. i only
                    // records that the first row was seen, so ouCriteria being null below means no
                    // OU matched.
                    if (i == 0) {
                        // With the slash appended, the pattern for .../Sales cannot match a
                        // sibling .../Sales2, and it does not match the OU itself either, which is
                        // why the listed GUIDs are ORed in below.
                        ouCriteria = new Criteria(cnColumn, cn_name + "/", 10);
                        i++;
                    } else {
                        ouCriteria = ouCriteria.or(cnColumn, cn_name + "/", 10);
                    }
                }


                // no matching OUs were found
                if (ouCriteria == null) {
                    // Returning here skips both the RMPOUInfo update and the current info update,
                    // since none of the given GUIDs exist in the domain.
                    LogWriter.general.info("No rows to update in setOuChildren");
                    return;
                }

                // include the selected OUs themselves unless only the child OUs are to be updated
                if (!updateChildOusOnly) {
                    // With updateChildOusOnly set, the listed OUs keep their TO_BACKUP and
                    // SELECTION_TYPE, and only their descendants change.
                    ouCriteria = ouCriteria.or(objectGuidCriteria);
                }

                // Every OU in the subtree takes the same selection type, not only the listed ones.
                updateOUs(domainIdCriteria.and(ouCriteria), isSelected, ouSelectionType);
                if (BackupUtil.getBackupStat(domainId) != null) {
                    BackupUtil.updateOUCurrentInfoPreviousBackupSettings(domainId, parentGuid);
                }

                if (isBackupSettingsCall) {
                    // Compares TO_BACKUP with isSelected, so only subtree OUs now in the requested
                    // state feed the object update. This depends on the updateOUs call above
                    // having already written TO_BACKUP.
                    Criteria toBackupCriteria = new Criteria(Column.getColumn(ouTable, "TO_BACKUP"), isSelected, 0);

                    // objGuid in select objGuid from RMPOUInfo where (parent or subtree ous)
                    SelectQuery objectGuidQuery = new SelectQueryImpl(Table.getTable(ouTable));
                    objectGuidQuery.addSelectColumn(objGuidColumn);
                    objectGuidQuery.setCriteria(domainIdCriteria.and(toBackupCriteria).and(ouCriteria));

                    // Objects directly under any of those OUs, and the OU objects themselves, are
                    // matched through the GUID subquery instead of a literal list, so the whole
                    // subtree is covered in one statement.
                    Criteria parentGuidCriteria = new Criteria(Column.getColumn(currentInfoTable, "PARENT_GUID"), new DerivedColumn("OBJECT_GUID", objectGuidQuery), 8);
                    Criteria objectguidCriteria = new Criteria(Column.getColumn(currentInfoTable, "OBJECT_GUID"), new DerivedColumn("OBJECT_GUID", objectGuidQuery), 8);
                    // call matching current info objects without IsBackupSet flag and matching subtree OUs + exact OU
                    currentInfoUpdateQuery.setCriteria(notIsBackupSetCriteria.and(objectguidCriteria.or(parentGuidCriteria)));
                }
            }

            // if to_backup is changed, write update query to update the RMPObjCurrentInfo
            if (isBackupSettingsCall) {
                // Applies the bit operation to IS_BACKUP_SET on the rows matched by the criteria
                // chosen above. When isBackupSettingsCall is false, only RMPOUInfo changes and the
                // object flags stay as they were.
                DBUtil.executeUpdate(currentInfoTable, "IS_BACKUP_SET", operation, currentInfoUpdateQuery.getCriteria());
            }
            LogWriter.general.info("setouChildren finish");
        } catch (Exception e) {
            // Any exception is logged and swallowed, and nothing here undoes updates that already
            // ran before it.
            e.printStackTrace();
            LogWriter.general.severe("OUManager.getChildren: " + ouSelectionType + " " + e);
        }
    }

    /**
     * Returns the PARENT_GUID of the OU with the given DN as a String. Returns null when the
     * lookup fails, including when no row matches, and unlike the other lookups it logs without a
     * stack trace.
     */
    public String getParentGUID(long domainId, String dname) {
        String parentGuid = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOUInfo"));
            Criteria criteria = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPOUInfo", "DISTINGUISHED_NAME"), dname, 0));
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("RMPOUInfo", "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn("RMPOUInfo", "DOMAIN_ID"));
            query.addSelectColumn(Column.getColumn("RMPOUInfo", "PARENT_GUID"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Row row = dataObject.getFirstRow("RMPOUInfo");
            parentGuid = row.get("PARENT_GUID").toString();
        } catch (Exception e) {
            LogWriter.general.severe(String.format("OUManager.getParentGUID: %s", e));
        }
        return parentGuid;

    }

    /**
     * Collects the OBJECT_GUIDs of OUs whose DN is one of dns, with all DNs ORed into a single
     * criteria. With cascade set, each DN also adds a condition using comparator 11 on
     * DISTINGUISHED_NAME, which widens the match beyond exact names. Returns null on any error.
     */
    public ArrayList<String> getChildrenFromParent(long domainId, ArrayList dns, boolean cascade) {
        try {
            ArrayList<String> guids = new ArrayList<>();
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOUInfo"));
            Criteria criteria = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, 0);
            Criteria criteria1 = null;
            for (int i = 0; i < dns.size(); i++) {
                if (criteria1 == null) {
                    criteria1 = new Criteria(Column.getColumn("RMPOUInfo", "DISTINGUISHED_NAME"), (String) dns.get(i), 0);
                } else {
                    criteria1 = criteria1.or(new Criteria(Column.getColumn("RMPOUInfo", "DISTINGUISHED_NAME"), (String) dns.get(i), 0));

                }
                if (cascade)
                    criteria1 = criteria1.or(new Criteria(Column.getColumn("RMPOUInfo", "DISTINGUISHED_NAME"), (String) dns.get(i), 11));
            }
            query.setCriteria(criteria.and(criteria1));
            query.addSelectColumn(Column.getColumn("RMPOUInfo", "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn("RMPOUInfo", "DOMAIN_ID"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator iterator = dataObject.getRows("RMPOUInfo");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                guids.add((String) row.get("OBJECT_GUID"));
            }
            return guids;
        } catch (Exception e) {
            LogWriter.general.severe(String.format("OUManager.getChildrenFromParent: %s", e));
            return null;
        }
    }

    /**
     * Changes distinnguished Name of selected resources based on OU
     * @param domainId - current domain
     * @param objId - guid of object from eventLog
     * @param ouName - new parent ou where uobject has been moved
     * @param ouLocation - new canonical name
     * @param distinguishedName - new distinguished name
     * @param isUpdateObject_DN_Only true - if update required only for Object DN
    */
    public static boolean ouChangeLocationUpdate(long domainId, UUID objId, String ouName, String ouLocation, String distinguishedName, boolean isUpdateObject_DN_Only) {
        // Packs the moved OU into the three-slot list that the other overload expects: index 0
        // holds its GUID, 1 its new canonical name and 2 its new DN.
        ArrayList<String> changedOus = new ArrayList<>();

        changedOus.add(0, objId.toString());

        // Slashes inside the OU name are escaped because the slash separates canonical name parts.
        // For example, ouLocation corp.local/Dept with ouName A/B gives corp.local/Dept/A\/B.
        String canonicalName = String.format("%s/%s", ouLocation, ouName.replace("/", "\\/"));

        changedOus.add(1, canonicalName);
        changedOus.add(2, distinguishedName);
        return ouChangeLocationUpdate(domainId,changedOus, isUpdateObject_DN_Only);
    }

    /**
     * Loads every RMPOUInfo row of the domain into one DataObject and lets objectLocationUpdater
     * edit it in memory. It writes the rows back in one update only if the whole walk succeeded,
     * and any exception gives false without logging.
     */
    public static boolean ouChangeLocationUpdate(long domainId,ArrayList<String> changedOus, boolean isUpdateObject_DN_Only) {
        DataObject dataObject;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOUInfo"));
            Criteria crit = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, 0);
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn("RMPOUInfo", "*"));
            dataObject = CommonUtil.getPersistence().get(query);
            if (!objectLocationUpdater(domainId, changedOus, dataObject,isUpdateObject_DN_Only)) {
                return false;
            }
            CommonUtil.getPersistence().update(dataObject);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Changes Object DN in RMPObjCurrentInfo for given OU objectLocationUpdater
     * @param domainId - current domain
     * @param changedOus- contains new canonical name and distinnguished name
     * @param dataObject- rows from RMPOUInfo
     * @param isUpdateObject_DN_Only true - if update required only for Object DN
     * @return true on success and false on failure
     */
    public static boolean objectLocationUpdater(long domainId, ArrayList<String> changedOus, DataObject dataObject,boolean isUpdateObject_DN_Only) {
        // Handles one OU: it rewrites the objects whose PARENT_GUID is changedOus index 0, then
        // renames the child OU rows in the shared dataObject and recurses into each. Object rows
        // are saved at every level, so a failure deeper down leaves earlier levels' object changes
        // written while the caller skips the RMPOUInfo update.
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPObjCurrentInfo_"+ domainId));
            query.addSelectColumn(Column.getColumn("RMPObjCurrentInfo_"+ domainId, "CURRENTINFO_ID"));
            query.addSelectColumn(Column.getColumn("RMPObjCurrentInfo_" + domainId, "OBJECT_DN"));
            query.addSelectColumn(Column.getColumn("RMPObjCurrentInfo_" + domainId, "CHANGE_DATA"));
            Criteria crit = new Criteria(Column.getColumn("RMPObjCurrentInfo_" + domainId, "PARENT_GUID"), changedOus.get(0), 0);
            query.setCriteria(crit);
            DataObject dataObjectDN = CommonUtil.getPersistence().get(query);
            Iterator rows = dataObjectDN.getRows("RMPObjCurrentInfo_" + domainId);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // CHANGE_DATA is a JSON string. Objects whose DN under the b-prefixed
                // distinguishedName key is reported deleted by LdapUtil are left untouched.
                JSONObject changeData = new JSONObject(row.get("CHANGE_DATA").toString());
                String changeDataBackupDN = changeData.get("b" + LdapAttribute.distinguishedName.ldapAttributeId).toString();

                if (!LdapUtil.isObjectDeleted(changeDataBackupDN)) {
                    String newDistinguishedName = LdapUtil.getChangedDistinguishedName((String) row.get("OBJECT_DN"), changedOus.get(2));
                    row.set("OBJECT_DN", newDistinguishedName);
                    // Unless only OBJECT_DN is wanted, the previous b value moves to the o key,
                    // and b, dn and parentDN take the new DN, so CHANGE_DATA keeps the prior DN
                    // alongside the new one.
                    if(!isUpdateObject_DN_Only) {
                        changeData.put("o" + LdapAttribute.distinguishedName.ldapAttributeId, changeData.get("b" + LdapAttribute.distinguishedName.ldapAttributeId));
                        changeData.put("b" + LdapAttribute.distinguishedName.ldapAttributeId, newDistinguishedName);
                        changeData.put("dn", newDistinguishedName);
                        changeData.put("parentDN", LdapUtil.getParentDNFromDN(newDistinguishedName));
                        row.set("CHANGE_DATA", changeData.toString());
                    }
                    dataObjectDN.updateRow(row);
                }

            }
            // Objects are saved here, at this level, before the child OUs are visited.
            CommonUtil.getPersistence().update(dataObjectDN);
            // Only the direct child OUs of this object are changed here. Each one then recurses,
            // so the whole subtree is covered.
            crit = new Criteria(Column.getColumn("RMPOUInfo", "PARENT_GUID"), changedOus.get(0), 0);
            // Filters the rows the caller already loaded instead of querying again, so every
            // rename collects in one DataObject that the caller writes once.
            rows = dataObject.getRows("RMPOUInfo", crit);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // A child's canonical name is the parent's new name plus its own escaped
                // OBJECT_NAME. For example, a child named X under corp.local/Dept/A\/B becomes
                // corp.local/Dept/A\/B/X.
                String canonicalName = String.format("%s/%s",changedOus.get(1),((String) row.get("OBJECT_NAME")).replace("/", "\\/"));
                row.set("CANONICAL_NAME", canonicalName);

                String distinguishedName = LdapUtil.getChangedDistinguishedName((String)row.get("DISTINGUISHED_NAME"), changedOus.get(2));
                //Set new canonical name and distinguished name
                row.set("DISTINGUISHED_NAME", distinguishedName);
                dataObject.updateRow(row);
                // Recursion passes the child's GUID, canonical name and DN in the same three-slot
                // layout. A false from any level stops the loop and is passed up to the caller.
                if (!objectLocationUpdater(domainId, new ArrayList<String>(Arrays.asList((String) row.get("OBJECT_GUID"), canonicalName, distinguishedName)), dataObject, isUpdateObject_DN_Only)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            LogWriter.general.severe(String.format("OUManager.objectLocationUpdater %s %s", domainId, e));
            return false;
        }
    }
}
