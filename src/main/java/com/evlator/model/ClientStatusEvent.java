/*
 * A serializable status event for one client connection, carrying client, channel, IP, event
 * index, event type string and time, with Lombok-generated accessors and toString.
 */
package com.evlator.model;

import com.evlator.enums.MqttClientStatusEventTypeEnum;

import java.io.Serializable;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Setter
@Getter
public class ClientStatusEvent implements Serializable {

    private String clientId;

    private String channelId;

    private String clientIp;

    private Long eventIndex;

    private String eventType;

    private Long time;

    /**
     * Two events are equal when their channel and event type match, whatever their client, IP,
     * index or time.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClientStatusEvent event = (ClientStatusEvent) o;
        return Objects.equals(channelId, event.channelId) && Objects.equals(eventType, event.eventType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(channelId, eventType, channelId);
    }

    /**
     * True only when eventType is exactly "connect"; a null type gives false.
     */
    public boolean checkIsOnLine() {
        return MqttClientStatusEventTypeEnum.CONNECT.getValue().equals(eventType);
    }
}
