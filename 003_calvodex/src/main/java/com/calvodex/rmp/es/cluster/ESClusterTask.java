/*
 * Holds one cluster action together with its node configuration, two node mappers and module, so
 * the action can run on another thread. run passes the stored fields to
 * ESClusterActions.executeAction and logs any Exception instead of letting it escape the thread.
 */
package com.calvodex.rmp.es.cluster;

import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.es.node.NodeMapper;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ESClusterTask implements Runnable{

    private String action;
    private NodeConfiguration prop;
    private NodeMapper nodeMapper;
    private NodeMapper changeNodeMapper;
    private NodeMapper.Modules module;
    
     public ESClusterTask(String action,NodeConfiguration prop,NodeMapper nodeMapper,NodeMapper changeNodeMapper,NodeMapper.Modules module) {
        this.action=action;
        this.prop=prop;
        this.nodeMapper=nodeMapper;
        this.changeNodeMapper=changeNodeMapper;
        this.module=module;
    }

    @Override
    public void run() {
        try {
            ESClusterActions.executeAction(action,prop,nodeMapper,changeNodeMapper,module);
        } catch (Exception ex) {
            // The log call has a null message, so only the exception and its stack trace are
            // recorded.
            Logger.getLogger(ESClusterTask.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
}
