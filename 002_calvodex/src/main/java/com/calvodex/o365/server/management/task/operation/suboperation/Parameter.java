/*
 * Holds the settings of one sub-operation parameter as mutable state: its plain and cased names,
 * its cmdlet and REST API names, data type, default value, messages for null or wrong input, and
 * several flags. The setters do no checks, so callers fill an instance before use.
 * ExtendedExchangeCmdletImpl, for example, matches entries in a list of these by name, reads their
 * default values and changes the ignored flag while it runs.
 */
package com.calvodex.o365.server.management.task.operation.suboperation;

import com.calvodex.o365.server.db.ColumnDataType;

public class Parameter
{
    /**
     * Every boolean flag but readOnly relies on Java's default of false until its setter runs;
     * readOnly sets false explicitly.
     */
    private boolean nullable;
    private boolean closeWithQuotes;
    private boolean identity;
    private boolean mandatory;
    /**
     * ExtendedExchangeCmdletImpl sets this to false on the Group parameter during a run, and the
     * change stays on the object after that call.
     */
    private boolean ignored;
    /**
     * For AddToGroups and RemoveFromGroups, ExtendedExchangeCmdletImpl splits this on commas into
     * group names, so a null value there throws NullPointerException when it is split.
     */
    private String defaultValue;
    private String msgIfNull;
    private String msgIfWrong;
    private ColumnDataType dataType;
    /**
     * Callers such as ExtendedExchangeCmdletImpl compare this name without regard to case;
     * nameWithCase is set on its own and is not derived from it.
     */
    private String name;
    private String nameWithCase;
    private String cmdletParamName;
    private String restApiParamName;
    /**
     * Boxed, so it stays null when no rule is set, and callers must check for null before
     * unboxing.
     */
    private Long ruleId;
    private boolean includeInSummaryView;
    private boolean macroReplacementOnly;
    private boolean readOnly = false;

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getName() {
        return name;
    }

    public ColumnDataType getDataType() {
        return dataType;
    }

    public boolean isNullable()
    {
        return nullable;
    }

    public boolean isCloseWithQuotes()
    {
        return closeWithQuotes;
    }

    public boolean isIdentity()
    {
        return identity;
    }

    public boolean isMandatory()
    {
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

    public String getCmdletParamName() {
        return cmdletParamName;
    }

    public String getRestApiParamName() {
        return restApiParamName;
    }

    public String getNameWithCase() {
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

    public void setCmdletParamName(String cmdletParamName) {
        this.cmdletParamName = cmdletParamName;
    }

    public void setRestApiParamName(String restApiParamName) {
        this.restApiParamName = restApiParamName;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    public void setNameWithCase(String nameWithCase) {
        this.nameWithCase = nameWithCase;
    }

    public boolean isIncludeInSummaryView() {
        return includeInSummaryView;
    }

    public void setIncludeInSummaryView(boolean includeInSummaryView) {
        this.includeInSummaryView = includeInSummaryView;
    }

    public boolean isMacroReplacementOnly() {
        return macroReplacementOnly;
    }

    public void setMacroReplacementOnly(boolean macroReplacementOnly) {
        this.macroReplacementOnly = macroReplacementOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
