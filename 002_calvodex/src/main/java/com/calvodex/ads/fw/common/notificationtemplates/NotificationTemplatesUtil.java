package com.calvodex.ads.fw.common.notificationtemplates;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Settings of the notification templates: the product parameters that configure the editor and
 * the attachments, and the template types.
 */
public class NotificationTemplatesUtil {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Product parameters read by getNotificationTemplatesParams: the rich text editor options (a
     * JSON array) and the attachment formats (a JSON array or a comma separated list).
     */
    public static final String[] PARAM_NAMES = {"RT_EDITOR_OPTIONS", "ATTACHMENT_FORMATS"};

    /**
     * Formats offered for attachments when the product sets none: those its exports write.
     */
    private static final String[] DEFAULT_ATTACHMENT_FORMATS = {"pdf", "csv", "xlsx", "html"};

    /**
     * The notification template parameters the product has set, by name; null when it has set
     * none of them.
     */
    public static Hashtable getNotificationTemplatesParams() {
        Hashtable<String, String> params = new Hashtable<>();
        for (String name : PARAM_NAMES) {
            String value = CommonUtil.getProductParamValue(name);
            if (value != null) {
                params.put(name, value);
            }
        }
        return params.isEmpty() ? null : params;
    }

    public static JSONArray getNotificationTemplateAttachmentFormats() {
        JSONArray formats = new JSONArray();
        String value = CommonUtil.getProductParamValue("ATTACHMENT_FORMATS");
        if (value != null && !value.trim().isEmpty()) {
            try {
                if (value.trim().startsWith("[")) {
                    return new JSONArray(value.trim());
                }
                for (String format : value.split(",")) {
                    if (!format.trim().isEmpty()) {
                        formats.put(format.trim().toLowerCase());
                    }
                }
                return formats;
            } catch (Exception e) {
                logger.log(Level.INFO, "Invalid ATTACHMENT_FORMATS parameter: " + value, e);
            }
        }
        for (String format : DEFAULT_ATTACHMENT_FORMATS) {
            formats.put(format);
        }
        return formats;
    }

    /**
     * Template type name to its id (ADSNotificationTemplateTypes); empty when the types cannot be
     * read.
     */
    public static Map getNotificationTemplateTypesMap() {
        Map<String, Long> types = new HashMap<>();
        try {
            DataObject dObj = CommonUtil.getPersistenceLite().get(NotificationTemplatesConstants.TYPES_TABLE, (Criteria) null);
            Iterator<Row> rows = dObj.getRows(NotificationTemplatesConstants.TYPES_TABLE);
            while (rows.hasNext()) {
                Row row = rows.next();
                types.put((String) row.get("NOTIFICATION_TEMPLATE_TYPE_NAME"), (Long) row.get("NOTIFICATION_TEMPLATE_TYPE_ID"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching notification template types", e);
        }
        return types;
    }
}
