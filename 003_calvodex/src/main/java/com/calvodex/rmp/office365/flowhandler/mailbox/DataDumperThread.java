/*
 * Processes one batch of changed and deleted items for a mailbox folder as a Runnable. In a fixed
 * order, it indexes the raw item data into an "o365mailboxdata_" index, indexes the parsed items
 * into an "o365mailbox_" index, and indexes deleted items into the same "o365mailbox_" index. Each
 * stage uses its own ESIndexer and waits for it to finish before the next starts. It then writes
 * the counts, batch size and a single failure verdict back to the owning FolderBackupThread and
 * updates the backup step text. While it runs, the object sits in the folder's
 * runningDataDumperThreads list, and isCompleted turns true when run ends, whether or not it
 * succeeded.
 */
package com.calvodex.rmp.office365.flowhandler.mailbox;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.explorer.MailboxExplorerConstants;
import com.calvodex.rmp.office365.explorer.O365ExplorerServer;
import com.calvodex.rmp.util.GeneralUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class DataDumperThread implements Runnable {
    /**
     * Expected keys are ITEM_LIST and DELETED_ITEM_LIST, both lists of HashMap items, and
     * BATCH_SIZE, whose string form must parse as a long.
     */
    HashMap batchInfo = null;
    FolderBackupThread folderObject = null;
    Long folderUniqueId = null;
    boolean isCompleted;
    /**
     * Set by indexItems when an indexing loop throws; it takes priority over any indexer failure
     * message.
     */
    String commonFailureMessage = null;
    ESIndexer indexer;
    ESIndexer indexer1;
    ESIndexer indexer2;
    /**
     * Passed back unchanged to folderObject.updateSuccessState so the folder can record this
     * batch's result.
     */
    int syncStateIndex = -1;

    public DataDumperThread(HashMap batchInfo, FolderBackupThread folderObject, int syncStateIndex) throws JSONException {
        this.batchInfo = batchInfo;
        this.folderObject = folderObject;
        this.folderUniqueId = (Long) folderObject.folderInfo.get("FOLDER_UNIQUE_ID");
        this.isCompleted = false;
        this.syncStateIndex = syncStateIndex;
    }

    @Override
    public void run() {
        try {

            LogWriter.office365.info("DataDumperThread Backup (backupId-" + folderObject.backupId + ",backupIdentifier-" + this.folderObject.backupIdentifier + ") of " + folderObject.accountDetails.getProperty("MAILBOX_UPN") + " with folder: " + folderObject.folderInfo.get("DISPLAY_NAME") + "(" + ((ArrayList) batchInfo.get("ITEM_LIST")).size() + " items) has started");

            // Both the add and the remove lock the folder's shared list, because other dumper
            // threads of the same folder change it concurrently.
            synchronized (folderObject.runningDataDumperThreads) {
                folderObject.runningDataDumperThreads.add(this);
            }
            updateSyncItems();
            synchronized (folderObject.runningDataDumperThreads) {
                folderObject.runningDataDumperThreads.remove(this);
            }
        } catch (Exception e) {
            LogWriter.office365.severe("DataDumperThread.run(): Exception Stack Trace : " + LogWriter.getStackTrace(e));
        } finally {
            // Set in finally so a thread that failed still counts as completed.
            this.isCompleted = true;
        }
    }

    private void updateSyncItems() {
        try {
            ArrayList itemList = (ArrayList) batchInfo.get("ITEM_LIST");
            ArrayList deletedItemList = (ArrayList) batchInfo.get("DELETED_ITEM_LIST");

            indexer1 = new ESIndexer("[" + this.folderObject.backupIdentifier + "] " + folderObject.accountDetails.getProperty("MAILBOX_UPN") + "/" + folderObject.folderInfo.get("DISPLAY_NAME") + "/" + "itemDataDumper");
            // Raw items go to the data index (isItemDataDocument true). The indexer is drained and
            // closed before the next stage starts, so the three stages never overlap.
            indexItems(itemList, true, indexer1);

            indexer1.waitForCompletion();
            indexer1.close();

            indexer = new ESIndexer("[" + this.folderObject.backupIdentifier + "] " + folderObject.accountDetails.getProperty("MAILBOX_UPN") + "/" + folderObject.folderInfo.get("DISPLAY_NAME") + "/" + "itemDumper");
            // The same itemList objects were changed in place by the previous indexItems call, so
            // they already carry the folder fields when they are parsed.
            updateParsedItems(itemList, indexer);

            indexer.waitForCompletion();
            indexer.close();

            indexer2 = new ESIndexer("[" + this.folderObject.backupIdentifier + "] " + folderObject.accountDetails.getProperty("MAILBOX_UPN") + "/" + folderObject.folderInfo.get("DISPLAY_NAME") + "/" + "deletedItemsDumper");
            indexItems(deletedItemList, false, indexer2);

            indexer2.waitForCompletion();
            indexer2.close();

            this.folderObject.setBatchSize(Long.parseLong(batchInfo.get("BATCH_SIZE").toString()));
            // Only parsed-item successes count as the folder's items. The mailbox's
            // indexed-document count adds the deleted-item successes but not the raw data
            // documents.
            this.folderObject.setItemsCount(indexer.getSuccessfulItemsCount());
            this.folderObject.mbxObject.setIndexedDocsCount(indexer.getSuccessfulItemsCount() + indexer2.getSuccessfulItemsCount());

            // The first non-null message wins, in this order: commonFailureMessage, the
            // parsed-item indexer, the raw-data indexer, then the deleted-item indexer.
            String failureMessage = commonFailureMessage;
            boolean isFailed = false;
            if (failureMessage != null)
                isFailed = true;

            if (failureMessage == null && indexer.isFailed()) {
                isFailed = true;
                failureMessage = indexer.getFailureMessage();
            }
            if (failureMessage == null && indexer1.isFailed()) {
                isFailed = true;
                failureMessage = indexer1.getFailureMessage();
            }
            if (failureMessage == null && indexer2.isFailed()) {
                isFailed = true;
                failureMessage = indexer2.getFailureMessage();
            }

            // Runs before updateSuccessState, so the step text is written before the folder
            // records this batch's result.
            updateCountAndSizeInStep(isFailed);
            folderObject.updateSuccessState(syncStateIndex, isFailed, failureMessage);

            LogWriter.office365.info("DataDumperThread Backup (backupId-" + folderObject.backupId + ",backupIdentifier-" + this.folderObject.backupIdentifier + ") of " + folderObject.accountDetails.getProperty("MAILBOX_UPN") + " with folder: " + folderObject.folderInfo.get("DISPLAY_NAME") + "(" + indexer.getSuccessfulItemsCount() + "/" + ((ArrayList) batchInfo.get("ITEM_LIST")).size() + " items) has finished running");

        } catch (Exception ex) {
            LogWriter.office365.severe("DataDumperThread.updateSyncItems() Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        } finally {
            // Closes each indexer that was created, including when an exception skipped the inline
            // close calls above.
            try {
                if (indexer != null)
                    indexer.close();
                if (indexer1 != null)
                    indexer1.close();
                if (indexer2 != null)
                    indexer2.close();
            } catch (Exception e) {
                LogWriter.office365.severe("DataDumperThread.updateSyncItems 1() Exception Stack Trace : " + LogWriter.getStackTrace(e));
            }
        }
    }

    private void updateCountAndSizeInStep(boolean isFailed) {
        // This is the elapsed time in milliseconds since the folder started. It is divided by 1000
        // below, so 65000 ms is formatted as 65 seconds.
        Long transferTime = (new Date()).getTime() - this.folderObject.startTime.getTime();
        // The count and size come from the mailbox-wide object, so the text reports totals across
        // folders, not this batch.
        Long itemsCount = this.folderObject.mbxObject.getItemsCount();
        Long itemsSize = this.folderObject.mbxObject.getBatchSize();
        String backupDataText = "";
        String stepName = "Processing mailbox : " + folderObject.accountDetails.getProperty("MAILBOX_UPN");

        // With a positive count, the text reports the time on success or a partial-failure note on
        // failure. With a zero count, it holds a failure message, or stays empty when nothing
        // failed.
        if (itemsCount > 0) {
            backupDataText = "Transferred " + itemsCount + " items (" + GeneralUtil.formatSize(itemsSize) + ") in " + GeneralUtil.formatTimeUnit(transferTime / 1000) + ".";
            if (isFailed)
                backupDataText = "Transferred " + itemsCount + " items (" + GeneralUtil.formatSize(itemsSize) + "). Failed to dump backup data of some items to repository.";
        } else if (isFailed)
            backupDataText = "Failed to dump backup data into repository.";

        O365BackupUtil.updateSteps(this.folderObject.backupIdentifier, stepName, 0L, -1, backupDataText, this.folderObject.mbxObject.mailbox.getMailboxId(), this.folderObject.stepId);
    }

    private void updateParsedItems(ArrayList itemList, ESIndexer indexer) {
        // The native call converts the item list into the parsed documents that go to the
        // "o365mailbox_" index.
        ArrayList parsedItemList = ExchangeManagedNative.parseDataStream(itemList);
        indexItems(parsedItemList, false, indexer);
    }

    private void indexItems(ArrayList itemList, boolean isItemDataDocument, ESIndexer indexer) {
        try {
            // For example, MAILBOX_ID 42 and backupId 7 give "o365mailboxdata_42_7" for data
            // documents and "o365mailbox_42_7" otherwise.
            String indexName = (isItemDataDocument ? "o365mailboxdata_" : "o365mailbox_") + folderObject.accountDetails.get("MAILBOX_ID") + "_" + folderObject.backupId;

            for (int i = 0; i < itemList.size(); i++) {
                HashMap itemInfo = (HashMap) itemList.get(i);

                // Each item map is changed in place, so callers sharing the list see these folder
                // fields afterwards.
                itemInfo.put("PARENT_FOLDER_ID", this.folderObject.folderId);
                itemInfo.put("FOLDER_UNIQUE_ID", this.folderObject.folderInfo.get("FOLDER_UNIQUE_ID"));
                itemInfo.put("PARENT_FOLDER_NAME", this.folderObject.folderInfo.get("DISPLAY_NAME"));
                itemInfo.put("BACKUP_IDENTIFIER", this.folderObject.backupIdentifier);

                // This is a local instance for each item, so no formatter is shared between dumper
                // threads.
                SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                for (int j = 0; j < MailboxExplorerConstants.dateTimeFields.size(); j++) {
                    String fieldName = MailboxExplorerConstants.dateTimeFields.get(j);
                    if (itemInfo.containsKey(fieldName)) {
                        try {
                            String strDate = itemInfo.get(fieldName).toString();
                            // A non-empty value becomes epoch milliseconds, parsed in the JVM's
                            // default time zone, and an empty one becomes 0. A value that fails to
                            // parse is logged and left as its original string.
                            if (!strDate.isEmpty()) {
                                Date date = format.parse(strDate);
                                itemInfo.put(fieldName, date.getTime());
                            } else {
                                itemInfo.put(fieldName, 0L);
                            }
                        } catch (ParseException ex) {
                            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
                        }
                    }
                }
                // Every item must have CHANGE_TYPE. A missing key throws into the outer catch,
                // which stops the whole loop.
                String changeType = itemInfo.get("CHANGE_TYPE").toString();
                if (changeType.equalsIgnoreCase("ReadFlagChange")) {
                    String itemId = itemInfo.get("ITEM_ID").toString();
                    String[] excludeFields = {
                            "CHANGE_TYPE", "BACKUP_IDENTIFIER", "PARENT_FOLDER_ID", "FOLDER_UNIQUE_ID", "PARENT_FOLDER_NAME", "IS_READ", "ID"};
                    // Looks up the document already stored in the same index by ITEM_ID, leaving
                    // out the listed fields.
                    Map<String, Object> source = O365ExplorerServer.getItemSource(indexName, ESQueryUtil.getTermQueryBuilder("ITEM_ID", itemId), null, excludeFields, "BACKUP_IDENTIFIER", false);

                    // If no stored document is found, the read-flag change is dropped and nothing
                    // is indexed for that item.
                    if (source == null)
                        continue;
                    // Stored fields overwrite the item's fields except the excluded ones, so the
                    // batch's own IS_READ, CHANGE_TYPE and folder fields survive the merge.
                    itemInfo.putAll(source);
                    itemInfo.put("IS_READ", itemInfo.get("IS_READ"));
                    itemInfo.put("CHANGE_TYPE", changeType);
                }
                // The document is only queued here; the caller's waitForCompletion drains it.
                indexer.indexDocument((new ESIndexer.Document(indexName, "_doc")).setSource(itemInfo));
            }
        } catch (Exception ex) {
            LogWriter.office365.severe("DataDumperThread.indexItems() Exception Stack Trace: " + LogWriter.getStackTrace(ex));
            // Any exception stops the loop, so later items in this list are not indexed, and this
            // message then decides the batch's failure.
            commonFailureMessage = "Unknown error occurred";
        }
    }
}
