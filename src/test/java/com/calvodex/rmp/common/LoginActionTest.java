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
        ProgramRunning.sql("delete from \"systemparams\" where \"param_name\" = 'IS_DEFAULT_PASSWORD' and \"param_value\" = 'true'");
    }

    private static JSONObject defaultPassword() throws Exception {
        return new JSONObject(ProgramRunning.get("/LoginAction?type=GET_DEFAULT_PASSWORD").body()).getJSONObject("d");
    }

    @Test
    void theDefaultPasswordIsToldOnlyWhileItIsStillInUse() throws Exception {
        ProgramRunning.sql("delete from \"systemparams\" where \"param_name\" = 'IS_DEFAULT_PASSWORD' and \"param_value\" = 'true'");
        assertFalse(defaultPassword().has("password"));

        ProgramRunning.sql("insert into \"systemparams\" (\"param_name\", \"param_value\") values ('IS_DEFAULT_PASSWORD', 'true')");
        assertEquals("admin", defaultPassword().getString("password"));
    }
}
