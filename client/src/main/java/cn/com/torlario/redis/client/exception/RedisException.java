package cn.com.torlario.redis.client.exception;

/**
 * Thrown by doRedis when Redis or the connection pool fails; the Jedis failure is the cause.
 */
public class RedisException extends Exception {

    public RedisException(Throwable cause) {
        super(cause);
    }
}
