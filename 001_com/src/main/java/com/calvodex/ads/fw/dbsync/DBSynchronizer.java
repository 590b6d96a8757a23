package com.calvodex.ads.fw.dbsync;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.TableInfo;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the sync log to the integrated products (the rows of ADSProductDetails) that offer the
 * DB_SYNC API: each product gets the events after the last one it accepted, with EVENT_INDEX the
 * index of the latest. With a full synchronization every row of the synchronized tables is
 * first published again, so the products receive the current state of each module.
 */
public class DBSynchronizer {
	private static Logger out = Logger.getLogger("ADSDBSyncLogger");
	private static final String SYNC_API = "DB_SYNC";
	private static final Map<Long, Long> sentIndex = new ConcurrentHashMap<Long, Long>();

	public void synchronize(boolean isFullSync) throws Exception {
		if (isFullSync) {
			publishAll();
		}
		DataObject products = DataAccess.get("ADSProductDetails", null);
		Iterator<Row> rows = products.getRows("ADSProductDetails");
		while (rows.hasNext()) {
			Object id = rows.next().get("PRODUCT_ID");
			if (id != null) {
				send(((Number) id).longValue());
			}
		}
	}

	private static void publishAll() throws Exception {
		PublisherImpl publisher = new PublisherImpl();
		for (String table : DBSyncModulesContainer.getTableModuleMap().keySet()) {
			if (!TableInfo.exists(table)) {
				continue;
			}
			Iterator<Row> rows = DataAccess.get(table, null).getRows(table);
			while (rows.hasNext()) {
				publisher.addRow(rows.next());
			}
		}
	}

	private static void send(Long productId) {
		try {
			if (!RestAPIUtil.checkApiExists(productId, SYNC_API)) {
				return;
			}
			Long after = sentIndex.containsKey(productId) ? sentIndex.get(productId) : Long.valueOf(0L);
			JSONArray events = DBSyncLogHandler.getEvents(after);
			if (events.length() == 0) {
				return;
			}
			long latest = events.getJSONObject(events.length() - 1).getLong("EVENT_INDEX");
			Properties params = new Properties();
			params.put("EVENTS", events.toString());
			params.put("EVENT_INDEX", String.valueOf(latest));
			RestAPI api = new RestAPI();
			api.execute(productId, SYNC_API, params);
			String response = api.getResponseText();
			if (response != null && response.trim().startsWith("{") && new JSONObject(response).has("ERROR_CODE")) {
				out.log(Level.INFO, "DBSync to product " + productId + " failed : " + response);
				return;
			}
			sentIndex.put(productId, latest);
			out.log(Level.INFO, "DBSync sent " + events.length() + " rows to product " + productId);
		} catch (Exception e) {
			out.log(Level.INFO, "DBSync to product " + productId + " failed", e);
		}
	}
}
