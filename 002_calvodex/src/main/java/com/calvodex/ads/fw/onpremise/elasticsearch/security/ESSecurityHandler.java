/*
 * Runs the Search Guard plugin's sgadmin tool as a local process to push the plugin's sgconfig
 * folder into the cluster. It authenticates with the root CA and the admin client certificate and
 * key whose paths ESSecurityUtil holds. Host and transport port come from the Elasticsearch
 * properties.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.security;

import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads the Search Guard security configuration (users, roles, mappings of the sgconfig folder)
 * into the cluster with the plugin's sgadmin tool, authenticated by the admin client certificate.
 * Needed at set-up and whenever the searchguard index has been removed.
 */
public class ESSecurityHandler {

    private static Logger logger = Logger.getLogger("ESLogger");

    /**
     * Returns true only when sgadmin exits with 0 within ES_SERVICE_WAITING milliseconds. A
     * missing plugin name, a missing tool, a timeout, an interruption or a launch error all give
     * false.
     */
    public static boolean loadConfiguration() {
        String pluginName = ESUtils.getESProperty("searchguard.path.name");
        if (pluginName == null) {
            logger.info("Search Guard is not configured, no security configuration to load");
            return false;
        }
        File pluginFolder = new File(ESUtils.esFolderPath + File.separator + "plugins" + File.separator + pluginName);
        // Uses the .bat tool on Windows and the .sh tool elsewhere.
        File tool = new File(pluginFolder, "tools" + File.separator + (ESUtils.isWindowsOS() ? "sgadmin.bat" : "sgadmin.sh"));
        if (!tool.exists()) {
            logger.severe("sgadmin tool not found: " + tool);
            return false;
        }
        String tcpPort = ESUtils.getESProperty("node.transport.local.port");
        String host = ESUtils.getESProperty("node.local.ip");
        List<String> command = new ArrayList<>();
        command.add(tool.getAbsolutePath());
        command.add("-cd");
        command.add(new File(pluginFolder, "sgconfig").getAbsolutePath());
        // -icl ignores the cluster name and -nhnv turns off host name verification, so the
        // connection does not depend on the cluster name or the certificate's host name.
        command.add("-icl");
        command.add("-nhnv");
        command.add("-cacert");
        command.add(ESSecurityUtil.rootCACertPath);
        command.add("-cert");
        command.add(ESSecurityUtil.clientCertPath);
        command.add("-key");
        command.add(ESSecurityUtil.clientKeyPath);
        command.add("-h");
        // An empty or missing IP falls back to localhost, and a missing port falls back to 9300,
        // the usual transport port.
        command.add(host == null || host.isEmpty() ? "localhost" : host);
        command.add("-p");
        command.add(tcpPort == null ? "9300" : tcpPort);
        try {
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.directory(tool.getParentFile());
            builder.redirectErrorStream(true);
            // Output is discarded so it cannot fill a pipe buffer and block the process; only the
            // exit code is used.
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            Process process = builder.start();
            if (!process.waitFor(ESUtils.ES_SERVICE_WAITING, TimeUnit.MILLISECONDS)) {
                // The timed-out process is destroyed so it does not keep running.
                process.destroy();
                logger.severe("sgadmin did not finish in time");
                return false;
            }
            boolean loaded = process.exitValue() == 0;
            logger.info("Search Guard configuration loaded: " + loaded);
            return loaded;
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller before returning false.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while loading the Search Guard configuration", e);
        }
        return false;
    }
}
