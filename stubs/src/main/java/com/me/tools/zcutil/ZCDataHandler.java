// Stand-in for the maker's usage-tracking library (com.me.tools.zcutil, not served by any registry): the product's
// collector of usage data, which the tracker runs when an upload is due.
package com.me.tools.zcutil;

public interface ZCDataHandler {

    /** Collects the product's usage data and hands it to {@link METrack}. */
    void uploadData();
}
