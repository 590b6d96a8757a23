package com.calvodex.o365.server.management.operation.cmdlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.o365.server.management.operation.Parameter;
import java.util.Hashtable;
import java.util.List;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AbstractCmdletImplTest {

    @Test
    void aMacroOnlyTextValueIsQuotedWhole() throws Exception {
        Parameter name = new Parameter();
        name.setName("DisplayName");
        name.setCmdletParamName("DisplayName");
        name.setCloseWithQuotes(true);
        name.setMacroReplacementOnly(true);
        ExchangeCmdletImpl operation = new ExchangeCmdletImpl(1L, "Set-Mailbox -DisplayName %displayname%", null);
        operation.setContainsMacro(true);
        operation.setParameterList(List.of(name));
        assertEquals("Set-Mailbox -DisplayName \"Sales Team\"", operation.constructCmdlet(new JSONObject().put("DisplayName", "Sales Team"), new Hashtable()));
    }
}
