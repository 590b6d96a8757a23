/*
 * Recovery status codes are these constants' ordinals, so their order fixes the numbers: Failure
 * is 0 and Success is 1.
 */
package com.calvodex.rmp.recovery.dataobjects;

public enum RecoveryErrorId {
    Failure,
    Success,
    ObjectAlreadyDeleted,
    ObjectDeleted,
    ErrorWhileDeletingObject,
    AutoRecycleDisabled;
    
    /**
     * Maps null to -1, true to Success's ordinal and false to Failure's.
     */
    public static int getDefaultErrorCode(Boolean status){
        try{
            if(status == null){
                return -1;
            }
            if(status){
                return Success.ordinal();
            }
            else{
                return Failure.ordinal();
            }
        }
        catch(Exception ex){
            return -1;
        }
    }
}
