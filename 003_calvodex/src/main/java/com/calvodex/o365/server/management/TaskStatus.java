/*
 * Maps task states to fixed numeric codes, and maps those codes back to message keys so that a
 * status stored as an int can be shown as text.
 */
package com.calvodex.o365.server.management;

public enum TaskStatus {

    NOT_PROCESSED,WAITING,SUCCESS,PARTIAL_SUCCESS,FAILURE, FUTURE, PAUSE;

    /**
     * The codes do not follow declaration order: FAILURE is -99, FUTURE is 6, PAUSE is 7, and no
     * constant yields 4 or 5.
     */
    public static int getStatusCode(TaskStatus status){
       switch (status) {
           case NOT_PROCESSED:return 0;
           case WAITING:return 1;
           case SUCCESS:return 2;
           case PARTIAL_SUCCESS:return 3;
           case FUTURE:return 6;
           case FAILURE:return -99;
           case PAUSE:return 7;
       }
        return -1;
    }

    /**
     * This is the inverse of getStatusCode, returning a resource key; any other int, such as 4, 5
     * or -1, returns null.
     */
    public static String getMessage(int status){
        switch (status) {
            case 0:return "o365.mgmt.error_msg.error.not_processed";
            case 1:return "o365.common.text.waiting";
            case 2:return "o365.common.text.success";
            case 3:return "o365.common.text.partial_success";
            case -99:return "o365.common.text.failure";
            case 6:return "o365.common.text.future";
            case 7:return "o365.common.text.paused";
        }
        return null;
    }
}
