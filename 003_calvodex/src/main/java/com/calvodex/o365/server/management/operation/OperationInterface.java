/*
 * Contract for one configurable management operation: its title, parameters, output names,
 * availability and value rules, flags, type and delay setting, with validate and executeOperation
 * both taking the JSON input.
 */
package com.calvodex.o365.server.management.operation;

import com.calvodex.o365.server.rules.Rule;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public interface OperationInterface {

    Logger LOGGER = Logger.getLogger("O365Logger");
    /**
     * Interface fields are implicitly public static final. These are boxed Long values, so compare
     * them with equals: 202L lies outside the range Long caches, and == would compare references.
     */
    Long CREATE = 1L; 
    Long ADD = 202L; 

    String getOperationTitle();
    boolean breakOnFailure();
    boolean containsMacro();
    List<Parameter> getParameterList();
    List<String> getOutputParams();
    Rule getAvailabilityRule();
    Rule getValueRule();

    void setOperationTitle(String operationTitle);
    void setBreakOnFailure(boolean breakOnFailure);
    void setContainsMacro(boolean containsMacro);
    void setParameterList(List<Parameter> parameterList);
    void setOutputParams(List<String> outputParams);

    Hashtable executeOperation(JSONObject input) throws Exception;

    void setAvailabilityRule(Rule availabilityRule);
    void setValueRule(Rule valueRule);
    void setOperationType(Long operationType);
    void setDelayOperation(Boolean delayOperation);
    Boolean isDelayOperation();

    void validate(JSONObject input) throws Exception;
}
