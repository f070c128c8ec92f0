/*
 * One sharded cluster entry for producers; createResource builds that entry's RedisMQProvider on
 * the pool returned by getPool.
 */
package cn.com.torlario.redis.mq;

import cn.com.torlario.redis.client.template.ShardedComponentInfo;

import java.util.Set;

public class ShardedProviderInfo extends ShardedComponentInfo<RedisMQProvider> {

    public ShardedProviderInfo(Set<String> sentinels, String masterName) {
        super(sentinels, masterName);
    }

    @Override
    public RedisMQProvider createResource() {
        return new RedisMQProvider(getPool());
    }
}
