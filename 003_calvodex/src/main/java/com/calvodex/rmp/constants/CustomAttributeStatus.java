/*
 * Lists outcomes of a custom attribute operation, each with a statusId, and maps a statusId to a
 * resource key for its message.
 */
package com.calvodex.rmp.constants;

public enum CustomAttributeStatus {
								Sucess(0), NotFound(1) , ObjectAlreadyExists(2) , NoMoreAtrributes(3) , DuplicateDisplay(4), CustomAttributeBackingup(5), FailedToAdd(6), UnknownError(2048);
								
								CustomAttributeStatus(Integer statusId){
									this.statusId = statusId ;
								}
							 
							
								public int statusId;
								
								/**
								 * Ids 0 to 6 each have their own key, with ObjectAlreadyExists (2)
								 * mapping to the duplicate key; UnknownError's 2048 and any
								 * unlisted id fall to the unknown_error key.
								 */
								public static String getStatus(int statusId){
									switch(statusId) {
									case 0:
									return "rmp.settings.customattributes.Success" ;
									case 1 :
										return "rmp.settings.customattributes.notfound_unsupporteddatatype";
									case 2:
									return "rmp.settings.customattributes.duplicate";
									case 3 :
									return "rmp.settings.customattributes.no_new_attribute" ;
									case 4 :
										return "rmp.settings.customattributes.display_duplicate";
									case 5 :
										return "rmp.settings.customattributes.backing_up";
									case 6 :
										return "rmp.settings.customattributes.no_add";
									default:
										return "rmp.settings.customattributes.unknown_error";
									
									}
								}
								 
								 
}
