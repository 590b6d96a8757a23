/*
 * Keeps, for one repository id, the operation ids now running in each of eight module kinds, so
 * callers can ask whether the node is busy before starting other work. registerOperation and
 * removeOperation add and drop ids in the list chosen by the module, and the two isNodeInUse
 * overloads read those lists. All four take the same lock, so a check never sees a change half
 * made. The four group modules ALL, AD, EXCHANGE and NODE_OPERATIONS have no list of their own.
 * Registering or removing under them changes nothing, and only the module-only isNodeInUse answers
 * for them, by summing their member lists.
 */
package com.calvodex.rmp.es.node;

import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.logging.Logger;

public class NodeMapper {
	
	/**
	 * Modules are numbered 1 to 12 in declaration order. ALL, AD, EXCHANGE and NODE_OPERATIONS are
	 * the groups, and each of the others maps to one list below.
	 */
	public static enum Modules {
					ALL (1),
					AD (2),
					AD_REPOSITORY_CHANGE (3),
					AD_BACKUP (4),
					AD_RESTORE (5),
					EXCHANGE (6),
					EXCHANGE_BACKUP (7),
					EXCHANGE_RESTORE (8),
					EXCHANGE_REPOSITORY_CHANGE (9),
					NODE_OPERATIONS (10),
					NODE_MANAGER (11),
					NODE_MANAGER_MOVE (12);
					
		public int moduleId;
		
		private Modules(int moduleId) {
			this.moduleId = moduleId;
		}
	}
	
	/**
	 * One raw list per leaf module, holding Long operation ids and guarded by operationsLock;
	 * duplicates are kept because add never checks contains.
	 */
	private ArrayList adRepositoryChangeList = new ArrayList();
	private ArrayList adBackupList = new ArrayList();
	private ArrayList adRestoreList = new ArrayList();
	private ArrayList exchangeBackupList = new ArrayList();
	private ArrayList exchangeRestoreList = new ArrayList();
	private ArrayList exchangRepositoryChangeList = new ArrayList();
	private ArrayList nodeManagerList = new ArrayList();
	private ArrayList nodeManagerMoveList = new ArrayList();
	private final Object operationsLock = new Object();
		
	private Long repositoryId = null;
	
	private static Logger logger = LogWriter.elasticsearch;
	
	public NodeMapper(Long repositoryId) {
		logger.info("API called: NodeMapper.NodeMapper("+repositoryId+")");
		this.repositoryId = repositoryId;
	}
		
	public Long getRepositoryId() {
		return repositoryId;
	}
	
	public void registerOperation(Long operationId, Modules module) {
		synchronized (operationsLock) {
			// A null module throws NullPointerException here. Group modules match no case and add
			// nothing, but the call is still logged. The same id registered twice is stored twice
			// and needs two removeOperation calls to clear.
			switch (module) {
				case AD_REPOSITORY_CHANGE:
					adRepositoryChangeList.add(operationId);
					break;	
				case AD_BACKUP:
					adBackupList.add(operationId);
					break;
				case AD_RESTORE:
					adRestoreList.add(operationId);
					break;
				case EXCHANGE_BACKUP:
					exchangeBackupList.add(operationId);
					break;
				case EXCHANGE_RESTORE:
					exchangeRestoreList.add(operationId);
					break;
				case EXCHANGE_REPOSITORY_CHANGE:
					exchangRepositoryChangeList.add(operationId);
					break;	
				case NODE_MANAGER:
					nodeManagerList.add(operationId);
					break;
				case NODE_MANAGER_MOVE:
					nodeManagerMoveList.add(operationId);	
			}
			logger.info("API called: NodeMapper.registerOperation("+operationId+", "+module+")");
		}
	}
	
	public void removeOperation(Long operationId, Modules module) {
		synchronized (operationsLock) {
			// operationId is a Long, not an int, so ArrayList.remove(Object) is chosen: it removes
			// by equals and drops only the first match, and an absent id leaves the list
			// unchanged.
			switch (module) {
				case AD_REPOSITORY_CHANGE:
					adRepositoryChangeList.remove(operationId);
					break;	
				case AD_BACKUP:
					adBackupList.remove(operationId);
					break;
				case AD_RESTORE:
					adRestoreList.remove(operationId);
					break;
				case EXCHANGE_BACKUP:
					exchangeBackupList.remove(operationId);
					break;
				case EXCHANGE_RESTORE:
					exchangeRestoreList.remove(operationId);
					break;
				case EXCHANGE_REPOSITORY_CHANGE:
					exchangRepositoryChangeList.remove(operationId);
					break;	
				case NODE_MANAGER:
					nodeManagerList.remove(operationId);
					break;
				case NODE_MANAGER_MOVE:
					nodeManagerMoveList.remove(operationId);	
			}
			logger.info("API called: NodeMapper.removeOperation("+operationId+", "+module+")");
		}
	}
	
	/**
	 * Matches by Long.equals, so a different Long object with the same value counts. Any group
	 * module returns false here, even when its member lists hold the id.
	 */
	public boolean isNodeInUse(Modules module, Long operationId) {
		synchronized (operationsLock) {
			switch (module) {
				case AD_REPOSITORY_CHANGE:
					return adRepositoryChangeList.contains(operationId);
				case AD_BACKUP:
					return adBackupList.contains(operationId);
				case AD_RESTORE:
					return adRestoreList.contains(operationId);
				case EXCHANGE_BACKUP:
					return exchangeBackupList.contains(operationId);
				case EXCHANGE_RESTORE:
				   	return exchangeRestoreList.contains(operationId);
				case EXCHANGE_REPOSITORY_CHANGE:
					return exchangRepositoryChangeList.contains(operationId);
				case NODE_MANAGER:
					return nodeManagerList.contains(operationId);
			    case NODE_MANAGER_MOVE:
			    	return nodeManagerMoveList.contains(operationId);
			}
			return false;
		}
	}
	
	public boolean isNodeInUse(Modules module) {
		synchronized (operationsLock) {
			// Group cases add up list sizes. With one AD backup and two Exchange restores running,
			// AD gives 1 > 0 true, EXCHANGE gives 2 > 0 true, NODE_OPERATIONS gives 0 false, and
			// ALL gives 3 > 0 true.
			switch (module) {
			case AD_REPOSITORY_CHANGE:
				return adRepositoryChangeList.size() > 0;
			case AD_BACKUP:
				return adBackupList.size() > 0;
		    case AD_RESTORE:
		    	return adRestoreList.size() > 0;
		    case EXCHANGE_BACKUP:
		    	return exchangeBackupList.size() > 0;
		    case EXCHANGE_RESTORE:
		    	return exchangeRestoreList.size() > 0;
		    case EXCHANGE_REPOSITORY_CHANGE:
		    	return exchangRepositoryChangeList.size() > 0;
		    case NODE_MANAGER:
		    	return nodeManagerList.size() > 0;
		    case NODE_MANAGER_MOVE:
		    	return nodeManagerMoveList.size() > 0;
		    case AD:
		    	return (adRepositoryChangeList.size() + adBackupList.size() + adRestoreList.size()) > 0;
		    case EXCHANGE:
		    	return (exchangeBackupList.size() + exchangeRestoreList.size() + exchangRepositoryChangeList.size()) > 0;
		    case NODE_OPERATIONS:
		    	return (nodeManagerList.size() + nodeManagerMoveList.size()) > 0;
		    case ALL:
		    	return (adRepositoryChangeList.size() + adBackupList.size() + adRestoreList.size() + exchangeBackupList.size() + exchangeRestoreList.size() + exchangRepositoryChangeList.size() + nodeManagerList.size() + nodeManagerMoveList.size()) > 0;
		    
			}
			return false;
		}
	}
}
