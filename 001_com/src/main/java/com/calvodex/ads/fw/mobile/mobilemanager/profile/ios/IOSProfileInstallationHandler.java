package com.calvodex.ads.fw.mobile.mobilemanager.profile.ios;

import org.json.JSONObject;

/**
 * Installation of the enrollment profile on an iOS device. Each profile handed out carries an
 * installation id; iIDUSERMAPING maps it to the user it was made for ("user-@-domain") until the
 * device checks in with it and is recorded (DeviceHandler), which removes the entry.
 */
public class IOSProfileInstallationHandler {

    public static final JSONObject iIDUSERMAPING = new JSONObject();
}
