/*
 * Forwards one event to each enabled log forwarder profile, choosing by the profile's TYPE between
 * a Splunk HTTP event collector and syslog. For syslog, buildSyslogMessage renders the event as
 * one line, either CEF or key/value pairs shaped by the profile's PARAMS, and sendToSyslog sends
 * that line over UDP or TCP. Profiles and the time zone used to stamp events both come from
 * LogForwardHandler, read afresh on every send. Each profile is tried separately, so one failing
 * server does not stop delivery to the others.
 */
package com.calvodex.ads.fw.logforward;

import com.calvodex.ads.fw.util.CommonUtil;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends an event to every enabled log forwarder profile: as a syslog line (plain key/value or
 * CEF) over UDP or TCP, or to a Splunk HTTP event collector.
 */
public class LogForwarderAPI {

    private static Logger logger = Logger.getLogger("ADSLogger");

    private static final LogForwarderAPI INSTANCE = new LogForwarderAPI();
    /**
     * Milliseconds; used as the TCP connect timeout and as both HTTP connect and read timeouts.
     */
    private static final int TIMEOUT = 10000;

    private LogForwarderAPI() {
    }

    public static LogForwarderAPI getInstance() {
        return INSTANCE;
    }

    /**
     * Forwards the event (its fields as key/value pairs) that happened at eventTime (ms).
     */
    public void sendMessage(JSONObject message, Long eventTime) {
        // A null event time means the event is stamped with the current time.
        long time = eventTime != null ? eventTime : System.currentTimeMillis();
        JSONArray configs = LogForwardHandler.getInstance().getEnabledConfigs();
        for (int i = 0; i < configs.length(); i++) {
            JSONObject config = configs.getJSONObject(i);
            try {
                // The type is matched case-insensitively; every type other than splunk, including
                // a missing one, is sent as syslog.
                if ("splunk".equalsIgnoreCase(config.optString("TYPE"))) {
                    sendToSplunk(config, message, time);
                } else {
                    sendToSyslog(config, message, time);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Unable to forward the event to " + config.optString("FORWARDER_NAME"), e);
            }
        }
    }

    private static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            // Used when the local name cannot be resolved, so a message is still built.
            return "localhost";
        }
    }

    /**
     * Backslashes are escaped first so the escapes added next are not doubled. Header fields
     * escape only the pipe, their separator; extension values escape the equals sign and turn a
     * line break into the two characters \n, dropping carriage returns, so a value such as a=b is
     * written a\=b on a single line.
     */
    private static String escapeCEF(String value, boolean header) {
        String escaped = value.replace("\\", "\\\\");
        return header ? escaped.replace("|", "\\|") : escaped.replace("=", "\\=").replace("\r", "").replace("\n", "\\n");
    }

    String buildSyslogMessage(JSONObject params, JSONObject message, long time) {
        // The priority comes from the profile's severity parameter; anything that is not all
        // digits, for example "high", falls back to 110, giving the prefix <110>.
        String pri = params.optString("severity", "110");
        // A new formatter is built on each call because SimpleDateFormat must not be shared
        // between threads without locking; the English locale fixes the month abbreviation.
        SimpleDateFormat format = new SimpleDateFormat("MMM dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(LogForwardHandler.getInstance().getTimeZone());
        StringBuilder line = new StringBuilder();
        line.append('<').append(pri.matches("\\d+") ? pri : "110").append('>');
        line.append(format.format(new Date(time))).append(' ').append(getLocalHostName());
        Iterator<String> keys = message.keys();
        if ("CEF".equalsIgnoreCase(params.optString("version"))) {
            // CEF header: version (0 by default), vendor, the product name, device version, event
            // class id, description and severity, each separated by a pipe, and a closing pipe
            // before the extension.
            line.append(" CEF:").append(params.optString("cefVersion", "0"))
                    .append('|').append(escapeCEF(params.optString("cefDeviceVendor"), true))
                    .append('|').append(escapeCEF(CommonUtil.getProductName(), true))
                    .append('|').append(escapeCEF(params.optString("cefDeviceVersion"), true))
                    .append('|').append(escapeCEF(params.optString("cefDeviceEventClassId"), true))
                    .append('|').append(escapeCEF(params.optString("cefEventDescription"), true))
                    .append('|').append(escapeCEF(params.optString("cefSeverity"), true)).append('|');
            boolean first = true;
            while (keys.hasNext()) {
                String key = keys.next();
                // Key characters other than letters, digits and underscore are dropped, so
                // user-name becomes username; pairs are separated by single spaces.
                line.append(first ? "" : " ").append(key.replaceAll("[^A-Za-z0-9_]", "")).append('=')
                        .append(escapeCEF(String.valueOf(message.get(key)), false));
                first = false;
            }
        } else {
            // The optional separator goes right after the host name, followed by a space.
            line.append(params.optString("hostNameSeparator", "")).append(' ');
            String keyPrefix = params.optString("keyPrefix", "[");
            String separator = params.optString("keyValueSeparator", "=");
            String suffix = params.optString("valueSuffix", "]");
            while (keys.hasNext()) {
                String key = keys.next();
                // Pairs are joined with no gap: with the default prefix, separator and suffix,
                // keys a and b with values 1 and 2 give [a=1][b=2], in the order the JSON object
                // yields its keys.
                line.append(keyPrefix).append(key).append(separator).append(message.get(key)).append(suffix);
            }
        }
        return line.toString();
    }

    private void sendToSyslog(JSONObject config, JSONObject message, long time) throws Exception {
        // PARAMS may be missing for syslog profiles, in which case every default of
        // buildSyslogMessage applies.
        JSONObject params = config.optJSONObject("PARAMS") != null ? config.getJSONObject("PARAMS") : new JSONObject();
        byte[] data = buildSyslogMessage(params, message, time).getBytes(StandardCharsets.UTF_8);
        InetAddress host = InetAddress.getByName(config.getString("HOST"));
        int port = Integer.parseInt(config.get("PORT").toString().trim());
        // UDP unless the protocol parameter says tcp, case-insensitively.
        if ("tcp".equalsIgnoreCase(params.optString("protocol", "udp"))) {
            try (Socket socket = new Socket()) {
                socket.connect(new java.net.InetSocketAddress(host, port), TIMEOUT);
                OutputStream out = socket.getOutputStream();
                out.write(data);
                // Over TCP each message ends with a newline so that the receiver can split the
                // stream into events; a UDP datagram carries exactly one message and needs none.
                out.write('\n');
                out.flush();
            }
        } else {
            try (DatagramSocket socket = new DatagramSocket()) {
                // UDP gives no delivery confirmation, so an unreachable receiver is not reported
                // here.
                socket.send(new DatagramPacket(data, data.length, host, port));
            }
        }
    }

    private void sendToSplunk(JSONObject config, JSONObject message, long time) throws Exception {
        // Unlike syslog, a Splunk profile must have PARAMS with a postURL, otherwise this throws
        // and the failure is logged by sendMessage.
        JSONObject params = config.getJSONObject("PARAMS");
        JSONObject event = new JSONObject();
        // Splunk expects seconds, so milliseconds are divided keeping the fraction: 1500 ms
        // becomes 1.5.
        event.put("time", time / 1000.0);
        event.put("host", getLocalHostName());
        event.put("source", CommonUtil.getProductName());
        event.put("event", message);
        HttpURLConnection connection = (HttpURLConnection) new URL(params.getString("postURL")).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The collector token is sent in the header as "Splunk " followed by the token.
            connection.setRequestProperty("Authorization", "Splunk " + params.optString("authenticationToken"));
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(event.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code completes the request; a non-2xx answer is only logged, so
            // sendMessage does not treat it as a failure.
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                logger.info("Splunk answered " + code + " for " + config.optString("FORWARDER_NAME"));
            }
        } finally {
            // Disconnects in the finally block, so the connection is released on error too.
            connection.disconnect();
        }
    }
}
