package com.calvodex.ads.fw.popup.datamodel;

/**
 * Marks a view model that shows the objects as a table; PopupManager fills it through
 * FillDataModel.fillTableDataModel.
 */
public interface PopupTableDataModel {
}
