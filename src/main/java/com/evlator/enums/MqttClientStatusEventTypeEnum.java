/*
 * Kinds of client status event, keyed by their lowercase wire strings, with a reverse lookup by
 * string.
 */
package com.evlator.enums;

import com.google.common.collect.Maps;

import java.util.Map;

public enum MqttClientStatusEventTypeEnum {
    CONNECT("connect"),
    DISCONNECT("disconnect"),
    TCP_CLEAN("tcpclean");

    private String value;

    private static final Map<String, MqttClientStatusEventTypeEnum> MAP;

    static {
        MAP = Maps.newHashMap();
    }

    static {
        // Runs after the map exists and after all constants are built, because static blocks run
        // in source order.
        for (MqttClientStatusEventTypeEnum t: values()){
            MAP.put(t.getValue(), t);
        }
    }

    MqttClientStatusEventTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Matches exactly and by case: "tcpclean" gives TCP_CLEAN, "TcpClean" gives null.
     */
    public static MqttClientStatusEventTypeEnum getByValue(String key) {
        return MAP.get(key);
    }

    public String getValue() {
        return value;
    }
}
