package com.calvodex.ads.fw.common.notificationtemplates;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One notification template as it is sent: recipients, severity, subject, content, attachments
 * and the per-use options (templateConfig). A recipient entry of the form %Name% is a macro that is
 * resolved to addresses when a mail is built.
 */
public class NotificationTemplate {

    private Long templateId;
    private String templateName;
    private Integer mode;
    private Integer mailSeverity;
    private String mailSubject;
    private String mailContent;
    private JSONArray toRecipients;
    private JSONArray ccRecipients;
    private JSONArray attachments;
    private JSONObject templateConfig;

    public NotificationTemplate(Long templateId, String templateName, Integer mode, Integer mailSeverity,
            String mailSubject, String mailContent, JSONArray toRecipients, JSONArray ccRecipients,
            JSONArray attachments, JSONObject templateConfig) {
        this.templateId = templateId;
        this.templateName = templateName;
        this.mode = mode;
        this.mailSeverity = mailSeverity;
        this.mailSubject = mailSubject;
        this.mailContent = mailContent;
        this.toRecipients = toRecipients != null ? toRecipients : new JSONArray();
        this.ccRecipients = ccRecipients != null ? ccRecipients : new JSONArray();
        this.attachments = attachments != null ? attachments : new JSONArray();
        this.templateConfig = templateConfig;
    }

    static boolean isMacro(String recipient) {
        return recipient.length() > 2 && recipient.startsWith(NotificationTemplatesConstants.MACRO_DELIMITER)
                && recipient.endsWith(NotificationTemplatesConstants.MACRO_DELIMITER);
    }

    /**
     * The plain addresses of the list, without macros and blank entries.
     */
    private static JSONArray getMailIds(JSONArray recipients) {
        JSONArray mailIds = new JSONArray();
        for (int i = 0; i < recipients.length(); i++) {
            String recipient = recipients.optString(i, "").trim();
            if (!recipient.isEmpty() && !isMacro(recipient)) {
                mailIds.put(recipient);
            }
        }
        return mailIds;
    }

    /**
     * The macros of the list replaced by their addresses from macroValues; a macro without a
     * (non-blank) value is left out.
     */
    private static JSONArray getMacros(JSONArray recipients, Map<String, String> macroValues) {
        JSONArray resolved = new JSONArray();
        for (int i = 0; i < recipients.length(); i++) {
            String recipient = recipients.optString(i, "").trim();
            if (isMacro(recipient) && macroValues != null) {
                String value = macroValues.get(recipient);
                if (StringUtils.isNotBlank(value)) {
                    resolved.put(value);
                }
            }
        }
        return resolved;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Integer getMode() {
        return mode;
    }

    public Integer getMailSeverity() {
        return mailSeverity;
    }

    public String getMailSubject() {
        return mailSubject;
    }

    public String getMailContent() {
        return mailContent;
    }

    public JSONArray getToMailIds() {
        return getMailIds(toRecipients);
    }

    public JSONArray getCcMailIds() {
        return getMailIds(ccRecipients);
    }

    public JSONArray getToMacros(Map<String, String> macroValues) {
        return getMacros(toRecipients, macroValues);
    }

    public JSONArray getCcMacros(Map<String, String> macroValues) {
        return getMacros(ccRecipients, macroValues);
    }

    /**
     * The names of the files attached to the template (kept in the handler's template directory).
     */
    public JSONArray getMailAttachmentDetails() {
        return attachments;
    }

    public JSONObject getTemplateConfig() {
        return templateConfig;
    }

    public void setTemplateConfig(JSONObject templateConfig) {
        this.templateConfig = templateConfig;
    }
}
