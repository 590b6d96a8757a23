/*
 * Defines per-task hooks that can change preview data and cmdlet parameters, plus a composite
 * Executor that runs every hook configured for a task. Executor loads the handler classes named in
 * the task's O365MgmtTaskInterceptor rows, ordered by PRIORITY, and calls each in turn; a handler
 * returning false stops the chain for that call. Exceptions thrown by handlers pass straight to
 * the caller.
 */
package com.calvodex.o365.server.management;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class TaskInterceptor
{
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Default hooks change nothing and return true, which lets an Executor go on to the next
     * handler; subclasses override only the hooks they need.
     */
    public boolean modifyDataTableForPreview(List<JSONObject> uiInputs, List<Column> selectColumns) throws Exception
    {
        return true;
    }

    public boolean modifyCmdletParamsForExecution(JSONObject inputAttributesVsValues) throws Exception
    {
        return true;
    }

    public boolean modifyCmdletParamsForExecution(HashMap<String, String> inputAttributesVsValues) throws Exception
    {
        return true;
    }

    public static class Executor extends TaskInterceptor
    {
        /**
         * Filled once from the constructor; calling order follows the PRIORITY sort.
         */
        private ArrayList<TaskInterceptor> handlers = new ArrayList<TaskInterceptor>();
        private Long taskId = null;

        public Executor(Long taskId)
        {
            this.taskId = taskId;
            initHandlers();
        }

        /**
         * Handlers are created by reflection, so each class needs an accessible no-arg
         * constructor; a class that fails to load or instantiate is logged and skipped while the
         * rest still load. A task with no rows gets an empty chain, and every hook then does
         * nothing.
         */
        private void initHandlers()
        {
            Criteria wCri = new Criteria(Column.getColumn("O365MgmtTaskInterceptor", "TASK_ID"), this.taskId, 0);
            try
            {
                DataObject dataObject = CommonUtil.getPersistence().get("O365MgmtTaskInterceptor", wCri);
                dataObject.sortRows("O365MgmtTaskInterceptor", new SortColumn[]{new SortColumn("O365MgmtTaskInterceptor", "PRIORITY", false)});
                if(!dataObject.isEmpty())
                {
                    Iterator rows = dataObject.getRows("O365MgmtTaskInterceptor");
                    while(rows.hasNext())
                    {
                        Row row = (Row)rows.next();
                        try
                        {
                            Class handlerClass= Class.forName((String)row.get("HANDLER_CLASS"));
                            handlers.add((TaskInterceptor)handlerClass.newInstance());
                        }
                        catch (Exception ex)
                        {
                            logger.log(Level.SEVERE, "Unable to load task interceptor " + row.get("HANDLER_CLASS") + " for task " + this.taskId, ex);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE,e.getMessage(),e);
            }
        }

        @Override
        public boolean modifyDataTableForPreview(List<JSONObject> uiInputs, List<Column> selectColumns) throws Exception
        {
            // Stops at the first handler that returns false; the Executor's own result is false
            // whatever the handlers return.
            for(TaskInterceptor handler : handlers)
            {
                if(!handler.modifyDataTableForPreview(uiInputs, selectColumns))
                {
                    break;
                }
            }
            return false;
        }

        @Override
        public boolean modifyCmdletParamsForExecution(JSONObject inputAttributesVsValues) throws Exception
        {
            // Same chaining as the preview hook; handlers edit the JSON object in place.
            for(TaskInterceptor handler : handlers)
            {
                if(!handler.modifyCmdletParamsForExecution(inputAttributesVsValues))
                {
                    break;
                }
            }
            return false;
        }

        @Override
        public boolean modifyCmdletParamsForExecution(HashMap<String, String> inputAttributesVsValues) throws Exception
        {
            // HashMap variant with the same chaining and result.
            for(TaskInterceptor handler : handlers)
            {
                if(!handler.modifyCmdletParamsForExecution(inputAttributesVsValues))
                {
                    break;
                }
            }
            return false;
        }
    }
}
