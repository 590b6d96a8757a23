/*
 * Turns a mail-sending exception into a localized, user-facing message by choosing a resource
 * bundle key from the exception's type and, for SendFailedException, from its address lists and
 * message text. The one-argument form fetches the default bundle from I18N and delegates to the
 * two-argument form, which does the classification. Checks run in a fixed order and the first
 * match wins, so a more specific case must stay above a broader one. Both forms log at INFO and
 * return null when the bundle lookup or the classification throws.
 */
package com.calvodex.ads.fw.mail;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;

public class MailException 
{
   private static Logger out = Logger.getLogger("ADSLogger");
    /**
     * Uses I18N's default bundle rather than one chosen from a request; returns null if getting
     * the bundle or classifying throws.
     */
    public static String handleMailExceptions(Exception mex) 
    	{
        	try {   
        		ADSResourceBundle rb = I18N.getInstance().getBundle();
        		return handleMailExceptions(mex,rb);
        	} catch (Exception e) {
                out.log(Level.INFO," ",e);
        	    }
        	return null;
        }
    
    public static String handleMailExceptions(Exception mex, ADSResourceBundle rb)        
        {                                
    		Exception ex = mex;
    		try{
            do 
            	{
                // Exceptions other than SendFailedException are classified by type alone. Order
                // matters: in JavaMail AuthenticationFailedException is a subclass of
                // MessagingException, so it must be tested before the MessagingException branch or
                // it would be reported as a connection failure.
                if(!(ex instanceof SendFailedException)) 
                	{
                    if(ex instanceof IOException)
                    	{
                        return rb.getString("ads.admin.server_settings.mail_settings_excep.network_failure");
                    	}
                    if(ex instanceof AuthenticationFailedException)
                    	{
                        return rb.getString("ads.admin.server_settings.mail_settings_excep.auth_fail");
                    	}
                    if(ex instanceof MessagingException)
                    	{
                        // SMTP server certificate is not trusted
                        Throwable cause = ex.getCause();
                        // The certificate case is recognised only by this exact text in the
                        // cause's message; any other MessagingException, including one with no
                        // cause, maps to cannot_connect.
                        if(cause != null && cause.getMessage() != null && cause.getMessage().contains("sun.security.provider.certpath.SunCertPathBuilderException: unable to find valid certification path to requested target"))
                        	{
                            return rb.getString("ads.admin.server_settings.not_trusted_smtp_cert");
                        	}
                        return rb.getString("ads.admin.server_settings.mail_settings_excep.cannot_connect");
                    	}
                    // Anything that is neither an IOException nor a MessagingException falls back
                    // to the generic unknown-exception text.
                    return rb.getString("ads.admin.server_settings.mail_settings_excep.unknown_excep");
                	}
                SendFailedException sfex = (SendFailedException) ex;
                // Invalid Addresses
                Address[] invalid = sfex.getInvalidAddresses();
                // A non-null invalid-address array selects invalid_mail whatever its length,
                // whereas the unsent list below must also be non-empty to match.
                if(invalid != null) 
                	{
                    return rb.getString("ads.admin.server_settings.mail_settings_excep.invalid_mail");
                    	}
                // Valid Unsent Addresses
                Address[] validUnsent = sfex.getValidUnsentAddresses();
                if(validUnsent != null && validUnsent.length > 0)
                	{
                    return rb.getString("ads.admin.server_settings.mail_settings_excep.valid_unsent");
                    	}
                // Valid Sent Addresses
                Address[] validSent = sfex.getValidSentAddresses();
                if(validSent != null)
                	{
                    return rb.getString("ads.admin.server_settings.mail_settings_excep.valid_sent");
                    	}
                // By this point invalid and validSent are already known to be null, so the extra
                // checks matter only for validUnsent, which may still be an empty array; an empty
                // array skips this branch and moves on to the message-text checks.
                if(validUnsent == null && validSent == null && invalid == null && sfex.getMessage().indexOf("Could not connect to SMTP host") != -1) 
                	{
                    return rb.getString("ads.admin.server_settings.mail_settings_excep.cannot_connect");
                	}
                //Check Network Failure
                if(ex.getMessage().contains("Unknown SMTP host"))
                	{
                    return rb.getString("ads.admin.server_settings.mail_settings_excep.network_failure");
                	}
                //Check Authentication Failure
                if(ex.getMessage().contains("AuthenticationFailedException")) 
                	{
                    return rb.getString("ads.admin.server_settings.mail_settings_excep.auth_mismatch");
                	}
                //Check is service SSL enabled
                if(ex.getMessage().contains("Unrecognized SSL message")) 
                	{
                    return rb.getString("ads.admin.server_settings.mail_settings_excep.unrecog_ssl");
                	}
                //Check is domain name valid
                if(ex.getMessage().contains("Invalid domain name")) 
                	{
                    return rb.getString("ads.admin.server_settings.mail_settings_excep.invalid_domain");
                	}
                //Check is started tls is issued
                if(ex.getMessage().contains("Must issue a STARTTLS command first")) 
                	{
                    return rb.getString("ads.admin.server_settings.mail_settings_excep.tls_issue");
                	}
                // Here the message text is compared against a bundle key, and that same key is
                // then looked up, so a message carrying the key is shown as its translation.
                if(ex.getMessage().contains("ads.admin.mail_properties.mail_props_excep.contains_zohocorp")) 
                	{
                    return rb.getString("ads.admin.mail_properties.mail_props_excep.contains_zohocorp"); 
                	}
                // Any remaining SendFailedException with a message ends in the generic
                // unknown-exception text.
                if(ex.getMessage() != null) 
                	{
                    return rb.getString("ads.admin.server_settings.mail_settings_excep.unknown_excep");
                	}
            	} while(ex != null);
            } catch (Exception e) {
                    out.log(Level.INFO," ",e);
                }
            return null;
        }
}
