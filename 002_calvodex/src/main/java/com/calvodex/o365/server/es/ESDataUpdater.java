package com.calvodex.o365.server.es;

import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBTableUpdater;
import com.calvodex.rmp.es.ESUtil;

import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.json.JSONObject;

/**
 * Writes the rows of a DBTable to Elasticsearch instead of the database: the index is the
 * lower-cased table name, the document id the row's primary key. A full row replaces the
 * document; a partial row updates only its columns (creating the document when missing).
 */
public class ESDataUpdater implements DBTableUpdater {

    private static Logger logger = Logger.getLogger("O365Logger");
    private static final String TYPE = "_doc";

    @Override
    public void addOrUpdate(DBTable dbTable, Hashtable<Object, DBTable.DBTableRow> rows) {
        // Returning here avoids fetching a client and sending a bulk body with no action lines.
        if (rows == null || rows.isEmpty()) {
            return;
        }
        // Elasticsearch index names must be lower case, so a table named Users writes to index
        // users.
        String index = dbTable.getTableName().toLowerCase();
        StringBuilder bulk = new StringBuilder();
        for (Map.Entry<Object, DBTable.DBTableRow> entry : rows.entrySet()) {
            DBTable.DBTableRow row = entry.getValue();
            // The row's own key is used first and the hashtable key is the fallback;
            // String.valueOf turns a Long 42 into the _id "42".
            Object pk = row.getPk() != null ? row.getPk() : entry.getKey();
            JSONObject document = toDocument(dbTable, row);
            JSONObject meta = new JSONObject().put("_index", index).put("_type", TYPE).put("_id", String.valueOf(pk));
            // Each action takes two lines, and every line ends in a newline, including the last,
            // as the bulk API requires.
            if (row.isPartial()) {
                bulk.append(new JSONObject().put("update", meta)).append('\n');
                bulk.append(new JSONObject().put("doc", document).put("doc_as_upsert", true)).append('\n');
            } else {
                bulk.append(new JSONObject().put("index", meta)).append('\n');
                bulk.append(document).append('\n');
            }
        }
        RestClient client = ESUtil.getRestClient();
        try {
            // The bulk endpoint expects the application/x-ndjson content type for this
            // newline-delimited body.
            Response response = client.performRequest("POST", "/_bulk", Collections.<String, String>emptyMap(),
                    new NStringEntity(bulk.toString(), ContentType.create("application/x-ndjson")));
            JSONObject result = new JSONObject(org.apache.http.util.EntityUtils.toString(response.getEntity()));
            // The bulk API can succeed as a whole while single items fail, so the errors flag in
            // the body is checked and the per-item results are logged.
            if (result.optBoolean("errors")) {
                logger.log(Level.SEVERE, "Some rows of {0} were not indexed: {1}", new Object[]{index, result.optJSONArray("items")});
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Indexing rows of " + index + " failed", e);
        }
    }

    /**
     * The schema maps each column name to its position in the row's values. Positions that are out
     * of range, null or DBTable.EMPTY leave the column out of the document. Under a partial
     * update, that leaves the stored field unchanged.
     */
    private static JSONObject toDocument(DBTable dbTable, DBTable.DBTableRow row) {
        JSONObject document = new JSONObject();
        Object[] values = row.getValues();
        for (Map.Entry<String, Integer> column : dbTable.getSchema().entrySet()) {
            int idx = column.getValue();
            if (values == null || idx < 0 || idx >= values.length || values[idx] == null || values[idx] == DBTable.EMPTY) {
                continue;
            }
            Object value = values[idx];
            // A Date is stored as its getTime() milliseconds, so the index receives a number
            // rather than a formatted string.
            document.put(column.getKey(), value instanceof Date ? ((Date) value).getTime() : value);
        }
        return document;
    }
}
