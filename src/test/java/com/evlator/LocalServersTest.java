/*
 * Base class for the integration tests. Its static setup starts the local RocketMQ and Redis
 * servers before a subclass's tests run, and later calls return at once. The Spring context then
 * connects to those servers and supplies the library's producer, the status store and a
 * RecordingListener. Subclasses build status events with event and poll with await, because
 * messages and notices arrive on consumer threads after the send has returned. The
 * RecordingListener stores each raw message before the base class decodes it, so tests can also
 * see bodies that fail to decode and see each redelivery.
 */
package com.evlator;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Message;
import com.evlator.client.registory.MqttClientStatusStore;
import com.evlator.consumer.BaseMqttMessageListener;
import com.evlator.example.ExampleApplication;
import com.evlator.example.ExampleApplication.ExampleMessage;
import com.evlator.example.LocalServers;
import com.evlator.model.ClientStatusEvent;
import com.evlator.producer.MqttProducer;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Runs the example application, with the library's auto-configuration, on the local servers; one
 * context serves every test class that extends this one.
 */
@SpringBootTest(classes = {ExampleApplication.class, LocalServersTest.RecordingListener.class})
public abstract class LocalServersTest {

    // The RecordingListener subscribes to this topic, so tests send here to reach it.
    protected static final String TOPIC = "test-topic";

    @Autowired
    protected MqttProducer producer;

    @Autowired
    protected MqttClientStatusStore store;

    @Autowired
    protected RecordingListener listener;

    // Static, so it runs before the first test instance is created, and so before the Spring
    // context for that instance connects to the servers.
    @BeforeAll
    static void startLocalServers() throws Exception {
        LocalServers.start();
    }

    // Fills only the fields these tests need; clientIp and eventIndex stay unset.
    protected static ClientStatusEvent event(String clientId, String channelId, String eventType, long time) {
        ClientStatusEvent event = new ClientStatusEvent();
        event.setClientId(clientId);
        event.setChannelId(channelId);
        event.setEventType(eventType);
        event.setTime(time);
        return event;
    }

    // Polls about every 50 ms for up to 20 s and returns the first value that is present. For
    // example, a value found on the third poll comes back after about 100 ms. Running out of time
    // throws an AssertionError, so the test fails instead of hanging.
    protected static <T> T await(Supplier<Optional<T>> found) throws InterruptedException {
        // The sleep is in the update clause, so it runs only after an empty poll and never before
        // the first one.
        for (long deadline = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < deadline; Thread.sleep(50)) {
            Optional<T> value = found.get();
            if (value.isPresent()) {
                return value.get();
            }
        }
        throw new AssertionError("nothing came within 20 s");
    }

    /**
     * Listens on the test topic and keeps every message it is handed and every object it decodes.
     * Its group takes one redelivery at most.
     */
    public static class RecordingListener extends BaseMqttMessageListener<ExampleMessage> {

        /**
         * Copy-on-write, because consumer threads add to these lists while the test thread streams
         * over them.
         */
        public final List<Message> messages = new CopyOnWriteArrayList<>();

        public final List<ExampleMessage> decoded = new CopyOnWriteArrayList<>();

        @Override
        public Action consume(Message message, ConsumeContext consumeContext) {
            // Recorded before the base class decodes it, so a body that fails to decode, and each
            // redelivery of it, is still kept.
            messages.add(message);
            return super.consume(message, consumeContext);
        }

        @Override
        public void doConsume(ExampleMessage message) {
            decoded.add(message);
        }

        /**
         * reconsumeTimes is 0 on the first delivery and 1 on the first redelivery. Waiting for 1
         * therefore waits for a redelivery.
         */
        public Message await(String text, int reconsumeTimes) throws InterruptedException {
            return LocalServersTest.await(() -> received(text).filter(m -> m.getReconsumeTimes() == reconsumeTimes).findFirst());
        }

        public Stream<Message> received(String text) {
            // Matches a substring of the UTF-8 body, so a prefix such as "refused " matches every
            // body that begins with it.
            return messages.stream().filter(m -> new String(m.getBody(), StandardCharsets.UTF_8).contains(text));
        }

        @Override
        public String getTopic() {
            return TOPIC;
        }

        @Override
        public String getGroupId() {
            return "GID_test";
        }

        @Override
        public Map<String, String> getGroupPrivateConfig() {
            // The test for undecodable bodies counts on this value: with it, a failing body
            // arrives twice in all.
            return Collections.singletonMap("maxReconsumeTimes", "1");
        }

        @Override
        public Class<ExampleMessage> getClassType() {
            return ExampleMessage.class;
        }
    }
}
