/*
 * Fills a popup tree model with the directory OUs of one domain. fillTreeDataModel first runs
 * init, which binds the request and the popup data model (PDM) whose single/multiple setting is
 * copied into the tree. With no clicked node, it loads the root and fetches children for every
 * ancestor of the previously selected OUs, marking those ancestors open. With a clicked node, it
 * loads only that node's children. The table, add/remove and custom fill methods do nothing.
 */
package com.calvodex.rmp.popup.dataSource;

import com.calvodex.ads.fw.popup.FillDataModel;
import com.calvodex.ads.fw.popup.PopupDataModel;
import com.calvodex.ads.fw.popup.PopupReqParams;
import com.calvodex.ads.fw.popup.PopupSingleton;
import com.calvodex.ads.fw.popup.datamodel.DataModel;
import com.calvodex.ads.fw.popup.datamodel.PopupTreeDataModel;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.oumanager.OUManager;
import com.calvodex.rmp.popup.util.DirectoryObject;
import com.calvodex.rmp.popup.util.DirectoryObjectUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.ArrayList;

import org.json.JSONArray;

public class OUDataSource implements FillDataModel {

	/**
	 * Overwritten by init; pdmObject stays null until init runs, which is why fillTreeDataModel
	 * calls init before anything else.
	 */
	private Long pdmId = 1L;
	private PopupDataModel pdmObject = null;
	private PopupReqParams popupReqParams = null;

	public void init(PopupReqParams popupReqParams) {
		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId()).getPDM(pdmId);
	}
	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
	}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupReqParams, DataModel idataModel) {
	}

	public void fillCustomDataModel(PopupReqParams popupReqParams, DataModel idataModel) {
	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupReqParams, DataModel idataModel) {

		init(popupReqParams);
		
		try {
			OUManager ouManager = new OUManager();
			
			String domainName = popupReqParams.getDomainName();
			// The numeric domain id comes from the DOMAIN_ID property of the domain's stored
			// details and is used in every OUManager lookup below.
			long domainId = Long.valueOf(RMPDomainHandler.getDomainDetailsByName(domainName).getProperty("DOMAIN_ID"));
			
			String nodeClicked = popupReqParams.getNodeClicked();
			
			PopupTreeDataModel treeModel = (PopupTreeDataModel) idataModel; 
			
			DirectoryObject directoryObject = null;
			
			// A null or empty nodeClicked means the popup is opening for the first time rather
			// than expanding a node.
			if ((nodeClicked == null) || (nodeClicked.length() == 0)) {
				directoryObject = DirectoryObjectUtil.getDirectoryObject(domainId, domainName, OUManager.getRootNodeGuid(domainId), true);
				
				treeModel.setShowRootNode();
				

				JSONArray selectedNodeGUIDs = popupReqParams.getPrevSelItems();
				JSONArray unSelectedNodeGUIDs = popupReqParams.getPrevUnSelItems();
				
				// Previous selections arrive as GUIDs and are converted to DNs, because the
				// open-node logic works on DN suffixes.
				ArrayList selectedDNs = ouManager.getDNsFromGuids(domainId, JSONArrayUtil.toStringArray(selectedNodeGUIDs));

				ArrayList openNodeDNs = (ArrayList)selectedDNs.clone();
				
				ArrayList unSelectedDNs = ouManager.getDNsFromGuids(domainId, JSONArrayUtil.toStringArray(unSelectedNodeGUIDs));

				for (int i=0; i < unSelectedDNs.size();i++) {
					String unSelectedDN = (String)unSelectedDNs.get(i);

					for (int j=0; j < selectedDNs.size(); j++) {
						String selectedDN = (String)selectedDNs.get(j);
						
						if (unSelectedDN.endsWith(selectedDN)) {
							openNodeDNs.add(unSelectedDNs.get(i));
							break;
						}
					}
				}
				
				ArrayList selectedOuGuids = new ArrayList();
				
				// Ancestors come back top-down, e.g. OU=C,OU=B,OU=A,DC=x yields OU=A,DC=x and then
				// OU=B,OU=A,DC=x. Each DN can only be found in the tree after its parent's
				// children were loaded by the previous iteration.
				ArrayList openNode = DirectoryObjectUtil.getOpenNodes(selectedDNs);
				
				if (!openNode.isEmpty()) {
						for(int i=0;i<openNode.size();i++) {
						String dn = (String)openNode.get(i);
						String guid = ouManager.getGUIDFromDN(domainId, dn);
						
						selectedOuGuids.add(guid);
						
						DirectoryObjectUtil.getDirectoryObject(domainId, directoryObject, dn, guid, domainName);
					}
				}
				
				// The tree receives the GUIDs of those ancestors, not the GUIDs of the selected
				// OUs themselves.
				treeModel.setOpenNodes(selectedOuGuids);
				
			} else {
				directoryObject = DirectoryObjectUtil.getDirectoryObject(domainId, domainName, nodeClicked, false);
			}
			
			treeModel.setData(directoryObject);
			treeModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
			
		} catch (Exception e) {
			LogWriter.general.severe(String.format("OUDataSource.fillTreeDataModel %s", e));
		}
		
	}

}
