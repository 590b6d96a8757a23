// Stand-in for the application framework's licence-file library (com.adventnet.tools.prevalent, not served by any
// registry): the record, kept in a file under lib/, that the product has been started on this machine.
package com.adventnet.tools.prevalent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Indication {

    private static final Logger LOGGER = Logger.getLogger(Indication.class.getName());

    private final File recordFile;
    private final File productFile;
    private final Properties record = new Properties();
    private boolean recordRead;

    private Indication(String recordFile, String productFile) {
        this.recordFile = new File(recordFile);
        this.productFile = new File(productFile);
    }

    /** An indication bound to its record file and the product information file beside it. */
    public static Indication getInstanceToWrite(String recordFile, String productFile) {
        return new Indication(recordFile, productFile);
    }

    /** Loads the record file; a missing or unreadable file leaves the record empty. */
    public void deSerialize() {
        record.clear();
        recordRead = false;
        if (!recordFile.isFile()) {
            LOGGER.info("No start record at " + recordFile + " (product information " + productFile + ")");
            return;
        }
        try (InputStream in = new FileInputStream(recordFile)) {
            record.load(in);
            recordRead = true;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Cannot read start record " + recordFile, e);
        }
    }

    /** True once the record of the product's first start has been read by {@link #deSerialize()}. */
    public boolean getFirstTimeUser() {
        return recordRead;
    }
}
