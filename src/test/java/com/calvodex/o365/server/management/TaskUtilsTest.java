package com.calvodex.o365.server.management;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaskUtilsTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void aTaskWithoutCsvConfigurationHasNoMandatoryHeadersToMiss(@TempDir Path folder) throws Exception {
        Path file = Files.writeString(folder.resolve("objects.csv"), "Identity\nuser@o365.test\n");
        assertTrue(TaskUtils.validateCSVHeadersForTask(new ArrayList<>(List.of(9913201L)), file.toString()));
    }
}
