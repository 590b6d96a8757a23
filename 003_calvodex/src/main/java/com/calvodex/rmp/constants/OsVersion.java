/*
 * Pairs each server OS release with a linkId from 1 to 8; None uses -1.
 */
package com.calvodex.rmp.constants;

public enum OsVersion {
	Server2003(1),
	Server2003SP2(2),
	Server2003R2(3),
	Server2008(4),
	Server2008SP2(5),
	Server2008R2(6),
	Server2012(7),
	Server2012R2(8),
	None(-1);
	public int linkId;
	OsVersion (int linkId) {
		this.linkId = linkId;
	}
}
