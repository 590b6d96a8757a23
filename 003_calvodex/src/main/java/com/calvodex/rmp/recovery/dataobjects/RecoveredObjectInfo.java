/*
 * Object-level part of a recovery result; the Boolean outcome is stored as a RecoveryErrorId
 * ordinal, the same kind of code attributes carry.
 */
package com.calvodex.rmp.recovery.dataobjects;

public class RecoveredObjectInfo {


    public RecoveredObjectInfo(String objId, String type, String name, String loc,
            Boolean success, Boolean isAllAttrsRestored, int succeedAttrCount, Boolean isReanimated) {
        this.id = objId;
        this.type = type;
        this.name = name;
        this.loc = loc;
        // true becomes 1 (Success) and false becomes 0 (Failure); a null success throws
        // NullPointerException on unboxing.
        this.success = success ? RecoveryErrorId.Success.ordinal() : RecoveryErrorId.Failure.ordinal();
        this.isAllAttrsRestored = isAllAttrsRestored;
        this.succeedAttrCount = succeedAttrCount;
        this.isReanimated = isReanimated;
    }
    
    public String id;
    public String type;
    public String name;
    public String loc;
    public int success;
    // whether all attributes are restored
    public Boolean isAllAttrsRestored;
    /** number of attributes that have been restored */
    public int succeedAttrCount;
    public Boolean isReanimated;
}
