/*
 * Sorts a backup failure message into one of five codes by case-insensitive substring match. The
 * checks run in a fixed order and the first match wins; for example, a message containing "ES
 * Failure: " is coded ES_ERROR. The three repository codes swap the raw text for a generic
 * dump-failure message that depends on whether any items were counted. isESFailure groups those
 * three codes.
 */
package com.calvodex.rmp.office365.flowhandler.mailbox;

import com.calvodex.rmp.common.LogWriter;

import org.apache.commons.lang3.StringUtils;

public class ExceptionHandler {

    public static final int UNKNOWN_ERROR = - 1;
    public static final int READ_ONLY_ALLOW_DELETE = 0;
    public static final int REMOTE_NAME_NOT_RESOLVED = 1;
    public static final int ES_ERROR = 2;
    public static final int UNAVAILABLE_SHARDS_EX = 3;

    /**
     * Stays -1 (UNKNOWN_ERROR) unless a known phrase matches.
     */
    private int exception = -1;
    private String errorMsg = "";

    public ExceptionHandler(String failureMessage) {
        // Uses a count of 0, so the repository cases get the "Failed to dump backup data into
        // repository." wording.
        this(failureMessage, 0L);
    }

    public ExceptionHandler(String failureMessage, Long itemsCount) {
        LogWriter.office365.info("API called: ExceptionHandler - " + failureMessage);

        if (StringUtils.containsIgnoreCase(failureMessage, "index read-only / allow delete (api)")) {
            this.exception = READ_ONLY_ALLOW_DELETE;
            // With itemsCount above zero, the message starts with a space and reports a partial
            // failure.
            this.errorMsg = (itemsCount > 0) ? " Failed to dump backup data of some items to repository." : "Failed to dump backup data into repository.";
        } else if (StringUtils.containsIgnoreCase(failureMessage, "type=unavailable_shards_exception")) {
            this.exception = UNAVAILABLE_SHARDS_EX;
            this.errorMsg = (itemsCount > 0) ? " Failed to dump backup data of some items to repository." : "Failed to dump backup data into repository.";
        } else if (StringUtils.containsIgnoreCase(failureMessage, "ES Failure: ")) {
            this.exception = ES_ERROR;
            this.errorMsg = (itemsCount > 0) ? " Failed to dump backup data of some items to repository." : "Failed to dump backup data into repository.";
        } else if (StringUtils.containsIgnoreCase(failureMessage, "The remote name could not be resolved: 'outlook.office365.com'")) {
            this.exception = REMOTE_NAME_NOT_RESOLVED;
            // The original message is kept as is for the name-resolution and unknown cases.
            this.errorMsg = failureMessage;
        } else {
            this.exception = UNKNOWN_ERROR;
            this.errorMsg = failureMessage;
        }
    }

    public int getException() {
        return this.exception;
    }

    public String getErrorMessage() {
        return this.errorMsg;
    }

    public boolean isESFailure() {
        return (this.exception == READ_ONLY_ALLOW_DELETE || this.exception == UNAVAILABLE_SHARDS_EX || this.exception == ES_ERROR);
    }
}
