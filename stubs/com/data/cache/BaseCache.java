// Stand-in for the platform's data cache: readers reload a cached hash when its cache_ver rises.
package com.data.cache;

import redis.clients.jedis.Jedis;

public class BaseCache {

    public static void updateCacheVer(Jedis jedis, String key) {
        jedis.hincrBy(key, "cache_ver", 1);
    }
}
