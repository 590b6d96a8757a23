package com.calvodex.o365.server.restapi;

/**
 * How the body of a REST call is read. The RESPONSE_TYPE column of O365RestAPIURLPaths stores the
 * value of the constant (1 for JSONObject up to 4 for CSV).
 */
public enum ResponseType {
    JSONObject(1),
    JSONArray(2),
    IMAGE(3),
    CSV(4);

    private final int value;

    private ResponseType(int value) {
        this.value = value;
    }

    /**
     * Returns the constant stored as the given value, or null for an unknown value.
     */
    public static ResponseType getReponseType(int value) {
        for (ResponseType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
