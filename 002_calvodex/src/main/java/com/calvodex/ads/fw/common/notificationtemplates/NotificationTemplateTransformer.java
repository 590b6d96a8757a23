package com.calvodex.ads.fw.common.notificationtemplates;

/**
 * Base of a product's value transformers for the notification template list. A transformer is a
 * public method of the form
 * {@code String name(Object referenceValue, Map<Column, Object> rowDetail, Map<Object, Object> additionalArgs)}
 * that turns one cell of a template row into display text (null when there is nothing to show);
 * "defaultargs" in additionalArgs holds the columns the method reads from the row.
 */
public class NotificationTemplateTransformer {
}
