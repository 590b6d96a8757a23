package com.calvodex.winhost;

import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.calvodex.ads.fw.jni.*;

/** Stands in for ADSNativeHandler's native library: TODO. */
public final class ADSNativeHandler {

    private ADSNativeHandler() {
    }

    public static Properties getDomainDetails(Properties domainDetails) throws ADSADException {
        return null; // TODO
    }

    public static ArrayList<Properties> GetDCName(String domainName) throws ADSADException {
        return null; // TODO
    }

    public static Properties DomainUserADAuth(String dcName, String loginName, String password, String domainName) throws ADSADException {
        return null; // TODO
    }

    public static int getTimezone() {
        return 0; // TODO
    }

    public static boolean pingIP(String ipAddress) {
        return false; // TODO
    }

    public static void forceReplicate(Properties domainDetails, String domainName, String dcName) throws ADSADException {
        return; // TODO
    }

    public static boolean preservePropertyOnDelete(Properties domainDetails, String domainName, String attributeName, boolean isPreserve) throws ADSADException {
        return false; // TODO
    }

    public static ArrayList executeADQuery(Properties domainDetails, String[] attributeList, String searchFilter, String baseDN) throws ADSADException {
        return null; // TODO
    }

    public static ArrayList executeADQuery(String domainName, String[] attributeList, String searchFilter, String baseDN) throws ADSADException {
        return null; // TODO
    }

    public static int getObjectCount(Properties domainDetails, String baseDN, String domainName, String searchFilter) throws ADSADException {
        return 0; // TODO
    }

    public static ArrayList<Properties> getObjectsWithOutListener(Properties domainDetails, String baseDN, ArrayList attributeList, String searchFilter) throws ADSADException {
        return null; // TODO
    }

    public static Properties getObjectFromGUID(Properties domainDetails, String objectGuid, ArrayList attributeList) throws ADSADException {
        return null; // TODO
    }

    public static ArrayList GetDeletedObjectsWithOutListener(Properties domainDetails, ArrayList attributeList, String searchFilter) throws ADSADException {
        return null; // TODO
    }

    public static ArrayList getWindowsDirectory(String serverName, String domainName, String userName, String password, String[] properties, String wmiQuery, String nameSpace, int startIndex, int count) throws ADSADException {
        return null; // TODO
    }

    public static ADSADErrorHandler searchAndModifyUser(Properties domainDetails, String baseDN, String searchFilter, String password, ArrayList<Hashtable> propList, ArrayList<Hashtable> modifyList, ArrayList<Hashtable> tsList, ArrayList<Hashtable> winNTAttributeList, ArrayList<String> groupList) throws ADSADException {
        return null; // TODO
    }

    public static ADSADErrorHandler searchAndModifyOU(Properties domainDetails, String baseDN, String searchFilter, ArrayList<Hashtable> propList) throws ADSADException {
        return null; // TODO
    }

    public static ADSADErrorHandler searchAndModifyContact(Properties domainDetails, String baseDN, String searchFilter, ArrayList<Hashtable> propList, ArrayList<String> groupList) throws ADSADException {
        return null; // TODO
    }

    public static ADSADErrorHandler searchAndModifyComputer(Properties domainDetails, String baseDN, String searchFilter, ArrayList<Hashtable> propList, ArrayList<String> groupList) throws ADSADException {
        return null; // TODO
    }

    public static ADSADErrorHandler searchAndModifyGroup(Properties domainDetails, String baseDN, String searchFilter, ArrayList<Hashtable> propList, ArrayList<String> groupList) throws ADSADException {
        return null; // TODO
    }

    public static ADSADErrorHandler searchAndModifyDnsNode(Properties domainDetails, String baseDN, String searchFilter, ArrayList<Hashtable> propList, ArrayList<String> groupList) throws ADSADException {
        return null; // TODO
    }

    public static ADSADErrorHandler searchAndModifyDnsZone(Properties domainDetails, String baseDN, String searchFilter, ArrayList<Hashtable> propList, ArrayList<String> groupList) throws ADSADException {
        return null; // TODO
    }

    public static ADSADErrorHandler searchAndModifyDynamicDLGroup(Properties domainDetails, String baseDN, String searchFilter, ArrayList<Hashtable> propList, ArrayList<String> groupList) throws ADSADException {
        return null; // TODO
    }

    public static ADSADErrorHandler moveObject(Properties domainDetails, String distinguishedName, String newParentDN) throws ADSADException {
        return null; // TODO
    }

    public static Long modifyFullName(Properties domainDetails, String distinguishedName, String newName, boolean useNamingAttribute) throws ADSADException {
        return null; // TODO
    }

    public static ADSADErrorHandler deleteObject(Properties domainDetails, String distinguishedName) throws ADSADException {
        return null; // TODO
    }

    public static long restoreDeletedObject(Properties domainDetails, String deletedDN, String restoreDN) throws ADSADException {
        return 0; // TODO
    }

    public static long addOU(Properties domainDetails, String objectType, String name, String parentDN) throws ADSADException {
        return 0; // TODO
    }

    public static long addUser(Properties domainDetails, String parentDN, String name, String samAccountName, String password, ArrayList<Object> groupList, String userPrincipalName) throws ADSADException {
        return 0; // TODO
    }

    public static long addComputer(Properties domainDetails, String parentDN, String name, String samAccountName, String password) throws ADSADException {
        return 0; // TODO
    }

    public static long addContact(Properties domainDetails, String parentDN, String name) throws ADSADException {
        return 0; // TODO
    }

    public static long addGroup(Properties domainDetails, String parentDN, String name, ArrayList<Object> memberList) throws ADSADException {
        return 0; // TODO
    }
}
