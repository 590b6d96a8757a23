package com.calvodex.o365.server.management;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.util.HashMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TaskInterceptorTest {

    /** An interceptor that marks the cmdlet parameters it sees. */
    public static class Marking extends TaskInterceptor {
        @Override
        public boolean modifyCmdletParamsForExecution(HashMap<String, String> inputAttributesVsValues) {
            inputAttributesVsValues.put("MARKED", "yes");
            return true;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"o365mgmttaskinterceptors\" (\"handler_class\", \"priority\", \"task_id\") values ('com.calvodex.o365.server.management.RemovedInterceptor', 2, 9840541), (?, 1, 9840541)",
                Marking.class.getName());
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365mgmttaskinterceptors\" where \"task_id\" = 9840541");
    }

    @Test
    void anInterceptorThatCannotBeLoadedLeavesTheOthersRunning() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        new TaskInterceptor.Executor(9840541L).modifyCmdletParamsForExecution(params);
        assertEquals("yes", params.get("MARKED"));
    }
}
