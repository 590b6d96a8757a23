/*
 * Keeps a process-wide registry, reached through the single instance, that maps a mailbox id to
 * its one Mailbox object, so every operation on the same mailbox shares that object's lock.
 * Mailboxes enter one at a time or by reading the schedule's rows from rmpo365backupobjects. They
 * leave only when a reload with removeOthers finds them deleted and unlocked. The map is
 * concurrent, so callers need no outside synchronization.
 */
package com.calvodex.rmp.office365.flowhandler.mailbox;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.rmp.common.LogWriter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The mailboxes known to running operations (one Mailbox object each, holding its lock and
 * ongoing operations).
 */
public class MailboxManager {

    private static final MailboxManager INSTANCE = new MailboxManager();

    private final ConcurrentHashMap<Long, Mailbox> mailboxes = new ConcurrentHashMap<Long, Mailbox>();

    private MailboxManager() {
    }

    public static MailboxManager getCollectionManager() {
        return INSTANCE;
    }

    public Mailbox getMailbox(Long mailboxId) {
        // A null id returns null here, because ConcurrentHashMap.get throws on a null key.
        return mailboxId == null ? null : mailboxes.get(mailboxId);
    }

    public void registerMailbox(Long mailboxId) {
        try {
            // The containsKey test avoids building a Mailbox that already exists, and putIfAbsent
            // settles any race, so a registered object is never replaced. A null id throws and is
            // only logged.
            if (!mailboxes.containsKey(mailboxId)) {
                mailboxes.putIfAbsent(mailboxId, new Mailbox(mailboxId));
            }
        } catch (Exception e) {
            LogWriter.office365.severe("MailboxManager.registerMailbox " + mailboxId + " : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Registers the (not deleted) mailboxes of the backup schedule; with removeOthers, mailboxes
     * taken out of the schedule and not busy are forgotten.
     */
    public void registerAllMailboxes(Long backupId, boolean removeOthers) {
        String sql = "select \"mailbox_id\", coalesce(\"is_deleted\", false) from \"rmpo365backupobjects\" where \"backup_id\" = ?";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, backupId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Long mailboxId = rs.getLong(1);
                    // Column 2 is is_deleted, with null read as false, so rows without the flag
                    // count as active.
                    if (!rs.getBoolean(2)) {
                        registerMailbox(mailboxId);
                    } else if (removeOthers) {
                        Mailbox mailbox = mailboxes.get(mailboxId);
                        // A locked mailbox stays registered even after deletion from the schedule,
                        // so the operation holding its lock keeps the same object.
                        if (mailbox != null && !mailbox.isLocked()) {
                            mailboxes.remove(mailboxId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.office365.severe("MailboxManager.registerAllMailboxes " + LogWriter.getStackTrace(e));
        }
    }
}
