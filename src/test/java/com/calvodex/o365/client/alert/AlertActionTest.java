package com.calvodex.o365.client.alert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ProgramRunning;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AlertActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"o365alertmessages\" (\"alert_unique_id\", \"o365_account_id\", \"creation_time\", \"severity\") values (9840501, 9840500, 1, 1), (9840502, 9840500, 2, 1), (9840503, 9840500, 3, 2)");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365alertmessages\" where \"o365_account_id\" = 9840500");
    }

    @Test
    void deletesOnlyTheSelectedAlerts() throws Exception {
        String body = ProgramRunning.post("/RestAPI/WC/Alert", "operation=deleteAlertMessages&ALERT_IDS=%5B9840501%2C9840503%5D").body();
        assertEquals("{}", body.trim());
        assertEquals(1L, count());
        ProgramRunning.post("/RestAPI/WC/Alert", "operation=deleteAlertMessages&ALERT_IDS=%5B9840502%5D");
        assertEquals(0L, count());
    }

    @Test
    void aDeletionThatFailsAnswersAnErrorStatus() throws Exception {
        assertEquals(500, ProgramRunning.post("/RestAPI/WC/Alert", "operation=deleteAlertMessages").statusCode());
    }

    private static long count() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = c.prepareStatement("select count(*) from \"o365alertmessages\" where \"o365_account_id\" = 9840500");
                ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
