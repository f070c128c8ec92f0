/*
 * Caches Redis hashes by storing each field as its own local entry named with keyFmt. Under the
 * default format, field "name" of hash "user.7" is held as "user.7.name". Plain string keys are
 * cached through the inherited paths. Field reads are all-or-nothing: the local map is used only
 * when every requested field is present; otherwise all fields are fetched with HMGET and the ones
 * that exist are stored locally.
 */
package cn.com.torlario.redis.cache;

import cn.com.torlario.redis.client.exception.RedisException;
import cn.com.torlario.redis.client.inter.IRedisOperation;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class LinearCache extends KVCache implements ISecondCache, Closeable {
	
	/**
	 * Builds the hash key from table and primary key with keyFmt, so ("user", "7") gives "user.7",
	 * and then reads the fields.
	 */
	public Map<String, String> getFields(String table, String primaryKey, String... fields) {
		checkKeyFmt();
		return getHFields(String.format(keyFmt, table, primaryKey), fields);
	}

    /**
     * 获取hash中指定的多个field, 先查二级缓存, 缺失时再从redis读取
     */
	public Map<String, String> getHFields(final String key, final String... fields) {
		if (!actived.get()) return null;
		checkKeyFmt();
		Map<String, String> map = new HashMap<String, String>(fields.length);

		// A miss on any one field clears map, so all fields are then read from Redis. An empty
		// result after both steps means none of the fields exist.
		if (useSecondCache.get()) 
			getFromCache(key, map, fields);
		if (map.isEmpty())
			getFromRedis(key, map, fields);
		return map;
	}


	/**
	 * A key held as-is is a string and gets a GET. For a hash key, each cached field entry is
	 * inserted into keys just before it with an HGET, and the hash key itself is then removed.
	 * Example: with "h.a" and "h.b" cached and keys [h], keys becomes [h.a, h.b, h] and then [h.a,
	 * h.b], matching the two HGET replies.
	 */
	@Override
	protected IRedisOperation<List<Object>> getAllUpdate(final List<String> keys) {
        return new IRedisOperation<List<Object>>() {
			@Override
			public List<Object> exec(Jedis jedis) {

				Pipeline pipeline = jedis.pipelined();
				for (int i = 0; i < keys.size(); ++i) {
					String key = keys.get(i);

					if (validKey(key)) {
						readLock.lock();
						if (secondCache.containsKey(key)) { // string
							pipeline.get(key);
						} else { // hash
							AtomicBoolean isHash = new AtomicBoolean(false);
							String prefix = String.format(keyFmt, key, "");
							for (String realKey : secondCache.keySet()) {
								if (realKey.startsWith(prefix)) {
									keys.add(i++, realKey);
									// The field is the text after the key plus one separator
									// character, which fits the default "%s.%s" format.
									String field = realKey.substring(key.length() + 1);
									pipeline.hget(key, field);
									isHash.set(true);
								}
							}
							if (isHash.get()) keys.remove(i--);
						}
						readLock.unlock();
					} else {
						keys.remove(i--);
					}
				}
				return pipeline.syncAndReturnAll();
			}
        };
	}




	@Override
	protected boolean validKey(String key) {
		boolean ret = false;
		checkKeyFmt();
		String prefix = String.format(keyFmt, key, "");

		readLock.lock();
		for (String s : secondCache.keySet()) {
			// A key counts if it or any of its flattened field keys is cached. The prefix ends
			// with the separator, so "user.1" does not match "user.10".
			if (s.equals(key) || s.startsWith(prefix)) {
				ret = true;
				break;
			}
		}
		readLock.unlock();
		return ret;
	}
	/**
	 * Keys here are usually the flattened field keys from getAllUpdate. validKey accepts these by
	 * exact match, so each HGET reply is stored under its own entry.
	 */
	@Override
	protected void update(List<String> keys, List<Object> values) {
		for (int i = 0; i < keys.size(); ++i) {
			String key = keys.get(i);
			boolean valid  = validKey(key);
			if (valid) {
				Object value = values.get(i);
				// A Map reply is stored field by field under flattened keys; anything else,
				// null included, is stored as a string.
				if (value instanceof Map) {
					Map<String, String> map = (Map<String, String>)value;
					for (String field : map.keySet()) {
						setValue(String.format("%s.%s", key, field), map.get(field));
					}
				} else {
					setValue(key, (String) value);
				}
			}
		}

	}
	/**
	 * A key held as-is is removed alone. Otherwise every entry under the key's prefix is removed
	 * through the iterator, so the map is not changed behind the loop.
	 */
	@Override
	protected void removeValue(String key) {
		writeLock.lock();
		if (secondCache.containsKey(key)) {
			secondCache.remove(key);
		} else { // hash
			// For a hash, every flattened field entry of the key is dropped.
			String prefix = String.format(keyFmt, key, "");
			Iterator<String> iterator = secondCache.keySet().iterator();
			while (iterator.hasNext()) {
				if (iterator.next().startsWith(prefix)) {
					iterator.remove();
				}
			}
		}
		writeLock.unlock();
	}




    private void getFromCache(String key, Map<String, String> map, String... fields) {
		// 从二级缓存读取各个field, 任一field缺失则清空map并停止
		for (String field : fields) {
			String realKey = String.format(keyFmt, key, field);
			String value;
			if ((value = getLocalValue(realKey)) == null) {
				map.clear();
				break;
			} else {
				map.put(field, value);
			}
		}
	}
	
	/**
	 * HMGET replies line up with fields by index, and a null reply means the field is absent, so
	 * it is left out of both the map and the local cache. Example: fields [a, b] with replies
	 * ["1", null] give {a=1} and a local entry "key.a". A failed call or a reply of the wrong
	 * length leaves map empty.
	 */
	private void getFromRedis(final String key, final Map<String, String> map,
			final String... fields) {
		logger.info("get from redis");
		List<String> response = null;
        try {
            response = redisTemplate.doRedis(new IRedisOperation<List<String>>() {
                @Override
                public List<String> exec(Jedis jedis) {
                    return jedis.hmget(key, fields);
                }
            });
		} catch (RedisException e) {
			e.printStackTrace();
		}
            
        if (response != null && response.size() == fields.length) {
			for (int i = 0; i < fields.length; ++i) {
                String realKey = String.format(keyFmt, key, fields[i]);
				String value = response.get(i);
				if (value == null)
					continue;
				if (useSecondCache.get()) {
					setValue(realKey, value);
				}
				map.put(fields[i], value);
			}
        } else if (response != null) {
        	response.clear();
        }
        
    }


    /* 读取匹配keyPattern的所有hash，并保存在二级缓存 */
	public void loadHash(String keyPattern) {
		if (!useSecondCache.get())
			return;
		checkKeyFmt();

		// Runs a full HSCAN loop for each matching key, so the cost grows with the number of keys
		// found.
		List<String> keys = this.getKeys(keyPattern);
		for (String key : keys) {
			Map<String, String> hash = this.getHash(key);
			for (String field : hash.keySet()) {
				String realKey = String.format(keyFmt, key, field);
				setValue(realKey, hash.get(field));
			}
		}
	}


}
