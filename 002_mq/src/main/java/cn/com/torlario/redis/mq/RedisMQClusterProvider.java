/*
 * Routes each provide, prioritize or publish call to the one RedisMQProvider that getShard picks
 * for the topic or channel name, so all messages of a call go to that single shard.
 */
package cn.com.torlario.redis.mq;

import cn.com.torlario.redis.client.exception.RedisException;
import cn.com.torlario.redis.client.template.ShardedComponentInfo;

import java.util.List;
import java.util.Set;

import redis.clients.jedis.JedisPoolConfig;
import redis.clients.util.Hashing;

public class RedisMQClusterProvider extends RedisMQClusterClient<RedisMQProvider> implements IProvider{

    protected RedisMQClusterProvider(Set<String> sentinels, Set<String> clusterNames, List<ShardedComponentInfo<RedisMQProvider>> shards, Hashing algo, JedisPoolConfig poolConfig) {
        super(sentinels, clusterNames, shards, algo,poolConfig);
    }

    @Override
    public void provide(String topic, String... message) throws RedisException {
        getShard(topic).provide(topic,message);
    }

    @Override
    public void publish(String channels, String message) throws RedisException {
        getShard(channels).publish(channels,message);
    }

    /**
     * Routed by topic exactly like provide; only the end of the list it pushes to differs.
     */
    @Override
    public void prioritize(String topic, String... message) throws RedisException {
        getShard(topic).prioritize(topic,message);
    }

}
