// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): one changed area of a
// virtual disk, in bytes.
package com.vmware.vim25;

public class DiskChangeExtent {

    protected long start;
    protected long length;

    public long getStart() {
        return start;
    }

    public void setStart(long value) {
        this.start = value;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long value) {
        this.length = value;
    }
}
