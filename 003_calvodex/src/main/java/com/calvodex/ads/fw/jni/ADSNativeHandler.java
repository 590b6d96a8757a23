/*
 * Every method is a static native declaration with no Java body, so each call goes straight into
 * the library that the static initializer loads once, when the class is first initialised. Most
 * calls take the domain details Properties first and declare ADSADException. The modify, move and
 * delete calls hand back an ADSADErrorHandler, while the creation calls and restoreDeletedObject
 * return a long. JNI binds each method to an exported symbol built from the package, class and
 * method name. Renaming, moving or changing the parameters of any declaration therefore breaks
 * that call with UnsatisfiedLinkError until the library matches.
 */
package com.calvodex.ads.fw.jni;

import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Java side of the Active Directory / Windows native library: searches, object creation and
 * modification, recycle-bin restore, replication and WMI queries run in the library against the
 * domain controllers named in the domain details (DOMAIN_NAME, USER_NAME, PASSWORD,
 * DOMAIN_CONTROLLER_LIST, DEFAULT_NAMING_CONTEXT). Where the library is absent (any machine that
 * is not a Windows server of a domain) the load is logged and a call raises UnsatisfiedLinkError.
 */
public class ADSNativeHandler {

    /**
     * Must stay declared above the static block, which reads it. Static initializers run in
     * textual order, and a forward read by simple name does not compile.
     */
    private static Logger logger = Logger.getLogger("ADSLogger");

    static {
        // Catching the load failure keeps class initialisation from failing, so only the native
        // calls fail. Letting it escape would surface as ExceptionInInitializerError, then
        // NoClassDefFoundError on each later use of the class.
        try {
            // The name is mapped to the platform's file name, ADSNativeHandler.dll on Windows, and
            // searched for on java.library.path.
            System.loadLibrary("ADSNativeHandler");
        } catch (UnsatisfiedLinkError | SecurityException e) {
            logger.log(Level.SEVERE, "ADSNativeHandler: native library could not be loaded, Active Directory operations are not available: " + e);
        }
    }

    // Domain and domain controllers
    public static native Properties getDomainDetails(Properties domainDetails) throws ADSADException;

    /**
     * The capital G is part of the exported JNI symbol, so it must match the library exactly, as
     * with GetDeletedObjectsWithOutListener.
     */
    public static native ArrayList<Properties> GetDCName(String domainName) throws ADSADException;

    public static native Properties DomainUserADAuth(String dcName, String loginName, String password, String domainName) throws ADSADException;

    public static native int getTimezone();

    public static native boolean pingIP(String ipAddress);

    public static native void forceReplicate(Properties domainDetails, String domainName, String dcName) throws ADSADException;

    public static native boolean preservePropertyOnDelete(Properties domainDetails, String domainName, String attributeName, boolean isPreserve) throws ADSADException;

    // Searches
    public static native ArrayList executeADQuery(Properties domainDetails, String[] attributeList, String searchFilter, String baseDN) throws ADSADException;

    /**
     * Overloaded natives are bound through long JNI names that append the mangled argument types.
     * The library must therefore export a distinct symbol for this String form and for the
     * Properties form above.
     */
    public static native ArrayList executeADQuery(String domainName, String[] attributeList, String searchFilter, String baseDN) throws ADSADException;

    public static native int getObjectCount(Properties domainDetails, String baseDN, String domainName, String searchFilter) throws ADSADException;

    public static native ArrayList<Properties> getObjectsWithOutListener(Properties domainDetails, String baseDN, ArrayList attributeList, String searchFilter) throws ADSADException;

    public static native Properties getObjectFromGUID(Properties domainDetails, String objectGuid, ArrayList attributeList) throws ADSADException;

    public static native ArrayList GetDeletedObjectsWithOutListener(Properties domainDetails, ArrayList attributeList, String searchFilter) throws ADSADException;

    /**
     * Unlike the directory calls, this takes its own server name and credentials rather than
     * domain details.
     */
    public static native ArrayList getWindowsDirectory(String serverName, String domainName, String userName, String password, String[] properties, String wmiQuery, String nameSpace, int startIndex, int count) throws ADSADException;

    // Modification of existing objects
    public static native ADSADErrorHandler searchAndModifyUser(Properties domainDetails, String baseDN, String searchFilter, String password, ArrayList<Hashtable> propList, ArrayList<Hashtable> modifyList, ArrayList<Hashtable> tsList, ArrayList<Hashtable> winNTAttributeList, ArrayList<String> groupList) throws ADSADException;

    /**
     * Generic element types are erased, so the native side receives plain ArrayList objects.
     * Nothing at compile time checks that callers put Hashtable elements in them.
     */
    public static native ADSADErrorHandler searchAndModifyOU(Properties domainDetails, String baseDN, String searchFilter, ArrayList<Hashtable> propList) throws ADSADException;

    public static native ADSADErrorHandler searchAndModifyContact(Properties domainDetails, String baseDN, String searchFilter, ArrayList<Hashtable> propList, ArrayList<String> groupList) throws ADSADException;

    public static native ADSADErrorHandler searchAndModifyComputer(Properties domainDetails, String baseDN, String searchFilter, ArrayList<Hashtable> propList, ArrayList<String> groupList) throws ADSADException;

    public static native ADSADErrorHandler searchAndModifyGroup(Properties domainDetails, String baseDN, String searchFilter, ArrayList<Hashtable> propList, ArrayList<String> groupList) throws ADSADException;

    public static native ADSADErrorHandler searchAndModifyDnsNode(Properties domainDetails, String baseDN, String searchFilter, ArrayList<Hashtable> propList, ArrayList<String> groupList) throws ADSADException;

    public static native ADSADErrorHandler searchAndModifyDnsZone(Properties domainDetails, String baseDN, String searchFilter, ArrayList<Hashtable> propList, ArrayList<String> groupList) throws ADSADException;

    public static native ADSADErrorHandler searchAndModifyDynamicDLGroup(Properties domainDetails, String baseDN, String searchFilter, ArrayList<Hashtable> propList, ArrayList<String> groupList) throws ADSADException;

    public static native ADSADErrorHandler moveObject(Properties domainDetails, String distinguishedName, String newParentDN) throws ADSADException;

    /**
     * Returns a boxed Long, unlike the long of the other calls. A native method can return null
     * for an object type, and unboxing a null result throws NullPointerException.
     */
    public static native Long modifyFullName(Properties domainDetails, String distinguishedName, String newName, boolean useNamingAttribute) throws ADSADException;

    public static native ADSADErrorHandler deleteObject(Properties domainDetails, String distinguishedName) throws ADSADException;

    public static native long restoreDeletedObject(Properties domainDetails, String deletedDN, String restoreDN) throws ADSADException;

    // Creation (0 on success, else the native error code)
    public static native long addOU(Properties domainDetails, String objectType, String name, String parentDN) throws ADSADException;

    /**
     * The group list is typed ArrayList<Object> here but ArrayList<String> in the modify calls.
     * After erasure, both arrive at the library as plain ArrayList.
     */
    public static native long addUser(Properties domainDetails, String parentDN, String name, String samAccountName, String password, ArrayList<Object> groupList, String userPrincipalName) throws ADSADException;

    public static native long addComputer(Properties domainDetails, String parentDN, String name, String samAccountName, String password) throws ADSADException;

    public static native long addContact(Properties domainDetails, String parentDN, String name) throws ADSADException;

    public static native long addGroup(Properties domainDetails, String parentDN, String name, ArrayList<Object> memberList) throws ADSADException;
}
