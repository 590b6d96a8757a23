/*
 * Defines the per-operating-system operations that manage one node, where each call takes the
 * node's NodeConfiguration as its whole input. Twelve of the operations report their outcome as a
 * JSONObject, and the two compatibility checks return a boolean.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.node;

import org.json.JSONObject;

public interface BaseOSHandler
{
	public JSONObject addNode(NodeConfiguration node) throws Exception;
	public JSONObject deleteNode(NodeConfiguration node) throws Exception;
	public JSONObject startServerFun(NodeConfiguration node) throws Exception;
	public JSONObject stopServerFun(NodeConfiguration node) throws Exception;
	public JSONObject editConfiguration(NodeConfiguration node) throws Exception;
	public JSONObject verifyCredentials(NodeConfiguration node) throws Exception;
	public JSONObject updateStaticSettings(NodeConfiguration node) throws Exception;
	public JSONObject retryInstallation(NodeConfiguration node) throws Exception;
	public JSONObject updateJVMOptions(NodeConfiguration node) throws Exception;
	public boolean javaCompatibilityCheck(NodeConfiguration node) throws Exception;
	/**
	 * checkProductJRECompatibility, checkFolderPermission and revert declare no checked exception,
	 * so implementations must deal with failures inside them.
	 */
	public boolean checkProductJRECompatibility(NodeConfiguration node);
	public JSONObject checkFolderPermission(NodeConfiguration node);
	public JSONObject checkIPconfig(NodeConfiguration node) throws Exception;
	public JSONObject revert(NodeConfiguration node);

}
