package com.calvodex.o365.server.management.handler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class CmdletHandlerTest {

    @Test
    void aSharedMailboxNameWithASpaceIsLookedUpWhole() {
        CmdletHandler handler = new CmdletHandler();
        handler.cmdlet = "Set-Mailbox";
        handler.objectType = "SHARED_MAILBOXES";
        handler.isDefaultAppend = true;
        handler.addInputAttribute("Identity");
        handler.addIdentityAttribute("Identity");
        handler.closeAttributeWithQuote("Identity");
        String cmdlet = handler.build().getCmdletForInput(new HashMap<>(Map.of("identity", "Sales Team")));
        assertTrue(cmdlet.startsWith("$mailbox = Get-Mailbox -Identity \"Sales Team\";"), cmdlet);
    }
}
