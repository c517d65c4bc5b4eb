/*
 * Holds the MQ console credentials, the name server address and the consumer tuning values that
 * Spring injects from aliyun.mqtt.mq.* properties, and exposes them through getters and setters.
 * The three numeric settings are kept as strings, so callers must parse them themselves.
 */
package com.evlator.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Registered under the explicit bean name "RocketMqProperties", so lookups by name must use that
 * capitalized form.
 */
@Component("RocketMqProperties")
public class RocketMqProperties {

    /**
     * This field, the secret key and the address have no default, so Spring fails to inject them
     * when their properties are absent.
     */
    @Value("${aliyun.mqtt.mq.console.access.key}")
    private String accessKey;

    @Value("${aliyun.mqtt.mq.console.secret.key}")
    private String secretKey;

    @Value("${aliyun.mqtt.mq.console.name.srv.address}")
    private String nameSrvAddress;

    /**
     * Defaults to "3" when the property is not set.
     */
    @Value("${aliyun.mqtt.mq.consumer.max.reconsume.times:3}")
    private String maxReconsumeTimes;

    /**
     * Defaults to "5" when the property is not set.
     */
    @Value("${aliyun.mqtt.mq.consumer.consume.thread.nums:5}")
    private String consumeThreadNums;

    /**
     * Defaults to "3" when the property is not set; no unit is stated here.
     */
    @Value("${aliyun.mqtt.mq.consumer.consume.timeout:3}")
    private String consumeTimeout;

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getNameSrvAddress() {
        return nameSrvAddress;
    }

    public String getMaxReconsumeTimes() {
        return maxReconsumeTimes;
    }

    public String getConsumeThreadNums() {
        return consumeThreadNums;
    }

    public String getConsumeTimeout() {
        return consumeTimeout;
    }

    public void setAccessKey(final String accessKey) {
        this.accessKey = accessKey;
    }

    public void setSecretKey(final String secretKey) {
        this.secretKey = secretKey;
    }

    public void setNameSrvAddress(final String nameSrvAddress) {
        this.nameSrvAddress = nameSrvAddress;
    }

    public void setMaxReconsumeTimes(final String maxReconsumeTimes) {
        this.maxReconsumeTimes = maxReconsumeTimes;
    }

    public void setConsumeThreadNums(final String consumeThreadNums) {
        this.consumeThreadNums = consumeThreadNums;
    }

    public void setConsumeTimeout(final String consumeTimeout) {
        this.consumeTimeout = consumeTimeout;
    }
}
