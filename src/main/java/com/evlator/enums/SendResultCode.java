/*
 * Outcome labels for a send; the producer returns CLIENT_OFF or CHANNEL_CLOSE when it skips a send
 * to an offline target.
 */
package com.evlator.enums;

public enum SendResultCode {

    SUCCESS("success"),
    ERROR("error"),
    CHANNEL_CLOSE("channelClose"),
    CLIENT_OFF("clientOff");


    private String value;

    SendResultCode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
