package com.calvodex.rmp.virtual.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class HVRestoreServerTest {

    @Test
    void theBlocksOfFourIncrementalsAreMergedForTheMount() throws Exception {
        StringBuilder paths = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            Path incremental = Files.createTempDirectory("hv-incr");
            // one block of 10 bytes per incremental, each at its own offset
            Files.writeString(incremental.resolve("web01.vhdmetadata.txt"), "10\t" + (i * 100) + "\t0\t0\t");
            paths.append(incremental).append(File.separator).append("<??>");
        }
        Path sparse = Files.createTempDirectory("hv-sparse");
        assertEquals(4L, HVRestoreServer.processIncFilesForUserMode(paths.toString(), "web01.vhd", sparse + File.separator));
    }
}
