/*
 * Tests the login action's default password answer and password change against the systemparams
 * IS_DEFAULT_PASSWORD row. The first test removes and then adds the true flag and checks that the
 * password is only told while it is set. The second makes sure a flag row exists, changes the
 * password, checks the flag turned false, then changes it back. Cleanup deletes only a true flag
 * row.
 */
package com.calvodex.rmp.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.ProgramRunning;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoginActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @AfterAll
    static void clean() throws Exception {
        // Only a true row is removed, so a false row left by the password change test stays.
        ProgramRunning.sql("delete from \"systemparams\" where \"param_name\" = 'IS_DEFAULT_PASSWORD' and \"param_value\" = 'true'");
    }

    private static JSONObject defaultPassword() throws Exception {
        return new JSONObject(ProgramRunning.get("/LoginAction?type=GET_DEFAULT_PASSWORD").body()).getJSONObject("d");
    }

    @Test
    void theDefaultPasswordIsToldOnlyWhileItIsStillInUse() throws Exception {
        // With no true flag the answer's d object must lack the password key.
        ProgramRunning.sql("delete from \"systemparams\" where \"param_name\" = 'IS_DEFAULT_PASSWORD' and \"param_value\" = 'true'");
        assertFalse(defaultPassword().has("password"));

        // The same request now answers admin as the password.
        ProgramRunning.sql("insert into \"systemparams\" (\"param_name\", \"param_value\") values ('IS_DEFAULT_PASSWORD', 'true')");
        assertEquals("admin", defaultPassword().getString("password"));
    }

    @Test
    void changingThePasswordClearsTheDefaultPasswordFlag() throws Exception {
        // the shipped flag (the other test of this class removes and adds it)
        ProgramRunning.sql("insert into \"systemparams\" (\"param_name\", \"param_value\") select 'IS_DEFAULT_PASSWORD', 'true'"
                + " where not exists (select 1 from \"systemparams\" where \"param_name\" = 'IS_DEFAULT_PASSWORD')");
        String change = "/LoginAction?type=CHANGE_PASS&req=";
        // The request is URL-encoded JSON with oldPwd and newPwd; isSuccess comes back as the
        // string "true".
        JSONObject answer = new JSONObject(ProgramRunning.post(change + "%7B%22oldPwd%22%3A%22admin%22%2C%22newPwd%22%3A%22Data14%40pw%22%7D", "").body());
        assertEquals("true", answer.getJSONObject("d").getString("isSuccess"));
        // A successful change sets the flag to the string "false".
        assertEquals("false", ProgramRunning.value("select \"param_value\" from \"systemparams\" where \"param_name\" = 'IS_DEFAULT_PASSWORD'"));
        // Changes the password back so later logins with the starting credentials still work.
        ProgramRunning.post(change + "%7B%22oldPwd%22%3A%22Data14%40pw%22%2C%22newPwd%22%3A%22admin%22%7D", "");
    }
}
