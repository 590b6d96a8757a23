package com.calvodex.ads.fw.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * String helpers: URI component coding as the browser does it, e-mail and phone number text,
 * codes and user names typed as DOMAIN\\user or user@domain.
 */
public class StrUtil {
	private static Logger out = Logger.getLogger("ADSLogger");

	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)+$");

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * As JavaScript's encodeURIComponent: UTF-8, every character but A-Z a-z 0-9 - _ . ! ~ * ' ( )
	 * percent-encoded. null stays null.
	 */
	public static String encodeURIComponent(String text) {
		if (text == null) {
			return null;
		}
		try {
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("%21", "!").replace("%27", "'")
					.replace("%28", "(").replace("%29", ")").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * As JavaScript's decodeURIComponent: "+" stays a plus sign. null stays null.
	 */
	public static String decodeURIComponent(String text) {
		if (text == null) {
			return null;
		}
		try {
			return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Text for a criteria value. The persistence layer binds criteria values as statement
	 * parameters, so nothing in the text needs quoting; only null turns into "".
	 */
	public static String queryEscape(String text) {
		return text == null ? "" : text;
	}

	/**
	 * Text safe inside a quoted JavaScript string in a page (quotes, backslash, line ends and the
	 * HTML brackets escaped).
	 */
	public static String scriptEscapeUtil(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
				case '\\':
					sb.append("\\\\");
					break;
				case '"':
					sb.append("\\\"");
					break;
				case '\'':
					sb.append("\\'");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '<':
					sb.append("\\u003C");
					break;
				case '>':
					sb.append("\\u003E");
					break;
				default:
					sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * The phone number with only its digits (a leading + kept, except for SMPP providers, whose
	 * destination address takes digits only).
	 */
	public static String getFormatedNumber(String number, String provider) {
		if (number == null) {
			return null;
		}
		String trimmed = number.trim();
		boolean plus = trimmed.startsWith("+") && (provider == null || !provider.toUpperCase().contains("SMPP"));
		String digits = trimmed.replaceAll("[^0-9]", "");
		return plus ? "+" + digits : digits;
	}

	public static boolean isValidEmailID(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	/**
	 * A random code of that length drawn from the given characters.
	 */
	public static String generateUniqueCode(Integer length, String characters) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(characters.charAt(RANDOM.nextInt(characters.length())));
		}
		return sb.toString();
	}

	/**
	 * Each UTF-16 character as four upper-case hex digits (the UCS-2 text of a unicode SMS).
	 */
	public static String stringToHex(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length() * 4);
		for (int i = 0; i < text.length(); i++) {
			sb.append(String.format("%04X", (int) text.charAt(i)));
		}
		return sb.toString();
	}

	/**
	 * Splits a user name typed as DOMAIN\\user or user@domain into loginName and domainName; a
	 * plain name keeps the given domain (domainName is left out when that is empty).
	 */
	public static JSONObject parseUserCredential(String domainName, String loginName) {
		JSONObject credential = new JSONObject();
		String login = loginName == null ? "" : loginName.trim();
		String domain = domainName;
		int slash = login.indexOf('\\');
		int at = login.lastIndexOf('@');
		if (slash > 0) {
			domain = login.substring(0, slash);
			login = login.substring(slash + 1);
		} else if (at > 0 && at < login.length() - 1) {
			domain = login.substring(at + 1);
			login = login.substring(0, at);
		}
		credential.put("loginName", login);
		if (domain != null && !domain.trim().isEmpty()) {
			credential.put("domainName", domain.trim());
		}
		out.log(Level.FINE, "parseUserCredential: login {0} domain {1}", new Object[] {login, domain});
		return credential;
	}
}
