/*
 * Four outcome states an operation can end in, from outright failure to interruption.
 */
package com.calvodex.rmp.admin.constants;

public enum OperationstatusMailnotification
{
    Failure,
    Success,
    PartiallyCompleted,
    Interrupted
}
