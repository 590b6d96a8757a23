/*
 * Converts Active Directory distinguished names into canonical "domain/container/object" paths and
 * back, and handles the special shapes of deleted-object names and DNS zone partitions. Most path
 * helpers first pass a DN through getModifiedDN. That method rewrites DNS-zone DNs so their
 * DC-typed zone and record parts become CN and OU parts, leaving only the real domain parts typed
 * DC. getCanonicalName and getDomainDN can then split on the RDN type alone. Deleted-object
 * helpers rely on the "\0ADEL:<guid>" marker under "CN=Deleted Objects" that getDeletedObjectDN
 * builds and isObjectDeleted detects. The remaining methods look up domain details by name and run
 * directory queries or one database lookup, and most of them catch failures and return "", null,
 * false or 0 instead of throwing.
 */
package com.calvodex.rmp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.ad.gpo.manager.GpoUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang3.StringUtils;

/**
 * Has no fields; each helper works only from its arguments, the domain lookup and the directory or
 * database it queries.
 */
public class LdapUtil {
    /**
     * Full canonical path, with the object's own name as the last segment.
     */
    public static String getCanonicalName(String distinguishedName) {
        return getCanonicalName(distinguishedName, false);
    }

    /**
     * Path of the container holding the object: the same walk, but with the leftmost non-DC RDN
     * left out.
     */
    public static String getParentCanonical(String distinguishedName) {
        return getCanonicalName(distinguishedName, true);
    }

    public static String getCanonicalName(String distinguishedName, boolean isParentNeeded) {
        try {
            String canonicalName = "";
            // Normalizing first matters for DNS zone DNs: without it their zone and record names
            // are DC-typed and would be folded into the dotted domain part instead of becoming
            // path segments.
            distinguishedName = getModifiedDN(distinguishedName);
            LdapName ldapName = new LdapName(distinguishedName);
            // getRdns lists the rightmost RDN first, so DC parts are prepended and other parts
            // appended. Trace for "CN=John,OU=Sales,DC=example,DC=com": com, example.com,
            // example.com/Sales, example.com/Sales/John. With isParentNeeded, index 3 (CN=John) is
            // skipped, giving example.com/Sales.
            List<Rdn> rdns = ldapName.getRdns();
            int noOfRdns = rdns.size();
            for (int i = 0; i < noOfRdns; i++) {
                if (rdns.get(i).getType().equalsIgnoreCase("DC")) {
                    canonicalName = rdns.get(i).getValue() + (canonicalName.equals("") ? "" : "." + canonicalName);
                } else if (!isParentNeeded || (isParentNeeded && i != (noOfRdns - 1))) {
                    canonicalName = canonicalName + "/" + rdns.get(i).getValue();
                }
            }
            // Rdn.getValue unescapes the "\0A" in a deleted object's name into a line feed. The
            // regex matches the last line feed, since no later one follows, and writes the text
            // "0A" back, so the segment reads like "Bob0ADEL:<guid>".
            if (isObjectDeleted(distinguishedName)) {
                canonicalName = replaceWithRegex(canonicalName, "\\n(?!.*\\n)", "0A");
            }
            return canonicalName;
        } catch (Exception e) {
            LogWriter.general.severe(String.format("LdapUtil.getCanonicalName %s, %s", distinguishedName, e));
            e.printStackTrace();
            return "";
        }
    }


    public static String getModifiedDN(String distinguishedName) {
        try {
            LdapName ldapName = new LdapName(distinguishedName);
            int ldapSize = ldapName.size();
            // rdnvalue holds unescaped values indexed like LdapName, with index 0 the rightmost
            // part, so ldapSize-1 is the object's own name and ldapSize-2 its container.
            ArrayList<String> rdnvalue = new ArrayList<String>();
            String ldapString = ldapName.toString();
            for (int i = 0; i < ldapSize; i++) {
                Rdn rdn = new Rdn(ldapName.get(i));
                rdnvalue.add(rdn.getValue().toString());
            }

            // Only DNs that begin with a DC part or lie in a DomainDnsZones or ForestDnsZones
            // partition can be rewritten; all others are returned as given.
            if (StringUtils.startsWithIgnoreCase(ldapString, "DC=") || StringUtils.containsIgnoreCase(ldapString, "DC=DomainDnsZones") || StringUtils.containsIgnoreCase(ldapString, "DC=ForestDnsZones")) {
                Integer pos = -1;
                Integer offset = 0;

                // The domain suffix starts right after the last "DnsZones," (9 characters) or,
                // failing that, after the last "MicrosoftDNS," (13 characters); getDomainDN
                // reduces that tail to its DC parts.
                if (StringUtils.lastIndexOfIgnoreCase(ldapString, "DnsZones,") != -1) {
                    pos = StringUtils.lastIndexOfIgnoreCase(ldapString, "DnsZones,");
                    offset = 9;
                } else if (StringUtils.lastIndexOfIgnoreCase(ldapString, "MicrosoftDNS,") != -1) {
                    pos = StringUtils.lastIndexOfIgnoreCase(ldapString, "MicrosoftDNS,");
                    offset = 13;
                }

                if (pos != -1) {

                    // A record inside a zone.
                    // "DC=host1,DC=example.com,CN=MicrosoftDNS,DC=DomainDnsZones,DC=example,DC=com"
                    // has MicrosoftDNS at ldapSize-3 and becomes
                    // "CN=host1,OU=example.com,OU=MicrosoftDNS,OU=DomainDnsZones,DC=example,DC=com",
                    // whose canonical path is
                    // example.com/DomainDnsZones/MicrosoftDNS/example.com/host1.
                    if (ldapSize >= 3 && (rdnvalue.get(ldapSize - 3).toLowerCase().startsWith("microsoftdns") || rdnvalue.get(ldapSize - 3).equalsIgnoreCase("LostAndFound"))) {
                        distinguishedName = "CN=" + rdnvalue.get(ldapSize - 1) + ",OU=" + rdnvalue.get(ldapSize - 2) + ",OU=" + rdnvalue.get(ldapSize - 3) + ",OU=" + rdnvalue.get(ldapSize - 4) + "," + getDomainDN(distinguishedName.substring(pos + offset));
                    } else if (ldapSize >= 2 && (rdnvalue.get(ldapSize - 2).toLowerCase().startsWith("microsoftdns") || rdnvalue.get(ldapSize - 2).equalsIgnoreCase("LostAndFound"))) {
                        distinguishedName = "CN=" + rdnvalue.get(ldapSize - 1) + ",OU=" + rdnvalue.get(ldapSize - 2) + ",OU=" + rdnvalue.get(ldapSize - 3) + "," + getDomainDN(distinguishedName.substring(pos + offset));
                    } else if (ldapSize >= 2 && rdnvalue.get(ldapSize - 2).equalsIgnoreCase("Deleted Objects")) {
                        distinguishedName = "CN=" + rdnvalue.get(ldapSize - 1) + ",OU=" + rdnvalue.get(ldapSize - 2) + "," + getDomainDN(distinguishedName.substring(pos + offset));
                    } else if (ldapSize >= 1 && (rdnvalue.get(ldapSize - 1).equalsIgnoreCase("DomainDnsZones") || rdnvalue.get(ldapSize - 1).equalsIgnoreCase("ForestDnsZones"))) {
                        distinguishedName = "OU=" + rdnvalue.get(ldapSize - 1) + distinguishedName.substring(17);
                    } else if (ldapSize >= 1 && (rdnvalue.get(ldapSize - 1).toLowerCase().startsWith("microsoftdns") || rdnvalue.get(ldapSize - 1).equalsIgnoreCase("LostAndFound"))) {
                        distinguishedName = "CN=" + rdnvalue.get(ldapSize - 1) + ",OU=" + rdnvalue.get(ldapSize - 2) + "," + getDomainDN(distinguishedName.substring(pos + offset));
                    }
                }
            }
            return distinguishedName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The pattern is compiled on every call, and replace is a Matcher replacement string, so "$"
     * and "\" in it have special meaning.
     */
    public static String replaceWithRegex(String content, String regex, String replace) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(content);
        content = matcher.replaceAll(replace);
        return content;
    }

    /**
     * Moves an object's name under a new parent. get(size-1) is the leftmost RDN, and add()
     * appends at the leftmost end: "CN=John,OU=Sales,DC=x" with parent "OU=HR,DC=x" gives
     * "CN=John,OU=HR,DC=x". Returns null on any failure, including an empty old DN.
     */
    public static String getChangedDistinguishedName(String oldDistinguishedName, String parentDistinghishedName) {
        try {
            LdapName ldapOldDistinguishedName = new LdapName(oldDistinguishedName);
            LdapName ldapParentDistinguishedName = new LdapName(parentDistinghishedName);
            ldapParentDistinguishedName.add(ldapOldDistinguishedName.get(ldapOldDistinguishedName.size() - 1));
            return ldapParentDistinguishedName.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getCanonicalName(String parentCanonical, String objectName) {
        // Slashes inside objectName are not escaped here.
        return parentCanonical + "/" + objectName;
    }

    /**
     * Builds "CN=<name>\0ADEL:<guid>,CN=Deleted Objects,<domain DN>", the shape that
     * isObjectDeleted and getGuidFromDeletedObjectDN recognize. For example,
     * "CN=Bob,OU=Sales,DC=example,DC=com" becomes "CN=Bob\0ADEL:<guid>,CN=Deleted
     * Objects,DC=example,DC=com".
     */
    public static String getDeletedObjectDN(String distinguishedName, String objectGuid) {
        StringBuffer deletedDN = new StringBuffer();
        deletedDN.append("CN=");
        deletedDN.append(getCommonName(distinguishedName));
        deletedDN.append("\\0ADEL:" + objectGuid);
        deletedDN.append(",CN=Deleted Objects,");
        deletedDN.append(getDomainDN(distinguishedName));
        return deletedDN.toString();
    }

    /**
     * Keeps only the DC parts in their original order. Because getRdns runs from the rightmost
     * part, each DC is prepended: "CN=John,OU=Sales,DC=example,DC=com" gives "DC=example,DC=com".
     * A DN with no DC part gives "".
     */
    public static String getDomainDN(String distinguishedName) {
        try {
            distinguishedName = getModifiedDN(distinguishedName);
            LdapName ldapName = new LdapName(distinguishedName);
            String domainDN = "";
            for (Rdn rdn : ldapName.getRdns()) {
                if (rdn.getType().equalsIgnoreCase("DC")) {
                    domainDN = "DC=" + rdn.getValue() + (domainDN.equals("") ? "" : "," + domainDN);
                }
            }
            return domainDN;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the unescaped value of the leftmost RDN, with "0A" restored for deleted objects as
     * in getCanonicalName. An unparsable or empty DN is logged and returned unchanged.
     */
    public static String getCommonName(String distinguishedName) {
        try {
            LdapName ldapName = new LdapName(distinguishedName);
            Rdn rdn = new Rdn(ldapName.get(ldapName.size() - 1));
            String commonName = rdn.getValue().toString();
            if (isObjectDeleted(distinguishedName)) {
                commonName = replaceWithRegex(commonName, "\\n(?!.*\\n)", "0A");
            }
            return commonName;
        } catch (Exception e) {
            LogWriter.general.severe(String.format("LdapUtil.getCommonName %s, %s", distinguishedName, e));
            return distinguishedName;
        }
    }

    /**
     * True only for the top-level container, which has exactly one slash: "example.com/Deleted
     * Objects" passes, but "example.com/Sales/Deleted Objects" does not. Null gives false.
     */
    public static Boolean isDeletedObjectContainer(String canonicalName) {
        try {
            if (StringUtils.endsWithIgnoreCase(canonicalName, "/Deleted Objects") && StringUtils.countMatches(canonicalName, "/") == 1) {
                return true;
            }
        } catch (Exception e) {
            LogWriter.general.severe(String.format("LdapUtil.isDeletedObjectContainer %s, %s", canonicalName, e));
        }
        return false;
    }

    public static Boolean isChildOfPolicyContainer(String canonicalName) {
        try {
            // Drops the domain segment up to the first slash. With no slash, indexOf gives -1, so
            // the whole string is kept. "example.com/System/Policies/{x}" gives true, and a null
            // input ends in the catch and gives false.
            String withOutDomainName = canonicalName.substring(canonicalName.indexOf("/") + 1);
            if (StringUtils.startsWithIgnoreCase(withOutDomainName, "System/Policies")) {
                return true;
            }
        } catch (Exception e) {
            LogWriter.general.severe(String.format("LdapUtil.isChildOfPolicyContainer %s, %s", canonicalName, e));
        }
        return false;
    }

    public static String getCommonNameFromDeletedObjectDN(String distinguishedName) {
        try {
            String cn = getCommonName(distinguishedName);
            // The 10 dropped leading characters are the length of "..Deleted-"; 52 trailing
            // characters are dropped as well.
            if (StringUtils.startsWithIgnoreCase(distinguishedName, "DC=..Deleted-")) {
                return cn.substring(10, (cn.length() - 52));
            } else if (!isObjectDeleted(distinguishedName)) {
                return cn;
            } else {
                // 42 is "0ADEL:" (6 characters) plus a 36-character GUID, so "Bob0ADEL:<guid>"
                // gives "Bob". A name shorter than that throws and the DN itself is returned.
                return cn.substring(0, (cn.length() - 42));
            }
        } catch (Exception e) {
            LogWriter.general.severe(String.format("LdapUtil.GetCommonNameFromDeletedObjectDN %s, %s", distinguishedName, e));
            return distinguishedName;
        }
    }

    /**
     * Returns the DEFAULT_NAMING_CONTEXT entry of the domain details, which the query methods
     * below use as a search base and to build the Configuration partition DN. Returns null on
     * failure.
     */
    public static String GetDomainComponents(String domainName) {
        try {
            Properties domainDetails = RMPDomainHandler.getDomainDetailsByName(domainName);
            return (String) domainDetails.get("DEFAULT_NAMING_CONTEXT");
        } catch (Exception e) {
            LogWriter.general.severe(String.format("LdapUtil.GetDomainComponents %s, %s", domainName, e));
            e.printStackTrace();
            return null;
        }
    }

    public static String getParentCanonicalFromChildCanonical(String childCanonicalName) {
        try {
            String escaped = childCanonicalName.replace("\\/", "&n^a*v&a^");
            return escaped.substring(0, escaped.lastIndexOf("/")).replace("&n^a*v&a^", "\\/");
        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.general.severe(String.format("LdapUtil.getParentCanonicalFromChildCanonical %s, %s", childCanonicalName, e));
            return childCanonicalName;
        }
    }

    public static Boolean isRecycleBinEnabled(String domainName) {
        try {
            Properties properties = RMPDomainHandler.getDomainDetailsByName(domainName);
            // Reads msDS-EnabledFeature from the crossRefContainer in the domain's Configuration
            // partition.
            ArrayList attribValList = ADSNativeHandler.executeADQuery(properties, new String[]{"msDS-EnabledFeature"}, "(&(objectCategory=*)(objectClass=crossRefContainer))", "CN=Configuration," + GetDomainComponents(domainName));
            // Only the text of the first result is compared, case-insensitively, with a
            // single-value list holding the Recycle Bin Feature DN of this domain.
            if (!attribValList.isEmpty() && String.valueOf(attribValList.get(0)).equalsIgnoreCase("{msDS-EnabledFeature=[CN=Recycle Bin Feature,CN=Optional Features,CN=Directory Service,CN=Windows NT,CN=Services,CN=Configuration," + GetDomainComponents(domainName) + "]}")) {
                return true;
            }
            return false;
        } catch (Exception e) {
            LogWriter.general.severe(String.format("LdapUtil.isRecycleBinEnabled %s, %s", domainName, e));
            e.printStackTrace();
            return false;
        }
    }

    public static String GetExchangeServerVersions(String domainName) {

        try {
            Properties properties = RMPDomainHandler.getDomainDetailsByName(domainName);
            // Reads serialNumber of every Exchange server object under CN=Services of the
            // Configuration partition.
            ArrayList versionsArrayList = ADSNativeHandler.executeADQuery(properties, new String[]{"serialNumber"}, "(&(objectClass=msExchExchangeServer))", "CN=Services,CN=Configuration," + GetDomainComponents(domainName));

            String versionsString = "";
            // No server objects gives null, which differs from the "" returned when results exist
            // but none holds a bracketed value.
            if (versionsArrayList.isEmpty()) {
                return null;
            }
            for (int i = 0; i < versionsArrayList.size(); i++) {
                String searchResult = String.valueOf(versionsArrayList.get(i));
                if (!searchResult.isEmpty() && searchResult.contains("[")) {
                    // Takes the text between the first "[" and the first "]" and adds a leading
                    // comma, so results "{serialNumber=[A]}" and "{serialNumber=[B]}" give ",A,B".
                    versionsString += "," + searchResult.substring(searchResult.indexOf("[") + 1, searchResult.indexOf("]"));
                }
            }
            return versionsString;
        } catch (Exception e) {
            LogWriter.general.severe(String.format("LdapUtil.GetExchangeServerVersions %s, %s", domainName, e));
            e.printStackTrace();
        }
        return null;
    }

    public static int GetMailboxCount(String domainName) {
        try {
            Properties properties = RMPDomainHandler.getDomainDetailsByName(domainName);
            // Counts mailbox users, meaning those with homeMDB set and not named HealthMailbox* or
            // SystemMailbox*, across the domain naming context. A failure returns 0, the same as
            // no mailboxes.
            return ADSNativeHandler.getObjectCount(properties, GetDomainComponents(domainName), domainName, "(&(objectClass=user)(homemdb=*)(!(cn=HealthMailbox*))(!(cn=SystemMailbox*)))");
        } catch (Exception e) {
            LogWriter.general.severe(String.format("LdapUtil.GetMailboxCount %s, %s", domainName, e));
            e.printStackTrace();
            return 0;
        }
    }

    public static int GetArchivedMailboxCount(String domainName) {
        try {
            Properties properties = RMPDomainHandler.getDomainDetailsByName(domainName);
            // Users with an archive GUID; a failure gives 0.
            return ADSNativeHandler.getObjectCount(properties, GetDomainComponents(domainName), domainName, "(&(objectClass=user)(msExchArchiveGUID=*))");
        } catch (Exception e) {
            LogWriter.general.severe(String.format("LdapUtil.GetArchivedMailboxCount %s, %s", domainName, e));
            e.printStackTrace();
            return 0;
        }
    }

    public static int GetExchangeDBCount(String domainName) {
        try {
            Properties properties = RMPDomainHandler.getDomainDetailsByName(domainName);
            // Mailbox database objects; a failure gives 0.
            return ADSNativeHandler.getObjectCount(properties, GetDomainComponents(domainName), domainName, "(&(objectClass=msexchmdb))");
        } catch (Exception e) {
            LogWriter.general.severe(String.format("LdapUtil.GetExchangeDBCount %s, %s", domainName, e));
            e.printStackTrace();
            return 0;
        }
    }

    public static boolean isObjectDeleted(String distinguishedName) {
        // Looks for the escaped text form, a backslash followed by "0ADEL:", not a real line feed,
        // and also needs "CN=Deleted Objects". Null gives false.
        return distinguishedName != null && StringUtils.containsIgnoreCase(distinguishedName, "\\0ADEL:") && StringUtils.containsIgnoreCase(distinguishedName, "CN=Deleted Objects");
    }

    public static String getGuidFromDeletedObjectDN(String distinguishedName) {
        try {
            // The last "DEL:" is used, so an earlier "DEL:" inside the name itself is passed over.
            int index = StringUtils.lastIndexOfIgnoreCase(distinguishedName, "DEL:");

            if (index <= -1) {
                return null;
            }
            // 4 skips "DEL:" and 40 ends 36 characters later, the length of a hyphenated GUID.
            // Input too short for that throws and gives null.
            return distinguishedName.substring(index + 4, index + 40);
        } catch (Exception e) {
            LogWriter.general.severe(String.format("LdapUtil.GetGuidFromDeletedObjectDN %s, %s", distinguishedName, e));
            e.printStackTrace();
            return null;
        }
    }

    public static String getObjectAttributeValue(String key) {
        try {
            // Works on the unescaped form, where a real line feed precedes "DEL:".
            int index = key.indexOf("\nDEL:");

            if (index <= -1) {
                return key;
            }
            String[] details = key.split("\n");
            // Returns the text before the first line feed: "Bob\nDEL:<guid>" gives "Bob". A key
            // without the marker is returned as is, and a null key gives null.
            return details[0];
        } catch (Exception e) {
            LogWriter.general.severe(String.format("LdapUtil.getObjectAttributeValue %s, %s", key, e));
            e.printStackTrace();
            return null;
        }
    }

    public static ObjectType getObjectTypeFromMetaVer(Long domainId, String objGuid) {
        try {
            // Each domain has its own table named with the domain id as suffix; rows are matched
            // on OBJECT_GUID.
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPObjMetaVerInfo_"+domainId));
            Criteria criteria = new Criteria(Column.getColumn("RMPObjMetaVerInfo_"+domainId, "OBJECT_GUID"), objGuid, 0);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("RMPObjMetaVerInfo_"+domainId, "*"));
            DataObject dataObject = DataAccess.get(query);
            if (dataObject.isEmpty()) {
                return null;
            }

            Iterator iterator = dataObject.getRows("RMPObjMetaVerInfo_"+domainId);
            if (!iterator.hasNext()) {
                return null;
            }

            Row row = (Row) iterator.next();
            // Only the first matching row is used: its OBJECT_TYPE is parsed as a Long and mapped
            // by ObjectType.parse. No row or any failure gives null.
            return ObjectType.parse(Long.valueOf(row.get("OBJECT_TYPE").toString()));
        } catch (Exception e) {
            LogWriter.general.severe(String.format("LdapUtil.getObjectTypeFromMetaVer %s", e));
            e.printStackTrace();
            return null;
        }
    }

    public static String getADPropFromDn(String dName, Properties domainProp, String propertyName){
        try {
            ArrayList properties = new ArrayList();
            properties.add(propertyName);
            // Reads one attribute of the object at dName, with a filter matching any object class.
            ArrayList<Properties> versionsArrayList = ADSNativeHandler.getObjectsWithOutListener(domainProp, dName, properties, "(objectClass=*)");
            if(versionsArrayList.size()==0)
                return null;
            // Curly braces are removed from the value, as around a GUID; no result or any failure
            // gives null.
            return GeneralUtil.getADProperty(versionsArrayList.get(0),propertyName).replace("{","").replace("}","");
        } catch (Exception e) {
            LogWriter.general.severe(String.format("LdapUtil.getPropertyFromSid %s, %s %s",propertyName, e, LogWriter.getStackTrace(e)));
            return null;
        }
    }

    public static String getPropertyFromSid(String sID, Properties domainProp, String propertyName){
        try {
            ArrayList properties = new ArrayList();
            properties.add(propertyName);
            // Finds the object by the "<SID=...>" bind form rather than by DN.
            ArrayList versionsArrayList = ADSNativeHandler.getObjectsWithOutListener(domainProp, String.format("<SID=%s>", sID), properties,"(objectClass=*)");
            // Braces are stripped only when propertyName is exactly "objectGuid" (case-sensitive).
            // An empty result makes get(0) throw, which gives null.
            if (propertyName.equals("objectGuid")) {
                return GeneralUtil.getADProperty((Properties) versionsArrayList.get(0), propertyName).replace("{","").replace("}","");
            }else{
                return GeneralUtil.getADProperty((Properties) versionsArrayList.get(0), propertyName);
            }
        } catch (Exception e) {
            LogWriter.general.severe(String.format("LdapUtil.getPropertyFromSid %s, %s",propertyName, e));
            e.printStackTrace();
            return null;
        }
    }

    public static String getPropertyFromSid(String sID, String domainName, String propertyName){
        // Resolves the domain details by name, then delegates.
        Properties domainProp = RMPDomainHandler.getDomainDetailsByName(domainName);
        return getPropertyFromSid(sID, domainProp, propertyName);
    }
    /**
     * @param objectGUID = 6526a8aa-a5a5-43c9-bcc1-bee47b1b6cf5
     * @return = \AA\A8\26\65\A5\A5\C9\43\BC\C1\BE\E4\7B\1B\6C\F5
     */
    public static String encodeObjectGUID(String objectGUID) {
        StringBuffer sbuffer = new StringBuffer();

        // Splits on hyphens into five groups. The first three are written with their byte pairs
        // reversed and the last two in order, each byte prefixed by a backslash: the escaped
        // binary form that getDistinguishedNameFromAD puts into an objectGUID filter. Input
        // without five groups of the needed lengths throws, and nothing here catches it.
        StringTokenizer sTokenizer = new  StringTokenizer(objectGUID, "-" );
        String[] tokens = new String[sTokenizer.countTokens()];
        int i=0;
        while (sTokenizer.hasMoreTokens()) {
            tokens[i]=sTokenizer.nextToken();
            i++;
        }
        //8 char, 4 char, 4 char, 16 char, 12 char
        sbuffer.append("\\" + tokens[0].substring(6, 8));
        sbuffer.append("\\" + tokens[0].substring(4, 6));
        sbuffer.append("\\" + tokens[0].substring(2, 4));
        sbuffer.append("\\" + tokens[0].substring(0, 2));

        // Four-character groups swap their two bytes: "43c9" becomes "\c9\43". The letter case of
        // the input is kept.
        sbuffer.append("\\" + tokens[1].substring(2, 4));
        sbuffer.append("\\" + tokens[1].substring(0, 2));

        sbuffer.append("\\" + tokens[2].substring(2, 4));
        sbuffer.append("\\" + tokens[2].substring(0, 2));

        // The fourth and fifth groups keep their written order.
        sbuffer.append("\\" + tokens[3].substring(0, 2));
        sbuffer.append("\\" + tokens[3].substring(2, 4));

        sbuffer.append("\\" + tokens[4].substring(0, 2));
        sbuffer.append("\\" + tokens[4].substring(2, 4));
        sbuffer.append("\\" + tokens[4].substring(4, 6));
        sbuffer.append("\\" + tokens[4].substring(6, 8));
        sbuffer.append("\\" + tokens[4].substring(8, 10));
        sbuffer.append("\\" + tokens[4].substring(10, 12));
        return sbuffer.toString();
    }

    public static String decodeObjectGUID(String eGuid) {
        return "";
    }

    public static String getParentDNFromDN(String distinguishedName) {
        try {
            LdapName ldapName = new LdapName(distinguishedName);
            // getPrefix(size-1) keeps every part except the leftmost: "CN=John,OU=Sales,DC=x"
            // gives "OU=Sales,DC=x". An empty or unparsable DN gives "".
            return ldapName.getPrefix(ldapName.size() - 1).toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDN(String commonName, String distinguishedName) {

        // Renames the leftmost part but keeps its type, and only for DNs starting with uppercase
        // "OU" or "CN". getDN("Marketing", "OU=Sales,DC=x") gives "OU=Marketing,DC=x"; other DNs
        // come back unchanged, and commonName is not escaped.
        if (distinguishedName.startsWith("OU")) {
            return "OU=" + commonName + "," + getParentDNFromDN(distinguishedName);
        } else if (distinguishedName.startsWith("CN")) {
            return "CN=" + commonName + "," + getParentDNFromDN(distinguishedName);
        } else {
            return distinguishedName;
        }
    }

    public static String getDistinguishedNameFromDeletedDN(String distinguishedName){
        try {
            if(isObjectDeleted(distinguishedName)) {
                LdapName ldapName = new LdapName(distinguishedName);
                // The first 3 characters of the leftmost RDN keep its type prefix, and
                // getCommonNameFromDeletedObjectDN supplies the name without the DEL marker.
                String newDistinguishedName =  ldapName.get(ldapName.size() - 1).substring(0,3) + getCommonNameFromDeletedObjectDN(distinguishedName);
                // Walks from the next-leftmost part down to index 0, so the parents, including
                // "CN=Deleted Objects", stay in DN order. "CN=Bob\0ADEL:<guid>,CN=Deleted
                // Objects,DC=example,DC=com" gives "CN=Bob,CN=Deleted Objects,DC=example,DC=com".
                // A failure returns the input.
                for(int i = ldapName.size() - 2 ; i >= 0 ; i --) {
                    newDistinguishedName+=","+ldapName.get(i);
                }
                return newDistinguishedName;
            }
            return distinguishedName;
        } catch (Exception e) {
            return distinguishedName;
        }
    }

    public static String getDistinguishedNameFromAD(Properties domainDetails, String objectGuid, ObjectType objectType) {
        try {
            String searchString;
            // A group policy's id is first passed through GpoUtil.getGpoGuid with the same domain
            // details, and the resulting GUID is encoded instead.
            if (objectType != ObjectType.GroupPolicy) {
                searchString = "(objectGUID=" + LdapUtil.encodeObjectGUID(objectGuid) + ")";
            } else {
                String guid = GpoUtil.getGpoGuid(objectGuid, domainDetails);
                searchString = "(objectGUID=" + encodeObjectGUID(guid) + ")";
            }
            // The search runs under the DEFAULT_NAMING_CONTEXT of the given details. The
            // distinguishedName of the first hit is returned; no hit, or any failure including an
            // unencodable GUID or a missing naming context, gives null.
            ArrayList keyList = ADSNativeHandler.executeADQuery(domainDetails, new String[]{"distinguishedName"}, searchString, domainDetails.get("DEFAULT_NAMING_CONTEXT").toString());
            if (keyList.size() > 0) {
                Properties prop = (Properties) keyList.get(0);
                return BackupUtil.getString(prop, "distinguishedName");
            }
            return null;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public static String getDomainNameFromDomainDN(String domainDN){
        try {
            String domainName = "";
            String[] splittedDN = domainDN.split(",");
            for(String dn : splittedDN){
                // Takes the text after the first "DC=" of each comma-separated piece and adds a
                // dot, so "DC=example,DC=com" builds "example.com." before the last dot is cut
                // off. A failure, such as empty input, returns the input.
                domainName += dn.substring(dn.toUpperCase().indexOf("DC=")+3)+".";
            }
            return domainName.substring(0,domainName.lastIndexOf('.'));
        } catch (Exception e) {
            e.printStackTrace();
            return domainDN;
        }
    }
}
