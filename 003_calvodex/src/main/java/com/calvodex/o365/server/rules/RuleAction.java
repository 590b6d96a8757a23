package com.calvodex.o365.server.rules;

/**
 * What a Rule does once an object has been checked against it: whenSuccess when the object
 * satisfies the rule, whenFailure otherwise.
 */
public interface RuleAction {

    public void whenSuccess();

    public void whenFailure();
}
