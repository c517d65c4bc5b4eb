/*
 * Client online status with integer codes, ON as 1 and OFF as 2, plus a reverse lookup from code
 * to constant.
 */
package com.evlator.enums;

import com.google.common.collect.Maps;

import java.util.Map;

public enum MqttClientStatusEnum {

    ON(1),
    OFF(2);

    private Integer code;

    private static final Map<Integer, MqttClientStatusEnum> MAP;

    static {
        MAP = Maps.newHashMap();
    }

    static {
        for (MqttClientStatusEnum t: values()){
            MAP.put(t.getCode(), t);
        }
    }

    MqttClientStatusEnum(Integer code) {
        this.code = code;
    }

    /**
     * Returns null for a code that is not listed, for example 3 or null.
     */
    public static MqttClientStatusEnum getByCode(Integer key) {
        return MAP.get(key);
    }


    public Integer getCode() {
        return code;
    }
}
