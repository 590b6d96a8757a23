package com.calvodex.o365.server.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OperatorTest {

    @Test
    void everyOperatorIsFoundByItsOwnCode() {
        for (Operator operator : Operator.values()) {
            assertEquals(operator, Operator.getOperator(operator.getOperator()));
        }
    }
}
