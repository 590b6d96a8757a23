package com.calvodex.ads.fw.taglib;

import org.json.JSONObject;

/**
 * A place in a page where a layout is drawn, identified by its layout tag id. It carries the
 * request parameters of the components drawn there (for example "tabId", "duration"); LayoutBean
 * puts it on the request as "layoutTag" before a component's data provider runs.
 * Each call of getLayoutTag gives a fresh tag, so parameters never leak between requests.
 */
public class LayoutTag {

    private JSONObject params = null;

    private LayoutTag() {
    }

    /** Every layout tag starts with no parameters; the id only names the place in the page. */
    public static LayoutTag getLayoutTag(Long layoutTagId) {
        return new LayoutTag();
    }

    public JSONObject getParams() {
        return params;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }
}
