// Stand-in for the application framework's security-filter settings (not served by any registry): the
// filter's init parameters, handed to Authenticator.init(SecurityFilterProperties).
package com.adventnet.iam.security;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterConfig;

public class SecurityFilterProperties {

    private final Map<String, String> values = new HashMap<String, String>();

    public SecurityFilterProperties(FilterConfig config) {
        Enumeration<String> names = config.getInitParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            values.put(name, config.getInitParameter(name));
        }
    }

    public String getProperty(String name) {
        return values.get(name);
    }

    public Map<String, String> getProperties() {
        return Collections.unmodifiableMap(values);
    }
}
