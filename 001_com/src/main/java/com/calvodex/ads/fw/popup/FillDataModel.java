package com.calvodex.ads.fw.popup;

import com.calvodex.ads.fw.popup.datamodel.DataModel;

/**
 * Fills the view model of a popup with the objects of one object type. The class is named in the
 * object type's configuration (PopupSingleton.getObjectTypeInfo) and created with its no-argument
 * constructor; PopupManager calls the method that suits the view model.
 */
public interface FillDataModel {

    void fillTableDataModel(PopupReqParams popupReqParams, DataModel dataModel);

    void fillTreeDataModel(PopupReqParams popupReqParams, DataModel dataModel);

    void fillAddRemoveDataModel(PopupReqParams popupReqParams, DataModel dataModel);
}
