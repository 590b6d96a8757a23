/*
 * Overrides the shared run: logs, loops until input runs out or stop is requested, then releases
 * resources.
 */
package com.calvodex.o365.server.management.handler.powershell;

import java.util.logging.Level;

public class ExchangeOperationHandler extends AbstractOperationHandler
{
	public void run()
	{
		logger.log(Level.INFO, "Session is valid going to execute task");

		while (this.inputProvider.hasNext() && !this.isStopping.booleanValue()) {
		}
		releaseResources();
	}
}
