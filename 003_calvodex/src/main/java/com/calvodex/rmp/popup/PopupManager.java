/*
 * Builds and fills the data model behind a popup request. getDataModel looks up two class names in
 * PopupSingleton: a FillDataModel filler chosen by object type, and a model class chosen by view
 * model. It creates a new instance of each by reflection and passes both to setDataModel, which
 * picks the fill method from the model's runtime type and leaves a model of any other type
 * untouched.
 */
package com.calvodex.rmp.popup;

import com.calvodex.ads.fw.popup.FillDataModel;
import com.calvodex.ads.fw.popup.PopupReqParams;
import com.calvodex.ads.fw.popup.PopupSingleton;
import com.calvodex.ads.fw.popup.datamodel.DataModel;
import com.calvodex.ads.fw.popup.datamodel.PopupAddRemoveDataModel;
import com.calvodex.ads.fw.popup.datamodel.PopupTableDataModel;
import com.calvodex.ads.fw.popup.datamodel.PopupTreeDataModel;
import com.calvodex.rmp.common.LogWriter;

import java.util.Hashtable;

public class PopupManager {

	/**
	 * Returns null if a lookup or instantiation fails; if only the fill step throws, the created
	 * but unfilled model is still returned because it was already assigned.
	 */
	public static DataModel getDataModel(PopupReqParams popupReqParams) {

		DataModel iDataModel = null;
		
		try  {
			Integer objectTypeId = popupReqParams.getObjectTypeId();
			String objectSelectionClassName = PopupSingleton.getInstance().getObjectTypeInfo(objectTypeId);
			FillDataModel iObjSelection = (FillDataModel)(Class.forName(objectSelectionClassName.trim()).newInstance());
			
			Integer objViewModelId = popupReqParams.getViewModelId();
			Hashtable hash = PopupSingleton.getInstance().getObjectViewModelInfo(objViewModelId);
			String clsName =  (String) hash.get("CLASS_NAME");
			
			iDataModel = (DataModel)(Class.forName(clsName).newInstance());
			
			setDataModel(popupReqParams, iDataModel, iObjSelection);
		} catch (Exception exp) {
			LogWriter.general.severe(String.format("PopupManager.getDataModel %s", exp));
		}
		
		return iDataModel;
	}
	
	public static void setDataModel(PopupReqParams popupReqParams, DataModel iDataModel, FillDataModel iObjSelection) {
		
		if (iDataModel instanceof PopupTableDataModel)  {
			iObjSelection.fillTableDataModel(popupReqParams, iDataModel);
		} else if (iDataModel instanceof PopupTreeDataModel) {
			iObjSelection.fillTreeDataModel(popupReqParams, iDataModel);
		} else if (iDataModel instanceof PopupAddRemoveDataModel) {
			iObjSelection.fillAddRemoveDataModel(popupReqParams, iDataModel);
		}
	}

}
