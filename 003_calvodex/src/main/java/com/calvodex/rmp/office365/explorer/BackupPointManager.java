/*
 * Keeps one process-wide registry of backup points keyed by backup identifier. Each point records
 * which mailboxes are reindexed, a reindex count per mailbox, and when it was last used. Its state
 * is guarded by an internal monitor, while a public ReentrantLock lets callers serialize longer
 * work through lockCheck and lockRelease. Deleting a point also starts asynchronous removal of an
 * index named after its identifier.
 */
package com.calvodex.rmp.office365.explorer;

import com.calvodex.rmp.es.ESIndexer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class BackupPointManager
{
	public static class BackupPoint
	{
		private Long backupIdentifier=null;
		private boolean reindexingStarted=false;
		private HashMap<Long, Long> reindexCountHash=new HashMap<>();
		private ArrayList<Long> reindexedMailboxes=new ArrayList<>();
		private Date lastUsedTime=null;
		private final Object backupPointLock = new Object();
		public final ReentrantLock lock = new ReentrantLock();

		public BackupPoint(Long backupIdentifier)
		{
			this.backupIdentifier=backupIdentifier;
			this.lastUsedTime=new Date();
		}

		public Long getBackupIdentifier()
		{
			return backupIdentifier;
		}

		public boolean isReindexed(long mailboxId)
		{
			synchronized(backupPointLock)
			{
				if(reindexedMailboxes.contains(mailboxId))
				{
					// Only a hit refreshes lastUsedTime, so checkLastUsedTime measures from
					// construction or the last positive lookup.
					lastUsedTime=new Date();
					return true;
				}
				else
					return false;
			}
		}

		public void setReindexingComplete(long mailboxId)
		{
			synchronized(backupPointLock)
			{
				reindexedMailboxes.add(mailboxId);
			}
		}

		public boolean isReindexingStarted()
		{
			synchronized(backupPointLock)
			{
				return reindexingStarted;
			}
		}

		public void setReindexingStarted()
		{
			synchronized(backupPointLock)
			{
				this.reindexingStarted=true;
			}
		}

		public void setReindexCountHash(long mailboxId, long count)
		{
			synchronized(backupPointLock)
			{
				reindexCountHash.put(mailboxId,count);
			}
		}

		public Long getReindexCountForMailbox(long mailboxId)
		{
			synchronized(backupPointLock)
			{
				// A mailbox with no recorded count yields null.
				return reindexCountHash.getOrDefault(mailboxId,null);
			}
		}

		public boolean checkLastUsedTime()
		{
			synchronized(backupPointLock)
			{
				// Integer division gives whole days, so 47 hours gives 1 and a reset needs at
				// least 48 hours.
				long noOfDays = (((new Date()).getTime() - lastUsedTime.getTime()) / 1000 / 60 / 60 / 24);
				if(noOfDays>1)
				{
					// Reindex counts survive this reset, and lastUsedTime is not refreshed here.
					this.reindexedMailboxes=new ArrayList<>();
					this.reindexingStarted=false;
					return true;
				}
				return false;
			}
		}

		public boolean lockCheck()
		{
			// This blocks until acquired. The same thread must call lockRelease, or unlock throws
			// IllegalMonitorStateException.
			lock.lock();
			return true;
		}

		public void lockRelease()
		{
			lock.unlock();
		}
	}

	private static BackupPointManager instance=new BackupPointManager();
	private ConcurrentHashMap<Long, BackupPoint> backupPointsHash = new ConcurrentHashMap<>();

	public static BackupPointManager getInstance()
	{
		return instance;
	}

	public void registerBackupPoint(long backupIdentifier)
	{
		// An existing point and its state are kept, so repeated registration is harmless.
		backupPointsHash.computeIfAbsent(backupIdentifier, BackupPoint::new);
	}

	public BackupPoint getBackupPoint(Long backupIdentifier)
	{
		return backupPointsHash.get(backupIdentifier);
	}

	public Collection<BackupPoint> getAllBackupPoints()
	{
		return backupPointsHash.values();
	}

	public void deleteBackupPoint(long backupIdentifier)
	{
		// The index is deleted only when a point was actually removed.
		if(backupPointsHash.remove(backupIdentifier)!=null)
			ESIndexer.deleteIndexAsync("temp_o365mailbox_"+backupIdentifier);
	}
}
