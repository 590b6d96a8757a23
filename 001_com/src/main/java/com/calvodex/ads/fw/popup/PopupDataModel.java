package com.calvodex.ads.fw.popup;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * One data model (tab) of a popup: which object type it lists (OBJECT_TYPE_ID), in which view
 * model (VIEW_MODEL_ID), and whether one or many objects may be picked (IS_SINGLE_OR_MULTIPLE).
 * Built by PopupSingleton from an ADSPopupDataModel row.
 */
public class PopupDataModel {

    private final JSONObject details;

    PopupDataModel(JSONObject details) {
        this.details = details;
    }

    public Long getPDMId() {
        return details.has("PDM_ID") ? details.getLong("PDM_ID") : null;
    }

    public Integer getObjectTypeId() {
        return details.has("OBJECT_TYPE_ID") ? details.getInt("OBJECT_TYPE_ID") : null;
    }

    public Integer getViewModelId() {
        return details.has("VIEW_MODEL_ID") ? details.getInt("VIEW_MODEL_ID") : null;
    }

    public String getIsSingleOrMultiple() {
        return details.optString("IS_SINGLE_OR_MULTIPLE", "multiple");
    }

    public JSONObject toJSONObject() {
        JSONObject copy = new JSONObject();
        for (Iterator<String> it = details.keys(); it.hasNext();) {
            String key = it.next();
            copy.put(key, details.get(key));
        }
        return copy;
    }
}
