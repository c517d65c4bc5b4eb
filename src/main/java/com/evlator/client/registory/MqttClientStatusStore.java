package com.evlator.client.registory;

import com.evlator.model.MqttClientStatus;

import java.util.Set;

/**
 * 用于判断通知通道是否可用
 */
public interface MqttClientStatusStore extends MqttClientStatusEventHandler {

    /**
     * 判断client 和 channel是否对应
     *
     * @param clientId
     * @param channelId
     * @return
     */
    boolean checkChannelIdOn(String clientId, String channelId);


    /**
     * 获取当前对应状态
     *
     * @return 不存在时为null
     */
    MqttClientStatus getCurrentClient(String clientId);


    /**
     * 判断topic下是否有client
     *
     * @param topic
     * @return
     */
    boolean checkTopicHaveClient(String topic);

    /**
     * 获取topic对应所有的client
     *
     * @param topic
     * @return
     */
    Set<String> getTopicClients(String topic);

    /**
     * 判断client是否在线
     *
     * @param clientId
     * @return
     */
    boolean checkClientOnline(String clientId);


    /**
     * 当前client 绑定了哪些topic
     *
     * @param clientId
     * @return
     */
    Set<String> getClientTopics(String clientId);

}
