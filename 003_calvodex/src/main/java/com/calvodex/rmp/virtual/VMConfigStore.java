/*
 * Saves a VMware virtual machine's configuration to a VirtualMachine_Summary.xml file and rebuilds
 * a VirtualMachineConfigSpec from that file. On the backup side, populateGetterSetter walks the
 * config by reflection, pairs each setter of the target spec class with a getter on the source
 * object, and recurses into nested objects and lists to build a JSON tree, which is then written
 * out as XML. On the restore side, the XML is parsed back to JSON; processJSON instantiates the
 * class named under "Class" and calls the setters named in each "setter###type" key, while
 * processJSONArray builds the elements of list properties. The marker values ##innerLevel,
 * ##addAll and ##interfaceHandling written by the backup side must match the prefixes the restore
 * side checks. The isCreate flag decides whether devices and CPU masks are added or edited, and
 * whether MAC settings are kept.
 */
package com.calvodex.rmp.virtual;

import com.calvodex.rmp.common.LogWriter;
import com.vmware.vim25.ArrayUpdateOperation;
import com.vmware.vim25.HostCpuIdInfo;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualIDEController;
import com.vmware.vim25.VirtualKeyboard;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineCpuIdInfoSpec;
import com.vmware.vim25.VirtualMachineVMCIDevice;
import com.vmware.vim25.VirtualPCIController;
import com.vmware.vim25.VirtualPS2Controller;
import com.vmware.vim25.VirtualPointingDevice;
import com.vmware.vim25.VirtualSIOController;
import com.vmware.vim25.VmConfigInfo;
import com.vmware.vim25.VmConfigSpec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class VMConfigStore {
	
	/**
	 * Returns null when the summary file is absent or when any step throws, since the exception is
	 * only logged. With isCreate true, the spec is shaped for a new VM: devices and CPU id entries
	 * use ADD, MAC addresses are dropped and the address type becomes "generated"; otherwise EDIT
	 * is used and stored values are kept.
	 */
	public static VirtualMachineConfigSpec restoreVMConfigInfo(String storagePath, boolean isCreate) {
		LogWriter.virtual.info("API called: VMConfigStore.restoreVMConfigInfo("+storagePath+","+isCreate+")");
		VirtualMachineConfigSpec vmSpec = null;
		try {
			// storagePath is joined directly to the file name, so it must already end with a path
			// separator; "/vm/a/" gives "/vm/a/VirtualMachine_Summary.xml".
			String newPath = storagePath + "VirtualMachine_Summary.xml";
			File sFile = new File(newPath);
			if (!sFile.exists()) {
				LogWriter.virtual.severe("Config Info Missing.");
				return null;
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(sFile)));
			String line;
			String fileString = "";
			JSONObject fulConfig;
			try {
				// Lines are joined with no separator, so the XML reaches the parser as one string.
				while ((line = br.readLine()) != null) {
					fileString+=line;
				}
			    // The root JSON object is the top-level object written by backupVMConfigInfo, so
			    // its "Class" key names VirtualMachineConfigSpec.
			    fulConfig = XML.toJSONObject(fileString);
			} finally {
				br.close();
			}
			// processJSON returns whatever class the "Class" entry names, so this cast fails, and
			// the method returns null, if the stored root is a different type.
			vmSpec = (VirtualMachineConfigSpec) processJSON(fulConfig, isCreate);
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		LogWriter.virtual.info("Return value: " + "vmSpec");
		return vmSpec;
	}

    /**
     * Builds the elements for one ##addAll list, where objClass is the element type the target
     * list expects. Two element types get special handling: the stored objects are device or
     * CPU-id objects read from the hardware, so each is wrapped in the matching spec type. If one
     * element throws, the loop stops and the list built so far is returned.
     */
    private static List processJSONArray(JSONArray jobj, String objClass, boolean isCreate) {
        List alList = new ArrayList();
        Class[] paramTypes = new Class[1];
        try {
            for (int i = 0; i < jobj.length(); i++) {
                // The stored elements parse to HostCpuIdInfo, and each is wrapped in a
                // VirtualMachineCpuIdInfoSpec whose operation is ADD for a new VM and EDIT
                // otherwise.
                if (objClass.equals("com.vmware.vim25.VirtualMachineCpuIdInfoSpec")) {
                    HostCpuIdInfo finalObj = (HostCpuIdInfo) processJSON(jobj.getJSONObject(i), isCreate);
                    VirtualMachineCpuIdInfoSpec vmm = new VirtualMachineCpuIdInfoSpec();
                    if (isCreate) {
                    	vmm.setOperation(ArrayUpdateOperation.ADD);
                    } else {
                    	vmm.setOperation(ArrayUpdateOperation.EDIT);
                    }
                    vmm.setInfo(finalObj);
                    alList.add(vmm);
                } else if (objClass.equals("com.vmware.vim25.VirtualDeviceConfigSpec")) {
                	VirtualDevice vdd = (VirtualDevice) processJSON(jobj.getJSONObject(i), isCreate);
                	VirtualDeviceConfigSpec vdSpec = new VirtualDeviceConfigSpec();
                	if (isCreate) {
                		vdSpec.setOperation(VirtualDeviceConfigSpecOperation.ADD);
                	} else {
                		vdSpec.setOperation(VirtualDeviceConfigSpecOperation.EDIT);
                	}
                	vdSpec.setDevice(vdd);
                	alList.add(vdSpec);
                } else {
                    // Scalar elements were stored by toString, so they are parsed back from text;
                    // for example, a stored 4000 under java.lang.Integer becomes Integer 4000.
                    if (objClass.equals("java.lang.Integer")) {
                        alList.add(Integer.parseInt(jobj.get(i).toString()));
                    } else if (objClass.equals("java.lang.Long")) {
                        alList.add(Long.parseLong(jobj.get(i).toString()));
                    } else if (objClass.equals("java.lang.String")) {
                        alList.add(jobj.get(i).toString());
                    } else {
                        // Any other element type is taken to be a nested object with its own
                        // "Class" key.
                        alList.add(processJSON(jobj.getJSONObject(i), isCreate));
                    }
                }
            }
        } catch (Exception e) {
            // The array is logged with the trace so that the element that failed can be found in
            // its contents.
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            LogWriter.virtual.severe("jobj : "+jobj);
        }
        return alList;
    }

    /**
     * Throws if the config cannot be serialized, and creates the storage directory if it is
     * missing; as with restore, storagePath must end with a separator.
     */
    public static void backupVMConfigInfo(VirtualMachineConfigInfo cmconfInfo, String storagePath) throws Exception {
		LogWriter.virtual.info("API called: VMConfigStore.backupVMConfigInfo( VirtualMachineConfigInfo cmconfInfo ," +storagePath+")");
		OutputStream ostream = null;
		try {
            JSONObject jso = populateGetterSetter(cmconfInfo);
            // populateGetterSetter returns null only when reflection throws, so a failed read
            // stops the backup before any file is touched.
            if (jso == null)
                throw new Exception("Unable to read the VM configuration");
            File sFile = new File(storagePath);
            if (!sFile.exists())
                sFile.mkdirs();

            String newPath = storagePath + "VirtualMachine_Summary.xml";
            sFile = new File(newPath);
            if (!sFile.exists())
                sFile.createNewFile();
            // FileOutputStream truncates an existing file, so a new backup fully replaces the old
            // summary.
            ostream = new FileOutputStream(sFile);
            // The bytes are written in the platform default charset; strings are URL-encoded
            // during serialization, so property text is ASCII.
            ostream.write(XML.toString(jso).getBytes());
        } finally {
            if (ostream != null) {
                ostream.close();
            }
        }
    }

    /**
     * Rebuilds one object from a JSON node written by populateGetterSetter. Each key has the form
     * "setterName###parameterClass". Its value is either the text of a plain property or a marker
     * naming a second key that holds the payload. Nested objects and lists are built recursively
     * from XML strings. Errors are logged and the partly filled object (or null, if instantiation
     * failed) is returned, so one bad property does not discard the rest.
     */
    private static Object processJSON(JSONObject jobj, boolean isCreate) {
        Object obj = null;
        try {
            Class[] paramTypes = new Class[1];
            // "Class" holds text such as "class com.vmware.vim25.VirtualMachineConfigSpec", and
            // the second word is the class name.
            String clsName = jobj.get("Class").toString().split(" ")[1];
            if (clsName != null) {
	            Class cls = Class.forName(clsName);
	            // The class needs a public no-argument constructor.
	            obj = cls.newInstance();
	            Iterator pitr = jobj.keys();
	            while (pitr.hasNext()) {
	                /*
	                 * KEY - method name###class name
	                 */
	                String key = (String) pitr.next();
	                String value = jobj.get(key.toString()).toString();
	                // An empty value for any key not typed as String is read as "true"; String
	                // properties keep the empty text.
	                if (value.equals("") && !key.endsWith("###java.lang.String")) {
	                    value = "true";
	                }
	                // Marker keys such as "##innerLevel-setX" are also visited by this loop, but
	                // their values are payloads rather than markers, so they fall through to the
	                // last branch, which skips them by key prefix.
	                if (value.startsWith("##inner")) {
	                    if (jobj.has(value)) {
		                    String val = jobj.get(value).toString();
		                    String[] keyArr = key.split("###");
		                    String methodName = keyArr[0];
		                    String objectClass = keyArr[1];
		                    // Empty and "true" payloads are skipped, so no empty nested object is
		                    // built.
		                    if (val != null && !val.equals("") && !val.equals("true")) {
		                        Object innObj = processJSON(XML.toJSONObject(val), isCreate);
		                        if (innObj != null) {
		                            Class clas = Class.forName(objectClass);
		                            paramTypes[0] = clas;
		                            Method method = cls.getMethod(methodName, paramTypes);
		                            // A setParent whose parameter type directly extends
		                            // VirtualDeviceFileBackingInfo is logged and left unset; any
		                            // other setParent is applied.
		                            if (methodName.equalsIgnoreCase("setParent")) {
		                            	LogWriter.virtual.severe("setparent class name : "+objectClass);
		                                if (clas.getSuperclass().toString().split(" ")[1].equalsIgnoreCase("com.vmware.vim25.VirtualDeviceFileBackingInfo")) {
		                                	LogWriter.virtual.severe("value not set: "+objectClass);
		                                } else {
		                                	method.invoke(obj, innObj);
		                                }
		                            } else if (innObj instanceof VmConfigInfo) {
		                            	// A VmConfigInfo payload is turned into a VmConfigSpec by
		                            	// copying only installBootRequired, installBootStopDelay
		                            	// and ipAssignment, because the spec setter needs the spec
		                            	// type.
		                            	VmConfigSpec vmConfigSpec = new VmConfigSpec();
		                            	vmConfigSpec.setInstallBootRequired(((VmConfigInfo)innObj).isInstallBootRequired());
		                            	vmConfigSpec.setInstallBootStopDelay(((VmConfigInfo)innObj).getInstallBootStopDelay());
		                            	vmConfigSpec.setIpAssignment(((VmConfigInfo)innObj).getIpAssignment());
		                            	method.invoke(obj, vmConfigSpec);
		                            } else {
		                            	method.invoke(obj, innObj);
		                            }
		                        }
		                    }
	                    }
	                } else if (value.startsWith("##addAll")) {
	                	// For list markers, the key's first part is the list getter name, for
	                	// example "getDevice" (both pairing lists hold the getter name for lists),
	                	// and the second part is the element class.
	                	Class[] noparams = new Class[0];
	                    String[] keyArr = key.split("###");
	                    String methodName = keyArr[0];
	                    String objectClass = keyArr[1];
	                    if (value != null && !value.equals("") && jobj.has(value)) {
		                    String val = jobj.get(value).toString();
		                    if (val != null && !val.equals("true") && !val.equals("")) {
		                        JSONObject js = XML.toJSONObject(val);
		                        JSONArray jarr;
		                        if (js.has("JSONArray")) {
		                            // a list of one element comes back from the XML as that element
		                            jarr = js.optJSONArray("JSONArray") != null ? js.getJSONArray("JSONArray") : new JSONArray().put(js.get("JSONArray"));
		                        } else if (js.has(methodName)) {
		                            jarr = js.getJSONArray(methodName);
		                        } else {
		                        	LogWriter.virtual.severe("js : " + js + " does not contain methodName : " + methodName);
		                        	continue;
		                        }
		                        // A key with no matching array is logged and skipped by the
		                        // continue above, before this point.
		                        List alList = processJSONArray(jarr, objectClass, isCreate);
	                            // The getter is called and the elements are added to the list it
	                            // returns, so restore only works if that getter returns the
	                            // object's own list.
	                            Method method = cls.getMethod(methodName, noparams);
	                            List blList = (List) method.invoke(obj, null);
	                            blList.addAll(alList);
		                    }
	                    }
	                } else if (value.startsWith("##interfaceHandling")) {
	                	// Restores enum properties. The payload is the constant name written from
	                	// Enum.name().
	                	Class[] noparams = new Class[0];
	                    String[] keyArr = key.split("###");
	                    String methodName = keyArr[0];
	                    String objectClass = keyArr[1];
	                    if (value != null && !value.equals("") && jobj.has(value)) {
		                    String val = jobj.get(value).toString();
		                    if (val != null && !val.equals("")) {
		                        Class inh = Class.forName(objectClass);
		                        // The getter is derived by replacing the first "set" with "get";
		                        // its current value serves only as the receiver for the static
		                        // valueOf call below.
		                        Method method = cls.getMethod(methodName.replaceFirst("set", "get"), noparams);
		                        Object innerObj = method.invoke(obj, null);
		                        paramTypes[0] = Class.forName("java.lang.String");
		                        // valueOf(String) on the enum class turns the stored name back
		                        // into the constant; a name that is not a constant throws and ends
		                        // the processing of this object.
		                        method = inh.getMethod("valueOf", paramTypes);
		                        Object levelObj = method.invoke(innerObj, val);
		                        paramTypes[0] = inh;
		                        method = cls.getMethod(methodName, paramTypes);
		                        method.invoke(obj, levelObj);
		                    }
	                    }
	                } else {
		                // The Class entry and the payload keys behind markers are not setter keys,
		                // so they are skipped here.
		                if (!(key.equals("Class")) && !(key.startsWith("##inner")) && !(key.startsWith("##addAll")) && !(key.startsWith("##interfaceHandling"))) {
		                    String[] keyArr = key.split("###");
		                    Method method;
		                    method = null;
		                    String methodName = keyArr[0];
		                    String objectClass = keyArr[1];
		                    if (value != null && !value.equals("")) {
		                        // The "...Basic" pseudo-types from setKeyValue select a setter
		                        // with a primitive parameter; for example,
		                        // "setNumCPUs###java.lang.IntegerBasic" with "2" calls
		                        // setNumCPUs(int 2).
		                        if (objectClass.equals("java.lang.IntegerBasic")) {
		                            Integer intObj = new Integer(value);
		                            paramTypes[0] = Integer.TYPE;
		                            method = cls.getMethod(methodName, paramTypes);
		                            method.invoke(obj, intObj.intValue());
		                        } else if (objectClass.equals("java.lang.BooleanBasic")) {
		                            Boolean boolObj = new Boolean(value);
		                            paramTypes[0] = Boolean.TYPE;
		                            method = cls.getMethod(methodName, paramTypes);
		                            method.invoke(obj, boolObj.booleanValue());
		                        } else if (objectClass.equals("java.lang.LongBasic")) {
		                            Long longObj = new Long(value);
		                            paramTypes[0] = Long.TYPE;
		                            method = cls.getMethod(methodName, paramTypes);
		                            method.invoke(obj, longObj.longValue());
		                        } else {
		                            if (objectClass.equals("java.lang.String") || objectClass.equals("java.lang.Object")) {
		                                Class clas = Class.forName(objectClass);
		                                paramTypes[0] = clas;
		                                method = cls.getMethod(methodName, paramTypes);
                                        // For a new VM the stored MAC is dropped and the address
                                        // type is forced to "generated", so the new VM is given
                                        // its own address rather than the saved one.
                                        if (isCreate && methodName.equals("setMacAddress")) {
                                            continue;
                                        } else if (isCreate && methodName.equals("setAddressType")) {
                                            method.invoke(obj, "generated");
                                        } else {
                                            try {
                                                // Values were URL-encoded during backup, so they are
                                                // decoded here; if decoding throws, the raw text is
                                                // passed instead.
                                                method.invoke(obj, URLDecoder.decode(value, "UTF-8"));
                                            } catch (Exception e) {
                                                method.invoke(obj, value);
                                            }
                                        }
                                    } else {
		                                Class clas = Class.forName(objectClass);
		                                paramTypes[0] = clas;
		                                // Other types are built from text by the first public
		                                // constructor that has a String parameter; for example,
		                                // java.lang.Integer("4") for an Integer setter. If no such
		                                // constructor exists, the property is left unset.
		                                Constructor[] ctors = clas.getConstructors();
		                                Object val = null;
		                                for (int i = 0; i < ctors.length && val == null; i++) {
		                                    Class[] ctorParams = ctors[i].getParameterTypes();
		                                    for (int j = 0; j < ctorParams.length; j++) {
		                                        if (ctorParams[j].getName().equals("java.lang.String")) {
		                                            val = ctors[i].newInstance(value);
		                                            break;
		                                        }
		                                    }
		                                }
		                                if (val != null) {
		                                    method = cls.getMethod(methodName, paramTypes);
		                                    method.invoke(obj, val);
		                                }
		                            }
		                        }
		                    }
		                }
	                }
	            }
            } else {
            	LogWriter.virtual.severe("Unable to get the Class to be created");
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return obj;
    }

    /**
     * Turns one object into a flat JSON node keyed by "setter###type". It enumerates the setters
     * and list getters of the spec class that corresponds to the object's class, reads each value
     * through a getter of the same name on the source object (or on its hardware), and stores
     * nested objects, lists and enums as XML strings behind marker keys. It returns an empty
     * object for null or skipped device types, and null if reflection throws.
     */
    private static JSONObject populateGetterSetter(Object vbi) {
        try {
            JSONObject json = new JSONObject();
            if (vbi == null) {
                return json;
            } else if ((vbi instanceof VirtualIDEController
                    || vbi instanceof VirtualPS2Controller
                    || vbi instanceof VirtualPCIController
                    || vbi instanceof VirtualSIOController
                    || vbi instanceof VirtualKeyboard
                    || vbi instanceof VirtualMachineVMCIDevice
                    || vbi instanceof VirtualPointingDevice)){
                // These controller and input devices are serialized as empty objects, and the list
                // code drops empty objects, so they are not written into the saved device list.
                return json;
            } else {
                // Config info types are replaced by their spec counterparts, so the setters come
                // from the spec class, which is also the class restore will create.
                String clsName = vbi.getClass().toString().split(" ")[1];
                if (clsName.equals("com.vmware.vim25.VirtualMachineConfigInfo")) {
                    clsName = "com.vmware.vim25.VirtualMachineConfigSpec";
                }
                if (clsName.equals("com.vmware.vim25.VmConfigInfo")) {
                	clsName = "com.vmware.vim25.VmConfigSpec";
                }
	            checkAndPut(json, "Class", "class " + clsName);
	            Class targetClass = Class.forName(clsName);
	            Method[] methods = targetClass.getMethods();
	            Class sourceClass = Class.forName(vbi.getClass().toString().split(" ")[1]);
	            // Maps each parameter or return type to parallel GETTER and SETTER lists; entries
	            // at the same index form one getter/setter pair, so both lists must always grow
	            // together.
	            Hashtable methString = new Hashtable();
	            String replaceStr = "get";
	            for (int i = 0; i < methods.length; i++) {
	                // For a one-argument setter, the parameter type string is "class X" or
	                // "interface X" (taken as X), a primitive name, or a generic form such as
	                // "java.util.List<X>", which has no space and is used whole.
	                if (methods[i].getParameterTypes().length == 1 && methods[i].getName().startsWith("set")) {
	                	String classType = methods[i].getGenericParameterTypes()[0].toString();
	                    String key = classType;
	                    if (classType.split(" ").length > 1) {
	                    	key = classType.split(" ")[1];
	                    }
	                    key = setKeyValue(key);
	                    if (key != null) {
	                        Hashtable methodDetails = (Hashtable)methString.get(key);
	                        replaceStr = "get";
	                        if (methodDetails == null) {
	                            methodDetails = new Hashtable();
	                        }
	                        ArrayList getList = (ArrayList)methodDetails.get("GETTER");
	                        ArrayList setList = (ArrayList)methodDetails.get("SETTER");
	                        // Both lists are stored together, so either both exist or neither
	                        // does.
	                        if (getList == null || setList == null) {
	                            getList = new ArrayList();
	                            setList = new ArrayList();
	                        }
	                        // Boolean getters use the "is" prefix, so setFoo(boolean) is paired
	                        // with isFoo.
	                        if (key.endsWith("Boolean") || key.endsWith("BooleanBasic")) {
	                            replaceStr = "is";
	                        }
	                        getList.add(methods[i].getName().replaceFirst("set", replaceStr));
	                        setList.add(methods[i].getName());
	                        methodDetails.put("GETTER", getList);
	                        methodDetails.put("SETTER", setList);
	                        methString.put(key, methodDetails);
	                    }
	                } else if (methods[i].getParameterTypes().length == 0 && methods[i].getName().startsWith("get")) {
	                    // A no-argument getter is kept only when it returns a List; both pairing
	                    // lists then hold the getter name, which is why restore calls that name to
	                    // reach the list.
	                    String classType = methods[i].getGenericReturnType().toString();
	                    String key = classType;
	                    if (classType.split(" ").length > 1) {
	                    	key = classType.split(" ")[1];
	                    }
	                    key = setKeyValue(key);
	                    if (key.startsWith("java.util.List")) {
	                        Hashtable methodDetails = (Hashtable)methString.get(key);
	                        if (methodDetails == null) {
	                            methodDetails = new Hashtable();
	                        }
	                        ArrayList getList = (ArrayList)methodDetails.get("GETTER");
	                        ArrayList setList = (ArrayList)methodDetails.get("SETTER");
	                        if (getList == null || setList == null) {
	                            getList = new ArrayList();
	                            setList = new ArrayList();
	                        }
	                        setList.add(methods[i].getName());
	                        getList.add(methods[i].getName());
	                        methodDetails.put("GETTER", getList);
	                        methodDetails.put("SETTER", setList);
	                        methString.put(key, methodDetails);
	                    }
	                }
	            }
	            Iterator itr = methString.keySet().iterator();
        		Class[] noparams = new Class[0];
	            while (itr.hasNext()) {
	                String key = (String)itr.next();
	                Hashtable methodDetails = (Hashtable)methString.get(key);
	                ArrayList getList = (ArrayList)methodDetails.get("GETTER");
	                ArrayList setList = (ArrayList)methodDetails.get("SETTER");
	                Iterator git = getList.iterator();
	                Iterator sit = setList.iterator();
	                // The iterators advance together because each getter has exactly one setter at
	                // the same index.
	                while (git.hasNext()) {
	                    boolean isHardware = false;
	                    String getMethodName = (String)git.next();
	                    String setMethodName = (String)sit.next();
	                    Method method1 = null;
		                // These properties are read from the source's VirtualHardware instead of
		                // the config itself; getNumCPUs becomes getNumCPU and getDeviceChange
		                // becomes getDevice, so the device-change list is filled from the current
		                // devices.
		                if (getMethodName.equals("getMemoryMB") || getMethodName.equals("getNumCPUs") || getMethodName.equals("getNumCoresPerSocket") || getMethodName.equals("isVirtualSMCPresent") || getMethodName.equals("isVirtualICH7MPresent") || getMethodName.equals("getDeviceChange")) {
			                if (getMethodName.equals("getNumCPUs")){
			                	getMethodName = "getNumCPU";
			                } else if (getMethodName.equals("getDeviceChange")){
								getMethodName = "getDevice";
			                }
		                	Class hardwareClass = Class.forName("com.vmware.vim25.VirtualHardware");
		        			method1 = hardwareClass.getMethod(getMethodName, noparams);
		        			isHardware = true;
		                } else {
                			try {
                				// The spec's power-op property is named differently from the
                				// info's, so the getter name is mapped.
                				if(getMethodName.equals("getPowerOpInfo")) getMethodName = "getDefaultPowerOps";
                				method1 = sourceClass.getMethod(getMethodName, noparams);
                			} catch (Exception e) {
                                // A setter with no matching getter on the source is skipped rather
                                // than failing the whole object.
                                continue;
			        		}
		                }
	                    if (key.startsWith("java.lang.")) {
	                        /*
	                         * Basic Properties
	                         */
	                        if (isHardware) {
	                            // The hardware branch assumes the source is a
	                            // VirtualMachineConfigInfo, which is true only at the top level.
	                            checkAndPut(json, setMethodName + "###" + key, method1.invoke(((VirtualMachineConfigInfo)vbi).getHardware(), null));
	                        } else {
	                            /*
	                             * Identity and version properties are not stored
	                             */
	                            if (!(setMethodName.equals("setChangeVersion") || setMethodName.equals("setInstanceUuid") || setMethodName.equals("setLocationId") || setMethodName.equals("setUuid"))) {
	                                Object propVal = method1.invoke(vbi, null);
	                                if (propVal != null && (key.equals("java.lang.String") || key.equals("java.lang.Object"))) {
	                                    // String and Object values are URL-encoded so that the
	                                    // text survives the XML round trip; restore decodes them.
	                                    propVal = URLEncoder.encode(propVal.toString(), "UTF-8");
	                                }
	                                checkAndPut(json, setMethodName + "###" + key, propVal);
	                            }
	                        }
	                    } else if (key.startsWith("java.util.List")) {
	                        List<Object> listObj = null;
		                    if (isHardware) {
		                    	listObj = (List)method1.invoke(((VirtualMachineConfigInfo)vbi).getHardware(), null);
		                    } else {
		                    	listObj = (List)method1.invoke(vbi, null);
		                    }
	                        if (listObj != null) {
	                            JSONArray jarr = new JSONArray();
	                            Iterator itr2 = listObj.iterator();
	                            // The element class is the text between the angle brackets; for
	                            // example, "java.util.List<java.lang.String>" gives
	                            // "java.lang.String", whose elements are stored as plain text.
	                            String keyClass = key.substring(key.indexOf('<') + 1, key.indexOf('>'));
	                            boolean isSubProcess = true;
	                            if (keyClass.startsWith("java.lang.")) {
	                                isSubProcess = false;
	                            }
	                            while (itr2.hasNext()) {
	                                if (isSubProcess) {
	                                    JSONObject devDetail = populateGetterSetter(itr2.next());
	                                    // Empty or null element nodes, including the skipped
	                                    // device types, are left out of the array.
	                                    if (devDetail != null && devDetail.length() > 0) {
	                                    	jarr.put(devDetail);
	                                    }
	                                } else {
	                                    jarr.put(itr2.next().toString());
	                                }
	                            }
	                            if (jarr.length() > 0) {
	                                // Two entries are written: the setter key points to the
	                                // marker, and the marker key holds the array as XML under the
	                                // "JSONArray" tag that restore looks for.
	                                checkAndPut(json, setMethodName + "###" + keyClass, "##addAll-" + setMethodName);
	                                checkAndPut(json, "##addAll-" + setMethodName, XML.toString(jarr, "JSONArray"));
	                            }
	                        }
	                    } else {
			            JSONObject childObj = null;
	                    if (isHardware) {
	                    	childObj = populateGetterSetter(method1.invoke(((VirtualMachineConfigInfo)vbi).getHardware(), null));
		                } else {
		                	childObj = populateGetterSetter(method1.invoke(vbi, null));
		                }
	                    if (childObj != null && childObj.length() > 0) {
	                        Class enumClass = Class.forName(key);
	                        // Enums are stored by constant name behind an ##interfaceHandling
	                        // marker; other objects are stored as nested XML behind ##innerLevel.
	                        // Both happen only if the object serialized to a non-empty node.
	                        if (enumClass.isEnum()) {
	                            checkAndPut(json, setMethodName + "###" + key, "##interfaceHandling-" + setMethodName);
	                            checkAndPut(json, "##interfaceHandling-" + setMethodName, ((Enum)method1.invoke(vbi, null)).name());
	                        } else {
		                        checkAndPut(json, setMethodName + "###" + key, "##innerLevel-" + setMethodName);
		                        checkAndPut(json, "##innerLevel-" + setMethodName, XML.toString(childObj));
	                        }
	                    }
	                    }
	                }
	            }
	            // Any exception from the reflection above, including from nested calls, drops to
	            // the catch, and the method returns null.
	            return json;
	        }
        }catch (Exception e) {
        	LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * Null values are not written, so properties that were never set are absent from the file and
     * keep their defaults on restore.
     */
    private static void checkAndPut(JSONObject pObject, String key, Object val) {
        try {
            if (val != null) {
                pObject.put(key, val.toString());
            }
        }catch (Exception e) {
            LogWriter.virtual.severe( "Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Maps primitive type names to "...Basic" pseudo-class names, so that restore can tell a
     * primitive setter from a boxed one; for example, "int" becomes "java.lang.IntegerBasic". All
     * other names are returned unchanged.
     */
    private static String setKeyValue(String key) {
        String retVal = null;
        try {
            if (key.equals("long")) {
				retVal = "java.lang.LongBasic";
			} else if (key.equals("boolean")) {
				retVal = "java.lang.BooleanBasic";
			} else if (key.equals("int")) {
				retVal = "java.lang.IntegerBasic";
			} else if (key.startsWith("java.lang.")) {
				retVal = key;
			} else {
				retVal = key;
			}
		}catch (Exception e) {
			LogWriter.virtual.severe( "Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return retVal;
	}

}
