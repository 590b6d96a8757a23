/*
 * Runs as a scheduled task that, for every domain whose backup settings hold a positive retention
 * day count, folds the backups started before the cutoff into that domain's base backup.
 * executeTask lets only one run proceed at a time and calls retain once per qualifying domain.
 * retain collects the expired backup operation ids above the base, rebases through
 * BackupRetention, and reindexes the base with each object's newest merged version. It then
 * deletes the range's version and attribute rows, operation rows and Elasticsearch version
 * documents, and finishes the BackupRetention bookkeeping. The static flag is shared with callers
 * of isRetentionSchedulerRunning.
 */
package com.calvodex.rmp.dashboard;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.rmp.ad.backup.BackupImpl;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.OperationExecutor;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.es.ESUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;

public class ScheduleRetention implements Task {
	
    /**
     * Guards only the check-and-set of the running flag, not the whole run.
     */
    private static final Object RETENTION_JOB_LOCK = new Object();
    /**
     * Volatile so isRetentionSchedulerRunning and the finally reset are seen by other threads
     * without taking the lock.
     */
    private static volatile boolean isRetentionOperationRunning = false;

    public ScheduleRetention() {

    }

    /**
     * One retention run at a time: for each domain whose backup settings keep backups for a
     * number of days (RETENTION), the backups older than that are merged into the domain's base
     * backup (BackupRetention) and removed.
     */
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        // Testing and setting the flag inside one synchronized block stops two overlapping calls
        // from both starting; the later call returns at once and does no work.
        synchronized (RETENTION_JOB_LOCK) {
            if (isRetentionOperationRunning) {
                return;
            }
            isRetentionOperationRunning = true;
        }
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("select \"domain_id\", \"retention\" from \"rmpbackupsettings\" where \"retention\" > 0")) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // An exception from one domain leaves the loop, so the domains after it are
                    // skipped in this run and the error is logged below.
                    retain(rs.getLong(1), rs.getInt(2));
                }
            }
        } catch (Exception e) {
            LogWriter.general.severe("ScheduleRetention.executeTask " + LogWriter.getStackTrace(e));
        } finally {
            // Cleared whether the run ends normally or by exception, so the next scheduled run can
            // start.
            isRetentionOperationRunning = false;
        }
    }

    /** Merges the domain's backups taken before the retention period into its base backup, then removes them. */
    private static void retain(long domainId, int days) throws Exception {
        // A negative id means the domain has no base backup; the method then returns after the
        // query without merging anything.
        long base = BackupUtil.getInitBackupId(domainId);
        ArrayList<Long> backups = new ArrayList<Long>();
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement ps = con.prepareStatement("select \"operation_id\" from \"rmpoperationinfo\" where \"domain_id\" = ? and \"operation_type\" in (?, ?)"
                    + " and \"operation_id\" > ? and \"start_time\" < ? order by \"operation_id\"")) {
                ps.setLong(1, domainId);
                ps.setInt(2, OperationType.Backup.ordinal());
                ps.setInt(3, OperationType.FullBackup.ordinal());
                ps.setLong(4, base);
                // The long literal keeps the product from overflowing int: 30 days gives
                // 2,592,000,000 ms, more than the int maximum of 2,147,483,647.
                ps.setTimestamp(5, new Timestamp(System.currentTimeMillis() - days * 86_400_000L));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        backups.add(rs.getLong(1));
                    }
                }
            }
            if (base < 0 || backups.isEmpty()) {
                return;
            }
            long last = backups.get(backups.size() - 1);
            LogWriter.general.info("ScheduleRetention domain " + domainId + ": backups " + backups + " merged into " + base);
            BackupRetention retention = new BackupRetention(domainId, last);
            retention.rebaseBackups();
            // the base backup's documents of the merged objects carry the merged versions
            HashMap<Long, Long> merged = new HashMap<Long, Long>();
            // For each object this keeps its newest backup id inside (base, last]; an object with
            // versions in backups 12 and 15, base 10 and last 15, maps to 15. The select must run
            // before the deletes below empty this range.
            try (PreparedStatement ps = con.prepareStatement("select \"object_guid\", max(\"backup_id\") from \"rmpobjverinfo_" + domainId + "\" where \"backup_id\" > ? and \"backup_id\" <= ? group by \"object_guid\"")) {
                ps.setLong(1, base);
                ps.setLong(2, last);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // object_guid is read as text and parsed as a Long, so a non-numeric value
                        // throws and aborts this domain.
                        merged.put(Long.valueOf(rs.getString(1)), rs.getLong(2));
                    }
                }
            }
            new BackupImpl(domainId, BackupType.InitBackup, OperationExecutor.getExecutor(OperationExecutor.Scheduler), base, null, null).reindexVersions(merged);
            // Both per-domain tables are cleared over the same (base, last] range that was merged.
            for (String table : new String[] {"rmpobjverinfo_" + domainId, "rmpattributesbackupinfo_" + domainId}) {
                try (PreparedStatement ps = con.prepareStatement("delete from \"" + table + "\" where \"backup_id\" > ? and \"backup_id\" <= ?")) {
                    ps.setLong(1, base);
                    ps.setLong(2, last);
                    ps.executeUpdate();
                }
            }
            // Operation rows are removed by their exact ids, passed as a bigint array to "= any",
            // not by range.
            try (PreparedStatement ps = con.prepareStatement("delete from \"rmpoperationinfo\" where \"domain_id\" = ? and \"operation_id\" = any (?)")) {
                ps.setLong(1, domainId);
                ps.setArray(2, con.createArrayOf("bigint", backups.toArray()));
                ps.executeUpdate();
            }
            // The wildcard reaches every versioninfo index of the domain, with the same
            // exclusive-lower, inclusive-upper bounds used in SQL.
            ESUtil.getRestHighLevelClient().deleteByQuery(new DeleteByQueryRequest("versioninfo_" + domainId + "_*")
                    .setQuery(QueryBuilders.rangeQuery("BACKUP_ID").gt(base).lte(last)), RequestOptions.DEFAULT);
            retention.updateBackupStat(backups.size());
            retention.removeBackupFromStore(backups);
            retention.updateOperationTable();
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }

    /**
     * Lets other code check, without locking, whether a retention run is in progress.
     */
    public static boolean isRetentionSchedulerRunning() {
        return isRetentionOperationRunning;
    }
}
