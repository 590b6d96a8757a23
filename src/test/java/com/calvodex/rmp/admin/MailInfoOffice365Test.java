package com.calvodex.rmp.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import com.calvodex.rmp.admin.constants.NotificationType;
import java.sql.Timestamp;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MailInfoOffice365Test {

    @Test
    void eachBackupRunOfThePeriodCountsWithItsOwnOutcome() throws Exception {
        long account = 9806501L;
        long backup = 9806501L;
        ProgramRunning.start();
        // a schedule whose last state is failed, that ran twice with success within the period
        ProgramRunning.sql("insert into \"rmpo365backupschedule\" (\"backup_id\", \"o365_account_id\", \"status\") values (?, ?, 0)", backup, account);
        ProgramRunning.sql("insert into \"rmpo365backupoperation\" (\"backup_id\", \"backup_status\", \"backup_time\") values (?, 1, ?), (?, 1, ?)",
                backup, new Timestamp(System.currentTimeMillis() - 7200000L), backup, new Timestamp(System.currentTimeMillis() - 3600000L));
        try {
            JSONArray mail = MailInfoOffice365.setOffice365ScheduledMailInfo(false, new JSONArray().put(account),
                    new JSONArray().put(NotificationType.ExchangeBackup.ordinal()), new Date(System.currentTimeMillis() - 86400000L), new Date());
            JSONObject counts = mail.getJSONObject(0).getJSONArray("operationDetails").getJSONObject(0);
            assertEquals(2, counts.getInt("successCount"), counts.toString());
            assertEquals(2, counts.getInt("totalCount"), counts.toString());
        } finally {
            ProgramRunning.sql("delete from \"rmpo365backupoperation\" where \"backup_id\" = ?", backup);
            ProgramRunning.sql("delete from \"rmpo365backupschedule\" where \"backup_id\" = ?", backup);
        }
    }
}
