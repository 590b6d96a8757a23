/*
 * Holds one scheduled monitor report profile for one account. It extends the generic schedule
 * report state with a monitor profile id and a report type. The executor creates it with ids only,
 * then fills the names and profile fields from a database row through setDetails.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.persistence.Row;

class MonitorReportProfile extends ScheduleReport {
    private Long monitorProfileId;
    private Integer reportProfileType;

    MonitorReportProfile(final Long id, final Long accountId) {
        super(id, accountId);
        this.monitorProfileId = null;
        this.reportProfileType = null;
    }
    public void setDetails(final Row monitorProfileRow) {
        this.displayName = (String) monitorProfileRow.get("REPORT_PROFILE_NAME");
        this.description = (String) monitorProfileRow.get("DESCRIPTION");
        this.name = (String) monitorProfileRow.get("REPORT_PROFILE_NAME");
        this.monitorProfileId = (Long) monitorProfileRow.get("MONITOR_PROFILE_ID");
        this.reportProfileType = ((Long) monitorProfileRow.get("MONITOR_REPORT_TYPE")).intValue();
    }

    public Long getMonitorProfileId() {
        return this.monitorProfileId;
    }

    /**
     * Valid only after setDetails has run, because the field starts as null.
     */
    public int getReportProfileType() {
        return this.reportProfileType;
    }
}
