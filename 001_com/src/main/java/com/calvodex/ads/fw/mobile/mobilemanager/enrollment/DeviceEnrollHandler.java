/*
 * Mails device-enrollment invitations to users picked by GUID and domain, either as a plain link
 * to the enrollment server or, when an external push manager is used, as a one-time code after
 * registering the users through a CreatorAPI form. Each external call follows one pattern: add a
 * form record, require HTTP 200 and a "Success" add status, read the record back by ID through a
 * report, and parse its MPMServerResponse JSON. Every mail goes through safeSendMail, and per-user
 * outcomes are recorded through DeviceHandler. The ADSMPMProperties table supplies the server URL
 * and a managed-app-config flag.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.enrollment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.CreatorAPI;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.mdm.DeviceHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfigHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the logger is the only field, so the class keeps no state between
 * calls.
 */
public class DeviceEnrollHandler
{

    private static Logger out = Logger.getLogger(DeviceEnrollHandler.class.getName());

    /**
     * Creates a new MailDataSource on each call by loading the implementation class by name and
     * calling its no-argument constructor. The three reflective failures caught below are logged
     * at INFO and give null, so callers must check for null before use.
     */
    public static MailDataSource getMDSInstance()
    {
        Class classObj = null;
        try
        {
            // Because the class is named by a string, its absence shows up only at runtime, as a
            // ClassNotFoundException.
            classObj = Class
                    .forName("com.adventnet.sym.adsm.common.server.mobile.mobilemanager.enrollment.MailDataSourceImpl");
            return (MailDataSource) classObj.newInstance();
        }
        catch (InstantiationException e)
        {
            out.log(Level.INFO, "Exception occured at getMDSInstance " + e.getMessage());
        }
        catch (IllegalAccessException e)
        {
            out.log(Level.INFO, "Exception occured at getMDSInstance " + e.getMessage());
        }
        catch (ClassNotFoundException e)
        {
            out.log(Level.INFO, "Exception occured at getMDSInstance " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the stored EMAIL_ADDRESSES text for the login matching both the account name and the
     * domain, with one trailing comma cut off. When several personal rows come back, each loop
     * pass overwrites the value, so the last row wins; when none match the result is null.
     * Exceptions are logged and the value assigned so far is returned.
     */
    public static String getSecMail(String samAccountName, String domainName)
    {
        String allSecMails = null;
        try
        {
            // Both conditions must hold, so the same account name in two domains resolves to
            // separate logins.
            Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), samAccountName, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
            DataObject dObj = CommonUtil.getPersistence().get(
                    new ArrayList(Arrays.asList("AaaLogin", "ADMPUsersPersonal")), crit);
            if (!dObj.isEmpty())
            {
                Iterator iter = dObj.getRows("ADMPUsersPersonal");
                while (iter.hasNext())
                {
                    Row row = (Row) iter.next();
                    allSecMails = (String) row.get("EMAIL_ADDRESSES");

                    if (allSecMails.charAt(allSecMails.length() - 1) == ',')
                    {
                        allSecMails = allSecMails.substring(0, allSecMails.length() - 1);
                    }
                }
            }
        }
        catch (Exception e)
        {
            out.log(Level.INFO, "Exception occured at getSecMail " + e.getMessage());
        }
        return allSecMails;
    }

    /**
     * Parses the push manager's registration reply and mails each user an OTP, the code's lifetime
     * and the enrollment URL. It returns an empty object when the reply's status is not SUCCESS or
     * an exception occurs, null when no sender address is set, and otherwise USER_MAIL_STATUS
     * (each user's details plus a STATUS_MESSAGE) with SUCCESS_COUNT. In sendMailToUsersExternal
     * the null and empty results both make the following lookups throw, which ends in the default
     * failure recorded by its finally block.
     */
    public static JSONObject sendMailWithOTP(String[] userGuids, String domainName, String mdmUserRegStr,
            JSONObject guidUserKeyMappingObj)
    {
        JSONObject sendMailResponse = new JSONObject();
        try
        {
            JSONArray jArr = new JSONArray();

            ADSResourceBundle rb = I18N.getInstance().getBundle();
            JSONObject mdmUserReg = new JSONObject(mdmUserRegStr);

            // optString yields an empty string, not null, for a missing key, so a reply without a
            // status takes the early return below; the comparison ignores case, so "success" also
            // passes.
            String status = mdmUserReg.optString("status");

            if (status == null || !status.equalsIgnoreCase("SUCCESS"))
            {
                return sendMailResponse;
            }

            // If getMailSettings returns null, the next call throws and the catch below returns
            // the empty response.
            JSONObject mailSettings = MailHandler.getMailSettings();
            String fromMailId = mailSettings.optString("FROM_MAIL_ID");
            boolean enableHtmlFormat = mailSettings.optBoolean("ENABLE_HTML_FORMAT");

            if (fromMailId == null || fromMailId.length() == 0)
            {
                return null;
            }

            // Port 0 is used only when ADSMPMProperties has no row; the same URL fills two
            // placeholders in every message.
            String mdmServerUrl = getUrl(0);
            String subject = rb.getString("ads.configuration.mdm.deviceenrollment.subject.val");
            String content = rb.getString("ads.configuration.mdm.deviceenrollment.content.val.external_mdm");

            if (enableHtmlFormat)
            {
                content = rb.getString("ads.configuration.mdm.deviceenrollment.content.val_html.external_mdm");
            }

            // Formats the template once with {0} through {4} mapped to themselves, so the
            // placeholders remain for the per-user format below while MessageFormat's quote
            // handling has already run once over the template text.
            content = MessageFormat.format(content, "{0}", "{1}", "{2}", "{3}", "{4}");

            // The cast throws if MPM_USER_LIST is missing or not an object, and the catch then
            // returns the empty response without mailing anyone.
            JSONObject mpmUserList = (JSONObject) mdmUserReg.get("MPM_USER_LIST");

            JSONArray userDetails = DeviceHandler.getUserDetails(userGuids, domainName);
            int successCount = 0;

            for (int i = 0; i < userDetails.length(); i++)
            {
                JSONObject usrObj = userDetails.getJSONObject(i);

                String guid = (String) usrObj.get("OBJECT_GUID");
                // The user key is looked up by GUID and then used to find the OTP entry in
                // MPM_USER_LIST. A GUID missing from either map marks that user as failed and the
                // loop moves on to the next user.
                String currentUserKey = guidUserKeyMappingObj.optString(guid, null);
                JSONObject currentUserProp = currentUserKey == null ? null : mpmUserList.optJSONObject(currentUserKey);
                if (currentUserProp == null)
                {
                    usrObj.put("STATUS_MESSAGE", "ads.configuration.server_settings.mail_settings.send_fail");
                    jArr.put(usrObj);
                    continue;
                }
                String userName = (String) usrObj.get("USER_NAME");
                String otp = (String) currentUserProp.get("MPM_USER_OTP");
                // EXPIRY_TIME must be stored as an Integer or the cast throws; the next line
                // divides it by 60, treating the stored value as seconds and the result as
                // minutes.
                Integer expiryTime = ((Integer) currentUserProp.get("EXPIRY_TIME")).intValue();
                expiryTime = expiryTime / 60;
                // Integer division picks the unit: 7200 gives 120 minutes and then "2 hours", 3600
                // gives 60 minutes and stays "60 minutes" because the test is strictly greater
                // than 60, and 5400 gives 90 minutes and then "1 hours".
                String otpDuration = expiryTime > 60 ? String.valueOf(expiryTime / 60) + " hours" : String
                        .valueOf(expiryTime) + " minutes";

                // Argument order fixes the template slots: {0} user name, {1} OTP, {2} lifetime
                // text, {3} and {4} the server URL.
                String userContent = MessageFormat.format(content, userName, otp, otpDuration, mdmServerUrl,
                        mdmServerUrl);

                JSONObject mailProps = new JSONObject();
                // E_MAIL may hold several comma-separated addresses; safeSendMail decides which of
                // them receive the message.
                mailProps.put("TO_ADDRESSES", usrObj.get("E_MAIL"));
                mailProps.put("SUBJECT", subject);
                mailProps.put("MESSAGE", userContent);
                mailProps.put("FROM_MAIL_ID", fromMailId);
                mailProps.put("DOMAIN_NAME", domainName);

                // safeSendMail reports failures in its result rather than throwing, so one bad
                // address marks only this user and the loop continues.
                JSONObject mailStatus = DeviceEnrollHandler.safeSendMail(mailProps);
                boolean isSuccess = (boolean) mailStatus.get("status");

                if (isSuccess)
                {
                    ++successCount;
                    usrObj.put("STATUS_MESSAGE", "ads.configuration.mdm.users.notified");
                    jArr.put(usrObj);
                }
                else
                {
                    // The error text is either a resource key for an invalid address or the
                    // message of the exception raised while sending.
                    usrObj.put("STATUS_MESSAGE", (String) mailStatus.get("error"));
                    jArr.put(usrObj);
                }
            }

            sendMailResponse.put("USER_MAIL_STATUS", jArr);
            sendMailResponse.put("SUCCESS_COUNT", successCount);
            return sendMailResponse;
        }
        catch (Exception e)
        {
            // An exception part-way through the loop drops the statuses gathered so far, because
            // the response is filled only after the loop ends.
            out.log(Level.WARNING, e.getMessage());
        }
        return sendMailResponse;

    }

    /**
     * Registers the chosen users with the external push manager through the ADSMPMUserReg form,
     * mails them their OTPs via sendMailWithOTP, and records every user through
     * DeviceHandler.addExternalNotifiedUsers. The result carries eSTATUS for failures and the
     * no-success warning, or sSTATUS with the success count. Every path that returns on its own
     * clears showDefaultError first; the remaining paths (non-200 codes, a non-Success add status,
     * any exception) fall through to the finally block, which records all users with the generic
     * send failure.
     */
    public static JSONObject sendMailToUsersExternal(String[] userGuids, String domainName, JSONObject mpmUserList)
    {
        JSONObject status = new JSONObject();
        // Stays true until a path has recorded user outcomes itself, telling the finally block
        // whether it still needs to.
        boolean showDefaultError = true;
        JSONArray usrArr = null;
        // Remains null until the registration record is read back, so outcomes recorded before
        // that carry no server response.
        String mpmServerResStr = null;
        try
        {
            ADSResourceBundle rb = I18N.getInstance().getBundle();

            JSONObject mailSettings = MailHandler.getMailSettings();

            usrArr = DeviceHandler.getUserDetails(userGuids, domainName);
            // A missing GUID_USERKEY_MAP throws here; the finally block then fails on the same
            // lookup, logs it, and the method returns an empty status without recording any user.
            JSONObject guidUserKeyMappingObj = (JSONObject) mpmUserList.get("GUID_USERKEY_MAP");

            // This early return clears showDefaultError, so the finally block does not record the
            // users again.
            if (mailSettings == null || mailSettings.length() == 0)
            {
                DeviceHandler.addExternalNotifiedUsers(usrArr, null, domainName, userGuids, guidUserKeyMappingObj,
                        "ads.configuration.mdm.pushmanager_settings.notification_status.mail_settings.not_configured");

                showDefaultError = false;
                // These early paths put the resource key itself into eSTATUS, whereas the later
                // paths put text looked up in the bundle.
                status.put("eSTATUS", "ads.configuration.server_settings.mail_settings.send_fail");
                return status;
            }
            String fromMailId = mailSettings.optString("FROM_MAIL_ID");

            // optString returns an empty string rather than null for a missing key, so the equals
            // test is what catches an unset sender.
            if (fromMailId == null || fromMailId.equals(""))
            {
                DeviceHandler
                        .addExternalNotifiedUsers(
                                usrArr,
                                mpmServerResStr,
                                domainName,
                                userGuids,
                                guidUserKeyMappingObj,
                                "ads.configuration.mdm.pushmanager_settings.notification_status.incorrect_from_id");

                showDefaultError = false;
                status.put("eSTATUS", "ads.configuration.server_settings.mail_settings.send_fail");
                return status;
            }

            // getString throws if any of the three credential fields is absent, which leads to the
            // finally block's default failure.
            JSONObject creatorApiIdentityDetails = CreatorAPI.getCreatorDetails("MDM");

            CreatorAPI creatorApi = new CreatorAPI(creatorApiIdentityDetails.getString("AUTH_TOKEN"),
                    creatorApiIdentityDetails.getString("OWNER_NAME"), creatorApiIdentityDetails
                            .getString("APP_LINK_NAME"));

            JSONObject mpmUserkeyList = new JSONObject();
            // Only the MDM_USER_LIST part is forwarded, wrapped in a new object and sent as a JSON
            // string with the organization token; the GUID map stays local and is handed to
            // sendMailWithOTP for matching users to their keys.
            mpmUserkeyList.put("MDM_USER_LIST", mpmUserList.get("MDM_USER_LIST"));

            JSONObject parameters = new JSONObject();
            parameters.put("OrganizationToken", IOSProfileConfigHandler.getOrganizationToken());
            parameters.put("UserKeys", mpmUserkeyList.toString());
            JSONObject response = creatorApi.addRecord("ADSMPMUserReg", parameters);

            int responseCode = response.getInt("RESPONSE_CODE");
            if (responseCode == 200)
            {
                String responseStr = (String) response.get("RESPONSE_STR");
                JSONObject creatorResponse = new JSONObject(responseStr);
                // The add reply is read by fixed positions: element 1 of "formname", then element
                // 1 of its "operation" array; any other layout throws and ends in the default
                // failure.
                JSONObject addOp = creatorResponse.getJSONArray("formname").getJSONObject(1).getJSONArray("operation")
                        .getJSONObject(1);
                String addStatus = addOp.optString("status");
                if (addStatus != null && addStatus.equals("Success"))
                {
                    Long recordId = (Long) addOp.getJSONObject("values").get("ID");

                    // The new record's ID selects it in the report, and the first returned row's
                    // MPMServerResponse holds the push manager's registration reply passed on to
                    // sendMailWithOTP.
                    response = creatorApi.viewRecords("ADSMPMUserReg_Report", "ID=" + recordId);
                    responseCode = response.getInt("RESPONSE_CODE");
                    if (responseCode == 200)
                    {
                        responseStr = (String) response.get("RESPONSE_STR");
                        creatorResponse = new JSONObject(responseStr);
                        mpmServerResStr = creatorResponse.getJSONArray("ADSMPMUserReg").getJSONObject(0)
                                .getString("MPMServerResponse");

                        JSONObject mailResponse = sendMailWithOTP(userGuids, domainName, mpmServerResStr,
                                guidUserKeyMappingObj);
                        if (mailResponse.has("error"))
                        {
                            DeviceHandler.addExternalNotifiedUsers(usrArr, mpmServerResStr, domainName, userGuids,
                                    guidUserKeyMappingObj, (String) mailResponse.get("error"));
                            showDefaultError = false;
                            status.put("eSTATUS", rb.getString("ads.configuration.server_settings.mail_settings.send_fail"));
                            return status;
                        }

                        JSONArray jArr = (JSONArray) mailResponse.get("USER_MAIL_STATUS");

                        // A reply without SUCCESS_COUNT is treated as zero successes.
                        int successCount = mailResponse.has("SUCCESS_COUNT") ? (int) mailResponse.get("SUCCESS_COUNT")
                                : 0;
                        // Even with no mail delivered, each user's per-address status is recorded
                        // before the warning is returned.
                        if (successCount == 0)
                        {
                            DeviceHandler.addExternalNotifiedUsers(jArr, mpmServerResStr, domainName, userGuids, guidUserKeyMappingObj);
                            showDefaultError = false;
                            status.put("eSTATUS",
                                    rb.getString("ads.configuration.mdm.deviceenrollment.warning.mail_sent"));
                            return status;
                        }

                        DeviceHandler.addExternalNotifiedUsers(jArr, mpmServerResStr, domainName, userGuids, guidUserKeyMappingObj);
                        showDefaultError = false;
                        String txt = rb.getString("ads.configuration.mdm.deviceenrollment.mail_sent");
                        // The count replaces the %num% token, so with three delivered mails
                        // "%num%" becomes "3".
                        status.put("sSTATUS", txt.replace("%num%", String.valueOf(successCount)));
                        return status;
                    }
                    else
                    {
                        out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");
                    }
                }
                else
                {
                    out.log(Level.WARNING, "Creator form addStatus - " + addStatus);
                }
            }
            else
            {
                out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");
            }
        }
        catch (Exception e)
        {
            out.log(Level.WARNING, e.getMessage());
        }
        finally
        {
            // finally also runs after the explicit returns above, which is why each of them clears
            // the flag before returning.
            if (showDefaultError)
            {
                try
                {
                    // The map is read again because the variable from the try block is out of
                    // scope here.
                    JSONObject guidUserKeyMappingObj = (JSONObject) mpmUserList.get("GUID_USERKEY_MAP");

                    DeviceHandler.addExternalNotifiedUsers(usrArr, mpmServerResStr, domainName, userGuids,
                            guidUserKeyMappingObj, "ads.configuration.server_settings.mail_settings.send_fail");
                    status.put("eSTATUS", I18N.getInstance().getBundle()
                            .getString("ads.configuration.server_settings.mail_settings.send_fail"));
                }
                catch (Exception e)
                {
                    out.log(Level.INFO, "Exception occured at sendMailToUsersExternal : " + e.getMessage());
                }
            }
        }
        return status;
    }

    /**
     * Mails the apns_expiry_mail subject and content from the bundle to the configured admin
     * address and returns true only when safeSendMail reports success. Missing or empty mail
     * settings, sender or admin address give false without sending; a missing key makes getString
     * throw, which is printed and also gives false.
     */
    public static boolean sendApnsCertExpiredMail()
    {
        boolean isSuccess = false;
        try
        {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            JSONObject mailSettings = MailHandler.getMailSettings();
            if (mailSettings == null || mailSettings.length() == 0)
            {
                return isSuccess;
            }
            String fromMailId = mailSettings.getString("FROM_MAIL_ID");
            String adminMailId = mailSettings.getString("ADMIN_MAIL_ID");
            boolean enableHtmlFormat = mailSettings.optBoolean("ENABLE_HTML_FORMAT");

            if (fromMailId == null || fromMailId.length() == 0 || adminMailId == null || adminMailId.length() == 0)
            {
                return isSuccess;
            }

            String subject = rb.getString("ads.configuration.mdm.schedulers.apns_expiry_mail.subject");
            String message = rb.getString("ads.configuration.mdm.schedulers.apns_expiry_mail.content");

            if (enableHtmlFormat)
            {
                message = rb.getString("ads.configuration.mdm.schedulers.apns_expiry_mail.content_html");
            }
            JSONObject mailProps = new JSONObject();
            // The admin address may be a comma-separated list, handled by safeSendMail; unlike the
            // user mails no DOMAIN_NAME is set.
            mailProps.put("TO_ADDRESSES", adminMailId);
            mailProps.put("SUBJECT", subject);
            mailProps.put("MESSAGE", message);
            mailProps.put("FROM_MAIL_ID", fromMailId);
            JSONObject mailStatus = DeviceEnrollHandler.safeSendMail(mailProps);
            isSuccess = (boolean) mailStatus.get("status");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Submits the user token and the OTP the user entered to the ADSMPMUserAuth form, reads the
     * record back by ID, and returns the push manager's MPMServerResponse parsed as JSON. On a
     * non-200 code, a non-Success add status or any exception the result instead carries an
     * "error" key with the unexpected-error resource key, set in the finally block.
     */
    public static JSONObject getExternalMDMProfile(String mdmUserToken, String otp)
    {
        JSONObject status = new JSONObject();
        boolean showDefaultError = true;
        try
        {
            JSONObject creatorParams = new JSONObject();
            creatorParams.put("OrganizationToken", IOSProfileConfigHandler.getOrganizationToken());
            creatorParams.put("UserToken", mdmUserToken);
            creatorParams.put("VerificationCode", otp);

            JSONObject creatorApiIdentityDetails = CreatorAPI.getCreatorDetails("MDM");

            CreatorAPI creatorApi = new CreatorAPI(creatorApiIdentityDetails.getString("AUTH_TOKEN"),
                    creatorApiIdentityDetails.getString("OWNER_NAME"), creatorApiIdentityDetails
                            .getString("APP_LINK_NAME"));

            JSONObject response = creatorApi.addRecord("ADSMPMUserAuth", creatorParams);

            int responseCode = response.getInt("RESPONSE_CODE");

            if (responseCode == 200)
            {
                String responseStr = (String) response.get("RESPONSE_STR");
                JSONObject creatorResponse = new JSONObject(responseStr);
                JSONObject addOp = creatorResponse.getJSONArray("formname").getJSONObject(1).getJSONArray("operation")
                        .getJSONObject(1);
                String addStatus = addOp.optString("status");
                if (addStatus != null && addStatus.equals("Success"))
                {
                    Long recordId = (Long) addOp.getJSONObject("values").get("ID");

                    response = creatorApi.viewRecords("ADSMPMUserAuth_Report", "ID=" + recordId);
                    responseCode = response.getInt("RESPONSE_CODE");
                    if (responseCode == 200)
                    {
                        responseStr = (String) response.get("RESPONSE_STR");
                        creatorResponse = new JSONObject(responseStr);
                        String mpmServerResStr = creatorResponse.getJSONArray("ADSMPMUserAuth").getJSONObject(0)
                                .getString("MPMServerResponse");
                        // The parsed reply replaces the status object, so an exception while
                        // parsing leaves the original empty object for the finally block to mark.
                        status = new JSONObject(mpmServerResStr);
                        showDefaultError = false;
                    }
                    else
                    {
                        out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");
                    }
                }
                else
                {
                    out.log(Level.WARNING, "Creator form addStatus - " + addStatus);
                }
            }
            else
            {
                out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");
            }
        }
        catch (Exception e)
        {
            showDefaultError = true;
            out.log(Level.WARNING, e.getMessage());
        }
        finally
        {
            if (showDefaultError)
            {
                try
                {
                    status.put("error", "ads.configuration.mdm.pushmanager_settings.unexpected.error");
                }
                catch (Exception e)
                {
                    out.log(Level.INFO, " Exception occured at getExternalMDMProfile : " + e.getMessage());
                }
            }
        }
        return status;
    }

    /**
     * Asks the push manager for the enrollment status of the given installation through the
     * ADSMPMStatusCheck form and answers from the local DeviceHandler check afterwards. A null id
     * returns false without any remote call, and any failure along the way also yields false.
     */
    public static boolean isEnrolledExternalMDM(String installationId)
    {
        boolean isEnrolled = false;
        try
        {
            if (installationId == null)
            {
                return isEnrolled;
            }
            JSONObject creatorParams = new JSONObject();
            creatorParams.put("StatusType", "EnrollmentStatus");
            creatorParams.put("OrganizationToken", IOSProfileConfigHandler.getOrganizationToken());
            creatorParams.put("UserToken", installationId);

            JSONObject creatorApiIdentityDetails = CreatorAPI.getCreatorDetails("MDM");

            CreatorAPI creatorApi = new CreatorAPI(creatorApiIdentityDetails.getString("AUTH_TOKEN"),
                    creatorApiIdentityDetails.getString("OWNER_NAME"), creatorApiIdentityDetails
                            .getString("APP_LINK_NAME"));

            JSONObject response = creatorApi.addRecord("ADSMPMStatusCheck", creatorParams);

            int responseCode = response.getInt("RESPONSE_CODE");

            if (responseCode == 200)
            {
                String responseStr = (String) response.get("RESPONSE_STR");
                JSONObject creatorResponse = new JSONObject(responseStr);
                JSONObject addOp = creatorResponse.getJSONArray("formname").getJSONObject(1).getJSONArray("operation")
                        .getJSONObject(1);
                String addStatus = addOp.optString("status");
                if (addStatus != null && addStatus.equals("Success"))
                {
                    Long recordId = (Long) addOp.getJSONObject("values").get("ID");

                    response = creatorApi.viewRecords("ADSMPMStatusCheck_Report", "ID=" + recordId);
                    responseCode = response.getInt("RESPONSE_CODE");
                    if (responseCode == 200)
                    {
                        responseStr = (String) response.get("RESPONSE_STR");
                        creatorResponse = new JSONObject(responseStr);
                        String mpmServerResStr = creatorResponse.getJSONArray("ADSMPMStatusCheck").getJSONObject(0)
                                .getString("MPMServerResponse");
                        JSONObject mpmServerResponse = new JSONObject(mpmServerResStr);
                        // The reply is handed to handleStatusResponse before isEnrolledDevice is
                        // asked, so the local check runs after the fresh status has been
                        // processed; the answer comes from that check, not from reading the reply
                        // directly.
                        DeviceHandler.handleStatusResponse(mpmServerResponse);
                        if (DeviceHandler.isEnrolledDevice(installationId))
                        {
                            isEnrolled = true;
                        }
                    }
                    else
                    {
                        out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");
                    }
                }
                else
                {
                    out.log(Level.WARNING, "Creator form addStatus - " + addStatus);
                }
            }
            else
            {
                out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");
            }
        }
        catch (Exception e)
        {
            out.log(Level.WARNING, e.getMessage());
        }
        return isEnrolled;
    }

    /**
     * Sends link-only enrollment mails with no OTP through sendMailUsers and records each user's
     * outcome with DeviceHandler.addNotifiedUsers. Returns eSTATUS with localized text when
     * settings are missing or nothing was delivered, sSTATUS with the count otherwise; exceptions
     * give the localized send failure, and null only if building that fallback also throws.
     */
    public static JSONObject sendMailToUsers(String[] userGuids, String domainName, ADSResourceBundle rb)
    {
        try
        {
            JSONArray usrArr = DeviceHandler.getUserDetails(userGuids, domainName);

            JSONObject mailResponse = DeviceEnrollHandler.sendMailUsers(usrArr, domainName, rb);

            if (mailResponse.has("error"))
            {
                // On a settings error no mail was attempted, so all fetched users are recorded
                // with that error key.
                DeviceHandler.addNotifiedUsers(usrArr, domainName, userGuids, (String) mailResponse.get("error"));
                return new JSONObject().put("eSTATUS", rb.getString("ads.configuration.server_settings.mail_settings.send_fail"));
            }

            JSONArray jArr = (JSONArray) mailResponse.get("USER_MAIL_STATUS");

            int successCount = mailResponse.has("SUCCESS_COUNT") ? (int) mailResponse.get("SUCCESS_COUNT") : 0;
            if (successCount == 0)
            {
                DeviceHandler.addNotifiedUsers(jArr, domainName, userGuids);
                return new JSONObject().put("eSTATUS",
                        rb.getString("ads.configuration.mdm.deviceenrollment.warning.mail_sent"));
            }

            DeviceHandler.addNotifiedUsers(jArr, domainName, userGuids);
            String txt = rb.getString("ads.configuration.mdm.deviceenrollment.mail_sent");
            return new JSONObject().put("sSTATUS", txt.replace("%num%", String.valueOf(successCount)));
        }
        catch (Exception e)
        {
            out.log(Level.INFO, "Exception occured at sendMailToUsers");
            e.printStackTrace();
            try
            {
                return new JSONObject().put("eSTATUS",
                        rb.getString("ads.configuration.server_settings.mail_settings.send_fail"));
            }
            catch (Exception jsonE)
            {
                out.log(Level.INFO, "Exception occured at sendMailToUsers " + jsonE.getMessage());
            }
        }

        return null;
    }

    public static String getUrl(int currentPort)
    {
        try
        {
            String port = null;
            String serverName = null;
            String protocol = null;
            String contextPath = "";
            DataObject dObj = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
            Iterator it = dObj.getRows("ADSMPMProperties", (Criteria) null);
            if (it.hasNext())
            {
                Row r = (Row) it.next();
                port = r.get("PORT").toString();
                serverName = r.get("DNS_NAME").toString();
                protocol = (String) r.get("PROTOCOL");
            }

            final boolean isExternalMDM = IOSProfileConfigHandler.isExternalMDMServerConfigured();

            if (isExternalMDM && serverName != null && serverName.indexOf("/") != -1)
            {
                contextPath = serverName.substring(serverName.indexOf("/"));
                // Only the part before the first slash is kept as the host.
                serverName = serverName.split("/")[0];
            }
            else
            {
                contextPath = IOSProfileConfigHandler.getContextPath();
            }

            return protocol + "://" + (serverName == null ? IOSProfileConfigHandler.getServerName() : serverName)
                    + ":" + (port == null ? Integer.toString(currentPort) : port) + contextPath;
        }
        catch (Exception e)
        {
            out.log(Level.INFO, "Exception occured at getURL " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds and sends the link-only enrollment mail to each user in usrArr. Missing settings or
     * an empty sender return an object holding only an "error" resource key, which sendMailToUsers
     * checks; otherwise it returns USER_MAIL_STATUS and SUCCESS_COUNT like sendMailWithOTP. Unlike
     * that method it uses getString and getBoolean, so an absent FROM_MAIL_ID or
     * ENABLE_HTML_FORMAT throws to the caller.
     */
    public static JSONObject sendMailUsers(JSONArray usrArr, String domainName, ADSResourceBundle rb) throws Exception
    {
        JSONObject sendMailResponse = new JSONObject();
        JSONArray jArr = new JSONArray();

        JSONObject mailSettings = MailHandler.getMailSettings();
        if (mailSettings == null || mailSettings.length() == 0)
        {
            sendMailResponse
                    .put("error",
                            "ads.configuration.mdm.pushmanager_settings.notification_status.mail_settings.not_configured");
            return sendMailResponse;
        }
        String fromMailId = mailSettings.getString("FROM_MAIL_ID");

        if (fromMailId == null || fromMailId.length() == 0)
        {
            sendMailResponse.put("error",
                    "ads.configuration.mdm.pushmanager_settings.notification_status.incorrect_from_id");
            return sendMailResponse;
        }

        String mdmServerUrl = getUrl(0);
        String subject = rb.getString("ads.configuration.mdm.deviceenrollment.subject.val");
        String content = rb.getString("ads.configuration.mdm.deviceenrollment.content.val");
        Boolean enableHtmlFormat = mailSettings.getBoolean("ENABLE_HTML_FORMAT");

        if (enableHtmlFormat)
        {
            content = rb.getString("ads.configuration.mdm.deviceenrollment.content.val_html");
        }
        // Same self-mapping pre-format as in sendMailWithOTP, here for three slots: {0} user name,
        // {1} and {2} the server URL.
        content = MessageFormat.format(content, "{0}", "{1}", "{2}");

        int successCount = 0;
        for (int i = 0; i < usrArr.length(); i++)
        {
            JSONObject usrObj = usrArr.getJSONObject(i);
            JSONObject mailProps = new JSONObject();

            String userName = (String) usrObj.get("USER_NAME");
            String userContent = MessageFormat.format(content, userName, mdmServerUrl, mdmServerUrl);

            mailProps.put("TO_ADDRESSES", usrObj.get("E_MAIL"));
            mailProps.put("SUBJECT", subject);
            mailProps.put("MESSAGE", userContent);
            mailProps.put("FROM_MAIL_ID", fromMailId);
            mailProps.put("DOMAIN_NAME", domainName);

            JSONObject mailStatus = DeviceEnrollHandler.safeSendMail(mailProps);
            boolean isSuccess = (boolean) mailStatus.get("status");

            if (isSuccess)
            {
                ++successCount;
                // The array holds the same object, so STATUS_MESSAGE set after put still appears
                // in USER_MAIL_STATUS; the caller's usrArr entries are changed in place too.
                jArr.put(usrObj);
                usrObj.put("STATUS_MESSAGE", "ads.configuration.mdm.users.notified");
            }
            else
            {
                jArr.put(usrObj);
                usrObj.put("STATUS_MESSAGE", (String) mailStatus.get("error"));
            }
        }
        sendMailResponse.put("USER_MAIL_STATUS", jArr);
        sendMailResponse.put("SUCCESS_COUNT", successCount);
        return sendMailResponse;
    }

    /**
     * Sends mailProps through MailAction and reports the outcome as {status: true} or {status:
     * false, error: ...} instead of throwing. TO_ADDRESSES is split on commas; when the
     * NOTIFY_SECONDARY product parameter is "true" every address gets its own send, otherwise only
     * one address is used. mailProps is modified, and TO_ADDRESSES ends up holding the last
     * address used.
     */
    public static JSONObject safeSendMail(JSONObject mailProps)
    {
        String toMailID = null;
        JSONObject status = new JSONObject();
        try
        {
            toMailID = (String) mailProps.get("TO_ADDRESSES");
            String[] toMailIDs = ((String) mailProps.get("TO_ADDRESSES")).split(",");
            Boolean notifyAll = "true".equals(CommonUtil.getProductParamValue("NOTIFY_SECONDARY"));
            if (notifyAll)
            {
                for (int i = 0; i < toMailIDs.length; i++)
                {
                    String mail = toMailIDs[i];
                    if (!isValidMailID(mail))
                    {
                        status.put("error", "ads.admin.server_settings.mail_settings_excep.invalid_mail");
                        status.put("status", false);
                        return status;
                    }
                    mailProps.put("TO_ADDRESSES", mail);
                    MailAction.sendMail(mailProps);
                }
            }
            else
            {
                toMailID = getFirstValidMailID(toMailIDs);
                mailProps.put("TO_ADDRESSES", toMailID);
                MailAction.sendMail(mailProps);
            }
            status.put("status", true);
        }
        catch (Exception e)
        {
            try
            {
                // A MailAction failure turns into its exception message here, which callers store
                // as the user's STATUS_MESSAGE.
                status.put("error", e.getMessage());
                status.put("status", false);
            }
            catch (Exception ex)
            {
                out.log(Level.WARNING, ex.getMessage());
            }
            out.log(Level.WARNING, e.getMessage());
        }
        return status;
    }

    /**
     * Returns the first entry that passes isValidMailID, scanning in order. An exception such as a
     * null entry is logged and leads to the fallback, and a zero-length array makes the fallback
     * itself throw.
     */
    public static String getFirstValidMailID(String[] toMailIDs)
    {
        try
        {
            for (int i = 0; i < toMailIDs.length; i++)
            {
                String mail = toMailIDs[i];
                if (isValidMailID(mail))
                    return mail;
            }
        }
        catch (Exception e)
        {
            out.log(Level.WARNING, "Exception occured at getFirstValidMailID, while getting first valid mail ID from " + toMailIDs);
        }
        return toMailIDs[0];//Falls back to the first address when none is valid
    }

    public static Boolean isValidMailID(String mail)
    {
        if (mail.contains("@") && mail.contains(".") && mail.length() > (mail.lastIndexOf('.') + 1)
                && mail.lastIndexOf('.') > mail.lastIndexOf('@'))
            return true;
        return false;
    }

    /**
     * Reads MANAGED_APP_CONFIG from the first ADSMPMProperties row; an empty table or an exception
     * gives false, while a null column value is returned as null.
     */
    public static Boolean getManagedAppConfigStatus()
    {
        try
        {
            DataObject mpmPropDO = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
            if (!mpmPropDO.isEmpty())
            {
                Row mpmPropRow = mpmPropDO.getFirstRow("ADSMPMProperties");
                return (Boolean) mpmPropRow.get("MANAGED_APP_CONFIG");
            }
        }
        catch (Exception e)
        {
            out.log(Level.WARNING, e.getMessage());
        }
        return false;
    }

    /**
     * Sets MANAGED_APP_CONFIG on the first existing row; with an empty table nothing is created or
     * changed. The row is marked updated in the data object, and then the whole data object is
     * written through persistence.
     */
    public static void enabledManagedAppConfigStatus(boolean enableFlag)
    {
        try
        {
            DataObject mpmPropDO = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
            if (!mpmPropDO.isEmpty())
            {
                Row mpmPropRow = mpmPropDO.getFirstRow("ADSMPMProperties");
                mpmPropRow.set("MANAGED_APP_CONFIG", enableFlag);
                mpmPropDO.updateRow(mpmPropRow);
                CommonUtil.getPersistence().update(mpmPropDO);
            }
        }
        catch (Exception e)
        {
            out.log(Level.WARNING, e.getMessage());
        }
    }

    /**
     * Copies DNS_NAME, PORT and MANAGED_APP_CONFIG from the first ADSMPMProperties row into a new
     * object. Returns null when the table is empty or on an exception; because org.json's put
     * drops a key given a null value, null columns are simply absent.
     */
    public static JSONObject getMPMProperties()
    {
        JSONObject mpmProps = null;
        try
        {
            String[] columns = { "DNS_NAME", "PORT", "MANAGED_APP_CONFIG" };
            DataObject mpmPropDO = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
            if (!mpmPropDO.isEmpty())
            {
                mpmProps = new JSONObject();
                Row mpmPropRow = mpmPropDO.getFirstRow("ADSMPMProperties");
                for (int i = 0; i < columns.length; i++)
                {
                    mpmProps.put(columns[i], mpmPropRow.get(columns[i]));
                }
            }
        }
        catch (Exception e)
        {
            out.log(Level.WARNING, e.getMessage());
        }
        return mpmProps;
    }

    /**
     * Audits only two push-manager rejection reasons, first rewriting each into a
     * configuration-side key: otp_auth.invalid becomes otp_expired and profile_limit.reached
     * becomes max_limit_reached. notifRes is changed in place, so the caller also sees the new
     * reason; any other reason is ignored, and a missing reason throws and is logged.
     */
    public static void addNotificationAudit(JSONObject notifRes, String mdmUserToken)
    {
        try
        {
            String reason = (String) notifRes.get("reason");
            if (reason.equals("ads.installation.mdm.pushmanager_settings.profile_limit.reached") || 
                    reason.equals("ads.installation.mdm.pushmanager_settings.otp_auth.invalid")) 
            {
                if (reason.equals("ads.installation.mdm.pushmanager_settings.otp_auth.invalid"))
                {
                    notifRes.put("reason", "ads.configuration.mdm.users.otp_expired");
                }
                else
                {
                    notifRes.put("reason", "ads.configuration.mdm.users.max_limit_reached");
                }
                DeviceHandler.addNotificationAudit(notifRes, mdmUserToken);
            }
        }
        catch (Exception e)
        {
            out.log(Level.WARNING, e.getMessage());
        }
    }
}
