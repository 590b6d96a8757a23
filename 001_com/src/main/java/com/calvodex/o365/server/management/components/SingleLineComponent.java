/*
 * Reports a single-line field's entered value as parameter entries. Ordinary fields give one
 * entry; for the custom-attributes type, value is JSON array text of objects with SERVER_VALUE and
 * VALUE, and each distinct attribute becomes its own entry, labelled by translating SERVER_VALUE
 * through the resource bundle.
 */
package com.calvodex.o365.server.management.components;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.o365.server.management.ObjectType;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SingleLineComponent extends AbstractComponent {
	@Override
	public String toString() {
		return toJSON().toString();
	}

	@Override
	public JSONArray getValueMap() throws Exception {
		// Null marks a hidden or disabled field; an empty array marks an empty value.
		if (!isVisibleAndEnabled()) {
			return null;
		}
		JSONArray result = new JSONArray();
		if (!isEmptyValue()) {
			if (dataType.equals(ObjectType.CUSTOM_ATTRIBUTES.toString())) {
				// Malformed JSON text here throws out of getValueMap as a JSONException.
				JSONArray customAttributes = new JSONArray(value);
				ADSResourceBundle rb = I18N.getInstance().getBundle();
				Set<String> addedAttirbutes = new HashSet<String>();
				// Walk backwards so the last entry for a repeated attribute wins
				for (int i = customAttributes.length() - 1; i >= 0; i--) {
					JSONObject customAttribute = customAttributes.getJSONObject(i);
					// Set.add is false on a repeat, so only the last entry per attribute is kept,
					// and output runs in reverse; for [A=1, B=2, A=3], i=2 adds A=3, i=1 adds B=2
					// and i=0 skips A, giving [A=3, B=2].
					if (addedAttirbutes.add(customAttribute.getString("SERVER_VALUE"))) {
						JSONObject object = new JSONObject();
						object.put("PARM_NAME", customAttribute.getString("SERVER_VALUE"));
						object.put("PARM_VALUE", customAttribute.getString("VALUE"));
						object.put("COMPONENT_NAME", componentName);
						object.put("PARM_DISPLAY_NAME", rb.getString(customAttribute.getString("SERVER_VALUE")));
						object.put("COMPONENT_ID", componentId);
						object.put("DATA_TYPE", dataType);
						result.put(object);
					}
				}
			} else {
				JSONObject object = new JSONObject();
				object.put("PARM_NAME", parmName);
				object.put("PARM_VALUE", value);
				object.put("COMPONENT_NAME", componentName);
				object.put("PARM_DISPLAY_NAME", parmDisplayName);
				object.put("COMPONENT_ID", componentId);
				object.put("DATA_TYPE", dataType);
				result.put(object);
			}
		}
		return result;
	}
}
