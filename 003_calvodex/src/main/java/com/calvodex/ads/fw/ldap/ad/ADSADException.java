package com.calvodex.ads.fw.ldap.ad;

/**
 * Raised for an Active Directory operation that failed: carries the native error code (a hex
 * string such as "80010002"), the message (an i18n key or text), the i18n key and the severity.
 */
public class ADSADException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String exceptionCode;
    private final String exceptionMsg;
    private final String exceptionKey;
    private final String exceptionSeverity;

    public ADSADException(String exceptionCode, String exceptionMsg, String exceptionKey, String exceptionSeverity) {
        super(exceptionMsg);
        this.exceptionCode = exceptionCode;
        this.exceptionMsg = exceptionMsg;
        this.exceptionKey = exceptionKey;
        this.exceptionSeverity = exceptionSeverity;
    }

    public String getExceptionCode() {
        return exceptionCode;
    }

    public String getExceptionMsg() {
        return exceptionMsg;
    }

    public String getExceptionKey() {
        return exceptionKey;
    }

    public String getExceptionSeverity() {
        return exceptionSeverity;
    }

    @Override
    public String toString() {
        return "ADSADException [code=" + exceptionCode + ", message=" + exceptionMsg + ", key=" + exceptionKey + ", severity=" + exceptionSeverity + "]";
    }
}
