// Stand-in for the Taurus framework's Redis plugin: one Jedis pool per source name, where
// "group1_dbN" selects database N of the Redis server in the settings (redis.host, redis.port).
package com.taurus.core.plugin.redis;

import com.taurus.core.util.Settings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class Redis {

    private static final Map<String, Redis> sources = new ConcurrentHashMap<>();

    private final JedisPool pool;

    private Redis(String name) {
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxTotal(64);
        int database = Integer.parseInt(name.substring(name.lastIndexOf("db") + 2));
        pool = new JedisPool(config, Settings.get("redis.host"), Settings.getInt("redis.port"), 5000, null, database);
    }

    public static Redis use() {
        return use("group1_db0");
    }

    public static Redis use(String name) {
        return sources.computeIfAbsent(name, Redis::new);
    }

    public Jedis getJedis() {
        return pool.getResource();
    }

    public String hget(String key, String field) {
        try (Jedis jedis = getJedis()) {
            return jedis.hget(key, field);
        }
    }

    public String rpop(String key) {
        try (Jedis jedis = getJedis()) {
            return jedis.rpop(key);
        }
    }
}
