/*
 * Wraps a message-queue Producer so that objects or strings can be published to an MQTT topic with
 * a second-level sub-topic. The object overloads serialize the payload to JSON with fastjson and
 * hand off to the string overload. That overload asserts non-blank arguments, builds a UTF-8
 * Message tagged with MqttConstant.MQ_TAG and carrying the sub-topic in the "mqttSecondTopic" user
 * property, sends it, and copies the id and topic into an MqttSendResult. The point-to-point
 * variants use "/p2p/" plus the client id as the sub-topic and shard by client id. They first
 * consult the optional status store, and return a status code without sending when it reports the
 * client or channel as off.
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

public class MqttProducerWrapper {
	
	/**
	 * Sends synchronously; no send call here catches exceptions, so any failure from the producer
	 * reaches the caller.
	 */
	private Producer producer;
	
	/**
	 * May be null, in which case the online and channel checks are skipped and every
	 * point-to-point message is sent.
	 */
	private MqttClientStatusStore statusStore;
	
	public MqttProducerWrapper(Producer producer,MqttClientStatusStore statusStore) {
		this.producer= producer;
		this.statusStore=statusStore;
	}
	
	
	public <T extends Serializable> MqttSendResult sendMessage(T t,String topic,String subTopic) {
		Asserts.notNull(t, "message can not null");
		return this.sendMessage(JSON.toJSONString(t), topic, subTopic);
	}
	
	public <T extends Serializable> MqttSendResult sendMessage(T t,String topic,String subTopic,Long time) {
		Asserts.notNull(t, "message can not null");
		return this.sendMessage(JSON.toJSONString(t), topic, subTopic,time);
	}
	
	public MqttSendResult sendMessage(String t,String topic,String subTopic) {
		return this.sendMessage(t, topic, subTopic, null);
	}
	
	public MqttSendResult sendMessage(String t,String topic,String subTopic,Long time) {
		Asserts.notBlank(t, "message can not null");
		Asserts.notBlank(topic, "topic can not null");
		Asserts.notBlank(subTopic, "subTopic can not null");
		Message msg = new Message();
		msg.setTopic(topic);
		// Only a non-null time reaches setStartDeliverTime, so the three-argument string overload,
		// which passes null, never sets a delivery start time.
		if(time!=null) {
			msg.setStartDeliverTime(time);
		}
		// The charset is fixed to UTF-8 so the body bytes do not depend on the platform default
		// encoding.
		msg.setBody(t.getBytes(StandardCharsets.UTF_8));
		msg.putUserProperties("mqttSecondTopic", subTopic);
		msg.setTag(MqttConstant.MQ_TAG);
		SendResult send = this.producer.send(msg);
		// Only the message id and topic from the producer's result are carried into the returned
		// result.
		return new MqttSendResult(send.getMessageId(),send.getTopic());
	}
	
	public <T extends Serializable> MqttSendResult sendP2PMessage(T t,String topic,String clientId) {
		Asserts.notNull(t, "message can not null");
		Asserts.notBlank(topic, "topic can not null");
		Asserts.notBlank(clientId, "clientId can not null");
		// The early return happens before any Message is built, so an offline client costs no
		// producer call.
		if(this.statusStore!=null && !this.statusStore.checkClientOnline(clientId)) {
			return new MqttSendResult(SendResultCode.CLIENT_OFF);
		}
		Message msg = new Message();
		// Sharding by client id keeps every message for one client under the same sharding key.
		msg.setShardingKey(clientId);
		msg.setTopic(topic);
		msg.setBody(JSON.toJSONString(t).getBytes(StandardCharsets.UTF_8));
		msg.putUserProperties("mqttSecondTopic", "/p2p/"+clientId);
		msg.setTag(MqttConstant.MQ_TAG);
		SendResult send = this.producer.send(msg);
		return new MqttSendResult(send.getMessageId(),send.getTopic());
	}
	
	public <T extends Serializable> MqttSendResult sendP2PMessageWithCheckChannel(T t,String topic,String clientId,String channelId) {
		Asserts.notNull(t, "message can not null");
		Asserts.notBlank(topic, "topic can not null");
		Asserts.notBlank(clientId, "clientId can not null");
		Asserts.notBlank(channelId, "channelId can not null");
		// Both the client id and the channel id are checked, and a closed channel yields
		// CHANNEL_CLOSE without a send.
		if(this.statusStore!=null && !this.statusStore.checkChannelIdOn(clientId,channelId)) {
			return new MqttSendResult(SendResultCode.CHANNEL_CLOSE);
		}
		Message msg = new Message();
		msg.setTopic(topic);
		// The channel id becomes the message key; the plain sendP2PMessage sets no key.
		msg.setKey(channelId);
		msg.setShardingKey(clientId);
		msg.setBody(JSON.toJSONString(t).getBytes(StandardCharsets.UTF_8));
		msg.putUserProperties("mqttSecondTopic", "/p2p/"+clientId);
		msg.setTag(MqttConstant.MQ_TAG);
		SendResult send = this.producer.send(msg);
		return new MqttSendResult(send.getMessageId(),send.getTopic());
	}
	
	public <T extends Serializable> MqttSendResult sendP2PMessage(T t,String topic,String groupId,String deviceId) {
		Asserts.notBlank(groupId, "groupId can not null");
		Asserts.notBlank(deviceId, "deviceId can not null");
		// client id is "<groupId>@@@<deviceId>"; the "/p2p/" prefix is added by the three-argument overload
		return this.sendP2PMessage(t, topic, String.format("%s@@@%s", groupId,deviceId));
	}
	
}
