/*
 * Supplies a single I18N instance that holds three bundle base names, the default, JavaScript and
 * change-DB names, read from the current product's parameters. It resolves a bundle for a locale
 * by passing the matching name to the inherited getBundle.
 */
package com.calvodex.rmp.common.i18n;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Locale;

import org.json.JSONObject;

public class Rmpi18n extends I18N {

	/**
	 * Lazily created under the class lock; base names come from the product parameters at first
	 * successful call only.
	 */
	public static Rmpi18n i18n = null;
	private static final String CHANGE_DB_RESOURCE_BUNDLE_NAME = "CHANGE_DB_RESOURCE_BUNDLE_NAME";
	private static final String RESOURCE_BUNDLE_NAME = "RESOURCE_BUNDLE_NAME";
	private static final String JS_RESOURCE_BUNDLE_NAME = "JS_RESOURCE_BUNDLE_NAME";
	
	private String changeDBBaseName = null;
	private String defaultBaseName = null;
	private String defaultJSBaseName = null;

	public static synchronized Rmpi18n getInstance() throws Exception{

		if( i18n == null) {
			Rmpi18n instance = new Rmpi18n();
			// If reading the parameters throws, the exception propagates and i18n stays null, so a
			// later call retries.
			JSONObject params = CommonUtil.getProductParamValue(CommonUtil.getProductId());
			// A key absent from the parameters leaves its base name null.
			if(params.has(RESOURCE_BUNDLE_NAME)){
				instance.setDefaultBaseName(params.get(RESOURCE_BUNDLE_NAME).toString());
			}
			if(params.has(JS_RESOURCE_BUNDLE_NAME)){
				instance.setDefaultJSBaseName(params.get(JS_RESOURCE_BUNDLE_NAME).toString());
			}
			if(params.has(CHANGE_DB_RESOURCE_BUNDLE_NAME)){
				instance.setChangeDBBaseName(params.get(CHANGE_DB_RESOURCE_BUNDLE_NAME).toString());
			}
			i18n = instance;
		}
		return i18n;
	}

	
	public void setDefaultBaseName(String baseName) throws Exception {
		defaultBaseName = baseName;
	}

	
	public void setDefaultJSBaseName(String baseName) throws Exception {
		defaultJSBaseName = baseName;
	}
	
	private void setChangeDBBaseName(String changeDBBaseName){
		this.changeDBBaseName = changeDBBaseName;
	}
	
	/**
	 * The three getters differ only in which stored base name they pass along with the locale.
	 */
	public ADSResourceBundle getBundle(Locale locale) throws Exception{
		return getBundle(defaultBaseName,locale);
	}
	
	public ADSResourceBundle getJSBundle(Locale locale) throws Exception{
		return getBundle(defaultJSBaseName,locale);
	}
	public ADSResourceBundle getChangeDBBundle(Locale locale) throws Exception{
		return getBundle(changeDBBaseName,locale);
	}
}
