/*
 * Tests the TabElements endpoint as the admin: a tab reached through a role appears among the main
 * tabs, the built-in tabs and settings menus are present, and the messages, personal defaults,
 * reports panel and management panel are served. Setup links a test tab to user 1 through a role;
 * cleanup deletes every row that refers to that tab, then the tab itself.
 */
package com.calvodex.o365.client.common;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.ProgramRunning;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TabElementsTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // Chain tab ← role-to-tab ← delegated tenant for user 1; the role id and the tab id share
        // one value.
        ProgramRunning.sql("insert into \"o365tabs\" (\"tab_id\", \"priority\", \"tab_name\") values (?, ?, ?)", 9202301L, 1L, "SLICE02_TAB");
        ProgramRunning.sql("insert into \"o365rolevstab\" (\"role_id\", \"tab_id\") values (?, ?)", 9202301L, 9202301L);
        ProgramRunning.sql("insert into \"o365delegatedvtenants\" (\"user_id\", \"role_id\", \"delegated_tenant\") values (?, ?, ?)", 1L, 9202301L, "slice02");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365delegatedvtenants\" where \"role_id\" = ?", 9202301L);
        ProgramRunning.sql("delete from \"o365rolevstab\" where \"role_id\" = ?", 9202301L);
        // User-to-tab rows for the tab are cleared along with the inserted rows, all before the
        // tab row.
        ProgramRunning.sql("delete from \"o365uservstab\" where \"tab_id\" = ?", 9202301L);
        ProgramRunning.sql("delete from \"o365tabs\" where \"tab_id\" = ?", 9202301L);
    }

    @Test
    void theMainTabsAreTheTabsOfTheUsersRole() throws Exception {
        String body = ProgramRunning.get("/RestAPI/WC/TabElements?operation=getMainTabs").body();
        JSONArray tabs = new JSONArray(body);
        JSONObject tab = null;
        for (int i = 0; i < tabs.length(); i++) {
            // optString gives "" for an entry without TAB_NAME, so such entries are skipped.
            if ("SLICE02_TAB".equals(tabs.getJSONObject(i).optString("TAB_NAME"))) {
                tab = tabs.getJSONObject(i);
            }
        }
        assertNotNull(tab, body);
        assertEquals(9202301L, tab.getLong("TAB_ID"));
    }

    @Test
    void theAdminHasEveryTabAndTheSettingsMenus() throws Exception {
        String tabs = ProgramRunning.get("/RestAPI/WC/TabElements?operation=getMainTabs").body();
        for (String tab : new String[] {"HOME", "REPORTS", "DELEGATION", "ADMIN"}) {
            // Matches the raw body text, so it relies on the key and value being written with no
            // spaces.
            assertTrue(tabs.contains("\"TAB_NAME\":\"" + tab + "\""), tabs);
        }
        JSONObject admin = new JSONObject(ProgramRunning.get("/RestAPI/WC/TabElements?operation=getAdminLHS").body());
        // The first menu group must be General settings, with SERVER_SETTINGS as its first
        // submenu.
        JSONObject group = admin.getJSONArray("MENUS").getJSONObject(0);
        assertEquals("General settings", group.getString("MENU_DISPLAY_NAME"));
        assertEquals("SERVER_SETTINGS", group.getJSONArray("SUB_MENU").getJSONObject(0).getString("MENU_NAME"));
    }

    @Test
    void theBrowserGetsTheMessagesAndTheUsersDefaults() throws Exception {
        JSONObject messages = new JSONObject(ProgramRunning.get("/RestAPI/WC/TabElements?operation=getI18NKeys").body());
        // The message key maps to its English text.
        assertEquals("Server settings", messages.getString("o365.admin.server_settings"));
        JSONObject personal = new JSONObject(ProgramRunning.get("/RestAPI/WC/TabElements?operation=getPersonalSettings").body()).getJSONObject("PERSONALIZE");
        // The admin's USER_LOCALE default is 1.
        assertEquals(1L, personal.getLong("USER_LOCALE"), personal.toString());
    }

    @Test
    void theReportsPanelListsThePowerShellAndTheGraphReport() throws Exception {
        JSONObject panel = new JSONObject(ProgramRunning.get("/RestAPI/WC/TabElements?operation=getReportLHS").body());
        JSONArray reports = panel.getJSONArray("CHILD_MENUS");
        String names = reports.toString();
        assertTrue(names.contains("\"MENU_NAME\":\"O365_MAILBOXES\""), names);
        assertTrue(names.contains("\"MENU_NAME\":\"ALL_USERS\""), names);
        // DEFAULT_MODEL must be 2.
        assertEquals(2, panel.getInt("DEFAULT_MODEL"));
    }

    @Test
    void theManagementPanelListsTheTasksUnderTheirGroups() throws Exception {
        JSONObject panel = new JSONObject(ProgramRunning.get("/RestAPI/WC/TabElements?operation=getTasksLHS").body());
        String groups = panel.getJSONArray("TOP_MENU").toString();
        assertTrue(groups.contains("\"MENU_NAME\":\"USER_MANAGEMENT\""), groups);
        String tasks = panel.getJSONArray("CHILD_MENUS").toString();
        assertTrue(tasks.contains("\"MENU_DISPLAY_NAME\":\"Reset password\""), tasks);
        // Task 2 must be among the listed tasks.
        assertTrue(tasks.contains("\"TASK_ID\":2"), tasks);
    }
}
