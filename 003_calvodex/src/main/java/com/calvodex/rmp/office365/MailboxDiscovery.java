/*
 * Runs mailbox discovery across the configured accounts, either from the task scheduler or from
 * direct calls. A static fair lock serializes runs: startMailboxDiscovery takes it, walks the
 * accounts and runs a MailboxEnumerator synchronously for each one, skipping any account whose own
 * lock is held. The static errorStatus carries the last connection failure out of a run.
 * retryMailboxesMigration either starts a PPM run or waits for the running one and returns what
 * that run left. A PPM run that ends without an error sets the mailbox refresh flag.
 */
package com.calvodex.rmp.office365;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.server.ServerManager;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailboxDiscovery implements Task {

    /**
     * Fair, so waiting callers get the lock in arrival order; it is held for the whole of one
     * discovery run.
     */
    public static ReentrantLock lock = new ReentrantLock(true);
    /**
     * Shared across all runs and reset at the start of each run, so a waiting caller receives the
     * status left by the run it waited for.
     */
    private static JSONObject errorStatus = null;

    /**
     * Discovery runs on a new thread, so the scheduler returns at once; the "completed" message is
     * logged when the thread starts, not when discovery ends.
     */
    public void executeTask(TaskContext tc) {

        if(MailboxManagerServer.isMailboxRefreshSuccessful()) {
            LogWriter.office365.info("Mailbox Discovery Schedule started...");
            new Thread(() -> startMailboxDiscovery(false)).start();
            LogWriter.office365.info("Mailbox Discovery Schedule completed...");
        }
        else{
            LogWriter.office365.info("Mailbox Discovery Schedule triggered but skipped, mailboxesRefresh not successful !!");
        }
    }

    public static JSONObject startMailboxDiscovery(boolean isPpm) {
        LogWriter.office365.info("API called startMailboxDiscovery(" + isPpm + ")");
        MailboxEnumerator mailboxCollector;
        acquireLock();
        try {
            errorStatus = null;
            boolean internetConnected = ServerManager.isInternetConnected();
            JSONObject allTenants = TenantConfigurationServer.getAccountsDetails(true);
            if (allTenants.getBoolean("ACCOUNTS_EXIST")) {
                JSONArray tenants;
                // A PPM run covers only cloud accounts; otherwise the cloud and on-premises lists
                // are merged.
                if (!isPpm) {
                    tenants = JSONArrayUtil.merge(allTenants.getJSONArray("O365_ACCOUNTS"), allTenants.getJSONArray("ONPREM_ACCOUNTS"));
                } else {
                    tenants = allTenants.getJSONArray("O365_ACCOUNTS");
                }
                for (int index = 0; index < tenants.length(); index++) {
                    JSONObject tenant = tenants.getJSONObject(index);
                    Long o365AccountId = tenant.getLong("O365_ACCOUNT_ID");
                    int exchangeType = tenant.getInt("EXCHANGE_TYPE");
                    // Exchange type 1 needs the internet, while other types go on without it. In a
                    // PPM run a missing connection ends the loop, and the remaining accounts are
                    // not visited.
                    if (exchangeType == 1 && !internetConnected) {
                        LogWriter.office365.info("No network connection, Mailbox Enumeration skipped, Account ID [" + o365AccountId + "]");
                        if (isPpm) {
                            errorStatus = new JSONObject().put("statusMsg","Unable to connect to Office 365. Please check your internet connection.");
                            break;
                        }
                    } else {
                        O365Account o365Account = O365AccountManager.getCollectionManager().getO365tAccountObject(o365AccountId);
                        // An account whose lock is already held is skipped, and errorStatus is
                        // left unchanged.
                        if (o365Account.lock.isLocked()) {
                            LogWriter.office365.info("Mailbox Enumeration already in progress, Account ID [" + o365AccountId + "]");
                        } else {
                            LogWriter.office365.info("Mailbox Enumeration started for Account ID [" + o365AccountId + "]");
                            mailboxCollector = new MailboxEnumerator(o365Account, o365AccountId, tenant, false, exchangeType, isPpm);
                            // run() executes on this thread, so accounts are enumerated one after
                            // another.
                            mailboxCollector.run();
                            // Kept only when set, so a later account's success does not clear
                            // an earlier account's failure.
                            if (mailboxCollector.connectionStatus != null) {
                                errorStatus = mailboxCollector.connectionStatus;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in Mailbox Discovery Schedule - " + LogWriter.getStackTrace(e));
        }
        finally {
            releaseLock();
            // The refresh flag is set only by a PPM run that left errorStatus null.
            if(errorStatus == null && isPpm) {
                MailboxManagerServer.setMailboxRefreshStatusFlag(true);
            }
        }
        return errorStatus;
    }


    public void stopTask() {
    }


    public static void acquireLock() {
        lock.lock();
    }


    public static void releaseLock() {
        lock.unlock();
    }


    public static boolean isLocked() {
        return lock.isLocked();
    }


    public static JSONObject retryMailboxesMigration() {
        LogWriter.office365.info("API called retryMailboxesMigration()");
        try {
            // If no run holds the lock, a PPM discovery runs here and fills errorStatus.
            if (!isLocked())
                startMailboxDiscovery(true);
            else {
                LogWriter.office365.info("retryMailboxesMigration :: Lock busy. Waiting.. ");
                // Blocks until the running discovery finishes, then releases at once; the returned
                // errorStatus is the one that run left.
                acquireLock();
                LogWriter.office365.info("retryMailboxesMigration :: Lock acquired. Unlocking.. ");
                releaseLock();
            }
        } catch (Exception ex) {
            LogWriter.office365.info(ex.toString());
        }
        return errorStatus;
    }


}
