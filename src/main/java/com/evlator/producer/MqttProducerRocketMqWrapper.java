/*
 * Implements the MQTT sending contract on top of a broker producer. The object overloads serialize
 * to JSON and pass into one string method, which builds the message. The point-to-point methods
 * first ask an optional status store whether the client or channel is online; if not, they return
 * a CLIENT_OFF or CHANNEL_CLOSE result without sending. Each sent message carries its sub topic in
 * the mqttSecondTopic user property along with the shared MQ tag, and the result holds the
 * broker's message id and topic.
 */
package com.evlator.producer;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.SendResult;
import com.aliyun.openservices.shade.com.alibaba.fastjson.JSON;
import com.evlator.client.registory.MqttClientStatusStore;
import com.evlator.enums.SendResultCode;
import com.evlator.model.MqttSendResult;
import com.evlator.util.MqttConstant;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.apache.http.util.Asserts;

public class MqttProducerRocketMqWrapper implements MqttProducer {

    private Producer producer;

    /**
     * May be null; in that case the online checks are skipped and every point-to-point message is
     * sent.
     */
    private MqttClientStatusStore statusStore;

    public MqttProducerRocketMqWrapper(Producer producer, MqttClientStatusStore statusStore) {
        this.producer = producer;
        this.statusStore = statusStore;
    }


    @Override
    public <T extends Serializable> MqttSendResult sendMessage(T t, String topic, String subTopic) {
        Asserts.notNull(t, "message can not null");
        return sendMessage(JSON.toJSONString(t), topic, subTopic);
    }

    @Override
    public <T extends Serializable> MqttSendResult sendMessage(T t, String topic, String subTopic, Long time) {
        Asserts.notNull(t, "message can not null");
        return sendMessage(JSON.toJSONString(t), topic, subTopic, time);
    }

    /**
     * Passes no time, so the message is delivered at once.
     */
    @Override
    public MqttSendResult sendMessage(String t, String topic, String subTopic) {
        return sendMessage(t, topic, subTopic, null);
    }

    @Override
    public MqttSendResult sendMessage(String t, String topic, String subTopic, Long time) {
        Asserts.notBlank(t, "message can not null");
        Asserts.notBlank(topic, "topic can not null");
        Asserts.notBlank(subTopic, "subTopic can not null");
        Message msg = new Message();
        msg.setTopic(topic);
        // A non-null time becomes the broker's start-deliver time, so delivery waits until then;
        // null leaves delivery immediate.
        if (time != null) {
            msg.setStartDeliverTime(time);
        }
        msg.setBody(t.getBytes(StandardCharsets.UTF_8));
        msg.putUserProperties("mqttSecondTopic", subTopic);
        msg.setTag(MqttConstant.MQ_TAG);

        SendResult send = producer.send(msg);
        return new MqttSendResult(send.getMessageId(), send.getTopic());
    }

    @Override
    public <T extends Serializable> MqttSendResult sendP2PMessage(T t, String topic, String clientId) {
        Asserts.notNull(t, "message can not null");
        Asserts.notBlank(topic, "topic can not null");
        Asserts.notBlank(clientId, "clientId can not null");
        if (statusStore != null && !statusStore.checkClientOnline(clientId)) {
            return new MqttSendResult(SendResultCode.CLIENT_OFF);
        }
        Message msg = new Message();
        // Sharding by client id puts all messages for one client under one key.
        msg.setShardingKey(clientId);
        msg.setTopic(topic);
        msg.setBody(JSON.toJSONString(t).getBytes(StandardCharsets.UTF_8));
        // For client "c1" the sub topic becomes "/p2p/c1".
        msg.putUserProperties("mqttSecondTopic", "/p2p/" + clientId);
        msg.setTag(MqttConstant.MQ_TAG);

        SendResult send = producer.send(msg);
        return new MqttSendResult(send.getMessageId(), send.getTopic());
    }

    @Override
    public <T extends Serializable> MqttSendResult sendP2PMessageWithCheckChannel(T t, String topic, String clientId, String channelId) {
        Asserts.notNull(t, "message can not null");
        Asserts.notBlank(topic, "topic can not null");
        Asserts.notBlank(clientId, "clientId can not null");
        Asserts.notBlank(channelId, "channelId can not null");
        // Asks the store about this client and channel pair; a negative answer returns
        // CHANNEL_CLOSE and nothing is sent.
        if (statusStore != null && !statusStore.checkChannelIdOn(clientId, channelId)) {
            return new MqttSendResult(SendResultCode.CHANNEL_CLOSE);
        }
        Message msg = new Message();
        msg.setTopic(topic);
        // The channel id becomes the message key. Apart from the channel check, this is the only
        // difference from the plain point-to-point send.
        msg.setKey(channelId);
        msg.setShardingKey(clientId);
        msg.setBody(JSON.toJSONString(t).getBytes(StandardCharsets.UTF_8));
        msg.putUserProperties("mqttSecondTopic", "/p2p/" + clientId);
        msg.setTag(MqttConstant.MQ_TAG);

        SendResult send = producer.send(msg);
        return new MqttSendResult(send.getMessageId(), send.getTopic());
    }

    @Override
    public <T extends Serializable> MqttSendResult sendP2PMessage(T t, String topic, String groupId, String deviceId) {
        // Group "GID_a" and device "d1" give client id "GID_a@@@d1", so after the online check the
        // message goes to sub topic "/p2p/GID_a@@@d1".
        Asserts.notBlank(groupId, "groupId can not null");
        Asserts.notBlank(deviceId, "deviceId can not null");
        // client id is groupId@@@deviceId; the "/p2p/" prefix is added by sendP2PMessage
        return sendP2PMessage(t, topic, String.format("%s@@@%s", groupId, deviceId));
    }



}
