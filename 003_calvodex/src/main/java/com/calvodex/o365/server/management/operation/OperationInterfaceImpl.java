/*
 * Stores an operation's settings as plain fields with pass-through getters and setters, leaving
 * validate and executeOperation to subclasses. The id is fixed by the constructor and has no
 * getter here. getOperationType exists only on this class, not on the interface.
 */
package com.calvodex.o365.server.management.operation;

import com.calvodex.o365.server.rules.Rule;

import java.util.List;

public abstract class OperationInterfaceImpl implements OperationInterface{
    
    private Long operationId;
    private String operationTitle;
    private Long operationType;
    private boolean breakOnFailure;
    private boolean containsMacro;
    private List<Parameter> parameterList;
    private List<String> outputParams;
    /**
     * Protected so that subclasses can read the rules directly instead of going through the
     * getters.
     */
    protected Rule availabilityRule;
    protected Rule valueRule;

    /**
     * A Boolean rather than a boolean, so it is null until set and isDelayOperation then returns
     * null; unboxing that result in a condition throws a NullPointerException.
     */
    private Boolean delayOperation;

    public OperationInterfaceImpl(Long operationId){
        this.operationId = operationId;
    }

    public String getOperationTitle(){
        return this.operationTitle;
    }
    public boolean breakOnFailure(){
        return this.breakOnFailure;
    }
    public boolean containsMacro(){
        return this.containsMacro;
    }
    /**
     * Returns the stored list itself; nothing here copies or checks it, and it stays null until
     * set.
     */
    public List<Parameter> getParameterList(){
        return this.parameterList;
    }
    public List<String> getOutputParams(){
        return this.outputParams;
    }

    public Rule getAvailabilityRule(){
        return availabilityRule;
    }

    public Rule getValueRule(){
        return valueRule;
    }

    public Long getOperationType(){
        return this.operationType;
    }

    public void setOperationTitle(String operationTitle){
        this.operationTitle = operationTitle;
    }
    public void setBreakOnFailure(boolean breakOnFailure){
        this.breakOnFailure = breakOnFailure;
    }
    public void setContainsMacro(boolean containsMacro){
        this.containsMacro = containsMacro;
    }
    public void setParameterList(List<Parameter> parameterList){
        this.parameterList = parameterList;
    }
    public void setOutputParams(List<String> outputParams){
        this.outputParams = outputParams;
    }

    public void setAvailabilityRule(Rule availabilityRule){
        this.availabilityRule = availabilityRule;
    }

    public void setValueRule(Rule valueRule){
        this.valueRule = valueRule;
    }

    public void setOperationType(Long operationType){
        this.operationType = operationType;
    }

    public void setDelayOperation(Boolean delayOperation){
        this.delayOperation = delayOperation;
    }

    public Boolean isDelayOperation(){
        return this.delayOperation;
    }
}
