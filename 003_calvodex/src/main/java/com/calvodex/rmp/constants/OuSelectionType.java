package com.calvodex.rmp.constants;

/**
 * Declaration order fixes each ordinal, so reordering changes ordinal() results.
 */
public enum OuSelectionType {
	None, //objects in no ou is selected
	All, //objects in all ou is selected
	Unknown,
	Partial, //objects from singlemultioufrprofile
	Root, //objects in selected OU; NonChange update
	Child //objects in selected OU and its children; NonChange update
}
