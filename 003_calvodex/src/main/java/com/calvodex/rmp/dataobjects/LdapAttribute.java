/*
 * Lists LDAP attribute kinds, each paired with a fixed integer id in ldapAttributeId, with Other
 * carrying -1. All 36 ids are distinct but follow no declaration order, so ordinal() and
 * ldapAttributeId never match up and cannot stand in for each other.
 */
package com.calvodex.rmp.dataobjects;

public enum LdapAttribute {
	manager (44),
	managedBy (61),
	member(74),
	memberOf(12),
	managedObjects (13),
	directReports (14),
	distinguishedName(52),
	RangedAttrs(82),
	Other(-1),
	dnsRecord(84),
	Records(87),
	Gpo(93),
	BitLocker(70),
	Co (21),
	CountryCode(94),
	LogonHours(26),
	UserAccountControl (24),
	Name(11),
	samAccountName(23),
	userPrincipalName(22),
	ServicePrincipalName(91),
	PwdLastSet(95),
	nTSecurityDescriptor(47),
	homeMTA(141),
	homeMDB(140),
	customAttributeStart(225),
	gpBackLinks(100),
	gpLink(77),
	msExchModeratedByLink(162),
	msExchModeratedObjectsBL(163),
	reportToOriginator(192),
	reportToOwner(193),
	msExchPoliciesExcluded(127),
	msExchPoliciesIncluded(164),
	proxyAddresses(130),
	primaryGroup(49)
	;

	LdapAttribute(Integer ldapAttributeId){
		this.ldapAttributeId = ldapAttributeId;
	}

	public Integer ldapAttributeId;
}
