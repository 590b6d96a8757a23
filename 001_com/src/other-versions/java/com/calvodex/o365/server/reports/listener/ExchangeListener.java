/*
 * Report listener that runs the inherited report logic and then logs the finished report ID.
 */
package com.calvodex.o365.server.reports.listener;

import java.util.logging.Logger;

public class ExchangeListener extends AbstractListener {

    private static Logger logger = Logger.getLogger("ExchangeListener");

    public ExchangeListener() {
    }

    @Override
    public Thread.State getReportStatus() {
        // The status is this listener's own thread state.
        return getState();
    }


    public void run() {
        super.run();
        logger.info("Finished report ::" + reportId);
    }

}
