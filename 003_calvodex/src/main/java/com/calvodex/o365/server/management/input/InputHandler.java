/*
 * Declares how a task adds each input row to a data table, refreshes data columns, and registers
 * the parameters shown in a summary view.
 */
package com.calvodex.o365.server.management.input;

import java.util.Collection;
import java.util.Map;

public interface InputHandler
{
    public void addObjectToDataTable(Map<String, Object> currentInput, boolean statusInfoRequired) throws Exception;
    public void updateDataColumn() throws Exception;
    public void addSummaryViewParams(Collection<String> params);
}
