/*
 * Declares the operations a node handler implements, each taking a NodeConfiguration. Most return
 * a JSONObject; getArchitecture returns a String, and the two compatibility checks and
 * copyConfigFile return boolean values. Every method except checkProductJRECompatibility declares
 * throws Exception, so callers must handle failures from almost every call.
 */
package com.calvodex.rmp.es.node;

import org.json.JSONObject;

public interface BaseESOSHandler {

    JSONObject deleteNode(NodeConfiguration nodeConfig, String nodeType) throws Exception;

    
    JSONObject addNode(NodeConfiguration nodeConfig) throws Exception;
    
    JSONObject startServerFun(NodeConfiguration nodeConfig) throws Exception;
    
    JSONObject stopServerFun(NodeConfiguration nodeConfig) throws Exception;
    
    JSONObject editConfigration(NodeConfiguration nodeConfig) throws Exception;
        
    JSONObject verifyCredentials(NodeConfiguration nodeConfigSessionObject) throws Exception;

    JSONObject updateStaticSettings(NodeConfiguration nodeObj) throws Exception; 

    JSONObject retryInstallation(NodeConfiguration nodeConfigSessionObject) throws Exception;

    JSONObject updateJVMOptions(NodeConfiguration nodeConfig) throws Exception;
    
    String getArchitecture(NodeConfiguration enNodeConf) throws Exception;
    
    boolean javaCompatibilityCheck(NodeConfiguration nodeconfig) throws Exception;
    
    /**
     * Unlike every other method here, this one declares no checked exception, so implementations
     * must handle their own failures or throw unchecked ones.
     */
    boolean checkProductJRECompatibility(NodeConfiguration nodeconfig);
    
    JSONObject checkFolderPermission(NodeConfiguration nodeconfig) throws Exception;
    
    JSONObject checkIPconfig(NodeConfiguration nodeconfig) throws Exception;

    Boolean copyConfigFile(NodeConfiguration nodeconfig) throws Exception;
    
}
