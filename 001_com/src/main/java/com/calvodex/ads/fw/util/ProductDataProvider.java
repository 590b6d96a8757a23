package com.calvodex.ads.fw.util;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

/**
 * What a product tells the ads framework about itself for its pages: the browser title, its
 * default accounts and the display name of its application domain.
 */
public abstract class ProductDataProvider {

	public abstract String getBrowserTitle(HttpServletRequest request);

	public abstract JSONArray getAllDefaultAccounts();

	public abstract String getProductApplicationDomainDisplayName();
}
