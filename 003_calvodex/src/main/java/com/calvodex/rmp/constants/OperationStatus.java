/*
 * Lists the states an operation's status can take.
 */
package com.calvodex.rmp.constants;

public enum OperationStatus
{
	Queued, Initiated, Processing, Completed, UnStarted, Failed, Interrupted, PartiallyCompleted
}
