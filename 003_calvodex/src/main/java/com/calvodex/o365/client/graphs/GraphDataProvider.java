/*
 * Builds the chart model for a graph component. It chooses a resource bundle for the caller's
 * locale, asks GraphHandler for the graph data, and then adds a chart-type name and a translated
 * axis title to the returned object. Errors go into the result under "eSTATUS" instead of being
 * thrown, so the caller always gets a JSON object back.
 */
package com.calvodex.o365.client.graphs;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.graphs.GraphHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class GraphDataProvider implements ComponentDataProvider
{

    private boolean isDataAvailable = false;
    private static Logger logger = Logger.getLogger("O365Logger");

    public boolean isDataAvailable()
    {
        return isDataAvailable;
    }

    public JSONObject getDataModel(HttpServletRequest request, JSONObject dataModel)
    {
        try
        {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();

            JSONObject requestDetails = new JSONObject();
            requestDetails.put("DATA_MODEL", dataModel);
            JSONObject model = new JSONObject();
            try
            {
                String locale = null;
                JSONObject params = null;
                // The locale comes from the "locale" field of the JSON in the "params" request
                // parameter. When present it takes precedence over the per-user locale, which is
                // used only when no user credential is set and the model carries a "userId".
                if (request != null)
                {
                    params = (request.getParameter("params") == null) ? null : new JSONObject(request.getParameter("params"));
                    locale = (params == null) ? null : ((params.has("locale")) ? params.getString("locale") : null);
                }
                if (locale != null)
                {
                    rb = I18N.getInstance().getBundle(I18NUtil.getLocale(locale));
                }
                else if (AuthUtil.getUserCredential() == null && dataModel.has("userId"))
                {
                    rb = I18N.getInstance().getBundle(PersonalizeHandler.getLocaleForUser(dataModel.getLong("userId"), (HttpServletRequest) dataModel.get("REQUEST")));
                }
                // From here on dataModel is the object GraphHandler returned, not the caller's;
                // requestDetails still holds the original under "DATA_MODEL".
                dataModel = GraphHandler.getGraphData(requestDetails, rb);
                if (dataModel.has("GRAPH_DATA_MODEL"))
                {
                    model = dataModel.getJSONObject("GRAPH_DATA_MODEL");
                }
                else
                {
                    dataModel.put("eSTATUS", rb.getString("o365.charts.no_data_available"));
                }
            }
            catch (Exception e)
            {
                // If the failure happened before getGraphData returned, this status is written
                // onto the caller's original object.
                dataModel.put("eSTATUS", e.getMessage());
            }
            // Type codes map 0 to bar, 1 and 2 to column, 3 to pie and 4 to line; any other code
            // leaves gtype unset. model stays empty when there is no GRAPH_DATA_MODEL, so this
            // step and the axis title step are both skipped then.
            if (model.has("type"))
            {
                if (model.getLong("type") == 0L)
                {
                    dataModel.put("gtype", "bar");
                }
                if (model.getLong("type") == 1L)
                {
                    dataModel.put("gtype", "column");
                }
                if (model.getLong("type") == 2L)
                {
                    dataModel.put("gtype", "column");
                }
                if (model.getLong("type") == 3L)
                {
                    dataModel.put("gtype", "pie");
                }
                if (model.getLong("type") == 4L)
                {
                    dataModel.put("gtype", "line");
                }
            }
            // axis_title holds a resource key, translated with the same bundle chosen above.
            if (model.has("axis_title"))
            {
                dataModel.put("axis_title", rb.getString(model.getString("axis_title")));
            }
        }
        catch (Exception e)
        {
            // Failures here are only logged, and the partly filled model is still returned.
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return dataModel;
    }

}
