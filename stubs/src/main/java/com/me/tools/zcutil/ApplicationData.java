// Stand-in for the maker's usage-tracking library (com.me.tools.zcutil, not served by any registry): usage records
// of several forms, gathered for one multi-form update.
package com.me.tools.zcutil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

public class ApplicationData {

    private static final Logger LOGGER = Logger.getLogger(ApplicationData.class.getName());

    private final Map<String, List<Properties>> records = new LinkedHashMap<String, List<Properties>>();

    public ApplicationData() {
    }

    /** Adds the records of a form; null is ignored, and entries that are not Properties are skipped. */
    public synchronized void addRecords(String formName, Vector<?> formRecords) {
        if (formRecords == null) {
            return;
        }
        List<Properties> list = records.computeIfAbsent(formName, k -> new ArrayList<Properties>());
        for (Object record : formRecords) {
            if (record instanceof Properties) {
                list.add((Properties) ((Properties) record).clone());
            } else if (record != null) {
                LOGGER.fine("Record of form " + formName + " skipped: not a Properties but " + record.getClass().getName());
            }
        }
    }

    /** The records gathered so far, per form, in the order they were added. */
    public synchronized Map<String, List<Properties>> getRecords() {
        Map<String, List<Properties>> copy = new LinkedHashMap<String, List<Properties>>();
        for (Map.Entry<String, List<Properties>> e : records.entrySet()) {
            copy.put(e.getKey(), new ArrayList<Properties>(e.getValue()));
        }
        return copy;
    }
}
