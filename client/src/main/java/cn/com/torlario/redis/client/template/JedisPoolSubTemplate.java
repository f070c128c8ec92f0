/*
 * Extends the pub/sub pool template with plain-channel subscriptions and a single background
 * executor. Submitted tasks run one at a time in submission order. The executor's thread is a
 * daemon, so it does not keep the JVM alive. release first ends the subscriptions and closes the
 * pool, then shuts the executor down.
 */
package cn.com.torlario.redis.client.template;

import cn.com.torlario.redis.client.inter.IRedisPool2;
import cn.com.torlario.redis.client.inter.ISubscribeCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import redis.clients.jedis.Jedis;

/**
 * Adds channel subscriptions and one background thread that runs callbacks in the order given.
 */
public class JedisPoolSubTemplate extends RedisPoolTemplate {
    /**
     * One thread means submitted tasks never overlap and run in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });

    public JedisPoolSubTemplate(IRedisPool2<Jedis> pool) {
        super(pool);
    }

    public void subscribe(ISubscribeCallback callback, String channel) {
        // Blocks until Redis confirms the subscription, like psubscribe.
        listen(new Subscription(callback, false, channel));
    }

    public void submit(Runnable task) {
        executor.execute(task);
    }

    @Override
    public void release() {
        super.release();
        // shutdown refuses new tasks but still runs the ones already queued.
        executor.shutdown();
    }
}
