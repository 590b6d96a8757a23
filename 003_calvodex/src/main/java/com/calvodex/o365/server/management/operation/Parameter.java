/*
 * Mutable description of one operation parameter, filled through setters and read through getters
 * with no checks between them. It carries the parameter's several names (plain, case-preserving,
 * cmdlet and REST API), its column data type, a default value, messages for null and wrong values,
 * and a rule id. Its flags cover nullability, quoting, identity, mandatory, ignored, read-only,
 * macro-only replacement and the summary view.
 */
package com.calvodex.o365.server.management.operation;

import com.calvodex.o365.server.db.ColumnDataType;

public class Parameter {

    private boolean nullable;
    private boolean closeWithQuotes;
    private boolean identity;
    private boolean mandatory;
    private boolean ignored;
    private boolean macroReplacementOnly;
    /**
     * Kept as a String whatever the data type; it stays null until set.
     */
    private String defaultValue;
    private String msgIfNull;
    private String msgIfWrong;
    /**
     * Null until setDataType is called.
     */
    private ColumnDataType dataType;
    private String name;
    /**
     * Explicitly false, which matches the default every other boolean field here gets.
     */
    private boolean readOnly = false;
    /**
     * Set independently of name; nothing here keeps the two in sync.
     */
    private String nameWithCase;
    /**
     * Like restApiParamName below, this is null until set, and nothing here falls back to name.
     */
    private String cmdletParamName;

    private String restApiParamName;

    /**
     * A Long, so it stays null when no rule id is set, and == against another Long compares
     * references, not values.
     */
    private Long ruleId;
    private boolean includeInSummaryView;

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getName() {
        return name;
    }

    public ColumnDataType getDataType() {
        return dataType;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isCloseWithQuotes() {
        return closeWithQuotes;
    }

    public boolean isIdentity() {
        return identity;
    }

    public boolean isMandatory() {
        return mandatory;
    }
    public boolean isIgnored() {
        return ignored;
    }
    public String getMsgIfNull() {
        return msgIfNull;
    }
    public String getMsgIfWrong() {
        return msgIfWrong;
    }
    public Long getRuleId() {
        return ruleId;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getCmdletParamName(){
        return this.cmdletParamName;
    }

    public String getRestApiParamName(){
        return this.restApiParamName;
    }

    public String getNameWithCase(){
        return nameWithCase;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
    public void setDataType(ColumnDataType dataType) {
        this.dataType = dataType;
    }
    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }
    public void setCloseWithQuotes(boolean closeWithQuotes) {
        this.closeWithQuotes = closeWithQuotes;
    }
    public void setIdentity(boolean identity) {
        this.identity = identity;
    }
    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }
    public void setMsgIfNull(String msgIfNull) {
        this.msgIfNull = msgIfNull;
    }
    public void setMsgIfWrong(String msgIfWrong) {
        this.msgIfWrong = msgIfWrong;
    }
    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }
    
    public void setCmdletParamName(String cmdletParamName){
        this.cmdletParamName = cmdletParamName;
    }

    public void setRestApiParamName(String restApiParamName){
        this.restApiParamName = restApiParamName;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }
    
    public void setNameWithCase(String nameWithCase){
        this.nameWithCase = nameWithCase;
    }

    public boolean isIncludeInSummaryView() {
        return includeInSummaryView;
    }

    public void setIncludeInSummaryView(boolean includeInSummaryView) {
        this.includeInSummaryView = includeInSummaryView;
    }
    
    public void setMacroReplacementOnly(boolean macroReplacementOnly) {
        this.macroReplacementOnly = macroReplacementOnly;
    }

    public boolean isMacroReplacementOnly() {
        return macroReplacementOnly;
    }
}
