package com.calvodex.ads.fw.popup.datamodel;

/**
 * Marks a view model that shows available and chosen objects side by side; PopupManager fills it
 * through FillDataModel.fillAddRemoveDataModel.
 */
public interface PopupAddRemoveDataModel {
}
