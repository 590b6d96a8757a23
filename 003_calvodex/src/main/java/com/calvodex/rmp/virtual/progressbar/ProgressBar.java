/*
 * Contract for a progress tracker with a settable current value and settable minimum and maximum
 * bounds.
 */
package com.calvodex.rmp.virtual.progressbar;

public interface ProgressBar {

    public void setProgress(long value);

    public long getProgress();

    public void setMinimum(long value);

    public long getMinimum();

    public void setMaximum(long value);

    public long getMaximum();
}
