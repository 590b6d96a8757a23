/*
 * Filesystem locations under the install root, computed once from the server.dir system property
 * when the class loads. If the property is unset, the root is null and every derived path begins
 * with the text "null".
 */
package com.calvodex.rmp.util;

import java.io.File;

public final class RmpPaths {

    // Root Paths
    public static final String RMP_ROOT_DIR     = System.getProperty("server.dir");

    /**
     * These use a literal backslash, while the paths below use File.separator. For a root of
     * C:\App, RMP_BIN_DIR is C:\App\Bin\RMP.
     */
    public static final String BIN_DIR          = RMP_ROOT_DIR + "\\Bin";
    public static final String RMP_BIN_DIR      = BIN_DIR + "\\RMP";

    public static final String DATA_DIR         = RMP_ROOT_DIR + "\\Data";

    /**
     * Only a file name, with no directory, as with ES_EXEC below.
     */
    public static final String REM_CMD_EXEC     = "RemCmdExe.vbs";

    public static final String PS_EXEC_PATH         = RMP_BIN_DIR + File.separator + "RemoteExec.exe";

    // paths for elastic search
    public static final String ES_PATH              = RMP_ROOT_DIR + File.separator + "ES";
    public static final String ES_EXCLUDE_PATH      = ES_PATH + File.separator + "Exclude.txt";
    public static final String ES_CONF_PATH         = ES_PATH + File.separator + "config";
    public static final String ES_HEAP_DUMP         = ES_PATH + File.separator + "heapdump";

    public static final String ES_DATA_PATH         = RMP_ROOT_DIR + File.separator + "esdata";
    public static final String ES_LOGS_PATH         = RMP_ROOT_DIR + File.separator + "logs" + File.separator + "eslogs";
    public static final String ES_BIN               = ES_PATH + File.separator + "bin";
    public static final String ES_EXEC              = "elasticsearch.bat";

    /**
     * A remote download location, unlike the local paths above.
     */
    public static final String ES_SERVER_PATH       = "https://uploads.example/dnd/ES.zip";

}
