package com.calvodex.o365.server.restapi;

/**
 * Failure of a REST call: the HTTP status (-1 when no response was read), the message, the cause
 * and the URL that was invoked.
 */
public class RestAPIException extends Exception {

    protected int statusCode;
    protected String message;
    protected Exception exception;
    protected String url;

    public RestAPIException(int statusCode, String message, Exception exception) {
        this(statusCode, message, exception, null);
    }

    public RestAPIException(int statusCode, String message, Exception exception, String url) {
        super(message, exception);
        this.statusCode = statusCode;
        this.message = message;
        this.exception = exception;
        this.url = url;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public Exception getException() {
        return exception;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
