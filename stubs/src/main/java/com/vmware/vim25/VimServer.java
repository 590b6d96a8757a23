// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): the in-memory vSphere
// server behind VimService. There is one per endpoint host name; it holds an inventory of datacenters, hosts,
// datastores and virtual machines (given through VimService's add methods or an inventory file), the log-in
// accounts, the sessions, and the snapshots and tasks the calls make. The changed areas of a disk are the writes
// recorded on it and the blocks of its datastore file (VMNativeHandler.disk) that differ from when the change id was
// issued. It never reaches the network.
package com.vmware.vim25;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.winhost.VMNativeHandler;

final class VimServer {

    private static final Logger LOGGER = Logger.getLogger(VimServer.class.getName());

    /** Finished tasks kept for their info; older ones are dropped beyond this. */
    private static final int MAX_TASKS = 500;

    private static final Map<String, VimServer> SERVERS = new HashMap<String, VimServer>();

    /** The size of the blocks whose checksums show which areas of a disk file have changed since a change id. */
    private static final int BLOCK = 65536;

    /** The hardware version of a host whose inventory names none. */
    private static final String DEFAULT_HARDWARE_VERSION = "vmx-13";

    /** One object of the inventory with its properties, by property path ("name", "runtime.powerState", ...). */
    private static final class Entity {
        final ManagedObjectReference ref;
        final ManagedObjectReference parent;
        final Map<String, Object> props = new LinkedHashMap<String, Object>();
        /** Virtual machines: the change ids issued per disk key. */
        final Map<Integer, Set<String>> changeIds = new HashMap<Integer, Set<String>>();
        /** Virtual machines: the path of the .vmx file. */
        String vmPathName;
        /** Virtual machines: the areas written to the disks, each {disk key, sequence number, start, length}. */
        final List<long[]> writes = new ArrayList<long[]>();
        /** Hosts: the hardware version of the virtual machines made on them; snapshots: the sequence number when taken. */
        String hardwareVersion;
        long seq;

        Entity(ManagedObjectReference ref, ManagedObjectReference parent) {
            this.ref = ref;
            this.parent = parent;
        }
    }

    /** A failure of a task's work; it ends the task in the error state. */
    private static final class TaskError extends Exception {
        private static final long serialVersionUID = 1L;

        TaskError(String message) {
            super(message);
        }
    }

    private interface TaskWork {
        Object run() throws TaskError;
    }

    private final String endpoint;
    private final Map<String, String> accounts = new HashMap<String, String>();
    private final Map<ManagedObjectReference, Entity> entities = new LinkedHashMap<ManagedObjectReference, Entity>();
    /** Session cookie to its log-in; the value is null until the session logs in. */
    private final Map<String, UserSession> sessions = new HashMap<String, UserSession>();
    /** The .vmx files known on the datastores: path to the configuration written there. */
    private final Map<String, VirtualMachineConfigInfo> vmxFiles = new HashMap<String, VirtualMachineConfigInfo>();
    private int nextId = 1;
    private long changeSeq = 1;
    /** The sequence number of each change id issued. */
    private final Map<String, Long> changeIdSeqs = new HashMap<String, Long>();
    /** The checksums of the disk file's blocks when each change id was issued (its datastore file, VMNativeHandler.disk). */
    private final Map<String, long[]> changeIdBlocks = new HashMap<String, long[]>();

    final ManagedObjectReference serviceInstance = ref("ServiceInstance", "ServiceInstance");
    final ManagedObjectReference propertyCollector = ref("PropertyCollector", "propertyCollector");
    final ManagedObjectReference sessionManager = ref("SessionManager", "SessionManager");
    final ManagedObjectReference searchIndex = ref("SearchIndex", "SearchIndex");
    final ManagedObjectReference rootFolder;

    private VimServer(String endpoint) {
        this.endpoint = endpoint;
        Entity root = new Entity(ref("Folder", "group-d1"), null);
        root.props.put("name", "Datacenters");
        entities.put(root.ref, root);
        rootFolder = root.ref;
    }

    // ---- servers by endpoint ----

    /** The host name of an endpoint given as a URL ("https://vc.example/sdk"), "host:port" or a plain host name. */
    static String endpointKey(String endpoint) {
        if (endpoint == null) {
            return "";
        }
        String e = endpoint.trim();
        if (e.contains("://")) {
            try {
                String host = new URI(e).getHost();
                if (host != null) {
                    e = host;
                }
            } catch (URISyntaxException ex) {
                e = e.substring(e.indexOf("://") + 3);
            }
        }
        int slash = e.indexOf('/');
        if (slash >= 0) {
            e = e.substring(0, slash);
        }
        if (e.indexOf(':') == e.lastIndexOf(':') && e.indexOf(':') >= 0) {
            e = e.substring(0, e.indexOf(':'));
        }
        return e.toLowerCase(Locale.ROOT);
    }

    /**
     * The server at that endpoint. A server not known yet is loaded from the inventory file
     * "&lt;vim.inventory.dir&gt;/&lt;host&gt;.json" when there is one, else made empty when create is set, else null.
     */
    static VimServer get(String endpoint, boolean create) throws IOException {
        String key = endpointKey(endpoint);
        synchronized (SERVERS) {
            VimServer server = SERVERS.get(key);
            if (server == null) {
                String dir = System.getProperty("vim.inventory.dir");
                File file = dir == null ? null : new File(dir, key + ".json");
                if (file != null && file.isFile()) {
                    server = new VimServer(key);
                    server.load(file);
                    SERVERS.put(key, server);
                } else if (create) {
                    server = new VimServer(key);
                    SERVERS.put(key, server);
                }
            }
            return server;
        }
    }

    // ---- inventory ----

    synchronized void addAccount(String userName, String password) {
        accounts.put(userName, password);
    }

    synchronized ManagedObjectReference addHost(String datacenterName, String hostName, String uuid) {
        Entity existing = findByName("HostSystem", hostName);
        if (existing != null) {
            return existing.ref;
        }
        Entity dc = datacenter(datacenterName);
        Entity host = newEntity("HostSystem", "host", dc.ref);
        host.props.put("name", hostName);
        host.props.put("hardware.systemInfo.uuid", uuid != null ? uuid
                : UUID.nameUUIDFromBytes((endpoint + "/" + hostName).getBytes(StandardCharsets.UTF_8)).toString());
        host.props.put("datastore", new ArrayList<ManagedObjectReference>());
        host.props.put("vm", new ArrayList<ManagedObjectReference>());
        host.hardwareVersion = DEFAULT_HARDWARE_VERSION;
        return host.ref;
    }

    synchronized ManagedObjectReference addDatastore(String hostName, String name, String url, long capacity, long freeSpace) {
        Entity host = requireHost(hostName);
        Entity ds = findByName("Datastore", name);
        if (ds == null) {
            ds = newEntity("Datastore", "datastore", host.parent);
            ds.props.put("name", name);
            ds.props.put("summary.name", name);
            ds.props.put("host", new ArrayList<ManagedObjectReference>());
        }
        ds.props.put("summary.url", url);
        ds.props.put("summary.capacity", capacity);
        ds.props.put("summary.freeSpace", freeSpace);
        addRef(ds, "host", host.ref);
        addRef(host, "datastore", ds.ref);
        return ds.ref;
    }

    synchronized ManagedObjectReference addVirtualMachine(String hostName, VirtualMachineConfigInfo config) {
        Entity host = requireHost(hostName);
        if (config == null || config.getName() == null || config.getName().isEmpty()) {
            throw new IllegalArgumentException("A virtual machine needs a configuration with a name");
        }
        String ds = datastoreOf(config);
        if (ds == null) {
            ds = firstDatastoreName(host);
        }
        String path = ds == null ? null : "[" + ds + "] " + config.getName() + "/" + config.getName() + ".vmx";
        return addVmEntity(host, config, path).ref;
    }

    /** Loads an inventory file (JSON; see VimService.loadInventory for its form). */
    synchronized void load(File file) throws IOException {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JSONObject accountsJson = json.optJSONObject("accounts");
        if (accountsJson != null) {
            for (String user : accountsJson.keySet()) {
                addAccount(user, accountsJson.getString(user));
            }
        }
        JSONArray dcs = json.optJSONArray("datacenters");
        for (int d = 0; dcs != null && d < dcs.length(); d++) {
            JSONObject dc = dcs.getJSONObject(d);
            JSONArray hosts = dc.optJSONArray("hosts");
            for (int h = 0; hosts != null && h < hosts.length(); h++) {
                JSONObject host = hosts.getJSONObject(h);
                String hostName = host.getString("name");
                entities.get(addHost(dc.getString("name"), hostName, host.optString("uuid", null))).hardwareVersion =
                        host.optString("hardwareVersion", DEFAULT_HARDWARE_VERSION);
                JSONArray stores = host.optJSONArray("datastores");
                for (int s = 0; stores != null && s < stores.length(); s++) {
                    JSONObject ds = stores.getJSONObject(s);
                    addDatastore(hostName, ds.getString("name"), ds.optString("url", null), ds.optLong("capacity"), ds.optLong("freeSpace"));
                }
                JSONArray vms = host.optJSONArray("vms");
                for (int v = 0; vms != null && v < vms.length(); v++) {
                    JSONObject vm = vms.getJSONObject(v);
                    ManagedObjectReference ref = addVirtualMachine(hostName, configFromJson(vm));
                    JSONArray disks = vm.optJSONArray("disks");
                    for (int i = 0; disks != null && i < disks.length(); i++) {
                        JSONArray written = disks.getJSONObject(i).optJSONArray("written");
                        for (int w = 0; written != null && w < written.length(); w++) {
                            recordWrite(entities.get(ref), disks.getJSONObject(i).optInt("key", 2000 + i),
                                    written.getJSONArray(w).getLong(0), written.getJSONArray(w).getLong(1));
                        }
                    }
                    String power = vm.optString("powerState", null);
                    if (power != null) {
                        entities.get(ref).props.put("runtime.powerState", VirtualMachinePowerState.fromValue(power));
                    }
                }
            }
        }
        LOGGER.info("vSphere stand-in " + endpoint + ": inventory loaded from " + file + " (" + entities.size() + " objects)");
    }

    private static VirtualMachineConfigInfo configFromJson(JSONObject vm) {
        VirtualMachineConfigInfo config = new VirtualMachineConfigInfo();
        config.setName(vm.getString("name"));
        config.setGuestId(vm.optString("guestId", null));
        config.setUuid(vm.optString("uuid", null));
        config.setInstanceUuid(vm.optString("instanceUuid", null));
        config.setAnnotation(vm.optString("annotation", null));
        config.setVersion(vm.optString("version", null));
        config.setChangeTrackingEnabled(vm.optBoolean("changeTrackingEnabled", false));
        VirtualHardware hw = new VirtualHardware();
        hw.setMemoryMB(vm.optInt("memoryMB", 1024));
        hw.setNumCPU(vm.optInt("numCPU", 1));
        hw.setNumCoresPerSocket(vm.optInt("numCoresPerSocket", 1));
        JSONArray disks = vm.optJSONArray("disks");
        for (int i = 0; disks != null && i < disks.length(); i++) {
            JSONObject d = disks.getJSONObject(i);
            VirtualDisk disk = new VirtualDisk();
            disk.setKey(d.optInt("key", 2000 + i));
            disk.setCapacityInBytes(d.getLong("capacityInBytes"));
            disk.setFileName(d.optString("fileName", null));
            hw.getDevice().add(disk);
        }
        config.setHardware(hw);
        return config;
    }

    // ---- sessions ----

    synchronized void openSession(String cookie) {
        sessions.put(cookie, null);
    }

    synchronized UserSession login(String cookie, String userName, String password, String locale)
            throws InvalidLocaleFaultMsg, InvalidLoginFaultMsg, RuntimeFaultFaultMsg {
        if (cookie == null || !sessions.containsKey(cookie)) {
            throw new RuntimeFaultFaultMsg("NotAuthenticated: no session with " + endpoint + "; retrieve the service content first");
        }
        if (locale != null && Locale.forLanguageTag(locale.replace('_', '-')).getLanguage().isEmpty()) {
            throw new InvalidLocaleFaultMsg("A specified parameter was not correct: locale " + locale);
        }
        boolean known = userName != null && !userName.isEmpty()
                && (accounts.isEmpty() || (accounts.containsKey(userName) && accounts.get(userName).equals(password)));
        if (!known) {
            throw new InvalidLoginFaultMsg("Cannot complete login due to an incorrect user name or password.");
        }
        UserSession session = new UserSession();
        session.setKey(UUID.randomUUID().toString());
        session.setUserName(userName);
        session.setLocale(locale != null ? locale : "en");
        session.setLoginTime(now());
        sessions.put(cookie, session);
        return session;
    }

    synchronized void logout(String cookie) throws RuntimeFaultFaultMsg {
        requireSession(cookie);
        sessions.remove(cookie);
    }

    synchronized void requireSession(String cookie) throws RuntimeFaultFaultMsg {
        if (cookie == null || sessions.get(cookie) == null) {
            throw new RuntimeFaultFaultMsg("NotAuthenticated: the session with " + endpoint + " is not logged in");
        }
    }

    // ---- property retrieval ----

    synchronized List<ObjectContent> retrieveProperties(List<PropertyFilterSpec> specSet) throws RuntimeFaultFaultMsg {
        Map<ManagedObjectReference, ObjectContent> out = new LinkedHashMap<ManagedObjectReference, ObjectContent>();
        if (specSet == null) {
            return new ArrayList<ObjectContent>();
        }
        for (PropertyFilterSpec spec : specSet) {
            for (ObjectSpec objectSpec : spec.getObjectSet()) {
                Entity start = entity(objectSpec.getObj());
                List<Entity> reached = new ArrayList<Entity>();
                if (!Boolean.TRUE.equals(objectSpec.isSkip())) {
                    reached.add(start);
                }
                reached.addAll(descendants(start));
                for (PropertySpec propertySpec : spec.getPropSet()) {
                    for (Entity e : reached) {
                        if (!e.ref.getType().equals(propertySpec.getType())) {
                            continue;
                        }
                        ObjectContent content = out.get(e.ref);
                        if (content == null) {
                            content = new ObjectContent();
                            content.setObj(e.ref);
                            out.put(e.ref, content);
                        }
                        List<String> paths = Boolean.TRUE.equals(propertySpec.isAll()) ? allPaths(e) : propertySpec.getPathSet();
                        for (String path : paths) {
                            if (hasProperty(content, path)) {
                                continue;
                            }
                            Object value = valueOf(e, path);
                            if (value != null) {
                                DynamicProperty property = new DynamicProperty();
                                property.setName(path);
                                property.setVal(value instanceof List ? new ArrayList<Object>((List<?>) value) : value);
                                content.getPropSet().add(property);
                            }
                        }
                    }
                }
            }
        }
        return new ArrayList<ObjectContent>(out.values());
    }

    private static boolean hasProperty(ObjectContent content, String path) {
        for (DynamicProperty p : content.getPropSet()) {
            if (p.getName().equals(path)) {
                return true;
            }
        }
        return false;
    }

    private List<String> allPaths(Entity e) {
        List<String> paths = new ArrayList<String>(e.props.keySet());
        if ("VirtualMachine".equals(e.ref.getType())) {
            paths.add("summary");
        }
        return paths;
    }

    /** The value at a property path: a stored property, or a bean property below the longest stored prefix. */
    private Object valueOf(Entity e, String path) {
        if ("VirtualMachine".equals(e.ref.getType()) && (path.equals("summary") || path.startsWith("summary."))) {
            return navigate(summaryOf(e), path.substring("summary".length()));
        }
        if (e.props.containsKey(path)) {
            return e.props.get(path);
        }
        String best = null;
        for (String key : e.props.keySet()) {
            if (path.startsWith(key + ".") && (best == null || key.length() > best.length())) {
                best = key;
            }
        }
        return best == null ? null : navigate(e.props.get(best), path.substring(best.length()));
    }

    private static Object navigate(Object value, String rest) {
        for (String segment : rest.split("\\.")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (value == null) {
                return null;
            }
            String cap = Character.toUpperCase(segment.charAt(0)) + segment.substring(1);
            Object next = null;
            for (String prefix : new String[] { "get", "is" }) {
                try {
                    next = value.getClass().getMethod(prefix + cap).invoke(value);
                    break;
                } catch (ReflectiveOperationException ex) {
                    next = null;
                }
            }
            value = next;
        }
        return value;
    }

    private VirtualMachineSummary summaryOf(Entity vm) {
        VirtualMachineConfigInfo config = config(vm);
        VirtualMachineConfigSummary cs = new VirtualMachineConfigSummary();
        cs.setName(config.getName());
        cs.setVmPathName(vm.vmPathName);
        cs.setUuid(config.getUuid());
        cs.setInstanceUuid(config.getInstanceUuid());
        cs.setGuestId(config.getGuestId());
        cs.setTemplate(config.isTemplate());
        if (config.getHardware() != null) {
            cs.setMemorySizeMB(config.getHardware().getMemoryMB());
            cs.setNumCpu(config.getHardware().getNumCPU());
        }
        VirtualMachineSummary summary = new VirtualMachineSummary();
        summary.setVm(vm.ref);
        summary.setConfig(cs);
        summary.setPowerState((VirtualMachinePowerState) vm.props.get("runtime.powerState"));
        return summary;
    }

    synchronized ManagedObjectReference findByUuid(ManagedObjectReference datacenter, String uuid, boolean vmSearch, Boolean instanceUuid)
            throws RuntimeFaultFaultMsg {
        Entity scope = datacenter == null ? entities.get(rootFolder) : entity(datacenter);
        for (Entity e : descendants(scope)) {
            if (vmSearch && "VirtualMachine".equals(e.ref.getType())) {
                VirtualMachineConfigInfo config = config(e);
                String id = Boolean.TRUE.equals(instanceUuid) ? config.getInstanceUuid() : config.getUuid();
                if (uuid != null && uuid.equalsIgnoreCase(id)) {
                    return e.ref;
                }
            } else if (!vmSearch && "HostSystem".equals(e.ref.getType())) {
                if (uuid != null && uuid.equalsIgnoreCase((String) e.props.get("hardware.systemInfo.uuid"))) {
                    return e.ref;
                }
            }
        }
        return null;
    }

    // ---- changed block tracking ----

    synchronized DiskChangeInfo queryChangedDiskAreas(ManagedObjectReference vmRef, ManagedObjectReference snapshotRef, int deviceKey,
            long startOffset, String changeId) throws RuntimeFaultFaultMsg {
        Entity vm = entity(vmRef, "VirtualMachine");
        VirtualMachineConfigInfo config = config(vm);
        if (!Boolean.TRUE.equals(config.isChangeTrackingEnabled())) {
            throw new RuntimeFaultFaultMsg("FileFault: change tracking is not enabled on " + config.getName());
        }
        if (snapshotRef != null) {
            Entity snapshot = entity(snapshotRef, "VirtualMachineSnapshot");
            if (!vmRef.equals(snapshot.props.get("vm"))) {
                throw new RuntimeFaultFaultMsg("InvalidArgument: snapshot " + snapshotRef.getValue() + " is not of " + config.getName());
            }
            config = (VirtualMachineConfigInfo) snapshot.props.get("config");
        }
        VirtualDisk disk = disk(config, deviceKey);
        if (disk == null) {
            throw new RuntimeFaultFaultMsg("NotFound: no disk with key " + deviceKey + " on " + config.getName());
        }
        long capacity = disk.getCapacityInBytes() == null ? 0 : disk.getCapacityInBytes();
        if (startOffset < 0 || startOffset >= capacity) {
            throw new RuntimeFaultFaultMsg("InvalidArgument: startOffset " + startOffset + " outside the disk (" + capacity + " bytes)");
        }
        DiskChangeInfo info = new DiskChangeInfo();
        info.setStartOffset(startOffset);
        info.setLength(capacity - startOffset);
        if ("*".equals(changeId)) {
            DiskChangeExtent all = new DiskChangeExtent();
            all.setStart(startOffset);
            all.setLength(capacity - startOffset);
            info.getChangedArea().add(all);
        } else {
            Set<String> issued = vm.changeIds.get(deviceKey);
            if (changeId == null || issued == null || !issued.contains(changeId)) {
                throw new RuntimeFaultFaultMsg("FileFault: unknown change id " + changeId + " for disk " + deviceKey);
            }
            // The areas written after the change id was issued (and before the snapshot was taken), and the blocks of the
            // disk file that differ from when it was issued, merged and in order.
            long since = changeIdSeqs.get(changeId);
            long until = snapshotRef == null ? Long.MAX_VALUE : entity(snapshotRef).seq;
            List<long[]> areas = new ArrayList<long[]>();
            long[] then = changeIdBlocks.get(changeId);
            long[] now = then == null ? null : blocks(disk.getFileName());
            for (int b = 0; now != null && b < Math.max(then.length, now.length); b++) {
                long start = Math.max((long) b * BLOCK, startOffset);
                long end = Math.min((long) (b + 1) * BLOCK, capacity);
                if ((b >= then.length || b >= now.length || then[b] != now[b]) && start < end) {
                    areas.add(new long[] { start, end });
                }
            }
            for (long[] w : vm.writes) {
                long start = Math.max(w[2], startOffset);
                long end = Math.min(w[2] + w[3], capacity);
                if (w[0] == deviceKey && w[1] > since && w[1] < until && start < end) {
                    areas.add(new long[] { start, end });
                }
            }
            areas.sort((a, b) -> Long.compare(a[0], b[0]));
            DiskChangeExtent last = null;
            for (long[] a : areas) {
                if (last != null && a[0] <= last.getStart() + last.getLength()) {
                    last.setLength(Math.max(last.getLength(), a[1] - last.getStart()));
                } else {
                    last = new DiskChangeExtent();
                    last.setStart(a[0]);
                    last.setLength(a[1] - a[0]);
                    info.getChangedArea().add(last);
                }
            }
        }
        return info;
    }

    // ---- tasks ----

    synchronized ManagedObjectReference createSnapshot(ManagedObjectReference vmRef, final String name, final String description)
            throws RuntimeFaultFaultMsg {
        final Entity vm = entity(vmRef, "VirtualMachine");
        return task("VirtualMachine.createSnapshot", vm, new TaskWork() {
            @Override
            public Object run() {
                Entity snapshot = newEntity("VirtualMachineSnapshot", "snapshot", vm.ref);
                snapshot.props.put("name", name);
                if (description != null) {
                    snapshot.props.put("description", description);
                }
                snapshot.props.put("vm", vm.ref);
                // The disks take a change id of this point in time, which the snapshot's copy keeps.
                for (VirtualDisk disk : disks(config(vm))) {
                    disk.setChangeId(issueChangeId(vm, disk.getKey()));
                }
                snapshot.seq = changeSeq++;
                snapshot.props.put("config", copyOf(config(vm)));
                Object current = vm.props.get("snapshot.currentSnapshot");
                if (current != null) {
                    snapshot.props.put("parentSnapshot", current);
                }
                vm.props.put("snapshot.currentSnapshot", snapshot.ref);
                return snapshot.ref;
            }
        });
    }

    synchronized ManagedObjectReference removeSnapshot(ManagedObjectReference snapshotRef, final boolean removeChildren)
            throws RuntimeFaultFaultMsg {
        final Entity snapshot = entity(snapshotRef, "VirtualMachineSnapshot");
        final Entity vm = entity((ManagedObjectReference) snapshot.props.get("vm"), "VirtualMachine");
        return task("VirtualMachineSnapshot.remove", vm, new TaskWork() {
            @Override
            public Object run() {
                Object parentSnapshot = snapshot.props.get("parentSnapshot");
                Set<ManagedObjectReference> removed = new LinkedHashSet<ManagedObjectReference>();
                removed.add(snapshot.ref);
                boolean grew = removeChildren;
                while (grew) {
                    grew = false;
                    for (Entity e : descendants(vm)) {
                        if (!removed.contains(e.ref) && removed.contains(e.props.get("parentSnapshot"))) {
                            removed.add(e.ref);
                            grew = true;
                        }
                    }
                }
                for (Entity e : descendants(vm)) {
                    if (!removed.contains(e.ref) && snapshot.ref.equals(e.props.get("parentSnapshot"))) {
                        putOrRemove(e, "parentSnapshot", parentSnapshot);
                    }
                }
                if (removed.contains(vm.props.get("snapshot.currentSnapshot"))) {
                    putOrRemove(vm, "snapshot.currentSnapshot", parentSnapshot);
                }
                for (ManagedObjectReference ref : removed) {
                    entities.remove(ref);
                }
                return null;
            }
        });
    }

    synchronized ManagedObjectReference powerOn(ManagedObjectReference vmRef, ManagedObjectReference hostRef) throws RuntimeFaultFaultMsg {
        final Entity vm = entity(vmRef, "VirtualMachine");
        final Entity host = hostRef == null ? null : entity(hostRef, "HostSystem");
        return task("VirtualMachine.powerOn", vm, new TaskWork() {
            @Override
            public Object run() throws TaskError {
                if (vm.props.get("runtime.powerState") == VirtualMachinePowerState.POWERED_ON) {
                    throw new TaskError("The attempted operation cannot be performed in the current state (Powered on).");
                }
                if (host != null) {
                    moveToHost(vm, host);
                }
                vm.props.put("runtime.powerState", VirtualMachinePowerState.POWERED_ON);
                return null;
            }
        });
    }

    synchronized ManagedObjectReference powerOff(ManagedObjectReference vmRef) throws RuntimeFaultFaultMsg {
        final Entity vm = entity(vmRef, "VirtualMachine");
        return task("VirtualMachine.powerOff", vm, new TaskWork() {
            @Override
            public Object run() throws TaskError {
                if (vm.props.get("runtime.powerState") == VirtualMachinePowerState.POWERED_OFF) {
                    throw new TaskError("The attempted operation cannot be performed in the current state (Powered off).");
                }
                vm.props.put("runtime.powerState", VirtualMachinePowerState.POWERED_OFF);
                return null;
            }
        });
    }

    synchronized ManagedObjectReference reconfigure(ManagedObjectReference vmRef, final VirtualMachineConfigSpec spec)
            throws RuntimeFaultFaultMsg {
        final Entity vm = entity(vmRef, "VirtualMachine");
        return task("VirtualMachine.reconfigure", vm, new TaskWork() {
            @Override
            public Object run() throws TaskError {
                if (spec == null) {
                    throw new TaskError("A specified parameter was not correct: spec");
                }
                VirtualMachineConfigInfo config = copyOf(config(vm));
                apply(vm, config, spec);
                vm.props.put("config", config);
                vm.props.put("name", config.getName());
                if (vm.vmPathName != null) {
                    vmxFiles.put(vm.vmPathName, copyOf(config));
                }
                return null;
            }
        });
    }

    synchronized ManagedObjectReference createVm(ManagedObjectReference folderRef, final VirtualMachineConfigSpec spec,
            ManagedObjectReference hostRef) throws RuntimeFaultFaultMsg {
        Entity folder = entity(folderRef);
        final Entity host = hostRef != null ? entity(hostRef, "HostSystem") : firstHost(folder);
        return task("Folder.createVm", folder, new TaskWork() {
            @Override
            public Object run() throws TaskError {
                if (host == null) {
                    throw new TaskError("No host to create the virtual machine on");
                }
                if (spec == null || spec.getName() == null || spec.getName().isEmpty()) {
                    throw new TaskError("A specified parameter was not correct: config.name");
                }
                if (findVmByName(host.parent, spec.getName()) != null) {
                    throw new TaskError("The name '" + spec.getName() + "' already exists.");
                }
                VirtualMachineConfigInfo config = new VirtualMachineConfigInfo();
                config.setName(spec.getName());
                config.setHardware(new VirtualHardware());
                apply(null, config, spec);
                String ds = datastoreOf(config);
                if (ds == null) {
                    ds = firstDatastoreName(host);
                }
                if (ds == null) {
                    throw new TaskError("No datastore on " + host.props.get("name") + " for " + spec.getName());
                }
                // the machine's disks are made new in its own folder, named after it ("name.vmdk", "name_1.vmdk", ...)
                List<VirtualDisk> disks = disks(config);
                for (int i = 0; i < disks.size(); i++) {
                    String store = datastoreName(disks.get(i).getFileName());
                    disks.get(i).setFileName("[" + (store == null ? ds : store) + "] " + config.getName() + "/" + config.getName() + (i == 0 ? "" : "_" + i) + ".vmdk");
                }
                return addVmEntity(host, config, "[" + ds + "] " + config.getName() + "/" + config.getName() + ".vmx").ref;
            }
        });
    }

    synchronized ManagedObjectReference registerVm(ManagedObjectReference folderRef, final String path, final String name,
            final boolean asTemplate, ManagedObjectReference hostRef) throws RuntimeFaultFaultMsg {
        Entity folder = entity(folderRef);
        final Entity host = hostRef != null ? entity(hostRef, "HostSystem") : firstHost(folder);
        return task("Folder.registerVm", folder, new TaskWork() {
            @Override
            public Object run() throws TaskError {
                if (host == null) {
                    throw new TaskError("No host to register the virtual machine on");
                }
                String ds = datastoreName(path);
                if (ds == null || findByName("Datastore", ds) == null) {
                    throw new TaskError("File " + path + " was not found");
                }
                for (Entity e : entities.values()) {
                    if (path.equals(e.vmPathName)) {
                        throw new TaskError("The specified key, name, or identifier '" + path + "' already exists.");
                    }
                }
                VirtualMachineConfigInfo known = vmxFiles.get(path);
                VirtualMachineConfigInfo config = known != null ? copyOf(known) : new VirtualMachineConfigInfo();
                if (config.getHardware() == null) {
                    config.setHardware(new VirtualHardware());
                }
                String file = path.substring(path.lastIndexOf('/') + 1);
                config.setName(name != null ? name : config.getName() != null ? config.getName() : file.replaceAll("\\.vmx$", ""));
                config.setTemplate(asTemplate);
                return addVmEntity(host, config, path).ref;
            }
        });
    }

    synchronized void unregister(ManagedObjectReference vmRef) throws RuntimeFaultFaultMsg {
        Entity vm = entity(vmRef, "VirtualMachine");
        if (vm.props.get("runtime.powerState") != VirtualMachinePowerState.POWERED_OFF) {
            throw new RuntimeFaultFaultMsg("InvalidPowerState: " + vm.props.get("name") + " is not powered off");
        }
        removeVm(vm);
    }

    synchronized ManagedObjectReference destroy(ManagedObjectReference ref) throws RuntimeFaultFaultMsg {
        final Entity e = entity(ref);
        return task("ManagedEntity.destroy", e, new TaskWork() {
            @Override
            public Object run() throws TaskError {
                if (!"VirtualMachine".equals(e.ref.getType())) {
                    throw new TaskError("The operation is not supported on " + e.ref.getType() + " by this server");
                }
                if (e.props.get("runtime.powerState") != VirtualMachinePowerState.POWERED_OFF) {
                    throw new TaskError("The attempted operation cannot be performed in the current state (Powered on).");
                }
                removeVm(e);
                if (e.vmPathName != null) {
                    vmxFiles.remove(e.vmPathName);
                }
                return null;
            }
        });
    }

    private ManagedObjectReference task(String descriptionId, Entity target, TaskWork work) {
        Entity task = newEntity("Task", "task", null);
        TaskInfo info = new TaskInfo();
        info.setKey(task.ref.getValue());
        info.setTask(task.ref);
        info.setDescriptionId(descriptionId);
        info.setEntity(target.ref);
        info.setEntityName((String) target.props.get("name"));
        info.setQueueTime(now());
        info.setStartTime(now());
        try {
            info.setResult(work.run());
            info.setState(TaskInfoState.SUCCESS);
        } catch (TaskError e) {
            LocalizedMethodFault fault = new LocalizedMethodFault();
            fault.setLocalizedMessage(e.getMessage());
            info.setError(fault);
            info.setState(TaskInfoState.ERROR);
            LOGGER.info("vSphere stand-in " + endpoint + ": " + descriptionId + " on " + info.getEntityName() + " failed: " + e.getMessage());
        }
        info.setProgress(100);
        info.setCompleteTime(now());
        task.props.put("name", descriptionId);
        task.props.put("info", info);
        int tasks = 0;
        for (Entity e : entities.values()) {
            if ("Task".equals(e.ref.getType())) {
                tasks++;
            }
        }
        for (Iterator<Entity> it = entities.values().iterator(); it.hasNext() && tasks > MAX_TASKS;) {
            if ("Task".equals(it.next().ref.getType())) {
                it.remove();
                tasks--;
            }
        }
        return task.ref;
    }

    // ---- helpers ----

    private void apply(Entity vm, VirtualMachineConfigInfo config, VirtualMachineConfigSpec spec) throws TaskError {
        VirtualHardware hw = config.getHardware();
        if (spec.getName() != null) {
            config.setName(spec.getName());
        }
        if (spec.getGuestId() != null) {
            config.setGuestId(spec.getGuestId());
        }
        if (spec.getAnnotation() != null) {
            config.setAnnotation(spec.getAnnotation());
        }
        if (spec.getUuid() != null) {
            config.setUuid(spec.getUuid());
        }
        if (spec.getInstanceUuid() != null && !instanceUuidInUse(spec.getInstanceUuid(), vm)) {
            config.setInstanceUuid(spec.getInstanceUuid());
        }
        if (config.getUuid() == null) {
            config.setUuid(UUID.randomUUID().toString());
        }
        if (config.getInstanceUuid() == null) {
            config.setInstanceUuid(UUID.randomUUID().toString());
        }
        if (spec.getLocationId() != null) {
            config.setLocationId(spec.getLocationId());
        }
        if (spec.getMemoryMB() != null) {
            hw.setMemoryMB(spec.getMemoryMB().intValue());
        }
        if (spec.getNumCPUs() != null) {
            hw.setNumCPU(spec.getNumCPUs());
        }
        if (spec.getNumCoresPerSocket() != null) {
            hw.setNumCoresPerSocket(spec.getNumCoresPerSocket());
        }
        if (spec.isVirtualSMCPresent() != null) {
            hw.setVirtualSMCPresent(spec.isVirtualSMCPresent());
        }
        if (spec.isVirtualICH7MPresent() != null) {
            hw.setVirtualICH7MPresent(spec.isVirtualICH7MPresent());
        }
        if (spec.isChangeTrackingEnabled() != null) {
            config.setChangeTrackingEnabled(spec.isChangeTrackingEnabled());
        }
        if (spec.getVAppConfig() != null) {
            VmConfigInfo vapp = config.getVAppConfig() != null ? config.getVAppConfig() : new VmConfigInfo();
            VmConfigSpec vs = spec.getVAppConfig();
            if (vs.isInstallBootRequired() != null) {
                vapp.setInstallBootRequired(vs.isInstallBootRequired());
            }
            if (vs.getInstallBootStopDelay() != null) {
                vapp.setInstallBootStopDelay(vs.getInstallBootStopDelay());
            }
            if (vs.getIpAssignment() != null) {
                vapp.setIpAssignment(vs.getIpAssignment());
            }
            config.setVAppConfig(vapp);
        }
        for (VirtualMachineCpuIdInfoSpec mask : spec.getCpuFeatureMask()) {
            HostCpuIdInfo info = mask.getInfo();
            if (info == null) {
                continue;
            }
            for (Iterator<HostCpuIdInfo> it = config.getCpuFeatureMask().iterator(); it.hasNext();) {
                HostCpuIdInfo old = it.next();
                if (old.getLevel() == info.getLevel() && String.valueOf(old.getVendor()).equals(String.valueOf(info.getVendor()))) {
                    it.remove();
                }
            }
            if (mask.getOperation() != ArrayUpdateOperation.REMOVE) {
                config.getCpuFeatureMask().add(info);
            }
        }
        for (VirtualDeviceConfigSpec change : spec.getDeviceChange()) {
            VirtualDevice device = change.getDevice();
            if (device == null) {
                throw new TaskError("A specified parameter was not correct: deviceChange.device");
            }
            VirtualDeviceConfigSpecOperation op = change.getOperation() == null ? VirtualDeviceConfigSpecOperation.EDIT : change.getOperation();
            VirtualDevice existing = device(hw, device.getKey());
            if (op == VirtualDeviceConfigSpecOperation.ADD) {
                if (device.getKey() <= 0 || existing != null) {
                    device.setKey(nextDeviceKey(hw, device));
                }
                hw.getDevice().add(device);
            } else if (existing == null) {
                throw new TaskError("No device with key " + device.getKey() + " on " + config.getName());
            } else {
                hw.getDevice().remove(existing);
                if (op == VirtualDeviceConfigSpecOperation.EDIT) {
                    hw.getDevice().add(device);
                }
            }
            if (device instanceof VirtualDisk && op != VirtualDeviceConfigSpecOperation.REMOVE && vm != null) {
                ((VirtualDisk) device).setChangeId(issueChangeId(vm, device.getKey()));
            }
        }
        config.setChangeVersion(String.valueOf(System.currentTimeMillis()));
    }

    private boolean instanceUuidInUse(String instanceUuid, Entity except) {
        for (Entity e : entities.values()) {
            if (e != except && "VirtualMachine".equals(e.ref.getType()) && instanceUuid.equalsIgnoreCase(config(e).getInstanceUuid())) {
                return true;
            }
        }
        return false;
    }

    private static int nextDeviceKey(VirtualHardware hw, VirtualDevice device) {
        int key = device instanceof VirtualDisk ? 2000 : 100;
        while (device(hw, key) != null) {
            key++;
        }
        return key;
    }

    private static VirtualDevice device(VirtualHardware hw, int key) {
        for (VirtualDevice d : hw.getDevice()) {
            if (d.getKey() == key) {
                return d;
            }
        }
        return null;
    }

    private static VirtualDisk disk(VirtualMachineConfigInfo config, int key) {
        for (VirtualDisk d : disks(config)) {
            if (d.getKey() == key) {
                return d;
            }
        }
        return null;
    }

    private static List<VirtualDisk> disks(VirtualMachineConfigInfo config) {
        List<VirtualDisk> disks = new ArrayList<VirtualDisk>();
        if (config.getHardware() != null) {
            for (VirtualDevice d : config.getHardware().getDevice()) {
                if (d instanceof VirtualDisk) {
                    disks.add((VirtualDisk) d);
                }
            }
        }
        return disks;
    }

    /** Records a write to an area of a disk of the virtual machine, after every change id issued so far. */
    synchronized void writeDisk(String vmName, int diskKey, long start, long length) {
        Entity vm = findByName("VirtualMachine", vmName);
        if (vm == null || disk(config(vm), diskKey) == null) {
            throw new IllegalArgumentException("No disk " + diskKey + " of a virtual machine " + vmName + " on " + endpoint);
        }
        recordWrite(vm, diskKey, start, length);
    }

    private void recordWrite(Entity vm, int diskKey, long start, long length) {
        vm.writes.add(new long[] { diskKey, changeSeq++, start, length });
    }

    private String issueChangeId(Entity vm, int diskKey) {
        String id = config(vm).getInstanceUuid() + "/" + diskKey + "/" + changeSeq;
        changeIdSeqs.put(id, changeSeq++);
        VirtualDisk disk = disk(config(vm), diskKey);
        changeIdBlocks.put(id, blocks(disk == null ? null : disk.getFileName()));
        Set<String> issued = vm.changeIds.get(diskKey);
        if (issued == null) {
            issued = new LinkedHashSet<String>();
            vm.changeIds.put(diskKey, issued);
        }
        issued.add(id);
        return id;
    }

    /** The CRC-32 of each block of the disk's datastore file; none when there is no such file. */
    private static long[] blocks(String fileName) {
        File file = fileName == null ? null : VMNativeHandler.disk(fileName);
        if (file == null || !file.isFile()) {
            return new long[0];
        }
        List<Long> sums = new ArrayList<Long>();
        byte[] block = new byte[BLOCK];
        try (InputStream in = new FileInputStream(file)) {
            for (int n; (n = in.readNBytes(block, 0, BLOCK)) > 0;) {
                CRC32 crc = new CRC32();
                crc.update(block, 0, n);
                sums.add(crc.getValue());
            }
        } catch (IOException e) {
            LOGGER.warning("vSphere stand-in: cannot read " + file + ": " + e);
        }
        return sums.stream().mapToLong(Long::longValue).toArray();
    }

    /** A copy of a configuration whose disks are copies too (the rest of the devices are shared). */
    private static VirtualMachineConfigInfo copyOf(VirtualMachineConfigInfo c) {
        VirtualMachineConfigInfo copy = new VirtualMachineConfigInfo();
        copy.setName(c.getName());
        copy.setGuestId(c.getGuestId());
        copy.setUuid(c.getUuid());
        copy.setInstanceUuid(c.getInstanceUuid());
        copy.setChangeVersion(c.getChangeVersion());
        copy.setVersion(c.getVersion());
        copy.setLocationId(c.getLocationId());
        copy.setAnnotation(c.getAnnotation());
        copy.setTemplate(c.isTemplate());
        copy.setChangeTrackingEnabled(c.isChangeTrackingEnabled());
        copy.setVAppConfig(c.getVAppConfig());
        copy.getCpuFeatureMask().addAll(c.getCpuFeatureMask());
        VirtualHardware hw = c.getHardware();
        if (hw != null) {
            VirtualHardware h = new VirtualHardware();
            h.setNumCPU(hw.getNumCPU());
            h.setNumCoresPerSocket(hw.getNumCoresPerSocket());
            h.setMemoryMB(hw.getMemoryMB());
            h.setVirtualSMCPresent(hw.isVirtualSMCPresent());
            h.setVirtualICH7MPresent(hw.isVirtualICH7MPresent());
            for (VirtualDevice d : hw.getDevice()) {
                if (d instanceof VirtualDisk) {
                    VirtualDisk src = (VirtualDisk) d;
                    VirtualDisk disk = new VirtualDisk();
                    disk.setKey(src.getKey());
                    disk.setControllerKey(src.getControllerKey());
                    disk.setUnitNumber(src.getUnitNumber());
                    disk.setCapacityInBytes(src.getCapacityInBytes());
                    disk.setFileName(src.getFileName());
                    disk.setChangeId(src.getChangeId());
                    h.getDevice().add(disk);
                } else {
                    h.getDevice().add(d);
                }
            }
            copy.setHardware(h);
        }
        return copy;
    }

    private Entity addVmEntity(Entity host, VirtualMachineConfigInfo config, String path) {
        if (config.getHardware() == null) {
            config.setHardware(new VirtualHardware());
        }
        if (config.getUuid() == null) {
            config.setUuid(UUID.randomUUID().toString());
        }
        if (config.getInstanceUuid() == null || instanceUuidInUse(config.getInstanceUuid(), null)) {
            config.setInstanceUuid(UUID.randomUUID().toString());
        }
        if (config.isChangeTrackingEnabled() == null) {
            config.setChangeTrackingEnabled(false);
        }
        if (config.getVersion() == null) {
            config.setVersion(host.hardwareVersion);
        }
        Entity vm = newEntity("VirtualMachine", "vm", host.parent);
        vm.vmPathName = path;
        vm.props.put("name", config.getName());
        vm.props.put("config", config);
        vm.props.put("runtime.powerState", VirtualMachinePowerState.POWERED_OFF);
        vm.props.put("runtime.host", host.ref);
        List<ManagedObjectReference> stores = new ArrayList<ManagedObjectReference>();
        String ds = datastoreName(path);
        for (VirtualDisk disk : disks(config)) {
            if (disk.getChangeId() == null) {
                disk.setChangeId(issueChangeId(vm, disk.getKey()));
            } else {
                Set<String> issued = new LinkedHashSet<String>();
                issued.add(disk.getChangeId());
                vm.changeIds.put(disk.getKey(), issued);
                if (!changeIdSeqs.containsKey(disk.getChangeId())) {
                    changeIdSeqs.put(disk.getChangeId(), changeSeq++);
                }
            }
            Entity store = findByName("Datastore", datastoreName(disk.getFileName()));
            if (store != null && !stores.contains(store.ref)) {
                stores.add(store.ref);
            }
        }
        Entity home = ds == null ? null : findByName("Datastore", ds);
        if (home != null && !stores.contains(home.ref)) {
            stores.add(0, home.ref);
        }
        vm.props.put("datastore", stores);
        addRef(host, "vm", vm.ref);
        if (path != null) {
            vmxFiles.put(path, copyOf(config));
        }
        return vm;
    }

    private void removeVm(Entity vm) {
        for (Entity e : descendants(vm)) {
            entities.remove(e.ref);
        }
        entities.remove(vm.ref);
        Entity host = entities.get(vm.props.get("runtime.host"));
        if (host != null) {
            ((List<?>) host.props.get("vm")).remove(vm.ref);
        }
    }

    private void moveToHost(Entity vm, Entity host) {
        Entity old = entities.get(vm.props.get("runtime.host"));
        if (old != null) {
            ((List<?>) old.props.get("vm")).remove(vm.ref);
        }
        vm.props.put("runtime.host", host.ref);
        addRef(host, "vm", vm.ref);
    }

    @SuppressWarnings("unchecked")
    private static void addRef(Entity e, String property, ManagedObjectReference ref) {
        List<ManagedObjectReference> list = (List<ManagedObjectReference>) e.props.get(property);
        if (!list.contains(ref)) {
            list.add(ref);
        }
    }

    private static void putOrRemove(Entity e, String property, Object value) {
        if (value == null) {
            e.props.remove(property);
        } else {
            e.props.put(property, value);
        }
    }

    /** The datastore named in a path such as "[ds1] vm/vm.vmx", or null. */
    private static String datastoreName(String path) {
        if (path == null || !path.startsWith("[") || path.indexOf(']') < 0) {
            return null;
        }
        return path.substring(1, path.indexOf(']')).trim();
    }

    private static String datastoreOf(VirtualMachineConfigInfo config) {
        for (VirtualDisk disk : disks(config)) {
            String ds = datastoreName(disk.getFileName());
            if (ds != null) {
                return ds;
            }
        }
        return null;
    }

    private String firstDatastoreName(Entity host) {
        List<?> stores = (List<?>) host.props.get("datastore");
        return stores.isEmpty() ? null : (String) entities.get(stores.get(0)).props.get("name");
    }

    private Entity firstHost(Entity scope) {
        for (Entity e : descendants(scope)) {
            if ("HostSystem".equals(e.ref.getType())) {
                return e;
            }
        }
        return null;
    }

    private Entity findVmByName(ManagedObjectReference datacenter, String name) {
        for (Entity e : entities.values()) {
            if ("VirtualMachine".equals(e.ref.getType()) && datacenter.equals(e.parent) && name.equals(e.props.get("name"))) {
                return e;
            }
        }
        return null;
    }

    private Entity datacenter(String name) {
        Entity dc = findByName("Datacenter", name);
        if (dc == null) {
            dc = newEntity("Datacenter", "datacenter", rootFolder);
            dc.props.put("name", name);
        }
        return dc;
    }

    private Entity requireHost(String hostName) {
        Entity host = findByName("HostSystem", hostName);
        if (host == null) {
            throw new IllegalArgumentException("No host " + hostName + " on " + endpoint);
        }
        return host;
    }

    private Entity findByName(String type, String name) {
        for (Entity e : entities.values()) {
            if (e.ref.getType().equals(type) && name != null && name.equals(e.props.get("name"))) {
                return e;
            }
        }
        return null;
    }

    private List<Entity> descendants(Entity ancestor) {
        List<Entity> out = new ArrayList<Entity>();
        for (Entity e : entities.values()) {
            for (ManagedObjectReference p = e.parent; p != null;) {
                if (p.equals(ancestor.ref)) {
                    out.add(e);
                    break;
                }
                Entity pe = entities.get(p);
                p = pe == null ? null : pe.parent;
            }
        }
        return out;
    }

    private Entity newEntity(String type, String idPrefix, ManagedObjectReference parent) {
        Entity e = new Entity(ref(type, idPrefix + "-" + (nextId++)), parent);
        entities.put(e.ref, e);
        return e;
    }

    private Entity entity(ManagedObjectReference ref) throws RuntimeFaultFaultMsg {
        Entity e = ref == null ? null : entities.get(ref);
        if (e == null) {
            throw new RuntimeFaultFaultMsg("ManagedObjectNotFound: " + ref + " on " + endpoint);
        }
        return e;
    }

    private Entity entity(ManagedObjectReference ref, String type) throws RuntimeFaultFaultMsg {
        Entity e = entity(ref);
        if (!type.equals(e.ref.getType())) {
            throw new RuntimeFaultFaultMsg("InvalidArgument: " + ref + " is not a " + type);
        }
        return e;
    }

    private static VirtualMachineConfigInfo config(Entity vm) {
        return (VirtualMachineConfigInfo) vm.props.get("config");
    }

    static ManagedObjectReference ref(String type, String value) {
        ManagedObjectReference ref = new ManagedObjectReference();
        ref.setType(type);
        ref.setValue(value);
        return ref;
    }

    private static XMLGregorianCalendar now() {
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar());
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }
}
