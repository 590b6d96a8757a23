package com.calvodex.ads.fw.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Data model of the options of a container, grouped by OPTION_TYPE ("DURATION", "TYPE"). Each group
 * holds the enabled ADSContainerOptions rows of that type keyed "1", "2", ... in PRIORITY_ID order,
 * each as {OPTION_TYPE: value, "NAME": display name, "PRIORITY_ID": priority}; the option with
 * PRIORITY_ID 1 is the one in use. Both groups are always present, empty when nothing is stored.
 */
public class ContainerOptions implements LayoutConstants {

    private static Logger out = Logger.getLogger("ADSLayoutLogger");

    static final String TABLE = "ADSContainerOptions";
    static final String[] OPTION_TYPES = {"DURATION", "TYPE"};

    public JSONObject getDataModel(Long containerId) {
        JSONObject options = new JSONObject();
        for (String type : OPTION_TYPES) {
            options.put(type, new JSONObject());
        }
        try {
            Criteria c = new Criteria(Column.getColumn(TABLE, CONTAINER_ID), containerId, QueryConstants.EQUAL);
            DataObject dataObject = DataAccess.get(TABLE, c);
            dataObject.sortRows(TABLE, new SortColumn(Column.getColumn(TABLE, PRIORITY_ID), true));
            Iterator<Row> it = dataObject.getRows(TABLE);
            while (it.hasNext()) {
                Row row = it.next();
                String type = (String) row.get("OPTION_TYPE");
                if (type == null || !options.has(type) || Boolean.FALSE.equals(row.get("IS_ENABLED"))) {
                    continue;
                }
                JSONObject group = options.getJSONObject(type);
                JSONObject option = new JSONObject();
                option.put(type, row.get("OPTION_VALUE"));
                option.put("NAME", row.get("OPTION_NAME") != null ? row.get("OPTION_NAME") : row.get("OPTION_VALUE"));
                option.put(PRIORITY_ID, row.get(PRIORITY_ID));
                group.put(String.valueOf(group.length() + 1), option);
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return options;
    }
}
