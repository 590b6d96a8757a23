package com.calvodex.ads.fw.popup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A configured popup (ADSPopupSelection row) with its data models in order; the popup page
 * receives it as JSON (getConfigData).
 */
public class PopupSelection {

    private final JSONObject details;
    private final List<PopupDataModel> pdms = new ArrayList<PopupDataModel>();

    PopupSelection(JSONObject details) {
        this.details = details;
    }

    void addPDM(PopupDataModel pdm) {
        pdms.add(pdm);
    }

    /** @return the data model of that id, null when the popup has none */
    public PopupDataModel getPDM(Long pdmId) {
        for (PopupDataModel pdm : pdms) {
            if (pdmId != null && pdmId.equals(pdm.getPDMId())) {
                return pdm;
            }
        }
        return null;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        for (Iterator<String> it = details.keys(); it.hasNext();) {
            String key = it.next();
            json.put(key, details.get(key));
        }
        JSONArray models = new JSONArray();
        for (PopupDataModel pdm : pdms) {
            models.put(pdm.toJSONObject());
        }
        json.put("PDMS", models);
        return json;
    }
}
