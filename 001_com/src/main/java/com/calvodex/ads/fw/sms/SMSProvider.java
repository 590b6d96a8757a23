package com.calvodex.ads.fw.sms;

import java.util.Properties;

/**
 * An SMS gateway: set up with the provider's settings (providerProps, e.g. ACCESS_PARAM) and the
 * message (msgProps), it sends the message and tells how it went.
 */
public interface SMSProvider {

    void setSMSProperties(Properties providerProps, Properties msgProps);

    void sendSMS();

    /** @return the message key of the delivery status */
    String getDeliveryStatus();

    Boolean isMsgSent();
}
