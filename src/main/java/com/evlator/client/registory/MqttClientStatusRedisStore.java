/*
 * Keeps MQTT client presence and topic bindings in Redis and answers whether a client, a channel
 * or a topic currently has a live receiver. Three kinds of key share one prefix and version: a
 * status value per client under ("status", clientId), a set of topics per client under the client
 * id, and a set of client ids per topic under the topic. onEvent writes the status, then adds the
 * client to, or removes it from, every topic set listed in the client's own set. onTopic records a
 * binding, and the client joins the topic's set only while its stored status is online. Every read
 * through getCurrentClient pushes the status expiry forward.
 */
package com.evlator.client.registory;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import com.evlator.enums.MqttClientStatusEnum;
import com.evlator.enums.MqttClientStatusEventTypeEnum;
import com.evlator.model.ClientStatusEvent;
import com.evlator.model.MqttClientStatus;
import com.evlator.util.RedisKeyBuilder;

import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.util.CollectionUtils;

/**
 * 通过redis保存第三方client状态
 */
@Builder
@Slf4j
public class MqttClientStatusRedisStore implements MqttClientStatusStore, MqttClientStatusEventHandler {

    //redis前缀
    private String redisPrefix;

    //redis版本
    private Integer redisVersion;

    //有效期
    private Long expireTime;

    /**
     * Values are read back with casts to MqttClientStatus, so the template's serializer must keep
     * the object type.
     */
    private RedisTemplate<String, Object> redisTemplate;


    @Override
    public void onTopic(String topic, String clientId) {
        // The client's own topic set is written even while the client is offline, so the binding
        // is kept and addClientTopic can apply it at the next online event.
        String clientKey = getKey(clientId);
        redisTemplate.opsForSet().add(clientKey, topic);
        DateTime dateTime = DateUtil.endOfDay(new Date());
        // 当天结束后3小时距当前的秒数
        long lastSecond = (dateTime.getTime() / 1000 + 10800) - (System.currentTimeMillis() / 1000);

        redisTemplate.expire(clientKey, expireTime > lastSecond ? lastSecond : expireTime, TimeUnit.SECONDS);
        // 当前状态
        ValueOperations<String, Object> stringObjectValueOperations = redisTemplate.opsForValue();
        String key = getKey("status", clientId);
        Object storedStatus = stringObjectValueOperations.get(key);
        if (storedStatus != null) {
            MqttClientStatus mqttClientStatus = (MqttClientStatus) storedStatus;
            // Only an online client joins the topic's client set; with no stored status, or an
            // offline one, the topic stays without it until an online event arrives.
            if (mqttClientStatus.checkIsOnline()) {
                String topicKey = getKey(topic);
                redisTemplate.opsForSet().add(topicKey, clientId);
                redisTemplate.expire(topicKey, expireTime, TimeUnit.SECONDS);
            }
        }

    }

    @Override
    public void onEvent(ClientStatusEvent clientStatusEvent) {
        ValueOperations<String, Object> stringObjectValueOperations = redisTemplate.opsForValue();
        String clientId = clientStatusEvent.getClientId();
        log.info("mqtt client status event,event:{}", clientStatusEvent);
        String key = getKey("status", clientId);
        Object storedStatus = stringObjectValueOperations.get(key);
        if (storedStatus != null) {
            MqttClientStatus mqttClientStatus = (MqttClientStatus) storedStatus;
            // An event older than the stored status is dropped, so a late, out-of-order notice
            // cannot overwrite newer state; an event with an equal time is still applied.
            if (mqttClientStatus.getTime() > clientStatusEvent.getTime()) {
                //判断时间不正确，出去此次事件通知
                log.warn("mqtt client status change out time,status:{}", mqttClientStatus);
                return;
            }
        }


        //创建或者更新client状态
        MqttClientStatus mqttClientStatus = new MqttClientStatus();
        mqttClientStatus.setChannelId(clientStatusEvent.getChannelId());
        mqttClientStatus.setClientId(clientId);
        mqttClientStatus.setClientIp(clientStatusEvent.getClientIp());
        mqttClientStatus.setEventIndex(clientStatusEvent.getEventIndex());
        mqttClientStatus.setTime(clientStatusEvent.getTime());
        mqttClientStatus.setStatus(clientStatusEvent.checkIsOnLine() ? MqttClientStatusEnum.ON.getCode() : MqttClientStatusEnum.OFF.getCode());

        log.info("mqtt client status create,status:{}", mqttClientStatus);
        // The whole status is replaced, not merged, and its expiry restarts at expireTime.
        stringObjectValueOperations.set(key, mqttClientStatus, expireTime, TimeUnit.SECONDS);

        //处理client关联的topic
        if (clientStatusEvent.checkIsOnLine()) {
            //on
            addClientTopic(clientId);
        } else if (MqttClientStatusEventTypeEnum.DISCONNECT.getValue().equals(clientStatusEvent.getEventType())) {
            removeClientTopic(clientId);
            redisTemplate.delete(getKey(clientId));
        } else {
            //off 下线
            removeClientTopic(clientId);
        }
    }

    /**
     * 清除client绑定的所有topic
     *
     * @param clientId
     */
    private void removeClientTopic(String clientId) {
        String key = getKey(clientId);
        Set<Object> members = redisTemplate.opsForSet().members(key);
        if (CollectionUtils.isEmpty(members)) {
            return;
        }
        // Only the topic-side sets change here; the client's own set is left for addClientTopic or
        // the disconnect branch.
        members.forEach(topic -> redisTemplate.opsForSet().remove(getKey(String.valueOf(topic)), clientId));
    }

    // 将client重新加入其绑定的每个topic的client集合
    private void addClientTopic(String clientId) {

        String key = getKey(clientId);
        Set<Object> members = redisTemplate.opsForSet().members(key);
        if (CollectionUtils.isEmpty(members)) {
            return;
        }
        members.forEach(topic -> redisTemplate.opsForSet().add(getKey(String.valueOf(topic)), clientId));
    }

    @Override
    public boolean checkChannelIdOn(String clientId, String channelId) {
        // Going through getCurrentClient also refreshes the status expiry.
        MqttClientStatus mqttClientStatus = getCurrentClient(clientId);
        log.info(" checkChannelIdOn channelid:{},clientid:{},data:{}", channelId, clientId, mqttClientStatus);
        if (mqttClientStatus == null) {
            log.warn("checkChannelIdOn client is off channelid:{},clientid:{} ,data:{}", channelId, clientId, mqttClientStatus);
            return false;
        }
        if (mqttClientStatus.checkIsOnline()) {
            // True only when the client is online and the given channel matches the stored one;
            // for example, an older channel of a client that has reconnected returns false.
            boolean sameChannel = mqttClientStatus.getChannelId().equals(channelId);
            if (!sameChannel) {
                log.warn("checkChannelIdOn channel is close channelid:{},clientid:{} ,data:{}", channelId, clientId, mqttClientStatus);
            }
            return sameChannel;
        }
        return false;
    }


    @Override
    public MqttClientStatus getCurrentClient(String clientId) {
        ValueOperations<String, Object> stringObjectValueOperations = redisTemplate.opsForValue();
        String key = getKey("status", clientId);
        Object storedStatus = stringObjectValueOperations.get(key);

        if (storedStatus == null) {
            return null;
        }
        // 刷新redis时间
        redisTemplate.expire(key, expireTime, TimeUnit.SECONDS);
        return (MqttClientStatus) storedStatus;
    }

    @Override
    public boolean checkClientOnline(String clientId) {
        MqttClientStatus mqttClientStatus = getCurrentClient(clientId);
        if (mqttClientStatus == null) {
            return false;
        }
        return mqttClientStatus.checkIsOnline();
    }

    @Override
    public boolean checkTopicHaveClient(String topic) {
        Long size = redisTemplate.opsForSet().size(getKey(topic));
        // A null size is treated the same as an empty or missing set.
        return size != null && size != 0;
    }

    @Override
    public Set<String> getTopicClients(String topic) {
        Set<Object> clients = redisTemplate.opsForSet().members(getKey(topic));
        if (CollectionUtils.isEmpty(clients)) {
            return Collections.emptySet();
        }
        // Members are returned as stored, without checking their type, and a missing key gives an
        // empty set.
        return (Set) clients;
    }


    private String getKey(String... key) {
        return RedisKeyBuilder.getKey(redisPrefix, redisVersion, key);
    }

    @Override
    public Set<String> getClientTopics(String clientId) {
        Set<Object> topics = redisTemplate.opsForSet().members(getKey(clientId));
        if (CollectionUtils.isEmpty(topics)) {
            return Collections.emptySet();
        }
        return (Set) topics;
    }

    @Override
    public void removeTopic(String topic, String clientId) {
        // Removes the binding in both directions and leaves the client's status untouched.
        redisTemplate.opsForSet().remove(getKey(topic), clientId);
        redisTemplate.opsForSet().remove(getKey(clientId), topic);
    }
}
