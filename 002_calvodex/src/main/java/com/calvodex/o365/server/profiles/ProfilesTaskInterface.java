/*
 * Contract for a profile task that runs on a JSON input and reports its thread state.
 */
package com.calvodex.o365.server.profiles;

import org.json.JSONObject;

public interface ProfilesTaskInterface
{
	public void executeTask(JSONObject subJsonobject);
	public Thread.State getThreadState();
}
