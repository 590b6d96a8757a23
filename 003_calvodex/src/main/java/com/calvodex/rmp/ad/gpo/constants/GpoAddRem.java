package com.calvodex.rmp.ad.gpo.constants;

/**
 * Whether a group policy preference item is added to or removed from a collection.
 */
public enum GpoAddRem {
    Add, Rem
}
