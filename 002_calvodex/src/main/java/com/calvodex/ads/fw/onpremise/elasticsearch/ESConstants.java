package com.calvodex.ads.fw.onpremise.elasticsearch;

import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;

import java.io.File;

/**
 * Paths of the files that node set-up builds from the local Elasticsearch folder, and the status
 * keys that node operations store and return.
 */
public class ESConstants {

    /** Folder where the generated node files are written before they are copied to a node. */
    private static final String TEMP_FOLDER_PATH = ESUtils.getESPath() + File.separator + "config" + File.separator + "temp";

    /** elasticsearch.yml built for a new or edited node. */
    public static final String CONFIG_TEMP_FILE_PATH = TEMP_FOLDER_PATH + File.separator + "elasticsearch.yml";

    /** jvm.options built for a node from the local one with the node's heap size. */
    public static final String JVM_TEMP_FILE_PATH = TEMP_FOLDER_PATH + File.separator + "jvm.options";

    /** The local node's jvm.options, the template of every node's options. */
    public static final String JVM_FILE_PATH = ESUtils.esConfigPath + File.separator + "jvm.options";

    /** Settings shared by every node, written into each node's elasticsearch.yml. */
    public static final String NODE_SETTINGS_FILE_PATH = ESUtils.esConfigPath + File.separator + "ADSFNodeSettings.properties";

    /** The product's JRE, copied to a node that has no compatible Java. */
    public static final String JRE_FOLDER_PATH = ESUtils.PRODUCT_FOLDER_PATH + File.separator + "jre";

    /**
     * Each code stands for a resource key; getError gives the key, which is stored as the node's
     * status and shown to the user in the user's language.
     */
    public enum ErrorCodes {
        ERROR_STARTING_SERVICE,
        ERROR_STARTING_SERVICE_RESTART,
        ERROR_STOPPING_SERVICE,
        ERROR_STOPPING_SERVICE_INVALID_JAVA_HOME,
        ERROR_BUILDING_CONFIG_FILE,
        ERROR_BUILDING_JVM_CONFIG_FILE,
        ERROR_COPYING_CONFIG_FILES,
        ERROR_COPYING_JVM_CONFIG_FILES,
        ERROR_COPYING_FILES,
        ERROR_COPYING_JRE_FILES,
        ERROR_REMOVING_DATA,
        ERROR_DELETING_NODE,
        ERROR_DELETE_DATABASE,
        ERROR_CHANGING_DIR,
        ERROR_DISPLAY_INVALID_DIR,
        ERROR_INVALID_JAVA_HOME,
        AUTHENTICATION_FAILED,
        JRE_NOT_COMPATIBLE,
        ACCESS_DENIED_FOR_DIR,
        ALERT_NOT_ACTIVATED,
        PORT_NOT_AVAILABLE,
        FAILED_TO_ACCESS,
        FAILED_TO_CONNECT,
        FILES_PRESENT_ALREADY,
        SIZE_DETAILS_NOT_AVAILABLE,
        NOT_ENOUGH_SPACE_ANY_NODE;

        private final String error;

        ErrorCodes() {
            this.error = "ads.elasticsearch.node." + name().toLowerCase(java.util.Locale.ENGLISH);
        }

        public String getError() {
            return error;
        }
    }
}
