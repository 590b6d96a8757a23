/*
 * Reads the installed license and the stored install and registration records, derives the edition
 * (free, trial, extended trial or standard) and its limits, and keeps the results in the static
 * fields of ProductSubscriptionInfo, which many methods here both read and write. setLicenseData
 * has to run first: it loads INSTALLED_DATE, IS_REGISTERED and REGISTERED_DATE from SystemParams,
 * and getSubscriptionType, getDaysToExpire and getNotification use those values for their day
 * arithmetic. Usage counts come from database queries over enabled domains and from the VM,
 * Windows server and mailbox modules. Those counts are compared with the component limits from
 * LicenseManager. When more is in use than is licensed, checkAndUpdateLicense revokes the surplus.
 * The Struts entry points expose license details, registration and license-file upload.
 */
package com.calvodex.rmp.licensing;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.license.LicenseXMLParser;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.bmr.configure.BMRDatabase;
import com.calvodex.rmp.common.AppData;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.LoginAction;
import com.calvodex.rmp.common.RMPCommonUtil;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.constants.UserNotification.UserNotificationID;
import com.calvodex.rmp.constants.UserNotification.UserNotificationType;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.metracker.MeTrackFormName;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.server.memory.MemoryConfig;
import com.calvodex.rmp.settings.ConfigureBackupSettings;
import com.calvodex.rmp.settings.DomainSettingsAction;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.virtual.configuration.LicenseHandler;
import com.calvodex.rmp.virtual.configuration.VirtualConfigurationServerUtil;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.FormFile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Struts DispatchAction routes each request to the public action method named by the mapping's
 * parameter. getDetails, register and upgradeLicense are those action methods, and the static
 * methods serve other callers.
 */
public class LicenseUtil extends DispatchAction
{
	/**
	 * Wield singleton, set lazily by getDaysToExpire() on the integrated path and null until that
	 * first call.
	 */
	private static Wield wield = null;

	/**
	 * Keys into LicenseManager.getComponentDetails(). Each value there is a JSON string that is
	 * parsed again to read counts such as NumberOfObjects, NumberOfHosts, NumberOfServers,
	 * NumberOfMailboxes or NumberOfDomains.
	 */
	public static final String ADOBJECTS_COMPONENT = "Objects";
	public static final String VSPHEREHOSTS_COMPONENT = "VSPHEREHOSTS";
	public static final String WINDOWSSERVERS_COMPONENT = "WINDOWSSERVERS";
	public static final String OFFICE365_MAILBOXES_COMPONENT = "MAILBOXES";
	public static final String ADMP_RMP_DOMAINS_COMPONENT = "Domains";

	/**
	 * Answers with the license details JSON, enriched with an edition digit code, days to expire,
	 * product name, architecture, and current usage for users, VM hosts, Windows servers and
	 * mailboxes. Returns null so Struts does not forward. On any exception the stack trace is
	 * printed and the response may be left empty.
	 */
	public ActionForward getDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			Wield licenseObj = Wield.getInstance();
		
			String productName = licenseObj.getProductName();
			JSONObject licenseDetails = LicenseManager.getLicenseDetails();
			// getSubscriptionType reads the first letter of LICENSE_TYPE_CODE, so it must run
			// before the branches below replace that letter with a digit. The result goes into a
			// shared static that every later reader sees.
			ProductSubscriptionInfo.subscriptionType = LicenseUtil.getSubscriptionType(licenseDetails);
			// For an extended trial, getDaysToExpire rewrites DAYS_TO_EXPIRE inside licenseDetails
			// before returning, and this put stores its result back under the same key.
			licenseDetails.put("DAYS_TO_EXPIRE",LicenseUtil.getDaysToExpire(licenseDetails));
			
			// adding LICENSE_TYPE_CODE to JSONobject which indicates the edition type
			if(ProductSubscriptionInfo.subscriptionType == EditionType.Free.ordinal())
			{
				// Digit codes are Free 0, Trial 1, Standard 2 and ExtendedTrial 3. A
				// subscriptionType of -1 matches no branch and leaves the original letter in
				// place.
				licenseDetails.put("LICENSE_TYPE_CODE","0");
			}
			else if(ProductSubscriptionInfo.subscriptionType == EditionType.Trial.ordinal())
			{
				licenseDetails.put("LICENSE_TYPE_CODE","1");
			}
			else if(ProductSubscriptionInfo.subscriptionType == EditionType.ExtendedTrial.ordinal())
			{
				licenseDetails.put("LICENSE_TYPE_CODE","3");
			}
			else if(ProductSubscriptionInfo.subscriptionType == EditionType.Standard.ordinal())
			{
				licenseDetails.put("LICENSE_TYPE_CODE","2");
			}

		    JSONObject componentDetails = LicenseManager.getComponentDetails();
		    licenseDetails.put("PRODUCT_NAME", productName);

		    // CURRENT_TRACKING comes from getEnableUserCount, the per-domain count of backed-up
		    // users with history, not from the RMPADObjectsInfo sum that getCurrentUsage uses.
		    licenseDetails.put("CURRENT_TRACKING",Integer.toString(getEnableUserCount()));
		    // Prefixes x to the architecture value that MemoryConfig reads from the conf directory
		    // under server.home.
		    licenseDetails.put("PRODUCT_ARCH", "x"+ MemoryConfig.getBuildProcessorArchitecture(System.getProperty("server.home")+File.separator+"conf"));
		    licenseDetails.put("COMPONENT_DETAILS",componentDetails);
		    // false asks for licensed items only, not the total of configured ones.
		    licenseDetails.put("CURRENT_HOSTS", getVMHostUsage(false));
			licenseDetails.put("CURRENT_SERVERS", getWindowsServersUsage(false));
			licenseDetails.put("CURRENT_MAILBOXES", getMailboxesUsage());

		    response.getWriter().print(RMPCommonUtil.getResponseStream(licenseDetails));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	    return null;
	}

	/**
	 * On the integrated path the answer comes from Wield's evaluation data: an expiry date of
	 * never yields 1, and any other date yields the evaluation day count, so 1 also stands for a
	 * license that never expires. Otherwise the method defers to the JSON overload with fresh
	 * LicenseManager details.
	 */
	public static int getDaysToExpire()
	{
		if (GeneralUtil.isRMPIntegratedToADMP())
		{
			// Lazy initialisation; later calls reuse the cached instance.
			if (LicenseUtil.wield == null)
			{
				wield = Wield.getInstance();
			}
			String productExpiryDate = wield.getEvaluationExpiryDate();
			Long expiryDate = 0L ;
			
			if(productExpiryDate.equalsIgnoreCase("never"))
			{
				expiryDate = 1L;
			}
			else
			{
				expiryDate = wield.getEvaluationDays();
			}
			return expiryDate.intValue();
		}
		else
		{
			return getDaysToExpire(LicenseManager.getLicenseDetails());
		}
	}

	/**
	 * Returns 1 when EXPIRY_DATE is never, otherwise DAYS_TO_EXPIRE. Returns 0 if anything throws,
	 * for example a missing key or a null date. As a side effect it also sets the shared
	 * subscriptionType.
	 */
	public static int getDaysToExpire(JSONObject licenseDetails)
	{
		int daysToExpire = 0;
		try
		{
			ProductSubscriptionInfo.subscriptionType = LicenseUtil.getSubscriptionType(licenseDetails);
			if (ProductSubscriptionInfo.subscriptionType == EditionType.ExtendedTrial.ordinal())
			{
				// For an extended trial the passed object is changed in place: an existing
				// DAYS_TO_EXPIRE grows by 15, so 10 becomes 25.
				if (licenseDetails.has("DAYS_TO_EXPIRE"))
				{
					licenseDetails.put("DAYS_TO_EXPIRE", licenseDetails.getInt("DAYS_TO_EXPIRE") + 15);
				}
				else
				{
					Date today = new Date();
					// Whole days elapsed, truncated by dividing milliseconds by 86,400,000. This
					// needs installedDate and registeredDate to be set already; a null date
					// throws, and the method then returns 0.
					int daysSinceInstalled = (int) ((today.getTime() - ProductSubscriptionInfo.installedDate.getTime()) / (1000 * 60 * 60 * 24));
					int daysSinceRegistered = (int) ((today.getTime() - ProductSubscriptionInfo.registeredDate.getTime()) / (1000 * 60 * 60 * 24));

					// From day 31 to day 44 after install the value counts down to day 45, so day
					// 40 gives 5. Otherwise it counts 15 days from registration, so registering 6
					// days ago gives 9, and the value turns negative after that.
					if (daysSinceInstalled > 30 && daysSinceInstalled < 45)
					{
						licenseDetails.put("DAYS_TO_EXPIRE", 45 - daysSinceInstalled);
					}
					else
					{
						licenseDetails.put("DAYS_TO_EXPIRE", 15 - daysSinceRegistered);
					}
				}
			}
		
			// checking whether licence never expires
			if (licenseDetails.has("EXPIRY_DATE") && licenseDetails.get("EXPIRY_DATE").toString().equalsIgnoreCase("never"))
			{
				daysToExpire = 1;
			}
			else
			{
				daysToExpire = licenseDetails.getInt("DAYS_TO_EXPIRE");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return daysToExpire;
	}

	/**
	 * Marks the product registered in memory before anything else, so the notification built in
	 * updateSystemParams already sees the registered state. IS_REGISTERED may be stored as
	 * false/true or 0/1, and the write keeps whichever form is present. A value that is already
	 * true or 1 is left as it is. The redirect to the root happens only when the IS_REGISTERED row
	 * exists.
	 */
	public ActionForward register(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			ProductSubscriptionInfo.isRegistered = true;
			Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_REGISTERED", 0, false);
			DataObject dataObject = CommonUtil.getPersistence().get("SystemParams", criteria);

			if (!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow("SystemParams");
				String paramValue = row.get("PARAM_VALUE").toString();

				if (paramValue.equals("false"))
				{
					updateSystemParams(request, row, dataObject, "true");
					
				}
				else if (paramValue.equals("0"))
				{
					updateSystemParams(request, row, dataObject, "1");
				}
				
				// Recomputed because a registered trial or free license can turn into an extended
				// trial (see getSubscriptionType).
				ProductSubscriptionInfo.subscriptionType = getSubscriptionType();
				response.sendRedirect("/");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Persists the new flag value and adds a REGISTERED_DATE row dated today in yyyy-MM-dd form.
	 * It mirrors that date into ProductSubscriptionInfo and stores the recomputed notification
	 * JSON string in the session. Failures are only printed, so any step finished before a failure
	 * stays done.
	 */
	private void updateSystemParams(HttpServletRequest request, Row row, DataObject dataObject, String paramValue)
	{
		// updating register details
		try
		{
			Date date = new Date();
			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			row.set("PARAM_VALUE", paramValue);
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
			
			// storing registration date
			row = new Row("SystemParams");
			row.set("PARAM_NAME", "REGISTERED_DATE");
			row.set("PARAM_VALUE", sdf.format(date));
			// A fresh WritableDataObject holds only the date row, so add() inserts it without
			// touching the row updated above.
			dataObject = new WritableDataObject();
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
			ProductSubscriptionInfo.registeredDate = date;
			
			// removing existing notifications and adding new ones
			HttpSession session = request.getSession();
			session.setAttribute("notification", getNotification().toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Saves the file from the uploadedfile form field into the license folder under the working
	 * directory, then applies it. The response body is the plain text Success, or the failure
	 * message when applying returns false or anything throws.
	 */
	public ActionForward upgradeLicense(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		response.setContentType("text/html;charset=utf-8");
		try
		{
			InputStream fileContent = null;
			System.getProperty("server.home");
			FormFile browsedLicenseFile = (FormFile) ((DynaActionForm) form).get("uploadedfile");
			
			String serverHome = System.getProperty("user.dir");
			String directory = new String(serverHome + File.separator + "license");
			// storeFile keeps only the name part of the upload, so the file replaces any earlier
			// upload with the same name.
			String licensePath = storeFile(browsedLicenseFile, directory);
			Boolean isSuccess = upgradeLicense(request, licensePath);
			if (isSuccess)
			{
				response.getWriter().print("Success");
				return null;
			}
		}
		catch (Exception e)
		{
			LogWriter.general.severe("Error in upgradeLicense" + e);
			e.printStackTrace();
		}
		response.getWriter().print("Failed in uploading license");
		return null;
	}

	/**
	 * Applies a license file and refreshes the cached license state. A direct apply is tried
	 * first, and the bundled-component fallback runs only if that fails. The cached data, session
	 * attributes and usage report are refreshed whether or not either attempt succeeded. The
	 * object-limit flag and the free-edition restrictions are applied only on success. Returns
	 * false on failure or any exception.
	 */
	public static boolean upgradeLicense(HttpServletRequest request, String licensePath)
	{
		try
		{
			boolean isSuccess = false;
			isSuccess = upgrade(licensePath);
			isSuccess = isSuccess ? isSuccess : upgradeAD360License(licensePath);
			// Must come before the session writes so that subscriptionType and the notification
			// reflect the license now in place.
			setLicenseData();
			
			HttpSession session = request.getSession();
			session.setAttribute("subscriptionType", Integer.toString(ProductSubscriptionInfo.subscriptionType));
			session.setAttribute("notification", getNotification().toString());
			// updating new license details into metrack
			updateLicenseDetailsToMetracker();

			if (!isSuccess)
			{
				return false;
			}
			// A subscribedObjectCt of -1 means unlimited and never counts as exceeded; for
			// example, 60 tracked against 50 subscribed sets the flag. The flag is only ever set
			// here, never cleared.
			if ((ProductSubscriptionInfo.subscribedObjectCt != -1 && ProductSubscriptionInfo.trackedObjectCt > ProductSubscriptionInfo.subscribedObjectCt))
			{
				ProductSubscriptionInfo.isObjectLimitExceeded = true;
			}
			// A free license reduces the configuration through
			// DomainSettingsAction.disableAllExcept1 and
			// ConfigureBackupSettings.configureSettingsforFreeEdition.
			if(ProductSubscriptionInfo.subscriptionType == EditionType.Free.ordinal()) 
			{
				DomainSettingsAction.disableAllExcept1();
				ConfigureBackupSettings.configureSettingsforFreeEdition();
			}
			return true;
		}
		catch (Exception e)
		{
			LogWriter.general.severe("Error in upgradeLicense" + e);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Validates the license file for the first user listed in it against the server.dir home, and
	 * copies it into place on success. On failure it calls validateInvoke on the Wield instance.
	 * Returns true only when validation passes and nothing throws. The success or failure
	 * notification id is put into the object returned by getNotification.
	 */
	private static boolean upgrade(String filePath)
	{
		try
		{
			String serverHomePath = System.getProperty("server.dir");
			CMDClass cmd = new CMDClass();
	
			// elementAt(0) throws when the file lists no user; that lands in the catch, and the
			// method returns false.
			String user = (String) cmd.getUserList(filePath).elementAt(0);
			Validation validateRegisterLicense = Validation.getInstance();
	
			JSONObject jsonNotif = getNotification();
	
			if (validateRegisterLicense.doValidation(serverHomePath, user, filePath, false))
			{
				Boolean.valueOf(validateRegisterLicense.copyLicenseFile(serverHomePath, filePath));
				jsonNotif.put(Integer.toString(UserNotificationType.notifyDisappear.ordinal()), UserNotificationID.licApplySuccess.id);
				return true;
			}
			else
			{
				Wield licenseObj = Wield.getInstance();
				licenseObj.validateInvoke("RMP");
				jsonNotif.put(Integer.toString(UserNotificationType.notifyDisappear.ordinal()), UserNotificationID.licApplyFailed.id);
				return false;
			}
		}
		catch (Exception e)
		{
			LogWriter.general.severe("Error in upgrading License" + e);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Collects license type, subscribed and tracked counts, generation and expiry dates, type
	 * code, build number and mailbox counts, and sends them with METrack.updateRecord under the
	 * license details form. COMPONENT_DETAILS entries are JSON strings, hence the nested
	 * JSONObject parsing. Only the country lookup has its own try. Any other missing key or failed
	 * cast aborts the whole report, which is then only logged.
	 */
	private static void updateLicenseDetailsToMetracker()
	{
		try
		{
			Properties metrackerData = new Properties();

			// getting license details
			JSONObject licenseDetails = LicenseManager.getLicenseDetails();
			metrackerData.put("licensetype", (String)licenseDetails.get("LICENSE_TYPE"));
			metrackerData.put("noofobjects", (String)new JSONObject((String)licenseDetails.getJSONObject("COMPONENT_DETAILS").get("Objects")).get("NumberOfObjects"));
			metrackerData.put("currenttracking",Integer.toString(getEnableUserCount()));
			try
			{
				if (licenseDetails.getJSONObject("COMPONENT_DETAILS").has("LicenseDetails"))
				{
					metrackerData.put("country", (String)new JSONObject((String)licenseDetails.getJSONObject("COMPONENT_DETAILS").get("LicenseDetails")).get("country"));
				}
			}
			catch(Exception e)
			{
				LogWriter.general.severe("Error in getting Country details from license" + e);
				e.printStackTrace();
			}
			if(licenseDetails.getJSONObject("COMPONENT_DETAILS").has("LicenseDetails"))
			{
				metrackerData.put("generationdate", (String)new JSONObject((String)licenseDetails.getJSONObject("COMPONENT_DETAILS").get("LicenseDetails")).get("GenerationDate"));
			}
			// EXPIRY_DATE is optional, so its presence is checked before it is read.
			if(licenseDetails.has("EXPIRY_DATE"))
			{
				metrackerData.put("expirydate", (String)licenseDetails.get("EXPIRY_DATE"));
			}
			metrackerData.put("licensetypecode", (String)licenseDetails.get("LICENSE_TYPE_CODE"));
			metrackerData.put("version",(String)licenseDetails.get("BUILD_NO"));
			metrackerData.put("MAILBOXES_SUBSCRIBED_COUNT", new JSONObject(licenseDetails.getJSONObject("COMPONENT_DETAILS").getString(OFFICE365_MAILBOXES_COMPONENT)).getString("NumberOfMailboxes")); 
			metrackerData.put("MANAGED_MAILBOXES_COUNT", Integer.toString(getMailboxesUsage())); 
			METrack.updateRecord(metrackerData,MeTrackFormName.licenseDetails,null);
		}
		catch(Exception e)
		{
			LogWriter.general.severe("Error in updateLicenseDetailsToMetracker" + e);
			e.printStackTrace();
		}
	}

	/**
	 * Sums COUNT_TRACKED over the user rows of RMPADObjectsInfo whose domain has ADMIN_STATUS 1,
	 * found through an IN subquery on ADSDomainConfiguration. Returns 0 when no rows match and -1
	 * on any error, such as a non-numeric count.
	 */
	public static int getCurrentUsage()
	{
		try
		{
			SelectQuery enabledDomains = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
			enabledDomains.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"));
			enabledDomains.setCriteria(new Criteria(Column.getColumn("ADSDomainConfiguration", "ADMIN_STATUS"), 1, QueryConstants.EQUAL));

			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPADObjectsInfo"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			// ObjectType.User.id is narrowed to int for the comparison.
			Criteria objTypeCriteria = new Criteria(Column.getColumn("RMPADObjectsInfo", "OBJECT_TYPE"), (int)ObjectType.User.id.longValue(),QueryConstants.EQUAL);
			Criteria enabledDomainCriteria = new Criteria(Column.getColumn("RMPADObjectsInfo", "DOMAIN_ID"), new DerivedColumn("DOMAIN_ID",enabledDomains),QueryConstants.IN);
			query.setCriteria(objTypeCriteria.and(enabledDomainCriteria));

			DataObject dataObject = CommonUtil.getPersistence().get(query);

			int currentUsage = 0;
			if (!dataObject.isEmpty())
			{
				Iterator rmpADObjectDetailsIterator = dataObject.getRows(("RMPADObjectsInfo"));
				while (rmpADObjectDetailsIterator.hasNext())
				{
					Row rmpADObjectRow = (Row) rmpADObjectDetailsIterator.next();
					currentUsage += Integer.parseInt(String.valueOf(rmpADObjectRow.get("COUNT_TRACKED")));
				}
			}
			return currentUsage;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Counts tracked users across domains that are backup-configured in RMPDomainConfiguration and
	 * also enabled in ADSDomainConfiguration (inner join on DOMAIN_ID), adding
	 * getEnabledUsersCount for each domain. On an error it returns the sum gathered so far, which
	 * is 0 if nothing was added. The data set and connection are closed in finally in every case.
	 */
	public static int getEnableUserCount()
	{
		int trackingCount = 0;
		String adsDomainTable= "ADSDomainConfiguration";
		String rmpDomainTable= "RMPDomainConfiguration";
		Connection connection = null;
		DataSet  dataSet = null;
		long domainID = 0;
		
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable(rmpDomainTable));
			Join linkIdjoin = new Join(rmpDomainTable, adsDomainTable,
					new String[] { "DOMAIN_ID" }, new String[] { "DOMAIN_ID" }, Join.INNER_JOIN);
			
			query.addSelectColumn(Column.getColumn(rmpDomainTable, "DOMAIN_ID"));
			
	 		Criteria criteria = new Criteria(Column.getColumn(rmpDomainTable, "IS_BACKUP_CONFIGURED"),true,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(adsDomainTable, "ADMIN_STATUS"),1,QueryConstants.EQUAL));
			
			query.addJoin(linkIdjoin);
			query.setCriteria(criteria);
			
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
			
			while (dataSet.next())
			{
				// Column 1 is the only selected column, DOMAIN_ID.
				domainID = dataSet.getAsLong(1);

				trackingCount +=  getEnabledUsersCount(domainID);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		
		return trackingCount;
	}
	
	/**
	 * Counts user objects in the per-domain table named RMPObjCurrentInfo_ plus the id, for
	 * example RMPObjCurrentInfo_3. Returns 0 when that table does not exist or the query fails.
	 */
	public static int getEnabledUsersCount(long domainId)
	{
		Connection connection = null;
		DataSet dataSet = null;
		int trackingCount = 0;
		String currentInfoTable = "RMPObjCurrentInfo_"+domainId;
		try
		{
			if(RMPCommonUtil.checkIsTableExist(currentInfoTable))
			{
				// Bitwise AND in SQL: a row counts only when its IS_BACKUP_SET flags include the
				// IsBackupSet bit. setType(4) marks the function result as java.sql.Types.INTEGER
				// so the comparison is numeric.
				Column isBackupSet = Column.createFunction("AND_OPERATOR", new Object[]{Column.getColumn(currentInfoTable, "IS_BACKUP_SET"), RMPCommonFlags.IsBackupSet.maskValue});
				isBackupSet.setType(4);
				// SYNC_STATUS masked by the deleted, not-present, disabled and history bits must
				// equal HasHistory exactly. That means history is set and none of the other three
				// bits are, so a deleted or disabled user with history is excluded.
				Column syncStatus = Column.createFunction("AND_OPERATOR", new Object[]{Column.getColumn(currentInfoTable, "SYNC_STATUS"),RMPCommonFlags.IsDeleted.maskValue | RMPCommonFlags.IsNotPresentInDC.maskValue | RMPCommonFlags.IsDisabled.maskValue | RMPCommonFlags.HasHistory.maskValue});
				syncStatus.setType(4);
				Criteria objectTypeCriteria = new Criteria(Column.getColumn(currentInfoTable,"OBJECT_TYPE"),ObjectType.User.maskValue,QueryConstants.EQUAL);
				Criteria backupSetCriteria = new Criteria(isBackupSet, 0, QueryConstants.GREATER_THAN);
				Criteria syncStatusCriteria = new Criteria(syncStatus, RMPCommonFlags.HasHistory.maskValue, QueryConstants.EQUAL);
				Criteria criteria = objectTypeCriteria.and(backupSetCriteria).and(syncStatusCriteria);
				SelectQuery query = new SelectQueryImpl(Table.getTable(currentInfoTable));
				query.setCriteria(criteria);
				query.addSelectColumn(Column.getColumn(currentInfoTable, "OBJECT_GUID").count());


				connection = RelationalAPI.getInstance().getConnection();
				dataSet = RelationalAPI.getInstance().executeQuery(query, connection);

				// The COUNT query yields a single row, and the loop only reads it.
				while (dataSet.next()) 
				{
					trackingCount = (Integer) dataSet.getValue(1);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();

		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}

		return trackingCount;
	}

	/**
	 * Runs the same enabled-domain user query as getCurrentUsage. trackCount is the COUNT_TRACKED
	 * sum, and disabledCorrector is the COUNT_DISABLED sum over domains whose backup settings have
	 * TRACK_DISABLED true. Example: domain A tracks 100 users with 10 disabled and tracks disabled
	 * users; domain B tracks 50 with 5 disabled but does not. The result is trackCount 150 and
	 * disabledCorrector 10. On error trackCount is -1 and disabledCorrector is 0.
	 */
	public static JSONObject getAllCurrentUsage()
	{
		JSONObject usageDetails = new JSONObject();
		try
		{
			SelectQuery enabledDomains = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
			enabledDomains.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"));
			enabledDomains.setCriteria(new Criteria(Column.getColumn("ADSDomainConfiguration", "ADMIN_STATUS"), 1, QueryConstants.EQUAL));

			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPADObjectsInfo"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria objTypeCriteria = new Criteria(Column.getColumn("RMPADObjectsInfo", "OBJECT_TYPE"), (int)ObjectType.User.id.longValue(),QueryConstants.EQUAL);
			Criteria enabledDomainCriteria = new Criteria(Column.getColumn("RMPADObjectsInfo", "DOMAIN_ID"), new DerivedColumn("DOMAIN_ID",enabledDomains),QueryConstants.IN);
			query.setCriteria(objTypeCriteria.and(enabledDomainCriteria));
			DataObject dataObject = CommonUtil.getPersistence().get(query);

			// All backup settings are fetched once, then filtered per domain in memory.
			SelectQuery bsQuery = new SelectQueryImpl(Table.getTable("RMPBackupSettings"));
			bsQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject bsDataObject = CommonUtil.getPersistence().get(bsQuery);

			int currentUsage = 0;
			int disabledCorrector = 0;
			
			if (!dataObject.isEmpty())
			{
				Iterator rmpADObjectDetailsIterator = dataObject.getRows(("RMPADObjectsInfo"));
				while (rmpADObjectDetailsIterator.hasNext())
				{
					Row rmpADObjectRow = (Row) rmpADObjectDetailsIterator.next();
					Long domainId = Long.valueOf(rmpADObjectRow.get("DOMAIN_ID").toString());
					
					// fetching backup information to check whether disabled user need to be updated
					Criteria criteria = new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
					bsQuery.setCriteria(criteria);
					// getRows with a criteria filters the already loaded DataObject. A domain
					// without backup settings adds nothing to the corrector.
					Iterator iter = bsDataObject.getRows("RMPBackupSettings",criteria);
					if(iter.hasNext())
					{
						Row row = (Row)iter.next();
						Boolean backupDisabled = Boolean.valueOf(row.get("TRACK_DISABLED").toString());
						if(backupDisabled) // corrector added to exclude disabled user count from enabled count
						{
							disabledCorrector += Integer.parseInt(String.valueOf(rmpADObjectRow.get("COUNT_DISABLED")));
						}
					}
					currentUsage += Integer.parseInt(String.valueOf(rmpADObjectRow.get("COUNT_TRACKED")));
					
				}
			}
			usageDetails.put("trackCount",currentUsage);
			usageDetails.put("disabledCorrector",disabledCorrector);
			
		}
		catch (Exception e)
		{
			try
			{
				e.printStackTrace();
				usageDetails.put("trackCount", -1);
				usageDetails.put("disabledCorrector", 0);
			}
			catch(JSONException ex)
			{
				ex.printStackTrace();
			}
		}
		return usageDetails;
	}

	/**
	 * This API returns notifications, based on the license's details
	 * @return notifications in JSONFormat
	 * @see UserNotificationID
	 * @see UserNotificationType
	 */
	public static JSONObject getNotification()
	{
		// Picks at most one notification, keyed by the notifyAlways ordinal as a string, from the
		// edition and the whole days since install. Relies on installedDate having been set by
		// setLicenseData; any exception, such as a null date, returns null.
		try
		{
			int currentUsage = getEnableUserCount();
			Date today = new Date();
			JSONObject notifObj = new JSONObject();
			JSONObject licenseDetails = LicenseManager.getLicenseDetails();
		
			if (ProductSubscriptionInfo.isRegistered)
			{
				int i = (int) ((ProductSubscriptionInfo.registeredDate.getTime() - today.getTime()) / (1000 * 60 * 60 * 24));
			}
			
			// Example at 40 days after install: an unregistered trial gets trialRegisterToExtend
			// and a registered one gets extendedTrial. A registered trial at day 10 gets no
			// notification.
			int daysSinceInstalled = (int) ((today.getTime() - ProductSubscriptionInfo.installedDate.getTime()) / (1000 * 60 * 60 * 24));
			
			if (ProductSubscriptionInfo.subscriptionType == EditionType.Trial.ordinal() || ProductSubscriptionInfo.subscriptionType == EditionType.ExtendedTrial.ordinal())
			{
				// first 5 days of trial
				if (daysSinceInstalled <= 5)
				{
					// not registered
					if (!ProductSubscriptionInfo.isRegistered)
					{
						notifObj.put(Integer.toString(UserNotificationType.notifyAlways.ordinal()), UserNotificationID.trialFirst5Days.id);
					}
					// registered
					else
					{
						notifObj.put(Integer.toString(UserNotificationType.notifyAlways.ordinal()), UserNotificationID.trialAboutToExpire.id);
					}
				}
				// after first 5 days of trial
				else if (daysSinceInstalled <= 45)
				{
					// not registered
					if (!ProductSubscriptionInfo.isRegistered)
					{
						notifObj.put(Integer.toString(UserNotificationType.notifyAlways.ordinal()), UserNotificationID.trialRegisterToExtend.id);
					}
					// registered
					else if (daysSinceInstalled >= 30)
					{
						notifObj.put(Integer.toString(UserNotificationType.notifyAlways.ordinal()), UserNotificationID.extendedTrial.id);
					}
				}
				// 45 days of trial passed
				else
				{
					notifObj.put(Integer.toString(UserNotificationType.notifyAlways.ordinal()), UserNotificationID.trialExpire.id);
				}
			}
			else if (ProductSubscriptionInfo.subscriptionType == EditionType.Free.ordinal())
			{
				// first 45 days of STARTER
				if (daysSinceInstalled <= 45)
				{
					// not registered
					if (!ProductSubscriptionInfo.isRegistered)
					{
						notifObj.put(Integer.toString(UserNotificationType.notifyAlways.ordinal()), UserNotificationID.registerForTrial.id);
					}
					// registered
					else if (daysSinceInstalled >= 30)
					{
						notifObj.put(Integer.toString(UserNotificationType.notifyAlways.ordinal()), UserNotificationID.extendedTrial.id);
					}
				}
				// after 45 days of STARTER trial period
				else
				{
					notifObj.put(Integer.toString(UserNotificationType.notifyAlways.ordinal()), UserNotificationID.trialExpire.id);
				}
			}
			// for standard/professional users
			else
			{
				// This else branch also covers a subscriptionType of -1. With a never-expiring
				// EXPIRY_DATE, DAYS_TO_EXPIRE drives the renewal warnings: below 0, exactly 0,
				// exactly 1, or 2 to 29 days. At 30 or more there is none.
				if (licenseDetails.has("EXPIRY_DATE") && licenseDetails.get("EXPIRY_DATE").toString().equalsIgnoreCase("never"))
				{
					if (licenseDetails.getInt("DAYS_TO_EXPIRE") < 0)
					{
						notifObj.put(Integer.toString(UserNotificationType.notifyAlways.ordinal()), UserNotificationID.amsRenewalExpireWarn.id);
					}
					else if (licenseDetails.getInt("DAYS_TO_EXPIRE") == 0)
					{
						notifObj.put(Integer.toString(UserNotificationType.notifyAlways.ordinal()), UserNotificationID.amsRenewalTodayWarn.id);
					}
					else if (licenseDetails.getInt("DAYS_TO_EXPIRE") == 1)
					{
						notifObj.put(Integer.toString(UserNotificationType.notifyAlways.ordinal()), UserNotificationID.amsRenewalTomorrowWarn.id);
					}
					else if (licenseDetails.getInt("DAYS_TO_EXPIRE") < 30)
					{
						notifObj.put(Integer.toString(UserNotificationType.notifyAlways.ordinal()), UserNotificationID.amsRenewalDaysWarn.id);
					}
				}
				else if ((currentUsage != -1 && ProductSubscriptionInfo.trackedObjectCt > ProductSubscriptionInfo.subscribedObjectCt) && ProductSubscriptionInfo.subscribedObjectCt > 0)
				{
					// Reached only when the expiry is not never. It fires when tracked users
					// exceed a positive subscribed count, such as 60 over 50; an unlimited (-1) or
					// zero count never triggers it.
					int notifyId = UserNotificationID.upgradeObjectCt.id;
					notifObj.put(Integer.toString(UserNotificationType.notifyAlways.ordinal()), notifyId);
				}
			}
			return notifObj;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Sets the basic license details like the install date, registration, edition type and subscribed counts
	 * @see LicenseManager
	 * @see ProductSubscriptionInfo
	 */
	public static void setLicenseData()
	{
		// Beyond logging, does nothing when integrated. Otherwise, if none of the four
		// SystemParams rows exist, it treats the install as new and writes default rows. If they
		// exist, it loads the dates and flag into ProductSubscriptionInfo and enforces
		// per-environment limits. Either way it then derives the edition, the subscribed object
		// count and the host count from the license components. Exceptions are printed, and the
		// fields set before the failure keep their values.
		LogWriter.general.info("API called: LicenseUtil.setLicenseData()");
		// setting of default licensing data happens here
		try
		{
			if(!GeneralUtil.isRMPIntegratedToADMP())
			{
				Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "INSTALLED_DATE", 0, false).or(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_REGISTERED", 0, false).or(Column.getColumn("SystemParams", "PARAM_NAME"), "REGISTERED_DATE", 0, false).or(Column.getColumn("SystemParams", "PARAM_NAME"), "INSTALLED_TIME", 0, false);
				DataObject obj = CommonUtil.getPersistence().get("SystemParams", criteria);
				Date date = new Date();
				DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				
				if (!obj.isEmpty())
				{
					Iterator iter = obj.getRows("SystemParams");
					boolean isInstalledTimeRowAdded = false;
					while (iter.hasNext())
					{
						Row row = (Row) iter.next();
						
						// setting install date
						if (String.valueOf(row.get("PARAM_NAME")).equalsIgnoreCase("INSTALLED_DATE"))
						{
							ProductSubscriptionInfo.installedDate = sdf.parse(String.valueOf(row.get("PARAM_VALUE")));
						}
						// setting registration details
						else if (String.valueOf(row.get("PARAM_NAME")).equalsIgnoreCase("IS_REGISTERED"))
						{
							String paramValue = String.valueOf(row.get("PARAM_VALUE"));
							if(paramValue.length()==1)
							{
								// 0 and 1 stored for isregistered flag
								ProductSubscriptionInfo.isRegistered = paramValue.equals("1");
							}
							else
							{
								// boolean true,false strings
								ProductSubscriptionInfo.isRegistered = Boolean.parseBoolean(paramValue);
							}
						}
						else if (String.valueOf(row.get("PARAM_NAME")).equalsIgnoreCase("REGISTERED_DATE"))
						{
							ProductSubscriptionInfo.registeredDate = sdf.parse(String.valueOf(row.get("PARAM_VALUE")));
						}
						else if(String.valueOf(row.get("PARAM_NAME")).equalsIgnoreCase("INSTALLED_TIME")) {
							isInstalledTimeRowAdded = true;
						}
					}
					// An existing install without INSTALLED_TIME gets the current epoch
					// milliseconds stored once; later runs find the row and skip this.
					if(!isInstalledTimeRowAdded) {
						DataObject dobj = new WritableDataObject();
						Row row = new Row("SystemParams");
						row.set("PARAM_NAME", "INSTALLED_TIME");
						row.set("PARAM_VALUE", Long.valueOf(System.currentTimeMillis()));
						dobj.addRow(row);
						
						Persistence per = (Persistence) BeanUtil.lookup("Persistence"); 
						per.add(dobj);
						
					}
					// Runs only in this branch, after the stored dates and flag are loaded,
					// because licenseSubscriptionCount reads the edition.
					checkAndUpdateLicense(Environment.virtual);
					checkAndUpdateLicense(Environment.windows_server);
					checkAndUpdateLicense(Environment.office365);
				}
				else
				{
					// new RMP installation
					DataObject dobj = new WritableDataObject();
					Row row1 = new Row("SystemParams");
					row1.set("PARAM_NAME", "INSTALLED_DATE");
					row1.set("PARAM_VALUE", sdf.format(date));
					Row row2 = new Row("SystemParams");
					row2.set("PARAM_NAME", "IS_REGISTERED");
					// Stored as the boolean false, which reads back through the true/false string
					// path above; register later rewrites it as true.
					row2.set("PARAM_VALUE", false);
					Row row3 = new Row("SystemParams");
					row3.set("PARAM_NAME", "IS_MAILSERVER_CONFIGURED");
					row3.set("PARAM_VALUE", false);
					Row row5 = new Row("SystemParams");
					row5.set("PARAM_NAME", "IS_VM_CONFIGURED");
					row5.set("PARAM_VALUE", true);
					Row row6 = new Row("SystemParams");
					row6.set("PARAM_NAME", "IS_WINDOWSSERVER_CONFIGURED");
					row6.set("PARAM_VALUE", true);
					Row row7 = new Row("SystemParams");
					row7.set("PARAM_NAME", "INSTALLED_TIME");
					row7.set("PARAM_VALUE", Long.valueOf(System.currentTimeMillis()));
					String baseBuild = GeneralUtil.getBuildProperty("product.build_number");
					// BASE_BUILD_NUMBER is written only when the build property exists.
					if(baseBuild != null) {
						Row row4 = new Row("SystemParams");
						row4.set("PARAM_NAME", "BASE_BUILD_NUMBER");
						row4.set("PARAM_VALUE",baseBuild);						
						dobj.addRow(row4);
					}
					dobj.addRow(row1);
					dobj.addRow(row2);
					dobj.addRow(row3);
					dobj.addRow(row5);
					dobj.addRow(row6);
					dobj.addRow(row7);
					
					Persistence per = (Persistence) BeanUtil.lookup("Persistence"); 
					per.add(dobj);
					ProductSubscriptionInfo.installedDate = date;
					ProductSubscriptionInfo.isRegistered = false;
				}
				
				JSONObject jObj = LicenseManager.getComponentDetails();
				// Computed only after the dates and registration flag are loaded, because the
				// edition of a registered trial or free license depends on them.
				ProductSubscriptionInfo.subscriptionType = getSubscriptionType();
				// setting subscribed and tracking Object count
	
				String numberOfObjects = new JSONObject(jObj.get(ADOBJECTS_COMPONENT).toString()).get("NumberOfObjects").toString();
		
				// unlimited maps to -1, which each comparison in this class treats as no limit. A
				// non-numeric value throws and ends the method.
				if (numberOfObjects.equalsIgnoreCase("unlimited"))
				{
					ProductSubscriptionInfo.subscribedObjectCt = -1;
				}
				else
				{
					ProductSubscriptionInfo.subscribedObjectCt = Integer
							.parseInt(new JSONObject(jObj.get(ADOBJECTS_COMPONENT).toString()).get("NumberOfObjects").toString());
				}
				
				ProductSubscriptionInfo.trackedObjectCt = LicenseUtil.getEnableUserCount();
				ProductSubscriptionInfo.checkingPPM = 888;
				
				String licensedHosts = "";
				if(jObj.has(VSPHEREHOSTS_COMPONENT))
				{
					licensedHosts = new JSONObject(jObj.get(VSPHEREHOSTS_COMPONENT).toString()).get("NumberOfHosts").toString();
				}
				else
				{
					// Without a hosts component, free gets 0 hosts and any other edition gets 1.
					licensedHosts = (getSubscriptionType() == EditionType.Free.ordinal())?"0":"1";
				}
	
	
				// -1 remains for unlimited; otherwise the string is parsed, so "4" becomes 4.
				ProductSubscriptionInfo.subscribedSocketCount = -1;
				if (!licensedHosts.equalsIgnoreCase("unlimited"))
				{
					ProductSubscriptionInfo.subscribedSocketCount = Integer.parseInt(licensedHosts);
				}
				AppData.isDefaultPassword = LoginAction.checkIsDefaultPassword();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * True only when demo.conf in the conf folder under server.dir exists and its demo.isDemo
	 * property is exactly true. An absent file or property ends in the catch, and the result is
	 * false.
	 */
	public static boolean isDemo()
	{
		String isDemo = null;
		try {
			String fileHome = new String(System.getProperty("server.dir") + File.separator + "conf");
			Properties installProp = new Properties();
			File installFile = new File(fileHome + File.separator + "demo.conf");
			if(installFile.exists()){
				installProp.load(new FileInputStream(installFile));
				isDemo = installProp.getProperty("demo.isDemo");
			}
			if(!isDemo.equals("true")){
				return false;
			}else{
				return true;
			}
		} catch (Exception ex) {
		    ex.printStackTrace();
		    
		}
		return false;
	}
	
	public static int getSubscriptionType()
	{
		return getSubscriptionType(LicenseManager.getLicenseDetails());
	}

	/**
	 * Maps the first letter of LICENSE_TYPE_CODE: F is free, T is trial, R is standard, and
	 * anything else, or any exception, gives -1. A registered, non-integrated T or F license goes
	 * through the day rules below instead.
	 */
	public static int getSubscriptionType(JSONObject licenseDetails)
    {
		try
		{
		    char licenseTypeCode = ((String) licenseDetails.get("LICENSE_TYPE_CODE")).charAt(0);
		
			if ((licenseTypeCode == 'T' || licenseTypeCode == 'F') && !GeneralUtil.isRMPIntegratedToADMP() && ProductSubscriptionInfo.isRegistered)
			{
			    Date today = new Date();
			    
			    if(GeneralUtil.isRMPIntegratedToADMP())
			    {
					return ((licenseTypeCode == 'T') ? EditionType.ExtendedTrial.ordinal() : EditionType.Free.ordinal());
			    }
			    else
			    {
					// && binds tighter than ||. The result is extended trial if the code is T, or
					// install was 31 to 44 days ago, or both install-to-registration is at most 30
					// days and registration is at most 15 days ago. Example: an F license
					// installed 20 days ago and registered 5 days ago gives 15 and 5, so extended
					// trial. Installed 60 days ago and registered 20 days ago falls back to free.
					int daysSinceRegistered = (int) ((today.getTime() - ProductSubscriptionInfo.registeredDate.getTime())/ (1000 * 60 * 60 * 24));
					int daysSinceInstalled = (int) ((today.getTime() - ProductSubscriptionInfo.installedDate.getTime()) / (1000 * 60 * 60 * 24));
	
					return (licenseTypeCode == 'T' || (daysSinceInstalled > 30 && daysSinceInstalled < 45) ||
						    (daysSinceInstalled - daysSinceRegistered) <= 30 && daysSinceRegistered <= 15)? EditionType.ExtendedTrial.ordinal() : EditionType.Free.ordinal();
			    }
			}
			else if (licenseTypeCode == 'F')
			{
			    return EditionType.Free.ordinal();
			}
			else if (licenseTypeCode == 'T')
			{
			    return EditionType.Trial.ordinal();
			}
			else if (licenseTypeCode == 'R')
			{
			    return EditionType.Standard.ordinal();
			}
		}
		catch(Exception e)
		{
		    e.printStackTrace();
		}
		return -1;
    }

	/**
	 * Builds a fixed map of link, contact and help-path strings. REGISTER_LINK carries a
	 * ##UserHostAddress## token that is not replaced here. Returns null only if a put throws.
	 */
	public static JSONObject getLicensingLinks()
	{
		try
		{
			JSONObject linksObj = new JSONObject();
			linksObj.put("PURCHASE_LINK", "//store.calvodex.com/ad-recovery-manager/index.html");
			linksObj.put("HELP_LINK", "/help/index.html");
			linksObj.put("HELP_LINK_OLD", "/help_old/index.html");
			linksObj.put("HELP_LINK_ONLINE", "https://www.calvodex.com/ad-recovery-manager/help/");
			linksObj.put("HELP_LINK_ONLINE_OLD", "https://www.calvodex.com/ad-recovery-manager/rmp-help/");
			linksObj.put("DOCUMENTS_LINK", "https://www.calvodex.com/ad-recovery-manager/document.html?topMenu");
			linksObj.put("VIDEOS_LINK", "https://www.calvodex.com/ad-recovery-manager/recovery-manager-plus-videos.html?topMenu");
			linksObj.put("PRIVACY_POLICY", "//www.calvodex.com/ad-recovery-manager/privacy.html");
			linksObj.put("TERMS_OF_SERVICE", "//www.calvodex.com/ad-recovery-manager/license-agreement.html");
			linksObj.put("SUPPORT_FORM", "//www.calvodex.com/ad-recovery-manager/request-support.html");
			linksObj.put("DEMO_FORM", "//www.calvodex.com/ad-recovery-manager/demo.html");
			linksObj.put("FEATURE_REQUEST_FORM", "//www.calvodex.com/ad-recovery-manager/need-features.html");
			linksObj.put("PRICING_LINK", "//www.calvodex.com/ad-recovery-manager/pricing-details.html");
			linksObj.put("REGISTER_LINK", "//calvodex.com/ad-recovery-manager/extend-trial.html?path=##UserHostAddress##/License.do?methodToCall=register");
			linksObj.put("GET_QUOTE_LINK", "https://store.calvodex.com/ad-recovery-manager/get-quote.html#tabs");
			linksObj.put("SUPPORT_MAIL", "support@recoverymanagerplus.com");
			linksObj.put("TOLL_FREE_NUMBER", "+1-844-245-1108");
			linksObj.put("DIRECT_DIALLING_NUMBER", "US : +1-408-916-9393");
			linksObj.put("COMPARE_EDITIONS", "https://www.calvodex.com/ad-recovery-manager/compare-editions.html");
			linksObj.put("FORUM_URL", "https://forums.calvodex.com/recoverymanager-plus");
			linksObj.put("FORUM_POSTS_URL", "https://zohodiscussions.com/api/json/gettopiclist?portalurl=calvodex&forumurl=recoverymanager-plus");
			linksObj.put("FORUM_ANNOUNCEMENTS_URL", "https://zohodiscussions.com/api/json/gettopiclist?portalurl=calvodex&forumurl=recoverymanager-plus&topicfilter=announcement");
			linksObj.put("LIVE_CHAT_LINK", "https://livedesk.zoho.com/adsolutions/drawchat.ls?embedname=recoverymanagerplus");
			linksObj.put("SERVICE_PACK_LINK", "https://www.calvodex.com/ad-recovery-manager/service-pack.html"); //NO i18N
			return linksObj;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Derives the answer from getNotification rather than from the isObjectLimitExceeded field, by
	 * looking for the value 101 under any key. A null result or a non-Integer value throws inside
	 * the try and gives false.
	 */
	public static boolean isObjectLimitExceeded()
	{
		JSONObject jObject = getNotification();
		try
		{
			for (Iterator<?> keys = jObject.keys(); keys.hasNext();)
			{
				String key = (String) keys.next();
				// 101 is the object count upgrade notification
				if (((Integer) jObject.get(key)) == 101)
				{
					return true;
				}
			}
		}
		catch (Exception e)
		{
			return false;
		}
		return false;
	}
	
	// API for getting component details
	public static boolean hasComponent(String componentName)
	{
		return LicenseManager.getComponentDetails().has(componentName);
	}
	
	/**
	 * Returns the named property of a component as a string, or null when the component is absent.
	 * A missing property or malformed JSON also gives null, through the catch.
	 */
	private static String getComponentProperty(String componentName, String propertyName)
	{
		try
		{
			String returnValue = null;
			JSONObject componentDetails = LicenseManager.getComponentDetails();
			
			if(componentDetails.has(componentName))
			{
				returnValue = new JSONObject(componentDetails.get(componentName).toString()).get(propertyName).toString();
			}
			return returnValue;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Licensed count for an environment. It starts at 0 for free and 1 for other editions, and the
	 * component's number replaces it when the component exists, with unlimited as -1. For example,
	 * a WINDOWSSERVERS component with NumberOfServers 5 gives 5. A non-numeric value throws
	 * NumberFormatException to the caller.
	 */
	public static int licenseSubscriptionCount(Environment environment)
	{	
		String licensedServersString = null;
		Integer licensedServers = (LicenseUtil.getSubscriptionType() == EditionType.Free.ordinal())?0:1;

		if(environment == Environment.virtual)
		{
			licensedServersString = getComponentProperty(VSPHEREHOSTS_COMPONENT, "NumberOfHosts");
		}
		else if(environment == Environment.windows_server)
		{
			licensedServersString = getComponentProperty(WINDOWSSERVERS_COMPONENT, "NumberOfServers");
		}
		else if(environment == Environment.office365)
		{
			licensedServersString = getComponentProperty(OFFICE365_MAILBOXES_COMPONENT, "NumberOfMailboxes");
		}
		else if (environment == Environment.admp_rmp)
		{
			licensedServersString = getComponentProperty(ADMP_RMP_DOMAINS_COMPONENT, "NumberOfDomains");
		}

		if(licensedServersString != null) 
		{
			if (!licensedServersString.equalsIgnoreCase("unlimited"))
			{
				licensedServers = Integer.valueOf(licensedServersString);
			}
			else
			{
				licensedServers =  -1;
			}
		}
		return licensedServers;
	}

	/**
	 * Revokes surplus licenses when more are in use than licensed. For example, 2 licensed and 3
	 * used gives -1 available and triggers reframeLicenses, while unlimited (-1) keeps available
	 * at 0. Windows servers then get a second pass that depends on the AD objects component.
	 */
	public static void checkAndUpdateLicense(Environment environment)
	{
		LogWriter.general.info("API called: LicenseUtil.checkAndUpdateLicense()");
		try
		{
			int licensedCount = licenseSubscriptionCount(environment);
			int usedCount = getLicenseAppliedCount(environment);
			int availableCount = 0;
			if(licensedCount != -1)
			{
				availableCount = licensedCount - usedCount;
			}
			if(availableCount < 0)
			{
				reframeLicenses(environment, licensedCount);
			}

			if(environment == Environment.windows_server)
			{
				String adObjectsCount = "0";
				if(hasComponent(ADOBJECTS_COMPONENT))
				{
					adObjectsCount = getComponentProperty(ADOBJECTS_COMPONENT, "NumberOfObjects");
					if(adObjectsCount == null)
					{
						adObjectsCount = "0";
					}
					else if (adObjectsCount.equalsIgnoreCase("unlimited"))
					{
						adObjectsCount = "-1";
					}
				}
				// Any nonzero objects count, including -1 for unlimited, counts as present.
				boolean isADComponentPresent = Integer.parseInt(adObjectsCount) != 0;

				int notRequiredCount = getNotRequiredMachinesCountBMR();
				// Without the AD component, machines marked NotRequired are set to Unlicensed.
				if(!isADComponentPresent && notRequiredCount > 0)
				{
					reframeLicensesBMRNotRequiredList();
				}

				// With the AD component, every DC row is switched to NotRequired.
				if(isADComponentPresent)
				{
					setLicenseTypeForBMRDCs(LicenseType.NotRequired.ordinal());
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches by environment. admp_rmp has no branch and does nothing, and the office365 path
	 * ignores licensedCount.
	 */
	public static void reframeLicenses(Environment environment, int licensedCount)
	{
		if(environment == Environment.virtual)
		{
			reframeLicensesVM(licensedCount);
		}
		else if(environment == Environment.windows_server)
		{
			reframeLicensesWindowsServer(licensedCount);
		}
		else if(environment == Environment.office365)
		{
			reframeLicensesO365();
		}
	}

	/**
	 * Keeps the first licensedHosts licensed vSpheres, in the order getVspheres returns them, and
	 * collects the rest. Example: with 2 allowed and licensed hosts A, B and C, the counter goes
	 * 1, 0, -1, so only C is disabled. IS_VM_CONFIGURED is then set to false.
	 */
	private static void reframeLicensesVM(int licensedHosts)
	{
		LogWriter.virtual.info("API called: LicenseUtil.reframeLicensesVM("+licensedHosts+")");
		try
		{
			ArrayList toDisable = new ArrayList();
			JSONArray vspheres = VirtualConfigurationServerUtil.getVspheres(0L);
			for (int j=0;j<vspheres.length();j++)
			{
				JSONObject vsphereObject = vspheres.getJSONObject(j);
				long vsphereid = Long.parseLong(vsphereObject.get("vsphereid").toString());
				// islicensed must be a Boolean in the JSON; any other type throws and aborts the
				// whole pass, so nothing is disabled.
				Boolean isLicensed = (Boolean) vsphereObject.get("islicensed");
				if(isLicensed)
				{
					if(--licensedHosts < 0)
					{
						toDisable.add(vsphereid);
					}
				}
			}
			disableLicenseForVMServers(toDisable);
			UpdateQuery query = new UpdateQueryImpl("SystemParams");
			Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"),"IS_VM_CONFIGURED",0);
			query.setCriteria(criteria);
			query.setUpdateColumn("PARAM_VALUE", "false");
			CommonUtil.getPersistence().update(query);
		}

		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Marks the given host ids unlicensed in RMPVSPHEREDetails, then calls
	 * LicenseHandler.removeHostEntries for the same ids. If the update throws, the second call is
	 * skipped.
	 */
	private static void disableLicenseForVMServers(ArrayList serverIds)
	{
		LogWriter.virtual.info("API called: LicenseUtil.disableLicenseForVMServers("+serverIds+")");
		try
		{
			UpdateQuery query = new UpdateQueryImpl("RMPVSPHEREDetails");
			Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails","VSPHERE_HOST_ID"),serverIds.toArray(),QueryConstants.IN);
			query.setCriteria(criteria);
			query.setUpdateColumn("IS_LICENSED", "false");
			CommonUtil.getPersistence().update(query);
			LicenseHandler.removeHostEntries(serverIds,true);
		}

		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Applies the same first-come rule as reframeLicensesVM to getBMRMachineDetails, comparing
	 * isLicensed with the Licensed ordinal. The surplus serverIDs are matched against DC_ID and
	 * set to Unlicensed, and IS_WINDOWSSERVER_CONFIGURED becomes false.
	 */
	private static void reframeLicensesWindowsServer(int licensedServersCount)
	{
		LogWriter.bmr.info("API called: LicenseUtil.reframeLicensesWindowsServer("+licensedServersCount+")");
		try
		{
			ArrayList toDisable = new ArrayList();
			JSONArray windowsServers = BMRDatabase.getBMRMachineDetails(null);
			for(int j=0;j<windowsServers.length();j++)
			{
				JSONObject serverDetails = windowsServers.getJSONObject(j);
				long serverId = Long.parseLong(serverDetails.get("serverID").toString());
				int isLicensed = (int)serverDetails.get("isLicensed");

				if(isLicensed == LicenseType.Licensed.ordinal() )
				{
					if(--licensedServersCount < 0)
					{
						toDisable.add(serverId);
					}
				}
			}
			Criteria disableCriteria = new Criteria(Column.getColumn("BMRDomainControllers", "DC_ID"), toDisable.toArray(), QueryConstants.IN);
			disableLicenseForBMRMachines(disableCriteria);
			UpdateQuery query = new UpdateQueryImpl("SystemParams");
			Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_WINDOWSSERVER_CONFIGURED", 0);
			query.setCriteria(criteria);
			query.setUpdateColumn("PARAM_VALUE", "false");
			CommonUtil.getPersistence().update(query);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Unlicenses every machine whose IS_LICENSED holds the NotRequired ordinal.
	 */
	private static void reframeLicensesBMRNotRequiredList()
	{
		Criteria disableCriteria = new Criteria(Column.getColumn("BMRDomainControllers", "IS_LICENSED"), LicenseType.NotRequired.ordinal(), QueryConstants.EQUAL);
		disableLicenseForBMRMachines(disableCriteria);
	}

	/**
	 * Sets IS_LICENSED to the Unlicensed ordinal on every BMRDomainControllers row that matches
	 * the criteria; errors are only printed.
	 */
	private static void disableLicenseForBMRMachines(Criteria criteria)
	{
		LogWriter.bmr.info("API called: LicenseUtil.disableLicenseForBMRMachines()");
		try
		{
			UpdateQuery query = new UpdateQueryImpl("BMRDomainControllers");
			query.setCriteria(criteria);
			query.setUpdateColumn("IS_LICENSED", LicenseType.Unlicensed.ordinal());
			CommonUtil.getPersistence().update(query);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Delegates mailbox cleanup to MailboxManagerServer.unmanageMailboxesForFreeEdition; no
	 * licensed count is passed.
	 */
	private static void reframeLicensesO365()
	{
		try
		{
			MailboxManagerServer.unmanageMailboxesForFreeEdition();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private static void setLicenseTypeForBMRDCs(int licenseType)
	{
		// setting the given license type for DCs that have a different one
		try
		{
			UpdateQuery query = new UpdateQueryImpl("BMRDomainControllers");
			// Only rows whose OBJECT_TYPE is DC are updated.
			Criteria criteria = new Criteria(Column.getColumn("BMRDomainControllers", "OBJECT_TYPE"), "DC", 0);
			criteria = criteria.and(new Criteria(Column.getColumn("BMRDomainControllers","IS_LICENSED"), licenseType, 1));
			query.setCriteria(criteria);
			query.setUpdateColumn("IS_LICENSED", licenseType);
			CommonUtil.getPersistence().update(query);
		}

		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Licenses in use per environment: licensed vSpheres, licensed Windows servers or licensed
	 * mailboxes. admp_rmp and any other environment give 0, so checkAndUpdateLicense never
	 * reframes them.
	 */
	public static int getLicenseAppliedCount(Environment environment)
	{
		if(environment == Environment.virtual)
		{
			return getVMHostUsage(false);
		}
		else if(environment == Environment.windows_server)
		{
			return getWindowsServersUsage(false);
		}
		else if(environment == Environment.office365)
		{
			return getMailboxesUsage();
		}
		return 0;
	}

	/**
	 * Counts vSpheres flagged islicensed, or all of them when needTotalCount is true. An error
	 * returns the count reached so far.
	 */
	public static int getVMHostUsage(Boolean needTotalCount)
 	{
		int retVal = 0;
		try
		{
			JSONArray vspheres = VirtualConfigurationServerUtil.getVspheres(0L);
			for (int j=0;j<vspheres.length();j++) {
				JSONObject vsphereObject = vspheres.getJSONObject(j);
				Boolean isLicensed = (Boolean) vsphereObject.get("islicensed");
				if(isLicensed || needTotalCount)
				{
					retVal++;
				}
			}
		}

		catch(Exception e)
		{
			e.printStackTrace();
		}

		return retVal;
	}

	/**
	 * Counts machines whose isLicensed equals the Licensed ordinal, or all machines when
	 * needTotalCount is true. An error returns the count reached so far.
	 */
	public static int getWindowsServersUsage(boolean needTotalCount)
	{
		int returnValue = 0;
		try
		{
			JSONArray windowsServers = BMRDatabase.getBMRMachineDetails(null);
			for(int j=0;j<windowsServers.length();j++)
			{
				JSONObject serverDetails = windowsServers.getJSONObject(j);
				int isLicensed = (int)serverDetails.get("isLicensed");

				if(isLicensed == LicenseType.Licensed.ordinal() || needTotalCount)
				{			
					returnValue++;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * Reads TOTAL_LICENSED_MAILBOXES from the mailbox module's license summary over all configured
	 * accounts; returns 0 on any error.
	 */
	public static int getMailboxesUsage()
	{
		try
		{
			JSONObject licenseDetails = MailboxManagerServer.getLicenseDetails(TenantConfigurationServer.getAccountsDetails());  
			return licenseDetails.getInt("TOTAL_LICENSED_MAILBOXES");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Counts BMR machines whose isLicensed holds the NotRequired ordinal. checkAndUpdateLicense
	 * uses this to decide whether those machines must be unlicensed.
	 */
	public static int getNotRequiredMachinesCountBMR()
 	{
		int returnValue = 0;
		try
		{
			JSONArray machines = BMRDatabase.getBMRMachineDetails(null);
			for(int j=0;j<machines.length();j++)
			{
				JSONObject machine = machines.getJSONObject(j);
				int isLicensed = (int)machine.get("isLicensed");
				if(isLicensed == LicenseType.NotRequired.ordinal())
				{
					returnValue++;
				}
			}
		}

		catch(Exception e)
		{
			e.printStackTrace();
		}

		return returnValue;

	}

	/**
	 * Writes the uploaded bytes into directory, creating it when needed, and returns the absolute
	 * path of the saved file. I/O errors are logged and rethrown so the action reports failure,
	 * and the stream is closed in finally.
	 */
	private String storeFile(FormFile formFile, String directory) throws Exception
	{
		FileOutputStream fout = null;
		try
		{
		    String fileName = formFile.getFileName();
		    byte[] file = formFile.getFileData();
		    File saveDir = new File(directory);
		    // if the "directory" path already exists as a file,
		    // then exception should automatically be thrown
		    
		    if(!saveDir.exists())
		    {
		    	saveDir.mkdirs();
		    }
		    // only the last path element of the uploaded name is kept
		    File saveFile = new File(directory + File.separator + new File(String.valueOf(fileName)).getName());
		    fout = new FileOutputStream(saveFile);
		    fout.write(file);
		    LogWriter.general.info("The License File stored successfully...");
		    return saveFile.getAbsolutePath();
		}
		catch (FileNotFoundException ex)
		{
		    LogWriter.general.warning("Exception while storing the licence file under license directory " + ex);
		    throw ex;
		}
		catch (IOException ex)
		{
		    LogWriter.general.warning("Exception while storing the licence file under license directory " + ex);
		    throw ex;
		}
		finally
		{
		    try
		    {
		    	if(fout != null)
		    	{
		    		fout.close();
		    	}
		    }
		    catch (Exception e)
		    {
		    	e.printStackTrace();
		    }
		}
    }

	/**
	 * Handles a multi-product license bundle. When the XML lists this product's component, its
	 * license text goes to a new LicenseManager, and the file at getLicenseFileLocation() is
	 * applied through upgrade. Returns false when the component is absent or anything throws.
	 */
	private static boolean upgradeAD360License(String licensePath)
	{
		boolean upgradeStatus = false;
		try
		{
			LicenseXMLParser xmlParser = new LicenseXMLParser(licensePath);
			if (xmlParser.isComponentPresent("CalvoDex RecoveryManager Plus"))
			{
				LogWriter.general.info("AD360 License : RMP License is available! Going to upgrade RMP");

				String rmpLicense = xmlParser.getComponentLicense("CalvoDex RecoveryManager Plus");
				LicenseManager licenseManager = new LicenseManager("CalvoDex RecoveryManager Plus", rmpLicense);
				upgradeStatus = upgrade(licenseManager.getLicenseFileLocation());
			}
		}
		catch (Exception e)
		{
			LogWriter.general.info("Error while applying AD360 license : " + e.getMessage());
			e.printStackTrace();
		}
		return upgradeStatus;
	}
}
