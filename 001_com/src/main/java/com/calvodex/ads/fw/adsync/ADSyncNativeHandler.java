/*
 * Each getModifiedObjects call opens its own context with connect, searches the whole subtree
 * under baseDN, turns each SearchResult into Properties with toProperties and passes it to
 * listener.addRow as soon as it is read. It then keeps searching until the server stops returning
 * a continuation cookie. The DirSync variant encodes its request control and decodes the response
 * by hand with the BER helpers, while the USN variant uses the JNDI paged-results control. Both
 * record the outcome in a fresh result Properties instead of throwing, and close the context in
 * finally.
 */
package com.calvodex.ads.fw.adsync;

import com.calvodex.ads.fw.ldap.ad.ADSADListener;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.BasicControl;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

/**
 * Reads the objects of a domain that changed since the last synchronisation, over LDAP from the
 * given domain controller, and hands each one to the listener as Properties (attribute name to an
 * ArrayList of string values; whenChanged as a Windows file time, objectGUID as its string form).
 * Two ways: the DirSync control with the cookie of the previous run, or the update sequence
 * numbers (uSNChanged) of one domain controller, valid while its invocation id is unchanged.
 * ERR_MSG of the result is "true", "false" (with ERROR_MESSAGE), or "dcChanges" when the domain
 * controller of the USN run was restored or replaced.
 */
public class ADSyncNativeHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Serves both as the id of the request control and as the key for finding the matching control
     * among the response controls.
     */
    private static final String DIRSYNC_OID = "1.2.840.113556.1.4.841";
    /**
     * Used only by the paged USN search, not by DirSync.
     */
    private static final int PAGE_SIZE = 500;
    private static final int LDAP_PORT = 389;

    private static LdapContext connect(Properties domainDetails, String dcName) throws Exception {
        Hashtable<String, Object> env = new Hashtable<>();
        String server = (dcName != null && !dcName.isEmpty()) ? dcName : String.valueOf(domainDetails.get("DOMAIN_NAME"));
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + (server.contains(":") ? server : server + ":" + LDAP_PORT));
        // These attributes arrive as byte[]; toGuid, toProperties and the invocationId cast in the
        // USN search depend on that.
        env.put("java.naming.ldap.attributes.binary", "objectGUID objectSid invocationId parentGUID");
        env.put("com.sun.jndi.ldap.connect.timeout", "30000");
        Object user = domainDetails.get("USER_NAME");
        // A simple bind is made only when a user name is set, otherwise the context is opened
        // without credentials. A missing password is sent as an empty string.
        if (user != null && !String.valueOf(user).isEmpty()) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, String.valueOf(user));
            Object password = domainDetails.get("PASSWORD");
            env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : String.valueOf(password));
        }
        return new InitialLdapContext(env, null);
    }

    /**
     * The LinkedHashSet keeps the caller's order and drops repeats. For example, [cn, objectGUID]
     * gives [cn, objectGUID, whenChanged, distinguishedName, isDeleted].
     */
    private static String[] getAttributeNames(ArrayList attributes) {
        Set<String> names = new LinkedHashSet<>();
        if (attributes != null) {
            for (Object attribute : attributes) {
                names.add(String.valueOf(attribute));
            }
        }
        names.add("objectGUID");
        names.add("whenChanged");
        names.add("distinguishedName");
        names.add("isDeleted");
        return names.toArray(new String[0]);
    }

    /**
     * The first three groups have their bytes reversed and the last two keep byte order. For
     * example, bytes 00 01 … 0f give "03020100-0504-0706-0809-0a0b0c0d0e0f". At least 16 bytes are
     * required.
     */
    private static String toGuid(byte[] b) {
        return String.format("%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
                b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]);
    }

    /** Generalized time (20240101120000.0Z) to a Windows file time (100 ns units since 1601). */
    private static String toFileTime(String generalizedTime) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Only yyyyMMddHHmmss is parsed, which drops the fraction and the "Z"; the GMT zone is
            // set on the format instead.
            long millis = format.parse(generalizedTime.substring(0, 14)).getTime();
            // 11644473600000 is the number of milliseconds from 1601 to 1970, and multiplying by
            // 10000 converts milliseconds to 100 ns units. For example, 19700101000000.0Z gives
            // 116444736000000000.
            return String.valueOf((millis + 11644473600000L) * 10000L);
        } catch (Exception e) {
            // A value that is too short or will not parse is passed through unchanged.
            return generalizedTime;
        }
    }

    /**
     * Each attribute becomes a list even when it has a single value. Binary values become a GUID
     * string only for objectGUID or parentGUID of exactly 16 bytes, and are Base64 otherwise.
     */
    private static Properties toProperties(SearchResult result) throws Exception {
        Properties row = new Properties();
        Attributes attributes = result.getAttributes();
        NamingEnumeration<? extends Attribute> all = attributes.getAll();
        while (all.hasMore()) {
            Attribute attribute = all.next();
            ArrayList<String> values = new ArrayList<>();
            for (int i = 0; i < attribute.size(); i++) {
                Object value = attribute.get(i);
                if (value instanceof byte[]) {
                    byte[] bytes = (byte[]) value;
                    values.add(attribute.getID().matches("(?i)objectGUID|parentGUID") && bytes.length == 16 ? toGuid(bytes) : java.util.Base64.getEncoder().encodeToString(bytes));
                } else if (attribute.getID().equalsIgnoreCase("whenChanged")) {
                    values.add(toFileTime(String.valueOf(value)));
                } else {
                    values.add(String.valueOf(value));
                }
            }
            row.put(attribute.getID(), values);
        }
        // The key lookup is case-sensitive; when no such key exists, the entry's full DN is added
        // so that every row carries a distinguishedName.
        if (!row.containsKey("distinguishedName")) {
            ArrayList<String> dn = new ArrayList<>();
            dn.add(result.getNameInNamespace());
            row.put("distinguishedName", dn);
        }
        return row;
    }

    // --- BER of the DirSync control ---

    private static void writeLength(ByteArrayOutputStream out, int length) {
        if (length < 128) {
            out.write(length);
        } else if (length < 256) {
            out.write(0x81);
            out.write(length);
        } else if (length < 65536) {
            out.write(0x82);
            out.write(length >> 8);
            out.write(length & 0xff);
        } else {
            out.write(0x83);
            out.write(length >> 16);
            out.write((length >> 8) & 0xff);
            out.write(length & 0xff);
        }
    }

    private static void writeInteger(ByteArrayOutputStream out, long value) {
        // toByteArray gives the shortest big-endian two's complement form: 0 becomes 02 01 00, and
        // 128 becomes 02 02 00 80, with a leading zero so it stays positive.
        byte[] bytes = java.math.BigInteger.valueOf(value).toByteArray();
        out.write(0x02);
        writeLength(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    /**
     * Builds SEQUENCE { INTEGER flags, INTEGER 0, OCTET STRING cookie }. An empty cookie is
     * encoded as 04 00.
     */
    static byte[] encodeDirSyncRequest(long flags, byte[] cookie) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // The cast keeps only the low 32 bits, so 0x80000000 is sent as the negative integer 80 00
        // 00 00.
        writeInteger(content, (int) flags);
        writeInteger(content, 0);
        content.write(0x04);
        writeLength(content, cookie.length);
        content.write(cookie, 0, cookie.length);
        // The content is built first in its own stream because the outer SEQUENCE length must
        // precede it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30);
        writeLength(out, content.size());
        byte[] bytes = content.toByteArray();
        out.write(bytes, 0, bytes.length);
        return out.toByteArray();
    }

    /** [moreResults, cookie] of a DirSync response control value. */
    static Object[] decodeDirSyncResponse(byte[] value) {
        // A one-element array works as a shared read cursor that the helpers below advance.
        int[] pos = {0};
        readTag(value, pos, 0x30);
        readLength(value, pos);
        readTag(value, pos, 0x02);
        long more = readIntegerBody(value, pos, readLength(value, pos));
        readTag(value, pos, 0x02);
        // The second integer is read only to move the cursor past it.
        readIntegerBody(value, pos, readLength(value, pos));
        readTag(value, pos, 0x04);
        int length = readLength(value, pos);
        byte[] cookie = java.util.Arrays.copyOfRange(value, pos[0], pos[0] + length);
        return new Object[] {more != 0, cookie};
    }

    private static void readTag(byte[] value, int[] pos, int expected) {
        if ((value[pos[0]] & 0xff) != expected) {
            throw new IllegalArgumentException("Unexpected BER tag " + value[pos[0]]);
        }
        pos[0]++;
    }

    /**
     * In long form, the low seven bits of the first byte give how many length bytes follow. For
     * example, 82 01 2C reads as 300.
     */
    private static int readLength(byte[] value, int[] pos) {
        int first = value[pos[0]++] & 0xff;
        if (first < 128) {
            return first;
        }
        int length = 0;
        for (int i = 0; i < (first & 0x7f); i++) {
            length = (length << 8) | (value[pos[0]++] & 0xff);
        }
        return length;
    }

    private static long readIntegerBody(byte[] value, int[] pos, int length) {
        // Only the first byte is sign-extended, so FF reads as -1 and 01 00 as 256.
        long result = value[pos[0]];
        for (int i = 1; i < length; i++) {
            result = (result << 8) | (value[pos[0] + i] & 0xff);
        }
        pos[0] += length;
        return result;
    }

    /**
     * The cookie travels outside this class as unsigned ints from 0 to 255. toByteArray reverses
     * this, and a null array becomes the empty cookie that requests all objects.
     */
    private static int[] toIntArray(byte[] bytes) {
        int[] ints = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            ints[i] = bytes[i] & 0xff;
        }
        return ints;
    }

    private static byte[] toByteArray(int[] ints) {
        if (ints == null) {
            return new byte[0];
        }
        byte[] bytes = new byte[ints.length];
        for (int i = 0; i < ints.length; i++) {
            bytes[i] = (byte) ints[i];
        }
        return bytes;
    }

    /**
     * Changes since the DirSync cookie (all objects when the cookie is null or empty); searchPref
     * holds the DirSync flags. The result carries the new COOKIE (int[]) and DC_NAME.
     */
    public static Properties getModifiedObjects(Properties domainDetails, String searchString, ArrayList attributes,
            int[] requestCookie, String dcName, String baseDN, long searchPref, ADSADListener listener) {
        Properties result = new Properties();
        // DC_NAME is set before connecting, so it is reported on failure as well.
        result.put("DC_NAME", dcName == null ? "" : dcName);
        LdapContext context = null;
        try {
            context = connect(domainDetails, dcName);
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningAttributes(getAttributeNames(attributes));
            byte[] cookie = toByteArray(requestCookie);
            boolean more = true;
            while (more) {
                // The control is marked critical, so a server that does not support it fails the
                // search rather than returning an unfiltered result. Each round replaces the
                // request control with one carrying the latest cookie.
                context.setRequestControls(new Control[] {new BasicControl(DIRSYNC_OID, true, encodeDirSyncRequest(searchPref, cookie))});
                NamingEnumeration<SearchResult> results = context.search(baseDN, searchString, controls);
                while (results.hasMore()) {
                    // Rows are delivered as they are read, so if a later round fails the listener
                    // has already received the earlier rows while ERR_MSG is "false".
                    listener.addRow(toProperties(results.next()));
                }
                // If the response has no DirSync control, the loop ends and the previous cookie is
                // kept.
                more = false;
                Control[] responses = context.getResponseControls();
                for (int i = 0; responses != null && i < responses.length; i++) {
                    if (DIRSYNC_OID.equals(responses[i].getID())) {
                        Object[] decoded = decodeDirSyncResponse(responses[i].getEncodedValue());
                        more = (Boolean) decoded[0];
                        cookie = (byte[]) decoded[1];
                    }
                }
            }
            // COOKIE is stored only on success; the caller passes it back on the next run.
            result.put("COOKIE", toIntArray(cookie));
            result.put("ERR_MSG", "true");
        } catch (Exception e) {
            logger.log(Level.INFO, "DirSync search failed on " + dcName, e);
            result.put("ERR_MSG", "false");
            result.put("ERROR_MESSAGE", String.valueOf(e.getMessage()));
        } finally {
            close(context);
        }
        return result;
    }

    /**
     * Changes with an update sequence number above highestUSN on the domain controller (all objects
     * for 0 or null). The result carries HIGHTEST_USN, INVOCATION_ID and DC_NAME; "dcChanges" when
     * the controller's invocation id is no longer the given one.
     */
    public static Properties getModifiedObjects(Properties domainDetails, String searchString, ArrayList attributes,
            String highestUSN, String dcName, String invocationId, String baseDN, ADSADListener listener) {
        Properties result = new Properties();
        result.put("DC_NAME", dcName == null ? "" : dcName);
        LdapContext context = null;
        try {
            context = connect(domainDetails, dcName);
            // highestCommittedUSN is read before the search, so changes made while it runs will
            // have a higher USN and be found again on the next run.
            Attributes rootDSE = context.getAttributes("", new String[] {"highestCommittedUSN", "dsServiceName"});
            String committedUSN = String.valueOf(rootDSE.get("highestCommittedUSN").get());
            String serviceName = String.valueOf(rootDSE.get("dsServiceName").get());
            // dsServiceName names the directory object whose invocationId identifies this
            // controller's database.
            Attributes ntdsSettings = context.getAttributes(serviceName, new String[] {"invocationId"});
            String currentInvocationId = toGuid((byte[]) ntdsSettings.get("invocationId").get());
            result.put("INVOCATION_ID", currentInvocationId);
            // A null or empty given id skips the check. On a mismatch, INVOCATION_ID already holds
            // the new id and no search is made.
            if (invocationId != null && !invocationId.isEmpty() && !invocationId.equalsIgnoreCase(currentInvocationId)) {
                result.put("ERR_MSG", "dcChanges");
                return result;
            }
            // A non-numeric value throws NumberFormatException, which the catch reports as
            // "false".
            long fromUSN = (highestUSN == null || highestUSN.isEmpty()) ? 0L : Long.parseLong(highestUSN);
            // For example, highestUSN "1000" with "objectClass=user" gives
            // "(&(objectClass=user)(uSNChanged>=1001))". With 0, the filter is used unchanged,
            // which returns all objects.
            String filter = fromUSN > 0 ? "(&" + wrap(searchString) + "(uSNChanged>=" + (fromUSN + 1) + "))" : searchString;
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningAttributes(getAttributeNames(attributes));
            byte[] pageCookie = null;
            do {
                context.setRequestControls(new Control[] {new PagedResultsControl(PAGE_SIZE, pageCookie, Control.CRITICAL)});
                NamingEnumeration<SearchResult> results = context.search(baseDN, filter, controls);
                while (results.hasMore()) {
                    listener.addRow(toProperties(results.next()));
                }
                // Reset so that a response without a paged-results control ends the loop rather
                // than repeating the last page.
                pageCookie = null;
                Control[] responses = context.getResponseControls();
                for (int i = 0; responses != null && i < responses.length; i++) {
                    if (responses[i] instanceof PagedResultsResponseControl) {
                        pageCookie = ((PagedResultsResponseControl) responses[i]).getCookie();
                    }
                }
            } while (pageCookie != null && pageCookie.length > 0);
            // HIGHTEST_USN is only set after every page has been read.
            result.put("HIGHTEST_USN", committedUSN);
            result.put("ERR_MSG", "true");
        } catch (Exception e) {
            logger.log(Level.INFO, "USN search failed on " + dcName, e);
            result.put("ERR_MSG", "false");
            result.put("ERROR_MESSAGE", String.valueOf(e.getMessage()));
        } finally {
            close(context);
        }
        return result;
    }

    private static String wrap(String filter) {
        String trimmed = filter.trim();
        // Adds the parentheses a bare filter needs inside "(&…)", while a filter that already
        // starts with "(" is kept as it is.
        return trimmed.startsWith("(") ? trimmed : "(" + trimmed + ")";
    }

    private static void close(LdapContext context) {
        if (context != null) {
            try {
                context.close();
            } catch (Exception e) {
                // A failed close is only logged, so it never replaces the result that was already
                // built.
                logger.log(Level.FINE, "LDAP connection not closed", e);
            }
        }
    }
}
