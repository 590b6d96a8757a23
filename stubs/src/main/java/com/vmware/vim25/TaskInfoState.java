// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): the state of a server
// task.
package com.vmware.vim25;

public enum TaskInfoState {

    QUEUED("queued"),
    RUNNING("running"),
    SUCCESS("success"),
    ERROR("error");

    private final String value;

    TaskInfoState(String value) {
        this.value = value;
    }

    /** The wire name, e.g. "queued". */
    public String value() {
        return value;
    }

    public static TaskInfoState fromValue(String v) {
        for (TaskInfoState c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
