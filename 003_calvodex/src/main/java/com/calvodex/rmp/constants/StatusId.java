/*
 * Progress and error states of a backup, restore or rollback run, each with a numeric code. Every
 * code is a multiple of 256, from 256 up to 7936. getStatusIdFromErrorMessage turns an error text
 * into one of these codes.
 */
package com.calvodex.rmp.constants;

public enum StatusId
{

	InitiatingBackup(256L),
	ConnectingDC(512L),
	SearchingObjectChanges(768L),
	NoObjectsFound(1024L),
	PreparingData(1280L),
	ReadyToRollback(1792L),
	DomainStatus(2048L),
	BackedUpObjects(2304L),
	RecoveredObjects(2560L),
	InitiatingRollback(2816L),
	InitiatingRestore(3072L),
	AccessDeniedCredentials(3328L),
	InvalidCredentials(3584L),
	AuthenticationProblem(3840L),
	ServerNotOperational(4096L),
	ApplicationRestared(4352L),
	BackingUpLinkedAttributes(4608L),
	VerifyingBackLinkAttributes(4864L),
	AccessDenied(5120L),
	RollBackBackupDeleted(5376L),
	InitiateBackupRetention(5632L),
	RetentionComplete(5888L),
	BackingUpGPOLinkedAttributes(7168L),
	DomainFuncLevelNotSupported(7424L),
	NoFreeSpace(7680L),
	RepoNotConnected(7936L);
    
        public long value;

        StatusId(long value) {
            this.value = value;
        }

        public static long getStatusIdFromErrorMessage(String errorMsg) {
            try {
                // The checks run in order and the first substring found wins. The
                // no-admin-privilege text and the no-read-permission text both map to
                // AccessDeniedCredentials, and a message containing servers_not_operational gives
                // 4096.
                if (errorMsg.contains("invalid_user_pwd")) {
                    return InvalidCredentials.value;
                } else if (errorMsg.contains("user/system.no_adminprivilege")) {
                    return AccessDeniedCredentials.value;
                } else if (errorMsg.contains("no_read_permission")) {
                    return AccessDeniedCredentials.value;
                } else if (errorMsg.contains("servers_not_operational")) {
                    return ServerNotOperational.value;
                }
                // 0 matches no constant. Callers get 0 both for an unrecognised message and,
                // through the catch, for a null message, whose contains call throws.
                return 0L;
            } catch (Exception ex) {
               return 0L;
            }
        }

    
}
