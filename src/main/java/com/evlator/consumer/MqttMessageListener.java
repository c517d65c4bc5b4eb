/*
 * Describes a broker listener by its topic, consumer group, extra group settings and payload type.
 */
package com.evlator.consumer;

import com.aliyun.openservices.ons.api.MessageListener;

import java.util.Map;

public interface MqttMessageListener<T> extends MessageListener {
    String getTopic();

    String getGroupId();

    Map<String, String> getGroupPrivateConfig();

    Class<T> getClassType();
}
