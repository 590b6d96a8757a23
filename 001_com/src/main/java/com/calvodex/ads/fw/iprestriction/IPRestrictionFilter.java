/*
 * Decides per HTTP request whether a client falls under an IP allow-list or deny-list and, if it
 * does, returns a redirect path. getRedirectURL is the entry point. It skips loopback and
 * local-host callers and excluded URIs, then caches the verdict in session attributes keyed to
 * IPRestrictionHandler.lastUpdateTimestamp. Client addresses come from the remote peer and
 * forwarding headers, either X-Forwarded-For or headers named by RemoteIpValve MBeans. They are
 * resolved by getAddresses and checked by isIPMatches against the JSON "IP_ADDRESS" setting, which
 * holds single addresses, wildcard masks and from/to ranges.
 */
package com.calvodex.ads.fw.iprestriction;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static state and methods, so the enabled flag is shared by every caller in the JVM.
 */
public class IPRestrictionFilter {

    /**
     * Lazily filled cache of the IS_ENABLED setting; null means it has not been read successfully
     * yet.
     */
    protected static Boolean isEnabled = null;
    private static Logger logger = Logger.getLogger("ADSLogger");

    public static boolean isEnabled() {
        // After the first successful read the setting is cached for the JVM's lifetime. If the
        // read throws JSONException the field stays null, this call returns false, and the next
        // call tries again.
        try {
            if (isEnabled == null) {
                isEnabled = IPRestrictionHandler.getSettings().getBoolean("IS_ENABLED");
            }
        } catch (JSONException ex) {
            logger.log(Level.INFO, null, ex);
        }
        return Boolean.TRUE.equals(isEnabled);
    }
    
    /**
     * Returns null when the request may proceed, otherwise the first alternative of the exclude
     * pattern as the redirect target. Any exception is logged and also yields null, so failures
     * let the request through.
     */
    public static String getRedirectURL(HttpServletRequest request, JSONObject filterParams) {
        String url = null;
        try {
            InetAddress reqAddr = InetAddress.getByName(request.getRemoteAddr());
            // Requests whose peer is loopback or equal to this host's own address bypass all
            // checks and all session bookkeeping.
            if(!reqAddr.isLoopbackAddress() && !InetAddress.getLocalHost().equals(reqAddr)) {
                // Strips the context path and collapses double slashes, so "/app//x" with context
                // "/app" becomes "/x" and patterns can be written without the context.
                String reqURI = request.getRequestURI().replace(request.getContextPath(), "").replace("//", "/");
                String excludeURL = filterParams.has("IP_RESTRICTION_EXCLUDE_URL_PATTERN") ? filterParams.getString("IP_RESTRICTION_EXCLUDE_URL_PATTERN") : "";
                // Pattern.matches needs the whole URI to match, so the redirect target and its
                // alternatives are never themselves redirected, which avoids a redirect loop.
                if(!Pattern.matches(excludeURL, reqURI )) {
                    HttpSession session = request.getSession();
                    String enforcementIp = (String) session.getAttribute("ENFORCEMENT_IP");
                    String ip = request.getRemoteAddr();
                    // A change of client IP within the same session drops the cached verdict,
                    // which forces a fresh evaluation below.
                    if (enforcementIp == null) {
                        session.setAttribute("ENFORCEMENT_IP", ip);
                    } else {
                        if (!enforcementIp.equals(ip)) {
                            session.removeAttribute("IS_RESTRICTED");
                            session.setAttribute("ENFORCEMENT_IP", ip);
                        }
                    }
                    String exclusionPoint = filterParams.has("IPRS_EXCLUDE_PATH") ? filterParams.getString("IPRS_EXCLUDE_PATH") : "";
                    // Paths matching IPRS_EXCLUDE_PATH are always allowed and record an
                    // unrestricted verdict. They return before IPRS_TIMESTAMP is stored.
                    if (Pattern.matches(exclusionPoint, reqURI)) {
                        session.setAttribute("IS_RESTRICTED", Boolean.FALSE);
                        return url;
                    }
                    long lastUpdateTimestamp = IPRestrictionHandler.lastUpdateTimestamp;
                    long userTimestamp = session.getAttribute("IPRS_TIMESTAMP") != null ? (Long) session.getAttribute("IPRS_TIMESTAMP") : 0L;
                    // The verdict is recomputed when the settings timestamp differs from the one
                    // stored in the session or when no verdict is cached. Otherwise the cached
                    // Boolean decides.
                    if (userTimestamp != lastUpdateTimestamp || (session.getAttribute("IS_RESTRICTED") == null)) {
                        // Ordinary clients are judged on their peer address plus forwarded
                        // addresses. Callers that are this machine's own interfaces or configured
                        // product hosts are judged on forwarding headers alone.
                        if(!isLocalMachineAddress(reqAddr) && !isRequestFromIntegratedProduct(reqAddr)) {
                            if (isRestricted(request)) {
                                session.setAttribute("IS_RESTRICTED", Boolean.TRUE);
                                // Uses the exclude pattern up to its first '|' as the redirect,
                                // e.g. "/denied.do|/css/.*" gives "/denied.do".
                                url = excludeURL.substring(0, excludeURL.contains("|") ? excludeURL.indexOf("|") : excludeURL.length());
                            } else {
                                session.setAttribute("IS_RESTRICTED", Boolean.FALSE);
                            }
                        } else {
                            if (isHeaderRestricted(request)) {
                                session.setAttribute("IS_RESTRICTED", Boolean.TRUE);
                                url = excludeURL.substring(0, excludeURL.contains("|") ? excludeURL.indexOf("|") : excludeURL.length());
                            } else {
                                session.setAttribute("IS_RESTRICTED", Boolean.FALSE);
                            }
                        }
                    } else {
                        if ((Boolean) session.getAttribute("IS_RESTRICTED")) {
                            url = excludeURL.substring(0, excludeURL.contains("|") ? excludeURL.indexOf("|") : excludeURL.length());
                        }
                    }
                    // Stored on every evaluated path so the next request in this session reuses
                    // the verdict until the settings change.
                    session.setAttribute("IPRS_TIMESTAMP", lastUpdateTimestamp);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception occurred in getRedirectURL ", ex);
        }
        return url;
    }
    
    /**
     * Walks every network interface of this host, subinterfaces included. Returns false if
     * enumeration fails.
     */
    private static boolean isLocalMachineAddress(InetAddress reqAddr) {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            NetworkInterface networkInterface;
            while (networkInterfaces.hasMoreElements()) {
                networkInterface = networkInterfaces.nextElement();
                if (isLocalMachineAddress(networkInterface, reqAddr)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to retrieve all network interfaces. ", ex);
        }
        return false;
    }

    /**
     * Checks subinterfaces first and then the interface's own addresses, using InetAddress.equals,
     * which compares raw address bytes.
     */
    private static boolean isLocalMachineAddress(NetworkInterface networkInterface, InetAddress address) {
        try {
            Enumeration<NetworkInterface> subInterfaces = networkInterface.getSubInterfaces();
            NetworkInterface subInterface;
            while (subInterfaces.hasMoreElements()) {
                subInterface = subInterfaces.nextElement();
                if (isLocalMachineAddress(subInterface, address)) {
                    return true;
                }
            }
            Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
            InetAddress inetAddress;
            while (inetAddresses.hasMoreElements()) {
                inetAddress = inetAddresses.nextElement();
                if (inetAddress.equals(address)) {
                    return true;
                }
            }
        } catch (Exception ex) {
                logger.log(Level.INFO, "Unable to retrieve all network interfaces. ", ex);
        }
            return false;
    }

    /**
     * Resolves each configured product HOST entry, which may trigger a DNS lookup. A resolution
     * failure ends the scan with false, even if later entries would match.
     */
    public static boolean isRequestFromIntegratedProduct(InetAddress remoteAddress) {
        try {
            JSONArray productAddress = IPRestrictionHandler.getProductDetails("HOST");
            for (int i = 0; i < productAddress.length(); i++) {
                InetAddress ipAddr = InetAddress.getByName(productAddress.getString(i));
                if (ipAddr.equals(remoteAddress)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, null, ex);
        }
        return false;
    }

    /**
     * Returns true when the request must be blocked. With allow-list mode, a match returns false
     * and a miss returns true. With deny-list mode, a match returns true and a miss returns false.
     */
    public static boolean isRestricted(HttpServletRequest request) {
        boolean isAllowedIPs = true;
        try {
            String ip = request.getHeader("X-Forwarded-For");
            if (ip == null) {
                // Custom headers are consulted only when X-Forwarded-For is absent; the first
                // non-empty one wins.
                ArrayList<String> headers = getCustomIPHeaders();
                if (headers != null) {
                    for (String customHeader : headers) {
                        ip = request.getHeader(customHeader);
                        if (ip != null && ip.length() != 0) {
                            break;
                        }
                    }
                }
            }
            if (ip != null) {
                ip = request.getRemoteAddr() + "," + ip;
            } else {
                ip = request.getRemoteAddr();
            }
            JSONObject ipSetting = IPRestrictionHandler.getSettings();
            isAllowedIPs = ipSetting.getBoolean("IS_ALLOWED_IPS");
            ArrayList<InetAddress> addresses = getAddresses(ip, isAllowedIPs);
            String addressStr = ipSetting.getString("IP_ADDRESS");
            if (isIPMatches(addresses, addressStr)) {
                return !isAllowedIPs;
            }
        } catch (JSONException ex) {
            logger.log(Level.INFO, null, ex);
        }
        // If the settings cannot be read, isAllowedIPs keeps its initial true and the request is
        // treated as restricted.
        return isAllowedIPs;
    }
    
    /**
     * Same verdict rules as isRestricted, but the peer address is ignored and a request without
     * any forwarding header is never restricted.
     */
    public static boolean isHeaderRestricted(HttpServletRequest request) {
        boolean isAllowedIPs = true;
        try {
            String ip = request.getHeader("X-Forwarded-For");
            if (ip == null) {
                ArrayList<String> headers = getCustomIPHeaders();
                if (headers != null) {
                    for (String customHeader : headers) {
                        ip = request.getHeader(customHeader);
                        if (ip != null && ip.length() != 0) {
                            break;
                        }
                    }
                }
            }
            if (ip == null) {
                return false;
            }
            JSONObject ipSetting = IPRestrictionHandler.getSettings();
            isAllowedIPs = ipSetting.getBoolean("IS_ALLOWED_IPS");
            if (isAllowedIPs) {
                // The last entry is the one added by the forwarding host itself
                ip = ip.substring(ip.lastIndexOf(",") + 1).trim();
            }
            // In allow-list mode only the last forwarded entry reaches this call, and getAddresses
            // keeps it whole because it no longer contains a comma.
            ArrayList<InetAddress> addresses = getAddresses(ip, isAllowedIPs);
            String addressStr = ipSetting.getString("IP_ADDRESS");
            if (isIPMatches(addresses, addressStr)) {
                return !isAllowedIPs;
            }
        } catch (JSONException ex) {
                logger.log(Level.INFO, null, ex);
        }
        return isAllowedIPs;
    }
    
    /**
     * In allow-list mode the list is cut to its first comma-separated entry, so only one address
     * is returned. Deny-list mode resolves every entry.
     */
    public static ArrayList<InetAddress> getAddresses(String ip, boolean isAllowedIPs) {
        if(isAllowedIPs) {
            ip=ip.substring(0,ip.contains(",")?ip.indexOf(","):ip.length());
        }
        ArrayList<InetAddress> addr = new ArrayList<>();
        try {
            String ipv4Pattern = "((([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])):(\\d+)\\s*";
            Pattern VALID_IPV4_PATTERN = Pattern.compile(ipv4Pattern, Pattern.CASE_INSENSITIVE);
            if (ip.contains(",")) {
                Pattern commaSeparatedValuesPattern = Pattern.compile("\\s*,\\s*");
                String[] remoteIpHeaderValue = commaSeparatedValuesPattern.split(ip);
                for (String addrStr : remoteIpHeaderValue) {
                    Matcher mp = VALID_IPV4_PATTERN.matcher(addrStr);
                    if (mp.matches()) {
                        addrStr = mp.group(1);
                    }
                    // getByName also accepts host names, so a non-literal entry may cause a DNS
                    // lookup or an UnknownHostException.
                    addr.add(InetAddress.getByName(addrStr));
                }
            } else {
                Matcher mp = VALID_IPV4_PATTERN.matcher(ip);
                if (mp.matches()) {
                    ip = mp.group(1);
                }
                addr.add(InetAddress.getByName(ip));
            }
        } catch (Exception e) {
            // Fall back to resolving only the first entry
            ip = ip.substring(0, ip.contains(",") ? ip.indexOf(",") : ip.length());
            try {
                // Addresses already added before the failure are kept, so the first entry may
                // appear twice.
                addr.add(InetAddress.getByName(ip));
            } catch (UnknownHostException ex) {
                logger.log(Level.INFO, null, ex);
            }
            e.printStackTrace();
        }
        return addr;
    }

    /**
     * Reads the remoteIpHeader attribute of every RemoteIpValve MBean on the first registered
     * MBean server. Returns null when there are none or when the lookup fails, and callers test
     * for null.
     */
    public static ArrayList<String> getCustomIPHeaders() {
        ArrayList<String> list = null;
        Set<ObjectName> namesSet;
        try {
            MBeanServer mBeanServer = MBeanServerFactory.findMBeanServer(null).get(0);
            namesSet = mBeanServer.queryNames(new ObjectName("*:type=Valve,name=RemoteIpValve,*"), null);
            if (!namesSet.isEmpty()) {
                list = new ArrayList<>();
                Iterator<ObjectName> itr = namesSet.iterator();
                while (itr.hasNext()) {
                    String header = (String) mBeanServer.getAttribute(itr.next(), "remoteIpHeader");
                    list.add(header);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, null, ex);
        }
        return list;
    }
    
    /**
     * addressStr must be a JSON object with "uniqueAddress" and "ipRange" arrays. Any parse or
     * resolution error is logged and counts as no match.
     */
    public static boolean isIPMatches(ArrayList<InetAddress> addresses, String addressStr) {
        try {
            JSONObject ipAddresses = new JSONObject(addressStr);
            JSONArray uniqueAddresses = ipAddresses.getJSONArray("uniqueAddress");
            JSONArray ipRanges = ipAddresses.getJSONArray("ipRange");

            for (InetAddress addr : addresses) {
                // getHostName may perform a reverse DNS lookup. netBios is the first label, e.g.
                // "pc1.corp.local" gives "pc1".
                String host = addr.getHostName();
                String netBios = host.contains(".") ? host.substring(0, host.indexOf(".")) : host;
                for (int k = 0; k < uniqueAddresses.length(); k++) {
                    String address = uniqueAddresses.getString(k).trim();
                    // Wildcard entries are tried only for IPv4 addresses; if the mask does not
                    // match, the plain comparisons below still run.
                    if (address.contains("*")) {
                        if (addr instanceof Inet4Address && isIPMacroMatches(address, addr.getHostAddress())) {
                            return true;
                        }
                    }
                    // An entry matches by literal address text, by full host name, or by the short
                    // first label, ignoring case for the names.
                    if (address.equals(addr.getHostAddress()) || address.equalsIgnoreCase(host) || address.equalsIgnoreCase(netBios)) {
                        return true;
                    }
                }
                for (int k = 0; k < ipRanges.length(); k++) {
                    JSONObject range = ipRanges.getJSONObject(k);
                    String fromIP = range.getString("fromIP");
                    String toIP = range.getString("toIP");
                    if (isIPInRange(InetAddress.getByName(fromIP), InetAddress.getByName(toIP), addr)) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return false;
    }

    private static boolean isIPMacroMatches(String ipMacro, String ipAddress) {
        String[] ipMacroDivs = ipMacro.split("\\.");
        String[] ipDivs = ipAddress.split("\\.");
        for (int i = 0; i < 4; i++) {
            if (!ipMacroDivs[i].equals("*")) {
                if (!ipMacroDivs[i].equals(ipDivs[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Packs each address's bytes big-endian into a long and compares numerically, with both bounds
     * inclusive.
     */
    private static boolean isIPInRange(InetAddress startIP, InetAddress endIP, InetAddress givenIP) {
                long startIPValue = 0;
                for (byte ipBytes : startIP.getAddress()) {
                    startIPValue <<= 8;
                    startIPValue |= ipBytes & 0xFF;
                }
                long endIPValue = 0;
                for (byte ipBytes : endIP.getAddress()) {
                    endIPValue <<= 8;
                    endIPValue |= ipBytes & 0xFF;
                }
                long givenIPValue = 0;
                for (byte ipBytes : givenIP.getAddress()) {
                    givenIPValue <<= 8;
                    givenIPValue |= ipBytes & 0xFF;
                }
                if (startIPValue <= givenIPValue && givenIPValue <= endIPValue) {
                    return true;
                }
        return false;
    }

}
