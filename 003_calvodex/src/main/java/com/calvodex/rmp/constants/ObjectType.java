/*
 * Defines the object kinds as an enum, each with a numeric id and a single-bit mask taken from it,
 * and converts between names, ids, masks and display strings. The three parse overloads turn a
 * type name, an id or a mask into a constant. The static getters turn an id into a resource key, a
 * localized label, a plain name or an icon class. Attribute masks pack the type into blocks of
 * 2048 values: getAttrMask builds one from a type id and an offset, and getObjectTypeFromMask
 * recovers that type's bit from it.
 */
package com.calvodex.rmp.constants;

import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.rmp.common.i18n.JsMessage;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;

public enum ObjectType {
	Other(0), User(1), Computer(2), Contact(3), Group(4),
	OU(5), DnsNode(6), DnsZone(7), GroupPolicy(8), Site(9), DynamicDistributionGroup(10) //Values have to be in continuous order
	;
	
	/**
	 * Set once in the constructor; every lookup below compares against these two fields.
	 */
	public Long id;
	public Long maskValue;
	/**
	 * The static initializer replaces the -1 with the last constant's id, which is 10.
	 */
	public static int highValue = -1;

	private ObjectType(Integer id) {
		this.id = Long.valueOf(id);
		// Other (id 0) gets mask 0 and every other constant gets bit id-1. For example, DnsZone
		// with id 7 gets 1<<6 = 64, and GroupPolicy with id 8 gets 128.
		this.maskValue = (id == 0) ? 0L : Long.valueOf(1 << (id - 1));
	}

	static {
		// Reads the last declared constant, so highValue equals the largest id only while
		// constants stay in ascending, gapless id order.
		highValue = (int) values()[values().length - 1].id.longValue();
	}

	public static ObjectType parse(String objectName) {
		ObjectType objectType = Other;
		// Removes every "custom_" occurrence, so "custom_user" matches as "user"; a null
		// objectName throws NullPointerException here.
		objectName = objectName.replace("custom_", "");
		if ("user".equalsIgnoreCase(objectName)) {
			objectType = User;
		} else if ("organizationalunit".equalsIgnoreCase(objectName)) {
			objectType = OU;
		} else if ("ou".equalsIgnoreCase(objectName)) {
			objectType = OU;
		} else if ("contact".equalsIgnoreCase(objectName)) {
			objectType = Contact;
		} else if ("computer".equalsIgnoreCase(objectName)) {
			objectType = Computer;
		} else if ("group".equalsIgnoreCase(objectName)) {
			objectType = Group;
		} else if ("dnsNode".equalsIgnoreCase(objectName)) {
			objectType = DnsNode;
		} else if ("dnsZone".equalsIgnoreCase(objectName)) {
			objectType = DnsZone;
		} else if ("grouppolicy".equalsIgnoreCase(objectName)) {
			objectType = GroupPolicy;
		} else if ("site".equalsIgnoreCase(objectName)) {
			objectType = Site;
		} else if ("rangedAttr".equalsIgnoreCase(objectName)) {
			objectType = Other;
		} else if ("bitlocker".equalsIgnoreCase(objectName)) {
			objectType = Other;
		} else if (objectName.endsWith("GPLinksAttr")) {
			objectType = Other;
		} else if ("dynamicDistributionGroup".equalsIgnoreCase(objectName)) {
			objectType = DynamicDistributionGroup;
		}
		return objectType;
	}

	/**
	 * Only an exact single-bit mask matches. A combined mask such as 3 (User and Computer) returns
	 * Other, and 0 matches Other's own mask; a null argument throws on unboxing.
	 */
	public static ObjectType parse(Long objectTypeMaskValue) {
		ObjectType[] objectTypes = values();
		for (Integer i = 0; i < objectTypes.length; i++) {
			if (objectTypes[i].maskValue.longValue() == objectTypeMaskValue.longValue()) {
				return objectTypes[i];
			}
		}
		return Other;
	}

	/**
	 * Ids outside 0 to 10 fall through to Other; a null argument throws on unboxing.
	 */
	public static ObjectType parse(Integer objectTypeId) {
		ObjectType[] objectTypes = values();
		for (Integer i = 0; i < objectTypes.length; i++) {
			if (objectTypes[i].id.intValue() == objectTypeId.intValue()) {
				return objectTypes[i];
			}
		}
		return Other;
	}

	/**
	 * Each type owns a 2048-wide block starting at (id-1)*2048, and the result is that type's bit,
	 * not its id. For example, 5000 lies in 4096..6143, so it maps to Contact and returns 4;
	 * negative values or values of 20480 and above return 0.
	 */
	public static long getObjectTypeFromMask(int mask) {
		long objectType = Other.maskValue;
		if (0 <= mask && mask < 2048)
			objectType = User.maskValue;
		else if (2048 <= mask && mask < 4096)
			objectType = Computer.maskValue;
		else if (4096 <= mask && mask < 6144)
			objectType = Contact.maskValue;
		else if (6144 <= mask && mask < 8192)
			objectType = Group.maskValue;
		else if (8192 <= mask && mask < 10240)
			objectType = OU.maskValue;
		else if (10240 <= mask && mask < 12288)
			objectType = DnsNode.maskValue;
		else if (12288 <= mask && mask < 14336)
			objectType = DnsZone.maskValue;
		else if (14336 <= mask && mask < 16384)
			objectType = GroupPolicy.maskValue;
		else if (16384 <= mask && mask < 18432)
			objectType = Site.maskValue;
		else if (18432 <= mask && mask < 20480)
			objectType = DynamicDistributionGroup.maskValue;
		return objectType;
	}
	
	/**
	 * Only input 64 gives a non-zero offset (1280); getTypeforJsTypes branches on the same value.
	 */
	public static int getOffsetforJsTypes(int objecttype) {
		int offsetToReturn = 0;
		if (objecttype == 64) {
			offsetToReturn = 1280;
		}
		return offsetToReturn;
	}
	
	/**
	 * 64 is DnsZone's mask and 7 is its id, so for that one input this maps a mask back to an id;
	 * any other input gives 0.
	 */
	public static int getTypeforJsTypes(int objecttype) {
		int objectTypeToReturn = 0;
		if (objecttype == 64) {
			objectTypeToReturn = 7;
		}
		return objectTypeToReturn;
	}
	/**
	 * Inverse of getObjectTypeFromMask: getAttrMask(3, 904) = 2*2048+904 = 5000, which maps back
	 * to Contact. moduloMask must stay in 0..2047 to remain inside the block, and objectType 0
	 * gives a negative result.
	 */
	public static Integer getAttrMask(Integer objectType, Integer moduloMask)
	{
		return (objectType - 1) * 2048 + moduloMask;
	}
	
	/**
	 * Maps an id to its message-bundle key; ids with no matching constant, including Other's 0,
	 * return "".
	 */
	public static String getObjectTypeName(int objectType) {
		if (objectType == User.id.longValue()) {
			return "rmp.recovery.User";
		} else if (objectType == Computer.id.longValue()) {
			return "rmp.recovery.Computer";
		} else if (objectType == Contact.id.longValue()) {
			return "rmp.recovery.Contact";
		} else if (objectType == Group.id.longValue()) {
			return "rmp.recovery.Group";
		} else if (objectType == OU.id.longValue()) {
			return "rmp.recovery.Container_OU";
		} else if (objectType == DnsNode.id.longValue()) {
			return "rmp.recovery.DNS_Node";
		} else if (objectType == DnsZone.id.longValue()) {
			return "rmp.recovery.DNS_Zone";
		} else if (objectType == GroupPolicy.id.longValue()) {
			return "rmp.recovery.Group_Policy";
		} else if (objectType == Site.id.longValue()) {
			return "rmp.recovery.Site";
		} else if (objectType == DynamicDistributionGroup.id.longValue()) {
			return "rmp.recovery.DynamicDistributionGroup";
		} 
		return "";
	}

	/**
	 * Resolves the key from getObjectTypeName in the JavaScript message bundle for the default
	 * locale, not a caller-supplied locale.
	 */
	public static String geti18nTypeName(int objectType) {
	    JsMessage rBundle = ResourceBundleMgr.getInstance().getJsMessageBundle(I18NUtil.getDefaultLocale());
		return rBundle.getString(getObjectTypeName(objectType));
	}
	
	/**
	 * Fixed English labels, not localized; OU is labelled "Container/OU".
	 */
	public static String getObjectName(int objectType) {
		if (objectType == User.id.longValue()) {
			return "User";
		} else if (objectType == Computer.id.longValue()) {
			return "Computer";
		} else if (objectType == Contact.id.longValue()) {
			return "Contact";
		} else if (objectType == Group.id.longValue()) {
			return "Group";
		} else if (objectType == OU.id.longValue()) {
			return "Container/OU";
		} else if (objectType == DnsNode.id.longValue()) {
			return "DNSNode";
		} else if (objectType == DnsZone.id.longValue()) {
			return "DNSZone";
		} else if (objectType == GroupPolicy.id.longValue()) {
			return "GroupPolicy";
		} else if (objectType == Site.id.longValue()) {
			return "Site";
		} else if (objectType == DynamicDistributionGroup.id.longValue()) {
			return "DynamicDistributionGroup";
		}
		return "";
	}
	
	/**
	 * Site and DynamicDistributionGroup have no icon class and return "", the same as unknown ids.
	 */
	public static String getObjectIcon(int objectType) {
		if (objectType == User.id.longValue()) {
			return "icn-home-users";
		} else if (objectType == Computer.id.longValue()) {
			return "icn-home-computers";
		} else if (objectType == Contact.id.longValue()) {
			return "icn-home-contacts";
		} else if (objectType == Group.id.longValue()) {
			return "icn-home-group";
		} else if (objectType == OU.id.longValue()) {
			return "icn-home-ou";
		} else if (objectType == DnsNode.id.longValue()) {
			return "icn-home-dnsnode";
		} else if (objectType == DnsZone.id.longValue()) {
			return "icn-home-dnszone";
		} else if (objectType == GroupPolicy.id.longValue()) {
			return "icn-home-grouppolicy";
		} else if (objectType == Site.id.longValue()) {
			return "";
		} else if (objectType == DynamicDistributionGroup.id.longValue()) {
			return "";
		}
		return "";
	}
}
