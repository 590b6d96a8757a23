/*
 * Declares an empty public class with no fields or methods.
 */
package com.calvodex.rmp.jni;

public class RMPErrorHandler
{

}
