package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.ssl.SSLImpl;
import com.calvodex.ads.fw.ssl.SSLInterface;

/**
 * Gives the framework the implementation objects it works through (one builder for the server).
 */
public class ADSObjectBuilder {

	private static final ADSObjectBuilder INSTANCE = new ADSObjectBuilder();

	public static ADSObjectBuilder getInstance() {
		return INSTANCE;
	}

	/**
	 * A new object that applies the server's keystore and SSL settings.
	 */
	public SSLInterface getSSLImpl() {
		return new SSLImpl();
	}
}
