/*
 * Queues per-device app tasks in the ADSMPMPendingTasks table, wakes iOS devices with MDM push
 * notifications, and relays app installation and status requests through a remote form service
 * reached via CreatorAPI. addPendingApps expands a comma-separated app list across devices and
 * stores one row per pair through addPendingAppsToDB, and getFirstApp later takes one row for a
 * device and reports whether more remain. pushApplication sends one MDM push per device, using
 * bytesToHex to turn each Base64 token into hex. The three external methods share one pattern: add
 * a form record, then, if both the HTTP code and the add status succeed, read that record back by
 * its ID and parse its MPMServerResponse text. Every method but bytesToHex catches its own
 * exceptions and logs them, so callers get empty or error-marked results rather than exceptions.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.CreatorAPI;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfigHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.notnoop.apns.APNS;
import com.notnoop.apns.ApnsService;
import com.notnoop.exceptions.InvalidSSLConfig;
import com.notnoop.exceptions.NetworkIOException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;

public class PushManager {

	private static Logger out = Logger.getLogger(PushManager.class.getName());
	/**
	 * Lookup table indexed by a nibble value from 0 to 15, giving uppercase hex digits.
	 */
	protected static final char[] HEXARRAY = "0123456789ABCDEF".toCharArray();

	/**
	 * Each byte becomes two characters, high nibble first, so the result is twice the input
	 * length. Masking with 0xFF stops negative bytes from sign-extending: byte -1 becomes 255,
	 * which yields indexes 15 and 15 and prints as "FF". An empty array gives "".
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEXARRAY[v >>> 4];
			hexChars[j * 2 + 1] = HEXARRAY[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Resolves the installation to its device ID, loads that device's pending rows, and copies the
	 * first row into the result before deleting it, so each call consumes one task. The result
	 * stays empty when the device has no rows or any step throws.
	 */
	public static JSONObject getFirstApp(String installationID) {
		JSONObject retValues = new JSONObject();
		try {
			String deviceID = DeviceHandler.getDeviceDetails(installationID).getString("DEVICE_ID");

			DataObject pendingAppsObj = CommonUtil.getPersistence().get("ADSMPMPendingTasks", new Criteria(Column.getColumn("ADSMPMPendingTasks", "DEVICE_ID"), deviceID, 0, false));
			// Counted before the delete, so two or more rows means at least one task remains after
			// this one. With exactly one row HASMORE is false.
			retValues.put("HASMORE", pendingAppsObj.size("ADSMPMPendingTasks") >= 2);

			Row r = pendingAppsObj.getFirstRow("ADSMPMPendingTasks");
			if (r != null) {
				String type = r.get("TASK").toString();
				// addPendingAppsToDB stores a bundle ID only for uninstall tasks, so for other
				// non-SYNC tasks the value read here may be null.
				if (!type.equals("SYNC")) {
					String bundleID = (String) r.get("BUNDLE_ID");
					retValues.put("BUNDLE_ID", bundleID);
				}
				String appID = r.get("APP_ID").toString();
				retValues.put("TASK", type);
				retValues.put("APP_ID", appID);
				retValues.put("DEVICE_ID", deviceID);

				out.log(Level.INFO, "Fetched task " + type + " for the device " + deviceID);

				Criteria crit = new Criteria(Column.getColumn("ADSMPMPendingTasks", "DEVICE_ID"), deviceID, 0);
				crit = crit.and(new Criteria(Column.getColumn("ADSMPMPendingTasks", "APP_ID"), appID, 0));
				crit = crit.and(new Criteria(Column.getColumn("ADSMPMPendingTasks", "TASK"), type, 0));

				// Deleting the row is what marks the task as taken. If anything throws before this
				// point, the row stays and the same task is returned on the next call.
				CommonUtil.getPersistence().delete(r);
			}
		} catch (Exception e) {
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}

		return retValues;
	}

	/**
	 * Adds one row for every device and app pair. For example, apps "5,7" and devices {"1","2"}
	 * give four rows. Each device ID must parse as a long; a bad one ends the loop, and rows
	 * already added stay. Insert failures do not stop the loop, because addPendingAppsToDB catches
	 * them itself.
	 */
	public static void addPendingApps(String selectedApps, String[] selectedUsers, String type) {
		try {
			String[] appList = selectedApps.split(",");
			for (String deviceID : selectedUsers) {
				for (String appID : appList) {

					JSONObject appDetails = new JSONObject();
					appDetails.put("DEVICE_ID", Long.parseLong(deviceID));
					appDetails.put("APP_ID", appID);
					appDetails.put("TASK", type);

					addPendingAppsToDB(appDetails);
				}
			}
		} catch (Exception e) {
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
	}

	public static void addPendingAppsToDB(JSONObject appDetails) {
		try {
			// The table is fetched with no criteria so that the new row can be added to that data
			// object and written back through update.
			DataObject deviceObj = CommonUtil.getPersistence().get("ADSMPMPendingTasks", (Criteria) null);
			Row r = new Row("ADSMPMPendingTasks");
			r.set("DEVICE_ID", appDetails.get("DEVICE_ID"));
			// APP_ID must be a String holding a number, as addPendingApps supplies; any other type
			// fails the cast, and nothing is inserted.
			r.set("APP_ID", Long.parseLong((String) appDetails.get("APP_ID")));
			// For uninstall tasks the bundle ID is looked up now and stored with the row, because
			// getFirstApp returns it from the row.
			if (appDetails.getString("TASK").equals("uninstall")) {
				r.set("BUNDLE_ID", ApplicationHandler.getAppDetails(appDetails.getString("APP_ID")).getString("BUNDLE_ID"));
			}
			r.set("TASK", appDetails.get("TASK"));
			deviceObj.addRow(r);
			CommonUtil.getPersistence().update(deviceObj);
		} catch (Exception e) {
			out.log(Level.WARNING, e.getMessage() + " occured while Inserting into ADSMDMPendingTasks");
		}
	}

	/**
	 * Each array entry must carry PUSH_MAGIC, DEVICE_TOKEN and INSTALL_ID. The unique ID from
	 * IOSProfileConfigHandler is passed as the certificate password, so the method returns a
	 * uid_error status before any push when that ID is absent.
	 */
	public static JSONObject pushApplication(JSONArray uidToken) throws Exception {
		JSONObject jSTATUS = new JSONObject();
		try {
			JSONObject objects = new JSONObject();
			String pushMagic = "";
			String installID = null;
			Integer i = 0;
			String UID = installID;

			if (IOSProfileConfigHandler.getUniqueID() == null) {
				jSTATUS.put("eSTATUS", "ads.configuration.mdm.push.uid_error");
				return jSTATUS;
			} else {
				UID = IOSProfileConfigHandler.getUniqueID();
			}

			// Any exception for one device ends the loop. The whole call then reports push.error,
			// even though pushes to earlier devices have already been sent.
			for (i = 0; i < uidToken.length(); i++) {
				objects = uidToken.getJSONObject(i);
				pushMagic = objects.getString("PUSH_MAGIC");
				String token = objects.getString("DEVICE_TOKEN");
				installID = objects.getString("INSTALL_ID");

				// The certificate file is opened again for each device and closed once that
				// device's push is done.
				InputStream targetStream = new FileInputStream(new File(MDMConstants.MDM_CERTS_DIR, "PushCert.p12"));
				try {
					// The payload holds only the device's push magic.
					String mdmPayload = APNS.newPayload().mdm(pushMagic.toString()).build();
					// Tokens are stored as Base64. The MIME decoder ignores characters outside the
					// Base64 alphabet, such as line breaks, and the decoded bytes are hex-encoded
					// for the push call.
					Base64.Decoder decoder = Base64.getMimeDecoder();
					byte[] decodedBytes = decoder.decode(token);
					String deviceToken = bytesToHex(decodedBytes);
					// A new service is built for each device against the production destination
					// and stopped in the finally block, even if the push throws.
					ApnsService service = APNS.newService().withCert(targetStream, UID).withProductionDestination().build();
					try {
						service.push(deviceToken, mdmPayload);
					} finally {
						service.stop();
					}
				} finally {
					targetStream.close();
				}
			}

			// sSTATUS is set only after every device has been pushed. All failure paths set
			// eSTATUS instead.
			jSTATUS.put("sSTATUS", "ads.configuration.mdm.push.suc");
		} catch (NetworkIOException nE) {
			out.log(Level.INFO, "NetworkIOException occured with internal message: " + nE.getLocalizedMessage());
			jSTATUS.put("eSTATUS", "ads.configuration.mdm.push.error");
		} catch (InvalidSSLConfig excep) {
			out.log(Level.INFO, "Invalid SSL configuration detected. Please contact the Administrator.");
			jSTATUS.put("eSTATUS", "ads.configuration.mdm.push.error");
		} catch (Exception e) {
			jSTATUS.put("eSTATUS", "ads.configuration.mdm.push.error");
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
		return jSTATUS;
	}

	/**
	 * Sends the organization token and installation IDs as a new ADSMPMAppInstallation record,
	 * then returns the INSTALL_STATUS object from the server response stored on that record. A
	 * non-200 code or an add status other than Success is only logged, and the empty object is
	 * returned.
	 */
	public static JSONObject pushAppExternalMDM(String selectedApps, String selectedInstallationIds) {
		JSONObject status = new JSONObject();
		try {
			JSONObject creatorParams = new JSONObject();
			creatorParams.put("OrganizationToken", IOSProfileConfigHandler.getOrganizationToken());
			creatorParams.put("UserInstallationIDs", selectedInstallationIds);

			JSONObject creatorApiIdentityDetails = CreatorAPI.getCreatorDetails("MDM");
			CreatorAPI creatorApi = new CreatorAPI(creatorApiIdentityDetails.getString("AUTH_TOKEN"), creatorApiIdentityDetails.getString("OWNER_NAME"), creatorApiIdentityDetails.getString("APP_LINK_NAME"));

			JSONObject response = creatorApi.addRecord("ADSMPMAppInstallation", creatorParams);

			int responseCode = response.getInt("RESPONSE_CODE");
			if (responseCode == HttpURLConnection.HTTP_OK) {
				String responseStr = (String) response.get("RESPONSE_STR");
				JSONObject creatorResponse = new JSONObject(responseStr);
				// Takes element 1 of the formname array and element 1 of its operation array,
				// which is where the add result with its status and values sits.
				JSONObject addOp = creatorResponse.getJSONArray("formname").getJSONObject(1).getJSONArray("operation").getJSONObject(1);
				String addStatus = addOp.optString("status");
				if (addStatus != null && addStatus.equals("Success")) {
					Long recordId = (Long) addOp.getJSONObject("values").get("ID");

					// Reads the new record back through its report, filtering on the ID, as in
					// "ID=123".
					response = creatorApi.viewRecords("ADSMPMAppInstallation_Report", "ID=" + recordId);
					responseCode = response.getInt("RESPONSE_CODE");
					if (responseCode == HttpURLConnection.HTTP_OK) {
						responseStr = (String) response.get("RESPONSE_STR");
						creatorResponse = new JSONObject(responseStr);

						String mpmServerResStr = creatorResponse.getJSONArray("ADSMPMAppInstallation").getJSONObject(0).getString("MPMServerResponse");
						JSONObject mpmServerResponse = new JSONObject(mpmServerResStr);

						status = (JSONObject) mpmServerResponse.opt("INSTALL_STATUS");
					} else {
						out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");
					}
				} else {
					out.log(Level.WARNING, "Creator form addStatus - " + addStatus);
				}
			} else {
				out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");
			}

		} catch (Exception e) {
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
			try {
				// An exception at any step replaces nothing already set and adds the installation
				// error key to the object being returned.
				status.put("eSTATUS", "ads.installation.mdm.pushmanager_settings.app_installation.error");
			} catch (Exception je) {
				je.printStackTrace();
			}

		}
		return status;
	}

	/**
	 * Asks for installation status of the given IDs and passes the parsed server response to
	 * DeviceHandler.handleStatusResponse. Nothing is returned, so failures show only in the log.
	 */
	public static void updateExternalInstallationStatus(String selectedInstallationIds) {
		try {
			String restrictedInstallationIds = DeviceHandler.getRestrictedDevices();

			JSONObject creatorParams = new JSONObject();
			creatorParams.put("OrganizationToken", IOSProfileConfigHandler.getOrganizationToken());
			creatorParams.put("UserInstallationIDs", selectedInstallationIds);
			creatorParams.put("StatusType", "InstallationStatus");
			// The restricted IDs are sent only when DeviceHandler reports some.
			if (restrictedInstallationIds != null) {
				creatorParams.put("RestrictedUserInstallationIDs", restrictedInstallationIds);
			}
			JSONObject creatorApiIdentityDetails = CreatorAPI.getCreatorDetails("MDM");
			CreatorAPI creatorApi = new CreatorAPI(creatorApiIdentityDetails.getString("AUTH_TOKEN"), creatorApiIdentityDetails.getString("OWNER_NAME"), creatorApiIdentityDetails.getString("APP_LINK_NAME"));

			JSONObject response = creatorApi.addRecord("ADSMPMStatusCheck", creatorParams);

			int responseCode = response.getInt("RESPONSE_CODE");
			if (responseCode == HttpURLConnection.HTTP_OK) {
				String responseStr = (String) response.get("RESPONSE_STR");
				JSONObject creatorResponse = new JSONObject(responseStr);
				JSONObject addOp = creatorResponse.getJSONArray("formname").getJSONObject(1).getJSONArray("operation").getJSONObject(1);
				String addStatus = addOp.optString("status");
				if (addStatus != null && addStatus.equals("Success")) {
					Long recordId = (Long) addOp.getJSONObject("values").get("ID");

					response = creatorApi.viewRecords("ADSMPMStatusCheck_Report", "ID=" + recordId);
					responseCode = response.getInt("RESPONSE_CODE");
					if (responseCode == HttpURLConnection.HTTP_OK) {
						responseStr = (String) response.get("RESPONSE_STR");
						creatorResponse = new JSONObject(responseStr);

						String mpmServerResStr = creatorResponse.getJSONArray("ADSMPMStatusCheck").getJSONObject(0).getString("MPMServerResponse");
						JSONObject mpmServerResponse = new JSONObject(mpmServerResStr);

						DeviceHandler.handleStatusResponse(mpmServerResponse);
					} else {
						out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");
					}
				} else {
					out.log(Level.WARNING, "Creator form addStatus - " + addStatus);
				}
			} else {
				out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");
			}

		} catch (Exception e) {
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
	}

	/**
	 * With no domain, the names go straight to getInstallationIDs. With a domain, they are first
	 * resolved to device IDs. The parsed MPMServerResponse is returned. It stays empty if the HTTP
	 * code or add status does not succeed, and it carries an eSTATUS key if an exception is
	 * thrown.
	 */
	public static JSONObject syncAppStatusExternalMDM(String[] userNames, String domainName) {
		JSONObject mpmServerResponse = new JSONObject();
		try {
			String selectedUserIIds = null;
			if (domainName == null) {
				selectedUserIIds = DeviceHandler.getInstallationIDs(userNames);
			} else {
				String[] deviceIDs = DeviceHandler.getDeviceIds(userNames, domainName);
				selectedUserIIds = DeviceHandler.getInstallationIDs(deviceIDs);
			}

			JSONObject creatorParams = new JSONObject();
			creatorParams.put("OrganizationToken", IOSProfileConfigHandler.getOrganizationToken());
			creatorParams.put("UserInstallationIDs", selectedUserIIds);
			creatorParams.put("StatusType", "SyncAppStatus");

			JSONObject creatorApiIdentityDetails = CreatorAPI.getCreatorDetails("MDM");
			CreatorAPI creatorApi = new CreatorAPI(creatorApiIdentityDetails.getString("AUTH_TOKEN"), creatorApiIdentityDetails.getString("OWNER_NAME"), creatorApiIdentityDetails.getString("APP_LINK_NAME"));

			JSONObject response = creatorApi.addRecord("ADSMPMStatusCheck", creatorParams);

			int responseCode = response.getInt("RESPONSE_CODE");
			if (responseCode == HttpURLConnection.HTTP_OK) {
				String responseStr = (String) response.get("RESPONSE_STR");
				JSONObject creatorResponse = new JSONObject(responseStr);
				JSONObject addOp = creatorResponse.getJSONArray("formname").getJSONObject(1).getJSONArray("operation").getJSONObject(1);
				String addStatus = addOp.optString("status");
				if (addStatus != null && addStatus.equals("Success")) {
					Long recordId = (Long) addOp.getJSONObject("values").get("ID");

					response = creatorApi.viewRecords("ADSMPMStatusCheck_Report", "ID=" + recordId);
					responseCode = response.getInt("RESPONSE_CODE");
					if (responseCode == HttpURLConnection.HTTP_OK) {
						responseStr = (String) response.get("RESPONSE_STR");
						creatorResponse = new JSONObject(responseStr);

						String mpmServerResStr = creatorResponse.getJSONArray("ADSMPMStatusCheck").getJSONObject(0).getString("MPMServerResponse");
						// Unlike the other two external methods, the raw server response is
						// returned to the caller instead of being handled here.
						mpmServerResponse = new JSONObject(mpmServerResStr);
					} else {
						out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");
					}
				} else {
					out.log(Level.WARNING, "Creator form addStatus - " + addStatus);
				}
			} else {
				out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");
			}

		} catch (Exception e) {
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
			try {
				mpmServerResponse.put("eSTATUS", "ads.installation.mdm.pushmanager_settings.app_status_update.error");
			} catch (Exception je) {
				je.printStackTrace();
			}
		}
		return mpmServerResponse;
	}

	/**
	 * Joins each non-null token followed by a comma, so tokens "a" and "b" give "a,b,". Users
	 * without a token are skipped. If a lookup throws, the tokens collected so far are still
	 * returned.
	 */
	public static String getExternalUserTokens(String[] userNames, String domainName) {
		StringBuilder sb = new StringBuilder();
		try {
			for (String samName : userNames) {
				String mdmUserToken = DeviceHandler.getExternalMDMToken(samName, domainName);
				if (mdmUserToken != null) {
					sb.append(mdmUserToken + ",");
				}
			}
		} catch (Exception e) {
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
		return sb.toString();
	}
}
