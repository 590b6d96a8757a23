/*
 * Rewrites this node's configuration files in place and runs Windows share commands for the
 * failover set-up. HAClusterHandler.enableCluster calls addFOSProcessor,
 * editPublicIpInWrapper(true, ip) and enableFileSharing, and calls deleteCluster to undo a failed
 * step. disableCluster reverses them with deleteCluster, editPublicIpInWrapper(false, null) and
 * disableFileSharing. Every file path is built from HAConstants.getProductHome(), so a tool
 * running without the server must call setProductHome first. Each method reads the whole file as
 * UTF-8 lines and writes it back, and reports failure as false rather than throwing.
 */
package com.calvodex.ads.fw.ha;

import com.calvodex.ads.fw.agent.installation.CreateProcessHandler;
import com.calvodex.ads.fw.agent.installation.ProcessResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * File and system changes of this node for the failover set-up: the FOS processor entry of the
 * module processor file, the public IP of the service wrapper, the shared product folder.
 */
public class HAClusterUtil {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * addFOSProcessor writes this entry indented by four spaces. The presence checks match any
     * line holding both ModuleStartStopProcessor and "FOS" in quotes, so an entry with other
     * attributes also counts as installed.
     */
    static final String FOS_PROCESSOR_LINE = "<ModuleStartStopProcessor PROCESSOR_NAME=\"FOS\" CLASSNAME=\"com.adventnet.persistence.fos.FOSProcessor\"/>";
    /**
     * Prefix of the wrapper line that holds the public IP, compared after trimming the line.
     */
    private static final String PUBLIC_IP_KEY = "set.PUBLIC_IP=";

    /**
     * Replaces every line equal (spaces around ignored) to oldLine by newLine; false when the file
     * cannot be rewritten.
     */
    public static boolean updateLineInFile(String fileName, String oldLine, String newLine) {
        File file = new File(fileName);
        // A missing file is reported as false and is not created, unlike the add methods below.
        if (!file.exists()) {
            logger.info("File not found: " + fileName);
            return false;
        }
        try {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            List<String> updated = new ArrayList<>();
            for (String line : lines) {
                // Both sides are trimmed only for the comparison; newLine goes in exactly as
                // passed, so the old line's indentation is lost unless newLine carries it.
                updated.add(line.trim().equals(oldLine.trim()) ? newLine : line);
            }
            // Files.write ends every line with the platform separator, so a last line that had
            // none gains one. Text that is not valid UTF-8 fails the read above and returns false.
            Files.write(file.toPath(), updated, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            logger.log(Level.INFO, "Error while updating " + fileName, e);
            return false;
        }
    }

    /**
     * Takes this node out of the cluster: the FOS processor is removed from the module processor
     * file, so the node starts as a standalone server.
     */
    public static boolean deleteCluster(String server, JSONObject settings) {
        logger.info("Removing the failover set-up of the " + server + " node");
        File mssp = new File(HAConstants.getFilePath(HAConstants.HA_MSSP));
        // With no processor file there is no FOS entry to remove, so this counts as success.
        if (!mssp.exists()) {
            return true;
        }
        try {
            List<String> lines = Files.readAllLines(mssp.toPath(), StandardCharsets.UTF_8);
            List<String> kept = new ArrayList<>();
            for (String line : lines) {
                // Every matching line is dropped, duplicates included. The result is true even
                // when no line matched.
                if (!(line.contains("ModuleStartStopProcessor") && line.contains("\"FOS\""))) {
                    kept.add(line);
                }
            }
            Files.write(mssp.toPath(), kept, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Error while removing the FOS processor", e);
            return false;
        }
    }

    /**
     * Adds the FOS processor to the module processor file (before its closing tag).
     */
    static boolean addFOSProcessor() {
        File mssp = new File(HAConstants.getFilePath(HAConstants.HA_MSSP));
        try {
            // A missing file and an empty file are treated alike: both get the three-line skeleton
            // below.
            List<String> lines = mssp.exists() ? Files.readAllLines(mssp.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
            if (lines.isEmpty()) {
                lines.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                lines.add("<module-startstop-processors>");
                lines.add("</module-startstop-processors>");
            }
            for (String line : lines) {
                if (line.contains("ModuleStartStopProcessor") && line.contains("\"FOS\"")) {
                    // The entry is already there, so nothing is written and repeat calls leave one
                    // copy.
                    return true;
                }
            }
            // The scan walks up from the last line to the nearest line starting with "</". For the
            // skeleton the closing tag is at index 2, and the entry is inserted there, pushing the
            // tag to index 3.
            int closing = lines.size() - 1;
            while (closing > 0 && !lines.get(closing).trim().startsWith("</")) {
                closing--;
            }
            lines.add(closing, "    " + FOS_PROCESSOR_LINE);
            // Creates the conf folder when the file is being written for the first time.
            mssp.getParentFile().mkdirs();
            Files.write(mssp.toPath(), lines, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Error while adding the FOS processor", e);
            return false;
        }
    }

    private static ProcessResponse run(String... command) throws Exception {
        return new CreateProcessHandler(command).execute();
    }

    /**
     * Shares the product folder under the name, for the file replication of the other node.
     */
    static boolean enableFileSharing(String shareName, String user) {
        try {
            // Shares the product home under shareName with FULL rights for the given account. Exit
            // code 0 of net is taken as success, and any other code gives false.
            ProcessResponse response = run("net", "share", shareName + "=\"" + HAConstants.getProductHome() + "\"",
                    "/grant:\"" + user + "\",FULL");
            return response.getProcessStatus() == 0;
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while sharing the product folder", e);
            return false;
        }
    }

    public static boolean disableFileSharing(String shareName) {
        try {
            // /y answers net's confirmation prompt, which would otherwise stop the command when
            // files on the share are open.
            ProcessResponse response = run("net", "share", shareName, "/delete", "/y");
            return response.getProcessStatus() == 0;
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while removing the share " + shareName, e);
            return false;
        }
    }

    /**
     * The public IP set in the service wrapper configuration, or null when none is set.
     */
    public static String getPublicIpFromWrapper() {
        File wrapper = new File(HAConstants.getFilePath(HAConstants.HA_WRAPPER_CONF));
        if (!wrapper.exists()) {
            return null;
        }
        try {
            for (String line : Files.readAllLines(wrapper.toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().startsWith(PUBLIC_IP_KEY)) {
                    return line.trim().substring(PUBLIC_IP_KEY.length()).trim();
                }
            }
        } catch (IOException e) {
            logger.log(Level.INFO, "Error while reading the wrapper configuration", e);
        }
        return null;
    }

    /**
     * Sets (add) or removes the public IP in the service wrapper configuration.
     */
    public static boolean editPublicIpInWrapper(boolean add, String publicIp) {
        File wrapper = new File(HAConstants.getFilePath(HAConstants.HA_WRAPPER_CONF));
        try {
            List<String> lines = wrapper.exists() ? Files.readAllLines(wrapper.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
            List<String> updated = new ArrayList<>();
            for (String line : lines) {
                // Every existing public IP line is dropped first, so the file ends with at most
                // one such line.
                if (!line.trim().startsWith(PUBLIC_IP_KEY)) {
                    updated.add(line);
                }
            }
            if (add && publicIp != null) {
                // The new line is appended at the end of the file. When add is false, or the IP is
                // null, the call only removes.
                updated.add(PUBLIC_IP_KEY + publicIp);
            }
            if (wrapper.getParentFile() != null) {
                wrapper.getParentFile().mkdirs();
            }
            // A missing wrapper file is created, holding only the IP line or nothing.
            Files.write(wrapper.toPath(), updated, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            logger.log(Level.INFO, "Error while editing the wrapper configuration", e);
            return false;
        }
    }
}
