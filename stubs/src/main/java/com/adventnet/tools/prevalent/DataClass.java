// Stand-in for the application framework's licence-file library (com.adventnet.tools.prevalent, not served by any
// registry): the verified contents of a licence file. This build cannot verify a licence (no key, see Validation),
// so the contents read as those of an invalid licence: no users, and details with no product version and no
// component properties.
package com.adventnet.tools.prevalent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DataClass {

    private final Map<String, User> users = new LinkedHashMap<String, User>();

    DataClass() {
    }

    /** The names of the verified users, in file order. */
    public List<String> getUserList() {
        return new ArrayList<String>(users.keySet());
    }

    /** The verified user of that name, or null. */
    public User getUserObject(String name) {
        return users.get(name);
    }

    /** The details of the licence section with that id; empty when the section is not verified. */
    public Details getDetails(String id) {
        return new Details(null, Collections.<String, Properties>emptyMap());
    }

    /** One licence section: the product version it is for and the properties of its components. */
    public static class Details {

        private final String productVersion;
        private final Map<String, Properties> components;

        Details(String productVersion, Map<String, Properties> components) {
            this.productVersion = productVersion;
            this.components = components;
        }

        /** The product version of the section; null when not verified. */
        public String getProductVersion() {
            return productVersion;
        }

        /** The properties of the named component; null when it is not in the verified section. */
        public Properties getComponentProperties(String component) {
            Properties props = components.get(component);
            return props == null ? null : (Properties) props.clone();
        }
    }
}
