package com.calvodex.o365.server.es;

import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.Response;
import org.json.JSONObject;

/**
 * Elasticsearch helpers of the Office 365 data.
 */
public class ESUtil {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Lifts the read-only block Elasticsearch puts on every index when the disk ran full, so
     * writes are taken again. Returns whether Elasticsearch accepted the change.
     */
    public static boolean allowESWriteOperations() {
        try {
            JSONObject settings = new JSONObject().put("index.blocks.read_only_allow_delete", JSONObject.NULL);
            Response response = com.calvodex.rmp.es.ESUtil.getRestClient().performRequest("PUT", "/_all/_settings", Collections.<String, String>emptyMap(),
                    new NStringEntity(settings.toString(), ContentType.APPLICATION_JSON));
            int status = response.getStatusLine().getStatusCode();
            logger.log(Level.INFO, "Elasticsearch write block lifted, status {0}", status);
            return status >= 200 && status < 300;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not lift the Elasticsearch write block", e);
            return false;
        }
    }
}
