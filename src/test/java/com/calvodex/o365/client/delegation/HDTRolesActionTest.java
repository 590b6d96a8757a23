/*
 * Tests role listing and creation through the HDTRoles endpoint. A role row with a fixed id is
 * inserted before the tests and deleted by name after them. rolesNamed queries the settings by
 * name, and the tests count its matches. Creating a role whose name is taken must answer with
 * eSTATUS and leave one match; a new name must answer with sSTATUS, be listed, and have its row
 * removed in finally.
 */
package com.calvodex.o365.client.delegation;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HDTRolesActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // Inserted straight into the table rather than through createRole, so the duplicate-name
        // test finds a taken name from the start.
        ProgramRunning.sql("insert into \"adsroles\" (\"role_id\", \"role_name\", \"role_description\", \"creation_time\") values (?, ?, ?, ?)",
                9202401L, "Slice02 Reviewer", "reviews slice two", 1L);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"adsroles\" where \"role_name\" = ?", "Slice02 Reviewer");
    }

    /**
     * Places the name inside ROLE_DETAILS of the REQUEST_DETAILS JSON and returns the ROLES array
     * of the answer; the name is spliced in as raw JSON text, so the names used here contain no
     * quotes.
     */
    private static JSONArray rolesNamed(String name) throws Exception {
        String details = "{\"ROLE_DETAILS\":{\"ROLE_NAME\":\"" + name + "\"}}";
        String body = ProgramRunning.get("/RestAPI/WC/HDTRoles?operation=getSettings&REQUEST_DETAILS="
                + URLEncoder.encode(details, StandardCharsets.UTF_8)).body();
        return new JSONObject(body).getJSONArray("ROLES");
    }

    @Test
    void theRoleSettingsListTheActions() throws Exception {
        String body = ProgramRunning.get("/RestAPI/WC/HDTRoles?operation=getRoleSettings").body();
        // The first entry of the first menu's SUB_MENU must be HOME; the body is the failure
        // message.
        assertEquals("HOME", new JSONObject(body).getJSONArray("DATA_MODEL").getJSONObject(0).getJSONArray("SUB_MENU").getJSONObject(0).getString("ACTION_NAME"), body);
    }

    @Test
    void listsTheRolesMatchingTheName() throws Exception {
        // Slice02 is only part of the inserted name, and exactly one role must match it; that
        // holds while no other Slice02 role is left, which the finally block in aNewRoleIsCreated
        // ensures.
        JSONArray roles = rolesNamed("Slice02");
        assertEquals(1, roles.length(), roles.toString());
        assertEquals(9202401L, roles.getJSONObject(0).getLong("ROLE_ID"));
        assertEquals("reviews slice two", roles.getJSONObject(0).getString("ROLE_DESC"));
    }

    @Test
    void aRoleWithATakenNameIsNotCreated() throws Exception {
        String role = "{\"ROLE_NAME\":\"Slice02 Reviewer\",\"ROLE_DESCRIPTION\":\"again\"}";
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/HDTRoles", "operation=createRole&ROLE_DETAILS="
                + URLEncoder.encode(role, StandardCharsets.UTF_8)).body());
        // A taken name is answered with an eSTATUS key.
        assertTrue(status.has("eSTATUS"), status.toString());
        // Still one match, so no second row was added under the same name.
        assertEquals(1, rolesNamed("Slice02").length());
    }

    @Test
    void aNewRoleIsCreated() throws Exception {
        String role = "{\"ROLE_NAME\":\"Slice02 Creator\",\"ROLE_DESCRIPTION\":\"new\",\"ACTIONS\":[]}";
        try {
            JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/HDTRoles", "operation=createRole&ROLE_DETAILS="
                    + URLEncoder.encode(role, StandardCharsets.UTF_8)).body());
            // A successful create is answered with an sSTATUS key.
            assertTrue(status.has("sSTATUS"), status.toString());
            assertEquals(1, rolesNamed("Slice02 Creator").length());
        } finally {
            // Removes the created role even when an assertion failed, so a rerun can create it
            // again.
            ProgramRunning.sql("delete from \"adsroles\" where \"role_name\" = ?", "Slice02 Creator");
        }
    }
}
