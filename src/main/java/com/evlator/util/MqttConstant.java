/*
 * Shared tag constant, kept in one place for consistent reuse.
 */
package com.evlator.util;

public class  MqttConstant {
	public static final String MQ_TAG = "MQ2MQTT";
}
