/*
 * Wraps the scheduler entry named METrack together with METrack's own enable and disable switch.
 * It also converts the product's proxy settings into the Properties form that METrack calls take.
 * Every method logs and swallows its exceptions: enable and disable report nothing, and isEnabled
 * falls back to false.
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

    private static Logger out = Logger.getLogger("O365Logger");

    private static final String METRACK_SCHEDULER="METrack";

    public static void disableScheduler()
    {
        try {
            // The scheduler is switched first, so if it throws, METrack.disable is skipped;
            // enableScheduler follows the same order.
            SchedulerUtil.disableScheduler(METRACK_SCHEDULER);
            METrack.disable();
        }catch (Exception e){
            out.log(Level.INFO,e.getMessage());
        }
    }

    public static void enableScheduler()
    {
        try {
            SchedulerUtil.enableScheduler(METRACK_SCHEDULER);
            METrack.enable();
        }catch (Exception e){
            out.log(Level.INFO,e.getMessage());
        }
    }

    public static Boolean isEnabled()
    {
        try {
            return SchedulerUtil.isEnabled(METRACK_SCHEDULER);
        }catch (Exception e){
            out.log(Level.INFO,e.getMessage(),e);
        }
        return false;
    }

    /**
     * Returns null when the proxy JSON has no keys, or when ProxyHandler gives null, since
     * length() then throws inside the try. If PASSWORD is missing, get throws after three puts and
     * a partial object with host, port and username is returned.
     */
    public static Properties getProxySettings(){
        JSONObject proxy = ProxyHandler.getProxySettings();
        Properties proxySettings = null;
        try {
            if (proxy.length() > 0) {
                proxySettings = new Properties();
                proxySettings.put("host", proxy.get("SERVER_NAME"));
                proxySettings.put("port", proxy.get("PORT"));
                proxySettings.put("username", proxy.get("USER_NAME"));
                proxySettings.put("password", proxy.get("PASSWORD"));
            }
        }catch (Exception ex){
            out.log(Level.INFO,ex.getMessage());
        }

        return proxySettings;
    }
}
