/*
 * Declares an abstract base class with no members yet.
 */
package com.evlator.handler;

public abstract class MqttRocketMqListener {
}
