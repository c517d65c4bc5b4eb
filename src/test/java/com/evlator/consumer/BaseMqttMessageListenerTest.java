/*
 * Sends through the producer to the test topic and checks the RecordingListener. An object comes
 * back decoded and equal to the one sent. A body that is not JSON arrives exactly twice: the first
 * delivery and one redelivery, as the group's maxReconsumeTimes of 1 allows.
 */
package com.evlator.consumer;

import static org.assertj.core.api.Assertions.assertThat;

import com.evlator.LocalServersTest;
import com.evlator.example.ExampleApplication.ExampleMessage;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class BaseMqttMessageListenerTest extends LocalServersTest {

    @Test
    void aListenerBeanGetsEachMessageDecoded() throws Exception {
        producer.sendMessage(new ExampleMessage("decoded", 9), TOPIC, "/room/9");

        ExampleMessage expected = new ExampleMessage("decoded", 9);
        // Lombok's @Data equals compares the fields, so a new instance with the same values
        // matches the decoded one.
        assertThat(await(() -> Optional.of(expected).filter(listener.decoded::contains))).isEqualTo(expected);
    }

    @Test
    void aBodyThatDoesNotDecodeIsRedeliveredAsOftenAsTheGroupConfigSays() throws Exception {
        producer.sendMessage("not json", TOPIC, "/room/10");

        // Waits for the first redelivery, reconsumeTimes 1. The broker retries about 1 s after a
        // failure, so the 3 s sleep gives a third delivery time to show up if one were coming.
        listener.await("not json", 1);
        // the group's private config allows one redelivery, the library's default three
        Thread.sleep(3000);
        assertThat(listener.received("not json")).hasSize(2);
    }
}
