/*
 * Receives client connection status events from one notice topic and passes each decoded
 * ClientStatusEvent to every registered handler, in list order. Topic, group and handlers are
 * fixed at construction and reported through the listener getters.
 */
package com.evlator.consumer;

import com.aliyun.openservices.shade.org.apache.commons.lang3.StringUtils;
import com.evlator.client.registory.MqttClientStatusEventHandler;
import com.evlator.model.ClientStatusEvent;

import java.util.List;

import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

public class ClientStatusNoticeListener extends BaseMqttMessageListener<ClientStatusEvent> {


    private String noticeTopic;

    private String groupId;

    List<MqttClientStatusEventHandler> handler;

    /**
     * Rejects a blank topic or group and a null or empty handler list up front.
     */
    public ClientStatusNoticeListener(String noticeTopic, String groupId, List<MqttClientStatusEventHandler> handler) {
        Assert.isTrue(StringUtils.isNotBlank(noticeTopic), "noticeTopic can not be null");
        Assert.isTrue(StringUtils.isNotBlank(groupId), "groupId can not be null");
        Assert.isTrue(!CollectionUtils.isEmpty(handler), "handler can not be empty");
        this.noticeTopic = noticeTopic;
        this.groupId = groupId;
        this.handler = handler;
    }

    @Override
    public void doConsume(ClientStatusEvent clientStatusEvent) {
        if (CollectionUtils.isEmpty(handler)) {
            return;
        }
        // A handler that throws stops the rest, and the base class then schedules redelivery, so
        // handlers earlier in the list get the same event again.
        handler.forEach(x -> x.onEvent(clientStatusEvent));
    }

    @Override
    public String getTopic() {
        return noticeTopic;
    }

    @Override
    public String getGroupId() {
        return groupId;
    }

    @Override
    public Class<ClientStatusEvent> getClassType() {
        return ClientStatusEvent.class;
    }
}
