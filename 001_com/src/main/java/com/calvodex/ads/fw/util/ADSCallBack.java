package com.calvodex.ads.fw.util;

/**
 * A piece of work that a framework job calls back when it is done.
 */
public interface ADSCallBack {

	void callBackMethod();
}
