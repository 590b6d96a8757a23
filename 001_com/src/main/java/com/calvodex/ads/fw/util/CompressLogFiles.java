package com.calvodex.ads.fw.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the server's log files into one zip for support.
 */
public class CompressLogFiles {
	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * Zips the files under homeDir/logs (leaving out the zip directory itself) into
	 * zipDir/logs-yyyyMMdd-HHmmss.zip and returns that file's name (in zipDir). Paths may be written with
	 * backslashes.
	 */
	public static String compress(String homeDir, String zipDir) throws IOException {
		File logs = new File(local(homeDir), "logs");
		File targetDir = new File(local(zipDir));
		if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
			throw new IOException("Cannot make " + targetDir);
		}
		File zip = new File(targetDir, "logs-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".zip");
		Path base = logs.toPath();
		Path skip = targetDir.getCanonicalFile().toPath();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			if (logs.isDirectory()) {
				try (Stream<Path> files = Files.walk(base)) {
					for (Path file : (Iterable<Path>) files::iterator) {
						if (!Files.isRegularFile(file) || file.toFile().getCanonicalFile().toPath().startsWith(skip)) {
							continue;
						}
						zos.putNextEntry(new ZipEntry(base.relativize(file).toString().replace(File.separatorChar, '/')));
						Files.copy(file, zos);
						zos.closeEntry();
					}
				}
			}
		}
		out.log(Level.INFO, "CompressLogFiles: {0} written", zip);
		return zip.getName();
	}

	private static String local(String path) {
		return path == null ? "." : path.replace('\\', File.separatorChar);
	}
}
