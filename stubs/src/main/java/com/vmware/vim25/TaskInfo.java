// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): the state of a server
// task; the tasks of the in-memory server are carried out when they are made, so they read as finished.
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class TaskInfo {

    /**
     * Holds only some fields of the SDK's TaskInfo; the SDK class also carries others, such as
     * name, locked, cancelled, cancelable, reason and eventChainId.
     */
    protected String key;
    protected ManagedObjectReference task;
    protected String descriptionId;
    protected ManagedObjectReference entity;
    protected String entityName;
    protected TaskInfoState state;
    protected Object result;
    protected LocalizedMethodFault error;
    protected Integer progress;
    protected XMLGregorianCalendar queueTime;
    protected XMLGregorianCalendar startTime;
    protected XMLGregorianCalendar completeTime;

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public ManagedObjectReference getTask() {
        return task;
    }

    public void setTask(ManagedObjectReference value) {
        this.task = value;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public void setDescriptionId(String value) {
        this.descriptionId = value;
    }

    public ManagedObjectReference getEntity() {
        return entity;
    }

    public void setEntity(ManagedObjectReference value) {
        this.entity = value;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String value) {
        this.entityName = value;
    }

    public TaskInfoState getState() {
        return state;
    }

    public void setState(TaskInfoState value) {
        this.state = value;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object value) {
        this.result = value;
    }

    public LocalizedMethodFault getError() {
        return error;
    }

    public void setError(LocalizedMethodFault value) {
        this.error = value;
    }

    public Integer getProgress() {
        return progress;
    }

    public void setProgress(Integer value) {
        this.progress = value;
    }

    public XMLGregorianCalendar getQueueTime() {
        return queueTime;
    }

    public void setQueueTime(XMLGregorianCalendar value) {
        this.queueTime = value;
    }

    public XMLGregorianCalendar getStartTime() {
        return startTime;
    }

    public void setStartTime(XMLGregorianCalendar value) {
        this.startTime = value;
    }

    public XMLGregorianCalendar getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(XMLGregorianCalendar value) {
        this.completeTime = value;
    }
}
