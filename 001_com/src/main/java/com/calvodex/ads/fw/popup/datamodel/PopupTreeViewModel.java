package com.calvodex.ads.fw.popup.datamodel;

/**
 * The tree view model of the popup configuration (the view model whose tile is treeTile):
 * PopupManager fills it through FillDataModel.fillTreeDataModel.
 */
public class PopupTreeViewModel extends DataModel implements PopupTreeDataModel {
}
