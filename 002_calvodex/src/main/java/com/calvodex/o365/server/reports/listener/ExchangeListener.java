/*
 * Runs the inherited report work through super.run(), then logs completion with the report id on
 * the shared O365Logger; status comes from getState().
 */
package com.calvodex.o365.server.reports.listener;

import java.util.logging.Logger;

public class ExchangeListener extends AbstractListener
{

	private static Logger logger = Logger.getLogger("O365Logger");

	@Override
	public Thread.State getReportStatus()
	{
		return getState();
	}

	@Override
	public void run()
	{
		super.run();
		logger.info("Finished report ::" + reportId);
	}
}
