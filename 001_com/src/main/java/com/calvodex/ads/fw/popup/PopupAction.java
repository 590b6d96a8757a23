/*
 * Serves popup requests as Struts DispatchAction methods. getConfigData writes its JSON straight
 * to the response and returns null, so Struts does no forward. The other three methods return a
 * named forward, and add the suffix "FT" to that name when isFlatTheme is "true".
 * getDataModelUIDesign and getSummaryView also leave request attributes for the view that is
 * forwarded to.
 */
package com.calvodex.ads.fw.popup;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.popup.datamodel.DataModel;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class PopupAction extends DispatchAction {

        /**
         * Logger shared by every handler here; failures are logged at WARNING with only the
         * exception message.
         */
        private static Logger out = Logger.getLogger("ADSLogger");

        /**
         * The reply is a one-element JSON array, e.g. [
         * {"module":"PopupSelection","objType":"jsonstring","objString":{...}} ], holding the
         * selection's own JSON under objString.
         */
        public ActionForward getConfigData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
            try {
                // A missing popupId falls back to selection 1; a non-numeric value throws, is
                // logged and answered with an error status and an empty body.
                Long popupId = request.getParameter("popupId")!=null ?new Long(request.getParameter("popupId")):1L;
                PopupSelection popupSelection = PopupSingleton.getInstance().getPopupSelection(popupId);
                JSONObject msgObj = new JSONObject();

                msgObj.put("module", "PopupSelection");
                msgObj.put("objType", "jsonstring");
                msgObj.put("objString", popupSelection.toJSONObject());
                // The square brackets wrap the single message object into an array.
                String configData = "[ "+ msgObj.toString() + " ]";
                response.setContentType("application/json");
                response.getOutputStream().print(configData);
            }
            catch(Exception e) {
                out.log(Level.WARNING,"Exception occured at PopupAction.getConfigData "+e.getMessage());
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            return null;
        }


        /**
         * Boolean.parseBoolean gives false for a missing parameter or any value other than "true",
         * ignoring case, so the default is the non-flat header.
         */
        public ActionForward getPopupHeader(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
            boolean isFlatTheme = Boolean.parseBoolean(request.getParameter("isFlatTheme"));
            String forward = isFlatTheme ? "headerDesignFT" : "headerDesign";
            return mapping.findForward(forward);
        }
        /**
         * Builds request parameters from the "params" JSON, loads the matching data model into the
         * request and forwards to the tile recorded for the view model. A parse or lookup failure
         * is logged, and the tile lookup still runs afterwards.
         */
        public ActionForward getDataModelUIDesign(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
            boolean isFlatTheme = Boolean.parseBoolean(request.getParameter("isFlatTheme"));
            String paramString =  request.getParameter("params");
            // Stays null if the JSON cannot be parsed, and in that case null is what gets passed
            // to getObjectViewModelInfo below.
            Integer objViewModelId = null;
            try
                {
                    JSONObject json = new JSONObject(paramString);
                    String searchString = (String)json.opt("searchText");
                    String domainName = (String)json.opt("domainName");
                    // The value is URI-decoded and then script-escaped before it goes back into
                    // the JSON. Keys that are absent come back from opt as null and are left as
                    // they are.
                    if(searchString!=null){json.put("searchText", StrUtil.scriptEscapeUtil(StrUtil.decodeURIComponent(searchString)));}
                    if(domainName!=null){json.put("domainName", StrUtil.scriptEscapeUtil(StrUtil.decodeURIComponent(domainName)));}
                    PopupReqParams popupReqParams = new PopupReqParams(json);
                    // The current user's login id is set on the params before getDataModel runs,
                    // so the model is built for that user.
                    Long loginId = AuthUtil.getUserCredential().getLoginId();
                    popupReqParams.setLoginId(loginId);
                    // The id is read before getDataModel runs, so a failure in getDataModel still
                    // leaves it set for the tile lookup.
                    objViewModelId = popupReqParams.getViewModelId();
                    DataModel iDataModel = PopupManager.getDataModel(popupReqParams);
                    request.setAttribute("IDataModel", iDataModel);
                }
                catch(Exception e) {
                    out.log(Level.WARNING,"Exception occured at PopupAction.getDataModelUIDesign "+e.getMessage());
                }
                Hashtable hash  = PopupSingleton.getInstance().getObjectViewModelInfo( objViewModelId);
                String view = (String) hash.get("TILE_NAME");
                // For example, a TILE_NAME of "userList" becomes the forward "userListFT" in the
                // flat theme.
                String forward = isFlatTheme ? view + "FT" : view;
                return mapping.findForward(forward);

        }

        /**
         * If decoding or JSON parsing fails, the failure is logged, no selectedObjects attribute
         * is set, and the summary forward is still returned.
         */
        public ActionForward getSummaryView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
            boolean isFlatTheme = Boolean.parseBoolean(request.getParameter("isFlatTheme"));
            String forward = isFlatTheme ? "summaryViewFT" : "summaryView";
            String selectedObjects = request.getParameter("selectedObjects");
            selectedObjects = StrUtil.decodeURIComponent(selectedObjects);
            try
               {
                  JSONObject selectedObjectsJSON = new JSONObject(selectedObjects);
                  request.setAttribute("selectedObjects", selectedObjectsJSON);
               }
               catch(Exception e)
               {
                   out.log(Level.WARNING,"Exception occured at PopupAction.getSummaryView "+e.getMessage());
               }
            return mapping.findForward(forward);
        }


    }
