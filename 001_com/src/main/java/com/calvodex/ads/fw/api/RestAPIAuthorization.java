package com.calvodex.ads.fw.api;

import javax.servlet.http.HttpServletRequest;

/**
 * Decides whether a REST API request may run.
 */
public interface RestAPIAuthorization
{
	public boolean isAuthorized(HttpServletRequest request) throws Exception;
}
