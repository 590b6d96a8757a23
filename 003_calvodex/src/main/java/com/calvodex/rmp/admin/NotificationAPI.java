/*
 * Builds an HTML notification mail about an operation's outcome and hands it to
 * MailAction.sendBulkMail. notifyAD turns an OperationInfo into a commonData object of
 * %PLACEHOLDER% keys. notifyVM passes data that the caller built straight through, and
 * notifyOffice365 gets its data from MailInfoOffice365. All three end in send, which renders
 * commonData as a message paragraph followed by a two-column table. send returns quietly when
 * there is no data or no configured mail server. notifyAD and send log failures instead of
 * throwing them.
 */
package com.calvodex.rmp.admin;

import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.dataobjects.OperationInfo;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Mails the outcome of an operation (AD, virtual machine, Microsoft 365) to the administrator
 * when a mail server is configured.
 */
public class NotificationAPI {

    /**
     * Each commonData value is a display string or a count, so a null start time, count or
     * timeTaken shows as "-" or 0 instead of failing. Any exception, such as one from a null info,
     * is logged and no mail is sent.
     */
    public static void notifyAD(NotificationType notificationType, OperationInfo info) {
        try {
            String operation = MailTemplate.getOperationNameFromNotificationType(notificationType);
            JSONObject common = new JSONObject();
            common.put("%OPERATION%", operation);
            common.put("%STATUS%", String.valueOf(info.status));
            common.put("%START_TIME%", info.startTime == null ? "-" : MailTemplate.getMailDateFormat().format(info.startTime));
            common.put("%INITIATED_BY%", String.valueOf(info.initiator));
            common.put("%TOTAL_COUNT%", info.count == null ? 0 : info.count);
            // An interrupted run or a null timeTaken shows "-". Otherwise the value is divided by
            // 1000 and suffixed with " s".
            common.put("%TIME_TAKEN%", info.status == OperationStatus.Interrupted || info.timeTaken == null ? "-" : (info.timeTaken / 1000) + " s");
            // Any status other than the three named ones, null included, is reported as "failed".
            String outcome = info.status == OperationStatus.Completed ? "completed"
                    : info.status == OperationStatus.PartiallyCompleted ? "partially completed"
                    : info.status == OperationStatus.Interrupted ? "interrupted" : "failed";
            common.put("%MESSAGE%", operation + " " + outcome);
            JSONObject data = new JSONObject();
            // operation_status carries the enum ordinal, or -1 for a null status, so the number
            // depends on the declaration order of OperationStatus.
            data.put("operation_status", info.status == null ? -1 : info.status.ordinal());
            data.put("commonData", common);
            send(notificationType, data);
        } catch (Exception e) {
            LogWriter.general.severe("NotificationAPI.notifyAD " + LogWriter.getStackTrace(e));
        }
    }

    public static void notifyVM(NotificationType notificationType, JSONObject mailData) {
        send(notificationType, mailData);
    }

    public static void notifyOffice365(NotificationType notificationType, com.calvodex.rmp.office365.OperationInfo info) {
        send(notificationType, MailInfoOffice365.setOffice365MailInfo(notificationType, info));
    }

    /** Mail with the data's placeholders as a table; nothing is sent without a mail server. */
    private static void send(NotificationType notificationType, JSONObject data) {
        try {
            // This check runs before anything is built, so a missing mail server costs only a log
            // line. Data without commonData is still mailed; its message and subject then hold
            // only the operation name.
            if (data == null || !MailHandler.isMailConfigured()) {
                LogWriter.general.info("NotificationAPI : no mail sent for " + notificationType + " (mail server not configured or no data)");
                return;
            }
            JSONObject common = data.optJSONObject("commonData");
            if (common == null) {
                common = new JSONObject();
            }
            // The subject and the first paragraph fall back to the operation name derived from
            // notificationType when %OPERATION% or %MESSAGE% is absent.
            String operation = common.optString("%OPERATION%", MailTemplate.getOperationNameFromNotificationType(notificationType));
            StringBuilder message = new StringBuilder("<html><body><p>");
            message.append(escape(common.optString("%MESSAGE%", operation))).append("</p><table border=\"1\" cellpadding=\"4\">");
            // Every commonData key except %MESSAGE% becomes a table row. For example, %START_TIME%
            // is labelled "START TIME". Rows follow JSONObject's key iteration, which need not
            // match the order in which the keys were put.
            Iterator<String> keys = common.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if ("%MESSAGE%".equals(key)) {
                    continue;
                }
                String label = key.replace("%", "").replace('_', ' ');
                message.append("<tr><td>").append(escape(label)).append("</td><td>").append(escape(String.valueOf(common.get(key)))).append("</td></tr>");
            }
            message.append("</table></body></html>");
            JSONObject mail = new JSONObject();
            // The subject is "<operation> - <status>"; with no %STATUS% it ends in " - ".
            mail.put("SUBJECT", operation + " - " + common.optString("%STATUS%", ""));
            mail.put("MESSAGE", message.toString());
            mail.put("ENABLE_HTML_FORMAT", true);
            MailAction.sendBulkMail(mail);
        } catch (Exception e) {
            LogWriter.general.severe("NotificationAPI.send " + notificationType + " : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * & is replaced first so that the entities added for < and > are not escaped a second time.
     * For example, "a<b&c" becomes "a&lt;b&amp;c".
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
