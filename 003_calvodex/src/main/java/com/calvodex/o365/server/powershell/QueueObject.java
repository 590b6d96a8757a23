package com.calvodex.o365.server.powershell;

import java.util.Arrays;

public abstract class QueueObject implements QueueListener, Comparable<QueueObject> {
	public final static int RUNNING = 0;
	public final static int WAITING = 1;
	public final static int STOPPING = 2;
	/**
	 * Shared counter; updated while holding the QueueObject class lock.
	 */
	static int priorityItr = 0;
	int priority;
	public O365SessionHandler.SessionType[] requiredSessions;
	boolean isAllowedToCreate = true;
	protected final O365CredentialProvider.O365Credential credential;
	public O365SessionHandler.SessionInfo sessionInfo;
	public Thread executingThread;
	public int runningStatus;
	private final long addedTime = System.currentTimeMillis();
	

	public QueueObject(boolean isMaxPriority, O365CredentialProvider.O365Credential credential, O365SessionHandler.SessionType... requiredSessions) {		
		if(isMaxPriority) {
			// Priority 0 is the lowest value; compareTo orders lower numbers first, so items with
			// the max-priority flag run first.
			priority = 0;
		}
		else {
			synchronized (QueueObject.class) {
				priorityItr = priorityItr + 1;
				priority = priorityItr;
			}
		}
		this.requiredSessions = requiredSessions;
		this.credential = credential;
		runningStatus = WAITING;
	}

	boolean addAgainIfPossible() {
		// Math.max keeps the counter from going negative if it overflows.
		synchronized (QueueObject.class) {
			priorityItr = Math.max(0, priorityItr + 1);
			priority = priorityItr;
		}
		isAllowedToCreate = false;
		NativeExecutionQueue.getInstance().addToQueue(this);
		return true;
	}

	@Override
	public int compareTo(QueueObject o) {
		if (this.priority != o.priority) {
			// A smaller priority comes first from the PriorityBlockingQueue; on a tie
			// the earlier addedTime wins.
			return Integer.compare(this.priority, o.priority);
		}
		return Long.compare(this.addedTime, o.addedTime);
	}

	@Override
	public String toString() {
		return "QueueObject{" +
				"priority=" + priority +
				", requiredSessions=" + Arrays.toString(requiredSessions) +
				", isAllowedToCreate=" + isAllowedToCreate +
				", sessionInfo=" + sessionInfo +
				", runningStatus=" + runningStatus +
				", addedTime=" + addedTime +
				'}';
	}
}
