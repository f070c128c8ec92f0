/*
 * Keeps a local in-memory copy of Redis values and keeps it current through Redis keyspace
 * notifications. Reads try the local map first and fall back to Redis. Once startSecondCache runs,
 * a notification on a key already held locally queues that key for a background thread. That
 * thread batches the queued keys, fetches them through a pipeline the subclass builds, and hands
 * the replies back to the subclass to store. Subclasses decide which keys count as cached, how to
 * fetch them and how to store or drop them. Until init has run, the public reads return null and
 * startSecondCache does nothing.
 */
package cn.com.torlario.redis.cache;

import cn.com.torlario.redis.client.exception.RedisException;
import cn.com.torlario.redis.client.inter.IRedisOperation;
import cn.com.torlario.redis.client.inter.IRedisPool2;
import cn.com.torlario.redis.client.inter.ISubscribeCallback;
import cn.com.torlario.redis.client.template.RedisPoolTemplate;

import com.sun.istack.internal.NotNull;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

public abstract class AbstractCache implements ISecondCache, Closeable {
    public static final String CACHE_LOGGER_NAME = "redis.secondcache";
    protected static Logger logger = Logger.getLogger(CACHE_LOGGER_NAME);
    /**
     * Matches keyspace events of database 0 only. Its length minus the trailing '*' is the prefix
     * cut from each channel name to get the key.
     */
    private static final String CACHE_TOPIC_PATTERN = "__keyspace@0__:*";


    /**
     * Set by startSecondCache and cleared by close. While it is false, reads skip the local map
     * and the refresh loop stops.
     */
    protected AtomicBoolean useSecondCache = new AtomicBoolean(false);
    protected RedisPoolTemplate redisTemplate; // 连接池

    ////// 二级缓存核心 ////////
    protected final Map<String, String> secondCache = new HashMap<String, String>();
    /**
     * Fair lock guarding secondCache. Subclasses use it for their own maps too, so every map
     * access goes through readLock or writeLock.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
    protected final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    protected final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
    /**
     * Created by startSecondCache, and dealNotify calls into it, so notifications are only handled
     * after that call.
     */
    private RefreshCache refreshCache = null;

    /**
     * Set once by init, so a second init call is ignored and the first pool stays in use.
     */
    protected AtomicBoolean actived = new AtomicBoolean(false);
    /**
     * Set by list-based subclasses so that push, pop, lrem and ltrim events also queue a refresh.
     */
    protected boolean hasList = false;

    @Override
    public void init(IRedisPool2<Jedis> pool) {
        if (actived.get()) return;

        redisTemplate = new RedisPoolTemplate(pool);
        actived.set(true);
    }


    /**
     * Stores under the write lock; used for read-through results from Redis and for values loaded
     * in bulk.
     */
    protected void setValue(String key, String value) {
        lock.writeLock().lock();
        secondCache.put(key, value);
        lock.writeLock().unlock();
    }

    /**
     * The local map is checked only while the second cache is on. On a local miss the key is read
     * with GET and, if it exists and caching is on, kept locally. A key missing in Redis is
     * therefore asked of Redis on every call and returns null.
     */
    @Override
    public String getValue(String key) {
        if (!actived.get()) return null;

        String value = null;
        if (useSecondCache.get()) {
            value = getLocalValue(key);
        }

        if (value == null) {
            final String fKey = key;
            try {
                value = redisTemplate.doRedis(new IRedisOperation<String>() {
                    @Override
                    public String exec(Jedis jedis) {
                        return jedis.get(fKey);
                    }
                });
            } catch (RedisException e) {
                // On a Redis failure the caller gets "" instead of null. It is not stored locally,
                // so the next call asks Redis again.
                e.printStackTrace();
                return "";
            }
            if (value != null && useSecondCache.get()) {
                setValue(key, value);
            }
        }
        return value;
    }

    /**
     * Looks only at the local map under the read lock and never asks Redis; returns null before
     * init or on a miss.
     */
    public String getLocalValue(String key) {
        if (!actived.get()) return null;

        readLock.lock();
        String value = secondCache.get(key);
        readLock.unlock();
        return value;
    }

    /**
     * The refresh thread is a daemon, so it does not keep the JVM alive. It starts before the
     * subscription so queued keys already have a consumer.
     */
    @Override
    public void startSecondCache() {
        if (!actived.get() || redisTemplate == null) {
            return;
        }

        useSecondCache.set(true);
        refreshCache = new RefreshCache(); // 刷新程序
        Thread thread = new Thread(refreshCache);
        thread.setDaemon(true);
        thread.start();

        // Receives events for every key in database 0. Only keys the subclass reports as cached
        // reach dealNotify, so changes to keys that were never read locally are ignored.
        redisTemplate.psubscribe(new ISubscribeCallback() {
            @Override
            public void onMessage(String channel, String message) {
                // The channel is the prefix followed by the key.
                String key = channel.substring(CACHE_TOPIC_PATTERN.length() - 1);
                // For example, channel "__keyspace@0__:user.1" loses its first 15 characters,
                // leaving key "user.1".
                boolean valid = validKey(key);
                if (valid)
                    dealNotify(key, message);
            }
        }, CACHE_TOPIC_PATTERN);
    }

    /**
     * The event is the keyspace message text. Write events queue the key for a refetch. Expiry or
     * deletion removes the key from the pending queue and from the local copy together, so no
     * refetch is made for it.
     */
    protected void dealNotify(@NotNull String key, @NotNull String event) {
        if ("set".equals(event) || "hset".equals(event)
                || "hdel".equals(event)) {
            refreshCache.addKey(key);
        } else if ("expired".equals(event) || "del".equals(event)) {
            // 过期或者删除key
            refreshCache.delKey(key);
            removeValue(key);
        } else if (hasList && (event.contains("pop") || event.contains("push")
                || "lrem".equals(event) || event.contains("ltrim"))) { // 仅列表缓存处理列表类事件
            refreshCache.addKey(key);
        }
    }


    /**
     * The flags are cleared before the refresh thread is woken so its loop sees them and exits.
     * The local map is emptied under the write lock, and the pool is released last.
     */
    @Override
    public void close() {
        actived.set(false);
        useSecondCache.set(false);
        if (refreshCache != null) {
            refreshCache.shutdown();
        }
        writeLock.lock();
        secondCache.clear();
        writeLock.unlock();
        redisTemplate.release();
    }

    /**
     * Pending keys live in a set, so several notifications for one key within a batch cause a
     * single fetch. addKey wakes the worker; delKey only removes the key from the queue.
     */
    class RefreshCache implements Runnable {
        private final Set<String> updateKeys = new HashSet<>();
        private final ReentrantLock keysLock = new ReentrantLock(true);

        private final Object waitObj = new Object(); // 只是作为锁对象

        public void addKey(String key) {
            keysLock.lock();
            updateKeys.add(key);
            keysLock.unlock();
            unblock();
        }

        private void unblock() {
            synchronized (waitObj) {
                waitObj.notify(); // 唤醒 wait()在此对象监视器的 一个线程
            }
        }

        /**
         * Does not wake the worker; the deleted key simply leaves the pending set.
         */
        public void delKey(String key) {
            keysLock.lock();
            updateKeys.remove(key);
            keysLock.unlock();
        }

        /**
         * Only wakes the worker. The loop ends because close has already set useSecondCache to
         * false before calling this.
         */
        void shutdown() {
            unblock();
        }

        @Override
        public void run(){
            // Reused buffer holding one batch; it is cleared at the end of every pass.
            List<String> keys = new ArrayList<String>();
            while (useSecondCache.get()) {
                keysLock.lock();
                boolean noKeyUpdated = updateKeys.isEmpty();
                keysLock.unlock();
                if (noKeyUpdated) {
                    try {
                        synchronized (waitObj) {
                            // Checked again under waitObj, so an addKey or shutdown after the
                            // first check wakes this wait instead of being lost.
                            keysLock.lock();
                            noKeyUpdated = updateKeys.isEmpty() && useSecondCache.get();
                            keysLock.unlock();
                            if (noKeyUpdated)
                                waitObj.wait(); // 等待被唤醒, 释放锁,
                        }
                    } catch (InterruptedException ignored) { }
                    try {
                        Thread.sleep(1000); // 被唤醒后等1S
                    } catch (InterruptedException e) {
                        // An interrupted sleep restarts the loop, and the queued keys stay in the
                        // set for the next pass.
                        continue;
                    }
                }
                // After close the loop ends here instead of fetching on the released pool.
                if (!useSecondCache.get()) break;
                // The set is drained under keysLock, so notifications that arrive during the Redis
                // round trip go into the next batch.
                keysLock.lock();
                keys.addAll(updateKeys);
                updateKeys.clear();
                keysLock.unlock();

                // 被唤醒 ... 说明有keyspace消息过来,
                List<Object> response = null;
                try {
                    // 由各子类实现自己的 getAllUpdate() 去区分 get 和 hget 等取值方式。
                    response = redisTemplate.doRedis(getAllUpdate(keys));
                } catch (RedisException e) {
                    e.printStackTrace();
                }
                // The operation from getAllUpdate may add or remove entries in keys while it
                // builds the pipeline, so the size check compares against the edited list. A
                // mismatch or a failed call drops the whole batch without storing anything.
                if (response != null && response.size() == keys.size()) {
                    update(keys, response);
                    response.clear();
                }
                keys.clear();
            }
        }
    }
    


    /**
     * Preloads plain string keys that match a Redis glob pattern. SCAN collects the names, one
     * pipeline GETs them all, and each reply is matched to its name by index. Replies that are
     * null or not strings are skipped. Does nothing until startSecondCache has run.
     */
    public void loadKeys(String keyPattern){
        if (!useSecondCache.get()) return;

        final List<String> keys = this.getKeys(keyPattern);
        try {
            List<Object> values = redisTemplate.doRedis(new IRedisOperation<List<Object>>() {
                @Override
                public List<Object> exec(Jedis jedis) {
                    Pipeline pipeline = jedis.pipelined();
                    for (int i = 0; i < keys.size(); ++i) {
                        pipeline.get(keys.get(i));
                    }
                    return pipeline.syncAndReturnAll();
                }
            });
            if (values != null) {
                for (int i = 0; i < values.size(); ++i) {
                    Object object = values.get(i);
                    if (object == null || !String.class.isAssignableFrom(object.getClass()))
                        continue;
                    setValue(keys.get(i), object.toString());
                }
            }
        } catch (RedisException e) {
            e.printStackTrace();
        }
        keys.clear();
    }

    /**
     * Reads a whole hash with HSCAN, starting at cursor "0" and looping until Redis returns "0"
     * again. Entries with null values are skipped. On a Redis error the map holds whatever was
     * read before the error, possibly nothing.
     */
    protected Map<String, String> getHash(String key) {
    	final String fKey = key;
        final Map<String, String> result = new HashMap<String, String>();
        try {
        	redisTemplate.doRedis(new IRedisOperation<Integer>() {
                @Override
                public Integer exec(Jedis jedis) {
                    ScanResult<Map.Entry<String, String>> scanResult;
                    String cursor = "0";
                    do {
                        scanResult = jedis.hscan(fKey, cursor);
                        cursor = scanResult.getStringCursor();
                        List<Map.Entry<String, String>> response = scanResult.getResult();
                        for (Map.Entry<String, String> entry : response) {
                            if (entry.getValue() == null)
                                continue;
                            result.put(entry.getKey(), entry.getValue());
                        }
                    } while (!"0".equals(cursor));
                    return result.size();
                }
            });
        } catch (RedisException e1) {
            e1.printStackTrace();
        }
        return result;
    }



    /**
     * Lists key names matching the glob with SCAN. COUNT 5 is only a per-call hint, so a large
     * keyspace takes many round trips. SCAN may return a name more than once, and the list is not
     * de-duplicated. A Redis error yields an empty list.
     */
    protected List<String> getKeys(String keyPattern) {
        final String fKeyPattern = keyPattern;
        List<String> response;
        try {
            response = redisTemplate.doRedis(new IRedisOperation<List<String>>() {
                @Override
                public List<String> exec(Jedis jedis) {
                    List<String> result = new ArrayList<String>();
                    ScanResult<String> scanResult;
                    String cursor = "0";
                    ScanParams params = new ScanParams();
                    params.match(fKeyPattern).count(5);
                    do {
                        scanResult = jedis.scan(cursor, params);
                        cursor = scanResult.getStringCursor();
                        result.addAll(scanResult.getResult());
                    } while (!"0".equals(cursor));
                    return result;
                }
            });
        } catch (RedisException e1) {
            e1.printStackTrace();
            response = new ArrayList<String>();
        }
        return response;
    }



    /**
     * Must return an operation whose pipeline replies line up one to one with keys once it has
     * run; it may edit keys to keep that alignment.
     */
    protected abstract IRedisOperation<List<Object>> getAllUpdate(List<String> keys);

    /**
     * Receives the replies aligned with keys and stores each refreshed value locally.
     */
    protected abstract void update(List<String> keys, List<Object> values);

    /**
     * True when the key is held locally. It decides which notifications are handled and, in the
     * subclasses, which refreshed values are stored.
     */
    protected abstract boolean validKey(String key);

    /**
     * Drops the local copy of a key that Redis has expired or deleted.
     */
    protected abstract void removeValue(String key);


}
