/*
 * Reads the current Active Directory values of one object's attributes, following ranged-attribute
 * paging until every page is gathered, and separately refreshes stored distinguished names for
 * many objects through change queries that take a saved cookie. For one object,
 * getAdAttributeValues calls executeADQuery repeatedly, with checkPaging and processPagedAttNames
 * building the next ranged names, then finishes with synchronize. Both change-query paths call
 * getAdSyncdetails first to load the cookie and DC name, then pass this object as the listener so
 * that addRow receives each result row. The objectType field set by getAdSyncdetails decides
 * whether addRow merges values into currentValue or collects GUID-to-DN pairs in objectList, which
 * updateCurrentInfoDN writes to the database through a temp table.
 */
package com.calvodex.rmp.recovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.ads.fw.adsync.ADSyncNativeHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.ads.fw.ldap.ad.ADSADListener;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.querygenerator.FiletoDBImporter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.db.dbhelper.RmpAttributeUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.oumanager.OUManager;
import com.calvodex.rmp.util.Attribute;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.LdapUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class retreiverClass implements ADSADListener
{


    String objectGuid;
    /**
     * Attribute names for the next executeADQuery call; checkPaging and processPagedAttNames
     * replace this list on every paging round.
     */
    ArrayList attNameList;
    /**
     * Names for front-linked attributes, sent only by synchronize; each attribute appears twice,
     * with range 1-1 and range 0-0.
     */
    ArrayList rangedAttNamelist;
    ObjectType type;
    Properties domainDetails;
    /**
     * Accumulates attribute values for the single-object read; it is created fresh in
     * getAdAttributeValues and also filled by addRow while objectType is "rangedAttr".
     */
    Properties currentValue;
    boolean isDNSync;
    int[] cookie;
    String dcName;
    String objectType;
    /**
     * Maps a lowercased object GUID to its distinguished name; addRow fills it, and it is flushed
     * after 500 entries and again at the end of updateLatestDN.
     */
    Hashtable<String,String> objectList=new Hashtable<String,String>();
    /**
     * Filled by addRow with GUIDs whose distinguished name LdapUtil reports as deleted; those
     * GUIDs also stay in objectList.
     */
    ArrayList<String> deletedObjectList=new ArrayList<String>();
    /**
     * Sets up the bulk DN refresh used by updateLatestDN; the attribute lists stay null on this
     * path.
     */
    public retreiverClass(Properties domaindetails)
    {
        domainDetails=domaindetails;
        isDNSync=true;
    }
    /**
     * Sets up a read of one object: the attribute ids in attlist are resolved to names right away,
     * using this type.
     */
    public retreiverClass(String guid ,JSONArray attlist,ObjectType type,Properties domaindetails)
    {
        objectGuid=guid;
        this.type=type;
        domainDetails=domaindetails;
        isDNSync=false;
        attNameList=new ArrayList();
        rangedAttNamelist=new ArrayList();
        getAttributeNames(attlist);
    }
    /**
     * Any exception stops the loop, so later entries are dropped while names added so far are
     * kept.
     */
    public void getAttributeNames(JSONArray attlist)
    {
        try
        {
            for(int index=0;index<attlist.length();index++)
            {
                // Each entry is turned into an attribute mask for this object type and then into
                // an id; an id of -1 means no match, and that entry is skipped.
                Integer attributeId = RmpAttributeUtil.getAttributeIdFromMask(RmpAttributeUtil.getAttributeMaskFromObjectType(type.id.intValue(), attlist.getInt(index)));
                Attribute attrInfo = new Attribute(type.id.intValue(), attributeId);
                if (attributeId != -1)
                {
                    if (attrInfo.isFrontLinked)
                    {
                        rangedAttNamelist.add(attrInfo.attrName + ";range=1-1");
                        rangedAttNamelist.add(attrInfo.attrName + ";range=0-0");
                    } else if (attrInfo.isBacklinked)
                    {
                        attNameList.add(attrInfo.attrName + ";range=0-*");
                    } else
                    {
                        attNameList.add(attrInfo.attrName);
                    }
                }
            }

        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * cookie and dcName are reset first, so a cookie left over from an earlier object type is
     * never passed to the next query.
     */
    public void getAdSyncdetails(String objectType)
    {
        try
        {
            // Storing the type here makes addRow route the rows of the query that follows.
            this.objectType = objectType;
            cookie = null;
            dcName = null;
            Criteria crit = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainDetails.get("DOMAIN_NAME").toString(), 0);
            DataObject dataObj=CommonUtil.getPersistence().get("ADSADSynchronization", crit);
            if(!dataObj.isEmpty()){
                Row row=dataObj.getFirstRow("ADSADSynchronization");
                Long adSyncId=(Long) row.get("AD_SYNC_ID");
                Hashtable dirSyncDetails = ADSyncHandler.getADSyncResults(adSyncId,objectType, domainDetails.get("DEFAULT_NAMING_CONTEXT").toString()) ;
                // When there is no sync row, or no cookie or DC name, cookie and dcName stay
                // null.
                if (dirSyncDetails.get("COOKIE") != null)
                {
                    cookie = (int[]) dirSyncDetails.get("COOKIE");
                }
                if (dirSyncDetails.get("COOKIE_DC_NAME") != null)
                {
                    dcName = (String) dirSyncDetails.get("COOKIE_DC_NAME");
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Setting objectType to "rangedAttr" makes every row from this query merge into currentValue
     * through addRow.
     */
    public void synchronize()
    {
        getAdSyncdetails("rangedAttr");
        String guidString=LdapUtil.encodeObjectGUID(objectGuid);
        long searchPref=2147483648L;
        String ldapQuery="(objectguid="+guidString+")";
        try
        {
            // This object is the listener, so rows arrive in addRow while this call runs.
            Properties prop=ADSyncNativeHandler.getModifiedObjects(domainDetails, ldapQuery, rangedAttNamelist, cookie, dcName, domainDetails.get("DEFAULT_NAMING_CONTEXT").toString(), searchPref, this);
            System.out.println(prop.toString());
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    @Override
    public void addRow(Properties prprts)
    {
        // The "rangedAttr" type comes from synchronize; every other type comes from
        // updateLatestDN.
        if(objectType.equals("rangedAttr"))
            GeneralUtil.mergeProperties(currentValue, prprts);
        else {

            String distinguishedName = prprts.get("distinguishedName").toString();
            // Removes the first and last characters of the string form of the value before it is
            // used as a DN.
            distinguishedName = distinguishedName.substring(1, distinguishedName.length() - 1);
            String objectGuid = prprts.get("objectGUID").toString();
            // The trimmed GUID is lowercased; it serves as the objectList key and is parsed as a
            // UUID for organizational units.
            objectGuid = objectGuid.substring(1, objectGuid.length() - 1).toLowerCase();

            if (objectType.equals("organizationalunit")) {
                // For organizational units, the location is also updated from the common name and
                // the parent's canonical name, both derived from the DN.
                OUManager.ouChangeLocationUpdate(Long.parseLong(domainDetails.get("DOMAIN_ID").toString()), UUID.fromString(objectGuid), LdapUtil.getCommonName(distinguishedName), LdapUtil.getParentCanonicalFromChildCanonical(LdapUtil.getCanonicalName(distinguishedName)), distinguishedName, true);
            }
            if (LdapUtil.isObjectDeleted(distinguishedName))
                deletedObjectList.add(objectGuid);
            objectList.put(objectGuid, distinguishedName);
            // Write collected DNs to the database in batches of 500
            if (objectList.size() == 500) {
                // The batch is cleared after writing, so the next 500 rows start from an empty
                // map.
                updateCurrentInfoDN();
                objectList.clear();
            }
        }
    }

    @Override
    public boolean isCompleted()
    {
        // Returns false on every call.
        return false;
    }

    public Properties executeADQuery() throws ADSADException
    {
        Properties propResp=new Properties() ;
        try
        {
            // distinguishedName is added when absent, so every query also asks for the DN.
            if(!attNameList.contains("distinguishedName")){
                attNameList.add("distinguishedName");
            }
            // An ADSADException reaches the caller; any other exception is printed and an empty
            // Properties is returned.
            propResp =  ADSNativeHandler.getObjectFromGUID(domainDetails,objectGuid,attNameList);
        }catch (ADSADException e)
        {
            throw e;
        } catch(Exception e)
        {
            e.printStackTrace();
        }
        return propResp;
    }
    /**
     * Returns true at the first key that still carries ";range=", meaning another page may exist;
     * it also empties attNameList, so processPagedAttNames must run before the next query.
     */
    public boolean checkPaging(Properties prop){
        attNameList=new ArrayList();
        Enumeration<String> attNames = (Enumeration<String>) prop.propertyNames();
        while (attNames.hasMoreElements()) {
            String attname = attNames.nextElement();
            if (attname.contains(";range="))
                return true;
        }
        return false;

    }
    public void processPagedAttNames(Properties prop){
        attNameList=new ArrayList();
        // propertyNames works on a copy of the keys, so removing entries inside this loop is
        // allowed.
        Enumeration<String> attNames = (Enumeration<String>) prop.propertyNames();
        while (attNames.hasMoreElements()) {
            String attname = attNames.nextElement();
            if (attname.contains(";range=")) {
                String[] splitString = attname.split(";range=");
                // The values are moved under the bare attribute name, so later pages merge into
                // the same key of currentValue.
                prop.put(splitString[0], prop.get(attname));
                prop.remove(attname);
                String to = splitString[1].split("-")[1];
                if (!to.equalsIgnoreCase("*")) {
                    // Example: the key "member;range=0-1499" gives to "1499", and the next request
                    // is "member;range=1500-*". When to is "*", that was the last page and nothing
                    // more is requested.
                    String newAtt = splitString[0] + ";range=" + (Integer.parseInt(to) + 1) + "-*";
                    attNameList.add(newAtt);
                }
            }
        }

    }
    public Properties getAdAttributeValues() throws ADSADException
    {
        try
        {
            currentValue=new Properties();
            Properties prop=executeADQuery();
            // Each round merges the current page, then fetches the pages named in the rebuilt
            // attNameList.
            while(checkPaging(prop))
            {
                processPagedAttNames(prop);
                GeneralUtil.mergeProperties(currentValue, prop);
                prop=executeADQuery();
                // Later responses carry distinguishedName again because executeADQuery adds it, so
                // it is dropped and only the first page's DN is kept.
                prop.remove("distinguishedName");
            }
            if(prop.size() > 0)
            GeneralUtil.mergeProperties(currentValue, prop);
            // Fetches the front-linked ranged names; the rows merge into currentValue through
            // addRow.
            synchronize();



        }catch(ADSADException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // If a non-AD exception occurred, this holds only what was merged before it.
        return currentValue;
    }
    /**
     * Sets OBJECT_DN on the rows of the domain's current-info table that match this GUID; any
     * failure is ignored without output.
     */
    public static void updateDNafterRecovery(long domainId,String objectGuid,String distinguishedName)
    {
        try {
        String tableName = "RMPObjCurrentInfo_" + domainId;
        UpdateQuery updateObject= new UpdateQueryImpl(tableName);
        updateObject.setUpdateColumn("OBJECT_DN",distinguishedName);
        Criteria objectGuidCriteria=new Criteria(Column.getColumn(tableName,"OBJECT_GUID"),objectGuid,0);
        updateObject.setCriteria(objectGuidCriteria);
            CommonUtil.getPersistence().update(updateObject);
        }catch(Exception e)
        {

        }
    }
    /**
     * Joins the arrays stored under every key into one array; duplicates are kept, and on an
     * exception the items gathered so far are returned.
     */
    public static JSONArray getAttlist(JSONObject backupToRecoverList)
    {
        JSONArray attlist=new JSONArray();
        try
        {
        Iterator<String> backupIds=backupToRecoverList.keys();
        while(backupIds.hasNext())
        {
            String backupId=backupIds.next();
            JSONArray attributes=backupToRecoverList.getJSONArray(backupId);
            for(int i=0;i<attributes.length();i++)
                attlist.put(attributes.get(i));
        }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return attlist;
    }
    /**
     * Keeps list1's order and duplicates; for example, [a,b,a,c] with [a,c] gives [a,a,c]. An
     * exception yields an empty list.
     */
    public static ArrayList getIntersection(ArrayList list1,ArrayList list2)
    {
        try
        {
        ArrayList retval= new ArrayList(list1);
        retval.retainAll(list2);
        return retval;
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return new ArrayList();
    }
    public void updateLatestDN()
    {
        try
        {
            JSONObject searchString=new JSONObject();
            // Each key matches a type that addRow checks, and getAdSyncdetails uses it to pick
            // that type's cookie.
            searchString.put("organizationalunit", "(&(|(objectClass=organizationalUnit)(objectClass=container)(objectclass=builtIndomain)(objectClass=lostAndFound)(objectClass=domainDNS)(objectClass=domain))(!(objectClass=groupPolicyContainer)))");
            searchString.put("user","(&(objectClass=user)(!(objectClass=computer))(!(sAMAccountType=805306370)))");
            searchString.put("computer", "(objectClass=computer)");
            searchString.put("contact","(objectClass=contact)");
            searchString.put("group","(objectClass=group)");
            ArrayList attrList=new ArrayList();
            attrList.add("objectGUID");
            attrList.add("parentGUID");
            attrList.add("name");
            attrList.add("distinguishedName");
            Iterator iterator=searchString.keys();
            while(iterator.hasNext())
            {
                String key=(String)iterator.next();
                getAdSyncdetails(key);
                // Unlike synchronize, this query passes 0 as the search preference.
                Properties prop=ADSyncNativeHandler.getModifiedObjects(domainDetails, searchString.get(key).toString(), attrList, cookie, dcName, domainDetails.get("DEFAULT_NAMING_CONTEXT").toString(), 0L, this);
                System.out.println(prop.toString());
            }
            // Writes the last batch, which holds fewer than 500 entries.
            if(objectList.size() != 0) {
                updateCurrentInfoDN();
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Writes the DNs in objectList onto existing rows: it finds the row ids for the GUIDs, stages
     * id and DN in a temp table, copies OBJECT_DN into the main table, and then drops the temp
     * table.
     */
    public void updateCurrentInfoDN()
    {
        try {
            String CurrentInfoTable = "RMPObjCurrentInfo_" + domainDetails.get("DOMAIN_ID");
            SelectQuery query = new SelectQueryImpl(Table.getTable(CurrentInfoTable));
            query.addSelectColumn(Column.getColumn(CurrentInfoTable, "CURRENTINFO_ID"));
            query.addSelectColumn(Column.getColumn(CurrentInfoTable, "OBJECT_GUID"));
            // Only GUIDs that already have a row are returned; the other entries of objectList are
            // not written.
            Criteria criteria = new Criteria(Column.getColumn(CurrentInfoTable, "OBJECT_GUID"), objectList.keySet().toArray(), 8);
            query.setCriteria(criteria);
            DataObject dObject = CommonUtil.getPersistence().get(query);
            List<String> currCols = new ArrayList<>();
            currCols.add("CURRENTINFO_ID");
            currCols.add("OBJECT_DN");
            // The temp table must exist before the writer opens it, and the import at the end must
            // finish before updateDB reads from it.
            DBUtil.createTable(CurrentInfoTable, "_temp", currCols, false, false);
            FiletoDBImporter dbImporter = new FiletoDBImporter();
            dbImporter.tempTableWriterCurrentInfoDN(DBUtil.getTempTableName(CurrentInfoTable));

            Iterator iterator = dObject.getRows(CurrentInfoTable);
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long currentInfoId = (Long) row.get("CURRENTINFO_ID");
                // The lookup succeeds only when the stored GUID string equals the lowercased key
                // built in addRow.
                String objectGuid = row.get("OBJECT_GUID").toString();
                dbImporter.updateCurrentInfoDn(currentInfoId, objectList.get(objectGuid));
            }
            dbImporter.importTempCurrentInfoTableDataToDB();
            List<String> columns = new ArrayList<>();
            columns.add("OBJECT_DN");
            DBUtil.updateDB(CurrentInfoTable, DBUtil.getTempTableName(CurrentInfoTable), columns);
            DBUtil.dropTempTable(DBUtil.getTempTableName(CurrentInfoTable));
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
