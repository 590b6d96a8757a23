package com.calvodex.ads.fw.popup.datamodel;

import com.calvodex.ads.fw.tree.TreeObject;

import java.util.ArrayList;

/**
 * A view model that shows the objects as a tree; PopupManager fills it through
 * FillDataModel.fillTreeDataModel. DataModel implements these setters, so a tree view model is a
 * DataModel subclass that implements this interface.
 */
public interface PopupTreeDataModel {

    /** The root node is drawn (first load) rather than only its children. */
    void setShowRootNode();

    /** Keys of the nodes to show expanded. */
    void setOpenNodes(ArrayList openNodes);

    void setData(TreeObject data);

    void setIsSingleOrMultiple(String isSingleOrMultiple);
}
