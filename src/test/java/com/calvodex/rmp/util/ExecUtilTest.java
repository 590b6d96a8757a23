package com.calvodex.rmp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.jupiter.api.Test;

class ExecUtilTest {

    @Test
    void aBatchWithoutALogThatWritesMoreOutputThanThePipeHoldsRunsToItsEnd() throws Exception {
        // the program is looked for as the working folder, a backslash and the file name
        Path folder = Files.createTempDirectory("exec");
        Files.createDirectory(folder.resolve("work"));
        Path batch = Files.writeString(folder.resolve("work\\big.sh"), "#!/bin/sh\nhead -c 200000 /dev/zero | tr '\\0' a\necho done >&2\nexit 3\n");
        Files.setPosixFilePermissions(batch, PosixFilePermissions.fromString("rwx------"));
        assertEquals(3, assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> ExecUtil.executeProcess(folder.resolve("work").toString(), "big.sh", new ArrayList<String>(), true, false, false)));
    }
}
