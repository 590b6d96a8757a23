package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Mail bodies made from the HTML templates kept in ADSHtmlTemplates (TEMPLATE_ID, TEMPLATE_NAME,
 * TEMPLATE_CONTENT).
 */
public class HtmlUtil {
	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * The id of the template of that name, or null.
	 */
	public static Long getTemplateId(String templateName) {
		Row row = row(new Criteria(Column.getColumn("ADSHtmlTemplates", "TEMPLATE_NAME"), templateName, QueryConstants.EQUAL));
		return row == null ? null : ((Number) row.get("TEMPLATE_ID")).longValue();
	}

	/**
	 * The template's content with each %KEY% of params replaced by its value, HTML-escaped (a key
	 * the params lack is left as it stands). Throws when there is no such template.
	 */
	public static String constructTemplate(JSONObject params, Long templateId) {
		Row row = templateId == null ? null : row(new Criteria(Column.getColumn("ADSHtmlTemplates", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
		if (row == null || row.get("TEMPLATE_CONTENT") == null) {
			throw new IllegalArgumentException("No HTML template " + templateId);
		}
		String content = row.get("TEMPLATE_CONTENT").toString();
		for (String key : params.keySet()) {
			content = content.replace("%" + key + "%", escape(String.valueOf(params.opt(key))));
		}
		return content;
	}

	private static Row row(Criteria criteria) {
		try {
			DataObject dobj = DataAccess.get("ADSHtmlTemplates", criteria);
			return dobj.getFirstRow("ADSHtmlTemplates");
		} catch (Exception e) {
			out.log(Level.INFO, "HtmlUtil: cannot read ADSHtmlTemplates", e);
			return null;
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
