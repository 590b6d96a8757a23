package com.calvodex.ads.fw.popup;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The parameters of one popup data request, read from the JSON "params" the popup page sends:
 * popupId, pdmId, objectTypeId, viewModelId, domainName, nodeClicked, prevSelItems,
 * prevUnSelItems. A missing object type or view model is taken from the popup data model
 * (popupId, pdmId) in the popup configuration.
 */
public class PopupReqParams {

    private final JSONObject params;
    private Long loginId = null;

    public PopupReqParams(JSONObject params) {
        this.params = params != null ? params : new JSONObject();
    }

    public Long getPopupId() {
        return params.has("popupId") ? params.getLong("popupId") : 1L;
    }

    public Long getPDMId() {
        return params.has("pdmId") ? params.getLong("pdmId") : 1L;
    }

    public Integer getObjectTypeId() {
        if (params.has("objectTypeId")) {
            return params.getInt("objectTypeId");
        }
        PopupDataModel pdm = getPDM();
        return pdm != null ? pdm.getObjectTypeId() : null;
    }

    public Integer getViewModelId() {
        if (params.has("viewModelId")) {
            return params.getInt("viewModelId");
        }
        PopupDataModel pdm = getPDM();
        return pdm != null ? pdm.getViewModelId() : null;
    }

    private PopupDataModel getPDM() {
        PopupSelection selection = PopupSingleton.getInstance().getPopupSelection(getPopupId());
        return selection != null ? selection.getPDM(getPDMId()) : null;
    }

    public String getDomainName() {
        return params.optString("domainName", null);
    }

    public String getNodeClicked() {
        return params.optString("nodeClicked", null);
    }

    public JSONArray getPrevSelItems() {
        return toArray(params.opt("prevSelItems"));
    }

    public JSONArray getPrevUnSelItems() {
        return toArray(params.opt("prevUnSelItems"));
    }

    /** The items come as a JSON array, or as its text. */
    private static JSONArray toArray(Object items) {
        if (items instanceof JSONArray) {
            return (JSONArray) items;
        }
        if (items instanceof String && ((String) items).trim().startsWith("[")) {
            return new JSONArray((String) items);
        }
        return new JSONArray();
    }

    public void setLoginId(Long loginId) {
        this.loginId = loginId;
    }

    public Long getLoginId() {
        return loginId;
    }
}
