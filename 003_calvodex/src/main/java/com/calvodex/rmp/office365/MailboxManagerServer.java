/*
 * Keeps the RMPO365Mailboxes table in step with licensing. It pages and counts mailboxes, turns
 * subscription seats into per-account and per-tenant figures, and sets IS_LICENSED for chosen or
 * all mailboxes of an account. The count methods feed getLicenseDetails, and keys of its JSON such
 * as TOTAL_LICENSED_MAILBOXES and TENANT_VS_LICENSE_COUNT are read back by manageMailboxLicense
 * and manageAllMailboxes to refuse requests above the seat limit. manageMailboxLicense,
 * unmanageAllMailboxes and most paths of manageAllMailboxes end in manageMailboxes. When a user
 * removes licenses, that method clears search indexes, backup step messages and folder rows before
 * it writes the flag. IS_DELETED and a SystemParams row record the outcome of mailbox refreshes.
 */
package com.calvodex.rmp.office365;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.QueryUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.licensing.Environment;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.explorer.SearchObject;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxManager;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and no fields are shared; state lives only in the database and the search
 * indexes.
 */
public class MailboxManagerServer {

    /**
     * Returns one page of up to 100 mailboxes of an account as JSON objects with MAILBOX_ID,
     * DISPLAY_NAME, UPN (taken from PRIMARY_SMTP_ADDRESS), IS_LICENSED and IS_DELETED. The display
     * name and address filters are always applied after escaping. A null licenseFlag skips the
     * license filter, and onlyLiveMbxs drops rows marked deleted.
     */
    public static JSONArray getMailboxes(Long accountId, int pageNo, String sortColumn, boolean isAscending, String displayName, String upn, JSONArray selectedMailboxes, Boolean licenseFlag, boolean onlyLiveMbxs) throws Exception {
        JSONArray mailboxes = new JSONArray();

        try {
            SelectQuery mailboxQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
            mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));

            Criteria accountNameCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), accountId, 0);

            Criteria displayNameCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"), QueryUtil.mickeyCriteriaEscape(displayName), 12, false);
            Criteria upnCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"), QueryUtil.mickeyCriteriaEscape(upn), 12, false);

            // An empty selection means no id filter, not an empty result; the array must not be
            // null because length() is called on it.
            if (selectedMailboxes.length() > 0) {
                Criteria selectedMbxsCriteria=new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), JSONArrayUtil.toLongArray(selectedMailboxes), 8);
                accountNameCriteria=accountNameCriteria.and(selectedMbxsCriteria);
            }

            if(licenseFlag != null){
                Criteria licenseCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_LICENSED"), licenseFlag, 0);
                accountNameCriteria = accountNameCriteria.and(licenseCriteria);
            }

            if(onlyLiveMbxs){
                Criteria liveMbxCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, 0);
                mailboxQuery.setCriteria(accountNameCriteria.and(displayNameCriteria.and(upnCriteria.and(liveMbxCriteria))));
            }
            else
                mailboxQuery.setCriteria(accountNameCriteria.and(displayNameCriteria.and(upnCriteria)));
            // Pages hold 100 rows and pageNo counts from zero: pageNo 0 starts at 1, pageNo 2
            // starts at 201.
            mailboxQuery.setRange(new Range(pageNo * 100 + 1, 100));
            // sortColumn is used as a raw column name of RMPO365Mailboxes, so it has to name an
            // existing column.
            SortColumn sortCol = new SortColumn("RMPO365Mailboxes", sortColumn, isAscending);
            mailboxQuery.addSortColumn(sortCol);
            DataObject dObj = CommonUtil.getPersistence().get(mailboxQuery);

            for (Iterator iterator = dObj.getRows("RMPO365Mailboxes"); iterator.hasNext(); ) {
                Row row = (Row) iterator.next();

                JSONObject mailboxInfo = new JSONObject();

                mailboxInfo.put("MAILBOX_ID", row.get("MAILBOX_ID"));
                mailboxInfo.put("DISPLAY_NAME", row.get("DISPLAY_NAME"));
                mailboxInfo.put("UPN", row.get("PRIMARY_SMTP_ADDRESS"));
                mailboxInfo.put("IS_LICENSED", row.get("IS_LICENSED"));
                mailboxInfo.put("IS_DELETED", row.get("IS_DELETED"));

                mailboxes.put(mailboxInfo);
            }

            return mailboxes;

        } catch (Exception ex) {
            // Any failure is rethrown as a plain Exception carrying only the message, so the
            // caller loses the original type and stack trace.
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * Adds the account filter to an optional extra criteria, where null means the whole account,
     * and delegates; the result still leaves out deleted mailboxes.
     */
    public static int getMailboxCount(Long accountId, Criteria criteria) throws Exception {
        Criteria accountIdCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), accountId, 0);
        if(criteria != null)
            criteria = criteria.and(accountIdCriteria);
        else
            criteria = accountIdCriteria;

        return getMailboxCount(criteria);

    }

    /**
     * Counts by loading every matching row with all columns and taking the row count, so the cost
     * grows with the result size. Rows with IS_DELETED set are always excluded, and criteria must
     * not be null.
     */
    public static int getMailboxCount(Criteria criteria) throws Exception {
        int count = 0;
        try {
            SelectQuery mailboxQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
            mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));

            Criteria liveMbxCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, 0);

            mailboxQuery.setCriteria(criteria.and(liveMbxCriteria));
            DataObject dObj = CommonUtil.getPersistence().get(mailboxQuery);

            count = dObj.size("RMPO365Mailboxes");
            // A size of -1 from the DataObject is folded into 0.
            count = (count == -1) ? 0 : count;
        } catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
        return count;
    }

    /**
     * Copies every non-null column of the mailbox row into the result under its own name, except
     * that a column whose name contains PRIMARY_SMTP_ADDRESS is stored as UPN. An unknown id, or a
     * query error, which is only logged, yields an empty object.
     */
    public static JSONObject getMailboxInfoFromId(Long mailboxId) {
        JSONObject mailboxInfo = new JSONObject();
        try {
            SelectQuery mailboxQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
            mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));
            Criteria mailboxIdCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), mailboxId, 0);
            mailboxQuery.setCriteria(mailboxIdCriteria);
            DataObject dObj = CommonUtil.getPersistence().get(mailboxQuery);

            if (!dObj.isEmpty()) {
                Row mbxRow = dObj.getFirstRow("RMPO365Mailboxes");
                List columnNames = mbxRow.getColumns();
                for (int i = 0; i < columnNames.size(); i++) {
                    String columnName = (String) columnNames.get(i);
                    if (mbxRow.get(columnName) != null) {
                        Object colVal = mbxRow.get(columnName);
                        if (columnName.contains("PRIMARY_SMTP_ADDRESS"))
                            columnName = "UPN";
                        mailboxInfo.put(columnName, colVal);
                    }
                }
            }
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getting mailboxInfoFromId of " + mailboxId + " : " + LogWriter.getStackTrace(ex));
        }
        return mailboxInfo;
    }

    /**
     * Builds the seat summary for one account from the subscription count, the licensed live
     * mailboxes across all accounts and within this account, and the seats left. Errors are
     * logged, and any keys already put stay in the result.
     */
    public static JSONObject getLicenseDetails(Long accountId) {
        JSONObject licenseDetails = new JSONObject();
        int subscriptionCount = LicenseUtil.licenseSubscriptionCount(Environment.office365);
        try {
            int totalLicensedMailboxes = getMailboxCount(MailboxManagerServer.getLicensedMbxCriteria());
            int licensedMailboxes = getMailboxCount(accountId, MailboxManagerServer.getLicensedMbxCriteria());
            licensedMailboxes = (licensedMailboxes == -1) ? 0 : licensedMailboxes;
            // A subscription count of -1 is passed through as the remaining count instead of being
            // subtracted from. Otherwise 50 seats with 42 licensed mailboxes overall give 8
            // remaining, and the figure goes negative when more mailboxes are licensed than there
            // are seats.
            int remainingLicenseCount = (subscriptionCount == -1) ? subscriptionCount : (subscriptionCount - totalLicensedMailboxes);

            licenseDetails.put("SUBSCRIPTION_COUNT", subscriptionCount);
            licenseDetails.put("TOTAL_LICENSED_MAILBOXES", totalLicensedMailboxes);
            licenseDetails.put("TENANT_VS_LICENSE_COUNT", licensedMailboxes);
            licenseDetails.put("REMAINING_LICENSE_COUNT", remainingLicenseCount);
            licenseDetails.put("DAYS_TO_EXPIRE", LicenseUtil.getDaysToExpire());
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getting license details for account id = " + accountId + " :" + LogWriter.getStackTrace(ex));
        }
        return licenseDetails;
    }

    /**
     * Builds the same summary across tenants. The ONPREM_ACCOUNTS and O365_ACCOUNTS arrays are
     * merged, and each tenant object is annotated in place with TOTAL_MAILBOXES and
     * LICENSED_MAILBOXES. The overall licensed total is the sum of the per-tenant counts: tenants
     * with 10 and 5 licensed give 15, which leaves 35 of 50 seats.
     */
    public static JSONObject getLicenseDetails(JSONObject allTenants) {
        JSONObject licenseDetails = new JSONObject();
        int totalLicensedMailboxes = 0;
        int subscriptionCount = LicenseUtil.licenseSubscriptionCount(Environment.office365);


        try {
            JSONArray tenantVsLicenseDetails = new JSONArray();
            // getJSONArray throws if either key is missing; the catch then logs the error and the
            // partly filled object is returned.
            JSONArray onpremAccounts = allTenants.getJSONArray("ONPREM_ACCOUNTS");
            JSONArray o365Accounts = allTenants.getJSONArray("O365_ACCOUNTS");
            JSONArray tenants = JSONArrayUtil.merge(onpremAccounts, o365Accounts);

            for (int i = 0; i < tenants.length(); i++) {
                JSONObject tenantInfo = tenants.getJSONObject(i);
                Long accountId = tenantInfo.getLong("O365_ACCOUNT_ID");
                int licensedMailboxes = getMailboxCount(accountId, MailboxManagerServer.getLicensedMbxCriteria());
                licensedMailboxes = (licensedMailboxes == -1) ? 0 : licensedMailboxes;
                tenantInfo.put("TOTAL_MAILBOXES", getMailboxCount(accountId, null));
                tenantInfo.put("LICENSED_MAILBOXES", licensedMailboxes);
                tenantVsLicenseDetails.put(tenantInfo);
                totalLicensedMailboxes += licensedMailboxes;
            }
            int remainingLicenseCount = (subscriptionCount == -1) ? subscriptionCount : (subscriptionCount - totalLicensedMailboxes);

            licenseDetails.put("SUBSCRIPTION_COUNT", subscriptionCount);
            licenseDetails.put("TOTAL_LICENSED_MAILBOXES", totalLicensedMailboxes);
            licenseDetails.put("TENANT_VS_LICENSEDETAILS", tenantVsLicenseDetails);
            licenseDetails.put("REMAINING_LICENSE_COUNT", remainingLicenseCount);
            licenseDetails.put("DAYS_TO_EXPIRE", LicenseUtil.getDaysToExpire());
            // These tell whether any account of each kind exists; they are not counts.
            licenseDetails.put("ONPREM_ACCOUNTS", onpremAccounts.length() > 0);
            licenseDetails.put("O365_ACCOUNTS", o365Accounts.length() > 0);
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getting license details : " + LogWriter.getStackTrace(ex));
        }
        return licenseDetails;
    }

    /**
     * Builds the same name, address, selection and license filters as getMailboxes, without the
     * account or IS_DELETED conditions. getMailboxCount(Long, Criteria) can add the account
     * condition and always adds the live one.
     */
    public static Criteria getConfigureBackupMbxCriteria(String displayName, String upn, JSONArray selectedMailboxes, Boolean licenseFlag){
        Criteria criteria= new Criteria(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"), QueryUtil.mickeyCriteriaEscape(displayName), 12, false);
        criteria=criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"), QueryUtil.mickeyCriteriaEscape(upn), 12, false));

        if(selectedMailboxes.length()>0){
            Criteria selectedMbxsCriteria=new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), JSONArrayUtil.toLongArray(selectedMailboxes), 8);
            criteria=criteria.and(selectedMbxsCriteria);
        }

        if(licenseFlag != null){
            Criteria licenseCriteria=new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_LICENSED"), licenseFlag, 0);
            criteria=criteria.and(licenseCriteria);
        }
        return criteria;
    }

    /**
     * Matches mailboxes whose IS_LICENSED is true; the count methods combine it with the account
     * and live-mailbox conditions.
     */
    public static Criteria getLicensedMbxCriteria(){
        Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_LICENSED"), true, 0);
        return criteria;
    }

    /**
     * Licenses (flag true) or unlicenses the mailboxes of one account named in mailboxesToUpdate.
     * A licensing request that would exceed the seats is refused first; the matched rows are then
     * counted and the criteria handed to manageMailboxes. licenseDetails needs CRITERIA_FIELD,
     * naming the column the array values are matched against, and, when flag is true,
     * TOTAL_LICENSED_MAILBOXES and TENANT_VS_LICENSE_COUNT as built by getLicenseDetails(Long).
     */
    public static int manageMailboxLicense(Long accountId, JSONArray mailboxesToUpdate, boolean flag, JSONObject licenseDetails, boolean isUpdatedByUser, boolean throwException) throws Exception {
        Connection connection = null;
        DataSet dataSet = null;
        int effectedRowsCount = 0;
        try {
            RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
            int subscriptionCount = LicenseUtil.licenseSubscriptionCount(Environment.office365);
                if (flag) {
                    int overallManagedMbxs = licenseDetails.getInt("TOTAL_LICENSED_MAILBOXES");
                    int remaining = subscriptionCount - overallManagedMbxs;
                    int tenantVsManagedMbxs = licenseDetails.getInt("TENANT_VS_LICENSE_COUNT");
                    int selectedLength = mailboxesToUpdate.length();
                    LogWriter.office365.info("MailboxManagerServer:manageMailboxLicense: " + "Selected Mbxs Count = " + selectedLength + ", Managed Mbxs = " + tenantVsManagedMbxs + ", Remaining = " + remaining + ", Subscription Count = " + subscriptionCount);
                    // With 50 seats and 45 licensed overall, 5 remain. With 10 licensed in this
                    // tenant and 8 selected, this gives 8 - (10 + 5) = -7, but since 8 > 5 it
                    // becomes |8 - 5| = 3 and the request is refused naming 3. Selecting 4 gives 4
                    // - 15 = -11 and passes.
                    int alertcount = (selectedLength - (tenantVsManagedMbxs + remaining));

                    // With a negative remainder, e.g. -2 and 3 selected, the figure becomes |3 -
                    // (-2)| = 5. A subscription count of -1 skips both this and the refusal below.
                    if ((subscriptionCount != -1) && ((remaining < 0) || (selectedLength > remaining))) {
                        alertcount = Math.abs(selectedLength - remaining);
                    }
                    if (subscriptionCount != -1) {
                        if (alertcount > 0) {
                            throw new Exception(resBundle.handleGetObject("rmp.o365.mailbox.license_warning_text_license_count_reached", new String[]{String.valueOf(alertcount)}));
                        }
                    }
                }

            Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), accountId, 0);

            // GUID and PRIMARY_SMTP_ADDRESS values are matched as strings, while any other column
            // is matched as numeric ids, so the array must then hold longs. Matching by address is
            // limited to mailboxes of NORMAL type.
            String CRITERIA_FIELD = licenseDetails.getString("CRITERIA_FIELD");
            if (CRITERIA_FIELD.equalsIgnoreCase("GUID") || CRITERIA_FIELD.equalsIgnoreCase("PRIMARY_SMTP_ADDRESS")) {
                if(CRITERIA_FIELD.equalsIgnoreCase("PRIMARY_SMTP_ADDRESS"))
                    criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.MailboxType.NORMAL.ordinal(), 0));
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", licenseDetails.getString("CRITERIA_FIELD")), JSONArrayUtil.toStringArray(mailboxesToUpdate), 8, false));
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", licenseDetails.getString("CRITERIA_FIELD")), JSONArrayUtil.toLongArray(mailboxesToUpdate), 8, false));
            }

            // Counts the matches with a COUNT over O365_ACCOUNT_ID through a raw connection; the
            // loop keeps the value of the last row read.
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID").count());
            query.setCriteria(criteria);
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);

            while (dataSet.next()) {
                effectedRowsCount = Integer.parseInt(dataSet.getAsLong(1).toString());
            }

            // Runs the update with the same criteria used for the count, so the returned number is
            // how many rows matched before the change, not how many changed value.
            manageMailboxes(criteria, flag, isUpdatedByUser);

        } catch (Exception e) {
            // When throwException is false the error is only logged, and the method returns the
            // count reached so far, which is 0 if it failed before counting.
            LogWriter.office365.info(LogWriter.getStackTrace(e));
            if (throwException) {
                DBUtil.closeDataSetAndConnection(dataSet, connection);
                throw e;
            }
        } finally {
            // The data set and connection are released on every path.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return effectedRowsCount;
    }

    /**
     * Licenses all mailboxes of an account when the seats allow. licenseDetails must hold
     * TOTAL_LICENSED_MAILBOXES, TOTAL_MAILBOXES and TENANT_VS_LICENSE_COUNT, but these are read
     * only when the subscription count is not -1; a count of -1 licenses everything without
     * checks.
     */
    public static void manageAllMailboxes(Long accountId, JSONObject licenseDetails, boolean isUpdatedByUser) throws Exception {
        LogWriter.office365.info("API called MailboxEnumerator::manageAllMailboxes()");
        RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
        int subscriptionCount = LicenseUtil.licenseSubscriptionCount(Environment.office365);

        Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), accountId, 0);
        LogWriter.office365.info("MailboxEnumerator::manageAllMailboxes: Subscription Count = " + subscriptionCount);
        if (subscriptionCount != -1) {
            int overallManagedMbxs = licenseDetails.getInt("TOTAL_LICENSED_MAILBOXES");
            int remaining = subscriptionCount - overallManagedMbxs;
            int totalMbxs = licenseDetails.getInt("TOTAL_MAILBOXES");
            int tenantVsManagedMbxs = licenseDetails.getInt("TENANT_VS_LICENSE_COUNT");
            // With 100 seats and 90 licensed overall, 10 remain. A tenant with 30 mailboxes, 12 of
            // them licensed, has 18 unlicensed, which is more than 10, so the partial branch runs.
            int unmanagedMbxs = totalMbxs - tenantVsManagedMbxs;

            LogWriter.office365.info("MailboxEnumerator::manageAllMailboxes: Total Mailboxes = " + totalMbxs + ", Managed Count = " + tenantVsManagedMbxs + ", Unmanaged Count = " + unmanagedMbxs + ", Remaining Avialble = " + remaining);

            // With no seats left, nothing is changed and the error is raised at once.
            if (remaining <= 0) {
                throw new Exception(resBundle.getString("rmp.o365.mailbox.status_msg_do_not_have_license_to_manage_more_mailboxes"));
            } else if (unmanagedMbxs > remaining) {
                // License as many unlicensed mailboxes as the remaining count allows, then report the rest
                SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
                query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));
                query.setCriteria(criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_LICENSED"), false, 0)));
                // The mailboxes that get seats are chosen by address order, ascending; in the
                // example these are the first 10 of the 18.
                query.setRange(new Range(0, remaining));
                query.addSortColumn(new SortColumn(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"), true));
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                // This write goes straight through persistence, not manageMailboxes, and is
                // committed before the exception below. The caller therefore gets an error even
                // though some mailboxes were licensed, and the message reports the leftover, 18 -
                // 10 = 8.
                dataObject.set("RMPO365Mailboxes", "IS_LICENSED", true);
                CommonUtil.getPersistence().update(dataObject);
                throw new Exception(resBundle.handleGetObject("rmp.o365.mailbox.license_warning_text_license_count_reached_unable_to_manage", new String[]{String.valueOf(unmanagedMbxs - remaining)}));
            } else {
                // There are enough seats for every unlicensed mailbox, so the whole account is
                // licensed in one update.
                manageMailboxes(criteria, true, isUpdatedByUser);
            }
        } else {
            manageMailboxes(criteria, true, isUpdatedByUser);
        }
    }

    /**
     * Unlicenses only the account's currently licensed mailboxes; isUpdatedByUser true also
     * triggers the data cleanup in manageMailboxes for exactly those rows.
     */
    public static void unmanageAllMailboxes(Long accountId, boolean isUpdatedByUser) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), accountId, 0);
        criteria = criteria.and(Column.getColumn("RMPO365Mailboxes", "IS_LICENSED"), true, 0);
        manageMailboxes(criteria, false, isUpdatedByUser);
    }


    /**
     * Passes no criteria and isUpdatedByUser false, so manageMailboxes skips the per-mailbox
     * cleanup and runs only the IS_LICENSED false update with no filter set.
     */
    public static void unmanageMailboxesForFreeEdition() throws Exception {
        MailboxManagerServer.manageMailboxes(null, false, false);
    }

    /**
     * Writes IS_LICENSED = flag for the rows matching criteria. When a user removes licenses, it
     * first works through each matched mailbox: it stops ongoing work, tries to replace its search
     * indexes with noted copies, marks its backup steps and deletes its folder rows. The flag
     * update runs last.
     */
    public static void manageMailboxes(Criteria criteria, boolean flag, boolean isUpdatedByUser) throws Exception {

        ESIndexer indexer = null;
        try{
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPO365Mailboxes");
            updateQuery.setUpdateColumn("IS_LICENSED", flag);
            // Cleanup happens only when a user removes licenses; licensing, or unlicensing by the
            // system, only sets the flag.
            if (isUpdatedByUser && !flag) {
                Date date = new Date();
                // This date string, in month abbreviation, day and year order, goes into the note
                // written to both the index documents and the backup steps.
                String dateString = new SimpleDateFormat("MMM-dd-yyyy").format(date);

                SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
                query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
                query.setCriteria(criteria);
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                ArrayList<Long> mailboxes=new ArrayList<>();
                ArrayList<Long> failedMailboxes = new ArrayList<>();
                if (!dataObject.isEmpty()) {
                    for (Iterator iterator = dataObject.getRows("RMPO365Mailboxes"); iterator.hasNext(); ) {
                        Row row = (Row) iterator.next();
                        long mailboxId = (Long) row.get("MAILBOX_ID");

                        // A mailbox with no entry in the collection manager simply has nothing to
                        // stop.
                        if(MailboxManager.getCollectionManager().getMailbox(mailboxId)!=null)
                            MailboxManager.getCollectionManager().getMailbox(mailboxId).deleteOngoingOperations();

                        // The mailbox documents are fetched before the indexes are deleted because
                        // they are re-indexed afterwards with the note. If this read fails, the
                        // indexes are left alone and the mailbox is recorded as failed, but it
                        // still gets the backup-step note and the folder deletion.
                        ESRetriever retriever = new ESRetriever("o365mailbox_" + mailboxId + "_" + "*");
                        retriever.setQuery(ESQueryUtil.getTermQueryBuilder("TYPE", "mailbox"));
                        ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
                        if (retriever.isFailed()) {
                            mailboxes.add(mailboxId);
                            failedMailboxes.add(mailboxId);
                            continue;
                        }
                        // Both the mailbox index pattern and the mailbox data index pattern are
                        // removed for this id.
                        ESIndexer.deleteIndexWithRetry("o365mailbox_" + mailboxId + "_" + "*");
                        ESIndexer.deleteIndexWithRetry("o365mailboxdata_" + mailboxId + "_" + "*");
                        // Re-index the mailbox documents with a note that their backup data was deleted
                        indexer = new ESIndexer("UnmanageMailbox-" + mailboxId);
                        for(SearchHit hit : searchHits) {
                            HashMap<String, Object> source = (HashMap<String, Object>) hit.getSourceAsMap();
                            source.put("ERROR_MSG", "The backup data of this mailbox was deleted when you unlicensed this mailbox on "+dateString+".");
                            // TOTAL_COUNT is cleared in the re-indexed document alongside the
                            // added message.
                            source.put("TOTAL_COUNT", null);
                            indexer.indexDocument(new ESIndexer.Document(hit.getIndex(), "_doc", hit.getId()).setSource(source));
                        }
                        // Waits for the writes before closing. A failure here marks the mailbox as
                        // failed even though its old indexes are already gone.
                        indexer.waitForCompletion();
                        indexer.close();
                        if (indexer.isFailed())
                            failedMailboxes.add(mailboxId);
                        mailboxes.add(mailboxId);
                    }
                }
                // Failed ids are handed to SearchObject together with the same date string.
                if(failedMailboxes.size()>0)
                    SearchObject.addToFailedToDeleteList(failedMailboxes,dateString);

                // mailboxes holds every processed id, failed or not, so the step notes and folder
                // deletion apply to all of them.
                Criteria stepsCriteria = new Criteria(new Column("RMPO365BackupSteps", "MAILBOX_ID"), mailboxes.toArray(), 8);
                DataObject stepsDobj = CommonUtil.getPersistence().get("RMPO365BackupSteps", stepsCriteria);
                for (Iterator stepsIterator = stepsDobj.getRows("RMPO365BackupSteps"); stepsIterator.hasNext(); ) {
                    Row stepsRow = (Row) stepsIterator.next();
                    String oldMessage = stepsRow.get("BACKUP_STEP_MESSAGE").toString();
                    // Rows already carrying the deletion note are skipped, so unlicensing again
                    // does not append it twice.
                    if (oldMessage.contains("The backup data of this mailbox was deleted when you unlicensed this mailbox on "))
                        continue;
                    // The separator keeps one sentence break: "Completed" becomes "Completed. The
                    // backup data ...", "Done." becomes "Done. The backup data ...", and an empty
                    // message gets a leading space.
                    String updateMessage = oldMessage+((!oldMessage.isEmpty() && oldMessage.charAt(oldMessage.length()-1)!='.')?". ":" ")+"The backup data of this mailbox was deleted when you unlicensed this mailbox on "+dateString+".";
                    // The step status is reset to 0 together with the new message.
                    stepsRow.set("BACKUP_STEP_STATUS", 0);
                    stepsRow.set("BACKUP_STEP_MESSAGE", updateMessage);
                    stepsDobj.updateRow(stepsRow);
                }
                CommonUtil.getPersistence().update(stepsDobj);

                // Folder rows of the processed mailboxes are removed; this runs before the license
                // flag is written below.
                Criteria deleteCriteria = new Criteria(Column.getColumn("RMPO365MailboxFolders", "MAILBOX_ID"), mailboxes.toArray(), 8);
                CommonUtil.getPersistence().delete(deleteCriteria);
            }

            // If any step above throws, this update is never reached, so a mailbox can have its
            // data cleared while still marked licensed.
            updateQuery.setCriteria(criteria);
            CommonUtil.getPersistence().update(updateQuery);
        }
        catch (Exception e){
            // The catch only rethrows; the finally block closes the indexer of the last mailbox
            // processed, if any.
            throw e;
        }
        finally {
            if(indexer!=null)
                indexer.close();
        }
    }

    /**
     * Marks as deleted, and unlicenses in the same update, the account's mailboxes whose ids are
     * in deletedMailboxes.
     */
    public static void updateDeletedMailboxStatus(Long accountId, Collection<Long> deletedMailboxes) throws Exception {
        LogWriter.office365.info("API called MailboxManagerServer::updateDeletedMailboxStatus()");


        UpdateQuery updateQuery = new UpdateQueryImpl("RMPO365Mailboxes");
        updateQuery.setUpdateColumn("IS_DELETED", true);
        updateQuery.setUpdateColumn("IS_LICENSED", false);
        Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), accountId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), deletedMailboxes.toArray(), 8));
        // The GUID-is-null clause, limited to the same account, is joined by OR onto the
        // account-and-id criteria built above.
        criteria = criteria.or(new Criteria(Column.getColumn("RMPO365Mailboxes", "GUID"), null, 0).and(new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), accountId, 0)));
        updateQuery.setCriteria(criteria);
        CommonUtil.getPersistence().update(updateQuery);
    }

    /**
     * Clears IS_DELETED for every mailbox of the account; in this class only
     * updateDeletedMailboxStatus sets it back to true.
     */
    public static void updateDeletedFlag(Long accountId) throws Exception {
        LogWriter.office365.info("API called MailboxManagerServer::updateDeletedFlag()");

        UpdateQuery updateQuery = new UpdateQueryImpl("RMPO365Mailboxes");
        updateQuery.setUpdateColumn("IS_DELETED", false);
        Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), accountId, 0);
        updateQuery.setCriteria(criteria);
        CommonUtil.getPersistence().update(updateQuery);
    }

    /**
     * Upserts the IS_MAILBOXES_REFRESH_SUCCESSFUL row in SystemParams, inserting it when absent
     * and otherwise updating its value. The value is stored as the text "true" or "false", and
     * errors are logged, not thrown.
     */
    public static void setMailboxRefreshStatusFlag(boolean flag){
        try{
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SystemParams"));
            query.addSelectColumn(Column.getColumn("SystemParams", "*"));
            Criteria crit = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_MAILBOXES_REFRESH_SUCCESSFUL", 0);
            query.setCriteria(crit);
            DataObject dataobj = CommonUtil.getPersistence().get(query);
            if(dataobj.isEmpty())
            {
                DataObject dobj = new WritableDataObject();
                Row row = new Row("SystemParams");
                row.set("PARAM_NAME", "IS_MAILBOXES_REFRESH_SUCCESSFUL");
                row.set("PARAM_VALUE", Boolean.toString(flag));
                dobj.addRow(row);
                CommonUtil.getPersistence().add(dobj);
            }
            else
            {
                UpdateQuery upquery = new UpdateQueryImpl("SystemParams");
                upquery.setUpdateColumn("PARAM_VALUE", Boolean.toString(flag));
                upquery.setCriteria(crit);
                CommonUtil.getPersistence().update(upquery);
            }
        }
        catch(Exception e) {
            LogWriter.office365.info(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Reads that flag back; a missing row, any value other than "true" ignoring case, or any error
     * gives false.
     */
    public static boolean isMailboxRefreshSuccessful(){
        try{
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SystemParams"));
            query.addSelectColumn(Column.getColumn("SystemParams", "*"));
            Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_MAILBOXES_REFRESH_SUCCESSFUL", 0);
            query.setCriteria(criteria);
            DataObject dobj=CommonUtil.getPersistence().get(query);
            if (dobj.isEmpty())
                return false;
            else
                return Boolean.parseBoolean(dobj.getFirstRow("SystemParams").get("PARAM_VALUE").toString());
        }
        catch (Exception ex){
            return false;
        }
    }

    /**
     * Reads only the id and license columns of one mailbox. An unknown id gives false, and any
     * exception, including unboxing a null IS_LICENSED, is logged and also gives false.
     */
    public static boolean isMailboxLicensed(Long mailboxId) {
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "IS_LICENSED"));
            Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), mailboxId, 0);
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (dataObject.isEmpty())
                return false;
            Row row = dataObject.getFirstRow("RMPO365Mailboxes");
            return (Boolean) row.get("IS_LICENSED");
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in MailboxManagerServer.isMailboxLicensed: " + LogWriter.getStackTrace(e));
        }
        return false;
    }
}
