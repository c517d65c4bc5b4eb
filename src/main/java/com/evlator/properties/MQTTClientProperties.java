/*
 * Spring bean holding the MQTT console connection settings, each filled from a configuration
 * property when the bean is created. Other code reads them through the getters. The setters can
 * replace any value after injection, and later reads then see the new value. Only the region has a
 * fallback.
 */
package com.evlator.properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The explicit bean name means lookups by name must use exactly this string.
 */
@Component("MQTTClientProperties")
public class MQTTClientProperties {
    private static final Logger log = LoggerFactory.getLogger(MQTTClientProperties.class);
    @Value("${aliyun.mqtt.console.instanceId}")
    private String instanceId;

    @Value("${aliyun.mqtt.console.endPoint}")
    private String endPoint;

    @Value("${aliyun.mqtt.console.accessKey}")
    private String accessKey;

    @Value("${aliyun.mqtt.console.secretKey}")
    private String secretKey;

    /**
     * The value after the colon is used when the property is absent from configuration.
     */
    @Value("${aliyun.mqtt.console.regionId:cn-beijing}")
    private String regionId;

    public String getInstanceId() {
        return instanceId;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setInstanceId(final String instanceId) {
        this.instanceId = instanceId;
    }

    public void setEndPoint(final String endPoint) {
        this.endPoint = endPoint;
    }

    public void setAccessKey(final String accessKey) {
        this.accessKey = accessKey;
    }

    public void setSecretKey(final String secretKey) {
        this.secretKey = secretKey;
    }

    public void setRegionId(final String regionId) {
        this.regionId = regionId;
    }
}
