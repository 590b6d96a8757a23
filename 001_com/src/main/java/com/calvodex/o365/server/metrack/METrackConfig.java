/*
 * Switches the usage-tracking scheduler and the METrack client on or off together, and reports
 * whether the scheduler is on. It also turns the stored proxy settings into the Properties that
 * the tracking uploads in this package pass to METrack. Each method catches its own exceptions, so
 * callers only ever see a log entry, never a failure.
 */
package com.calvodex.o365.server.metrack;

import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.o365.server.scheduler.SchedulerUtil;
import com.me.tools.zcutil.METrack;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class METrackConfig {

    private static Logger out = Logger.getLogger("O365Logger"); //No I18N
    private static final String METRACK_SCHEDULER = "METrack";

    /**
     * The scheduler is disabled before METrack, so if the scheduler call throws, METrack.disable
     * is skipped.
     */
    public static void disableScheduler() {
        try {
            SchedulerUtil.disableScheduler(METRACK_SCHEDULER);
            METrack.disable();
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
    }

    public static void enableScheduler() {
        try {
            SchedulerUtil.enableScheduler(METRACK_SCHEDULER);
            METrack.enable();
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
    }

    /**
     * An exception from the scheduler lookup is reported as false, so an error reads the same as
     * disabled.
     */
    public static Boolean isEnabled() {
        try {
            return SchedulerUtil.isEnabled(METRACK_SCHEDULER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null when no proxy is configured. A missing key makes JSONObject.get throw, and then
     * the partly filled Properties is returned.
     */
    public static Properties getProxySettings() {
        JSONObject proxy = ProxyHandler.getProxySettings();
        Properties proxySettings = null;
        try {
            if (proxy.length() > 0) {
                proxySettings = new Properties();
                proxySettings.put("host", proxy.get("SERVER_NAME")); //No I18N
                proxySettings.put("port", proxy.get("PORT")); //No I18N
                proxySettings.put("username", proxy.get("USER_NAME")); //No I18N
                proxySettings.put("password", proxy.get("PASSWORD")); //No I18N

            }
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
        return proxySettings;
    }

}
