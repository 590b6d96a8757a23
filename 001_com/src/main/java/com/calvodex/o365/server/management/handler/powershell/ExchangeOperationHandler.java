package com.calvodex.o365.server.management.handler.powershell;

import java.util.logging.Level;

public class ExchangeOperationHandler extends AbstractOperationHandler
{
	/**
	 * Logs once and then runs the task's cmdlets on each input object, as the base class does,
	 * until input runs out or a stop is requested, then releases resources.
	 */
	public void run()
	{
		logger.log(Level.INFO, "Session is valid going to execute task");

		super.run();
	}
}
