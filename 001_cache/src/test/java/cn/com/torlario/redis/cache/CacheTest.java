/*
 * Integration tests for the caches, run against a live Sentinel-managed Redis. A separate Jedis
 * connection acts as another program writing to the master. Each test checks what a cache returns
 * from getValue, getFields, getHFields or getList, and what it holds locally through
 * getLocalValue. Before init, getValue returns null. startSecondCache turns on the local copy and
 * its background refresher, and each test ends with close. Changes reach the local copy
 * asynchronously, so assertions on it go through await.
 */
package cn.com.torlario.redis.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.torlario.redis.client.pool.RedisSentinelPool;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Runs against the Redis that redis/redis.sh starts; another program's writes come from a plain
 * Jedis client on the same master.
 */
public class CacheTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own connection,
     * which closeClient closes afterwards.
     */
    private final Jedis other = new Jedis("127.0.0.1", 6479);

    @Before
    public void flush() {
        // Each test starts from an empty database, so keys written by an earlier test cannot show
        // up as cached values.
        other.flushDB();
    }

    @After
    public void closeClient() {
        other.close();
    }

    /**
     * Builds a new pool on each call, so every cache owns its own pool;
     * closeStopsRefresherEmptiesCacheAndReleasesPool checks that close shuts that pool.
     */
    static RedisSentinelPool pool() {
        return new RedisSentinelPool(Collections.singleton("127.0.0.1:26479"), "master1", new JedisPoolConfig());
    }

    /**
     * Every test that wants the local copy calls init with a pool first and only then
     * startSecondCache.
     */
    static <T extends AbstractCache> T started(T cache) {
        cache.init(pool());
        cache.startSecondCache();
        return cache;
    }

    /** Waits for the refresher, which fetches about a second after a notification. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 50 times with 100 ms sleeps, about five seconds. That leaves room for the
        // refresher's one-second delay. The final assertTrue checks once more, so a condition that
        // becomes true during the last sleep still passes.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void readsThroughEveryCache() {
        other.set("k", "v");
        for (AbstractCache cache : new AbstractCache[] {new KVCache(), new LinearCache(), new ListCache(), new SortedCache()}) {
            // Before init a cache has no pool, and the test expects null rather than an exception.
            assertNull(cache.getValue("k"));
            cache.init(pool());
            assertEquals("v", cache.getValue("k"));
            assertNull(cache.getValue("missing"));
            cache.close();
        }
    }

    @Test
    public void secondCacheFollowsSetDelAndExpiry() throws Exception {
        KVCache cache = started(new KVCache());
        other.set("k", "v1");
        other.set("gone", "soon");
        assertEquals("v1", cache.getValue("k"));
        assertEquals("soon", cache.getValue("gone"));
        assertEquals("v1", cache.getLocalValue("k"));

        other.set("k", "v2");
        await(() -> "v2".equals(cache.getLocalValue("k")));
        other.del("k");
        await(() -> cache.getLocalValue("k") == null);
        other.pexpire("gone", 100);
        await(() -> cache.getLocalValue("gone") == null);
        cache.close();
    }

    @Test
    public void failedReadIsNotCached() {
        KVCache cache = started(new KVCache());
        other.rpush("list", "a");
        // The key holds a list, so the string read fails; the cache returns an empty string and
        // keeps nothing locally for it.
        assertEquals("", cache.getValue("list"));
        assertNull(cache.getLocalValue("list"));
        cache.close();
    }

    @Test
    public void loadKeysPreloadsStringsOnlyWithSecondCache() {
        other.set("user.1", "a");
        other.set("user.2", "b");
        other.rpush("user.list", "x");
        other.set("other", "c");
        KVCache cache = new KVCache();
        cache.init(pool());
        cache.loadKeys("user.*");
        // Without startSecondCache, loadKeys leaves the local copy empty.
        assertNull(cache.getLocalValue("user.1"));

        cache.startSecondCache();
        cache.loadKeys("user.*");
        assertEquals("a", cache.getLocalValue("user.1"));
        assertEquals("b", cache.getLocalValue("user.2"));
        // Only string keys matching the pattern are held: user.list is a list and other does not
        // match user.*.
        assertNull(cache.getLocalValue("user.list"));
        assertNull(cache.getLocalValue("other"));
        cache.close();
    }

    @Test
    public void closeStopsRefresherEmptiesCacheAndReleasesPool() throws Exception {
        RedisSentinelPool pool = pool();
        KVCache cache = new KVCache();
        cache.init(pool);
        cache.startSecondCache();
        other.set("k", "v1");
        cache.getValue("k");
        other.set("k", "v2");
        // Gives the change notification time to arrive, so a delayed fetch is probably pending
        // when close runs.
        Thread.sleep(300);

        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed));
        try {
            cache.close();
            // Waits past the refresher's one-second delay, so a fetch still running on the closed
            // pool would print to System.err, which the assertion below requires to stay empty.
            Thread.sleep(1500);
        } finally {
            System.setErr(err);
        }
        assertEquals("", printed.toString());
        assertNull(cache.getLocalValue("k"));
        assertTrue(pool.isClosed());
        // A count of zero shows that no pattern subscription is left on the master after close.
        assertEquals(0, other.pubsubNumPat().longValue());
    }

    @Test
    public void readsHashFieldsWithKeyFormat() {
        other.hset("user.7", "name", "ann");
        other.hset("user.7", "age", "30");
        other.hset("user:8", "name", "bob");
        LinearCache cache = new LinearCache();
        cache.init(pool());
        Map<String, String> fields = cache.getFields("user", "7", "name", "age", "none");
        // The field none does not exist and is left out of the map rather than mapped to null, so
        // the map has two entries.
        assertEquals(2, fields.size());
        assertEquals("ann", fields.get("name"));
        assertEquals("30", fields.get("age"));
        assertEquals("30", cache.getHFields("user.7", "age").get("age"));

        // getFields builds the key from the format: with %s:%s, user and 8 give user:8. The
        // earlier calls, user and 7, read user.7.
        cache.setKeyFmt("%s:%s");
        assertEquals("bob", cache.getFields("user", "8", "name").get("name"));
        cache.close();
    }

    @Test
    public void missingFieldReadsAllFieldsFromRedis() {
        other.hset("h", "b", "2");
        LinearCache cache = started(new LinearCache());
        cache.getHFields("h", "b");
        // A locally held hash field is stored under key.field, here h.b.
        assertEquals("2", cache.getLocalValue("h.b"));
        other.hset("h", "a", "1");
        // Field a is not held locally, so the read goes to Redis and returns both fields,
        // including b.
        Map<String, String> fields = cache.getHFields("h", "a", "b");
        assertEquals("1", fields.get("a"));
        assertEquals("2", fields.get("b"));
        cache.close();
    }

    @Test
    public void loadedHashFollowsHsetHdelAndDel() throws Exception {
        other.hset("user.1", "name", "ann");
        other.hset("user.1", "age", "30");
        other.hset("user.10", "name", "ten");
        LinearCache cache = started(new LinearCache());
        cache.loadHash("user.*");
        assertEquals("ann", cache.getLocalValue("user.1.name"));

        other.hset("user.1", "name", "amy");
        await(() -> "amy".equals(cache.getLocalValue("user.1.name")));
        // user.10 shares the prefix user.1, yet the update to user.1 leaves its field untouched.
        assertEquals("ten", cache.getLocalValue("user.10.name"));
        other.hdel("user.1", "age");
        await(() -> cache.getLocalValue("user.1.age") == null);
        assertEquals(Collections.singletonMap("name", "amy"), cache.getHFields("user.1", "name", "age"));
        // The refresher is still alive after the null reply for the removed field.
        other.hset("user.1", "name", "eve");
        await(() -> "eve".equals(cache.getLocalValue("user.1.name")));
        other.del("user.1");
        await(() -> cache.getLocalValue("user.1.name") == null);
        cache.close();
    }

    @Test
    public void listFollowsEveryListChangeAndDel() throws Exception {
        other.rpush("l", "a", "b");
        ListCache cache = started(new ListCache());
        List<String> copy = cache.getList("l");
        assertEquals(Arrays.asList("a", "b"), copy);
        // getList hands out a copy: clearing it does not change the list that the next call
        // returns.
        copy.clear();
        assertEquals(Arrays.asList("a", "b"), cache.getList("l"));

        other.lpush("l", "x");
        await(() -> cache.getList("l").equals(Arrays.asList("x", "a", "b")));
        other.rpush("l", "y", "a");
        await(() -> cache.getList("l").equals(Arrays.asList("x", "a", "b", "y", "a")));
        other.lpop("l");
        await(() -> cache.getList("l").equals(Arrays.asList("a", "b", "y", "a")));
        other.rpop("l");
        await(() -> cache.getList("l").equals(Arrays.asList("a", "b", "y")));
        other.lrem("l", 0, "b");
        await(() -> cache.getList("l").equals(Arrays.asList("a", "y")));
        // LTRIM 1 -1 keeps from the second element to the end, so a, y becomes y.
        other.ltrim("l", 1, -1);
        await(() -> cache.getList("l").equals(Arrays.asList("y")));
        other.del("l");
        await(() -> cache.getList("l").isEmpty());
        cache.close();
    }
}
