package com.calvodex.ads.fw.common.response;

/**
 * A failure that carries a status code and the text to show to the user.
 */
public class BaseStatusCode extends Exception {

	private static final long serialVersionUID = 1L;

	private final String displayText;

	public BaseStatusCode(String statusCode, String displayText) {
		super(statusCode + " : " + displayText);
		this.displayText = displayText;
	}

	public String getDisplayText() {
		return displayText;
	}
}
