package com.evlator.model;

import com.evlator.enums.SendResultCode;

import lombok.Getter;
import lombok.ToString;

/**
 * The outcome of a send: SUCCESS with the message id and topic, or the code of why nothing was sent.
 */
@ToString
@Getter
public class MqttSendResult {

    private SendResultCode code;

    private String messageId;

    private String topic;

    public MqttSendResult(String messageId, String topic) {
        this.code = SendResultCode.SUCCESS;
        this.messageId = messageId;
        this.topic = topic;
    }

    public MqttSendResult(SendResultCode code) {
        this.code = code;
    }
}
