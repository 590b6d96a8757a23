// Stand-in for the application framework's task engine PersistenceUtil (not served by any
// registry): finds schedules and tasks by name and reads a schedule with its timing rows.
package com.adventnet.taskengine.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.internal.TaskEngineStore;

import java.sql.SQLException;

public class PersistenceUtil {

    private PersistenceUtil() {
    }

    /** SCHEDULE_ID of the schedule of that name; DataAccessException when there is none. */
    public static Long getIDByNameForSchedule(String scheduleName) throws DataAccessException {
        return findId("Schedule", "SCHEDULE_ID", "SCHEDULE_NAME", scheduleName);
    }

    /** TASK_ID of the task of that name; DataAccessException when there is none. */
    public static Long getIDByNameForTask(String taskName) throws DataAccessException {
        return findId("TaskEngine_Task", "TASK_ID", "TASK_NAME", taskName);
    }

    private static Long findId(String table, String idColumn, String nameColumn, String name) throws DataAccessException {
        Long id;
        try {
            id = TaskEngineStore.getInstance().findIdByName(table, idColumn, nameColumn, name);
        } catch (SQLException e) {
            throw new DataAccessException("Cannot look up " + table + " " + name + ": " + e.getMessage());
        }
        if (id == null) {
            throw new DataAccessException("No " + table + " row named " + name);
        }
        return id;
    }

    /**
     * The schedule's Schedule row with its Calendar or Periodic row; withTaskRows adds its
     * Task_Input and Scheduled_Task rows.
     */
    public static DataObject getSchedule(long scheduleId, boolean withTaskRows) throws DataAccessException {
        DataObject schedule = DataAccess.get("Schedule", criteria("Schedule", scheduleId));
        String[] tables = withTaskRows
                ? new String[] {"Calendar", "Periodic", "Task_Input", "Scheduled_Task"}
                : new String[] {"Calendar", "Periodic"};
        for (String table : tables) {
            schedule.merge(DataAccess.get(table, criteria(table, scheduleId)));
        }
        return schedule;
    }

    private static Criteria criteria(String table, long scheduleId) {
        return new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
    }
}
