package com.evlator.client.registory;

import com.evlator.model.ClientStatusEvent;

/**
 * Receives client on/off events and topic subscribe and unsubscribe calls. The Redis status store
 * implements it.
 */
public interface MqttClientStatusEventHandler {

    /**
     * on/off
     *
     * @param clientStatusEvent
     */
    void onEvent(ClientStatusEvent clientStatusEvent);

    /**
     * 监听topic
     *
     * @param topic
     * @param clientId
     */
    void onTopic(String topic, String clientId);

    /**
     * 取消订阅
     *
     * @param topic
     * @param clientId
     */
    void removeTopic(String topic, String clientId);

}
