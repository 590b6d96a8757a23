package com.calvodex.rmp.office365.flowhandler.mailbox;

/**
 * A backup or restore running on a mailbox; it is stopped when the mailbox loses its licence.
 */
public interface MailboxOperationThread {

    /** Id of the operation (backup identifier or restore id). */
    Long getIdentifier();

    void terminateDueToUnlicensing();
}
