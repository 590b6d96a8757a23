// Stand-in for an Active Directory domain controller over LDAP (no domain controller can run here):
// UnboundID's in-memory directory server, filled from a domain's LDIF file under the home folder and
// written back to it after each change, listening on the LDAP port of this machine's loopback address
// (the DC's name reaches it through the JVM's hosts file). It keeps what AD keeps for the code that
// reads it: objectGUID (16 bytes), whenCreated/whenChanged, uSNCreated/uSNChanged, distinguishedName,
// name and objectCategory on every entry, and the constructed parentGUID when asked for; the root DSE's highestCommittedUSN and dsServiceName with the
// NTDS Settings entry's invocationId; the DirSync control (changes since its cookie, deleted objects
// included); deletion as AD with the recycle bin does it (isDeleted, lastKnownParent, moved under
// CN=Deleted Objects), shown only with the Show-Deleted control; reanimation by a modify that removes
// isDeleted and replaces distinguishedName; short-name objectCategory filters; simple bind by
// sAMAccountName, DOMAIN\name or userPrincipalName with the entry's userPassword.
package com.calvodex.winhost;

import com.unboundid.asn1.ASN1Element;
import com.unboundid.asn1.ASN1Integer;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.asn1.ASN1Sequence;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedDeleteRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.OperationType;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldif.LDIFReader;
import com.unboundid.util.StaticUtils;
import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DomainController extends InMemoryOperationInterceptor {

    private static final Logger LOGGER = Logger.getLogger(DomainController.class.getName());

    static final String DIRSYNC_OID = "1.2.840.113556.1.4.841";
    static final String SHOW_DELETED_OID = "1.2.840.113556.1.4.417";

    private static DomainController running;

    private final File ldif;
    private final DN base;
    private final String ntdsSettings;
    private InMemoryDirectoryServer server;
    private long usn;

    private DomainController(File ldif, DN base) {
        this.ldif = ldif;
        this.base = base;
        this.ntdsSettings = "CN=NTDS Settings,CN=DC1,CN=Servers,CN=Default-First-Site-Name,CN=Sites,CN=Configuration," + base;
    }

    /** The running domain controller, or null when the settings name no LDIF. */
    public static synchronized DomainController get() {
        return running;
    }

    /**
     * Starts the domain controller of the LDIF file on the address of its DC's name (the hosts file) and the given port; its
     * first entry is the domain's naming context (dc=corp,dc=test).
     */
    public static synchronized DomainController start(File ldif, int port) throws Exception {
        if (running != null) {
            return running;
        }
        List<Entry> entries = new ArrayList<>();
        try (LDIFReader reader = new LDIFReader(ldif)) {
            for (Entry e = reader.readEntry(); e != null; e = reader.readEntry()) {
                entries.add(e);
            }
        }
        DomainController dc = new DomainController(ldif, entries.get(0).getParsedDN());
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(dc.base);
        // AD's attributes are not in a standard schema: the directory takes any attribute
        config.setSchema(null);
        config.setGenerateOperationalAttributes(false);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName(dc.dcName()), port, null));
        config.setAuthenticationRequiredOperationTypes(EnumSet.of(OperationType.ADD, OperationType.COMPARE, OperationType.DELETE,
                OperationType.MODIFY, OperationType.MODIFY_DN, OperationType.SEARCH));
        config.addInMemoryOperationInterceptor(dc);
        dc.server = new InMemoryDirectoryServer(config);
        for (Entry e : entries) {
            Attribute changed = e.getAttribute("uSNChanged");
            if (changed != null && changed.getValueAsLong() != null) {
                dc.usn = Math.max(dc.usn, changed.getValueAsLong());
            }
        }
        for (Entry e : entries) {
            dc.addMissingParents(e.getParsedDN());
            dc.server.add(dc.stamp(e, true));
        }
        dc.addMissingParents(new DN("CN=Deleted Objects," + dc.base));
        // the schema's containers, which AD always has, so that an attributeSchema entry can also be added over LDAP
        dc.addMissingParents(new DN(dc.categoryDN("attributeSchema")));
        if (!dc.server.entryExists("CN=Deleted Objects," + dc.base)) {
            dc.server.add(dc.stamp(new Entry("CN=Deleted Objects," + dc.base, new Attribute("objectClass", "top", "container")), true));
        }
        if (!dc.server.entryExists(dc.ntdsSettings)) {
            dc.addMissingParents(new DN(dc.ntdsSettings));
            byte[] invocationId = guidBytes(UUID.nameUUIDFromBytes(dc.base.toNormalizedString().getBytes("UTF-8")));
            dc.server.add(dc.stamp(new Entry(dc.ntdsSettings, new Attribute("objectClass", "top", "applicationSettings", "nTDSDSA"),
                    new Attribute("invocationId", invocationId)), true));
        }
        dc.save();
        dc.server.startListening();
        LOGGER.log(Level.INFO, "Domain controller of {0} ({1}) listening on LDAP port {2}", new Object[] {dc.base, ldif, port});
        running = dc;
        return dc;
    }

    /** Stops the running domain controller. */
    public static synchronized void stop() {
        if (running != null) {
            running.server.shutDown(true);
            running = null;
        }
    }

    /** The directory itself, for the stand-ins that read or write it without a network call. */
    public InMemoryDirectoryServer directory() {
        return server;
    }

    public DN baseDN() {
        return base;
    }

    private void addMissingParents(DN dn) throws LDAPException {
        DN parent = dn.getParent();
        if (parent == null || !parent.isDescendantOf(base, false) || server.entryExists(parent.toString())) {
            return;
        }
        addMissingParents(parent);
        RDN rdn = parent.getRDN();
        String objectClass = "OU".equalsIgnoreCase(rdn.getAttributeNames()[0]) ? "organizationalUnit" : "container";
        server.add(stamp(new Entry(parent, new Attribute("objectClass", "top", objectClass)), true));
    }

    private static byte[] guidBytes(UUID uuid) {
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }

    private static String now() {
        return StaticUtils.encodeGeneralizedTime(new Date()).replace("Z", "").replaceFirst("\\.\\d+$", "") + ".0Z";
    }

    /** The category CN that AD's schema gives objects of a class (objectCategory=person means CN=Person,...). */
    private static String category(String objectClass) {
        switch (objectClass.toLowerCase()) {
            case "user":
            case "person":
            case "contact":
            case "inetorgperson":
                return "Person";
            case "organizationalunit":
                return "Organizational-Unit";
            case "grouppolicycontainer":
                return "Group-Policy-Container";
            case "domaindns":
                return "Domain-DNS";
            case "ntdsdsa":
                return "NTDS-DSA";
            default:
                return Character.toUpperCase(objectClass.charAt(0)) + objectClass.substring(1);
        }
    }

    private String categoryDN(String shortName) {
        return "CN=" + category(shortName) + ",CN=Schema,CN=Configuration," + base;
    }

    /** Puts in the attributes AD maintains; a new entry keeps those its LDIF gives. */
    private synchronized Entry stamp(Entry e, boolean isNew) throws LDAPException {
        Entry entry = e.duplicate();
        long next = ++usn;
        String time = now();
        if (isNew) {
            if (!entry.hasAttribute("objectGUID")) {
                entry.setAttribute("objectGUID", guidBytes(UUID.randomUUID()));
            }
            if (!entry.hasAttribute("whenCreated")) {
                entry.setAttribute("whenCreated", time);
            }
            if (!entry.hasAttribute("uSNCreated")) {
                entry.setAttribute("uSNCreated", String.valueOf(next));
            }
            if (!entry.hasAttribute("whenChanged")) {
                entry.setAttribute("whenChanged", time);
            }
            if (!entry.hasAttribute("uSNChanged")) {
                entry.setAttribute("uSNChanged", String.valueOf(next));
            } else {
                usn--;
            }
            String[] classes = entry.getObjectClassValues();
            if (!entry.hasAttribute("objectCategory") && classes != null && classes.length > 0) {
                entry.setAttribute("objectCategory", categoryDN(classes[classes.length - 1]));
            }
        }
        entry.setAttribute("distinguishedName", entry.getDN());
        if (!entry.hasAttribute("name")) {
            entry.setAttribute("name", entry.getParsedDN().getRDN().getAttributeValues()[0]);
        }
        return entry;
    }

    private synchronized List<Modification> changeStamp(List<Modification> mods) {
        List<Modification> all = new ArrayList<>(mods);
        all.add(new Modification(ModificationType.REPLACE, "whenChanged", now()));
        all.add(new Modification(ModificationType.REPLACE, "uSNChanged", String.valueOf(++usn)));
        return all;
    }

    private synchronized long highestUSN() {
        return usn;
    }

    /** Writes the directory back to its LDIF file. */
    private void save() {
        try {
            server.exportToLDIF(ldif.getPath(), false, true);
        } catch (LDAPException e) {
            LOGGER.log(Level.WARNING, "Cannot write " + ldif, e);
        }
    }

    @Override
    public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
        SimpleBindRequest bind = request.getRequest();
        String name = bind.getBindDN();
        if (name.isEmpty() || DN.isValidDN(name) && name.contains("=")) {
            return;
        }
        String account = name.contains("\\") ? name.substring(name.indexOf('\\') + 1) : name;
        Filter filter = Filter.createORFilter(Filter.createEqualityFilter("sAMAccountName", account), Filter.createEqualityFilter("userPrincipalName", name));
        List<SearchResultEntry> found = server.search(base.toString(), SearchScope.SUB, filter).getSearchEntries();
        if (found.size() != 1) {
            throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "No account " + name);
        }
        request.setRequest(new SimpleBindRequest(found.get(0).getDN(), bind.getPassword().getValue(), bind.getControls()));
    }

    /** Adds an entry as AD does (the attributes AD maintains put in); also the LDAP add of a client. */
    public void add(Entry entry) throws LDAPException {
        synchronized (this) {
            server.add(stamp(entry, true));
        }
        save();
    }

    /**
     * Modifies an entry as AD does (whenChanged and uSNChanged move on); a modify that removes
     * isDeleted and replaces distinguishedName brings a deleted object back there (reanimation).
     * Also the LDAP modify of a client.
     */
    public void modify(String dn, List<Modification> modifications) throws LDAPException {
        List<Modification> mods = new ArrayList<>();
        String newDN = null;
        boolean reanimate = false;
        for (Modification mod : modifications) {
            if ("distinguishedName".equalsIgnoreCase(mod.getAttributeName()) && mod.getModificationType() == ModificationType.REPLACE) {
                newDN = mod.getValues()[0];
            } else if ("isDeleted".equalsIgnoreCase(mod.getAttributeName()) && mod.getModificationType() == ModificationType.DELETE) {
                reanimate = true;
                mods.add(new Modification(ModificationType.DELETE, "isDeleted"));
            } else {
                mods.add(mod);
            }
        }
        synchronized (this) {
            if (reanimate && newDN != null) {
                mods.add(new Modification(ModificationType.REPLACE, "lastKnownParent"));
                server.modify(dn, changeStamp(mods));
                server.modifyDN(dn, new DN(newDN).getRDNString(), true, new DN(newDN).getParentString());
                server.modify(newDN, new Modification(ModificationType.REPLACE, "distinguishedName", newDN),
                        new Modification(ModificationType.REPLACE, "name", new DN(newDN).getRDN().getAttributeValues()[0]));
            } else {
                if (newDN != null) {
                    mods.add(new Modification(ModificationType.REPLACE, "distinguishedName", newDN));
                }
                server.modify(dn, changeStamp(mods));
            }
        }
        save();
    }

    /**
     * Deletes an entry as AD with the recycle bin does: the object keeps its attributes, gets isDeleted
     * and lastKnownParent and moves under CN=Deleted Objects. Also the LDAP delete of a client.
     */
    public void delete(String dn) throws LDAPException {
        synchronized (this) {
            Entry entry = server.getEntry(dn);
            if (entry == null) {
                throw new LDAPException(ResultCode.NO_SUCH_OBJECT, "No entry " + dn);
            }
            byte[] b = entry.getAttributeValueBytes("objectGUID");
            // the GUID's string form as AD writes it (the first three fields little-endian)
            String guid = b == null || b.length != 16 ? "" : String.format("%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
                    b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]);
            RDN old = entry.getParsedDN().getRDN();
            String rdn = new RDN(old.getAttributeNames()[0], old.getAttributeValues()[0] + "\nDEL:" + guid).toString();
            List<Modification> mods = new ArrayList<>();
            mods.add(new Modification(ModificationType.REPLACE, "isDeleted", "TRUE"));
            mods.add(new Modification(ModificationType.REPLACE, "lastKnownParent", entry.getParsedDN().getParentString()));
            server.modify(dn, changeStamp(mods));
            server.modifyDN(dn, rdn, true, "CN=Deleted Objects," + base);
            String deleted = new DN(new RDN(rdn), new DN("CN=Deleted Objects," + base)).toString();
            // the newline escaped as AD writes it (\0A)
            server.modify(deleted, new Modification(ModificationType.REPLACE, "distinguishedName", deleted.replace("\\0a", "\\0A")),
                    new Modification(ModificationType.REPLACE, "name", new RDN(rdn).getAttributeValues()[0]));
        }
        save();
    }

    // --- what the server does for a client ---

    @Override
    public void processAddRequest(InMemoryInterceptedAddRequest request) throws LDAPException {
        add(request.getRequest().toEntry());
        throw new LDAPException(ResultCode.SUCCESS);
    }

    @Override
    public void processModifyRequest(InMemoryInterceptedModifyRequest request) throws LDAPException {
        modify(request.getRequest().getDN(), request.getRequest().getModifications());
        throw new LDAPException(ResultCode.SUCCESS);
    }

    @Override
    public void processDeleteRequest(InMemoryInterceptedDeleteRequest request) throws LDAPException {
        delete(request.getRequest().getDN());
        throw new LDAPException(ResultCode.SUCCESS);
    }

    /**
     * DirSync (changes since the cookie, deleted objects too) and Show-Deleted are taken here; other
     * searches do not see deleted objects. uSNChanged/uSNCreated ranges and short objectCategory
     * names are turned into filters that the schema-less directory evaluates as AD does.
     */
    @Override
    public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
        com.unboundid.ldap.sdk.ReadOnlySearchRequest search = request.getRequest();
        List<Control> controls = new ArrayList<>();
        boolean showDeleted = false;
        Long dirSyncFrom = null;
        for (Control c : search.getControls()) {
            if (DIRSYNC_OID.equals(c.getOID())) {
                dirSyncFrom = decodeCookie(c);
                showDeleted = true;
            } else if (SHOW_DELETED_OID.equals(c.getOID())) {
                showDeleted = true;
            } else {
                controls.add(c);
            }
        }
        if (search.getBaseDN().isEmpty() && search.getScope() == SearchScope.BASE) {
            return;
        }
        Filter filter = rewrite(search.getFilter());
        if (dirSyncFrom != null) {
            request.setProperty("dirSyncUSN", highestUSN());
            filter = Filter.createANDFilter(filter, usnAtLeast("uSNChanged", dirSyncFrom + 1));
        }
        if (!showDeleted) {
            filter = Filter.createANDFilter(filter, Filter.createNOTFilter(Filter.createEqualityFilter("isDeleted", "TRUE")));
        }
        SearchRequest copy = search.duplicate();
        copy.setFilter(filter);
        copy.setControls(controls);
        if (dirSyncFrom != null && !search.getParsedBaseDN().equals(base)) {
            // DirSync reads the naming context's changes: an object deleted below the base (now under CN=Deleted Objects) too
            request.setProperty("dirSyncBase", search.getParsedBaseDN());
            copy.setBaseDN(base);
        }
        request.setRequest(copy);
    }

    /**
     * The root DSE with what AD's carries; other entries with the constructed parentGUID when it is asked for. A DirSync of a
     * base below the naming context gives the entries below that base and the deleted ones whose lastKnownParent is there.
     */
    @Override
    public void processSearchEntry(InMemoryInterceptedSearchEntry entry) {
        SearchResultEntry e = entry.getSearchEntry();
        if (!e.getDN().isEmpty()) {
            try {
                DN dirSyncBase = (DN) entry.getProperty("dirSyncBase");
                String lastParent = dirSyncBase == null ? null : server.getEntry(e.getDN()).getAttributeValue("lastKnownParent");
                if (dirSyncBase != null && !e.getParsedDN().isDescendantOf(dirSyncBase, true) && (lastParent == null || !new DN(lastParent).isDescendantOf(dirSyncBase, true))) {
                    entry.setSearchEntry(null);
                    return;
                }
                Entry parent = entry.getRequest().getAttributeList().stream().anyMatch("parentGUID"::equalsIgnoreCase) ? server.getEntry(e.getParsedDN().getParentString()) : null;
                if (parent != null && parent.hasAttribute("objectGUID")) {
                    Entry withParent = e.duplicate();
                    withParent.setAttribute("parentGUID", parent.getAttributeValueBytes("objectGUID"));
                    entry.setSearchEntry(withParent);
                }
            } catch (LDAPException ex) {
                LOGGER.fine("parentGUID of " + e.getDN() + ": " + ex.getMessage());
            }
            return;
        }
        Entry root = e.duplicate();
        root.setAttribute("highestCommittedUSN", String.valueOf(highestUSN()));
        root.setAttribute("dsServiceName", ntdsSettings);
        root.setAttribute("defaultNamingContext", base.toString());
        root.setAttribute("configurationNamingContext", "CN=Configuration," + base);
        root.setAttribute("schemaNamingContext", "CN=Schema,CN=Configuration," + base);
        root.setAttribute("rootDomainNamingContext", base.toString());
        entry.setSearchEntry(root);
    }

    @Override
    public void processSearchResult(InMemoryInterceptedSearchResult result) {
        Object cookie = result.getProperty("dirSyncUSN");
        if (cookie == null) {
            return;
        }
        ASN1Sequence value = new ASN1Sequence(new ASN1Integer(0), new ASN1Integer(0),
                new ASN1OctetString(ByteBuffer.allocate(8).putLong((Long) cookie).array()));
        LDAPResult r = result.getResult();
        result.setResult(new LDAPResult(r.getMessageID(), r.getResultCode(), r.getDiagnosticMessage(), r.getMatchedDN(), r.getReferralURLs(),
                new Control[] {new Control(DIRSYNC_OID, false, new ASN1OctetString(value.encode()))}));
    }

    /** The USN of a DirSync cookie (this directory's: the highest USN, 8 bytes); 0 for none or another's. */
    private static long decodeCookie(Control control) throws LDAPException {
        try {
            ASN1Element[] request = ASN1Sequence.decodeAsSequence(control.getValue().getValue()).elements();
            byte[] cookie = ASN1OctetString.decodeAsOctetString(request[2]).getValue();
            return cookie.length == 8 ? ByteBuffer.wrap(cookie).getLong() : 0L;
        } catch (com.unboundid.asn1.ASN1Exception e) {
            throw new LDAPException(ResultCode.PROTOCOL_ERROR, "Bad DirSync control", e);
        }
    }

    /** attr >= from over the integers the entries hold (the directory has no integer ordering without a schema). */
    private Filter usnAtLeast(String attr, long from) throws LDAPException {
        TreeSet<Long> values = new TreeSet<>();
        SearchRequest all = new SearchRequest(base.toString(), SearchScope.SUB, Filter.createPresenceFilter(attr), attr);
        for (SearchResultEntry e : server.search(all).getSearchEntries()) {
            Long v = e.getAttributeValueAsLong(attr);
            if (v != null && v >= from) {
                values.add(v);
            }
        }
        List<Filter> any = new ArrayList<>();
        for (Long v : values) {
            any.add(Filter.createEqualityFilter(attr, String.valueOf(v)));
        }
        return Filter.createORFilter(any);
    }

    private Filter rewrite(Filter f) throws LDAPException {
        switch (f.getFilterType()) {
            case Filter.FILTER_TYPE_AND:
            case Filter.FILTER_TYPE_OR: {
                List<Filter> parts = new ArrayList<>();
                for (Filter c : f.getComponents()) {
                    parts.add(rewrite(c));
                }
                return f.getFilterType() == Filter.FILTER_TYPE_AND ? Filter.createANDFilter(parts) : Filter.createORFilter(parts);
            }
            case Filter.FILTER_TYPE_NOT:
                return Filter.createNOTFilter(rewrite(f.getNOTComponent()));
            case Filter.FILTER_TYPE_EQUALITY:
                if ("objectGUID".equalsIgnoreCase(f.getAttributeName()) && f.getAssertionValue().matches("\\{?[0-9a-fA-F-]{36}\\}?")) {
                    return Filter.createEqualityFilter("objectGUID", guidBytes(f.getAssertionValue()));
                }
                if ("objectCategory".equalsIgnoreCase(f.getAttributeName()) && !f.getAssertionValue().contains("=")) {
                    return Filter.createORFilter(f, Filter.createEqualityFilter("objectCategory", categoryDN(f.getAssertionValue())));
                }
                return f;
            case Filter.FILTER_TYPE_GREATER_OR_EQUAL:
                if (f.getAttributeName().toLowerCase().startsWith("usn")) {
                    return usnAtLeast(f.getAttributeName(), Long.parseLong(f.getAssertionValue()));
                }
                return f;
            default:
                return f;
        }
    }

    // --- the same directory as the AD native stand-ins see it (Directory) ---

    /** The running domain controller of this DNS name, NetBIOS name or DC name; null when none serves it. */
    public static synchronized DomainController serving(String name) {
        DomainController dc = running;
        if (dc == null || name == null) {
            return null;
        }
        return name.equalsIgnoreCase(dc.dnsName()) || name.equalsIgnoreCase(dc.netbiosName()) || name.equalsIgnoreCase(dc.dcName())
                || name.equalsIgnoreCase(dc.base.toString()) ? dc : null;
    }

    /** corp.test of DC=corp,DC=test. */
    public String dnsName() {
        List<String> labels = new ArrayList<>();
        for (RDN rdn : base.getRDNs()) {
            labels.add(rdn.getAttributeValues()[0]);
        }
        return String.join(".", labels).toLowerCase();
    }

    /** The domain entry's nETBIOSName, else the first label of the DNS name in capitals. */
    public String netbiosName() {
        try {
            Entry domain = server.getEntry(base.toString());
            if (domain != null && domain.hasAttribute("nETBIOSName")) {
                return domain.getAttributeValue("nETBIOSName");
            }
        } catch (LDAPException e) {
            LOGGER.log(Level.FINE, "No domain entry", e);
        }
        return dnsName().split("\\.")[0].toUpperCase();
    }

    /** The DC's name (dc1.&lt;domain&gt;, as the hosts file lists it). */
    public String dcName() {
        return "dc1." + dnsName();
    }

    private SearchResultEntry account(String user) throws LDAPException {
        String name = user.contains("\\") ? user.substring(user.indexOf('\\') + 1) : user;
        Filter filter = Filter.createORFilter(Filter.createEqualityFilter("sAMAccountName", name), Filter.createEqualityFilter("userPrincipalName", user),
                Filter.createEqualityFilter("sAMAccountName", name.contains("@") ? name.substring(0, name.indexOf('@')) : name));
        List<SearchResultEntry> found = server.search(base.toString(), SearchScope.SUB, filter).getSearchEntries();
        return found.size() == 1 ? found.get(0) : null;
    }

    /** True when the account (sAMAccountName, DOMAIN\\name or userPrincipalName) has this userPassword. */
    public boolean authenticate(String user, String password) {
        try {
            SearchResultEntry account = user == null || password == null ? null : account(user);
            return account != null && password.equals(account.getAttributeValue("userPassword"));
        } catch (LDAPException e) {
            return false;
        }
    }

    /**
     * The entries below baseDN (the whole domain when null or empty) that match the filter, deleted
     * ones only when asked; each as attribute -> ArrayList of string values (objectGUID in its AD
     * string form), only the attributes asked (all when null).
     */
    public ArrayList<java.util.Properties> search(String baseDN, String filter, java.util.Collection<String> attributes, boolean deleted) {
        ArrayList<java.util.Properties> found = new ArrayList<>();
        try {
            Filter f = rewrite(Filter.create(filter == null || filter.isBlank() ? "(objectClass=*)" : filter.trim()));
            Filter isDeleted = Filter.createEqualityFilter("isDeleted", "TRUE");
            f = Filter.createANDFilter(f, deleted ? isDeleted : Filter.createNOTFilter(isDeleted));
            String from = baseDN == null || baseDN.isEmpty() ? base.toString() : baseDN;
            for (SearchResultEntry e : server.search(from, SearchScope.SUB, f).getSearchEntries()) {
                java.util.Properties p = new java.util.Properties();
                for (Attribute a : e.getAttributes()) {
                    if (attributes != null && attributes.stream().noneMatch(n -> n.equalsIgnoreCase(a.getName()))) {
                        continue;
                    }
                    ArrayList<String> values = new ArrayList<>();
                    if ("objectGUID".equalsIgnoreCase(a.getName())) {
                        values.add(guidString(a.getValueByteArray()));
                    } else {
                        values.addAll(java.util.Arrays.asList(a.getValues()));
                    }
                    p.put(a.getName(), values);
                }
                found.add(p);
            }
        } catch (LDAPException e) {
            LOGGER.log(Level.INFO, "Search of " + filter + " failed", e);
        }
        return found;
    }

    private static String guidString(byte[] b) {
        return b == null || b.length != 16 ? "" : String.format("%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
                b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]);
    }

    private static byte[] guidBytes(String text) {
        UUID u = UUID.fromString(text.replace("{", "").replace("}", "").trim());
        byte[] o = guidBytes(u);
        return new byte[] {o[3], o[2], o[1], o[0], o[5], o[4], o[7], o[6], o[8], o[9], o[10], o[11], o[12], o[13], o[14], o[15]};
    }

    private String dnOf(String dnOrGuid, boolean deleted) throws LDAPException {
        Filter f = dnOrGuid.matches("\\{?[0-9a-fA-F-]{36}\\}?") ? Filter.createEqualityFilter("objectGUID", guidBytes(dnOrGuid))
                : Filter.createEqualityFilter("distinguishedName", dnOrGuid);
        Filter isDeleted = Filter.createEqualityFilter("isDeleted", "TRUE");
        List<SearchResultEntry> found = server.search(base.toString(), SearchScope.SUB,
                Filter.createANDFilter(f, deleted ? isDeleted : Filter.createNOTFilter(isDeleted))).getSearchEntries();
        return found.isEmpty() ? null : found.get(0).getDN();
    }

    /** Adds an entry under parentDN; false when that DN is already there. */
    public boolean add(String rdn, String parentDN, String objectClass, java.util.Properties attributes) {
        try {
            Entry entry = new Entry(rdn + "," + parentDN, new Attribute("objectClass", "top", objectClass));
            for (String name : attributes.stringPropertyNames()) {
                entry.setAttribute(name, attributes.getProperty(name));
            }
            add(entry);
            return true;
        } catch (LDAPException e) {
            LOGGER.log(Level.INFO, "Cannot add " + rdn + "," + parentDN, e);
            return false;
        }
    }

    /**
     * Changes one entry (by DN or objectGUID): each attribute of the map is replaced (a null or empty
     * value clears it), newDN moves or renames it, and deleted true/false deletes or reanimates it
     * (to newDN, else to its last known parent). False when the entry is not there.
     */
    public boolean modify(String dnOrGuid, boolean wasDeleted, Map<String, Object> attributes, String newDN, Boolean deleted) {
        try {
            String dn = dnOf(dnOrGuid, wasDeleted);
            if (dn == null) {
                return false;
            }
            List<Modification> mods = new ArrayList<>();
            for (Map.Entry<String, Object> a : attributes.entrySet()) {
                Object v = a.getValue();
                if (v == null || "".equals(v) || v instanceof java.util.Collection && ((java.util.Collection<?>) v).isEmpty()) {
                    mods.add(new Modification(ModificationType.REPLACE, a.getKey()));
                } else if (v instanceof java.util.Collection) {
                    mods.add(new Modification(ModificationType.REPLACE, a.getKey(), ((java.util.Collection<?>) v).stream().map(String::valueOf).toArray(String[]::new)));
                } else {
                    mods.add(new Modification(ModificationType.REPLACE, a.getKey(), v.toString()));
                }
            }
            if (Boolean.TRUE.equals(deleted)) {
                if (!mods.isEmpty()) {
                    modify(dn, mods);
                }
                delete(dn);
                return true;
            }
            if (Boolean.FALSE.equals(deleted) && wasDeleted) {
                Entry entry = server.getEntry(dn);
                String target = newDN != null ? newDN : new RDN(entry.getParsedDN().getRDN().getAttributeNames()[0],
                        entry.getParsedDN().getRDN().getAttributeValues()[0].replaceFirst("\nDEL:.*$", "")) + "," + entry.getAttributeValue("lastKnownParent");
                mods.add(new Modification(ModificationType.DELETE, "isDeleted"));
                mods.add(new Modification(ModificationType.REPLACE, "distinguishedName", target));
                modify(dn, mods);
                return true;
            }
            if (!mods.isEmpty()) {
                modify(dn, mods);
            }
            if (newDN != null && !new DN(newDN).equals(new DN(dn))) {
                synchronized (this) {
                    server.modifyDN(dn, new DN(newDN).getRDNString(), true, new DN(newDN).getParentString());
                    server.modify(newDN, changeStamp(List.of(new Modification(ModificationType.REPLACE, "distinguishedName", newDN),
                            new Modification(ModificationType.REPLACE, "name", new DN(newDN).getRDN().getAttributeValues()[0]))));
                }
                save();
            }
            return true;
        } catch (LDAPException e) {
            LOGGER.log(Level.INFO, "Cannot modify " + dnOrGuid, e);
            return false;
        }
    }

    /** Starts the domain controller when the setting ad.ldif names an LDIF (under the home folder when relative) on port ad.ldap.port, else 389. */
    public static void startFromSettings(File home, String ldifSetting, String portSetting) {
        if (ldifSetting == null || ldifSetting.isBlank()) {
            return;
        }
        File file = new File(ldifSetting.trim()).isAbsolute() ? new File(ldifSetting.trim()) : new File(home, ldifSetting.trim());
        try {
            start(file, portSetting == null || portSetting.isBlank() ? 389 : Integer.parseInt(portSetting.trim()));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot start the domain controller of " + file, e);
        }
    }
}
