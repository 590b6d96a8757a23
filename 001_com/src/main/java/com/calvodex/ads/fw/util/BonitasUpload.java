/*
 * Zips the server's logs, posts the zip as a multipart form to the configured upload address, and
 * stores the address the service answers under the build number in
 * conf/support-uploads.properties. uploadAndGetBonitasURL runs these steps in that order, and
 * isLogsUploaded reads the same record back. The record is read, changed and written under the
 * class lock, which record() also takes as a static synchronized method.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.mfw.Starter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends the server's logs to the support upload service, whose address is the
 * support.upload.url setting (server.properties or system property), and keeps the address each
 * upload got, by build number, in <home.dir>/conf/support-uploads.properties.
 */
public class BonitasUpload {
	private static Logger out = Logger.getLogger("ADSLogger");

	private static final String RECORD = "support-uploads.properties";

	/**
	 * Uploads the file (its path may be written with backslashes) with the sender, the support
	 * address, the message and whether the customer is to be told; returns the address the
	 * service gives for the upload.
	 */
	public static String uploadFilesToBonitas(String fromAddress, String toAddress, String filePath, String message, boolean informCustomer) throws IOException {
		String target = Starter.getSetting("support.upload.url");
		// A missing or blank setting fails before any connection is opened.
		if (target == null || target.trim().isEmpty()) {
			throw new IOException("No support upload address is set (support.upload.url)");
		}
		URL url = new URL(target.trim());
		// Only http and https addresses pass; a file: or other scheme is refused instead of being
		// opened.
		if (!"https".equalsIgnoreCase(url.getProtocol()) && !"http".equalsIgnoreCase(url.getProtocol())) {
			throw new IOException("Not a web address: " + target);
		}
		File file = new File(filePath.replace('\\', File.separatorChar));
		// The boundary is "----ads" and then 32 hex digits, random enough that the uploaded bytes
		// are unlikely to contain it and end the part early.
		String boundary = "----ads" + UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setConnectTimeout(30000);
		// The upload gets five minutes to read the answer, against 30 seconds to connect.
		connection.setReadTimeout(300000);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// The writer and the file bytes share one stream, so each header is flushed before the raw
		// bytes go to os directly; PrintWriter's autoflush does not cover append.
		try (OutputStream os = connection.getOutputStream();
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8), true)) {
			field(writer, boundary, "from", fromAddress);
			field(writer, boundary, "to", toAddress);
			field(writer, boundary, "message", message);
			field(writer, boundary, "informCustomer", String.valueOf(informCustomer));
			writer.append("--").append(boundary).append("\r\n");
			writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append("\"\r\n");
			writer.append("Content-Type: application/octet-stream\r\n\r\n").flush();
			try (InputStream in = new FileInputStream(file)) {
				in.transferTo(os);
			}
			// Flushing os keeps the file bytes ahead of the closing boundary that the writer adds
			// next.
			os.flush();
			writer.append("\r\n--").append(boundary).append("--\r\n").flush();
		}
		int status = connection.getResponseCode();
		// Only 200..299 give status/100 == 2; any other status, e.g. 302 or 500, becomes an
		// IOException.
		if (status / 100 != 2) {
			throw new IOException("The support upload service answered " + status);
		}
		String answer;
		try (InputStream in = connection.getInputStream()) {
			// The whole body, trimmed, is taken as the upload's address.
			answer = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
		out.log(Level.INFO, "BonitasUpload: {0} uploaded", file);
		return answer;
	}

	private static void field(PrintWriter writer, String boundary, String name, String value) {
		writer.append("--").append(boundary).append("\r\n");
		writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n");
		// A null value is sent as an empty field, not as the text "null".
		writer.append(value == null ? "" : value).append("\r\n").flush();
	}

	/**
	 * Zips the server's logs, uploads them and records the upload under the build number;
	 * returns the address the service gives for it.
	 */
	public static String uploadAndGetBonitasURL(String fromAddress, String toAddress, String message, Boolean informCustomer, String buildNo) throws IOException {
		String home = home().getPath();
		String zipDir = home + File.separator + "logs" + File.separator + "archive";
		// compress returns only the zip's name, so the full path is built again from zipDir.
		String zip = CompressLogFiles.compress(home, zipDir);
		// A null informCustomer counts as false.
		String logURL = uploadFilesToBonitas(fromAddress, toAddress, zipDir + File.separator + zip, message, Boolean.TRUE.equals(informCustomer));
		// The whole read, change and store runs under one lock, so two uploads that finish
		// together can't each store a copy missing the other's entry.
		synchronized (BonitasUpload.class) {
			Properties record = record();
			// A null buildNo is stored under the key "null".
			record.setProperty(String.valueOf(buildNo), logURL);
			File file = new File(new File(home(), "conf"), RECORD);
			// Creates conf if it is missing, so the first upload can write the record.
			Files.createDirectories(file.getParentFile().toPath());
			try (OutputStream os = new FileOutputStream(file)) {
				record.store(os, "Support uploads by build number");
			}
		}
		return logURL;
	}

	/**
	 * True when the logs of that build have been uploaded.
	 */
	public static boolean isLogsUploaded(Long buildNo) {
		// Build numbers are compared as decimal text, the same form uploadAndGetBonitasURL stores
		// them in.
		return buildNo != null && record().containsKey(String.valueOf(buildNo));
	}

	private static File home() {
		// The server.dir system property comes before the home.dir setting; with neither, the
		// current directory is used.
		String dir = System.getProperty("server.dir") != null ? System.getProperty("server.dir") : Starter.getSetting("home.dir");
		return new File(dir == null ? "." : dir);
	}

	private static synchronized Properties record() {
		Properties record = new Properties();
		File file = new File(new File(home(), "conf"), RECORD);
		// If there is no record file yet, or it can't be read, an empty record comes back and
		// every build reads as not uploaded.
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				record.load(in);
			} catch (IOException e) {
				out.log(Level.INFO, "BonitasUpload: cannot read " + file, e);
			}
		}
		return record;
	}
}
