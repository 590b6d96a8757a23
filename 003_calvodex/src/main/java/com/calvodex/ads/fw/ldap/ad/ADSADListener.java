package com.calvodex.ads.fw.ldap.ad;

import java.util.Properties;

/**
 * Receives the objects of an Active Directory search one at a time, as the native search finds
 * them. isCompleted() lets the listener stop the search early.
 */
public interface ADSADListener {

    public void addRow(Properties prop);

    public boolean isCompleted();
}
