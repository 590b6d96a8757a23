/*
 * Struts dispatch handlers that return JSON about a tenant account's mailboxes: refreshing the
 * mailbox list, reporting whether a refresh is running, listing mailboxes page by page, and
 * changing which mailboxes hold a license, either from a selection or from an uploaded CSV of
 * email addresses. Five of the six handlers read a URL-encoded JSON object from the "req"
 * parameter, while the CSV handler takes plain request parameters and a multipart file. Each
 * handler writes its JSON straight to the response and returns null, so Struts forwards nowhere.
 * The refresh and progress handlers share the lock on the account object, where a held lock means
 * an enumeration is running. Refreshes and license changes each write an audit entry marked
 * Success or Failed, and the CSV path can also mark it Warning.
 */
package com.calvodex.rmp.office365;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.rmp.admin.filter.Authorization;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.FormFile;
import org.json.JSONArray;
import org.json.JSONObject;

public class MailboxManagerClient extends DispatchAction
{

    /**
     * Runs a mailbox enumeration for one account and blocks until it ends, then reports its
     * connection status. If the last refresh did not succeed, migration is retried instead. If the
     * account's lock is held, it returns status false with an i18n key and starts nothing.
     */
    public ActionForward refreshMailboxes(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp)
    {
        try
        {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject retVal = new JSONObject();
            JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            Long o365AccountId = tenantParams.getLong("O365_ACCOUNT_ID");
            // An EXCHANGE_TYPE sent in the request wins; otherwise the type stored for the account
            // is looked up.
            int exchangeType = tenantParams.has("EXCHANGE_TYPE") ? tenantParams.getInt("EXCHANGE_TYPE") : TenantConfigurationServer.getExchangeType(o365AccountId);

            // When the server reports the last refresh as unsuccessful, the retry path takes over
            // and no enumerator is created for this account.
            if (!MailboxManagerServer.isMailboxRefreshSuccessful())
            {
                JSONObject connectionStatus = MailboxDiscovery.retryMailboxesMigration();
                retVal.put("status", true);
                retVal.put("connectionStatus", connectionStatus);
            }
            else
            {
                O365Account o365Account = O365AccountManager.getCollectionManager().getO365tAccountObject(o365AccountId);
                // A held lock means another enumeration for this account is running. The client
                // receives an i18n key to translate, not a finished message.
                if (o365Account.lock.isLocked())
                {
                    retVal.put("status", false);
                    retVal.put("errorMsg", "rmp.o365.mailbox.enumeration_already_in_progress");
                }
                else
                {
                    // The single-thread pool runs the enumerator. shutDown stops new tasks but
                    // lets this one finish, and the loop below polls every 3 seconds until it
                    // does, so the HTTP request stays open for the whole enumeration.
                    O365ThreadPool threadPool = new O365ThreadPool(1);
                    LogWriter.office365.severe("Thread Pool Queue Size " + threadPool.getQueueSize());
                    MailboxEnumerator mailboxCollector = new MailboxEnumerator(o365Account, o365AccountId, tenantParams, false, exchangeType);
                    threadPool.runTask(mailboxCollector);
                    threadPool.shutDown();
                    while (!threadPool.isTerminated())
                    {
                        try
                        {
                            Thread.sleep(3000);
                        }
                        catch (InterruptedException e)
                        {
                            // An interrupt is only logged and the loop keeps waiting, because the
                            // result is read from the enumerator only after the pool terminates.
                            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                        }
                    }
                    // This is read only after the pool has terminated, so the enumerator has
                    // finished filling it in.
                    retVal.put("connectionStatus", mailboxCollector.connectionStatus);
                    retVal.put("status", true);
                }
            }
            // On the lock-held path there is no connectionStatus, so errorMsg stays null and the
            // audit entry below is written as Success.
            String errorMsg = null;
            if (retVal.has("connectionStatus"))
            {
                JSONObject connectionStatus = retVal.getJSONObject("connectionStatus");
                // An environment error key is translated first; otherwise statusMsg is used as it
                // stands. Any value found here makes the audit entry Failed, with that value as
                // the Reason.
                errorMsg = connectionStatus.has("envErrorMsg") ? O365Constants.getI18NString(connectionStatus.getString("envErrorMsg")) : connectionStatus.getString("statusMsg");
            }
            String organizationName = TenantConfigurationServer.getAccountDetails(o365AccountId, false).getString("O365_ACCOUNT");
            // The Reason detail object is built only when errorMsg was set; otherwise null is
            // passed.
            O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS.longValue(), organizationName, 32, errorMsg == null ? "Success" : "Failed", errorMsg != null ? new JSONObject().put("Reason", errorMsg) : null);
            resp.getWriter().print(retVal);
        }
        catch (Exception ex)
        {
            // After an exception nothing is printed, so the client receives an empty body.
            LogWriter.office365.severe("Exception in refreshing mailboxes : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Reports whether the account's lock is held right now. refreshMailboxes treats a held lock as
     * an enumeration in progress, so status true means busy.
     */
    public ActionForward isMailboxEnumerationInProgress(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp)
    {
        try
        {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject retVal = new JSONObject();
            JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            Long o365AccountId = tenantParams.getLong("O365_ACCOUNT_ID");
            O365Account o365Account = O365AccountManager.getCollectionManager().getO365tAccountObject(o365AccountId);
            boolean isEnumerationInProgress = o365Account.lock.isLocked();
            retVal.put("status", isEnumerationInProgress);
            resp.getWriter().print(retVal);
        }
        catch (Exception ex)
        {
            LogWriter.office365.severe("Exception in refreshing mailboxes : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Hands the decoded request to the server's license lookup and prints the returned JSON
     * unchanged.
     */
    public ActionForward getLicenseDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp)
    {
        try
        {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            JSONObject retVal = MailboxManagerServer.getLicenseDetails(params);
            resp.getWriter().print(retVal);
        }
        catch (Exception ex)
        {
            LogWriter.office365.severe("Exception in refreshing mailboxes : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Returns one page of mailboxes, and the filtered total when the client asks, filtered by
     * display name, UPN, selection and license view.
     */
    public ActionForward getMailboxes(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp)
    {
        // Declared outside the try so the error log can still name the account when a later step
        // fails.
        Long o365AccountId = null;
        try
        {
            JSONObject retVal = new JSONObject();
            resp.setContentType("application/json;charset=utf-8");
            JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            o365AccountId = tenantParams.getLong("O365_ACCOUNT_ID");
            String sortColumn = tenantParams.getString("sortColumn");
            boolean isAscending = tenantParams.getBoolean("isAscending");
            int pageNo = tenantParams.getInt("pageNo");
            // These filter values pass through GeneralUtil.replaceChar and are URL-decoded a
            // second time, after the whole req parameter was already decoded above.
            String displayName = URLDecoder.decode(GeneralUtil.replaceChar(tenantParams, "displayName"), "UTF-8");
            String upn = URLDecoder.decode(GeneralUtil.replaceChar(tenantParams, "upn"), "UTF-8");
            JSONArray selectedMailboxes = new JSONArray();
            if (tenantParams.has("selectedMailboxes"))
            {
                selectedMailboxes = tenantParams.getJSONArray("selectedMailboxes");
            }
            // Boxed so that a missing MAILBOX_VIEW can be passed on as null, which stays distinct
            // from true and false.
            Boolean licenseFlag = tenantParams.has("MAILBOX_VIEW") ? tenantParams.getBoolean("MAILBOX_VIEW") : null;
            // Only live mailboxes are listed unless ALL_MBXS is present and true.
            boolean onlyLiveMbxs = (!tenantParams.has("ALL_MBXS") || !tenantParams.getBoolean("ALL_MBXS"));
            JSONArray mailboxes = MailboxManagerServer.getMailboxes(o365AccountId, pageNo, sortColumn, isAscending, displayName, upn, selectedMailboxes, licenseFlag, onlyLiveMbxs);
            retVal.put("mailboxes", mailboxes);
            // isCountNeeded is required, and getBoolean throws when it is missing. The count
            // criteria reuse the text, selection and license filters but not the page, sort or
            // live-only settings.
            if (tenantParams.getBoolean("isCountNeeded"))
            {
                Criteria criteria = MailboxManagerServer.getConfigureBackupMbxCriteria(displayName, upn, selectedMailboxes, licenseFlag);
                retVal.put("count", MailboxManagerServer.getMailboxCount(o365AccountId, criteria));
            }
            resp.getWriter().print(retVal.toString());
        }
        catch (Exception ex)
        {
            LogWriter.office365.severe("Exception in getting mailboxes for tenantId : " + o365AccountId + " - " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Applies license changes for one account. Deselected mailboxes are released first; then the
     * selected ones are licensed, or, with no selection, MANAGE_ALL or UNMANAGE_ALL is applied.
     * The status JSON is written even on failure, with the exception message as msg.
     */
    public ActionForward updateMailboxLicense(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) throws Exception
    {
        JSONObject status = new JSONObject();
        RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
        String action;
        int overallManagedMbxs, tenantVsManagedMbxs;
        JSONArray selectedMbxs, unselectedMbxs;
        String accountName = "";
        JSONObject auditParams = new JSONObject();
        try
        {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            Long accountId = params.getLong("O365_ACCOUNT_ID");
            JSONObject licenseDetails = MailboxManagerServer.getLicenseDetails(accountId);
            // License counts loaded on the server overwrite any counts the client sent in params.
            params.put("TOTAL_LICENSED_MAILBOXES", licenseDetails.get("TOTAL_LICENSED_MAILBOXES"));
            params.put("TENANT_VS_LICENSE_COUNT", licenseDetails.get("TENANT_VS_LICENSE_COUNT"));
            // The mailbox entries sent from here are matched on MAILBOX_ID; the CSV path uses
            // PRIMARY_SMTP_ADDRESS instead.
            params.put("CRITERIA_FIELD", "MAILBOX_ID");
            accountName = params.getString("O365_ACCOUNT");
            action = params.has("ACTION") ? params.getString("ACTION") : "";
            overallManagedMbxs = params.getInt("TOTAL_LICENSED_MAILBOXES");
            tenantVsManagedMbxs = params.getInt("TENANT_VS_LICENSE_COUNT");
            selectedMbxs = params.has("SELECTED_MAILBOXES") ? params.getJSONArray("SELECTED_MAILBOXES") : new JSONArray();
            unselectedMbxs = params.has("UNSELECTED_MAILBOXES") ? params.getJSONArray("UNSELECTED_MAILBOXES") : new JSONArray();

            // The audit shows "All" for a bulk action and the array length otherwise. These values
            // are recorded whether the update succeeds or fails.
            auditParams.put("Mailboxes Selected", action.equals("MANAGE_ALL") ? "All" : selectedMbxs.length());
            auditParams.put("Mailboxes Deselected", action.equals("UNMANAGE_ALL") ? "All" : unselectedMbxs.length());

            // Deselection runs first, and the counts in params drop by the number released before
            // the selection is applied. Example: 50 licensed overall and 5 deselected leaves
            // TOTAL_LICENSED_MAILBOXES at 45 when the selected mailboxes are processed.
            if (unselectedMbxs.length() > 0)
            {
                MailboxManagerServer.manageMailboxLicense(accountId, unselectedMbxs, false, params, true, true);
                int unselectedMbxsLength = unselectedMbxs.length();
                params.put("TOTAL_LICENSED_MAILBOXES", overallManagedMbxs - unselectedMbxsLength);
                params.put("TENANT_VS_LICENSE_COUNT", tenantVsManagedMbxs - unselectedMbxsLength);
            }
            // The bulk actions run only when nothing is explicitly selected. With a selection,
            // ACTION affects only the audit text.
            if (selectedMbxs.length() > 0)
            {
                MailboxManagerServer.manageMailboxLicense(accountId, selectedMbxs, true, params, true, true);
            }
            else if (action.equals("MANAGE_ALL"))
            {
                MailboxManagerServer.manageAllMailboxes(accountId, params, true);
            }
            else if (action.equals("UNMANAGE_ALL"))
            {
                MailboxManagerServer.unmanageAllMailboxes(accountId, true);
            }
            status.put("status", true);
            status.put("msg", resBundle.handleGetObject("rmp.o365.mailbox.successfully_managed_the_account", new String[]
            {
                accountName
            }));
            O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_LICENSE.longValue(), accountName, 28, "Success", auditParams);
        }
        catch (Exception ex)
        {
            // On failure the exception message itself becomes the msg shown to the user.
            status.put("status", false);
            status.put("msg", ex.getMessage());
            O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_LICENSE.longValue(), accountName, 28, "Failed", auditParams);
            LogWriter.office365.severe("Exception in modifyMailboxLicense : " + LogWriter.getStackTrace(ex));
        }
        resp.getWriter().print(status.toString());
        return null;
    }

    /**
     * Licenses or releases the mailboxes whose addresses appear in the EmailAddress column of an
     * uploaded CSV, after checking the caller's access to this action. Invalid rows and valid rows
     * the server did not change both count as failures, and the result is true, false or
     * "warning". closepopup tells the client whether to close the upload dialog.
     */
    public ActionForward mangeCSVMailboxes(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) throws Exception
    {
        JSONObject status = new JSONObject();
        // Read before the try so the audit entry at the end can name the account on every path.
        String accountName = request.getParameter("CSV_O365_ACCOUNT");
        try
        {
            if (Authorization.checkForAccess(request.getSession(), "/MailboxManager.do/mangeCSVMailboxes", "", resp, request))
            {
                FormFile browsedFile = (FormFile) ((DynaActionForm) form).get("uploadedfile");
                Long o365AccountId = Long.parseLong(request.getParameter("CSV_O365_ACCOUNT_ID"));
                // The first row is the header and is matched case-insensitively. Cells are
                // trimmed, blank lines are skipped and the literal text null is read as a null
                // cell.
                CSVFormat format = CSVFormat.RFC4180.withFirstRecordAsHeader().withTrim().withIgnoreEmptyLines().withNullString("null").withIgnoreHeaderCase(true);
                BufferedReader reader = null;
                CSVParser parser = null;
                try
                {
                    RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
                    int fileSize = browsedFile.getFileSize();
                    // A zero-byte upload is reported as csv_empty without opening a reader.
                    if (fileSize != 0)
                    {
                        reader = new BufferedReader(new InputStreamReader(browsedFile.getInputStream()));
                        parser = new CSVParser(reader, format);
                        boolean hasUpn = false;
                        Set<String> headers = parser.getHeaderMap().keySet();
                        // This loop only checks that an EmailAddress column exists; all other
                        // columns are ignored.
                        for (String header : headers)
                        {
                            if (header.equalsIgnoreCase("EmailAddress"))
                            {
                                hasUpn = true;
                                break;
                            }
                        }
                        if (hasUpn)
                        {
                            int successCount = 0, failureCount = 0;
                            Iterator<CSVRecord> iter = parser.iterator();
                            JSONArray upns = new JSONArray();
                            while (iter.hasNext())
                            {
                                CSVRecord rec = iter.next();
                                String upn = rec.get("EmailAddress");
                                // A row whose cell is empty or is not a valid address counts as a
                                // failure and is not sent to the server.
                                if (upn.isEmpty() || !StrUtil.isValidEmailID(upn))
                                {
                                    failureCount++;
                                }
                                else
                                {
                                    upns.put(upn.trim());
                                }
                            }
                            // If no row passed, nothing is changed and the popup stays open so the
                            // user can pick another file.
                            if (upns.length() > 0)
                            {
                                boolean manage = Boolean.parseBoolean(request.getParameter("CSV_MANAGE"));
                                // License details are loaded for every account, and the loop keeps
                                // the entry whose O365_ACCOUNT_ID matches the account of this
                                // upload.
                                JSONObject licenseDetails = MailboxManagerServer.getLicenseDetails(TenantConfigurationServer.getAccountsDetails());
                                JSONArray tenantVsLinceseDetails = licenseDetails.getJSONArray("TENANT_VS_LICENSEDETAILS");
                                JSONObject tenantVsLicenseInfo = new JSONObject();
                                for (int i = 0; i < tenantVsLinceseDetails.length(); i++)
                                {
                                    tenantVsLicenseInfo = tenantVsLinceseDetails.getJSONObject(i);
                                    Long tenantId = tenantVsLicenseInfo.getLong("O365_ACCOUNT_ID");
                                    if (Long.compare(o365AccountId, tenantId) == 0)
                                    {
                                        break;
                                    }
                                }
                                licenseDetails.put("TOTAL_MAILBOXES", tenantVsLicenseInfo.get("TOTAL_MAILBOXES"));
                                licenseDetails.put("TENANT_VS_LICENSE_COUNT", tenantVsLicenseInfo.get("LICENSED_MAILBOXES"));
                                // Entries in upns are matched on primary SMTP address, unlike
                                // updateMailboxLicense, which matches on mailbox ID.
                                licenseDetails.put("CRITERIA_FIELD", "PRIMARY_SMTP_ADDRESS");
                                try
                                {
                                    successCount = MailboxManagerServer.manageMailboxLicense(o365AccountId, upns, manage, licenseDetails, true, false);
                                    // Valid addresses the server did not change also count as
                                    // failures. Example: 10 rows with 2 invalid sends 8, and if 6
                                    // change then failureCount is 2 + 2 = 4 and status becomes
                                    // warning.
                                    int uneffectedValidUpns = upns.length() - successCount;
                                    failureCount += uneffectedValidUpns;
                                    status.put("closepopup", true);
                                    String msg = "";
                                    // No failures gives true. Failures with no success gives
                                    // false, and a mix gives the string "warning"; both of those
                                    // append the success and failure counts to the message.
                                    if (failureCount == 0)
                                    {
                                        msg = resBundle.handleGetObject("rmp.o365.mailbox.successfully_managed_the_account", new String[]
                                        {
                                            accountName
                                        });
                                        status.put("status", true);
                                    }
                                    else
                                    {
                                        if (successCount == 0)
                                        {
                                            status.put("status", false);
                                        }
                                        else
                                        {
                                            status.put("status", "warning");
                                        }
                                        msg = resBundle.handleGetObject("rmp.o365.mailbox.managed_the_account", new String[]
                                        {
                                            accountName
                                        }) + ", Success - " + successCount + ", Failed - " + failureCount;
                                    }
                                    status.put("msg", msg);
                                }
                                catch (Exception ex)
                                {
                                    // A server-side error still closes the popup, while parsing
                                    // errors in the catch below keep it open.
                                    status.put("status", false);
                                    status.put("closepopup", true);
                                    status.put("msg", ex.getMessage());
                                }
                            }
                            else
                            {
                                status.put("status", false);
                                status.put("closepopup", false);
                                status.put("msg", resBundle.getString("rmp.o365.mailbox.csv_no_valid_inputs"));
                            }
                        }
                        else
                        {
                            status.put("status", false);
                            status.put("closepopup", false);
                            status.put("msg", resBundle.getString("rmp.o365.mailbox.csv_upn_error"));
                        }
                    }
                    else
                    {
                        status.put("status", false);
                        status.put("closepopup", false);
                        status.put("msg", resBundle.getString("rmp.o365.mailbox.csv_empty"));
                    }
                }
                catch (Exception ex)
                {
                    status.put("status", false);
                    status.put("closepopup", false);
                    status.put("msg", ex.getMessage());
                }
                finally
                {
                    // Closing both here covers every exit from the parsing block; the parser is
                    // closed only if it is still open.
                    if (reader != null)
                    {
                        reader.close();
                    }
                    if (parser != null && !parser.isClosed())
                    {
                        parser.close();
                    }
                }
            }
            else
            {
                // An unauthorized caller gets errorCode 401 and an i18n key instead of the usual
                // status and msg fields.
                status.put("errorCode", 401);
                status.put("errorMsg", "rmp.common.noAuthorization");
            }
        }
        catch (Exception ex)
        {
            status.put("status", false);
            status.put("closepopup", false);
            status.put("msg", ex.getMessage());
            LogWriter.office365.severe("Exception in mangeCSVMailboxes : " + LogWriter.getStackTrace(ex));
        }
        // status holds Boolean true or false, or the string warning. Its text form selects
        // Success, Failed or Warning for the audit entry.
        String responseStatus = status.get("status").toString();
        String auditStatus;
        if (responseStatus.equalsIgnoreCase("true"))
        {
            auditStatus = "Success";
        }
        else if (responseStatus.equalsIgnoreCase("false"))
        {
            auditStatus = "Failed";
        }
        else
        {
            auditStatus = "Warning";
        }
        // The audit detail records the same message that is returned to the user.
        O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_LICENSE.longValue(), accountName, 29, auditStatus, new JSONObject().put("Details", status.getString("msg")));
        resp.getWriter().print(status.toString());
        return null;
    }
}
