package com.calvodex.o365.client.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.calvodex.ProgramRunning;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.management.input.InputHandlerImpl;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The reset password task (Set-MsolUserPassword) started from the management page gives the tenant's user the new password (masked in the log), or a random one when none is given. */
class ResetPasswordTaskTest {

    private static final String TENANT = "{\"admins\":{\"admin@rstp.onmicrosoft.com\":\"Adm1n!pass\"},\"domains\":[{\"id\":\"rstp.onmicrosoft.com\",\"isInitial\":true}],"
            + "\"users\":[{\"userPrincipalName\":\"gil@rstp.onmicrosoft.com\",\"displayName\":\"Gil\",\"password\":\"G1l!old\"},"
            + "{\"userPrincipalName\":\"hal@rstp.onmicrosoft.com\",\"displayName\":\"Hal\",\"password\":\"H4l!old\"}]}";

    private static Path tenant;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        tenant = ProgramRunning.writeTenant(TENANT);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.removeTenant("rstp.onmicrosoft.com", "o365taskexecutiondetails", "o365reportgenerationdetails");
    }

    @Test
    void theUserGetsTheNewPassword() throws Exception {
        long account = ProgramRunning.addTenant("rstp.onmicrosoft.com", "Adm1n!pass").getLong("O365_ACCOUNT_ID");
        // the input filled past the licence check, as a licensed CSV upload fills it
        InputHandlerImpl input = new InputHandlerImpl(new JSONObject().put("TASK_ID", 1L).put("O365_ACCOUNT_ID", account).put("USER_ID", RoleHandler.getDefaultAdminUserId()));
        input.addObjectToDataTable(new HashMap<>(Map.of("UserPrincipalName", "gil@rstp.onmicrosoft.com", "NewPassword", "G1l sp4ce!")), true);
        input.addObjectToDataTable(new HashMap<>(Map.of("UserPrincipalName", "hal@rstp.onmicrosoft.com", "NewPassword", "")), true);
        input.releaseResources();
        String started = ProgramRunning.post("/RestAPI/WC/Mgmt/Task", "operation=startTask&TASK_ID=1&O365_ACCOUNT_ID=" + account
                + "&TASK_INPUT_ID=" + input.getTaskInputId() + "&SELECT_ALL=SELECT").body();
        assertEquals("SUCEESS", new JSONObject(started).getString("RESULT"), started);
        for (int i = 0; i < 60 && !Files.readString(tenant).contains("G1l sp4ce!"); i++) {
            Thread.sleep(500);
        }
        assertEquals("G1l sp4ce!", new JSONObject(Files.readString(tenant)).getJSONArray("users").getJSONObject(0).getString("password"));
        // the cmdlet is logged with the whole quoted password masked
        assertFalse(Files.readString(Path.of(System.getProperty("server.home"), "logs", "serverout0.txt")).contains("sp4ce!"));
        // without a new password the cmdlet is sent without one, and hal gets a random password in place of his
        for (int i = 0; i < 60 && Files.readString(tenant).contains("H4l!old"); i++) {
            Thread.sleep(500);
        }
        assertNotEquals("H4l!old", new JSONObject(Files.readString(tenant)).getJSONArray("users").getJSONObject(1).optString("password", "H4l!old"));
    }
}
