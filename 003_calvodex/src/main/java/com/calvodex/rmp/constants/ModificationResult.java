/*
 * Lists the outcomes of a modification: none, modified, failed or already existing.
 */
package com.calvodex.rmp.constants;

public enum ModificationResult {
																	Null, Modified, Failed, AlreadyExists;
}
