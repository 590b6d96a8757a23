/*
 * Tracks bytes read against a byte total and derives a whole-number percentage. setProgress takes
 * a byte count rather than a percent. getProgress returns the percent computed at the last
 * setProgress call, so setMaximum must come before setProgress for the percent to reflect a new
 * total.
 */
package com.calvodex.rmp.virtual.progressbar.diskreadwrite;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.progressbar.ProgressBar;

public class DiskReadWriteProgress implements ProgressBar {

    private long readBytes;
    private long totalBytes;
    private long progress;

    public DiskReadWriteProgress() {
        this.readBytes = 0l;
        setMaximum(0l);
        setProgress(0l);
    }

    public DiskReadWriteProgress(long maximum) {
        setMaximum(maximum);
        setProgress(0l);
    }

    public long getReadBytes() {
        return this.readBytes;
    }

    @Override
    public void setProgress(long readBytes) {
        this.readBytes = readBytes;
        // For example, 250 bytes read of 1000 gives 25000 / 1000 = 25. Integer division truncates,
        // and a total of 0 gives 0 instead of dividing by zero.
        progress = (this.totalBytes == 0l) ? 0l : ((this.readBytes * 100l) / this.totalBytes);
    }

    @Override
    public long getProgress() {
        return progress;
    }

    /**
     * The minimum is fixed at 0, so this setter ignores its value.
     */
    @Override
    public void setMinimum(long value) {
    }

    @Override
    public long getMinimum() {
        return 0l;
    }

    @Override
    public void setMaximum(long value) {
        LogWriter.virtual.info("API called: DiskReadWriteProgress.setMaximum()");
        totalBytes = value;
        LogWriter.virtual.info("readBytes : " + readBytes + " progress  :   " + totalBytes);
    }

    @Override
    public long getMaximum() {
        return totalBytes;
    }

}
