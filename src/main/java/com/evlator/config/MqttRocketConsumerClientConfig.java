/*
 * Turns every MqttMessageListener bean into ONS consumer subscriptions, with one ConsumerBean per
 * group id. All of them are returned together as a ConsumerBeans, and its start and shutdown run
 * with the Spring context. Listeners that share a group id share one consumer and its properties,
 * and each listener subscribes to the topic it reports. Credentials and the name server come from
 * the same console properties the producer uses.
 */
package com.evlator.config;

import com.aliyun.openservices.ons.api.MessageListener;
import com.aliyun.openservices.ons.api.bean.ConsumerBean;
import com.aliyun.openservices.ons.api.bean.Subscription;
import com.evlator.consumer.MqttMessageListener;
import com.evlator.model.ConsumerBeans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.util.CollectionUtils;

/**
 * Rocket Mq 阿里云消息消费配置
 */
@Configuration
@ConditionalOnProperty(value = "aliyun.mqtt.consumer.enable", havingValue = "true", matchIfMissing = true)
public class MqttRocketConsumerClientConfig {
    /**
     * Null or empty when no listener beans exist, which gives a ConsumerBeans with an empty list.
     */
    @Autowired(required = false)
    private List<MqttMessageListener> listeners;

    @Value("${aliyun.mqtt.mq.console.access.key}")
    private String accessKey;
    @Value("${aliyun.mqtt.mq.console.secret.key}")
    private String secretKey;
    @Value("${aliyun.mqtt.mq.console.name.srv.address}")
    private String nameSrvAddress;

    /**
     * The defaults are kept as strings because they go straight into Properties: 3 reconsume
     * attempts, 5 threads and a timeout of 3.
     */
    @Value("${aliyun.mqtt.mq.consumer.max.reconsume.times:3}")
    private String maxReconsumeTimes;
    @Value("${aliyun.mqtt.mq.consumer.consume.thread.nums:5}")
    private String consumeThreadNums;

    @Value("${aliyun.mqtt.mq.consumer.consume.timeout:3}")
    private String consumeTimeout;


    @Order
    @Bean(initMethod = "start", destroyMethod = "shutdown")
    public ConsumerBeans buildConsumer() {
        if (CollectionUtils.isEmpty(listeners)) {
            return new ConsumerBeans(Collections.EMPTY_LIST);
        }
        // Example: listeners A and B with group G1 and listener C with G2 give two entries, so two
        // consumers.
        Map<String, List<MqttMessageListener>> groupMap = listeners.stream().collect(Collectors.groupingBy(MqttMessageListener::getGroupId));
        //map -> list

        List<ConsumerBean> list = new ArrayList<>();
        for (Map.Entry<String, List<MqttMessageListener>> entry : groupMap.entrySet()) {
            ConsumerBean consumerBean = new ConsumerBean();
            Properties properties = new Properties();
            properties.setProperty("GROUP_ID", entry.getKey());
            properties.setProperty("AccessKey", accessKey);
            properties.setProperty("SecretKey", secretKey);
            properties.setProperty("NAMESRV_ADDR", nameSrvAddress);
            // The private config is taken only from the first listener of the group. When it is
            // non-empty it replaces all three defaults rather than adding to them, so a group that
            // sets only its thread count gets no maxReconsumeTimes or consumeTimeout from here.
            Map<String, String> groupPrivateConfig = entry.getValue().get(0).getGroupPrivateConfig();
            if (CollectionUtils.isEmpty(groupPrivateConfig)) {
                properties.setProperty("ConsumeThreadNums", consumeThreadNums);
                properties.setProperty("maxReconsumeTimes", maxReconsumeTimes);
                properties.setProperty("consumeTimeout", consumeTimeout);
            } else {
                for (Map.Entry<String, String> config : groupPrivateConfig.entrySet()) {
                    // Private entries are set after the connection keys, so an entry named
                    // GROUP_ID, AccessKey, SecretKey or NAMESRV_ADDR replaces that value.
                    properties.setProperty(config.getKey(), config.getValue());
                }
            }
            consumerBean.setProperties(properties);
            Map<Subscription, MessageListener> subscriptionTable = new HashMap<>();
            entry.getValue().forEach(v -> {
                Subscription subscription = new Subscription();
                subscription.setTopic(v.getTopic());
                // Each listener serves as its own MessageListener for the topic it reports; no tag
                // expression is set on the subscription.
                subscriptionTable.put(subscription, v);
            });
            consumerBean.setSubscriptionTable(subscriptionTable);
            list.add(consumerBean);
        }
        return new ConsumerBeans(list);
    }
}
