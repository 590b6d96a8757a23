package com.calvodex.rmp.util.winutil;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** A folder's subdirectories picked by their index in list order (files do not count). */
class DirectoryUtilTest {

    @Test
    void eachSubdirectoryIsFoundByItsOwnIndex() throws Exception {
        Path base = Files.createTempDirectory("dirutil");
        Files.createDirectory(base.resolve("first"));
        Files.writeString(base.resolve("notes.txt"), "not a folder");
        Files.createDirectory(base.resolve("second"));
        Set<File> found = new HashSet<>();
        found.add(DirectoryUtil.findDirectory(base.toFile(), 0));
        found.add(DirectoryUtil.findDirectory(base.toFile(), 1));
        assertEquals(Set.of(base.resolve("first").toFile(), base.resolve("second").toFile()), found);
    }
}
