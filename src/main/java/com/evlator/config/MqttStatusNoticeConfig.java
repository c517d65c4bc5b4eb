/*
 * Wires up client status tracking. When no other MqttClientStatusStore exists, it builds the
 * Redis-backed store from the prefix, version and expiry properties. When any status event handler
 * bean exists, it builds a ClientStatusNoticeListener on the configured notice topic and group,
 * which receives those handlers. The configuration is active unless its enable property is set to
 * something other than "true".
 */
package com.evlator.config;

import com.evlator.client.registory.MqttClientStatusEventHandler;
import com.evlator.client.registory.MqttClientStatusRedisStore;
import com.evlator.client.registory.MqttClientStatusStore;
import com.evlator.consumer.ClientStatusNoticeListener;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * client 状态通知配置
 */
@Configuration
@ConditionalOnProperty(value = "aliyun.mqtt.status.store.enable", havingValue = "true", matchIfMissing = true)
public class MqttStatusNoticeConfig {
    @Value("${aliyun.mqtt.mq.consumer.notice.status.topic}")
    private String noticeTopic;

    @Value("${aliyun.mqtt.mq.consumer.notice.status.groupId}")
    private String groupId;

    @Value("${aliyun.mqtt.status.store.redis.prefix:live}")
    private String redisPrefix;

    @Value("${aliyun.mqtt.status.store.redis.version:2}")
    private Integer redisVersion;

    /**
     * In seconds; used for status values and as the upper bound on the expiry of a client's topic
     * set.
     */
    @Value("${aliyun.mqtt.status.store.redis.expire:86400}")
    private Long expireTime;


    @ConditionalOnProperty(value = "aliyun.mqtt.status.store.enable", havingValue = "true", matchIfMissing = true)
    @ConditionalOnMissingBean(MqttClientStatusStore.class)
    @Bean("MqttClientStatusRedisStore")
    public MqttClientStatusStore buildDefaultNoticeStore(RedisTemplate redisTemplate) {
        // The same object is both the store and an event handler, so it also meets the condition
        // on the listener bean below.
        return MqttClientStatusRedisStore.builder().expireTime(expireTime).redisPrefix(redisPrefix).redisTemplate(redisTemplate).redisVersion(redisVersion).build();
    }


    @ConditionalOnBean(MqttClientStatusEventHandler.class)
    @Bean("ClientStatusNoticeListener")
    public ClientStatusNoticeListener buildClientStatusNoticeListener(List<MqttClientStatusEventHandler> handlers) {
        // Every handler bean, the Redis store included, is passed to the listener.
        return new ClientStatusNoticeListener(noticeTopic, groupId, handlers);
    }


}
