package com.calvodex.ads.fw.popup.datamodel;

import com.calvodex.ads.fw.tree.TreeObject;

import java.util.ArrayList;

/**
 * The data a popup view shows, filled by the FillDataModel of the object type and put on the
 * request as "IDataModel" for the view's tile. The view model class named in the popup
 * configuration extends this class and implements PopupTableDataModel, PopupTreeDataModel or
 * PopupAddRemoveDataModel, which picks how it is filled.
 */
public class DataModel {

    private TreeObject data = null;
    private ArrayList openNodes = new ArrayList();
    private boolean showRootNode = false;
    private String isSingleOrMultiple = null;

    public void setShowRootNode() {
        this.showRootNode = true;
    }

    public boolean isShowRootNode() {
        return showRootNode;
    }

    public void setOpenNodes(ArrayList openNodes) {
        this.openNodes = openNodes != null ? openNodes : new ArrayList();
    }

    public ArrayList getOpenNodes() {
        return openNodes;
    }

    public void setData(TreeObject data) {
        this.data = data;
    }

    public TreeObject getData() {
        return data;
    }

    public void setIsSingleOrMultiple(String isSingleOrMultiple) {
        this.isSingleOrMultiple = isSingleOrMultiple;
    }

    public String getIsSingleOrMultiple() {
        return isSingleOrMultiple;
    }
}
