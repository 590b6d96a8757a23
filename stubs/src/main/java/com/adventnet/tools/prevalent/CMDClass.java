// Stand-in for the application framework's licence-file library (com.adventnet.tools.prevalent, not served by any
// registry): lists the users a licence file names, for the validation step (which refuses every file, see
// Validation).
package com.adventnet.tools.prevalent;

import java.util.Vector;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CMDClass {

    private static final Logger LOGGER = Logger.getLogger(CMDClass.class.getName());

    public CMDClass() {
    }

    /**
     * Returns one entry per UserInfo element of the licence file: its Name attribute, or "" when it has none.
     * The names are read only to hand them to the validation; they grant nothing. Throws when the file cannot be
     * read as XML.
     */
    public Vector<String> getUserList(String licenseFile) throws Exception {
        Document doc = LicenseXml.parse(licenseFile);
        Vector<String> users = new Vector<String>();
        NodeList nodes = doc.getElementsByTagName("UserInfo");
        for (int i = 0; i < nodes.getLength(); i++) {
            users.add(((Element) nodes.item(i)).getAttribute("Name"));
        }
        LOGGER.fine("Licence file " + licenseFile + " names " + users.size() + " user(s)");
        return users;
    }
}
