/*
 * Lets a management task run pluggable hooks that can adjust the preview query inputs, the select
 * columns and the cmdlet parameters before execution. The base hooks change nothing and return
 * true. Executor reads the handler classes configured for one task id from
 * O365MgmtTaskInterceptors, and it does this once, in its constructor. It then exposes the same
 * hooks by calling each loaded handler in order. A handler returning false stops the chain for
 * that call, and an exception from a handler reaches the caller.
 */
package com.calvodex.o365.server.management;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public abstract class TaskInterceptor{
    /**
     * Default hook that leaves the inputs untouched; returning true lets an Executor chain go on
     * to the next handler.
     */
    public boolean modifyDataTableForPreview(List<JSONObject> uiInputs, List<Column> selectColumns) throws Exception {
        return true;
    }

    public boolean modifyCmdletParamsForExecution(JSONObject inputAttributesVsValues) throws Exception
    {
        return true;
    }

    public boolean modifyCmdletParamsForExecution(HashMap<String, String> inputAttributesVsValues) throws Exception {
        return true;
    }

    public static class Executor extends TaskInterceptor {
        /**
         * Filled only while the constructor runs. Each entry is a new instance of a configured
         * class, so that class needs an accessible no-argument constructor and must extend
         * TaskInterceptor.
         */
        private ArrayList<TaskInterceptor> handlers = new ArrayList<>();
        private Long taskId;
        public Executor(Long taskId){
            this.taskId = taskId;
            initHandlers();
        }

        private void initHandlers() {
            Criteria criteria = new Criteria(Column.getColumn("O365MgmtTaskInterceptors", "TASK_ID"), this.taskId, QueryConstants.EQUAL);
            try {
                DataObject dataObject = CommonUtil.getPersistence().get( "O365MgmtTaskInterceptors", criteria);
                // The rows are sorted before iterating so that handlers are added, and therefore
                // run, in PRIORITY order.
                dataObject.sortRows("O365MgmtTaskInterceptors", new SortColumn[]{new SortColumn("O365MgmtTaskInterceptors", "PRIORITY", false)});
                if(!dataObject.isEmpty()){
                    Iterator rows = dataObject.getRows("O365MgmtTaskInterceptors");
                    while(rows.hasNext()){
                        Row row = (Row) rows.next();
                        // A class that cannot be loaded or instantiated is skipped; the handlers
                        // after it are still loaded.
                        try {
                            Class<?> clazz = Class.forName((String)row.get("HANDLER_CLASS"));
                            handlers.add((TaskInterceptor) clazz.newInstance());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                // If the query itself fails, handlers stays empty and every hook on this Executor
                // calls nothing.
                e.printStackTrace();
            }
        }

        @Override
        public boolean modifyDataTableForPreview(List<JSONObject> uiInputs, List<Column> selectColumns) throws Exception {
            // All handlers receive the same list objects, so changes made by an earlier handler
            // are visible to later ones. The first false return skips the remaining handlers.
            for(TaskInterceptor interceptor : handlers){
                if (!interceptor.modifyDataTableForPreview(uiInputs, selectColumns)){
                    break;
                }
            }
            return false;
        }

        @Override
        public boolean modifyCmdletParamsForExecution(JSONObject inputAttributesVsValues) throws Exception
        {
            for(TaskInterceptor handler : handlers)
            {
                // The JSON object is shared and changed in place along the chain, which stops at
                // the first handler returning false.
                if(!handler.modifyCmdletParamsForExecution(inputAttributesVsValues))
                {
                    break;
                }
            }
            return false;
        }

        @Override
        public boolean modifyCmdletParamsForExecution(HashMap<String, String> inputAttributesVsValues) throws Exception {
            for(TaskInterceptor interceptor : handlers){
                // The map overload chains the same way, and entries a handler adds or changes are
                // seen by the handlers after it.
                if (!interceptor.modifyCmdletParamsForExecution(inputAttributesVsValues)){
                    break;
                }
            }
            return false;
        }
    }
}
