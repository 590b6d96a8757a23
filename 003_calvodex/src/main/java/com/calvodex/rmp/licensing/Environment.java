/*
 * Four environment kinds, declared as plain constants without fields or methods.
 */
package com.calvodex.rmp.licensing;

public enum Environment
{
    virtual,
    windows_server,
    office365,
    admp_rmp
    ;
}
