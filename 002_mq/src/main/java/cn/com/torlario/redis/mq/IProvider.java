package cn.com.torlario.redis.mq;

import cn.com.torlario.redis.client.exception.RedisException;

/**
 * Produces into topics held as Redis lists. provide pushes on the left and prioritize on the
 * right, so prioritized messages reach right-side pops first.
 */
public interface IProvider {

    /**
     * 常规生产方法，加入队列左侧
     *
     * @param topic
     * @param messages
     * @throws RedisException
     */
    void provide(String topic, String... messages) throws RedisException;

    /**
     * 向频道发布消息
     *
     * @param channels
     * @param message
     * @throws RedisException
     */
    void publish(String channels, String message) throws RedisException;

    /**
     * 优先级加入队列右侧
     *
     * @param topic
     * @param messages
     * @throws RedisException
     */
    void prioritize(String topic, String... messages) throws RedisException;

    void release();

}
