/*
 * Holds one recovered object with its attribute results, and settles attributes left in the
 * failure state from a list of error ids.
 */
package com.calvodex.rmp.recovery.dataobjects;

import com.calvodex.rmp.ad.gpo.manager.GpoUtil;
import com.calvodex.rmp.errors.RMPErrorId;

import java.util.ArrayList;

import org.apache.commons.lang3.math.NumberUtils;

public class RecoveredEntity {

    public RecoveredObjectInfo obj;
    public ArrayList<RecoveredAttributeInfo> attrs;

    public RecoveredEntity(){
        attrs = new ArrayList<RecoveredAttributeInfo>();
    }

    public RecoveredEntity(RecoveredObjectInfo obj, ArrayList<RecoveredAttributeInfo> attrs) {
        this.obj = obj;
        this.attrs = attrs;
    }

    /**
     * Returns true if any attribute ends in the Success state. On an empty list, failed attributes
     * get the success value. With two or more ids, a numeric attrId that GpoUtil reports as a GPO
     * setting gets the second id and other failed attributes get the first, so [5, 9] gives 9 and
     * 5.
     */
    public boolean updateAttributeStatus(ArrayList<Long> errorId) {
        boolean isAnyAttrRestored = false;
        int length = errorId.size();
        for (RecoveredAttributeInfo attr : attrs) {
            if (attr.state == RecoveryErrorId.Failure.ordinal()) {
                if(length==0){
                    attr.state = RMPErrorId.SUCCESS.value;
                }
                else if(length > 1 && NumberUtils.isDigits(attr.attrId) && GpoUtil.isGPOSetting(Integer.parseInt(attr.objType), Integer.parseInt(attr.attrId))){
                    attr.state = errorId.get(1);
                }
                else{
                    attr.state = errorId.get(0);
                }
            }
            if (attr.state == RecoveryErrorId.Success.ordinal()) {
                isAnyAttrRestored = true;
            }
        }
        return isAnyAttrRestored;
    }
}
