package com.calvodex.rmp.recovery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The userAccountControl value that a restore writes to enable an account. */
class RecoverySpecialTest {

    @Test
    void aDisabledAccountsControlValueComesBackEnabled() {
        assertEquals("512", RecoverySpecial.checkAndEnableUserAccount("514"));
    }
}
