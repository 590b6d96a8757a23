package com.calvodex.o365.server.graphs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class GraphDataModelTest {

    @Test
    void aCountWithOneDataRowCountsEachCategoryOncePerColumn() throws Exception {
        JSONArray table = new JSONArray("[[\"Type\", \"Mailbox\", \"Group\", \"Mailbox\"], [\"COUNT\", 1, 1, 1]]");
        JSONArray aggregate = GraphDataModel.getCountAggregate(table, new JSONObject().put("isDateTime", false), null);
        JSONObject counts = new JSONObject();
        for (int i = 1; i < aggregate.getJSONArray(0).length(); i++) {
            counts.put(aggregate.getJSONArray(0).getString(i), aggregate.getJSONArray(1).getLong(i));
        }
        assertEquals(Map.of("Mailbox", 2L, "Group", 1L), counts.toMap());
    }
}
