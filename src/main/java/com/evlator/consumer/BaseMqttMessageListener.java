/*
 * Turns each raw broker message into a typed object and hands it to a subclass. consume decodes
 * the body as UTF-8 JSON into the class that getClassType returns, then calls doConsume. A normal
 * return commits the message, and any exception asks for later redelivery.
 */
package com.evlator.consumer;

import com.alibaba.fastjson.JSON;
import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.MessageListener;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseMqttMessageListener<T> implements MqttMessageListener<T>, MessageListener {

    private static final Logger log = LoggerFactory.getLogger(BaseMqttMessageListener.class);

    @Override
    public Action consume(Message message, ConsumeContext consumeContext) {
        try {
            byte[] body = message.getBody();
            String msgData = new String(body, StandardCharsets.UTF_8);
            T t = JSON.parseObject(msgData, getClassType());
            doConsume(t);
        } catch (Exception e) {
            log.error("message [{}] has Exception, reconsume times [{}]", message.getMsgID(), message.getReconsumeTimes(), e);
            // A parse failure or a handler failure makes the broker redeliver, so doConsume may
            // see the same message more than once.
            return Action.ReconsumeLater;
        }

        return Action.CommitMessage;
    }

    public abstract void doConsume(T message);

    @Override
    public Map<String, String> getGroupPrivateConfig() {
        return Collections.emptyMap();
    }
}
