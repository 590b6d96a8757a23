package com.calvodex.ads.fw.api;

/**
 * Names used by the calls between integrated products.
 */
public interface RestAPIConstants
{
	/** Parameter that carries the handshake key of the calling server. */
	public static final String HANDSHAKE_KEY = "HANDSHAKE_KEY";
	/** Parameter asking for the response headers along with the data. */
	public static final String INCLUDE_HEADERS = "includeHeaders";
}
