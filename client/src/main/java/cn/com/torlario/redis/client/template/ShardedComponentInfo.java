package cn.com.torlario.redis.client.template;

import cn.com.torlario.redis.client.pool.RedisSinglePool;

import java.util.Set;

import redis.clients.jedis.JedisPoolConfig;
import redis.clients.util.ShardInfo;

/**
 * One shard, named after its master and of weight 1; its resource works over that master's pool.
 */
public abstract class ShardedComponentInfo<T> extends ShardInfo<T> {
    private final Set<String> sentinels;
    private final String masterName;
    private JedisPoolConfig poolConfig;

    public ShardedComponentInfo(Set<String> sentinels, String masterName) {
        super(1);
        this.sentinels = sentinels;
        this.masterName = masterName;
    }

    public void setPoolConfig(JedisPoolConfig poolConfig) {
        this.poolConfig = poolConfig;
    }

    /**
     * A new pool of connections to this shard's master, found through the sentinels.
     */
    public RedisSinglePool getPool() {
        return new RedisSinglePool(sentinels, masterName, poolConfig);
    }

    @Override
    public String getName() {
        return masterName;
    }
}
