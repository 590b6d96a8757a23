package com.calvodex.rmp.ad.backup;

import com.calvodex.ads.fw.adsync.ADSyncInterface;
import com.calvodex.rmp.ad.gpo.manager.GpoRestore;
import com.calvodex.rmp.ad.gpo.manager.GpoUtil;
import com.calvodex.rmp.ad.rangedattributes.ForwardLink;
import com.calvodex.rmp.ad.rangedattributes.LinkType;
import com.calvodex.rmp.ad.rangedattributes.LinkedAttributesUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.querygenerator.FiletoDBImporter;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.ChangeType;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.constants.PreferenceSettingsConstants;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.constants.StatusId;
import com.calvodex.rmp.dataobjects.BackupObject;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.jni.powershellmanager.PowershellHandler;
import com.calvodex.rmp.settings.customattributes.CustomAttributesBackup;
import com.calvodex.rmp.util.BitSetUtil;
import com.calvodex.rmp.util.LdapUtil;

import java.io.File;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.naming.ldap.Rdn;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One AD backup of a domain. The directory sync (ADSyncHandler) hands it every object that it
 * reads; each object is compared with what the previous backups keep of it
 * (backedupObjectsData, RMPObjCurrentInfo_<domain>) and a new or changed object gets a version
 * row (RMPObjVerInfo_<domain>) and its current-info row written.
 */
public class BackupImpl implements ADSyncInterface {

    /** Errors met while backing up group policies; a non-zero code leaves the backup partially completed. */
    public static class GpoBackup {
        public long gpoErrorCode = 0;
        public int gpoCount = 0;
    }

    public OperationInfo backupInfo;
    public GpoBackup gpoBackup = new GpoBackup();
    /** Object GUID (lower case) to the columns of its current-info row. */
    public HashMap<String, HashMap<String, Object>> backedupObjectsData;

    public Long domainId;
    public BackupType backupType;
    public String domainName;
    public CustomAttributesBackup customAttributesBackup;

    private String currentType;
    private ObjectType currentObjectType = ObjectType.Other;
    private int changeId = 0;
    private int changedCount = 0;
    private boolean completed = false;
    private final FiletoDBImporter importer = new FiletoDBImporter();
    private ESIndexer esIndexer;
    private Long fullBackupId;
    private final ArrayList<Object[]> pendingGpLinks = new ArrayList<Object[]>();
    /** Object type id and LDAP name to the attribute id. */
    private final HashMap<String, int[]> attributeIds = new HashMap<String, int[]>();
    /** Set when the directory read or the saving of the sync state failed for an object other than group policies. */
    public boolean syncFailed = false;
    /** Settings of the domain (DC list and credentials) for the GPO settings backup. */
    public Properties domainSettings;

    public BackupImpl(Long domainId, BackupType backupType, String initiator, long operationId, String domainName, CustomAttributesBackup customAttributesBackup) {
        this.domainId = domainId;
        this.backupType = backupType;
        this.domainName = domainName;
        this.customAttributesBackup = customAttributesBackup;
        this.backupInfo = new OperationInfo(domainId, OperationType.Backup, initiator, StatusId.InitiatingBackup.value, operationId);
        this.backupInfo.backupType = backupType.name();
        this.backedupObjectsData = BackedupObjectsCache.getInstance().get(domainId);
        this.changeId = BackupUtil.getMaxChangeID(domainId, 0L);
        importer.backupFileWriterInit(domainId);
        try {
            esIndexer = new ESIndexer("ADBackup-" + domainId);
        } catch (Exception e) {
            LogWriter.backup.warning("BackupImpl : no search index writer " + e);
        }
    }

    public long getBackupId() {
        return backupInfo.operationId;
    }

    // ---------------------------------------------------------------- ADSyncInterface

    public void initialize(String domainName, ArrayList filter, boolean deviationReduced) {
        LogWriter.backup.info("BackupImpl.initialize " + domainName + " objects " + filter);
        backupInfo.update(0, StatusId.SearchingObjectChanges.value);
    }

    public String initialize(String type, boolean isFullSync, String searchString, ArrayList attributes) {
        currentType = type;
        currentObjectType = ObjectType.parse(type);
        return searchString;
    }

    public boolean handleError(Properties errProperties) {
        LogWriter.backup.severe("BackupImpl.handleError " + domainName + " : " + errProperties);
        if (currentObjectType == ObjectType.GroupPolicy) {
            // a failed group policy search does not fail the rest of the backup
            gpoBackup.gpoErrorCode = StatusId.AccessDenied.value;
            return true;
        }
        syncFailed = true;
        return false;
    }

    public void postNativeUpdation(Hashtable domainDetails) {
    }

    public void addRow(Properties prop) {
        try {
            BackupObject object = new BackupObject(currentObjectType, currentType, domainId, backupInfo.operationId, backupType, changeId + 1, prop, false);
            if (object.objId == null) {
                return;
            }
            fillData(object, prop);
            HashMap<String, Object> before = backedupObjectsData.get(object.objId.toString().toLowerCase());
            String lastKnownParent = object.lastKnownParent != null ? object.lastKnownParent
                    : before == null || LdapUtil.isObjectDeleted(String.valueOf(before.get("OBJECT_DN"))) ? null : LdapUtil.getParentDNFromDN(String.valueOf(before.get("OBJECT_DN")));
            if (object.isDeleted && lastKnownParent != null) {
                // listed under its own name and DN at its last known parent, not AD's mangled ones in Deleted Objects
                object.objNam = object.objNam.replaceFirst("\n(DEL|CNF):.*$", "");
                object.distinguishedName = object.distinguishedName.substring(0, object.distinguishedName.indexOf('=') + 1) + Rdn.escapeValue(object.objNam) + "," + lastKnownParent;
                object.ouNam = LdapUtil.getCanonicalName(lastKnownParent);
                object.ouId = LinkedAttributesUtil.getGuidForDN(lastKnownParent, domainId);
            }
            object.data.put("dn", object.distinguishedName == null ? JSONObject.NULL : object.distinguishedName);
            commit(object);
        } catch (Exception e) {
            LogWriter.backup.severe("BackupImpl.addRow " + LogWriter.getStackTrace(e));
        }
    }

    public boolean isCompleted() {
        return completed;
    }

    public void waitForCompletion() {
        completed = true;
    }

    public boolean waitForCompletion(String type) {
        return true;
    }

    public void handleDeletedObjects(String type) throws Exception {
    }

    public void updateOtherObjects(Properties domainDetails) throws Exception {
    }

    // ---------------------------------------------------------------- backup of one object

    /** The attributes read from the directory, as JSON (multi-valued ones as arrays). */
    static void fillData(BackupObject object, Properties prop) {
        for (Map.Entry<Object, Object> e : prop.entrySet()) {
            String name = e.getKey().toString();
            Object value = e.getValue();
            if (value == null) {
                continue;
            }
            if (value instanceof Collection || (value.getClass().isArray() && !(value instanceof byte[]))) {
                JSONArray array = new JSONArray();
                Iterator<?> it = value instanceof Collection ? ((Collection<?>) value).iterator() : arrayIterator(value);
                while (it.hasNext()) {
                    array.put(toText(it.next()));
                }
                object.data.put(name, array);
            } else {
                object.data.put(name, toText(value));
            }
        }
    }

    private static Iterator<Object> arrayIterator(Object array) {
        ArrayList<Object> list = new ArrayList<Object>();
        for (int i = 0; i < Array.getLength(array); i++) {
            list.add(Array.get(array, i));
        }
        return list.iterator();
    }

    private static Object toText(Object value) {
        if (value instanceof byte[]) {
            return java.util.Base64.getEncoder().encodeToString((byte[]) value);
        }
        return value == null ? JSONObject.NULL : value.toString();
    }

    /**
     * Writes the object when it is new or has changed since the last backup, through the
     * FiletoDBImporter: a meta version row (the first time and after a rename or move), a version
     * row and the current-info row, keyed by attribute id (b<id>, with the changed attributes'
     * mask) beside the LDAP names; its links as ranged / GPO link rows; and one versioninfo_
     * document for the restore, compare and search views.
     */
    public synchronized boolean commit(BackupObject object) throws Exception {
        String guid = object.objId.toString().toLowerCase();
        HashMap<String, Object> current = backedupObjectsData.get(guid);
        JSONObject links = takeLinks(object);
        JSONObject oldData = current == null ? new JSONObject() : readData(current.get("CURRENTINFO_ID"), "change_data");
        JSONObject oldLinks = current == null ? new JSONObject() : readData(current.get("CURRENTINFO_ID"), "links_data");
        if (object.objTyp == ObjectType.GroupPolicy && !object.isDeleted) {
            backupGpoSettings(object);
        }
        BitSet present = new BitSet();
        for (String name : JSONObject.getNames(object.data) == null ? new String[0] : JSONObject.getNames(object.data)) {
            int[] id = attributeId(name);
            if (id[0] > 0) {
                Object value = object.data.get(name);
                // a single-valued attribute is kept as its value, as the restore writes it back
                object.data.put("b" + id[0], id[1] == 0 && value instanceof JSONArray && ((JSONArray) value).length() == 1 ? ((JSONArray) value).get(0) : value);
                present.set(id[0]);
            }
        }
        // the links are kept in the version as attributes too (b<link id>: the linked DNs)
        for (ForwardLink link : ForwardLink.values()) {
            if (links.has(link.getAttributeName())) {
                object.data.put("b" + link.linkId, links.get(link.getAttributeName()));
                present.set(link.linkId);
            }
        }
        object.data.put("del", object.isDeleted);
        // only what a version keeps counts as a change, not whenChanged, uSNChanged or attributes not backed up
        if (current != null && keptValues(oldData).similar(keptValues(object.data)) && oldLinks.similar(links)
                && readData(current.get("CURRENTINFO_ID"), "preference_data").similar(object.preferenceData)) {
            return false;
        }
        JSONObject backupData = new JSONObject();
        ArrayList<Integer> attrList = new ArrayList<Integer>();
        for (String key : JSONObject.getNames(object.data)) {
            if (key.matches("b\\d+")) {
                backupData.put(key, object.data.get(key));
            }
        }
        for (String key : oldData.keySet()) {
            if (key.matches("b\\d+") && !object.data.has(key)) {
                present.set(Integer.parseInt(key.substring(1)));
            }
        }
        for (int id = present.nextSetBit(0); id >= 0; id = present.nextSetBit(id + 1)) {
            Object before = oldData.opt("b" + id);
            Object after = object.data.opt("b" + id);
            if (current == null || !String.valueOf(before).equals(String.valueOf(after))) {
                object.changeMask.set(id);
                attrList.add(id);
                if (before != null) {
                    backupData.put("o" + id, before);
                }
            }
        }
        // an object keeps its change id over its versions, as the retention merges them by it
        int ownChangeId = current == null ? 0 : BackupUtil.getChangeId(domainId, toLong(current.get("CURRENTINFO_ID")));
        object.changeId = ownChangeId > 0 ? ownChangeId : ++changeId;
        object.changeTyp = current == null ? ChangeType.Created.maskValue : ChangeType.Modified.maskValue;
        if (current != null && object.isDeleted != oldData.optBoolean("del")) {
            object.changeTyp |= object.isDeleted ? ChangeType.Deleted.maskValue : ChangeType.Recycled.maskValue;
        }
        if (object.ouId == null) {
            object.ouId = BackupUtil.emptyGuid;
        }
        boolean moved = current != null && !object.ouId.toString().equals(current.get("PARENT_GUID"));
        boolean renamed = current != null && !String.valueOf(object.objNam).equals(String.valueOf(current.get("OBJECT_NAME")));
        object.changeTyp |= (moved ? ChangeType.Moved.maskValue : 0) | (renamed ? ChangeType.Renamed.maskValue : 0);
        object.linksData = links;
        object.isBackupSet = true;
        String domain = String.valueOf(domainId);
        Long linkId = current == null ? null : toLong(current.get("LINK_ID"));
        if (linkId == null || moved || renamed) {
            linkId = BackupUtil.nextId("RMPObjMetaVerInfo_" + domain, "link_id");
            object.linkId = linkId;
            importer.commitObjectMetaVersionInfo(object);
        }
        object.linkId = linkId;
        Long currentInfoId = current == null ? BackupUtil.nextId("RMPObjCurrentInfo_" + domain, "currentinfo_id") : toLong(current.get("CURRENTINFO_ID"));
        object.cnt = current == null ? 1 : (toLong(current.get("COUNT")) == null ? 1 : toLong(current.get("COUNT")).intValue() + 1);
        int isBackupSet = BackupUtil.getIsBackupSet(object);
        int syncStatus = object.isDeleted ? RMPCommonFlags.IsDeleted.maskValue : 0;
        HashMap<String, Object> row = new HashMap<String, Object>();
        row.put("CURRENTINFO_ID", currentInfoId);
        row.put("OBJECT_GUID", guid);
        row.put("LINK_ID", linkId);
        row.put("COUNT", object.cnt);
        row.put("OBJECT_DN", object.distinguishedName);
        row.put("PARENT_GUID", object.ouId.toString());
        row.put("OBJECT_TYPE", object.objTyp.maskValue);
        row.put("SYNC_STATUS", syncStatus);
        row.put("IS_BACKUP_SET", isBackupSet);
        row.put("BACKUP_ID", object.backupId);
        row.put("OBJECT_NAME", object.objNam);
        backedupObjectsData.put(guid, row);
        importer.commitObjectVersion(String.valueOf(BackupUtil.nextId("RMPObjVerInfo_" + domain, "unique_id")), object, this);
        BitSet currentMask = new BitSet();
        for (String key : JSONObject.getNames(object.data)) {
            if (key.matches("b\\d+")) {
                currentMask.set(Integer.parseInt(key.substring(1)));
            }
        }
        if (current != null) {
            BackupUtil.deleteRows("RMPObjCurrentInfo_" + domain, "currentinfo_id", currentInfoId);
        }
        importer.commitObjectCurrentInfo(String.valueOf(currentInfoId), object, BitSetUtil.bitSetToHexadecimalString(currentMask), syncStatus, object.backupId);
        for (Integer attribute : attrList) {
            importer.updateAttributeInfo(String.valueOf(BackupUtil.nextId("RMPAttributesBackupInfo_" + domain, "unique_id")), object.backupId, String.valueOf(currentInfoId), object.changeId, attribute);
        }
        importer.importBackupDataToDB();
        commitLinks(currentInfoId, links, oldLinks, false, object.objTyp.maskValue);
        // GPO links once the GPOs, which are read after the OUs, are backed up too
        pendingGpLinks.add(new Object[] {currentInfoId, links, oldLinks, object.objTyp.maskValue});
        indexVersion(object, currentInfoId, attrList, backupData);
        changedCount++;
        if (currentObjectType == ObjectType.GroupPolicy) {
            gpoBackup.gpoCount++;
        }
        return true;
    }

    /**
     * Copies the GPO's settings files (PowershellHandler.groupPolicyBackup) into its restore folder,
     * and keeps each preference file found there as b<preference id> of its preference data
     * (xmlData and gpoAddRem, as GpoPreferenceHandler reads it).
     */
    private void backupGpoSettings(BackupObject object) {
        if (domainSettings == null) {
            return;
        }
        String gpoId = GpoUtil.getGpoId(object.distinguishedName);
        GpoRestore gpo = new GpoRestore(domainSettings);
        File folder = gpo.getRestoreFolder(gpoId);
        int code = PowershellHandler.groupPolicyBackup(domainName, gpo.gpoProp.dcName, domainSettings.getProperty("USER_NAME"), domainSettings.getProperty("PASSWORD"), gpoId, folder.getAbsolutePath());
        LogWriter.backup.info("BackupImpl.backupGpoSettings " + gpoId + " into " + folder + " : " + code);
        if (code != 0) {
            gpoBackup.gpoErrorCode = code;
            return;
        }
        for (int id = 5107; id <= 5141; id++) {
            JSONObject file = PreferenceSettingsConstants.getPreferenceSettingFileDetails(id);
            String name = file.optString("fileName");
            File xml = new File(folder, file.optString("gpoUserMach") + File.separator + "Preferences" + File.separator + name + File.separator + name + ".xml");
            try {
                if (!name.isEmpty() && xml.isFile()) {
                    String text = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
                    object.preferenceData.put("b" + id, new JSONObject().put("xmlData", text).put("gpoAddRem", "0").toString());
                }
            } catch (Exception e) {
                LogWriter.backup.warning("BackupImpl.backupGpoSettings " + xml + " " + e);
            }
        }
    }

    /**
     * The forward links of the object (group members, manager, managedBy, GPO links) move out of
     * its attributes into its links data: the linked DNs under the LDAP name.
     */
    private JSONObject takeLinks(BackupObject object) {
        JSONObject links = new JSONObject();
        for (ForwardLink link : ForwardLink.values()) {
            for (String name : JSONObject.getNames(object.data) == null ? new String[0] : JSONObject.getNames(object.data)) {
                if (name.equalsIgnoreCase(link.getAttributeName())) {
                    Object value = object.data.remove(name);
                    links.put(link.getAttributeName(), value instanceof JSONArray ? value : new JSONArray().put(value));
                }
            }
        }
        return links;
    }

    /**
     * The object's links as they are now: its rows of the ranged (or, for gPLink, GPO link)
     * attributes table are replaced by the current links, and each link of this backup is
     * indexed (Total), those gone since the last backup as Removed.
     */
    private void commitLinks(Long currentInfoId, JSONObject links, JSONObject oldLinks, boolean gpLinks, long frontType) throws Exception {
        for (ForwardLink link : ForwardLink.values()) {
            JSONArray now = links.optJSONArray(link.getAttributeName());
            JSONArray before = oldLinks.optJSONArray(link.getAttributeName());
            if (now == null && before == null || (link == ForwardLink.gPLink) != gpLinks) {
                continue;
            }
            boolean gpLink = link == ForwardLink.gPLink;
            String table = (gpLink ? "RMPGPOLinkAttributesNew_" : "RMPRangedAttributesNew_") + domainId;
            BackupUtil.deleteRows(table, "frontlink_object_guid", String.valueOf(currentInfoId), "forward_link_id", (long) link.linkId);
            commitLinks(link, table, currentInfoId, now, 0L, true, frontType);
            commitLinks(link, table, currentInfoId, now, LinkType.Total.memberTypeId, false, frontType);
            JSONArray removed = new JSONArray();
            for (int i = 0; before != null && i < before.length(); i++) {
                if (now == null || !now.toList().contains(before.get(i))) {
                    removed.put(before.get(i));
                }
            }
            commitLinks(link, table, currentInfoId, removed, LinkType.Removed.memberTypeId, false, frontType);
            (gpLink ? importer.gpoLinkAttributesTD : importer.rangedAttributesTD).dumpDataBase();
        }
    }

    private void commitLinks(ForwardLink link, String table, Long currentInfoId, JSONArray values, long linksType, boolean toTable, long frontType) throws Exception {
        for (int i = 0; values != null && i < values.length(); i++) {
            String dn = values.getString(i);
            if (link == ForwardLink.gPLink) {
                Matcher m = GPLINK.matcher(dn);
                for (int priority = 1; m.find(); priority++) {
                    Long gpo = currentInfoIdOf(m.group(1));
                    if (gpo != null && (toTable || esIndexer != null)) {
                        importer.updateGpoLinkAttrInfo(domainId, toTable ? String.valueOf(BackupUtil.nextId(table, "unique_id")) : null, link.linkId, getBackupId(), linksType,
                                frontType, currentInfoId, gpo, Integer.parseInt(m.group(2)), priority, fullBackupId(), esIndexer);
                    }
                }
                continue;
            }
            Long back = currentInfoIdOf(dn);
            if (back != null && (toTable || esIndexer != null)) {
                importer.updateLinkAttrInfo(domainId, toTable ? String.valueOf(BackupUtil.nextId(table, "unique_id")) : null, link.linkId, getBackupId(), linksType,
                        currentInfoId, back, fullBackupId(), esIndexer);
            }
        }
    }

    private static final Pattern GPLINK = Pattern.compile("\\[LDAP://([^;\\]]+);(\\d+)\\]", Pattern.CASE_INSENSITIVE);

    /** Current-info id of the backed up object of that DN; null when it is not backed up. */
    private Long currentInfoIdOf(String dn) {
        for (HashMap<String, Object> row : backedupObjectsData.values()) {
            if (dn.equalsIgnoreCase(String.valueOf(row.get("OBJECT_DN")))) {
                return toLong(row.get("CURRENTINFO_ID"));
            }
        }
        return null;
    }

    /** One versioninfo_<domain>_<full backup> document for this version of the object. */
    private void indexVersion(BackupObject object, Long currentInfoId, ArrayList<Integer> attrList, JSONObject backupData) {
        if (esIndexer == null) {
            return;
        }
        HashMap<String, Object> doc = new HashMap<String, Object>();
        doc.put("BACKUP_ID", object.backupId);
        doc.put("OBJECT_GUID", currentInfoId);
        doc.put("OBJECT_GUID_STRING", object.objId.toString());
        doc.put("OBJECT_TYPE", object.objTyp.maskValue);
        doc.put("OBJECT_NAME", object.objNam);
        doc.put("OBJECT_LOCATION", object.ouNam);
        doc.put("PARENT_GUID", object.ouId.toString());
        doc.put("CHANGE_TYPE", object.changeTyp);
        doc.put("ATTR_LIST", attrList);
        doc.put("BACKUP_DATA", backupData.toString());
        doc.put("PREFERENCE_DATA", object.preferenceData.toString());
        doc.put("ORG_OBJ_TYPE_PRIORITY", object.objTyp.id);
        doc.put("ROLLBACKFLAG", false);
        esIndexer.indexDocument(new ESIndexer.Document("versioninfo_" + domainId + "_" + fullBackupId(), "_doc", object.backupId + "_" + currentInfoId).setSource(doc));
    }

    /**
     * Indexes this backup's version of each object again, in place of its document, with the values
     * that the retention merged into its version row; the object's other fields come from the
     * document of its latest merged backup (object id to that backup id).
     */
    public void reindexVersions(Map<Long, Long> merged) {
        String sql = "select \"change_data\" from " + BackupUtil.table("RMPObjVerInfo_" + domainId) + " where \"backup_id\" = ? and \"object_guid\" = ?";
        for (Map.Entry<Long, Long> entry : merged.entrySet()) {
            try (Connection con = BackupUtil.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setLong(1, getBackupId());
                ps.setString(2, entry.getKey().toString());
                Map<String, Object> latest = ESIndexer.getResponse("versioninfo_" + domainId + "_" + BackupUtil.getFullBackupId(domainId, entry.getValue()), "_doc", entry.getValue() + "_" + entry.getKey(), null, null).getSourceAsMap();
                try (ResultSet rs = ps.executeQuery()) {
                    if (latest == null || !rs.next()) {
                        continue;
                    }
                    BackupObject object = new BackupObject();
                    object.objTyp = ObjectType.parse(((Number) latest.get("OBJECT_TYPE")).longValue());
                    object.backupId = getBackupId();
                    object.objId = UUID.fromString(latest.get("OBJECT_GUID_STRING").toString());
                    object.objNam = (String) latest.get("OBJECT_NAME");
                    object.ouNam = (String) latest.get("OBJECT_LOCATION");
                    object.ouId = UUID.fromString(latest.get("PARENT_GUID").toString());
                    object.changeTyp = ChangeType.Created.maskValue;
                    object.preferenceData = new JSONObject(latest.get("PREFERENCE_DATA").toString());
                    JSONObject data = new JSONObject(rs.getString(1));
                    JSONObject backupData = new JSONObject();
                    ArrayList<Integer> attrList = new ArrayList<Integer>();
                    for (String key : data.keySet()) {
                        if (key.matches("b\\d+")) {
                            backupData.put(key, data.get(key));
                            attrList.add(Integer.parseInt(key.substring(1)));
                        }
                    }
                    attrList.sort(null);
                    indexVersion(object, entry.getKey(), attrList, backupData);
                }
            } catch (Exception e) {
                LogWriter.backup.severe("BackupImpl.reindexVersions " + entry + " " + LogWriter.getStackTrace(e));
            }
        }
        finishIndexing();
    }

    /** The full backup that this backup belongs to: itself for a first or full backup. */
    private long fullBackupId() {
        if (fullBackupId == null) {
            boolean isFull = backupType == BackupType.InitBackup || backupType == BackupType.Fullbackup || backupType == BackupType.DCchangeFullBackup;
            long full = isFull ? 0L : BackupUtil.getFullBackupId(domainId, getBackupId());
            fullBackupId = full == 0L ? getBackupId() : full;
        }
        return fullBackupId;
    }

    /** Attribute id (its mask index within the object type) of the LDAP name, -1 when it has none, and 1 when multi-valued. */
    private int[] attributeId(String ldapName) {
        String key = currentObjectType.id + ":" + ldapName.toLowerCase();
        int[] id = attributeIds.get(key);
        if (id == null) {
            id = BackupUtil.getAttributeId(currentObjectType.id.intValue(), ldapName);
            attributeIds.put(key, id);
        }
        return id;
    }

    /** Writes the GPO links of the objects backed up, then sends the indexed documents and waits for them. */
    public void finishIndexing() {
        for (Object[] pending : pendingGpLinks) {
            try {
                commitLinks((Long) pending[0], (JSONObject) pending[1], (JSONObject) pending[2], true, ((Number) pending[3]).longValue());
            } catch (Exception e) {
                LogWriter.backup.severe("BackupImpl.finishIndexing GPO links " + LogWriter.getStackTrace(e));
            }
        }
        if (esIndexer != null) {
            esIndexer.waitForCompletion();
            esIndexer.close();
        }
    }

    private JSONObject readData(Object currentInfoId, String column) {
        String sql = "select \"" + column + "\" from " + BackupUtil.table("RMPObjCurrentInfo_" + domainId) + " where \"currentinfo_id\" = ?";
        try (Connection con = BackupUtil.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, toLong(currentInfoId));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getString(1) != null ? new JSONObject(rs.getString(1)) : new JSONObject();
            }
        } catch (Exception e) {
            LogWriter.backup.warning("BackupImpl.readData " + e.getMessage());
            return new JSONObject();
        }
    }

    /** The values that a version keeps: the backed up attributes (b<id>), the DN and the deleted flag. */
    private static JSONObject keptValues(JSONObject data) {
        JSONObject kept = new JSONObject();
        for (String key : data.keySet()) {
            if (key.matches("b\\d+|dn|del")) {
                kept.put(key, data.get(key));
            }
        }
        return kept;
    }

    static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    /** Number of objects written by this backup. */
    public int getChangedCount() {
        return changedCount;
    }
}
