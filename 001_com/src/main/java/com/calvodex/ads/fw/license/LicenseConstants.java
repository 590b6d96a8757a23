package com.calvodex.ads.fw.license;

/**
 * Licence constants shared by the framework and the products; each product's own constants
 * class implements it and adds its keys.
 */
public interface LicenseConstants {
}
