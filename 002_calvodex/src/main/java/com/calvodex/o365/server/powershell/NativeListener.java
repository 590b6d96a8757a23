/*
 * Callback that receives data pushed to it as an untyped object.
 */
package com.calvodex.o365.server.powershell;

public interface NativeListener {
	public void updateData(Object data);
}
