/*
 * Spreads consumer calls across several Redis clusters by sending each call to the RedisMQConsumer
 * that getShard picks for its topic, channel or pattern name. Calls that take several topics are
 * split per topic, and stopping reaches every shard.
 */
package cn.com.torlario.redis.mq;

import cn.com.torlario.redis.client.exception.RedisException;
import cn.com.torlario.redis.client.inter.ISubscribeCallback;
import cn.com.torlario.redis.client.template.ShardedComponentInfo;

import java.util.List;
import java.util.Set;

import redis.clients.jedis.JedisPoolConfig;
import redis.clients.util.Hashing;

public class RedisMQClusterConsumer extends RedisMQClusterClient<RedisMQConsumer> implements IConsumer{

    protected RedisMQClusterConsumer(Set<String> sentinels, Set<String> clusterNames, List<ShardedComponentInfo<RedisMQConsumer>> shards, Hashing algo, JedisPoolConfig poolConfig) {
        super(sentinels, clusterNames, shards, algo,poolConfig);
    }

    @Override
    public void subscribe(ISubscribeCallback callback, String channels) {
        getShard(channels).subscribe(callback,channels);
    }

    @Override
    public void psubscribe(ISubscribeCallback callback, String patterns) {
        getShard(patterns).psubscribe(callback,patterns);
    }

    @Override
    public String consume(String topic) throws RedisException {
        return getShard(topic).consume(topic);
    }

    /**
     * Each topic runs its own blocking BRPOP on its shard, one after another, so one call can wait
     * up to timeoutSec per topic and may fire the callback once per topic.
     */
    @Override
    public void consumeAsync(ISubscribeCallback callback, int timeoutSec, String... topics) throws RedisException {
        for(String topic : topics){
            getShard(topic).consumeAsync( callback, timeoutSec, topic);
        }
    }

    /**
     * Topics are first staged on their owning shards, then every shard commits; a shard that got
     * no topics returns early and keeps any listener it already runs.
     */
    @Override
    public void repeatComsume(ISubscribeCallback callback, String... topics) {
        for(String topic : topics) {
            getShard(topic).preConsumeTopic(topic);
        }
        for(RedisMQConsumer consumer : getAllShards()){
            consumer.commitConsume(callback);
        }
    }

    @Override
    public void stopComsume() {
        for(RedisMQConsumer consumer : getAllShards()){
            consumer.stopComsume();
        }
    }
}
