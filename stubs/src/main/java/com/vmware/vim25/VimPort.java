// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): the port VimService
// hands out. Like a JAX-WS port it is a BindingProvider: the server it talks to is the one of the endpoint address
// in its request context, and it keeps the session cookie that retrieveServiceContent opens. The server is the
// in-memory VimServer of that endpoint; nothing goes over the network.
package com.vmware.vim25;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.EndpointReference;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;

final class VimPort implements VimPortType, BindingProvider {

    private final Map<String, Object> requestContext = new ConcurrentHashMap<String, Object>();
    private final Map<String, Object> responseContext = new ConcurrentHashMap<String, Object>();
    /**
     * Kept whatever SESSION_MAINTAIN_PROPERTY says, whereas a JAX-WS port sends its session cookie
     * back only when that property is true.
     */
    private volatile String sessionCookie;

    /**
     * A plain Binding, not the SOAPBinding a JAX-WS SOAP port has, so a cast to SOAPBinding fails;
     * handlers set here are stored but never run.
     */
    private final Binding binding = new Binding() {
        @SuppressWarnings("rawtypes")
        private List<Handler> handlers = new ArrayList<Handler>();

        @SuppressWarnings("rawtypes")
        @Override
        public List<Handler> getHandlerChain() {
            return new ArrayList<Handler>(handlers);
        }

        @SuppressWarnings("rawtypes")
        @Override
        public void setHandlerChain(List<Handler> chain) {
            handlers = chain == null ? new ArrayList<Handler>() : new ArrayList<Handler>(chain);
        }

        @Override
        public String getBindingID() {
            return "http://schemas.xmlsoap.org/wsdl/soap/http";
        }
    };

    VimPort() {
    }

    // ---- BindingProvider ----

    @Override
    public Map<String, Object> getRequestContext() {
        return requestContext;
    }

    @Override
    public Map<String, Object> getResponseContext() {
        return responseContext;
    }

    @Override
    public Binding getBinding() {
        return binding;
    }

    /**
     * A JAX-WS SOAP port returns a W3C endpoint reference here; this stub always throws.
     */
    @Override
    public EndpointReference getEndpointReference() {
        throw new UnsupportedOperationException("The in-memory vSphere server has no WS-Addressing endpoint reference");
    }

    @Override
    public <T extends EndpointReference> T getEndpointReference(Class<T> clazz) {
        throw new UnsupportedOperationException("The in-memory vSphere server has no WS-Addressing endpoint reference");
    }

    // ---- the server ----

    private VimServer server() throws RuntimeFaultFaultMsg {
        Object address = requestContext.get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY);
        VimServer server;
        try {
            server = VimServer.get(address == null ? null : address.toString(), false);
        } catch (IOException | RuntimeException e) {
            throw new RuntimeFaultFaultMsg("Cannot read the inventory of " + address + ": " + e.getMessage(), e);
        }
        if (server == null) {
            throw new RuntimeFaultFaultMsg("No vSphere server known at " + address);
        }
        return server;
    }

    private VimServer session() throws RuntimeFaultFaultMsg {
        VimServer server = server();
        server.requireSession(sessionCookie);
        return server;
    }

    private static void check(ManagedObjectReference ref, ManagedObjectReference expected) throws RuntimeFaultFaultMsg {
        if (ref == null || !expected.getType().equals(ref.getType())) {
            throw new RuntimeFaultFaultMsg("InvalidArgument: " + ref + " is not a " + expected.getType());
        }
    }

    // ---- VimPortType ----

    @Override
    public ServiceContent retrieveServiceContent(ManagedObjectReference serviceInstance) throws RuntimeFaultFaultMsg {
        VimServer server = server();
        check(serviceInstance, server.serviceInstance);
        String cookie = UUID.randomUUID().toString();
        server.openSession(cookie);
        sessionCookie = cookie;
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        headers.put("Set-Cookie", Collections.singletonList("vmware_soap_session=\"" + cookie + "\"; Path=/; HttpOnly; Secure;"));
        // Only this call fills the response context, while a JAX-WS port replaces it after every
        // call.
        responseContext.put(MessageContext.HTTP_RESPONSE_HEADERS, headers);
        ServiceContent content = new ServiceContent();
        content.setRootFolder(server.rootFolder);
        content.setPropertyCollector(server.propertyCollector);
        content.setSessionManager(server.sessionManager);
        content.setSearchIndex(server.searchIndex);
        return content;
    }

    @Override
    public UserSession login(ManagedObjectReference sessionManager, String userName, String password, String locale)
            throws InvalidLocaleFaultMsg, InvalidLoginFaultMsg, RuntimeFaultFaultMsg {
        VimServer server = server();
        check(sessionManager, server.sessionManager);
        return server.login(sessionCookie, userName, password, locale);
    }

    @Override
    public void logout(ManagedObjectReference sessionManager) throws RuntimeFaultFaultMsg {
        VimServer server = server();
        check(sessionManager, server.sessionManager);
        server.logout(sessionCookie);
    }

    @Override
    public List<ObjectContent> retrieveProperties(ManagedObjectReference propertyCollector, List<PropertyFilterSpec> specSet)
            throws RuntimeFaultFaultMsg {
        VimServer server = session();
        check(propertyCollector, server.propertyCollector);
        return server.retrieveProperties(specSet);
    }

    @Override
    public ManagedObjectReference findByUuid(ManagedObjectReference searchIndex, ManagedObjectReference datacenter, String uuid,
            boolean vmSearch, Boolean instanceUuid) throws RuntimeFaultFaultMsg {
        VimServer server = session();
        check(searchIndex, server.searchIndex);
        return server.findByUuid(datacenter, uuid, vmSearch, instanceUuid);
    }

    @Override
    public DiskChangeInfo queryChangedDiskAreas(ManagedObjectReference vm, ManagedObjectReference snapshot, int deviceKey,
            long startOffset, String changeId) throws RuntimeFaultFaultMsg {
        return session().queryChangedDiskAreas(vm, snapshot, deviceKey, startOffset, changeId);
    }

    @Override
    public ManagedObjectReference createSnapshotTask(ManagedObjectReference vm, String name, String description, boolean memory,
            boolean quiesce) throws RuntimeFaultFaultMsg {
        // memory and quiesce are ignored, so the snapshot never holds memory state as the SDK's
        // server does when memory is true.
        return session().createSnapshot(vm, name, description);
    }

    @Override
    public ManagedObjectReference removeSnapshotTask(ManagedObjectReference snapshot, boolean removeChildren, Boolean consolidate)
            throws RuntimeFaultFaultMsg {
        // consolidate is ignored.
        return session().removeSnapshot(snapshot, removeChildren);
    }

    @Override
    public ManagedObjectReference powerOnVMTask(ManagedObjectReference vm, ManagedObjectReference host) throws RuntimeFaultFaultMsg {
        return session().powerOn(vm, host);
    }

    @Override
    public ManagedObjectReference powerOffVMTask(ManagedObjectReference vm) throws RuntimeFaultFaultMsg {
        return session().powerOff(vm);
    }

    @Override
    public ManagedObjectReference reconfigVMTask(ManagedObjectReference vm, VirtualMachineConfigSpec spec) throws RuntimeFaultFaultMsg {
        return session().reconfigure(vm, spec);
    }

    @Override
    public ManagedObjectReference createVMTask(ManagedObjectReference folder, VirtualMachineConfigSpec config,
            ManagedObjectReference pool, ManagedObjectReference host) throws RuntimeFaultFaultMsg {
        // The resource pool argument is ignored.
        return session().createVm(folder, config, host);
    }

    @Override
    public ManagedObjectReference registerVMTask(ManagedObjectReference folder, String path, String name, boolean asTemplate,
            ManagedObjectReference pool, ManagedObjectReference host) throws RuntimeFaultFaultMsg {
        // The resource pool argument is ignored.
        return session().registerVm(folder, path, name, asTemplate, host);
    }

    @Override
    public void unregisterVM(ManagedObjectReference vm) throws RuntimeFaultFaultMsg {
        session().unregister(vm);
    }

    @Override
    public ManagedObjectReference destroyTask(ManagedObjectReference entity) throws RuntimeFaultFaultMsg {
        return session().destroy(entity);
    }
}
