/*
 * Consumes Redis lists as queues, taking messages from the right end with RPOP or BRPOP, either
 * once per call or in a loop on a daemon thread run by MQListener. Topics can be staged in
 * preTopics and started together by commitConsume. repeatComsume, stopComsume and release share
 * the listener fields, so starting a new loop first stops and joins the previous one.
 */
package cn.com.torlario.redis.mq;

import cn.com.torlario.redis.client.exception.RedisException;
import cn.com.torlario.redis.client.inter.IRedisOperation;
import cn.com.torlario.redis.client.inter.IRedisPool2;
import cn.com.torlario.redis.client.inter.ISubscribeCallback;
import cn.com.torlario.redis.client.template.JedisPoolSubTemplate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import redis.clients.jedis.Jedis;

public class RedisMQConsumer extends JedisPoolSubTemplate implements IConsumer {
    /**
     * listener is the running loop, or null when none runs; listenerThread is the thread that
     * stopComsume joins.
     */
    private MQListener listener = null;
    private Thread listenerThread = null;
    /**
     * Topics staged for the next commitConsume; being a set, staging a topic twice keeps one
     * entry.
     */
    private final Set<String> preTopics = new HashSet<String>();

    public RedisMQConsumer(IRedisPool2<Jedis> pool) {
        super(pool);
    }

    /**
     * 同步消费，会直接返回消费对象，若不存在，返回空字符串
     */
    @Override
    public String consume(final String topic) throws RedisException {
        // RPOP takes the right end, opposite to provide's LPUSH: after provide("q","a","b") the
        // list is b,a and this returns "a", while prioritize's RPUSH puts its message where the
        // next pop takes it.
        String message = doRedis(new IRedisOperation<String>() {
            @Override
            public String exec(Jedis jedis) {
                return jedis.rpop(topic);
            }
        });
        return message == null ? "" : message;
    }

    @Override
    public void consumeAsync(ISubscribeCallback callback, int timeoutSec, String... topics) throws RedisException {
        List<String> result = consumeAsync(timeoutSec, topics);
        if (result != null && result.size() >= 2) {
            callback.onMessage(result.get(0), result.get(1));
        }
    }

    /**
     * BRPOP waits up to timeout seconds across the topics and returns the topic name, then the
     * message; a timeout of 0 waits without limit, and a call that times out yields no pair, which
     * callers skip.
     */
    private List<String> consumeAsync(final int timeout, final String... topics) throws RedisException {
        return doRedis(new IRedisOperation<List<String>>() {
            @Override
            public List<String> exec(Jedis jedis) {
                return jedis.brpop(timeout, topics);
            }
        });
    }


    @Override
    public void repeatComsume(ISubscribeCallback callback, String... topics) {
        // Each call stops the stored listener, then starts a new thread that replaces it.
        stopComsume();
        listener = new MQListener(callback, topics);
        Thread t = new Thread(listener);
        t.setDaemon(true);
        t.start();
        listenerThread = t;
    }

    @Override
    public void stopComsume() {
        if (listener != null) {
            listener.shutdown();
            // Waits for the listener's last BRPOP, so later messages stay in the queue.
            try {
                listenerThread.join();
            } catch (InterruptedException ignored) { }
        }
        listener = null;
    }

    @Override
    public void release() {
        stopComsume();
        super.release();
    }


    public void preConsumeTopic(String... topics) {
        for (String topic : topics) {
            preTopics.add(topic);
        }
    }

    public void cancelConsumeTopic(String... topics) {
        for (String topic : topics) {
            preTopics.remove(topic);
        }
    }

    public void commitConsume(ISubscribeCallback callback) {
        if (preTopics.isEmpty()) {
            return;
        }
        // The set is copied, then cleared before starting, so a later stage-and-commit starts only
        // newly staged topics and replaces this listener.
        String[] topics = new String[preTopics.size()];
        topics = preTopics.toArray(topics);
        preTopics.clear();
        repeatComsume(callback, topics);
    }


    class MQListener implements Runnable {
        private AtomicBoolean listening = new AtomicBoolean(true);
        private ISubscribeCallback callback;
        private String[] topics;

        public MQListener(ISubscribeCallback callback, String... topics) {
            this.callback = callback;
            this.topics = topics;
        }

        /**
         * Only clears the flag. The listener sees it when its BRPOP of at most one second ends.
         */
        public void shutdown() {
            listening.set(false);
        }

        @Override
        public void run() {
            while (listening.get()) {
                try {
                    List<String> result = consumeAsync(1, topics);  //霸住线程
                    if (result != null && result.size() >= 2) {
                        // The callback goes to submit rather than running inline, and the loop
                        // goes straight back to BRPOP.
                        submit(new Runnable() {
                            @Override
                            public void run() {
                                callback.onMessage(result.get(0), result.get(1));
                            }
                        });
                    }
                } catch (Exception e) {
                    // After a failure while still listening, the loop pauses five seconds before
                    // retrying; nothing interrupts this thread, so stopComsume's join can wait out
                    // that pause.
                    if (listening.get()) {
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException ex) {
                            if (listening.get()) {
                                continue;
                            }
                            break;
                        }
                        continue;
                    }
                    break;
                }
            }
        }
    }
}
