/*
 * Checks the dashboard REST operations against a running server. Two graph model rows with ids in
 * a reserved range are inserted before the tests, and that whole range is deleted after them. The
 * tiles list must offer the row of model type 3 and not the row of type 1. The admin's dashboard
 * must open with the managed users graph.
 */
package com.calvodex.o365.client.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DashboardActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        String insert = "insert into \"o365graphmodels\" (\"graph_model_id\", \"model_type\", \"name\", \"model_name\") values (?, ?, ?, ?)";
        ProgramRunning.sql(insert, 9850011L, 3L, "u04.tile", "U04_TILE");
        ProgramRunning.sql(insert, 9850012L, 1L, "u04.graph", "U04_GRAPH");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365graphmodels\" where \"graph_model_id\" between 9850000 and 9859999");
    }

    @Test
    void listsTileModelsNotYetOnTheDashboardButNoOtherModels() throws Exception {
        JSONArray tiles = new JSONArray(ProgramRunning.get("/RestAPI/WC/Dashboard?operation=getTilesList").body());
        List<Object> mine = new ArrayList<>();
        for (int i = 0; i < tiles.length(); i++) {
            long id = tiles.getJSONObject(i).getLong("SERVER_VALUE");
            // Only rows in the reserved 9850000–9859999 range are kept, which are the same bounds
            // the cleanup deletes, so shipped models in the list don't affect the assertion.
            if (id >= 9850000L && id <= 9859999L) {
                // Each kept entry becomes name#id, for example u04.tile#9850011, so one list
                // comparison checks the name, the id and that no other reserved row is listed.
                mine.add(tiles.getJSONObject(i).getString("CLIENT_VALUE") + "#" + id);
            }
        }
        assertEquals(List.of("u04.tile#9850011"), mine);
    }

    @Test
    void theAdminsDashboardShowsTheShippedGraph() throws Exception {
        JSONObject dashboard = new JSONObject(ProgramRunning.get("/RestAPI/WC/Dashboard?operation=getDashboard").body());
        // Reads the first container of the first left-hand entry; the test relies on that slot
        // holding the graph.
        JSONObject graph = dashboard.getJSONArray("Lhs").getJSONObject(0).getJSONArray("Containers").getJSONObject(0);
        assertEquals("Managed users", graph.getString("dispName"));
        assertEquals(1L, graph.getLong("gType"));
    }
}
