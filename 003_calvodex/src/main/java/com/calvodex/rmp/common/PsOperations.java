/*
 * Operation kinds carrying codes 1 to 4 in operId; GpoBackup has ordinal 0 but operId 1.
 */
package com.calvodex.rmp.common;

public enum PsOperations {
    GpoBackup            	( 1 ),
    GpoRestore           	( 2 ),
    GpoDelete            	( 3 ),
    NetDom                 	( 4 );

    public int operId;

    PsOperations(int i) {
        this.operId = i;
    }
}
