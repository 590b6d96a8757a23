/*
 * Makes two checks against the task engine's tables after the program starts. The first walks the
 * compiled class folder that holds SchedulerUtil and requires every concrete Task class there to
 * have a taskengine_task row under its class name. The second runs one schedule through the engine
 * under the task name MemoryMgmtTask and expects SUCCESS.
 */
package com.calvodex.o365.server.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.taskengine.Task;
import com.calvodex.ProgramRunning;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The task names and schedules that schema.sql ships for the task engine. */
class ShippedTaskRowsTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void everyTaskClassOfTheBuildHasATaskRow() throws Exception {
        // The code source location of SchedulerUtil is the root folder whose files are walked.
        Path classes = Path.of(SchedulerUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> missing = new ArrayList<>();
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = classes.relativize(file).toString();
                // Skips files that are not class files, and skips nested or anonymous classes
                // (names with $).
                if (!name.endsWith(".class") || name.contains("$")) {
                    continue;
                }
                // Turns a relative path into a class name by cutting ".class" (6 characters) and
                // changing / to dots, so a/b/X.class becomes a.b.X. Passing false keeps static
                // initializers from running.
                Class<?> c = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, getClass().getClassLoader());
                if (Task.class.isAssignableFrom(c) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())
                        && ProgramRunning.value("select \"task_id\" from \"taskengine_task\" where \"class_name\" = ?", c.getName()) == null) {
                    missing.add(c.getName());
                }
            }
        }
        // Names every class without a row in a single failure message.
        assertTrue(missing.isEmpty(), "no task row: " + missing);
    }

    @Test
    void aDailyTaskRunsUnderItsShippedName() throws Exception {
        // The arguments are the schedule id, the schedule name and the task name.
        assertEquals("SUCCESS", ProgramRunning.runThroughEngine(9140001L, "data14-memory", "MemoryMgmtTask"));
    }
}
