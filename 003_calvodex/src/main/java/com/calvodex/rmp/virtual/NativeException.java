/*
 * Carries details of a failure in the native layer: an error code, a line number, module and API
 * names, and an occurred flag. The class has no constructor that takes these, so they are filled
 * in through setters after it is created.
 */
package com.calvodex.rmp.virtual;

public class NativeException extends Exception //To throw the Exceptions that happen in CPP layer to Java layer
{

    boolean exceptionOccured = false;
    int lineNumber;
    int errorCode;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Returns this class's own message field rather than the one held by Exception. No setter
     * changes that field, so it always gives the default text.
     */
    @Override
    public String getMessage() {
        return message;
    }
    String message = "A native error has occurred";
    String moduleName;
    String APIName;

    public String getmoduleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getAPIName() {
        return APIName;
    }

    public void setAPIName(String APIName) {
        this.APIName = APIName;
    }

    public boolean isExceptionOccured() {
        return exceptionOccured;
    }

    public void setExceptionOccured(boolean exceptionOccured) {
        this.exceptionOccured = exceptionOccured;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    @Override
    public String toString() {
        // Lists every field, so logging this exception shows the native details in one line.
        return "NativeException{" + "exceptionOccured=" + exceptionOccured + ", lineNumber=" + lineNumber + ", errorCode=" + errorCode + ", message=" + message + ", moduleName=" + moduleName + ", APIName=" + APIName + '}';
    }

}
