package com.calvodex.o365.server.management.handler.powershell;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.o365.server.powershell.NativeException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ExchangeOperationHandlerTest {

    @Test
    void eachPendingObjectIsTakenAndItsResultRecorded() {
        LinkedList<HashMap<String, String>> pending = new LinkedList<>(List.of(new HashMap<>(Map.of("identity", "erin@example.com"))));
        List<Object> recorded = new ArrayList<>();
        ExchangeOperationHandler handler = new ExchangeOperationHandler() {
            @Override
            public boolean hasNext() {
                return !pending.isEmpty();
            }

            @Override
            public HashMap<String, String> getNextInputObject() {
                return pending.peek();
            }

            @Override
            public void updateResult(Hashtable result, NativeException exception) {
                recorded.add(result.get("identity"));
                pending.remove();
            }

            @Override
            public void releaseResources() {
            }
        };
        handler.cmdletHandler = new ArrayList<>();
        handler.run();
        assertEquals(List.of("erin@example.com"), recorded);
    }
}
