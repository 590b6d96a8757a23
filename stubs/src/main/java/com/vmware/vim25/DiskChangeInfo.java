// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): the changed areas of a
// virtual disk within the window [startOffset, startOffset + length).
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class DiskChangeInfo {

    protected long startOffset;
    protected long length;
    protected List<DiskChangeExtent> changedArea;

    public long getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(long value) {
        this.startOffset = value;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long value) {
        this.length = value;
    }

    /** The live list: changes to it change this object. */
    public List<DiskChangeExtent> getChangedArea() {
        if (changedArea == null) {
            changedArea = new ArrayList<DiskChangeExtent>();
        }
        return this.changedArea;
    }
}
