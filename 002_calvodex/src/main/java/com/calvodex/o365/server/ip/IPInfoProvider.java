package com.calvodex.o365.server.ip;

import com.adventnet.mfw.Starter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/**
 * Country of an IP address, from an IP range file: one range a line, "first IP,last IP,country
 * code" (addresses written as IPv4, IPv6 or whole numbers; quotes and a header line allowed), kept
 * at &lt;server home&gt;/conf/o365/ip/ip-country.csv. The setting o365.ip.geo.url (server.properties, or
 * the system property of that name) names where a newer file is fetched from (plain or gzip);
 * without it the file present is used.
 */
public class IPInfoProvider {

    private static Logger logger = Logger.getLogger("O365Logger");

    public static final String DATA_URL_PROPERTY = "o365.ip.geo.url";

    /** A file older than this is fetched again. */
    private static final long MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000;

    private static volatile TreeMap<BigInteger, Object[]> ranges = new TreeMap<>();

    private static volatile long loadedModified = -1;

    private static File getDataFile() {
        String home = System.getProperty("server.home", System.getProperty("user.dir"));
        return new File(home, "conf" + File.separator + "o365" + File.separator + "ip" + File.separator + "ip-country.csv");
    }

    /**
     * Fetches the range file when the URL is set and the file is missing, older than 30 days, or
     * forceUpdate is true; then loads the file when it changed since the last load.
     */
    public static synchronized void checkForLatestData(boolean forceUpdate) {
        File file = getDataFile();
        String url = Starter.getSetting(DATA_URL_PROPERTY);
        if (url != null && !url.trim().isEmpty()
                && (forceUpdate || !file.isFile() || System.currentTimeMillis() - file.lastModified() > MAX_AGE_MS)) {
            try {
                download(url.trim(), file);
            } catch (IOException e) {
                logger.log(Level.INFO, "IPInfoProvider: unable to fetch the IP data from " + url, e);
            }
        }
        if (!file.isFile()) {
            logger.log(Level.INFO, "IPInfoProvider: no IP data at {0}", file);
            return;
        }
        if (file.lastModified() != loadedModified) {
            try {
                load(file);
            } catch (IOException e) {
                logger.log(Level.INFO, "IPInfoProvider: unable to read the IP data " + file, e);
            }
        }
    }

    private static void download(String url, File file) throws IOException {
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create the folder " + dir);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(120000);
        File temp = new File(dir, file.getName() + ".download");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream raw = connection.getInputStream();
                    InputStream in = url.endsWith(".gz") || "gzip".equalsIgnoreCase(connection.getContentEncoding()) ? new GZIPInputStream(raw) : raw) {
                Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            logger.log(Level.INFO, "IPInfoProvider: fetched the IP data from {0}", url);
        } finally {
            connection.disconnect();
            Files.deleteIfExists(temp.toPath());
        }
    }

    private static void load(File file) throws IOException {
        TreeMap<BigInteger, Object[]> loaded = new TreeMap<>();
        int skipped = 0;
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.replace("\"", "").split(",");
                if (parts.length < 3) {
                    continue;
                }
                BigInteger first = toNumber(parts[0].trim());
                BigInteger last = toNumber(parts[1].trim());
                String country = parts[2].trim();
                if (first == null || last == null || country.isEmpty()) {
                    skipped++;
                    continue;
                }
                loaded.put(first, new Object[] {last, country.toUpperCase()});
            }
        }
        ranges = loaded;
        loadedModified = file.lastModified();
        logger.log(Level.INFO, "IPInfoProvider: loaded {0} IP ranges ({1} lines skipped)", new Object[] {loaded.size(), skipped});
    }

    private static BigInteger toNumber(String address) {
        if (address.isEmpty()) {
            return null;
        }
        if (address.chars().allMatch(Character::isDigit)) {
            return new BigInteger(address);
        }
        if ((!address.contains(".") && !address.contains(":")) || !address.matches("[0-9A-Fa-f.:]+")) {
            return null;
        }
        try {
            // only literal addresses reach here, so no name is looked up
            return new BigInteger(1, InetAddress.getByName(address).getAddress());
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Two-letter country code of the address, null when it is in no known range.
     */
    public static String getCountryCode(String ip) {
        if (ip == null) {
            return null;
        }
        String address = ip.trim();
        if (address.startsWith("[") && address.contains("]")) {
            address = address.substring(1, address.indexOf(']'));
        } else if (address.indexOf(':') > 0 && address.indexOf(':') == address.lastIndexOf(':') && address.contains(".")) {
            address = address.substring(0, address.indexOf(':'));
        }
        BigInteger number = toNumber(address);
        if (number == null) {
            return null;
        }
        Map.Entry<BigInteger, Object[]> range = ranges.floorEntry(number);
        if (range != null && number.compareTo((BigInteger) range.getValue()[0]) <= 0) {
            return (String) range.getValue()[1];
        }
        return null;
    }
}
