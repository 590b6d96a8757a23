package com.calvodex.o365.server.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ProgramRunning;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A query over AaaUser, whose rows of the time window 1000 to 2000 were archived into AaaUser_9840531. */
class DBQueryTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("create table if not exists \"aaauser_9840531\" (like \"aaauser\")");
        ProgramRunning.sql("insert into \"aaauser_9840531\" (\"user_id\", \"first_name\") values (9840531, 'archived')");
        ProgramRunning.sql("insert into \"o365archivedtabledetails\" (\"actual_table_name\", \"archived_table_name\", \"archived_table_status\", \"is_deleted\","
                + " \"min_event_time_in_millis\", \"max_event_time_in_millis\") values ('AaaUser', 'AaaUser_9840531', 1, false, 1000, 2000)");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365archivedtabledetails\" where \"archived_table_name\" = 'AaaUser_9840531'");
        ProgramRunning.sql("drop table if exists \"aaauser_9840531\"");
    }

    @Test
    void aWindowWithoutArchivesReadsOnlyTheTable() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID", "USER_ID"));
        query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), 9840531L, QueryConstants.EQUAL));
        DBQuery dbQuery = new DBQuery(query);
        dbQuery.setMinMaxTime(1000L, 2000L);
        assertEquals(List.of(9840531L), userIds(dbQuery.getSelectSQL()));
        dbQuery.setMinMaxTime(5000L, 6000L);
        assertEquals(List.of(), userIds(dbQuery.getSelectSQL()));
    }

    @Test
    void aJoinedTableWhoseNameStartsWithTheArchivedOneIsKept() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID", "USER_ID"));
        query.addJoin(new Join("AaaUser", "AaaUserStatus", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), 1L, QueryConstants.EQUAL));
        DBQuery dbQuery = new DBQuery(query);
        dbQuery.setMinMaxTime(1000L, 2000L);
        assertEquals(List.of(1L), userIds(dbQuery.getSelectSQL()));
    }

    @Test
    void aQueryConvertedWithoutItsKeyColumnGetsTheKeyOnce() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        assertEquals(List.of("FIRST_NAME", "USER_ID"), DBUtil.selectQueryToDBQuery(query).getColumns().stream().map(Column::getColumnName).toList());
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        assertEquals(List.of("FIRST_NAME", "USER_ID"), DBUtil.selectQueryToDBQuery(query).getColumns().stream().map(Column::getColumnName).toList());
    }

    private static List<Long> userIds(String sql) throws Exception {
        List<Long> ids = new ArrayList<>();
        try (Connection c = RelationalAPI.getInstance().getConnection(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                ids.add(rs.getLong("USER_ID"));
            }
        }
        return ids;
    }
}
