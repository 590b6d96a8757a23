/*
 * Picks a cache implementation by CacheType; every branch, including default, returns the shared
 * DatabaseCache singleton, and the extra arguments are ignored.
 */
package com.calvodex.o365.server.cache;

public class CacheUtil {

    public static enum CacheType
    {
        DATABASE_CACHE
    };
    public static CacheInterface getCacheProvider(CacheType cacheType, Object... obj)
    {
        CacheInterface cache;
        switch (cacheType) {

            case DATABASE_CACHE:
                cache = DatabaseCache.getInstance();
                break;
            default:
                cache = DatabaseCache.getInstance();
                break;
        }

        return cache;
    }
}
