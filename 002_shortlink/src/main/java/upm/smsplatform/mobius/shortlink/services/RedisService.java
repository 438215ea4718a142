/*
 * Wraps a Jedis connection pool for sending messages to Redis: publish broadcasts on a pub/sub
 * channel, and rpush appends to a list of the same name. The pool is built in init from the
 * configured host, which Spring injects before that call, and it is closed at shutdown. Handlers
 * passed to subscribe are kept in a concurrent map keyed by channel.
 */
package upm.smsplatform.mobius.shortlink.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import upm.smsplatform.mobius.shortlink.config.Configuration;

@Component("redis")
@Qualifier("redis")
@DependsOn("configuration")
public class RedisService {

    final Logger logger = LogManager.getLogger(this.getClass().getName());

    private JedisPool jedisPool;

    Configuration configuration;

    /**
     * A second subscribe for the same channel replaces the earlier handler. A null channel or
     * handler makes ConcurrentHashMap throw.
     */
    private final Map<String, RedisMessageHandler> subscribers = new ConcurrentHashMap<>();

    @PostConstruct
    public void init() {
        logger.info("Initializing {}", getClass());
        // Only the host is configurable; the port is fixed at 6379.
        this.jedisPool = new JedisPool(configuration.getRedisHost(), 6379);
    }

    @PreDestroy
    public void release() {
        this.jedisPool.close();
    }

    public void publish(String channel, String message) {
        // Closing the Jedis in try-with-resources hands the connection back to the pool even when
        // the command throws.
        try (Jedis jedis = jedisPool.getResource()) {
            jedis.publish(channel, message);
        }
    }

    public void rpush(String channel, String message) {
        try (Jedis jedis = jedisPool.getResource()) {
            jedis.rpush(channel, message);
        }
    }

    public void subscribe(String channel, RedisMessageHandler handler) {
        subscribers.put(channel, handler);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    @Autowired
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public interface RedisMessageHandler {
        void handle(String channel, String message);
    }
}
