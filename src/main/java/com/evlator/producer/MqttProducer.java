/*
 * Sending contract for MQTT messages. It covers sends to a topic and sub topic, optionally at a
 * given time, and point-to-point sends to one client, addressed by client id or by group and
 * device id.
 */
package com.evlator.producer;

import com.evlator.model.MqttSendResult;

import java.io.Serializable;

/**
 * mqtt直接发消息的客户端
 */
public interface MqttProducer {



    /**
     * Takes a body that is already serialized; the generic overloads take an object instead.
     */
    MqttSendResult sendMessage(String t, String topic, String subTopic);

    MqttSendResult sendMessage(String t, String topic, String subTopic, Long time);

    <T extends Serializable> MqttSendResult sendP2PMessage(T t, String topic, String clientId);


    /**
     * 发送p2p消息，检查channel是否在线
     */
    <T extends Serializable> MqttSendResult sendP2PMessageWithCheckChannel(T t, String topic, String clientId, String channelId);


    <T extends Serializable> MqttSendResult sendP2PMessage(T t, String topic, String groupId, String deviceId);



    <T extends Serializable> MqttSendResult sendMessage(T t, String topic, String subTopic);


    <T extends Serializable> MqttSendResult sendMessage(T t, String topic, String subTopic, Long time);
}
