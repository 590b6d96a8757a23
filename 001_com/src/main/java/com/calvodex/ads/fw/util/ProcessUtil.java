package com.calvodex.ads.fw.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a program and gives back what it prints.
 */
public class ProcessUtil {
	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * Runs the program with the arguments (split at blanks, a double-quoted part kept whole) and
	 * returns its output lines once it ends; with withErrors its error output is mixed in.
	 * Returns null when the program cannot be run.
	 */
	public static List<String> executeAndGetOutput(boolean withErrors, String program, String arguments) {
		List<String> command = new ArrayList<String>();
		command.add(program);
		command.addAll(split(arguments));
		try {
			ProcessBuilder builder = new ProcessBuilder(command);
			builder.redirectErrorStream(withErrors);
			if (!withErrors) {
				builder.redirectError(ProcessBuilder.Redirect.DISCARD);
			}
			Process process = builder.start();
			List<String> lines = new ArrayList<String>();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					lines.add(line);
				}
			}
			process.waitFor();
			return lines;
		} catch (Exception e) {
			out.log(Level.INFO, "ProcessUtil: cannot run " + command, e);
			return null;
		}
	}

	private static List<String> split(String arguments) {
		List<String> parts = new ArrayList<String>();
		if (arguments == null) {
			return parts;
		}
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		for (char ch : arguments.toCharArray()) {
			if (ch == '"') {
				quoted = !quoted;
			} else if (Character.isWhitespace(ch) && !quoted) {
				if (current.length() > 0) {
					parts.add(current.toString());
					current.setLength(0);
				}
			} else {
				current.append(ch);
			}
		}
		if (current.length() > 0) {
			parts.add(current.toString());
		}
		return parts;
	}
}
