package com.calvodex.o365.server.powershell;

import com.calvodex.o365.server.archive.DataArchiver;
import com.calvodex.o365.server.scheduler.SchedulerUtil;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NativeExecutionQueue extends Thread {
	public static boolean isQueueRunning = false;
	/**
	 * A thread cannot be restarted, so a TERMINATED or drained instance is replaced by a new one.
	 */
	private static volatile NativeExecutionQueue nativeExecutionQueue;
	private volatile boolean drained = false;
	private PriorityBlockingQueue<QueueObject> priorityQueue = new PriorityBlockingQueue<QueueObject>();
	private static Logger logger = Logger.getLogger("O365Logger");

	public synchronized static NativeExecutionQueue getInstance() {
		if (nativeExecutionQueue == null || nativeExecutionQueue.drained || nativeExecutionQueue.getState() == Thread.State.TERMINATED) {
			nativeExecutionQueue = new NativeExecutionQueue();
		}
		return nativeExecutionQueue;
	}

	public static String getQueueInfo() {
		return getInstance().priorityQueue.toString();
	}

	/**
	 * Starts the thread lazily on the first add; synchronized so two callers cannot both call
	 * start().
	 */
	public synchronized QueueObject addToQueue(QueueObject queueObject) {
		if (drained) {
			return getInstance().addToQueue(queueObject);
		}
		priorityQueue.add(queueObject);
		if (getState() == Thread.State.NEW) {
			start();
		}
		return queueObject;
	}

	public boolean removeFromQueue(QueueObject queueObject) {
		// Releases sessions only for an item that has sessions but no executing thread yet.
		if (queueObject.executingThread == null && queueObject.sessionInfo != null) {
			queueObject.sessionInfo.releaseSession();
		}
		return priorityQueue.remove(queueObject);
	}

	@Override
	public void run() {
		// Nothing is run while data archiving is in progress; the state is checked every 5
		// seconds.
		while (DataArchiver.getInstance().isDataArchiveInProgress()) {
			try {
				Thread.sleep(5000);
			}
			catch (InterruptedException e) {
				logger.log(Level.INFO, e.getMessage(), e);
			}
		}
		isQueueRunning = true;
		// The thread ends once the queue is drained, and a later getInstance call replaces it.
		// Items added after the queue is found empty are passed on to the replacing instance.
		while (true) {
			QueueObject queueObject;
			synchronized (this) {
				queueObject = priorityQueue.poll();
				if (queueObject == null) {
					drained = true;
					break;
				}
			}
			try {
				O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(queueObject.credential, queueObject.isAllowedToCreate, queueObject.requiredSessions);
				if(sessionInfo != null) {
					queueObject.sessionInfo = sessionInfo;
					try {
						queueObject.onSessionPrepared();
					}
					catch (Exception e) {
						logger.log(Level.INFO, e.getMessage(), e);
						// Sessions are released before onFailed so a failed callback does not keep
						// them held.
						sessionInfo.releaseSession();
						queueObject.onFailed(e);
					}
				}
				else {
					// Sessions are busy; wait briefly and requeue without creating new ones
					SchedulerUtil.safeSleep(200);
					// Requeued items may not create sessions, so they can only take existing ones
					// once those are free.
					queueObject.addAgainIfPossible();
				}
			}
			catch (NativeException e) {
				queueObject.onFailed(e);
			}
		}
		isQueueRunning = false;
	}
}
