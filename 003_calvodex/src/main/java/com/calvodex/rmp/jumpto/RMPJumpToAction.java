/*
 * Struts dispatch action with two JSON endpoints, each fetching the request's product settings
 * from JumpToHandler and sorting them. One writes that sorted list as it is. The other runs a
 * connection test on each entry flagged IS_INTEGRATED, records "up" or "down" in SERVER_STATUS,
 * and writes the annotated list. Both write the response body directly.
 */
package com.calvodex.rmp.jumpto;

import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.rmp.common.LogWriter;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class RMPJumpToAction extends DispatchAction {

    public ActionForward getADSProductDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        JSONObject requestJSON;
        try {
            // The "req" parameter is parsed before anything is written, so malformed JSON throws
            // here and the request ends with only a log entry and no body.
            requestJSON = new JSONObject(request.getParameter("req"));
            response.setContentType("application/json;charset=utf-8");
            PrintWriter out = response.getWriter();

            JSONArray productList = JSONUtil.sortJSONArray(JumpToHandler.getProductSettingsWOP(request));
            out.print(productList.toString());
        }catch (Exception e){
            LogWriter.general.severe("JumpTo getting ADSProduct details "+e);
            e.printStackTrace();
        }
        // A null forward tells Struts the response has already been written.
        return null;
    }

    public ActionForward getIntegratedProductsStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONArray integratedProductsArray = null;
        try{
            integratedProductsArray = JSONUtil.sortJSONArray(JumpToHandler.getProductSettingsWOP(request));
            response.setContentType("application/json;charset=utf-8");
            String arrowClass = null;
            for(int i=0; i<integratedProductsArray.length(); i++){
                JSONObject json = integratedProductsArray.getJSONObject(i);
                if(json.has("IS_INTEGRATED")){
                    try{
                        // Any exception from the test counts as "down"; a normal return counts as
                        // "up".
                        JumpToHandler.testConnection(json, false);
                        arrowClass = "up";

                    }catch(Exception e){
                        arrowClass = "down";
                    }
                    json.put("SERVER_STATUS", arrowClass);
                    // getString throws if TARGET is absent, which ends the loop and sends an
                    // error status instead of the list.
                    json.put("TARGET", json.getString("TARGET"));
                    // Stores the modified entry back at its own index, so the array's order and
                    // length stay the same.
                    integratedProductsArray.put(i, json);
                }
            }
            response.getWriter().print(integratedProductsArray.toString());
        }catch (Exception e){
            e.printStackTrace();
            // A failure before the final print gives a 500 status with an empty body.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return mapping.findForward(null);
    }
}
