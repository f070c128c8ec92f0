/*
 * Plain string cache in which each Redis key maps to one local value. Values are refreshed with
 * pipelined GETs, and only for keys already held locally.
 */
package cn.com.torlario.redis.cache;

import cn.com.torlario.redis.client.inter.IRedisOperation;

import java.io.Closeable;
import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class KVCache extends AbstractCache implements ISecondCache, Closeable {
	
	private static final String DEFAULT_KEY_FMT = "%s.%s";
	/**
	 * Format that builds a flat local key from two parts. checkKeyFmt falls back to "%s.%s", so
	 * ("user", "7") becomes "user.7".
	 */
	protected String keyFmt = null;
	protected void checkKeyFmt() {
		if (keyFmt == null)
			keyFmt = DEFAULT_KEY_FMT;
	}
	
	public void setKeyFmt(String keyFmt) {
		this.keyFmt = keyFmt;
	}
	
	@Override
	protected void update(List<String> keys, List<Object> values) {
		for (int i = 0; i < keys.size(); ++i) {
			String key = keys.get(i);
			boolean valid = validKey(key);
			if (valid) {
				setValue(key, (String) values.get(i));
			}
		}
	}

	/**
	 * Only keys that were already read or loaded locally count, so notifications never add new
	 * keys to the cache.
	 */
	@Override
	protected boolean validKey(String key) {
		readLock.lock();
		boolean valid = secondCache.containsKey(key);
		readLock.unlock();
		return valid;
	}
	
	@Override
	protected void removeValue(String key) {
		writeLock.lock();
		if (secondCache.containsKey(key))
			secondCache.remove(key);
		writeLock.unlock();
	}





	/**
	 * Example: if keys is [a, b, c] and b is no longer cached, keys becomes [a, c] and the
	 * pipeline sends two GETs, one for each remaining key.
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
						pipeline.get(key);
					} else { // no longer cached: dropped, so keys stays aligned with the replies
						keys.remove(i--);
					}
				}
				return pipeline.syncAndReturnAll();
			}
        };
	}

    



	/**
	 * Only delegates to the base close.
	 */
	@Override
	public void close() {
		super.close();
	}
}
