package com.calvodex.ads.fw.popup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The popup configuration, read once from the database:
 * ADSPopupSelection (POPUP_ID, ...) the popups,
 * ADSPopupDataModel (PDM_ID, POPUP_ID, OBJECT_TYPE_ID, VIEW_MODEL_ID, IS_SINGLE_OR_MULTIPLE,
 * PRIORITY, ...) their data models,
 * ADSPopupObjectType (OBJECT_TYPE_ID, CLASS_NAME) the FillDataModel class of each object type and
 * ADSPopupViewModel (VIEW_MODEL_ID, CLASS_NAME, TILE_NAME) the DataModel class and tile of each
 * view model.
 */
public class PopupSingleton {

    private static Logger out = Logger.getLogger("ADSLogger");

    private static volatile PopupSingleton instance = null;

    private final Map<Long, PopupSelection> popups = new HashMap<Long, PopupSelection>();
    private final Map<Integer, String> objectTypes = new HashMap<Integer, String>();
    private final Map<Integer, Hashtable<String, String>> viewModels = new HashMap<Integer, Hashtable<String, String>>();

    private PopupSingleton() {
        load();
    }

    public static PopupSingleton getInstance() {
        if (instance == null) {
            synchronized (PopupSingleton.class) {
                if (instance == null) {
                    instance = new PopupSingleton();
                }
            }
        }
        return instance;
    }

    private void load() {
        try {
            DataObject selections = DataAccess.get("ADSPopupSelection", (Criteria) null);
            for (Iterator<Row> it = selections.getRows("ADSPopupSelection"); it.hasNext();) {
                JSONObject details = JSONUtil.getRowAsJSON(it.next());
                popups.put(details.getLong("POPUP_ID"), new PopupSelection(details));
            }
            DataObject pdms = DataAccess.get("ADSPopupDataModel", (Criteria) null);
            pdms.sortRows("ADSPopupDataModel", new SortColumn(Column.getColumn("ADSPopupDataModel", "PRIORITY"), true));
            for (Iterator<Row> it = pdms.getRows("ADSPopupDataModel"); it.hasNext();) {
                JSONObject details = JSONUtil.getRowAsJSON(it.next());
                PopupSelection selection = popups.get(details.optLong("POPUP_ID"));
                if (selection != null) {
                    selection.addPDM(new PopupDataModel(details));
                }
            }
            DataObject types = DataAccess.get("ADSPopupObjectType", (Criteria) null);
            for (Iterator<Row> it = types.getRows("ADSPopupObjectType"); it.hasNext();) {
                Row row = it.next();
                if (row.get("OBJECT_TYPE_ID") != null && row.get("CLASS_NAME") != null) {
                    objectTypes.put(((Number) row.get("OBJECT_TYPE_ID")).intValue(), (String) row.get("CLASS_NAME"));
                }
            }
            DataObject views = DataAccess.get("ADSPopupViewModel", (Criteria) null);
            for (Iterator<Row> it = views.getRows("ADSPopupViewModel"); it.hasNext();) {
                Row row = it.next();
                if (row.get("VIEW_MODEL_ID") == null) {
                    continue;
                }
                Hashtable<String, String> info = new Hashtable<String, String>();
                for (String col : new String[]{"CLASS_NAME", "TILE_NAME"}) {
                    if (row.get(col) != null) {
                        info.put(col, (String) row.get(col));
                    }
                }
                viewModels.put(((Number) row.get("VIEW_MODEL_ID")).intValue(), info);
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Cannot read the popup configuration", e);
        }
    }

    /** @return the popup of that id, null when it is not configured */
    public PopupSelection getPopupSelection(Long popupId) {
        return popups.get(popupId);
    }

    /** @return the FillDataModel class name of the object type, null when it is not configured */
    public String getObjectTypeInfo(Integer objectTypeId) {
        return objectTypes.get(objectTypeId);
    }

    /** @return CLASS_NAME and TILE_NAME of the view model, empty when it is not configured */
    public Hashtable getObjectViewModelInfo(Integer viewModelId) {
        Hashtable<String, String> info = viewModelId != null ? viewModels.get(viewModelId) : null;
        return info != null ? info : new Hashtable<String, String>();
    }
}
