/*
 * Spreads queue and channel traffic over several masters by consistent hashing of the topic or
 * channel name, with one component per master. Each shard's pool configuration is set before the
 * Jedis Sharded instance is built, because Sharded creates every shard's resource while it is
 * constructed. Lookups go through getShard, so a given name always maps to the same component.
 * release releases each component in turn.
 */
package cn.com.torlario.redis.mq;

import cn.com.torlario.redis.client.template.GenericPoolTemplate;
import cn.com.torlario.redis.client.template.ShardedComponentInfo;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.util.Hashing;
import redis.clients.util.Sharded;

/**
 * Holds one component per master and picks the one for a topic or channel by hashing its name.
 */
public class RedisMQClusterClient<T extends GenericPoolTemplate<Jedis>> {
    private final Sharded<T, ShardedComponentInfo<T>> sharded;

    protected RedisMQClusterClient(Set<String> sentinels, Set<String> clusterNames, List<ShardedComponentInfo<T>> shards, Hashing algo, JedisPoolConfig poolConfig) {
        // Must run before the Sharded constructor: creating a shard's resource builds its pool
        // from this configuration.
        for (ShardedComponentInfo<T> shard : shards) {
            shard.setPoolConfig(poolConfig);
        }
        sharded = new Sharded<T, ShardedComponentInfo<T>>(shards, algo);
    }

    /**
     * The same key always hashes to the same shard, so a topic's messages and its priority
     * messages stay on one master.
     */
    public T getShard(String key) {
        return sharded.getShard(key);
    }

    public Collection<T> getAllShards() {
        return sharded.getAllShards();
    }

    /**
     * Each shard owns its own pool, so all of them have to be released.
     */
    public void release() {
        for (T shard : getAllShards()) {
            shard.release();
        }
    }
}
