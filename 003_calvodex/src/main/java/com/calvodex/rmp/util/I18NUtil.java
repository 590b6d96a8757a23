/*
 * Declares an empty class in the util package, with no fields or methods.
 */
package com.calvodex.rmp.util;

public class I18NUtil {
}
