package cn.com.torlario.redis.mq;

import cn.com.torlario.redis.client.exception.RedisException;
import cn.com.torlario.redis.client.inter.ISubscribeCallback;

/**
 * Consumes topics held as Redis lists and subscribes to pub/sub channels. Implementations may use
 * one node or several shards chosen by topic or channel name.
 */
public interface IConsumer {

    /**
     * 订阅
     *
     * @param callback
     * @param channels
     */
    void subscribe(ISubscribeCallback callback, String channels);

    /**
     * 按模式订阅
     *
     * @param callback
     * @param patterns
     */
    void psubscribe(ISubscribeCallback callback, String patterns);

    /**
     * 同步消费，会直接返回消费的对象，若不存在，返回空字符串
     *
     * @param topic
     * @return
     * @throws RedisException
     */
    String consume(String topic) throws RedisException;

    /**
     * 异步消费，将调用传入的callback进行消费,该方法会阻塞等待消息
     *
     * @param callback
     * @param timeoutSec
     * @param topics
     * @throws RedisException
     */
    void consumeAsync(ISubscribeCallback callback, int timeoutSec, String... topics) throws RedisException;

    /**
     * 循环读取 会启动一个线程一直执行——切勿反复调用
     *
     * @param callback
     * @param topics
     */
    void repeatComsume(ISubscribeCallback callback, String... topics);

    /**
     * 停止 消费
     */
    void stopComsume();

    /**
     * Frees the connections held by this consumer.
     */
    void release();

}
