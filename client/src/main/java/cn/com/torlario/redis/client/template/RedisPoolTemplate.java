/*
 * Runs pub/sub subscriptions on top of the pooled template. Each subscription borrows its own
 * pooled connection and blocks on a daemon thread. listen returns only after Redis confirms the
 * subscription or the attempt has failed. Both outcomes count down the started latch. release
 * unsubscribes each one and waits for its connection to be returned before the parent closes the
 * pool.
 */
package cn.com.torlario.redis.client.template;

import cn.com.torlario.redis.client.inter.IRedisPool2;
import cn.com.torlario.redis.client.inter.ISubscribeCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/**
 * A pool template that also listens to pub/sub, each subscription on its own connection and thread.
 */
public class RedisPoolTemplate extends GenericPoolTemplate<Jedis> {
    /**
     * Copy-on-write lets release iterate safely while another thread adds a subscription.
     */
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<Subscription>();

    public RedisPoolTemplate(IRedisPool2<Jedis> pool) {
        super(pool);
    }

    /**
     * Returns once Redis has confirmed the subscription; messages then reach the callback.
     */
    public void psubscribe(ISubscribeCallback callback, String pattern) {
        listen(new Subscription(callback, true, pattern));
    }

    protected void listen(Subscription subscription) {
        // Added before the thread starts, so a release that runs meanwhile still stops this
        // subscription.
        subscriptions.add(subscription);
        Thread thread = new Thread(subscription);
        thread.setDaemon(true);
        thread.start();
        try {
            // Waits for onSubscribe or onPSubscribe. If getting a connection or subscribing fails,
            // run's finally block counts the latch down, so this never waits forever.
            subscription.started.await();
        } catch (InterruptedException ignored) { }
    }

    /**
     * Ends every subscription, waits for its connection to come back, then closes the pool.
     */
    @Override
    public void release() {
        for (Subscription subscription : subscriptions) {
            subscription.stop();
        }
        super.release();
    }

    protected class Subscription extends JedisPubSub implements Runnable {
        private final ISubscribeCallback callback;
        private final boolean pattern;
        private final String name;
        private final CountDownLatch started = new CountDownLatch(1);
        private final CountDownLatch ended = new CountDownLatch(1);
        private volatile boolean stopped = false;

        protected Subscription(ISubscribeCallback callback, boolean pattern, String name) {
            this.callback = callback;
            this.pattern = pattern;
            this.name = name;
        }

        @Override
        public void run() {
            // The subscribe call blocks until unsubscribed, so the connection is held for the
            // subscription's whole life and returned when the try block ends.
            try (Jedis jedis = pool.getResource()) {
                if (pattern) {
                    jedis.psubscribe(this, name);
                } else {
                    jedis.subscribe(this, name);
                }
            } catch (Exception e) {
                // Once stop has been called, an exception from the closing connection is expected
                // and not printed.
                if (!stopped) e.printStackTrace();
            } finally {
                started.countDown();
                // Both latches are released on every exit path; ended is what stop waits on.
                ended.countDown();
            }
        }

        @Override
        public void onSubscribe(String channel, int subscribedChannels) {
            started.countDown();
        }

        @Override
        public void onPSubscribe(String pattern, int subscribedChannels) {
            started.countDown();
        }

        @Override
        public void onMessage(String channel, String message) {
            callback.onMessage(channel, message);
        }

        @Override
        public void onPMessage(String pattern, String channel, String message) {
            // The callback receives the actual channel, not the matching pattern.
            callback.onMessage(channel, message);
        }

        void stop() {
            // Set before unsubscribing, so run sees it when the connection drops.
            stopped = true;
            // Unsubscribing only if still subscribed covers a subscription whose thread already
            // ended on an error.
            if (isSubscribed()) {
                if (pattern) punsubscribe(); else unsubscribe();
            }
            try {
                // Waits until run has returned the connection, so the pool is not closed while
                // this connection is still borrowed.
                ended.await();
            } catch (InterruptedException ignored) { }
        }
    }
}
