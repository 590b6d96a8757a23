package com.calvodex.ads.fw.util;

import com.adventnet.mfw.Starter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the server as a system service: a systemd unit (/etc/systemd/system/<name>.service, the
 * name being the service.name setting, else "calvodex") that starts run.sh of the home directory.
 */
public class WrapperUtil {
	private static Logger out = Logger.getLogger("ADSLogger");

	private static File unitFile() {
		String name = Starter.getSetting("service.name");
		return new File("/etc/systemd/system", (name == null || name.trim().isEmpty() ? "calvodex" : name.trim()) + ".service");
	}

	public static boolean isInstalledAsService() {
		return unitFile().isFile();
	}

	/**
	 * Writes the unit file (this needs the rights to write /etc/systemd/system); systemd takes it
	 * at its next reload.
	 */
	public static void installAsService() throws IOException {
		String homeDir = Starter.getSetting("home.dir");
		File home = new File(homeDir == null ? "." : homeDir).getCanonicalFile();
		String unit = "[Unit]\n"
				+ "Description=" + unitFile().getName().replace(".service", "") + " server\n"
				+ "After=network.target postgresql.service\n\n"
				+ "[Service]\n"
				+ "WorkingDirectory=" + home.getPath() + "\n"
				+ "ExecStart=/bin/bash " + new File(home, "run.sh").getPath() + "\n"
				+ "Restart=on-failure\n\n"
				+ "[Install]\n"
				+ "WantedBy=multi-user.target\n";
		Files.write(unitFile().toPath(), unit.getBytes(StandardCharsets.UTF_8));
		out.log(Level.INFO, "WrapperUtil: {0} written", unitFile());
	}
}
