package com.calvodex.ads.fw.api;

import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Hex;

/**
 * The handshake key of this server: a random key made once per run, handed to the integrated
 * products (UPDATE_PRODUCT_DETAILS) and sent with the calls whose API requires it.
 */
public class RestAPIKey
{
	private static Logger out = Logger.getLogger("ADSLogger");
	private static RestAPIKey instance = null;
	private final String key;

	private RestAPIKey()
	{
		byte[] bytes = new byte[32];
		new SecureRandom().nextBytes(bytes);
		key = Hex.encodeHexString(bytes);
		out.log(Level.INFO, "Handshake key created");
	}

	public static synchronized RestAPIKey getInstance()
	{
		if (instance == null) {
			instance = new RestAPIKey();
		}
		return instance;
	}

	public static String getKey()
	{
		return getInstance().key;
	}
}
