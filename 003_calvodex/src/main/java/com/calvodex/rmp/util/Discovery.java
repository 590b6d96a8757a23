/*
 * Callback that, when invoked, replaces its public message with a fixed string.
 */
package com.calvodex.rmp.util;

import com.calvodex.ads.fw.util.ADSCallBack;

class Discovery implements ADSCallBack {

    public String message = "";

    @Override
    public void callBackMethod() {
        this.message = "I am from callBackMethod.";
    }
}
