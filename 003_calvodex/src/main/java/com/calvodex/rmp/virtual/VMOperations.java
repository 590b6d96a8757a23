/*
 * Wraps a vSphere web-service session for one server and keeps one loaded virtual machine as
 * shared state. loadVMObject, createVM or registerVM set vmRef, vmConfig and vmName, and
 * createSnapshot and loadSnapShotData set snapMor and snapConfig, so most calls need a machine
 * loaded first. Reads go through the property collector helpers props and inventory, and changes
 * go through server tasks that waitForTask polls once a second. The disk methods describe each
 * disk as JSON, build per-disk store and host tables, run one DiskReadWriteThread per disk in a
 * pool, and then ask the shared DiskReadWriteControl whether any disk failed.
 */
package com.calvodex.rmp.virtual;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.flowhandler.vm.DiskReadWriteThread;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.HostCpuIdInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachinePowerState;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The operations on one vCenter / ESXi server that the virtual machine backup, restore, revert, instant
 * recovery and migration flows use: it logs in (VMConnection), finds the virtual machine it works on
 * (loadVMObject), takes and removes snapshots, powers machines on and off, creates, registers, reconfigures
 * and deletes them, and reads or writes their disks through DiskReadWriteThread (one thread per disk).
 */
public class VMOperations extends VMConnection {

    /**
     * Passed to the DiskReadWriteThreadPool constructor in runDiskThreads. One Runnable is still
     * submitted per disk, whatever this value is.
     */
    private static final int DISK_READ_THREADS = 4;

    /**
     * The loaded machine that the power, snapshot, change tracking, disk and relocation calls act
     * on. It is null until a load, create or register succeeds, and deleteVM clears it again.
     */
    private ManagedObjectReference vmRef;
    /**
     * The snapshot the disk reads use. createSnapshot sets it (to null when that task fails), or
     * loadSnapShotData sets it from the current snapshot, and deleteSnapShot and deleteVM clear
     * it.
     */
    private ManagedObjectReference snapMor;
    /**
     * Configuration of the loaded machine as last read. It is re-read after each reconfiguration
     * here so that disk lists and the change tracking flag match the server.
     */
    private VirtualMachineConfigInfo vmConfig;
    /**
     * Configuration the snapshot holds. Disk listings prefer it over vmConfig when it is set, so
     * backups see the frozen disks and their change ids.
     */
    private VirtualMachineConfigInfo snapConfig;
    /**
     * Name used in log and error texts and passed to each disk thread. It is whatever name the
     * caller gave, which is null when getVMConfigInfo loads the machine by uuid.
     */
    private String vmName;

    /**
     * The server session is set up by the VMConnection constructor. Only the URL and user name are
     * logged, never the password.
     */
    public VMOperations(URL hostURL, String userName, String password) throws Exception {
        super(hostURL, userName, password);
        LogWriter.virtual.info("API called: VMOperations(" + hostURL + "," + userName + ")");
    }

    // ---- session ----

    public void closeConnection() {
        LogWriter.virtual.info("API called: VMOperations.closeConnection()");
        // Logs out only when a session exists. A failing logout is logged and swallowed, so
        // cleanup code can go on, and the inherited fields are not cleared here.
        try {
            if (vimPort != null && serviceContent != null) {
                vimPort.logout(serviceContent.getSessionManager());
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
    }

    /** Logs in again; with forceNew false only when the session no longer answers. */
    public void reconnect(boolean forceNew) throws Exception {
        LogWriter.virtual.info("API called: VMOperations.reconnect(" + forceNew + ")");
        // Probe: reading the root folder's name succeeds only while the session still answers, and
        // any exception is taken to mean the session is gone, so a fresh login follows.
        if (!forceNew) {
            try {
                props(serviceContent.getRootFolder(), "Folder", "name");
                return;
            } catch (Exception e) {
                LogWriter.virtual.info("VMOperations.reconnect() session lost: " + e.getMessage());
            }
        }
        // The old session is logged out first, with errors ignored, and connect, inherited from
        // VMConnection, opens a new one. With forceNew true this happens even on a working
        // session.
        closeConnection();
        connect();
    }

    public ManagedObjectReference getVmRef() {
        return vmRef;
    }

    public ManagedObjectReference getSnapMor() {
        return snapMor;
    }

    /** The managed object id of the loaded virtual machine (the "moid=" part of a VDDK vmx spec). */
    public String getVmxSpec() {
        // Example: a machine reference with value vm-42 gives vm-42, which hostInfo turns into
        // moid=vm-42. With no machine loaded the result is null.
        return vmRef == null ? null : vmRef.getValue();
    }

    /** The SHA-1 thumbprint of the server's certificate (colon separated), or "" for a plain HTTP server. */
    public String getSSLThumbPrint() {
        try {
            // Without TLS there is no certificate to fingerprint, so the empty string stands for
            // none. Every error below also ends in the empty string.
            if (!"https".equalsIgnoreCase(hostURL.getProtocol())) {
                return "";
            }
            // A fresh connection to the server's root path, on the same host and port, is opened
            // only to read the certificate chain. certs[0] is the peer's own certificate, the
            // first in the chain.
            HttpsURLConnection con = (HttpsURLConnection) new URL("https", hostURL.getHost(), hostURL.getPort(), "/").openConnection();
            con.connect();
            Certificate[] certs = con.getServerCertificates();
            con.disconnect();
            // Worked example: SHA-1 yields 20 bytes, each printed as two upper-case hex digits and
            // joined by colons. Bytes 0x0A and 0xFF therefore start the text as 0A:FF, and the
            // whole result is 59 characters long.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(certs[0].getEncoded());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            return "";
        }
    }

    // ---- property collector ----

    private Map<String, Object> props(ManagedObjectReference ref, String type, String... paths) throws Exception {
        // One property spec for the type and paths, plus one object spec on ref itself with skip
        // false, asks the collector for just those properties of just that object.
        PropertySpec ps = new PropertySpec();
        ps.setType(type);
        for (String p : paths) {
            ps.getPathSet().add(p);
        }
        ObjectSpec os = new ObjectSpec();
        os.setObj(ref);
        os.setSkip(false);
        PropertyFilterSpec spec = new PropertyFilterSpec();
        spec.getPropSet().add(ps);
        spec.getObjectSet().add(os);
        List<PropertyFilterSpec> specs = new ArrayList<PropertyFilterSpec>();
        specs.add(spec);
        Map<String, Object> out = new HashMap<String, Object>();
        // Only content for ref is kept. A property the server leaves unset is missing from the
        // map, so get returns null, which callers here read as not present (no snapshot, no
        // config).
        for (ObjectContent oc : vimPort.retrieveProperties(serviceContent.getPropertyCollector(), specs)) {
            if (ref.equals(oc.getObj())) {
                for (DynamicProperty dp : oc.getPropSet()) {
                    out.put(dp.getName(), dp.getVal());
                }
            }
        }
        return out;
    }

    /** The objects of a type below the root folder with the given properties. */
    private Map<ManagedObjectReference, Map<String, Object>> inventory(String type, String... paths) throws Exception {
        // rootRef is inherited from VMConnection and is the starting point of every inventory
        // search that names no root of its own.
        return inventory(rootRef, type, paths);
    }

    /** The objects of a type below the given folder or datacenter with the given properties. */
    private Map<ManagedObjectReference, Map<String, Object>> inventory(ManagedObjectReference root, String type, String... paths) throws Exception {
        // Unlike props, the object spec skips the root itself. The results are keyed by each
        // returned object's reference, with that object's property values as a name-to-value map.
        PropertySpec ps = new PropertySpec();
        ps.setType(type);
        for (String p : paths) {
            ps.getPathSet().add(p);
        }
        ObjectSpec os = new ObjectSpec();
        os.setObj(root);
        os.setSkip(true);
        PropertyFilterSpec spec = new PropertyFilterSpec();
        spec.getPropSet().add(ps);
        spec.getObjectSet().add(os);
        List<PropertyFilterSpec> specs = new ArrayList<PropertyFilterSpec>();
        specs.add(spec);
        Map<ManagedObjectReference, Map<String, Object>> out = new HashMap<ManagedObjectReference, Map<String, Object>>();
        for (ObjectContent oc : vimPort.retrieveProperties(serviceContent.getPropertyCollector(), specs)) {
            Map<String, Object> values = new HashMap<String, Object>();
            for (DynamicProperty dp : oc.getPropSet()) {
                values.put(dp.getName(), dp.getVal());
            }
            out.put(oc.getObj(), values);
        }
        return out;
    }

    public Map<String, Object> entityProps(ManagedObjectReference ref, String[] paths) throws Exception {
        // The type comes from the reference, so callers need not know whether it names a machine,
        // a snapshot, a host or a datastore.
        return props(ref, ref.getType(), paths);
    }

    private ManagedObjectReference findByName(String type, String name) throws Exception {
        // Only names are fetched for the search. The first exact match in HashMap iteration order,
        // which is unspecified, wins, so duplicate names give an arbitrary pick, and a null name
        // matches nothing.
        for (Map.Entry<ManagedObjectReference, Map<String, Object>> e : inventory(type, "name").entrySet()) {
            if (name != null && name.equals(e.getValue().get("name"))) {
                return e.getKey();
            }
        }
        return null;
    }

    /** Waits for a task and tells whether it ended in success. */
    private boolean waitForTask(ManagedObjectReference task) throws Exception {
        // Polls the task's info once a second for at most 3600 rounds. A task still running after
        // about an hour therefore returns false, though it may still finish on the server, while
        // queued and running states just keep the loop going.
        for (int i = 0; i < 3600; i++) {
            TaskInfo info = (TaskInfo) props(task, "Task", "info").get("info");
            if (info != null && info.getState() == TaskInfoState.SUCCESS) {
                return true;
            }
            if (info != null && info.getState() == TaskInfoState.ERROR) {
                // The server's localized error message, when there is one, is the only trace of
                // why the task failed, because callers see only false.
                LogWriter.virtual.severe("Task " + task.getValue() + " failed: "
                        + (info.getError() == null ? "" : info.getError().getLocalizedMessage()));
                return false;
            }
            Thread.sleep(1000);
        }
        return false;
    }

    private Object taskResult(ManagedObjectReference task) throws Exception {
        // After success the result is read in a second property fetch. For create, register and
        // snapshot tasks it holds the new object's reference, and null means the task failed or
        // timed out.
        if (!waitForTask(task)) {
            return null;
        }
        TaskInfo info = (TaskInfo) props(task, "Task", "info").get("info");
        return info.getResult();
    }

    // ---- the virtual machine ----

    /** Finds the machine by its instance uuid (instanceUuid set) or else by its name, as the callers ask; false when it is not there. */
    public boolean loadVMObject(String name, String uuid, boolean instanceUuid) {
        LogWriter.virtual.info("API called: VMOperations.loadVMObject(" + name + "," + uuid + "," + instanceUuid + ")");
        try {
            // Cleared first so that a failed lookup never leaves the previous machine's reference
            // in place, though vmConfig keeps its old value in that case.
            vmRef = null;
            // With instanceUuid true only the uuid path is tried, and an empty or null uuid finds
            // nothing. With it false the uuid is ignored and only an exact name match is used.
            if (instanceUuid && uuid != null && !uuid.isEmpty()) {
                // findByUuid with no datacenter, vmSearch true and instanceUuid true searches
                // every virtual machine in the inventory by its instance uuid.
                vmRef = vimPort.findByUuid(serviceContent.getSearchIndex(), null, uuid, true, true);
            }
            if (vmRef == null && !instanceUuid) {
                vmRef = findByName("VirtualMachine", name);
            }
            if (vmRef == null) {
                return false;
            }
            // The config is read once here, and later methods use this copy until a
            // reconfiguration or a reload refreshes it.
            vmName = name;
            vmConfig = (VirtualMachineConfigInfo) props(vmRef, "VirtualMachine", "config").get("config");
            return true;
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            return false;
        }
    }

    /** As loadVMObject by instance uuid, false also when the number of disks is no longer numberOfDisks (0: any). */
    public boolean loadVMObject(String name, String uuid, int numberOfDisks) {
        if (!loadVMObject(name, uuid, true)) {
            return false;
        }
        // Example: numberOfDisks 3 while the machine now has 2 disks gives false, so the caller
        // learns that the disk layout changed. Zero or less skips the check.
        return numberOfDisks <= 0 || disks(vmConfig).size() == numberOfDisks;
    }

    private static List<VirtualDisk> disks(VirtualMachineConfigInfo config) {
        List<VirtualDisk> out = new ArrayList<VirtualDisk>();
        if (config != null && config.getHardware() != null) {
            // Only VirtualDisk devices are kept, in the order the server lists the hardware. A
            // null config or hardware gives an empty list rather than an error.
            for (VirtualDevice d : config.getHardware().getDevice()) {
                if (d instanceof VirtualDisk) {
                    out.add((VirtualDisk) d);
                }
            }
        }
        return out;
    }

    private VirtualMachinePowerState powerState() throws Exception {
        // The power state is read live each time, since vmConfig holds no runtime data.
        return (VirtualMachinePowerState) props(vmRef, "VirtualMachine", "runtime.powerState").get("runtime.powerState");
    }

    /** Powers the loaded machine on; answers whether it is on afterwards. */
    public boolean powerOnVM(boolean isOverwrite) {
        LogWriter.virtual.info("API called: VMOperations.powerOnVM(" + isOverwrite + ")");
        try {
            // A machine that is already on counts as success and no task is started. Otherwise the
            // answer is whether the power-on task succeeded within the wait limit.
            if (powerState() == VirtualMachinePowerState.POWERED_ON) {
                return true;
            }
            // A null host lets the server pick the host the machine starts on.
            return waitForTask(vimPort.powerOnVMTask(vmRef, null));
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            return false;
        }
    }

    public boolean powerOffVM() {
        LogWriter.virtual.info("API called: VMOperations.powerOffVM()");
        try {
            // A machine that is already off returns true with no task. Otherwise the power-off is
            // a hard stop, not a guest shutdown.
            if (powerState() == VirtualMachinePowerState.POWERED_OFF) {
                return true;
            }
            return waitForTask(vimPort.powerOffVMTask(vmRef));
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            return false;
        }
    }

    /** The server offers no suspend call here: the machine is powered off, which also stops its state changing. */
    public boolean suspendVM() {
        LogWriter.virtual.info("API called: VMOperations.suspendVM()");
        return powerOffVM();
    }

    public boolean deleteVM() {
        LogWriter.virtual.info("API called: VMOperations.deleteVM()");
        try {
            // The references are dropped only after the destroy task succeeds, so a failed delete
            // leaves the machine loaded.
            boolean done = waitForTask(vimPort.destroyTask(vmRef));
            if (done) {
                vmRef = null;
                snapMor = null;
            }
            return done;
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            return false;
        }
    }

    public void unregisterVM(String instanceUuid) throws Exception {
        LogWriter.virtual.info("API called: VMOperations.unregisterVM(" + instanceUuid + ")");
        // Looks the machine up afresh by instance uuid instead of using vmRef. Unregistering
        // removes it from the inventory but leaves its files on the datastore.
        ManagedObjectReference ref = vimPort.findByUuid(serviceContent.getSearchIndex(), null, instanceUuid, true, true);
        if (ref == null) {
            throw new Exception("No virtual machine with instance uuid " + instanceUuid);
        }
        vimPort.unregisterVM(ref);
    }

    public String getVMVersion(String instanceUuid) throws Exception {
        ManagedObjectReference ref = vimPort.findByUuid(serviceContent.getSearchIndex(), null, instanceUuid, true, true);
        if (ref == null) {
            // A text marker, not null, tells the caller the machine is gone. Null instead means
            // the machine exists but its config could not be read.
            return "VM_NOT_FOUND";
        }
        VirtualMachineConfigInfo config = (VirtualMachineConfigInfo) props(ref, "VirtualMachine", "config").get("config");
        return config == null ? null : config.getVersion();
    }

    public boolean isVMwareToolsInstalled() {
        try {
            Object status = props(vmRef, "VirtualMachine", "guest.toolsStatus").get("guest.toolsStatus");
            // Any present status whose text is not toolsNotInstalled counts as installed. A
            // missing status or an error gives false.
            return status != null && !"toolsNotInstalled".equals(String.valueOf(status));
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            return false;
        }
    }

    // ---- snapshots ----

    public boolean createSnapshot(boolean quiesce, String description) {
        LogWriter.virtual.info("API called: VMOperations.createSnapshot(" + quiesce + ")");
        try {
            // The snapshot name is RMP_ plus the current time in milliseconds, the prefix
            // deleteTemporarySnapshot looks for. Memory is not included, and quiesce asks the
            // guest tools to settle the file systems first.
            Object result = taskResult(vimPort.createSnapshotTask(vmRef, "RMP_" + System.currentTimeMillis(), description, false, quiesce));
            // snapMor is overwritten on every call, so a failed task sets it to null and the
            // earlier snapshot reference is no longer held.
            snapMor = result instanceof ManagedObjectReference ? (ManagedObjectReference) result : null;
            return snapMor != null;
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            return false;
        }
    }

    /** Reads the configuration the snapshot holds (its disks with their change ids). */
    public boolean loadSnapShotData() {
        try {
            if (snapMor == null) {
                // When no snapshot was taken in this session, the machine's current snapshot is
                // used instead, so a snapshot left by an earlier run can be read.
                snapMor = (ManagedObjectReference) props(vmRef, "VirtualMachine", "snapshot.currentSnapshot").get("snapshot.currentSnapshot");
            }
            if (snapMor == null) {
                return false;
            }
            // Reading config from the snapshot object gives the disks as they were frozen, with
            // the change ids that belong to that point in time.
            snapConfig = (VirtualMachineConfigInfo) props(snapMor, "VirtualMachineSnapshot", "config").get("config");
            return snapConfig != null;
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            return false;
        }
    }

    public boolean hasSnapshot() {
        try {
            return props(vmRef, "VirtualMachine", "snapshot.currentSnapshot").get("snapshot.currentSnapshot") != null;
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            return false;
        }
    }

    public boolean deleteSnapShot() {
        LogWriter.virtual.info("API called: VMOperations.deleteSnapShot()");
        try {
            // Holding no snapshot means there is nothing to remove, which counts as success. A
            // snapshot seen only through hasSnapshot is not removed here.
            if (snapMor == null) {
                return true;
            }
            // removeChildren false removes just this snapshot, and consolidate true merges its
            // delta disks back. The fields are cleared only when the task succeeds.
            boolean done = waitForTask(vimPort.removeSnapshotTask(snapMor, false, true));
            if (done) {
                snapMor = null;
                snapConfig = null;
            }
            return done;
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            return false;
        }
    }

    private boolean removeAllSnapshots(ManagedObjectReference vm) throws Exception {
        ManagedObjectReference current;
        // Each round re-reads the current snapshot and removes it with its children, until the
        // machine reports none. The first failed removal ends the loop with false.
        while ((current = (ManagedObjectReference) props(vm, "VirtualMachine", "snapshot.currentSnapshot").get("snapshot.currentSnapshot")) != null) {
            if (!waitForTask(vimPort.removeSnapshotTask(current, true, true))) {
                return false;
            }
        }
        return true;
    }

    public boolean deleteAllSnapshots(String instanceUuid) {
        try {
            ManagedObjectReference ref = vimPort.findByUuid(serviceContent.getSearchIndex(), null, instanceUuid, true, true);
            // An unknown uuid gives false rather than an exception, and errors are logged and also
            // give false.
            return ref != null && removeAllSnapshots(ref);
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            return false;
        }
    }

    /** Removes the snapshots this product left on the machine (their names start with RMP_). */
    public void deleteTemporarySnapshot(String instanceUuid) throws Exception {
        ManagedObjectReference ref = vimPort.findByUuid(serviceContent.getSearchIndex(), null, instanceUuid, true, true);
        if (ref == null) {
            return;
        }
        ManagedObjectReference current;
        // Walks back from the current snapshot, since each removal makes its parent current. The
        // walk ends at the first snapshot with another name or whose removal fails, so older RMP_
        // snapshots below a foreign one stay.
        while ((current = (ManagedObjectReference) props(ref, "VirtualMachine", "snapshot.currentSnapshot").get("snapshot.currentSnapshot")) != null) {
            Object name = props(current, "VirtualMachineSnapshot", "name").get("name");
            if (name == null || !String.valueOf(name).startsWith("RMP_") || !waitForTask(vimPort.removeSnapshotTask(current, false, true))) {
                return;
            }
        }
    }

    public boolean checkForSnapshots(String instanceUuid) throws Exception {
        ManagedObjectReference ref = vimPort.findByUuid(serviceContent.getSearchIndex(), null, instanceUuid, true, true);
        // True when the machine has any snapshot, whoever took it. An unknown uuid gives false.
        return ref != null && props(ref, "VirtualMachine", "snapshot.currentSnapshot").get("snapshot.currentSnapshot") != null;
    }

    // ---- changed block tracking ----

    /** Turns change tracking on; answers whether the "*" change id (all allocated areas) can be used. */
    public boolean configureCBT(Long vmId) throws Exception {
        LogWriter.virtual.info("API called: VMOperations.configureCBT(" + vmId + ")");
        // vmConfig must already be loaded. Tracking is switched on only when it is off or unknown,
        // and vmConfig is then re-read so later disk listings carry change ids.
        if (!Boolean.TRUE.equals(vmConfig.isChangeTrackingEnabled())) {
            VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
            spec.setChangeTrackingEnabled(true);
            if (!waitForTask(vimPort.reconfigVMTask(vmRef, spec))) {
                throw new Exception("Change tracking could not be enabled on " + vmName);
            }
            vmConfig = (VirtualMachineConfigInfo) props(vmRef, "VirtualMachine", "config").get("config");
        }
        // Example: a powered-on machine that already has a snapshot gives false. A machine that is
        // powered off, or has no snapshot, gives true.
        return powerState() == VirtualMachinePowerState.POWERED_OFF || !hasSnapshot();
    }

    /** The change id of each disk of the snapshot (else of the machine), by disk key. */
    public Hashtable getChangeId() {
        Hashtable<Integer, String> out = new Hashtable<Integer, String>();
        // Uses the snapshot's config when one was loaded. Disks without a change id are left out,
        // so the table can hold fewer entries than the machine has disks.
        for (VirtualDisk d : disks(snapConfig != null ? snapConfig : vmConfig)) {
            if (d.getChangeId() != null) {
                out.put(d.getKey(), d.getChangeId());
            }
        }
        return out;
    }

    // ---- disks ----

    private static JSONObject diskJson(VirtualDisk d) throws Exception {
        JSONObject disk = new JSONObject();
        // DISK_ID is the device key, which the restore and copy methods use to pair a backed-up
        // disk with the live one.
        disk.put("DISK_ID", d.getKey());
        disk.put("DISK_FILENAME", d.getFileName());
        // An unknown capacity is written as 0 and an untracked disk gets an empty CHANGE_ID, so
        // every key is present for every disk.
        disk.put("CAPACITY", d.getCapacityInBytes() == null ? 0L : d.getCapacityInBytes());
        disk.put("CHANGE_ID", d.getChangeId() == null ? "" : d.getChangeId());
        // restore reads back whether the disk's changed areas are tracked (else it writes the whole disk)
        disk.put("INCREMENTAL_SUPPORTED", d.getChangeId() != null);
        disk.put("CONTROLLER_KEY", d.getControllerKey());
        disk.put("UNIT_NUMBER", d.getUnitNumber());
        return disk;
    }

    public JSONArray getDisksInfo() throws Exception {
        JSONArray out = new JSONArray();
        for (VirtualDisk d : disks(vmConfig)) {
            out.put(diskJson(d));
        }
        return out;
    }

    /** The disks of the machine or snapshot that ref names. */
    public JSONArray getDiskDetails(ManagedObjectReference ref) throws Exception {
        // Both a machine and a snapshot expose a config property, so using the reference's own
        // type lets one call serve either.
        String type = ref.getType();
        VirtualMachineConfigInfo config = (VirtualMachineConfigInfo) props(ref, type, "config").get("config");
        JSONArray out = new JSONArray();
        for (VirtualDisk d : disks(config)) {
            out.put(diskJson(d));
        }
        return out;
    }

    /** Adds the URL of the datastore each disk lies on (DATASTORE_URL). */
    public JSONArray putDatastoreURLinDiskDetails(JSONArray diskDetails) throws Exception {
        // Every datastore's name and URL are fetched once, then each disk is matched by the
        // datastore name inside the brackets of its file name. The passed array is changed in
        // place and also returned.
        Map<ManagedObjectReference, Map<String, Object>> stores = inventory("Datastore", "name", "summary.url");
        for (int i = 0; i < diskDetails.length(); i++) {
            JSONObject disk = diskDetails.getJSONObject(i);
            String ds = datastoreOf(disk.optString("DISK_FILENAME"));
            for (Map<String, Object> v : stores.values()) {
                // A disk whose datastore is not found gets no DATASTORE_URL key.
                if (ds != null && ds.equals(v.get("name"))) {
                    disk.put("DATASTORE_URL", v.get("summary.url"));
                }
            }
        }
        return diskDetails;
    }

    private static String datastoreOf(String path) {
        // Example: [ds1] web/web.vmdk gives ds1. A path without a leading bracket or without a
        // closing bracket gives null.
        if (path == null || !path.startsWith("[") || path.indexOf(']') < 0) {
            return null;
        }
        return path.substring(1, path.indexOf(']'));
    }

    private Hashtable hostInfo(Hashtable serverDetails) {
        // A copy of the caller's table, so the keys added here never change the shared
        // serverDetails.
        Hashtable info = new Hashtable();
        if (serverDetails != null) {
            info.putAll(serverDetails);
        }
        info.put("VMX_SPEC", "moid=" + getVmxSpec());
        // Computed again for each disk's table, and for an https server each call opens its own
        // connection to read the certificate.
        info.put("SSL", getSSLThumbPrint());
        if (snapMor != null) {
            // Present only while a snapshot is held, so disk threads started without one get no
            // snapshot reference.
            info.put("SNAPSHOT_REF", snapMor.getValue());
        }
        return info;
    }

    /** Runs the disk threads one per disk and waits for them; throws when a disk failed. */
    private void runDiskThreads(List<Runnable> threads, DiskReadWriteControl control) throws Exception {
        // A new pool is made for each run. shutDown is called once every disk is queued, and the
        // loop then checks every second until all tasks have ended.
        DiskReadWriteThreadPool pool = new DiskReadWriteThreadPool(DISK_READ_THREADS);
        for (Runnable r : threads) {
            pool.runTask(r);
        }
        pool.shutDown();
        while (!pool.isTerminated()) {
            Thread.sleep(1000);
        }
        // With no disks there is nothing to check. Otherwise DiskReadWriteControl, shared by all
        // the disk threads, decides whether the run failed and which disk number to report.
        if (!threads.isEmpty() && !control.proceedCheck()) {
            throw new Exception("Disk " + control.getFailedDiskNumber() + " of " + vmName + " failed");
        }
    }

    private JSONArray snapshotDisks() throws Exception {
        JSONArray out = new JSONArray();
        // Same preference as getChangeId: the frozen snapshot disks when a snapshot config was
        // loaded, else the live ones.
        for (VirtualDisk d : disks(snapConfig != null ? snapConfig : vmConfig)) {
            out.put(diskJson(d));
        }
        return out;
    }

    private Hashtable storeFor(Hashtable storeDetails, JSONObject disk) throws Exception {
        Hashtable store = new Hashtable();
        // storeDetails is copied into a new table for each disk, so it must not be null.
        // performEfficientRestore substitutes an empty table for that reason.
        store.putAll(storeDetails);
        store.put("VM_FULL_DISK_NAME", disk.getString("DISK_FILENAME"));
        store.put("DISK_ID", disk.get("DISK_ID"));
        store.put("CAPACITY", disk.get("CAPACITY"));
        return store;
    }

    /** Reads every disk of the snapshot in full into the repository; answers the disks read. */
    public JSONArray takeFullBackup(Hashtable serverDetails, Hashtable storeDetails, Long vmId, Long backupIdentifier) throws Exception {
        LogWriter.virtual.info("API called: VMOperations.takeFullBackup(" + vmId + "," + backupIdentifier + ")");
        JSONArray disks = snapshotDisks();
        DiskReadWriteControl control = new DiskReadWriteControl(vmId, disks.length());
        List<Runnable> threads = new ArrayList<Runnable>();
        for (int i = 0; i < disks.length(); i++) {
            // Disk numbers are 1-based positions in the snapshot's disk list, and this is the
            // number the control reports when a disk fails.
            threads.add(new DiskReadWriteThread(hostInfo(serverDetails), storeFor(storeDetails, disks.getJSONObject(i)), vmId, vmName,
                    backupIdentifier, i + 1, control));
        }
        runDiskThreads(threads, control);
        return disks;
    }

    /** Reads the areas changed since changeDetails (or all allocated areas with "*") of every disk. */
    public JSONArray takeIncrementalBackup(Hashtable serverDetails, Hashtable storeDetails, Hashtable changeDetails, boolean isStarBackup,
            Long vmId, Long backupIdentifier) throws Exception {
        LogWriter.virtual.info("API called: VMOperations.takeIncrementalBackup(" + vmId + "," + backupIdentifier + "," + isStarBackup + ")");
        JSONArray disks = snapshotDisks();
        DiskReadWriteControl control = new DiskReadWriteControl(vmId, disks.length());
        List<Runnable> threads = new ArrayList<Runnable>();
        for (int i = 0; i < disks.length(); i++) {
            // Unlike the full backup, each thread also gets the disk's JSON, the whole
            // changeDetails table, the star flag and this session object.
            JSONObject disk = disks.getJSONObject(i);
            threads.add(new DiskReadWriteThread(hostInfo(serverDetails), storeFor(storeDetails, disk), disk, changeDetails, isStarBackup,
                    vmId, vmName, backupIdentifier, i + 1, this, control));
        }
        runDiskThreads(threads, control);
        return disks;
    }

    /** Synthetic full backup: reads each disk against the previous backup (operation type 6 or the given one). */
    public JSONArray setFullDiskDiff(Hashtable serverDetails, Hashtable storeDetails, Hashtable changeDetails, JSONArray selectedDisks,
            Boolean isStarSupported, Long vmId, Long identifier, Integer operationType, JSONObject options) throws Exception {
        LogWriter.virtual.info("API called: VMOperations.setFullDiskDiff(" + vmId + "," + identifier + "," + operationType + ")");
        // selectedDisks, when given, limits the run to those disks. Otherwise every disk of the
        // snapshot (or of the machine) is read.
        JSONArray disks = selectedDisks != null ? selectedDisks : snapshotDisks();
        JSONObject live = new JSONObject();
        for (VirtualDisk d : disks(snapConfig != null ? snapConfig : vmConfig)) {
            // the areas are read as changed since the change id of the backup that changeDetails holds (by disk id)
            JSONObject liveDisk = diskJson(d);
            // changeDetails is looked up with a Long key, so its keys must be Long disk keys.
            // Example: for disk key 2000 with an entry, that change id replaces CHANGE_ID; with no
            // entry the live change id stays. put returns the same object, so either branch stores
            // liveDisk.
            Object changeId = changeDetails == null ? null : changeDetails.get((long) d.getKey());
            live.put(String.valueOf(d.getKey()), changeId == null ? liveDisk : liveDisk.put("CHANGE_ID", changeId));
        }
        DiskReadWriteControl control = new DiskReadWriteControl(vmId, disks.length());
        List<Runnable> threads = new ArrayList<Runnable>();
        for (int i = 0; i < disks.length(); i++) {
            JSONObject disk = disks.getJSONObject(i);
            // Disks are paired by DISK_ID text. A selected disk with no live match is passed as
            // both the backup description and the live one.
            JSONObject liveDisk = live.optJSONObject(String.valueOf(disk.opt("DISK_ID")));
            // Operation type 6 is used when none is given, and an absent options object becomes an
            // empty one.
            threads.add(new DiskReadWriteThread(hostInfo(serverDetails), storeFor(storeDetails, disk), vmId, vmName, identifier, i + 1, disk,
                    liveDisk == null ? disk : liveDisk, operationType == null ? 6 : operationType, this, control,
                    options == null ? new JSONObject() : options));
        }
        runDiskThreads(threads, control);
        return disks;
    }

    private void restoreDisks(Hashtable hostDetails, Hashtable storeDetails, JSONArray diskDetails, Long vmId, Long restoreId, int operationType)
            throws Exception {
        JSONObject live = new JSONObject();
        // The live disks come from vmConfig, so the target machine must be loaded, created or
        // registered before restoring.
        for (VirtualDisk d : disks(vmConfig)) {
            live.put(String.valueOf(d.getKey()), diskJson(d));
        }
        DiskReadWriteControl control = new DiskReadWriteControl(vmId, diskDetails.length());
        List<Runnable> threads = new ArrayList<Runnable>();
        for (int i = 0; i < diskDetails.length(); i++) {
            JSONObject disk = diskDetails.getJSONObject(i);
            JSONObject liveDisk = live.optJSONObject(String.valueOf(disk.opt("DISK_ID")));
            threads.add(new DiskReadWriteThread(hostInfo(hostDetails), storeFor(storeDetails, disk), vmId, vmName, restoreId, i + 1, disk,
                    liveDisk == null ? disk : liveDisk, operationType, this, control, new JSONObject()));
        }
        runDiskThreads(threads, control);
    }

    /** Writes the changed blocks of an incremental backup back onto the machine's disks. */
    public void performIncRestore(Hashtable hostDetails, Hashtable storeDetails, JSONArray diskDetails, Long vmId, Long restoreId) throws Exception {
        LogWriter.virtual.info("API called: VMOperations.performIncRestore(" + vmId + "," + restoreId + ")");
        // Operation type 2 here marks the incremental write, while performDiskRestore passes 4 for
        // a full one.
        restoreDisks(hostDetails, storeDetails, diskDetails, vmId, restoreId, 2);
    }

    /** Writes full disk backups onto the machine's disks. */
    public void performDiskRestore(Hashtable hostDetails, Hashtable storeDetails, JSONArray diskDetails, Long vmId, Long restoreId) throws Exception {
        LogWriter.virtual.info("API called: VMOperations.performDiskRestore(" + vmId + "," + restoreId + ")");
        restoreDisks(hostDetails, storeDetails, diskDetails, vmId, restoreId, 4);
    }

    /** Writes only the blocks that differ between the backups and the live disks (operation type 8). */
    public void performEfficientRestore(JSONArray backedupDiskDetails, ArrayList backedupDetailsList, Hashtable hostDetails,
            Hashtable storeDetails, boolean isStarSupported, Long vmId, JSONObject restoreOptions) throws Exception {
        LogWriter.virtual.info("API called: VMOperations.performEfficientRestore(" + vmId + ")");
        JSONObject live = new JSONObject();
        for (VirtualDisk d : disks(vmConfig)) {
            live.put(String.valueOf(d.getKey()), diskJson(d));
        }
        // A null storeDetails becomes an empty table so that storeFor can copy it.
        Hashtable store = storeDetails == null ? new Hashtable() : storeDetails;
        DiskReadWriteControl control = new DiskReadWriteControl(vmId, backedupDiskDetails.length());
        List<Runnable> threads = new ArrayList<Runnable>();
        for (int i = 0; i < backedupDiskDetails.length(); i++) {
            JSONObject disk = backedupDiskDetails.getJSONObject(i);
            JSONObject liveDisk = live.optJSONObject(String.valueOf(disk.opt("DISK_ID")));
            // Each thread receives the whole backedupDetailsList together with its own disk, its
            // live match, operation type 8, the star flag and the restore options.
            threads.add(new DiskReadWriteThread(hostInfo(hostDetails), backedupDetailsList, storeFor(store, disk), vmId, vmName, i + 1, disk,
                    liveDisk == null ? disk : liveDisk, 8, isStarSupported, restoreOptions, this, control));
        }
        runDiskThreads(threads, control);
    }

    /** Copies the snapshot's disks to the new machine's disks (migration, operation type 7). */
    public void copyDisksData(Hashtable sourceDetails, Hashtable destinationDetails, String uuid, JSONArray newVmDiskDetails,
            Long operationId, String newVmName, Long vmId, JSONObject options) throws Exception {
        LogWriter.virtual.info("API called: VMOperations.copyDisksData(" + uuid + "," + newVmName + ")");
        JSONArray disks = snapshotDisks();
        DiskReadWriteControl control = new DiskReadWriteControl(vmId, disks.length());
        List<Runnable> threads = new ArrayList<Runnable>();
        // Disks are paired by position: snapshot disk i goes to new disk i, and the loop stops at
        // the shorter list. Example: 3 source disks and 2 new ones copy only the first 2.
        for (int i = 0; i < disks.length() && i < newVmDiskDetails.length(); i++) {
            threads.add(new DiskReadWriteThread(hostInfo(sourceDetails), destinationDetails, newVmDiskDetails.getJSONObject(i), disks.getJSONObject(i),
                    this, new Hashtable(), i + 1, operationId, newVmName, control, vmId, 7, options));
        }
        runDiskThreads(threads, control);
    }

    /** Copies the areas changed since changeDetails to the new machine's disks (operation type 9). */
    public void copyIncrementalDisksData(Hashtable sourceDetails, Hashtable destinationDetails, String uuid, JSONArray newVmDiskDetails,
            Long operationId, String newVmName, Long vmId, Hashtable changeDetails, JSONObject options) throws Exception {
        LogWriter.virtual.info("API called: VMOperations.copyIncrementalDisksData(" + uuid + "," + newVmName + ")");
        JSONArray disks = snapshotDisks();
        DiskReadWriteControl control = new DiskReadWriteControl(vmId, disks.length());
        List<Runnable> threads = new ArrayList<Runnable>();
        for (int i = 0; i < disks.length() && i < newVmDiskDetails.length(); i++) {
            // Here the store tables are built by hand. The source table names the snapshot disk
            // and its id, and the target table names only the new disk's file.
            Hashtable store = new Hashtable();
            store.put("VM_FULL_DISK_NAME", disks.getJSONObject(i).getString("DISK_FILENAME"));
            store.put("DISK_ID", disks.getJSONObject(i).get("DISK_ID"));
            Hashtable newStore = new Hashtable();
            newStore.put("VM_FULL_DISK_NAME", newVmDiskDetails.getJSONObject(i).getString("DISK_FILENAME"));
            threads.add(new DiskReadWriteThread(hostInfo(sourceDetails), destinationDetails, store, newStore, changeDetails, this, i + 1,
                    operationId, newVmName, control, vmId, options));
        }
        runDiskThreads(threads, control);
    }

    /** Removes the selected disks from the machine and adds fresh disks of the same size in their place. */
    public void removeAndAddDisk(String vmPath, ArrayList<Integer> diskIds) throws Exception {
        LogWriter.virtual.info("API called: VMOperations.removeAndAddDisk(" + vmPath + "," + diskIds + ")");
        VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
        for (VirtualDisk d : disks(vmConfig)) {
            // Keys that are not on the machine are ignored. An empty selection still sends a
            // reconfiguration with no device change.
            if (!diskIds.contains(d.getKey())) {
                continue;
            }
            VirtualDeviceConfigSpec remove = new VirtualDeviceConfigSpec();
            remove.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
            remove.setDevice(d);
            spec.getDeviceChange().add(remove);
            // The fresh disk keeps the removed disk's key, controller, unit, size and file name,
            // so it takes the same slot and pairing by key still holds.
            VirtualDisk fresh = new VirtualDisk();
            fresh.setKey(d.getKey());
            fresh.setControllerKey(d.getControllerKey());
            fresh.setUnitNumber(d.getUnitNumber());
            fresh.setCapacityInBytes(d.getCapacityInBytes());
            fresh.setFileName(d.getFileName());
            VirtualDeviceConfigSpec add = new VirtualDeviceConfigSpec();
            add.setOperation(VirtualDeviceConfigSpecOperation.ADD);
            add.setDevice(fresh);
            spec.getDeviceChange().add(add);
        }
        // The REMOVE and ADD changes for all selected disks go into one reconfiguration task.
        // vmConfig is re-read afterwards so later disk listings see the new disks.
        if (!waitForTask(vimPort.reconfigVMTask(vmRef, spec))) {
            throw new Exception("The disks of " + vmName + " could not be replaced");
        }
        vmConfig = (VirtualMachineConfigInfo) props(vmRef, "VirtualMachine", "config").get("config");
    }

    // ---- inventory ----

    /**
     * The hosts of the server: name, uuid and datacenter, each with its virtual machines (name, BIOS
     * and instance uuid, provisioned size in GB).
     */
    public JSONArray getHostsAndVirtualMachines() throws Exception {
        JSONArray hosts = new JSONArray();
        // For each datacenter the hosts are fetched first and kept by reference. The machines of
        // that datacenter are then attached to their host through runtime.host.
        for (Map.Entry<ManagedObjectReference, Map<String, Object>> dc : inventory("Datacenter", "name").entrySet()) {
            Map<ManagedObjectReference, JSONObject> byRef = new HashMap<ManagedObjectReference, JSONObject>();
            for (Map.Entry<ManagedObjectReference, Map<String, Object>> h : inventory(dc.getKey(), "HostSystem", "name", "hardware.systemInfo.uuid").entrySet()) {
                JSONObject host = new JSONObject().put("name", h.getValue().get("name")).put("uuid", h.getValue().get("hardware.systemInfo.uuid"))
                        .put("datacenter", dc.getValue().get("name")).put("vms", new JSONArray());
                byRef.put(h.getKey(), host);
                hosts.put(host);
            }
            for (Map<String, Object> vm : inventory(dc.getKey(), "VirtualMachine", "config", "runtime.host").values()) {
                VirtualMachineConfigInfo config = (VirtualMachineConfigInfo) vm.get("config");
                JSONObject host = byRef.get(vm.get("runtime.host"));
                // Machines without a config, or whose host is not among this datacenter's hosts,
                // are skipped.
                if (config == null || host == null) {
                    continue;
                }
                double size = 0;
                for (VirtualDisk d : disks(config)) {
                    // Size is the sum of disk capacities in GiB. Example: two disks of 10737418240
                    // bytes each give 20.0, and a disk of unknown capacity adds 0.
                    size += d.getCapacityInBytes() == null ? 0 : d.getCapacityInBytes() / 1024.0 / 1024 / 1024;
                }
                host.getJSONArray("vms").put(new JSONObject().put("name", config.getName()).put("uuid", config.getUuid())
                        .put("instanceUuid", config.getInstanceUuid()).put("size", size));
            }
        }
        return hosts;
    }

    private DataObject vsphereHost(Long hostId) throws Exception {
        // Reads the product's own stored host record from the RMPVSPHEREDetails table by
        // VSPHERE_HOST_ID.
        return DataAccess.get("RMPVSPHEREDetails", new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), hostId, 0));
    }

    /** The datacenter of the product's host record. */
    public String getDatacenterName(long hostId) throws Exception {
        DataObject dobj = vsphereHost(hostId);
        // Null when no record exists. The name comes from the stored record, not from the server.
        return dobj.isEmpty() ? null : (String) dobj.getFirstValue("RMPVSPHEREDetails", "DATACENTER");
    }

    private ManagedObjectReference hostOf(Long hostId) throws Exception {
        DataObject dobj = vsphereHost(hostId);
        if (dobj.isEmpty()) {
            return null;
        }
        String uuid = (String) dobj.getFirstValue("RMPVSPHEREDetails", "HOST_ID");
        // The stored HOST_ID is searched as a host uuid, with vmSearch false. When that finds
        // nothing, the stored HOST_NAME is tried, and the result is null when there is no record
        // or no match.
        ManagedObjectReference host = uuid == null ? null : vimPort.findByUuid(serviceContent.getSearchIndex(), null, uuid, false, null);
        if (host == null) {
            host = findByName("HostSystem", (String) dobj.getFirstValue("RMPVSPHEREDetails", "HOST_NAME"));
        }
        return host;
    }

    private ManagedObjectReference hostByUuid(String hostUuid) throws Exception {
        return vimPort.findByUuid(serviceContent.getSearchIndex(), null, hostUuid, false, null);
    }

    /** The datastores (name, url, capacity, free space) and resource pools of the host. */
    public JSONObject getDatastoreAndResourcepoolList(Long hostId) throws Exception {
        JSONObject out = new JSONObject();
        JSONArray datastores = new JSONArray();
        ManagedObjectReference host = hostOf(hostId);
        if (host != null) {
            // The host's datastore property holds a list of references, each read in its own
            // property fetch. A host that is not found gives an empty datastores array.
            Object list = props(host, "HostSystem", "datastore").get("datastore");
            if (list instanceof List) {
                for (Object o : (List<?>) list) {
                    Map<String, Object> ds = props((ManagedObjectReference) o, "Datastore", "name", "summary.url", "summary.capacity", "summary.freeSpace");
                    datastores.put(new JSONObject().put("name", ds.get("name")).put("url", ds.get("summary.url"))
                            .put("capacity", ds.get("summary.capacity")).put("freeSpace", ds.get("summary.freeSpace")));
                }
            }
        }
        JSONArray pools = new JSONArray();
        // Resource pools are taken from the whole inventory, not only from this host, each with
        // its name and managed object id.
        for (Map.Entry<ManagedObjectReference, Map<String, Object>> e : inventory("ResourcePool", "name").entrySet()) {
            pools.put(new JSONObject().put("resPoolName", e.getValue().get("name")).put("resPoolId", e.getKey().getValue()));
        }
        out.put("datastores", datastores);
        out.put("resourcePools", pools);
        return out;
    }

    /** The URLs of the datastores the named machine's disks lie on. */
    public ArrayList<String> getDatastoreUrls(String name) throws Exception {
        // The machine is found by exact name, and an unknown name gives an empty list.
        ManagedObjectReference ref = findByName("VirtualMachine", name);
        ArrayList<String> out = new ArrayList<String>();
        if (ref == null) {
            return out;
        }
        VirtualMachineConfigInfo config = (VirtualMachineConfigInfo) props(ref, "VirtualMachine", "config").get("config");
        Map<ManagedObjectReference, Map<String, Object>> stores = inventory("Datastore", "name", "summary.url");
        for (VirtualDisk d : disks(config)) {
            String ds = datastoreOf(d.getFileName());
            for (Map<String, Object> v : stores.values()) {
                Object url = v.get("summary.url");
                // Each URL is added once, so two disks on the same datastore give one entry. Disks
                // whose datastore is not found add nothing.
                if (ds != null && ds.equals(v.get("name")) && url != null && !out.contains(url.toString())) {
                    out.add(url.toString());
                }
            }
        }
        return out;
    }

    public ArrayList<String> getDatastoreUrlsOfVirtualMachine() throws Exception {
        // The loaded machine's current name is read from the server, and the machine is then
        // searched by that name again.
        return getDatastoreUrls((String) props(vmRef, "VirtualMachine", "name").get("name"));
    }

    public String getVmxPathName(String name) throws Exception {
        ManagedObjectReference ref = findByName("VirtualMachine", name);
        // Null for an unknown name. Otherwise the result is the datastore path of the .vmx file,
        // such as [ds1] web/web.vmx.
        return ref == null ? null : (String) props(ref, "VirtualMachine", "summary.config.vmPathName").get("summary.config.vmPathName");
    }

    /** The local folder of a datastore (its URL when it is a file: or ds:// URL reachable here), or null. */
    private File datastoreFolder(String datastoreName) throws Exception {
        ManagedObjectReference ds = findByName("Datastore", datastoreName);
        if (ds == null) {
            return null;
        }
        Object url = props(ds, "Datastore", "summary.url").get("summary.url");
        if (url == null) {
            return null;
        }
        String s = url.toString();
        if (s.startsWith("file:")) {
            return new File(URI.create(s));
        }
        if (s.startsWith("ds://")) {
            return new File(s.substring("ds://".length()));
        }
        return new File(s);
    }

    /** The folder of the named machine on its datastore. */
    public File getVMFolder(String name) throws Exception {
        String vmx = getVmxPathName(name);
        String ds = datastoreOf(vmx);
        File root = ds == null ? null : datastoreFolder(ds);
        if (root == null) {
            return null;
        }
        // Example: [ds1] web/web.vmx on the datastore folder root gives root/web/web.vmx, and so
        // the folder root/web.
        String rel = vmx.substring(vmx.indexOf(']') + 1).trim();
        return new File(root, rel).getParentFile();
    }

    /** The folder of that name on the datastore. */
    public File getDatastoreFolder(String datastoreName, String folder) throws Exception {
        File root = datastoreFolder(datastoreName);
        return root == null ? null : new File(root, folder);
    }

    public boolean checkFolderExistence(String datacenterName, String datastoreName, String folder) throws Exception {
        File dir = getDatastoreFolder(datastoreName, folder);
        return dir != null && dir.exists();
    }

    /** Moves a file between folders of the datastores (the source one, else the destination one). */
    public void moveDatastoreFileTask(String destinationFolder, String fileName, boolean isInsideDirectory, String sourceFolder,
            Long hostId, String sourceDatastore, String destinationDatastore) throws Exception {
        // When the file is not inside a directory, the source is the datastore's root folder.
        File from = getDatastoreFolder(sourceDatastore, isInsideDirectory ? sourceFolder : "");
        File to = getDatastoreFolder(destinationDatastore, destinationFolder);
        if (from == null || to == null) {
            throw new Exception("The datastores " + sourceDatastore + " / " + destinationDatastore + " are not reachable");
        }
        // The destination folder is created if it is missing, and any file of the same name there
        // is replaced.
        to.mkdirs();
        Files.move(new File(from, fileName).toPath(), new File(to, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The API version and CPU vendor/model of the host. */
    public JSONObject getHostApiVersionAndCpuDescription(Long hostId) throws Exception {
        ManagedObjectReference host = hostOf(hostId);
        if (host == null) {
            return null;
        }
        // Only the API version and CPU model go into the result. The answer is null when the host
        // record or the host is not found.
        Map<String, Object> p = props(host, "HostSystem", "config.product.apiVersion", "summary.hardware.cpuModel", "hardware.cpuPkg");
        JSONObject out = new JSONObject();
        out.put("API_VERSION", p.get("config.product.apiVersion"));
        out.put("CPU_DESCRIPTION", p.get("summary.hardware.cpuModel"));
        return out;
    }

    /** True when the host has the CPU features (cpuid levels) the loaded machine was started with. */
    public boolean checkQueryVMotionCompatibilty(Long destinationHostId) throws Exception {
        ManagedObjectReference host = hostOf(destinationHostId);
        if (host == null || vmConfig == null) {
            return false;
        }
        Object features = props(host, "HostSystem", "hardware.cpuFeature").get("hardware.cpuFeature");
        // Every CPU feature mask of the loaded machine needs a host feature at the same cpuid
        // level, with the same vendor when the mask names one. Example: masks at levels 0 and 1
        // need host entries at both. With no masks the answer is true, and a host without a
        // feature list fails on the first mask.
        for (HostCpuIdInfo mask : vmConfig.getCpuFeatureMask()) {
            boolean found = false;
            if (features instanceof List) {
                for (Object o : (List<?>) features) {
                    HostCpuIdInfo f = (HostCpuIdInfo) o;
                    found |= f.getLevel() == mask.getLevel() && (mask.getVendor() == null || mask.getVendor().equals(f.getVendor()));
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    // ---- creating and registering machines ----

    /** New BIOS and instance uuids that no machine on the server uses. */
    public JSONObject generateUuids(Long hostId) throws Exception {
        String bios;
        String instance;
        do {
            // Random uuids are drawn until the server finds no machine with them. The BIOS uuid is
            // searched with instanceUuid false and the instance uuid with it true.
            bios = UUID.randomUUID().toString();
        } while (vimPort.findByUuid(serviceContent.getSearchIndex(), null, bios, true, false) != null);
        do {
            instance = UUID.randomUUID().toString();
        } while (vimPort.findByUuid(serviceContent.getSearchIndex(), null, instance, true, true) != null);
        return new JSONObject().put("BIOS_UUID", bios).put("INSTANCE_UUID", instance);
    }

    public void printUuid(Long operationId, String name, JSONObject uuids) {
        LogWriter.virtual.info("VMOperations.printUuid(" + operationId + "," + name + ") " + uuids);
    }

    private ManagedObjectReference vmFolder() {
        // New and registered machines are placed under rootRef, the same reference that inventory
        // searches start from.
        return rootRef;
    }

    private ManagedObjectReference pool(JSONObject resourcePool) throws Exception {
        // A null resource pool object gives null, and otherwise the pool is found by its
        // resPoolName.
        return resourcePool == null ? null : findByName("ResourcePool", resourcePool.optString("resPoolName", null));
    }

    /** Creates the machine from the configuration backed up at vmPath (VMConfigStore) on the host. */
    public boolean createVM(String vmPath, String newName, String oldName, Long hostId, JSONObject resourcePool, boolean isOverwrite,
            Long operationId, Long backupVmId, JSONObject options) throws Exception {
        LogWriter.virtual.info("API called: VMOperations.createVM(" + vmPath + "," + newName + "," + oldName + "," + hostId + ")");
        // VMConfigStore reads back the configuration stored at vmPath, and only its name is
        // replaced.
        VirtualMachineConfigSpec spec = VMConfigStore.restoreVMConfigInfo(vmPath, true);
        spec.setName(newName);
        // When the pool or host lookup finds nothing, the null reference is passed on as it is.
        Object result = taskResult(vimPort.createVMTask(vmFolder(), spec, pool(resourcePool), hostOf(hostId)));
        // On success the new machine becomes the loaded one, so the restore methods that follow
        // write onto its disks. On failure the loaded machine is left as it was and false is
        // returned.
        if (result instanceof ManagedObjectReference) {
            vmRef = (ManagedObjectReference) result;
            vmName = newName;
            vmConfig = (VirtualMachineConfigInfo) props(vmRef, "VirtualMachine", "config").get("config");
            return true;
        }
        return false;
    }

    /** Creates an empty copy of the machine (configuration only) on the host; answers the new machine's disks. */
    public JSONArray createDuplicateVM(String newName, String oldName, Long hostId, JSONObject resourcePool, boolean isNewUuid,
            VirtualMachineConfigSpec spec, String datastoreName, Long operationId) throws Exception {
        LogWriter.virtual.info("API called: VMOperations.createDuplicateVM(" + newName + "," + oldName + "," + hostId + ")");
        // The caller's spec object is changed in place: its name, its uuids when asked for, and
        // each disk's file name.
        spec.setName(newName);
        if (isNewUuid) {
            JSONObject uuids = generateUuids(hostId);
            spec.setUuid(uuids.getString("BIOS_UUID"));
            spec.setInstanceUuid(uuids.getString("INSTANCE_UUID"));
        }
        for (VirtualDeviceConfigSpec change : spec.getDeviceChange()) {
            if (change.getDevice() instanceof VirtualDisk) {
                VirtualDisk d = (VirtualDisk) change.getDevice();
                String file = d.getFileName() == null ? "" : d.getFileName();
                // Each disk file moves into a folder named after the new machine on the chosen
                // datastore and keeps its base name. Example: [old] src/src_1.vmdk with datastore
                // ds2 and name copy becomes [ds2] copy/src_1.vmdk.
                d.setFileName("[" + datastoreName + "] " + newName + "/" + file.substring(file.lastIndexOf('/') + 1));
            }
        }
        Object result = taskResult(vimPort.createVMTask(vmFolder(), spec, pool(resourcePool), hostOf(hostId)));
        if (!(result instanceof ManagedObjectReference)) {
            throw new Exception("The machine " + newName + " could not be created");
        }
        // The new machine is not made the loaded one. Only its disk descriptions are returned,
        // read from its config.
        return getDiskDetails((ManagedObjectReference) result);
    }

    /** Registers the .vmx file of the machine (in folder newName of the datastore) on the host of that uuid. */
    public ManagedObjectReference registerVM(String hostUuid, String datacenterName, String datastoreName, String resourcePoolName,
            Hashtable vmDetails, String newName) throws Exception {
        LogWriter.virtual.info("API called: VMOperations.registerVM(" + hostUuid + "," + datastoreName + "," + newName + ")");
        // Example: datastore ds1, newName copy and VM_NAME web give [ds1] copy/web.vmx. The
        // machine is registered as a machine, not a template.
        String path = "[" + datastoreName + "] " + newName + "/" + vmDetails.get("VM_NAME") + ".vmx";
        Object result = taskResult(vimPort.registerVMTask(vmFolder(), path, newName, false,
                findByName("ResourcePool", resourcePoolName), hostByUuid(hostUuid)));
        if (!(result instanceof ManagedObjectReference)) {
            throw new Exception("The machine " + newName + " could not be registered");
        }
        // The registered machine becomes the loaded one and its config is read, as after createVM.
        vmRef = (ManagedObjectReference) result;
        vmName = newName;
        vmConfig = (VirtualMachineConfigInfo) props(vmRef, "VirtualMachine", "config").get("config");
        return vmRef;
    }

    public ManagedObjectReference registerVirtualMachine(String vmxFileName, String newName, JSONObject resourcePool, Long hostId,
            String datastoreName, String datacenterName, String folder) throws Exception {
        LogWriter.virtual.info("API called: VMOperations.registerVirtualMachine(" + vmxFileName + "," + newName + "," + hostId + ")");
        String path = "[" + datastoreName + "] " + folder + "/" + vmxFileName;
        Object result = taskResult(vimPort.registerVMTask(vmFolder(), path, newName, false, pool(resourcePool), hostOf(hostId)));
        if (!(result instanceof ManagedObjectReference)) {
            throw new Exception("The machine " + newName + " could not be registered");
        }
        // Unlike registerVM, the reference is only returned, and the loaded machine stays as it
        // was.
        return (ManagedObjectReference) result;
    }

    /** Gives the registered machine the configuration of the source (disks renamed into its folder); answers its disks. */
    public JSONArray reconfigVirtualMachine(String datastoreName, String newName, String folder, VirtualMachineConfigSpec spec,
            ManagedObjectReference vm, ArrayList<Hashtable> originalDiskNames, String vmxFileName, JSONObject uuids) throws Exception {
        LogWriter.virtual.info("API called: VMOperations.reconfigVirtualMachine(" + newName + "," + folder + ")");
        // Only the name, memory, CPU count, cores per socket, change tracking and, when given, the
        // two uuids are sent. Other parts of spec, including its devices, are not applied here.
        VirtualMachineConfigSpec change = new VirtualMachineConfigSpec();
        change.setName(newName);
        change.setMemoryMB(spec.getMemoryMB());
        change.setNumCPUs(spec.getNumCPUs());
        change.setNumCoresPerSocket(spec.getNumCoresPerSocket());
        change.setChangeTrackingEnabled(true);
        if (uuids != null) {
            // optString with a null default leaves a uuid unset when the key is absent, so the
            // server keeps the machine's current value.
            change.setUuid(uuids.optString("BIOS_UUID", null));
            change.setInstanceUuid(uuids.optString("INSTANCE_UUID", null));
        }
        if (!waitForTask(vimPort.reconfigVMTask(vm, change))) {
            throw new Exception("The machine " + newName + " could not be reconfigured");
        }
        return getDiskDetails(vm);
    }

    /** The file names of the machine's disks and the names they get in the new folder. */
    public ArrayList<Hashtable> getOriginalDiskNames(String newFolder) {
        ArrayList<Hashtable> out = new ArrayList<Hashtable>();
        for (VirtualDisk d : disks(snapConfig != null ? snapConfig : vmConfig)) {
            Hashtable<String, Object> h = new Hashtable<String, Object>();
            String file = d.getFileName() == null ? "" : d.getFileName();
            h.put("DISK_ID", d.getKey());
            h.put("ORIGINAL_NAME", file);
            // Example: [ds1] web/web_1.vmdk with newFolder copy gives NEW_NAME copy/web_1.vmdk.
            h.put("NEW_NAME", newFolder + "/" + file.substring(file.lastIndexOf('/') + 1));
            out.add(h);
        }
        return out;
    }

    /**
     * The configuration of the machine (stage 0: as it is; stage 2: after a fresh snapshot is taken for the
     * incremental copy, whose configuration is answered).
     */
    public VirtualMachineConfigInfo getVMConfigInfo(String uuid, Long operationId, Long vmId, int stage, int migrationType) throws Exception {
        LogWriter.virtual.info("API called: VMOperations.getVMConfigInfo(" + uuid + "," + operationId + "," + stage + ")");
        // A machine is loaded by instance uuid only when none is loaded yet, so an already loaded
        // machine is used even if uuid names another.
        if (vmRef == null && !loadVMObject(null, uuid, true)) {
            throw new Exception("No virtual machine with uuid " + uuid);
        }
        if (stage == 2) {
            // Stage 2 always takes a new snapshot, replacing any held reference, and answers the
            // snapshot's config rather than the live one.
            if (!createSnapshot(false, "RMP migration " + operationId) || !loadSnapShotData()) {
                throw new Exception("The snapshot for the migration could not be taken");
            }
            return snapConfig;
        }
        vmConfig = (VirtualMachineConfigInfo) props(vmRef, "VirtualMachine", "config").get("config");
        // Stage 0 takes a snapshot only when none is held, and a failed snapshot is not an error
        // here. Any other stage just re-reads the live config.
        if (stage == 0 && snapMor == null && createSnapshot(false, "RMP migration " + operationId)) {
            loadSnapShotData();
        }
        return vmConfig;
    }

    /** Writes the machine's configuration into the folder (VMConfigStore). */
    public void backupVMConfig(String folder) throws Exception {
        LogWriter.virtual.info("API called: VMOperations.backupVMConfig(" + folder + ")");
        new File(folder).mkdirs();
        // The snapshot's config is written when one is loaded, so the stored configuration matches
        // the disks read from that snapshot.
        VMConfigStore.backupVMConfigInfo(snapConfig != null ? snapConfig : vmConfig, folder);
    }

    /**
     * Moves the loaded machine to the host and datastore: it is unregistered and registered again from its
     * .vmx file on the destination host, as the server here offers no relocation call.
     */
    public void relocateVM(String hostUuid, Hashtable vmDetails, String datastoreName, String resourcePoolName) throws Exception {
        LogWriter.virtual.info("API called: VMOperations.relocateVM(" + hostUuid + "," + datastoreName + ")");
        // Path and name are read before unregistering, while the reference still names a
        // registered machine.
        String path = (String) props(vmRef, "VirtualMachine", "summary.config.vmPathName").get("summary.config.vmPathName");
        String name = (String) props(vmRef, "VirtualMachine", "name").get("name");
        // From here the machine is out of the inventory. If the registration below fails, the
        // exception is thrown while the machine stays unregistered.
        vimPort.unregisterVM(vmRef);
        Object result = taskResult(vimPort.registerVMTask(vmFolder(), path, name, false, findByName("ResourcePool", resourcePoolName), hostByUuid(hostUuid)));
        if (!(result instanceof ManagedObjectReference)) {
            throw new Exception("The machine " + name + " could not be registered on the host " + hostUuid);
        }
        // The loaded reference now points at the machine on the destination host, and vmConfig is
        // not re-read here.
        vmRef = (ManagedObjectReference) result;
    }

    /**
     * Mounts an NFS export as a datastore on the host. The server here offers no datastore-system call, so
     * the datastore is only found when it is mounted already; errorMsg tells otherwise.
     */
    public JSONObject createNASDatastore(String hostUuid, String datacenterName, String mountFolderPath, String nfsServerName,
            String nfsUserName, String nfsPassword, String datastoreName, String datastoreUrl) throws Exception {
        JSONObject result = new JSONObject();
        // Only a lookup by datastore name happens, and the NFS server and path appear only in the
        // error text.
        ManagedObjectReference ds = findByName("Datastore", datastoreName);
        if (ds == null) {
            // When the datastore is missing, callers get an empty DATASTORE_URL and an errorMsg
            // rather than an exception.
            result.put("DATASTORE_URL", "");
            result.put("errorMsg", "The NFS datastore " + datastoreName + " (" + nfsServerName + ":" + mountFolderPath + ") is not mounted on the host");
            return result;
        }
        result.put("DATASTORE_URL", props(ds, "Datastore", "summary.url").get("summary.url"));
        return result;
    }

    // ---- guest operations ----

    /** Guest file operations need the guest operations manager, which the server here does not offer. */
    public boolean checkGuestCredentials(String userName, String password) {
        LogWriter.virtual.severe("VMOperations.checkGuestCredentials(): guest operations are not offered by the server " + hostURL);
        return false;
    }

    public boolean guestFileRestore(String userName, String password, boolean isWindows, String source, String destination, boolean isOverwrite) {
        // Always logs and returns false, and no file is copied.
        LogWriter.virtual.severe("VMOperations.guestFileRestore(" + source + "): guest operations are not offered by the server " + hostURL);
        return false;
    }

    public boolean guestFolderRestore(String userName, String password, String folderPath, boolean isOverwrite) {
        // Always logs and returns false, and no folder is copied.
        LogWriter.virtual.severe("VMOperations.guestFolderRestore(" + folderPath + "): guest operations are not offered by the server " + hostURL);
        return false;
    }
}
