/*
 * Lazily creates one factory and, on the first request, one QueryGenerator chosen by the "DBName"
 * persistence setting; both checks hold the class lock, so concurrent callers share a single
 * instance.
 */
package com.calvodex.rmp.common.querygenerator;

import com.adventnet.persistence.PersistenceInitializer;

public class QueryGeneratorFactory 
{
	private static QueryGeneratorFactory instance = null;
	private QueryGenerator queryGenerator = null;
	
	private QueryGeneratorFactory()
	{
		//do nothing
	}
	
	public static QueryGeneratorFactory getInstance()
	{
		synchronized (QueryGeneratorFactory.class) 
		{
			if(instance == null)
			{
				instance = new QueryGeneratorFactory();
			}
		}
		return instance;
	}
	
	public QueryGenerator getQueryGenerator()
	{
		synchronized (QueryGeneratorFactory.class) 
		{
			if(queryGenerator == null)
			{
				String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
				// Matches "postgres" or "mssql" ignoring case; any other value leaves the
				// generator null, which is returned and retried on the next call.
				if(dbServerName.equalsIgnoreCase("postgres"))
					queryGenerator = new PostGreSQLQueryGenerator(); 
				else if(dbServerName.equalsIgnoreCase("mssql"))
					queryGenerator = new MSSQLQueryGenerator();
			}
		}
		return queryGenerator;
	}
}
