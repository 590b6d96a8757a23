/*
 * Holds one result's recovered entities in insertion order; the list is created in the
 * constructor, so addObject works straight away.
 */
package com.calvodex.rmp.recovery.dataobjects;

import java.util.ArrayList;

public class RecoveredData {
    
    public ArrayList<RecoveredEntity> restoredEntities;
    
    public RecoveredData() {
        restoredEntities = new ArrayList<RecoveredEntity>();
    }
    
    public void addObject(RecoveredEntity restoredEntity){
        restoredEntities.add(restoredEntity);
    }
}
