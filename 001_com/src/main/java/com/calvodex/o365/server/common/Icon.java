package com.calvodex.o365.server.common;

/**
 * Icon that the notification center shows beside a notification (the ICON value sent to the client).
 */
public enum Icon {
    WARNING,
    CRITICAL
}
