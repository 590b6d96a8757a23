/*
 * Edition kinds whose ordinals SubscriptionModel compares with stored ints, so order matters.
 */
package com.calvodex.rmp.licensing;

public enum EditionType {
    Free,Trial,Standard,ExtendedTrial
}
