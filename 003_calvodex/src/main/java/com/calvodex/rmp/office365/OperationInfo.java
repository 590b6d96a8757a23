/*
 * Holds the details of one tenant operation: its type, start time, status, duration, size, counts,
 * Exchange type, initiator and a JSON summary of what finished. Every field is public and also has
 * a getter and setter, so callers may use either. The full constructor fixes the identifying
 * fields and starts totalCount at zero, while the no-argument constructor leaves every field null
 * except the two message strings, which start as a single space.
 */
package com.calvodex.rmp.office365;

import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;

import java.util.Date;

import org.json.JSONObject;

public class OperationInfo {


    /**
     * Starts as a single space, not empty or null.
     */
    public String failureMessage = " ";

    public String additionalInfo = " ";


    public String tenantName;
    public OperationType operationType;

    public Date startTime;

    public OperationStatus operationStatus;

    public Long timeTaken;

    public Long backupSize;

    public Integer mailboxCount;

    public Long totalCount;

    public Integer exchangeType;

    public String initiator;

    public JSONObject completedInfo;

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public void setFailureMessage(String failureMessage) {

        this.failureMessage = failureMessage;
    }

    public String getFailureMessage() {


        return this.failureMessage;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public Long tenantId;


    public OperationInfo(Long tenantId, OperationType operationType, Date startTime, Integer exchangeType, String initiator) {
        this.tenantId= tenantId;
        this.operationType = operationType;
        this.startTime = startTime;
        this.exchangeType = exchangeType;
        this.initiator = initiator;
        // Starts at zero so counts can be added to it; the no-argument constructor leaves it null.
        this.totalCount = 0l;
    }

    /**
     * Unboxes the Integer field, so it throws NullPointerException when exchangeType was never
     * set, as after the no-argument constructor.
     */
    public int getExchangeType() {
        return exchangeType;
    }

    public void setExchangeType(int exchangeType) {
        this.exchangeType = exchangeType;
    }

    public Long getBackupSize() {
        return backupSize;
    }

    public void setBackupSize(Long backupSize) {
        this.backupSize = backupSize;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public OperationStatus getOperationStatus() {
        return operationStatus;
    }

    public void setOperationStatus(OperationStatus operationStatus) {
        this.operationStatus = operationStatus;
    }

    public Long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Long totalCount) {
        this.totalCount = totalCount;
    }

    public Integer getMailboxCount() {
        return mailboxCount;
    }

    public void setMailboxCount(Integer mailboxCount) {
        this.mailboxCount = mailboxCount;
    }

    /**
     * Leaves tenantId, counts, times and status null until set.
     */
    public OperationInfo() {
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }

    public Long getTimeTaken() {
        return timeTaken;
    }

    public void setTimeTaken(Long timeTaken) {
        this.timeTaken = timeTaken;
    }

    public String getInitiator() {
        return initiator;
    }

    public void setInitiator(String initiator) {
        this.initiator = initiator;
    }

    public JSONObject getCompletedInfo() {
        return completedInfo;
    }

    public void setCompletedInfo(JSONObject completedInfo) {
        this.completedInfo = completedInfo;
    }
}
