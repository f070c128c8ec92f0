/*
 * Integration tests for the message queue factory, providers and consumers, on one master and
 * sharded over two. Two plain Jedis connections, one per master, inspect and clean the servers
 * directly. The shared callback writes channel=message into a blocking queue that the test thread
 * reads with a timeout. For sharded tests, masterOf and nameOn probe where the provider puts a
 * name, so a test can pick topics that land on a chosen master.
 */
package cn.com.torlario.redis.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.torlario.redis.client.exception.RedisException;
import cn.com.torlario.redis.client.inter.ISubscribeCallback;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Runs against the Redis that redis/redis.sh starts: masters master1 and master2 behind one Sentinel.
 */
public class MQTest {
    private static final Set<String> SENTINELS = Collections.singleton("127.0.0.1:26479");
    private static final Set<String> BOTH = new HashSet<>(Arrays.asList("master1", "master2"));
    /**
     * Index 0 is the master on port 6479, index 1 the one on 6480. masterOf and the per-master
     * assertions rely on this order.
     */
    private final Jedis[] masters = {new Jedis("127.0.0.1", 6479), new Jedis("127.0.0.1", 6480)};
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Subscription callbacks run on other threads, so results go through a thread-safe queue.
     */
    private final ISubscribeCallback callback = (channel, message) -> received.add(channel + "=" + message);

    @Before
    public void flush() {
        for (Jedis master : masters) master.flushDB();
    }

    @After
    public void closeClients() {
        for (Jedis master : masters) master.close();
    }

    private String next() throws InterruptedException {
        // Returns null after five seconds, so a missing message fails the assertion instead of
        // hanging the test.
        return received.poll(5, TimeUnit.SECONDS);
    }

    /** The index of the master on which the provider puts this name. */
    private int masterOf(IProvider provider, String name) throws RedisException {
        provider.provide(name, "probe");
        // Assumes the probe landed on exactly one of the two masters. It is deleted right away so
        // it does not stay in the queue.
        int index = masters[0].exists(name) ? 0 : 1;
        masters[index].del(name);
        return index;
    }

    /** A name from the prefix that lands on the given master. */
    private String nameOn(IProvider provider, int master, String prefix) throws RedisException {
        // Tries prefix0, prefix1 and so on until one hashes onto the wanted master. Each probe is
        // deleted again.
        for (int i = 0; ; i++) {
            if (masterOf(provider, prefix + i) == master) return prefix + i;
        }
    }

    @Test
    public void factoryGivesNothingSingleOrSharded() {
        // No master names, and in the next line no sentinels, make the factory return null.
        assertNull(RedisMQFactory.createProvider(SENTINELS, Collections.<String>emptySet()));
        assertNull(RedisMQFactory.createConsumer(Collections.<String>emptySet(), BOTH));
        IProvider[] providers = {RedisMQFactory.createProvider(SENTINELS, Collections.singleton("master1")),
                RedisMQFactory.createProvider(SENTINELS, "master2"), RedisMQFactory.createProvider(SENTINELS, BOTH)};
        IConsumer[] consumers = {RedisMQFactory.createConsumer(SENTINELS, Collections.singleton("master1")),
                RedisMQFactory.createConsumer(SENTINELS, "master2"), RedisMQFactory.createConsumer(SENTINELS, BOTH)};
        // A single master, given as a one-element set or as a plain string, gives the plain
        // classes; two masters give the cluster classes.
        assertTrue(providers[0] instanceof RedisMQProvider && providers[1] instanceof RedisMQProvider);
        assertTrue(providers[2] instanceof RedisMQClusterProvider);
        assertTrue(consumers[0] instanceof RedisMQConsumer && consumers[1] instanceof RedisMQConsumer);
        assertTrue(consumers[2] instanceof RedisMQClusterConsumer);
        for (int i = 0; i < 3; i++) {
            providers[i].release();
            consumers[i].release();
        }
    }

    @Test
    public void queueIsFifoWithPriorityFirst() throws Exception {
        IProvider provider = RedisMQFactory.createProvider(SENTINELS, "master1");
        IConsumer consumer = RedisMQFactory.createConsumer(SENTINELS, "master1");
        provider.provide("q", "a", "b");
        provider.provide("q", "c");
        provider.prioritize("q", "p");
        // The prioritized message comes first, then the others in the order they were provided. An
        // empty queue yields an empty string.
        for (String expected : new String[] {"p", "a", "b", "c", ""}) {
            assertEquals(expected, consumer.consume("q"));
        }
        provider.release();
        consumer.release();
    }

    @Test
    public void consumeAsyncCallsBackOrTimesOut() throws Exception {
        IProvider provider = RedisMQFactory.createProvider(SENTINELS, "master1");
        IConsumer consumer = RedisMQFactory.createConsumer(SENTINELS, "master1");
        provider.provide("q", "m");
        // The timeout is one second. The empty topic is skipped, and poll without waiting shows
        // the callback has already run when consumeAsync returns.
        consumer.consumeAsync(callback, 1, "empty", "q");
        assertEquals("q=m", received.poll());
        long start = System.currentTimeMillis();
        consumer.consumeAsync(callback, 1, "q");
        // With nothing queued, consumeAsync blocks for about the one-second timeout and makes no
        // callback.
        assertTrue(System.currentTimeMillis() - start >= 900);
        assertTrue(received.isEmpty());
        provider.release();
        consumer.release();
    }

    @Test
    public void repeatComsumeUntilStopped() throws Exception {
        IProvider provider = RedisMQFactory.createProvider(SENTINELS, "master1");
        IConsumer consumer = RedisMQFactory.createConsumer(SENTINELS, "master1");
        consumer.repeatComsume(callback, "q");
        // Registering q twice still delivers each message only once, since a consume removes it
        // from the queue.
        consumer.repeatComsume(callback, "q", "r");
        provider.provide("q", "m1", "m2");
        provider.provide("r", "m3");
        assertEquals("q=m1", next());
        assertEquals("q=m2", next());
        assertEquals("r=m3", next());

        consumer.stopComsume();
        provider.provide("q", "later");
        Thread.sleep(1500);
        assertTrue(received.isEmpty());
        // After stopComsume the message stays in Redis until it is consumed explicitly.
        assertEquals("later", consumer.consume("q"));
        provider.release();
        consumer.release();
    }

    @Test
    public void subscribeAndPsubscribeReceivePublished() throws Exception {
        IProvider provider = RedisMQFactory.createProvider(SENTINELS, "master1");
        IConsumer consumer = RedisMQFactory.createConsumer(SENTINELS, "master1");
        consumer.subscribe(callback, "ch");
        consumer.psubscribe(callback, "news.*");
        provider.publish("ch", "hello");
        assertEquals("ch=hello", next());
        provider.publish("news.x", "hi");
        assertEquals("news.x=hi", next());
        provider.release();
        consumer.release();
    }

    @Test
    public void shardedQueueSpreadsTopicsByName() throws Exception {
        IProvider provider = RedisMQFactory.createProvider(SENTINELS, BOTH);
        IConsumer consumer = RedisMQFactory.createConsumer(SENTINELS, BOTH);
        String one = nameOn(provider, 0, "w"), two = nameOn(provider, 1, "w");
        provider.provide(one, "m1");
        provider.provide(two, "m2");
        // The two topics sit on different masters, and both messages arrive in the order the
        // topics are listed.
        consumer.consumeAsync(callback, 1, one, two);
        assertEquals(one + "=m1", received.poll());
        assertEquals(two + "=m2", received.poll());

        int[] perMaster = new int[2];
        for (int i = 0; i < 20; i++) {
            provider.provide("t" + i, "a", "b");
            provider.prioritize("t" + i, "p");
            boolean first = masters[0].exists("t" + i);
            // Each topic lives on exactly one master.
            assertTrue(first != masters[1].exists("t" + i));
            perMaster[first ? 0 : 1]++;
        }
        // With 20 topics, each master gets at least one, showing the names are spread.
        assertTrue(perMaster[0] > 0 && perMaster[1] > 0);
        for (int i = 0; i < 20; i++) {
            // The priority message was routed to the topic's own shard, so it still comes before
            // a.
            assertEquals("p", consumer.consume("t" + i));
            assertEquals("a", consumer.consume("t" + i));
        }
        provider.release();
        consumer.release();
    }

    @Test
    public void shardedRepeatComsumeAndSubscriptions() throws Exception {
        IProvider provider = RedisMQFactory.createProvider(SENTINELS, BOTH);
        IConsumer consumer = RedisMQFactory.createConsumer(SENTINELS, BOTH);
        String one = nameOn(provider, 0, "q"), two = nameOn(provider, 1, "q");
        consumer.repeatComsume(callback, one, two);
        provider.provide(one, "m1");
        provider.provide(two, "m2");
        // The two topics are consumed on different masters, so arrival order is not fixed and a
        // set is compared.
        Set<String> got = new HashSet<>(Arrays.asList(next(), next()));
        assertEquals(new HashSet<>(Arrays.asList(one + "=m1", two + "=m2")), got);
        consumer.stopComsume();
        provider.provide(two, "later");
        Thread.sleep(1500);
        assertTrue(received.isEmpty());
        assertEquals("later", consumer.consume(two));

        // A pattern goes to the shard of its own name, so only channels hashed there reach it.
        String channel = nameOn(provider, 1, "ch"), news = nameOn(provider, masterOf(provider, "news.*"), "news.");
        consumer.subscribe(callback, channel);
        consumer.psubscribe(callback, "news.*");
        provider.publish(channel, "hello");
        assertEquals(channel + "=hello", next());
        provider.publish(news, "hi");
        assertEquals(news + "=hi", next());
        provider.release();
        consumer.release();
    }

    @Test
    public void releaseEndsSubscriptionsAndFreesConnections() throws Exception {
        // Runs once against master2 alone and once sharded over both masters.
        for (Set<String> names : Arrays.asList(Collections.singleton("master2"), BOTH)) {
            IProvider provider = RedisMQFactory.createProvider(SENTINELS, names);
            IConsumer consumer = RedisMQFactory.createConsumer(SENTINELS, names);
            consumer.subscribe(callback, "ch");
            consumer.psubscribe(callback, "news.*");
            provider.release();
            consumer.release();
            for (Jedis master : masters) {
                // After release, neither master has a pattern or channel subscription left.
                assertEquals(0, master.pubsubNumPat().longValue());
                assertEquals("0", master.pubsubNumSub("ch").get("ch"));
            }
            // The tests expect a released provider and consumer to fail with RedisException.
            try {
                provider.provide("q", "m");
                fail("a released provider still sends");
            } catch (RedisException expected) { }
            try {
                consumer.consume("q");
                fail("a released consumer still reads");
            } catch (RedisException expected) { }
        }
    }
}
