package cn.com.torlario.redis.client.inter;

/**
 * Receives a message with the channel it came on, or a queued message with its topic.
 */
public interface ISubscribeCallback {

    void onMessage(String channel, String message);
}
