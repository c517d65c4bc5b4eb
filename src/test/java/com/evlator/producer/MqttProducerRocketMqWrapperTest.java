/*
 * Sends through the auto-configured producer to the local broker and reads the messages back
 * through the RecordingListener. The checks cover what the producer puts on each message: the
 * MQ2MQTT tag, the second topic in the mqttSecondTopic user property, the start-deliver time, the
 * client id as sharding key and the channel as key. Point-to-point sends consult the status store.
 * Each such test therefore first marks its client online with a connect event stamped with the
 * current time, since older events are ignored. Refused sends return CLIENT_OFF or CHANNEL_CLOSE,
 * and no message reaches the topic. Blank arguments throw IllegalStateException before anything is
 * sent.
 */
package com.evlator.producer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalStateException;

import com.aliyun.openservices.ons.api.Message;
import com.evlator.LocalServersTest;
import com.evlator.enums.SendResultCode;
import com.evlator.example.ExampleApplication.ExampleMessage;
import com.evlator.model.MqttSendResult;

import org.junit.jupiter.api.Test;

class MqttProducerRocketMqWrapperTest extends LocalServersTest {

    @Test
    void sendsToATopic() throws Exception {
        // One second ahead, well inside the 20 s that listener.await waits.
        long startDeliverTime = System.currentTimeMillis() + 1000;
        MqttSendResult result = producer.sendMessage(new ExampleMessage("to the topic", 2), TOPIC, "/room/2", startDeliverTime);

        assertThat(result.getCode()).isEqualTo(SendResultCode.SUCCESS);
        assertThat(result.getTopic()).isEqualTo(TOPIC);
        Message message = listener.await("to the topic", 0);
        // The message id returned by the send is the id the consumer sees.
        assertThat(message.getMsgID()).isEqualTo(result.getMessageId());
        // The body is the object in JSON with its fields in alphabetical order.
        assertThat(new String(message.getBody())).isEqualTo("{\"number\":2,\"text\":\"to the topic\"}");
        assertThat(message.getTag()).isEqualTo("MQ2MQTT");
        assertThat(message.getUserProperties("mqttSecondTopic")).isEqualTo("/room/2");
        assertThat(message.getStartDeliverTime()).isEqualTo(startDeliverTime);
    }

    @Test
    void sendsPointToPointToAnOnlineClient() throws Exception {
        store.onEvent(event("client-3", "channel-3", "connect", System.currentTimeMillis()));

        assertThat(producer.sendP2PMessage(new ExampleMessage("to client 3", 3), TOPIC, "client-3").getCode()).isEqualTo(SendResultCode.SUCCESS);
        Message message = listener.await("to client 3", 0);
        assertThat(message.getTag()).isEqualTo("MQ2MQTT");
        // A point-to-point second topic is /p2p/ followed by the client id.
        assertThat(message.getUserProperties("mqttSecondTopic")).isEqualTo("/p2p/client-3");
        assertThat(message.getShardingKey()).isEqualTo("client-3");
    }

    @Test
    void sendsPointToPointByGroupAndDevice() throws Exception {
        // The client id for a group and a device is the group, then @@@, then the device.
        store.onEvent(event("GID_4@@@device-4", "channel-4", "connect", System.currentTimeMillis()));

        assertThat(producer.sendP2PMessage(new ExampleMessage("to device 4", 4), TOPIC, "GID_4", "device-4").getCode()).isEqualTo(SendResultCode.SUCCESS);
        Message message = listener.await("to device 4", 0);
        // Here the client id is GID_4@@@device-4, the group and device passed above.
        assertThat(message.getUserProperties("mqttSecondTopic")).isEqualTo("/p2p/GID_4@@@device-4");
        assertThat(message.getShardingKey()).isEqualTo("GID_4@@@device-4");
    }

    @Test
    void sendsPointToPointOnTheClientsOnlineChannel() throws Exception {
        store.onEvent(event("client-5", "channel-5", "connect", System.currentTimeMillis()));

        assertThat(producer.sendP2PMessageWithCheckChannel(new ExampleMessage("on channel 5", 5), TOPIC, "client-5", "channel-5").getCode())
                .isEqualTo(SendResultCode.SUCCESS);
        Message message = listener.await("on channel 5", 0);
        // The channel id becomes the message key.
        assertThat(message.getKey()).isEqualTo("channel-5");
        assertThat(message.getUserProperties("mqttSecondTopic")).isEqualTo("/p2p/client-5");
        assertThat(message.getShardingKey()).isEqualTo("client-5");
    }

    @Test
    void sendsNothingToAnOfflineClientOrAStaleChannel() throws Exception {
        long now = System.currentTimeMillis();
        // client-6 connects and then, 1 ms later, has a tcpclean, which leaves it offline.
        // client-7 stays online on channel-7b only.
        store.onEvent(event("client-6", "channel-6a", "connect", now));
        store.onEvent(event("client-6", "channel-6a", "tcpclean", now + 1));
        store.onEvent(event("client-7", "channel-7b", "connect", now));

        // A client the store has never seen is also CLIENT_OFF.
        assertThat(producer.sendP2PMessage(new ExampleMessage("refused 1", 6), TOPIC, "client-never-seen").getCode())
                .isEqualTo(SendResultCode.CLIENT_OFF);
        assertThat(producer.sendP2PMessage(new ExampleMessage("refused 2", 6), TOPIC, "client-6").getCode()).isEqualTo(SendResultCode.CLIENT_OFF);
        // With the channel check, an offline client gives CHANNEL_CLOSE rather than CLIENT_OFF.
        assertThat(producer.sendP2PMessageWithCheckChannel(new ExampleMessage("refused 3", 6), TOPIC, "client-6", "channel-6a").getCode())
                .isEqualTo(SendResultCode.CHANNEL_CLOSE);
        // The client is online, but on channel-7b, so a send for channel-7a is refused.
        assertThat(producer.sendP2PMessageWithCheckChannel(new ExampleMessage("refused 4", 7), TOPIC, "client-7", "channel-7a").getCode())
                .isEqualTo(SendResultCode.CHANNEL_CLOSE);
        // A marker message sent after the refused ones. Once it arrives, and 500 ms more have
        // passed, none of the refused bodies has shown up.
        producer.sendP2PMessageWithCheckChannel(new ExampleMessage("sent after the others", 7), TOPIC, "client-7", "channel-7b");

        listener.await("sent after the others", 0);
        Thread.sleep(500);
        // The prefix "refused " with its trailing space matches all four refused bodies.
        assertThat(listener.received("refused ")).isEmpty();
    }

    @Test
    void aBlankArgumentThrowsBeforeSending() {
        assertThatIllegalStateException().isThrownBy(() -> producer.sendMessage("", TOPIC, "/room"));
        assertThatIllegalStateException().isThrownBy(() -> producer.sendP2PMessage(new ExampleMessage("blank client", 8), TOPIC, ""));
        // A device id of only a space counts as blank, just like an empty string.
        assertThatIllegalStateException().isThrownBy(() -> producer.sendP2PMessage(new ExampleMessage("blank device", 8), TOPIC, "GID_8", " "));
        assertThatIllegalStateException()
                .isThrownBy(() -> producer.sendP2PMessageWithCheckChannel(new ExampleMessage("blank channel", 8), TOPIC, "client-8", ""));
    }
}
