/*
 * Caches whole Redis lists in a map separate from the base string map, guarded by the same lock.
 * getList returns a copy of the local list and reads the list with LRANGE on a miss. Once the
 * second cache runs, list commands on a cached key refetch the whole list, and an empty result
 * removes it from the cache.
 */
package cn.com.torlario.redis.cache;

import cn.com.torlario.redis.client.exception.RedisException;
import cn.com.torlario.redis.client.inter.IRedisOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class ListCache extends AbstractCache implements ISecondCache {
	/**
	 * Without this flag, list commands would not queue a refresh of a cached list.
	 */
	public ListCache() {
		hasList = true;
	}

	private final Map<String, List<String>> listCache = new HashMap<String, List<String>>();

	/**
	 * Fetches every queued key in full with LRANGE 0 -1. No keys are dropped, so the replies line
	 * up with keys as given.
	 */
	@Override
	protected IRedisOperation<List<Object>> getAllUpdate(final List<String> keys) {
        return new IRedisOperation<List<Object>>() {
			@Override
			public List<Object> exec(Jedis jedis) {
				Pipeline pipeline = jedis.pipelined();
				for (int i = 0; i < keys.size(); ++i) {
					pipeline.lrange(keys.get(i), 0, -1);
				}
				return pipeline.syncAndReturnAll();
			}
        };
	}
	



	@Override
	protected void update(List<String> keys, List<Object> values) {
		for (int i = 0; i < keys.size(); ++i) {
//			遍历每个key
			String key = keys.get(i);
			Object value = values.get(i);
			if (value instanceof List) {
				List<String> list = (List<String>)value;
				removeValue(key); // 在刷新这个key的值前，先把老缓存删除
				// An empty list is not stored, so a key whose list became empty leaves the cache.
				if (!list.isEmpty()) {
					writeLock.lock();
					listCache.put(key, list);
					writeLock.unlock();
				}
			}
		}
	}
	




	@Override
	protected boolean validKey(String key) {
        readLock.lock();
        boolean ret = listCache.containsKey(key);
        readLock.unlock();
        return ret;
	}
	
	@Override
	protected void removeValue(String key) {
		if (validKey(key)) {
			writeLock.lock(); // 删除老缓存需要锁住，以防删除瞬间有其他线程向里面put新值
			// The removed list is also cleared. getList hands out copies, so lists already
			// returned to callers keep their contents.
			listCache.remove(key).clear();
			writeLock.unlock();
		}
	}
	
	/**
	 * Copies under the read lock so the caller's list does not change with later refreshes. An
	 * empty local result counts as a miss, so an empty or missing Redis list is asked of Redis on
	 * every call.
	 */
	public List<String> getList(String key) {
		List<String> ret = new ArrayList<String>();
    	readLock.lock();
        if (listCache.containsKey(key))
            ret.addAll(listCache.get(key));
        readLock.unlock();
        
        if (ret.isEmpty()) {
			final String fKey = key;
            List<String> response = null;
			try {
				response = redisTemplate.doRedis(new IRedisOperation<List<String>>() {
					@Override
					public List<String> exec(Jedis jedis) {
						return jedis.lrange(fKey, 0, -1);
					}
				});
			} catch (RedisException e) {
				e.printStackTrace();
			}
            if (response != null && !response.isEmpty())
            {
            	writeLock.lock();
            	listCache.put(key, response);
            	writeLock.unlock();
                ret.addAll(response);
            }
        }
        return ret;
	}
}
