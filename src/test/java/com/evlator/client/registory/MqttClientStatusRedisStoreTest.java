/*
 * Tests the Redis-backed status store against the local Redis. In one test a status notice travels
 * through the producer and the notice topic. In the others, events and topics go straight to
 * onEvent, onTopic and removeTopic. The tests cover which event wins by time, which event types
 * turn a client offline, the channel checks, and how the topic-to-client lookup follows the
 * client's online state. Each test uses its own client and topic names, because the Redis data
 * lasts for as long as the shared servers run.
 */
package com.evlator.client.registory;

import static org.assertj.core.api.Assertions.assertThat;

import com.evlator.LocalServersTest;
import com.evlator.enums.MqttClientStatusEnum;
import com.evlator.model.MqttClientStatus;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class MqttClientStatusRedisStoreTest extends LocalServersTest {

    @Test
    void aStatusEventOnTheNoticeTopicReachesTheStore() throws Exception {
        // A connect notice in JSON, sent to the client-status topic with the second topic /status.
        // It reaches the store asynchronously, which is why the next line polls.
        producer.sendMessage("{\"clientId\":\"GID_s@@@d1\",\"channelId\":\"ch-1\",\"clientIp\":\"10.1.2.3\",\"eventIndex\":7,"
                + "\"eventType\":\"connect\",\"time\":1000}", "client-status", "/status");

        // getCurrentClient returns null until the event is applied, so ofNullable keeps await
        // polling until then.
        MqttClientStatus status = await(() -> Optional.ofNullable(store.getCurrentClient("GID_s@@@d1")));
        assertThat(status.getClientIp()).isEqualTo("10.1.2.3");
        assertThat(status.getEventIndex()).isEqualTo(7L);
        assertThat(status.getTime()).isEqualTo(1000L);
        // A connect event is stored as status ON.
        assertThat(MqttClientStatusEnum.getByCode(status.getStatus())).isEqualTo(MqttClientStatusEnum.ON);
        assertThat(store.checkClientOnline("GID_s@@@d1")).isTrue();
        assertThat(store.checkChannelIdOn("GID_s@@@d1", "ch-1")).isTrue();
        // The channel check compares against the channel of the applied event, ch-1, so any other
        // channel reads as off.
        assertThat(store.checkChannelIdOn("GID_s@@@d1", "ch-0")).isFalse();
    }

    @Test
    void eventsAreAppliedInTheOrderOfTheirTime() {
        store.onEvent(event("client-t", "ch-1", "connect", 2000));
        // Time 1000 is older than the stored 2000, so this event is ignored.
        store.onEvent(event("client-t", "ch-1", "disconnect", 1000));
        assertThat(store.checkClientOnline("client-t")).as("an older event is dropped").isTrue();

        // An event with the same time as the stored one, 2000, is still applied.
        store.onEvent(event("client-t", "ch-1", "tcpclean", 2000));
        assertThat(store.checkClientOnline("client-t")).as("tcpclean, at an equal time, goes offline").isFalse();
        assertThat(store.checkChannelIdOn("client-t", "ch-1")).isFalse();

        store.onEvent(event("client-t", "ch-2", "connect", 3000));
        assertThat(store.checkChannelIdOn("client-t", "ch-2")).isTrue();
        store.onEvent(event("client-t", "ch-2", "disconnect", 4000));
        assertThat(store.checkClientOnline("client-t")).as("disconnect goes offline").isFalse();
        // A client with no events gives null rather than an exception.
        assertThat(store.getCurrentClient("unknown-client")).isNull();
    }

    @Test
    void theStoreTracksTheTopicsOfItsClients() {
        // Connected first, so the topics added next also show the client in the topic-to-client
        // lookup.
        store.onEvent(event("client-8", "ch-1", "connect", 1000));
        store.onTopic("topic-8a", "client-8");
        store.onTopic("topic-8b", "client-8");
        assertThat(store.getClientTopics("client-8")).containsOnly("topic-8a", "topic-8b");
        assertThat(store.getTopicClients("topic-8a")).containsOnly("client-8");
        assertThat(store.checkTopicHaveClient("topic-8b")).isTrue();

        // After tcpclean the client keeps its own topic list, but the topics no longer report it.
        store.onEvent(event("client-8", "ch-1", "tcpclean", 2000));
        assertThat(store.getClientTopics("client-8")).containsOnly("topic-8a", "topic-8b");
        assertThat(store.getTopicClients("topic-8a")).isEmpty();
        assertThat(store.checkTopicHaveClient("topic-8b")).isFalse();

        // Reconnecting, on a new channel, puts the client back under both topics it kept.
        store.onEvent(event("client-8", "ch-2", "connect", 3000));
        assertThat(store.getTopicClients("topic-8a")).containsOnly("client-8");
        assertThat(store.getTopicClients("topic-8b")).containsOnly("client-8");

        // removeTopic drops the pair in both directions.
        store.removeTopic("topic-8a", "client-8");
        assertThat(store.getClientTopics("client-8")).containsOnly("topic-8b");
        assertThat(store.checkTopicHaveClient("topic-8a")).isFalse();

        // Unlike tcpclean, disconnect also empties the client's topic list.
        store.onEvent(event("client-8", "ch-2", "disconnect", 4000));
        assertThat(store.getClientTopics("client-8")).isEmpty();
        assertThat(store.checkTopicHaveClient("topic-8b")).isFalse();

        // A topic added while the client is offline is kept on the client, but the topic does not
        // report the client.
        store.onTopic("topic-8c", "client-8");
        assertThat(store.getClientTopics("client-8")).containsOnly("topic-8c");
        assertThat(store.checkTopicHaveClient("topic-8c")).isFalse();
    }
}
