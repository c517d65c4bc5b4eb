/*
 * Serves as a runnable demonstration and as the Spring Boot configuration that the tests load.
 * main sends twice to the same example topic, so the listener's latch, set to two, reaches zero
 * only when both messages have been decoded. Before the point-to-point send, main hands a connect
 * event straight to the status store, because that send depends on the store reporting the client
 * online. The exit code is the context's exit code, plus 1 when the two messages did not both
 * arrive within 30 s.
 */
package com.evlator.example;

import com.evlator.client.registory.MqttClientStatusStore;
import com.evlator.consumer.BaseMqttMessageListener;
import com.evlator.model.ClientStatusEvent;
import com.evlator.producer.MqttProducer;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * The example: an application with the library on its classpath. It starts the local servers, then
 * itself with the library's auto-configuration, sends one object to the example topic and one
 * point-to-point message to a client through the MqttProducer bean, logs both results and what its
 * listener receives, and exits.
 */
@SpringBootApplication
public class ExampleApplication {

    /**
     * Static, so the nested listener uses it as well.
     */
    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) throws Exception {
        // The servers must accept connections before the context starts, because the producer and
        // consumers connect during startup.
        LocalServers.start();
        ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
        // The same property also sets the ExampleListener's topic, so the listener receives both
        // sends.
        String topic = context.getEnvironment().getProperty("example.topic");
        MqttProducer producer = context.getBean(MqttProducer.class);
        // The logged result holds SUCCESS with the message id and topic, or the code that says why
        // nothing was sent.
        log.info("send result: {}", producer.sendMessage(new ExampleMessage("hello, topic", 1), topic, "/example"));

        // the device comes online, as the connect event on the notice topic tells the status store
        ClientStatusEvent connect = new ClientStatusEvent();
        // This id is GID_example@@@device-1, the same client the group and device passed to
        // sendP2PMessage below address.
        connect.setClientId("GID_example@@@device-1");
        connect.setChannelId("channel-1");
        connect.setEventType("connect");
        // The current time makes this event newer than any earlier one for the client, since the
        // store ignores older events.
        connect.setTime(System.currentTimeMillis());
        // Applied directly, without going through the notice topic, so the client is online before
        // the next send.
        context.getBean(MqttClientStatusStore.class).onEvent(connect);
        log.info("p2p send result: {}", producer.sendP2PMessage(new ExampleMessage("hello, device", 2), topic, "GID_example", "device-1"));

        // Returns false if the count has not reached zero within 30 s.
        boolean received = context.getBean(ExampleListener.class).received.await(30, TimeUnit.SECONDS);
        log.info("both messages received: {}", received);
        // SpringApplication.exit closes the context and returns its exit code; a missing message
        // adds 1.
        System.exit(SpringApplication.exit(context) + (received ? 0 : 1));
    }

    @Bean
    public ExampleListener exampleListener(@Value("${example.topic}") String topic, @Value("${example.groupId}") String groupId) {
        return new ExampleListener(topic, groupId);
    }

    public static class ExampleListener extends BaseMqttMessageListener<ExampleMessage> {

        private final String topic;

        private final String groupId;

        /**
         * One count for each of the two sends made in main.
         */
        final CountDownLatch received = new CountDownLatch(2);

        ExampleListener(String topic, String groupId) {
            this.topic = topic;
            this.groupId = groupId;
        }

        @Override
        public void doConsume(ExampleMessage message) {
            log.info("received: {}", message);
            received.countDown();
        }

        @Override
        public String getTopic() {
            return topic;
        }

        @Override
        public String getGroupId() {
            return groupId;
        }

        @Override
        public Class<ExampleMessage> getClassType() {
            return ExampleMessage.class;
        }
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ExampleMessage implements Serializable {

        private String text;

        private int number;
    }
}
