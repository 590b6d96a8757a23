package com.calvodex.o365.server.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OperatorTest {

    @Test
    void everyOperatorIsFoundByItsOwnCode() {
        for (Operator operator : Operator.values()) {
            assertEquals(operator, Operator.getOperator(operator.getOperator()));
        }
    }

    @Test
    void aLikeValueIsMatchedAsLiteralText() {
        assertFalse(new Condition("1", "NAME", Operator.LIKE, "v1.0").validate("v100"));
        assertTrue(new Condition("1", "NAME", Operator.LIKE, "(draft").validate("Plan (draft 2)"));
    }
}
