/*
 * Serves the dashboard's layout customization requests, each handler reading request parameters,
 * calling CustomizationHandler, TabsHandler, WidgetsHandler or WidgetOptions, and writing a
 * plain-text or JSON body straight to the response. DispatchAction routes each request to one of
 * these methods by name. Every handler returns null, so Struts forwards nowhere and the written
 * body is the whole reply. Most write handlers first compare LAYOUT_ID with
 * CustomizationHandler.getLoginUserLayoutId() and, on a mismatch, log and write HACKING_ATTEMPT
 * without touching any data. Failures are mostly caught, printed and leave the body empty, so
 * clients must handle an empty reply.
 */
package com.calvodex.ads.fw.layout;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.layout.customization.TabsHandler;
import com.calvodex.ads.fw.layout.customization.WidgetOptions;
import com.calvodex.ads.fw.layout.customization.WidgetsHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutCustomization extends DispatchAction {

	/**
	 * Used for the layout-mismatch log lines and, in a few handlers, for logging caught exceptions
	 * at INFO level.
	 */
	private static java.util.logging.Logger out = java.util.logging.Logger.getLogger(LayoutCustomization.class.getName());

	/**
	 * A missing LAYOUT_ID means create, and it skips the ownership check. A present one must equal
	 * the logged-in user's layout id or the request is rejected.
	 */
	public ActionForward addOrUpdateView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			String layoutId = request.getParameter("LAYOUT_ID");
			String layoutName = request.getParameter("LAYOUT_NAME");
			String layoutDesc = request.getParameter("LAYOUT_DESC");
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId();
			// Long.parseLong runs only when the id is present, so a non-numeric id throws
			// NumberFormatException into the catch and nothing is written.
			if(layoutId != null && Long.parseLong(layoutId) != loginLayoutId) {
				out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
				response.getWriter().write("HACKING_ATTEMPT");
				return null;
			}
			if (layoutId != null) {
				CustomizationHandler.addOrUpdateLayout(layoutName, layoutDesc, Long.parseLong(layoutId));
			} else {
				CustomizationHandler.addOrUpdateLayout(layoutName, layoutDesc, null);
			}
			// The client matches this exact marker string, so it must stay as written.
			response.getWriter().write("LAYOUT_UDPATED");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Writes back the id of the tab that was updated or created. This is the only handler that
	 * also sets status 500 on failure.
	 */
	public ActionForward addOrUpdateTab(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response) {
		try {
			String tabId = request.getParameter("TAB_ID");
			String tabName = request.getParameter("TAB_NAME");
			// LAYOUT_ID is required here: parseLong(null) throws, which lands in the catch and
			// yields a 500 with an empty body.
			long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId();
			if(layoutId != loginLayoutId) {
				out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
				response.getWriter().write("HACKING_ATTEMPT");
				return null;
			}
			// A TAB_ID selects update. Without it a new tab is added and its generated id replaces
			// the null.
			if (tabId != null) {
				tabId = String.valueOf(TabsHandler.updateTab(layoutId, Long.parseLong(tabId), tabName));
			} else {
				tabId = String.valueOf(TabsHandler.addTab(layoutId, tabName));
			}
			response.getWriter().write(tabId);
		} catch (Exception e) {
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return null;
	}
    public ActionForward addTab(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			String tabName = request.getParameter("TAB_NAME");
			// layoutId is a boxed Long and getLoginUserLayoutId() returns a long, so != unboxes
			// and compares values, not references.
			Long layoutId = Long.valueOf(request.getParameter("LAYOUT_ID"));
			if(layoutId != CustomizationHandler.getLoginUserLayoutId()) {
				out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
				response.getWriter().write("HACKING_ATTEMPT");
				return null;
			}
			long tabId = TabsHandler.addTab(layoutId, tabName);
			// Passing the new tabId asks getLayoutTabsDetails for the details that include the tab
			// just created, sent back as a JSON array.
			JSONArray tabDetails = TabsHandler.getLayoutTabsDetails(layoutId, tabId, rb);
			response.getWriter().write(tabDetails.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public ActionForward updateTab(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		JSONObject result = new JSONObject();
		try {
			// TAB_ID is parsed before the ownership check, so a missing or non-numeric id fails in
			// the catch before any layout comparison.
			long tabId = Long.valueOf(request.getParameter("TAB_ID"));
			Long layoutId = Long.valueOf(request.getParameter("LAYOUT_ID"));
			if(layoutId != CustomizationHandler.getLoginUserLayoutId()) {
				out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
				response.getWriter().write("HACKING_ATTEMPT");
				return null;
			}
			String tabName = request.getParameter("TAB_NAME");
			TabsHandler.updateTab(layoutId, tabId, tabName);
			// The reply is a fixed status message in a JSON object; updateTab's return value is
			// not used here.
			result.put("sStatus", "Updated successfully");
			response.getWriter().write(result.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public ActionForward changeContainerName(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			String conId = request.getParameter("CONTAINER_ID");
			String conName = request.getParameter("CONTAINER_NAME");
			long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId();
			if(layoutId != loginLayoutId) {
				out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
				response.getWriter().write("HACKING_ATTEMPT");
				return null;
			}
			WidgetsHandler.editContainerName(layoutId, Long.parseLong(conId), conName);
			response.getWriter().write("CONTAINER_RENAMED");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the container's stored name and uses it as a resource key, so the client receives the
	 * translated name for the request's locale.
	 */
	public ActionForward getWidgetName(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			ADSResourceBundle i18n = I18N.getInstance().getBundle(request);
			String conId = request.getParameter("CONTAINER_ID");
			String conName = WidgetsHandler.getContainerDetails(Long.parseLong(conId), "CONTAINER_NAME");
			// If the stored name is not a key in the bundle, the lookup's outcome depends on
			// ADSResourceBundle; an exception here just leaves the body empty.
			conName = i18n.getString(conName);
			response.getWriter().write(conName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public ActionForward getTabName(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			String tabId = request.getParameter("TAB_ID");
			// The tab name is written raw, with no translation step, unlike getWidgetName.
			String tabName = TabsHandler.getTabDetails(Long.parseLong(tabId), "TAB_NAME");
			response.getWriter().write(tabName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public ActionForward getComponentsList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			// Always replies with an empty JSON array.
			JSONArray componentsList = new JSONArray();
			response.getWriter().write(componentsList.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public ActionForward removeTab(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) {
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			long tabId = Long.parseLong(request.getParameter("TAB_ID"));
			long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId();
			if(layoutId != loginLayoutId) {
				out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
				response.getWriter().write("HACKING_ATTEMPT");
				return null;
			}
			TabsHandler.removeTab(layoutId, tabId);
			// Null as the tab id asks for the full remaining tab list, so the client can redraw
			// its tabs after the removal.
			JSONArray tabDetails = TabsHandler.getLayoutTabsDetails(layoutId, null, rb);
			response.getWriter().write(tabDetails.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Adds a widget container to the left or right area, or updates an existing container's
	 * durations, then renames the container in all three cases. The reply is a JSON object with
	 * CONTAINER_ID and, for adds only, PLACEHOLDER.
	 */
	public ActionForward addOrUpdateComponent(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response) {
		try {
			String layoutId = request.getParameter("LAYOUT_ID");
			String conName = request.getParameter("CONTAINER_NAME");
			String tabId = request.getParameter("TAB_ID");
			String comId = request.getParameter("COMPONENT_ID");
			String conSize = request.getParameter("CONTAINER_SIZE");
			String pHolder = request.getParameter("PLACEHOLDER");
			String validDurations = request.getParameter("DURATIONS");
			String invalidDurations = request.getParameter("DURATIONS_INVALID");
			String isUpdate = request.getParameter("isUpdate");
			String[] compDurationsValid = null, compDurationsInvalid = null;
			JSONObject durations = new JSONObject();
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId();
			// LAYOUT_ID is required: parseLong(null) throws and the whole request fails in the
			// catch.
			if(Long.parseLong(layoutId) != loginLayoutId) {
				out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
				response.getWriter().write("HACKING_ATTEMPT");
				return null;
			}
			// Each list is comma-split into strings, e.g. DURATIONS "7,30" becomes VALID
			// ["7","30"]. An absent parameter leaves its key out of durations entirely.
			if (validDurations != null) {
				compDurationsValid = validDurations.split(",");
				durations.put("VALID", compDurationsValid);
			}
			if (invalidDurations != null) {
				compDurationsInvalid = invalidDurations.split(",");
				durations.put("INVALID", compDurationsInvalid);
			}
			long cId = -1;
			JSONObject result = new JSONObject();
			// isUpdate must be sent; a null value throws NullPointerException here and nothing is
			// written. For updates the container id comes from CONTAINER_ID and PLACEHOLDER is
			// never read.
			if (isUpdate.equalsIgnoreCase("true")) {
				cId = Long.parseLong(request.getParameter("CONTAINER_ID"));
				WidgetOptions.setDurations(cId, durations);

	        } else if (pHolder.equals("1")) {
	        	// loginLayoutId equals the parsed LAYOUT_ID at this point because of the check
	        	// above, so either value names the same layout.
	        	cId = WidgetsHandler.addComponent(loginLayoutId, Long.parseLong(tabId), Long.parseLong(comId), Long.parseLong(conSize), durations);
	        	result.put("PLACEHOLDER", "LHS");
	        } else {
	        	cId = WidgetsHandler.addComponentToRHS(Long.parseLong(layoutId), Long.parseLong(comId), Long.parseLong(conSize));
	        	result.put("PLACEHOLDER", "RHS");
	        }
			result.put("CONTAINER_ID", cId);
			// Runs after every branch, so CONTAINER_NAME is applied on update as well as add. A
			// null name is passed through as is.
			WidgetsHandler.editContainerName(Long.parseLong(layoutId), cId, conName);
			response.getWriter().write(result.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public ActionForward removeComponent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			String layoutId = request.getParameter("LAYOUT_ID");
			String tabId = request.getParameter("TAB_ID");
			String containerId = request.getParameter("CONTAINER_ID");
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId();
			if(Long.parseLong(layoutId) != loginLayoutId) {
				out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
				response.getWriter().write("HACKING_ATTEMPT");
				return null;
			}
			// With TAB_ID the container is removed from that tab with the flag false. Without it
			// no tab is passed and the flag is true.
			if (tabId != null) {
				WidgetsHandler.removeComponent(Long.valueOf(Long.parseLong(layoutId)), Long.valueOf(Long.parseLong(tabId)), Long.valueOf(Long.parseLong(containerId)), false);
			} else {
				WidgetsHandler.removeComponent(Long.valueOf(Long.parseLong(layoutId)), null, Long.valueOf(Long.parseLong(containerId)), true);
			}
			// Echoes the removed container id so the client can drop that element.
			response.getWriter().write(containerId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

    public ActionForward setTabsOrder(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                      HttpServletResponse response)
    {
        try {
            // order is parsed as JSON before the layout check, so malformed JSON fails in the
            // catch without the mismatch being logged.
            JSONArray tabDetails = new JSONArray(request.getParameter("order"));
            long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId();
            if(layoutId != loginLayoutId) {
				out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
				response.getWriter().write("HACKING_ATTEMPT");
				return null;
			}
            TabsHandler.setTabsPriority(layoutId, tabDetails);
            response.getWriter().write("TABS_ORDER_UPDATED");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

	public ActionForward setComponentsOrder(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
	    try {
	        JSONArray containerDetails = new JSONArray(request.getParameter("order"));
	        long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
	        long tabId = Long.parseLong(request.getParameter("TAB_ID"));
	        // parseBoolean returns true only for "true" in any case; a missing or other value
	        // means false, i.e. not the left-hand area.
	        boolean isLHS = Boolean.parseBoolean(request.getParameter("IS_LHS"));
	        long loginLayoutId = CustomizationHandler.getLoginUserLayoutId();
	        if(layoutId != loginLayoutId) {
				out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
				response.getWriter().write("HACKING_ATTEMPT");
				return null;
			}
	        WidgetsHandler.setContainersPriority(layoutId, tabId, containerDetails, isLHS);
	        response.getWriter().write("CONTAINERS_ORDER_UPDATED");
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	    return null;
	}

	public ActionForward getEmptyTabs(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
	    try {
	        // LAYOUT_ID is parsed even when only TAB_ID is used, so it must still be present and
	        // numeric.
	        long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
	        // With TAB_ID the reply is the bare text true or false for that one tab. Without it
	        // the reply is the JSON object from getEmptyTabs for the whole layout.
	        if (request.getParameter("TAB_ID") != null) {
	            long tabId = Long.parseLong(request.getParameter("TAB_ID"));
	            boolean isEmpty = TabsHandler.isEmptyTab(tabId);
	            response.getWriter().write(String.valueOf(isEmpty));
	        } else {
	            JSONObject tabs = TabsHandler.getEmptyTabs(layoutId);
	            response.getWriter().write(tabs.toString());
	        }
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	    return null;
	}

	/**
	 * Builds LEFT, RIGHT and COMMON maps, each keyed by module id, of the sub-modules not yet used
	 * in this layout. The codes 1, 2 and 3 passed to getUnusedSubModules line up with those three
	 * keys.
	 */
	public ActionForward getWidgets(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
	    try {
	        JSONObject modules = WidgetOptions.getModules();
	        Iterator itr = modules.keys();
	        JSONObject subModulesLeft = new JSONObject();
	        JSONObject subModulesRight = new JSONObject();
	        JSONObject subModulesCommon = new JSONObject();
	        JSONObject unusedModules = new JSONObject();
	        Long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
	        while (itr.hasNext()) {
	          // Module keys must be numeric strings, since each is parsed with Long.parseLong and
	          // a non-numeric key aborts the whole reply.
	          String mid = (String)itr.next();
	          subModulesLeft.put(mid, WidgetOptions.getUnusedSubModules(Long.parseLong(mid), layoutId.longValue(), 1L));
	          subModulesRight.put(mid, WidgetOptions.getUnusedSubModules(Long.parseLong(mid), layoutId.longValue(), 2L));
	          subModulesCommon.put(mid, WidgetOptions.getUnusedSubModules(Long.parseLong(mid), layoutId.longValue(), 3L));
	        }
	        unusedModules.put("LEFT", subModulesLeft);
	        unusedModules.put("RIGHT", subModulesRight);
	        unusedModules.put("COMMON", subModulesCommon);
	        response.getWriter().write(unusedModules.toString());
	      } catch (Exception e) {
	        e.printStackTrace();
	      } 
		return null;
	}

	/**
	 * Always replies with an empty JSON array.
	 */
	public ActionForward getWidgetOptions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
	    try {
	        JSONArray widgetOptions = new JSONArray();
	        response.getWriter().write(widgetOptions.toString());
	    } catch (Exception e) {
	    	out.log(Level.INFO, " ",e);
	    }
	    return null;
	}

  	/**
  	 * Always replies with an empty JSON object.
  	 */
  	public ActionForward getQuickLinksList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject ret = new JSONObject();
		    response.getWriter().write(ret.toString());
		}
		catch(Exception e) {
	    	out.log(Level.INFO, " ",e);
		}
		return null;
  	}

  	/**
  	 * Declares throws Exception because the bundle lookup and the final write sit outside the try.
  	 * Only failures inside the try become an eSTATUS reply.
  	 */
  	public ActionForward addOrUpdateQuickLinksComponent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject ret = new JSONObject();
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try {
			JSONObject params = new JSONObject(request.getParameter("params"));
			// Required fields are read so that a missing one fails the request
	  		params.getLong("USER_ID");
	  		Long layoutId =  params.getLong("LAYOUT_ID");
	  		params.getString("WIDGET_NAME");
	  		params.getJSONArray("QUICK_LINK_IDS");
	  		// IS_UPDATE wins over IS_ADD; with neither set no sSTATUS is added, yet RHSDATA is
	  		// still returned.
	  		if (params.optBoolean("IS_UPDATE") == true) {
	  			ret.put("sSTATUS", rb.getString("admp.home.layout.dashboard.successfully_updated_widget"));
	  		} else if (params.optBoolean("IS_ADD") == true) {
	  			ret.put("sSTATUS", rb.getString("admp.home.layout.dashboard.successfully_added_widget"));
	  		}
	  		LayoutBean  layout = new LayoutBean();
	  		// If this call fails after sSTATUS was set, the catch adds eSTATUS too, so a reply can
	  		// carry both keys.
	  		ret.put("RHSDATA", layout.getRHSContainerDetails(layoutId, rb));
		}
		catch(Exception e) {
			e.printStackTrace();
	  		ret.put("eSTATUS", rb.getString("admp.home.layout.dashboard.error_adding_widget"));
		}
		// Written after the try/catch, so the client gets a JSON body on both success and handled
		// failure.
		response.getWriter().write(ret.toString());
		return null;
  	}

  	/**
  	 * Copies the source user's layout to the destination user and replies with the new layout id
  	 * and that layout's default tab id. Neither user id is compared with the logged-in user's
  	 * layout here.
  	 */
  	public ActionForward copyLayout(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	try {
			long srcUserId = Long.parseLong(request.getParameter("SRC_USER_ID"));
			long dstnUserId = Long.parseLong(request.getParameter("DSTN_USER_ID"));
			long newLayoutId = CustomizationHandler.copyLayout(srcUserId, dstnUserId);
            // Looked up from the freshly copied layout, so the client can open the new layout's
            // default tab directly.
            Long defaultTabId = TabsHandler.getDefaultTabId(newLayoutId);
            JSONObject newLayoutDetails = new JSONObject();
            newLayoutDetails.put("LAYOUT_ID", newLayoutId);
            newLayoutDetails.put("DEFAULT_TAB_ID", defaultTabId);
            response.getWriter().write(newLayoutDetails.toString());
    	} catch (Exception e) {
			e.printStackTrace();
    	}
        return null;
	}
}
