// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): the server's service
// content: the references of its root folder and managers.
package com.vmware.vim25;

public class ServiceContent {

    protected ManagedObjectReference rootFolder;
    protected ManagedObjectReference propertyCollector;
    protected ManagedObjectReference sessionManager;
    protected ManagedObjectReference searchIndex;

    public ManagedObjectReference getRootFolder() {
        return rootFolder;
    }

    public void setRootFolder(ManagedObjectReference value) {
        this.rootFolder = value;
    }

    public ManagedObjectReference getPropertyCollector() {
        return propertyCollector;
    }

    public void setPropertyCollector(ManagedObjectReference value) {
        this.propertyCollector = value;
    }

    public ManagedObjectReference getSessionManager() {
        return sessionManager;
    }

    public void setSessionManager(ManagedObjectReference value) {
        this.sessionManager = value;
    }

    public ManagedObjectReference getSearchIndex() {
        return searchIndex;
    }

    public void setSearchIndex(ManagedObjectReference value) {
        this.searchIndex = value;
    }
}
