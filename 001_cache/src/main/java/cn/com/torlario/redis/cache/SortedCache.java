/*
 * Reports no key as cached, so every keyspace notification is ignored; the fetch hook returns null
 * and the store and remove hooks do nothing.
 */
package cn.com.torlario.redis.cache;

import cn.com.torlario.redis.client.inter.IRedisOperation;

import java.util.List;

public class SortedCache extends AbstractCache implements ISecondCache {

	@Override
	protected IRedisOperation<List<Object>> getAllUpdate(List<String> keys) {
		return null;
	}

	@Override
	protected void update(List<String> keys, List<Object> values) {

	}

	@Override
	protected boolean validKey(String key) {
		return false;
	}

	@Override
	protected void removeValue(String key) {

	}

}
