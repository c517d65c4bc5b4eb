package com.evlator.model;

import com.evlator.enums.MqttClientStatusEnum;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A client's last known status, kept in Redis by the status store.
 */
@ToString
@Setter
@Getter
public class MqttClientStatus implements Serializable {

    private String clientId;

    private String channelId;

    private String clientIp;

    private Long eventIndex;

    private Long time;

    /**
     * MqttClientStatusEnum code: 1 on, 2 off.
     */
    private Integer status;

    public boolean checkIsOnline() {
        return MqttClientStatusEnum.ON.getCode().equals(status);
    }
}
