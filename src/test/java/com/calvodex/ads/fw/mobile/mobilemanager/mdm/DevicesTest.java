/*
 * Puts a marked row into the single mobile properties row only when none exists, and remembers the
 * managed app configuration status so clean can restore it. The tests load the devices page,
 * switch managed app configuration on and off through the action, and list the log-in users with a
 * mail address added for login 1. Each test checks either the stored status or the rendered page.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import com.calvodex.ads.fw.mobile.mobilemanager.enrollment.DeviceEnrollHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the actions store, and the page that shows what they found. */
class DevicesTest {

    /**
     * This csr_unique_id marks the row this class may insert, so clean deletes that row and never
     * a pre-existing one.
     */
    private static final String MINE = "u00-9810040";
    /**
     * The status can be null when nothing is stored, which clean treats as off.
     */
    private static Boolean statusBefore;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // the properties table holds one row: put ours in only when there is none
        ProgramRunning.sql("insert into \"adsmpmproperties\" (\"csr_unique_id\", \"managed_app_config\") select ?, ? "
                + "where not exists (select 1 from \"adsmpmproperties\")", MINE, false);
        statusBefore = DeviceEnrollHandler.getManagedAppConfigStatus();
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"adsmpmproperties\" where \"csr_unique_id\" = ?", MINE);
        // Boolean.TRUE.equals treats a null saved status as false.
        DeviceEnrollHandler.enabledManagedAppConfigStatus(Boolean.TRUE.equals(statusBefore));
    }

    @Test
    void theDevicesPageShowsTheDeviceDetails() throws Exception {
        String page = ProgramRunning.get("/Devices.do?methodToCall=loadDevices").body();
        assertTrue(page.contains("<dt>DEVICE_DETAILS</dt>"), page);
    }

    @Test
    void managedAppConfigurationIsTurnedOnAndOff() throws Exception {
        // Upper-case TRUE is accepted as on, so the comparison does not depend on case.
        ProgramRunning.post("/Devices.do", "methodToCall=enableManagedAppConfiguration&MANAGED_APP_CONFIG=TRUE");
        assertEquals(Boolean.TRUE, DeviceEnrollHandler.getManagedAppConfigStatus());
        // anything but "true" turns it off, a missing value too
        ProgramRunning.post("/Devices.do", "methodToCall=enableManagedAppConfiguration&MANAGED_APP_CONFIG=yes");
        assertEquals(Boolean.FALSE, DeviceEnrollHandler.getManagedAppConfigStatus());
    }

    /** The users of the log-in domain: the program's own log-ins with their mail addresses. */
    @Test
    void theUsersPageListsTheLogIns() throws Exception {
        // login_id 1 attaches the address to the admin log-in the page is expected to list.
        ProgramRunning.sql("insert into \"admpuserspersonal\" (\"login_id\", \"email_addresses\") values (1, 'admin@mdm26.test')");
        try {
            String page = ProgramRunning.get("/Devices.do?methodToCall=loadUsers&type=all&USERS_TYPE=all&FROM_INDEX=1&RANGE=25").body();
            // The page embeds the user data HTML-escaped, so the JSON key and value are matched
            // with &quot; around them.
            assertTrue(page.contains("&quot;USER_NAME&quot;:&quot;admin&quot;") && page.contains("admin@mdm26.test"), page);
        } finally {
            ProgramRunning.sql("delete from \"admpuserspersonal\" where \"email_addresses\" = 'admin@mdm26.test'");
        }
    }
}
