/*
 * Three license states as plain constants, with no fields or behavior.
 */
package com.calvodex.rmp.licensing;

public enum LicenseType {
    Unlicensed, Licensed, NotRequired
}
