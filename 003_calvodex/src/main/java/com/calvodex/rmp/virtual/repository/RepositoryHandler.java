/*
 * Keeps an in-memory table of free space, in whole units, for each backup storage repository and
 * uses it to reserve space for backups. On first use the singleton reads every repository row from
 * the database, validates each repository through VMRepositoryServer, writes the reported
 * capacity, free space and backup size back to the row, and caches the free space. checkRepository
 * then deducts requested space from that cache, while updateRepository and addRepository overwrite
 * an entry with a new value. Every method that touches the cache after construction is
 * synchronized, which keeps the plain HashMap consistent.
 */
package com.calvodex.rmp.virtual.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class RepositoryHandler {

    private static volatile RepositoryHandler repHandler = null;

    /**
     * Maps repository id (Long) to free space (Integer); a missing entry means no successful
     * validation or add has stored a value.
     */
    private HashMap repDetails = null;

    /**
     * Double-checked lazy creation. The field is volatile, and the constructor performs
     * database and repository validation on first use.
     */
    public static RepositoryHandler getInstance() {
        LogWriter.virtual.info("API called: RepositoryHandler.getInstance()");
        if (repHandler == null) {
            synchronized (RepositoryHandler.class) {
                if (repHandler == null) {
                    // The first caller blocks inside this lock while every repository is
                    // validated, and other callers of getInstance wait for it.
                    repHandler = new RepositoryHandler();
                }
            }
        }
        return repHandler;
    }

    private RepositoryHandler() {
        LogWriter.virtual.info("API called: RepositoryHandler.RepositoryHandler()");
        repDetails = new HashMap();
        loadRepositoryDetails();
    }

    private void loadRepositoryDetails() {
        LogWriter.virtual.info("API called: RepositoryHandler.loadRepositoryDetails()");
        try {
            DataObject dobj = CommonUtil.getPersistence().get("RMPStorageRepository", (Criteria) null);
            Iterator iterator = dobj.getRows("RMPStorageRepository");
            // A failure reading or parsing the rows stops the loop and is only logged, leaving
            // later repositories uncached; failures inside updateRepository are caught there and
            // do not stop it.
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long repositoryId = Long.parseLong(row.get("REPOSITORY_ID").toString());
                updateRepository(repositoryId);
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
    }

    public synchronized void addRepository(Long repId, String freeSpace) {
        LogWriter.virtual.info("API called: RepositoryHandler.addRepository(" + repId + "," + freeSpace + ")");
        try {
            // Uses the first space-separated token, so "120 GB" stores 120; a non-integer token
            // throws NumberFormatException, which is logged and leaves the entry unchanged.
            if (freeSpace != null && freeSpace.split(" ").length > 0) {
                String free = freeSpace.split(" ")[0];
                repDetails.put(repId, new Integer(free));
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }

    }

    public synchronized void updateRepository(Long repositoryId) {
        LogWriter.virtual.info("API called: RepositoryHandler.updateRepository(" + repositoryId + ")");
        try {
            JSONObject repoDetails = VMRepositoryServer.getBackupRepository(repositoryId).getJSONObject("selectedValue");
            JSONObject validationResult = VMRepositoryServer.validateBackupRepository(repoDetails.get("REPOSITORY_PATH").toString(),
                    repoDetails.get("REPOSITORY_USERNAME").toString(), repoDetails.get("REPOSITORY_PASSWORD").toString(), Boolean.parseBoolean(repoDetails.get("IS_LOCAL").toString()));

            UpdateQuery s = new UpdateQueryImpl("RMPStorageRepository");
            Criteria c = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repositoryId, 0);
            s.setCriteria(c);
            // Only a "Success" result changes the cache: a freespace of 250 writes "250 GB" to the
            // row and caches 250.
            if (validationResult.get("retVal").toString().equals("Success")) {
                String freeSpace = Integer.parseInt(validationResult.get("freespace").toString()) + " GB";
                String capacity = Integer.parseInt(validationResult.get("capacity").toString()) + " GB";
                Long backupSize = Long.parseLong(validationResult.get("backupSize").toString());
                s.setUpdateColumn("REPOSITORY_CAPACITY", capacity);
                s.setUpdateColumn("REPOSITORY_FREE_SPACE", freeSpace);
                s.setUpdateColumn("BACKUP_SIZE", backupSize);
                this.repDetails.put(repositoryId, Integer.parseInt(validationResult.get("freespace").toString()));
            }
            CommonUtil.getPersistence().update(s);
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
    }

    public synchronized boolean checkRepository(Long repositoryId, int requiredSpace) {
        LogWriter.virtual.info("API called: RepositoryHandler.checkRepository(" + repositoryId + "," + requiredSpace + ")");
        try {
            if (repDetails.get(repositoryId) == null) {
                return false;
            }
            int freeSpace = Integer.parseInt(repDetails.get(repositoryId).toString());
            LogWriter.virtual.info("API called: RepositoryHandler.checkRepository(repositoryId :" + repositoryId + ",freeSpace : " + freeSpace + ")");
            if (freeSpace < requiredSpace) {
                return false;
            } else {
                // Reserves the space by lowering the cached value: with 100 free, a request for 30
                // returns true and leaves 70, after which a request for 80 returns false. The
                // database row is not changed.
                freeSpace = freeSpace - requiredSpace;
                repDetails.put(repositoryId, freeSpace);
                return true;
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return false;
    }
}
