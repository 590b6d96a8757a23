package com.calvodex.ads.fw.ldap.ad;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Errors of one Active Directory operation, kept per object name (domain, domain controller or
 * distinguished name). The native layer adds them with addError; each error is a Hashtable with
 * ERROR_CODE, ERROR_MESSAGE, ERROR_KEY and SEVERITY.
 */
public class ADSADErrorHandler {

    public static final String SEVERE = "SEVERE";
    public static final String EXCEPTION = "EXCEPTION";

    private final Hashtable<String, ArrayList<Hashtable>> errors = new Hashtable<String, ArrayList<Hashtable>>();

    public synchronized void addError(String name, String code, String message, String key, String severity) {
        Hashtable<String, String> error = new Hashtable<String, String>();
        if (code != null) {
            error.put("ERROR_CODE", code);
        }
        if (message != null) {
            error.put("ERROR_MESSAGE", message);
        }
        if (key != null) {
            error.put("ERROR_KEY", key);
        }
        error.put("SEVERITY", severity != null ? severity : SEVERE);
        ArrayList<Hashtable> list = errors.get(keyOf(name));
        if (list == null) {
            list = new ArrayList<Hashtable>();
            errors.put(keyOf(name), list);
        }
        list.add(error);
    }

    public Hashtable<String, ArrayList<Hashtable>> getErrors() {
        return errors;
    }

    /** The first error recorded for the object, or null when it has none. */
    public Hashtable getError(String name) {
        ArrayList<Hashtable> list = errors.get(keyOf(name));
        return (list == null || list.isEmpty()) ? null : list.get(0);
    }

    public ArrayList<Hashtable> getErrorList(String name) {
        ArrayList<Hashtable> list = errors.get(keyOf(name));
        return list != null ? list : new ArrayList<Hashtable>();
    }

    /** Severity of the object's first error, or "" when it has none. */
    public String getSeverityLevel(Object name) {
        Hashtable error = getError(keyOf(name));
        return error == null ? "" : (String) error.get("SEVERITY");
    }

    /** Throws the object's first error when it is of EXCEPTION severity. */
    public void checkForException(Object name) throws ADSADException {
        Hashtable error = getError(keyOf(name));
        if (error != null && EXCEPTION.equalsIgnoreCase((String) error.get("SEVERITY"))) {
            throw new ADSADException((String) error.get("ERROR_CODE"), (String) error.get("ERROR_MESSAGE"), (String) error.get("ERROR_KEY"), EXCEPTION);
        }
    }

    private static String keyOf(Object name) {
        return name == null ? "" : name.toString().toLowerCase();
    }
}
