// Stand-in for the application framework's licence-file library (com.adventnet.tools.prevalent, not served by any
// registry): reads a licence file. The file is read as XML when present, but nothing in it can be verified in this
// build (no key, see Validation), so the DataClass it yields holds no licence contents.
package com.adventnet.tools.prevalent;

import java.util.logging.Level;
import java.util.logging.Logger;

public class InputFileParser {

    private static final Logger LOGGER = Logger.getLogger(InputFileParser.class.getName());

    private final DataClass dataClass;

    public InputFileParser(String licenseFile) {
        try {
            LicenseXml.parse(licenseFile);
            LOGGER.fine("Licence file " + licenseFile + " read; it cannot be verified, so it grants nothing");
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Licence file " + licenseFile + " not readable: " + e.getMessage());
        }
        dataClass = new DataClass();
    }

    public DataClass getDataClass() {
        return dataClass;
    }
}
