/*
 * Wraps a supplied message-queue Producer so that callers send UTF-8 message bodies to a topic.
 * Each message carries the fixed tag MQ_TAG and a "mqttSecondTopic" user property. Object payloads
 * are turned into JSON with fastjson first. sendP2PMessage builds that property from a client id
 * instead of taking it directly.
 */
package com.evlator.handler;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.SendResult;
import com.aliyun.openservices.shade.com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.apache.http.util.Asserts;

public class MqttProducerWrapper {
    private Producer producer;

    public static final String MQ_TAG = "MQ2MQTT";

    public MqttProducerWrapper(Producer producer) {
        this.producer = producer;
    }

    /**
     * 发送mq消息
     */
    public <T extends Serializable> SendResult sendMessage(T message, String topic, String subTopic) {
        // The null check runs before JSON conversion, and the string overload then checks the
        // resulting body again.
        Asserts.notNull(message, "message can not null");
        return sendMessage(JSON.toJSONString(message), topic, subTopic);
    }

    public SendResult sendMessage(String message, String topic, String subTopic) {
        Asserts.notBlank(message, "message can not null");
        Asserts.notBlank(topic, "topic can not null");
        Asserts.notBlank(subTopic, "subTopic can not null");
        Message msg = new Message();
        msg.setTopic(topic);
        msg.setBody(message.getBytes(StandardCharsets.UTF_8));
        // The sub-topic goes in as a user property, while the message's own topic stays the one
        // given.
        msg.putUserProperties("mqttSecondTopic", subTopic);
        msg.setTag(MqttProducerWrapper.MQ_TAG);
        return producer.send(msg);
    }

    public <T extends Serializable> SendResult sendP2PMessage(T message, String topic, String clientId) {
        Asserts.notNull(message, "message can not null");
        Asserts.notBlank(topic, "topic can not null");
        Asserts.notBlank(clientId, "clientId can not null");
        Message msg = new Message();
        msg.setTopic(topic);
        msg.setBody(JSON.toJSONString(message).getBytes(StandardCharsets.UTF_8));
        // For example, clientId "abc" gives the property value "/p2p/abc".
        msg.putUserProperties("mqttSecondTopic", "/p2p/" + clientId);
        msg.setTag(MqttProducerWrapper.MQ_TAG);
        return producer.send(msg);
    }


}
