/*
 * Maps each outcome of an Office 365 account configuration check to a numeric id and an i18n key,
 * and turns the key into localized text on demand. getMsg looks the key up in the default-locale
 * bundle. It falls back to the raw key when the bundle lacks it, and to an empty string when the
 * lookup throws.
 */
package com.calvodex.rmp.office365.configuration;

import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;

public enum AccountStatus
{
	FAILED(-1, "rmp.o365.configuration.failed"),
	SUCCESS(0, "rmp.o365.configuration.success"),
	AUTHENTICATION_FAILED(1, "rmp.o365.configuration.authentication_failed"),
	NO_ADMIN_PRIVILEGE(2, "rmp.o365.configuration.no_admin_privilege"),
	NO_APPLICATION_IMPERSONATION(3, "rmp.o365.configuration.no_application_impersonation"),
	ENABLE_ORGANIZATION_CUSTOMIZATION(4, "rmp.o365.configuration.enable_organization_customization"),
	POWERSHELL_NETWORK_ERROR_1(5, "rmp.o365.configuration.powershell_network_error_step_1"),
	POWERSHELL_NETWORK_ERROR_2(6, "rmp.o365.configuration.powershell_network_error_step_2"),
	POWERSHELL_NETWORK_ERROR_3(7, "rmp.o365.configuration.powershell_network_error_step_3"),
	POWERSHELL_NETWORK_ERROR_4(8, "rmp.o365.configuration.powershell_network_error_step_4"),
	ORGANIZATION_DETAILS_DIDNOT_MATCH(9, "rmp.o365.configuration.organization_details_mismatch"),
	DUPLICATE_TENANT(10, "rmp.o365.configuration.account_exists"),
	DUPLICATE_ORGANIZATION(11, "rmp.o365.configuration.organization_exists");

	private final int statusId;
	private final String msg;

	AccountStatus(int statusId, String msg)
	{
		this.statusId = statusId;
		this.msg = msg;
	}

	public int getId()
	{
		return statusId;
	}

	public String getMsg()
	{
		try
		{
			RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
			if (resBundle.containsKey(msg))
			{
				return resBundle.getString(msg);
			}

			// The raw key is returned so that a status without a translation still shows some text
			// rather than nothing.
			return msg;
		}
		catch (Exception ex)
		{
			LogWriter.office365.info(LogWriter.getStackTrace(ex));
			LogWriter.office365.severe("I18N conversion failed for errorcode: " + statusId);
			return "";
		}
	}

	/**
	 * Only ids -1 through 4 are mapped. Ids 5 to 11 (the PowerShell, mismatch and duplicate
	 * statuses) and any unknown id return "", e.g. getMessageFromId(10) gives "" and never the
	 * duplicate-tenant text.
	 */
	public static String getMessageFromId(int statusId)
	{
		switch (statusId)
		{
			case -1:
				return FAILED.getMsg();

			case 0:
				return SUCCESS.getMsg();

			case 1:
				return AUTHENTICATION_FAILED.getMsg();

			case 2:
				return NO_ADMIN_PRIVILEGE.getMsg();

			case 3:
				return NO_APPLICATION_IMPERSONATION.getMsg();

			case 4:
				return ENABLE_ORGANIZATION_CUSTOMIZATION.getMsg();

			default:
				return "";
		}
	}
}
