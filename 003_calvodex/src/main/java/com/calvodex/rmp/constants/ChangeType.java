/*
 * Names the kinds of change an object can undergo, each with an id and a single-bit mask, and
 * reads combined masks through NumberUtil. isDeleted, isCreated and isRecycled test one bit each,
 * while getActualChangeType and IsObjectAdded scan the ids NumberUtil returns for a mask.
 */
package com.calvodex.rmp.constants;

import com.calvodex.me.util.NumberUtil;
import com.calvodex.rmp.common.LogWriter;

public enum ChangeType {
	Modified(0), Created(1), Added(2), Deleted(3), Moved(4), Renamed(5), Recycled(6),ReAdded(7),UnTracked(8) ;
	
	public int id;
	public int maskValue; // bit of this change type in a change type mask
	
	public static int highValue = -1;
	static {
		ChangeType changeTypes[] = ChangeType.values();
		highValue = changeTypes[changeTypes.length - 1].id;
	}
	
	ChangeType(int id) {
		this.id = id;
		// Each id gets its own bit, e.g. Deleted with id 3 gets 1 << 3 = 8; ids 0 to 31 give
		// distinct bits, while 32 would wrap back to bit 0.
		maskValue = 1 << id;
	}
	
	public static Integer[] getChangeTypeIdsFromMaskedValue(Integer changeTypeMask) {
        return NumberUtil.getOnePosition(changeTypeMask, highValue);
    }
	
	public static int getMaxChangeTypeId(int changeTypeMask){
		return NumberUtil.getMaxSetBit(changeTypeMask, highValue) ;
	}
	
	public static int getMaxChangeTypeMaskValue(int changeTypeMask){
		return NumberUtil.getMaxSetBitMaskValue(changeTypeMask,highValue);
	}
	
	/**
	 * A mask of 10 holds Created (2) and Deleted (8): 10 & 8 == 8, so this returns true, and
	 * isCreated returns true for it as well.
	 */
	public static boolean isDeleted(int maskValue){
		if((maskValue & Deleted.maskValue ) == Deleted.maskValue ){
			return true ;
		}
		return false ;
	}
	
	public static boolean isCreated(int maskValue){
		if((maskValue & Created.maskValue) == Created.maskValue){
			return true ;
		}
		return false ;
	}
	
	public static boolean isRecycled(int maskValue){
		if((maskValue & Recycled.maskValue) == Recycled.maskValue){
			return true ;
		}
		return false ;
	}
	
	/**
	 * Returns the first id from NumberUtil's result that is not Added, ReAdded or UnTracked; if
	 * none is found or NumberUtil throws, it returns 0, the id of Modified.
	 */
	public static int getActualChangeType(int changeType) {        
	try {            
			Integer changetypes[] = NumberUtil.getOnePosition(changeType,highValue);            
			for(int i=0;i<changetypes.length;i++){                
					if(changetypes[i] != ChangeType.Added.id && changetypes[i] != ChangeType.ReAdded.id && changetypes[i] != ChangeType.UnTracked.id){                    
					return changetypes[i];                
				}            
			}        
			}
		   catch(Exception e) {           
			LogWriter.general.warning(String.format("ChangeType.getActualChangeType %s", e));        
			}        
		return 0;
		}
	    
	
	   /**
	    * True when any id from the mask is Added, ReAdded or Created; false when none is, or when
	    * the call throws.
	    */
	   public static boolean IsObjectAdded(int changeType){        
		   try {            
			   Integer changetypes[] = NumberUtil.getOnePosition(changeType,highValue);            
			   for(int i=0;i<changetypes.length;i++){                
					if(changetypes[i] == ChangeType.Added.id || changetypes[i] == ChangeType.ReAdded.id || changetypes[i] == ChangeType.Created.id){                   
						return true;                
						}            
				}        
				} 
			   catch(Exception e) {            
				       LogWriter.general.warning(String.format("ChangeType.getActualChangeType %s", e));        
				       }        
	 
	           return false;    
	           }

}
