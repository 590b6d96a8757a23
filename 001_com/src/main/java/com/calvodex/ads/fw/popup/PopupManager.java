package com.calvodex.ads.fw.popup;

/**
 * The framework's name for the popup model builder. The work (build the object type's
 * FillDataModel and the view model named in the configuration, then fill the model) is done by
 * com.calvodex.rmp.popup.PopupManager, whose static getDataModel(PopupReqParams) this class
 * inherits.
 */
public class PopupManager extends com.calvodex.rmp.popup.PopupManager {
}
