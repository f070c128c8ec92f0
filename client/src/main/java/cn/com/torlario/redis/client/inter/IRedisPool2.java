package cn.com.torlario.redis.client.inter;

/**
 * A pool of connections. A borrowed connection goes back to the pool when it is closed.
 */
public interface IRedisPool2<T> {

    T getResource();

    void close();
}
