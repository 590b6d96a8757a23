/*
 * Maps the four report profile kinds to integer codes 1 to 4 and back, using a map filled once
 * when the enum loads.
 */
package com.calvodex.o365.server.profiles;

import java.util.HashMap;
import java.util.Map;

public enum ReportProfileType {
	AuditProfile(1), AlertProfile(2), MainContentProfile(3), FileContentProfile(4);

	private static final Map<Integer, ReportProfileType> LOOKUP = new HashMap<Integer, ReportProfileType>();
	
	static {
        for (ReportProfileType s : values()) {
            LOOKUP.put(s.getReportProfileType(), s);
        }
    }
	
	int type;
	
	ReportProfileType(int type) {
		this.type = type;
	}
	/**
	 * Returns null for any code outside 1 to 4, e.g. 0 or 5.
	 */
	public static ReportProfileType getReportProfileType(int type) {
        return LOOKUP.get(type);
    }
	public int getReportProfileType() {
		return type;
	}
}
