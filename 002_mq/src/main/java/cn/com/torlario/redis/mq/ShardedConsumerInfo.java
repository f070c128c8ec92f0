/*
 * One sharded cluster entry for consumers; createResource builds that entry's RedisMQConsumer on
 * the pool returned by getPool.
 */
package cn.com.torlario.redis.mq;

import cn.com.torlario.redis.client.template.ShardedComponentInfo;

import java.util.Set;

public class ShardedConsumerInfo extends ShardedComponentInfo<RedisMQConsumer> {


    public ShardedConsumerInfo(Set<String> sentinels, String masterName) {
        super(sentinels, masterName);
    }

    @Override
    public RedisMQConsumer createResource() {
        return new RedisMQConsumer(getPool());
    }

}
