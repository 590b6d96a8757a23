package com.calvodex.ads.fw.authentication.smartcard;

/**
 * Smart card log-in: the attributes a certificate can be matched by (as SmartCardHandler reads
 * them from the certificate) and the directory attributes it can be matched against; more of
 * either can be added in ADSSmartCardDetails.
 */
public interface SmartCardConstants {

    public static final String[] MAPPING_ATTIBIUTES_IN_CERTIFICATE = {"CommonName", "emailaddress", "DN",
        "SAN.OtherName", "SAN.RFC822Name", "SAN.DNSName", "SAN.DirName", "SAN.URI"};

    public static final String[] MAPPING_ATTIBIUTES_IN_AD = {"userPrincipalName", "sAMAccountName", "mail",
        "distinguishedName", "cn", "altSecurityIdentities"};
}
