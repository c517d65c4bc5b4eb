/*
 * Checks what the library's auto-configuration adds to the example application. In the shared
 * context, it checks the type of the producer and the store, the notice listener's topic and the
 * single ConsumerBeans. Two extra contexts, built from ExampleApplication with no web server,
 * check that the three enable switches leave the beans out and that an application's own producer
 * and store take the library's place. Each extra context is closed by try-with-resources and
 * connects to the servers the shared setup already started.
 */
package com.evlator.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import com.evlator.LocalServersTest;
import com.evlator.client.registory.MqttClientStatusRedisStore;
import com.evlator.client.registory.MqttClientStatusStore;
import com.evlator.consumer.ClientStatusNoticeListener;
import com.evlator.example.ExampleApplication;
import com.evlator.model.ConsumerBeans;
import com.evlator.producer.MqttProducer;
import com.evlator.producer.MqttProducerRocketMqWrapper;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

class MqttAutoConfigurationTest extends LocalServersTest {

    @Autowired
    private ApplicationContext context;

    @Test
    void theApplicationStartsWithTheLibrarysParts() {
        assertThat(producer).isInstanceOf(MqttProducerRocketMqWrapper.class);
        assertThat(store).isInstanceOf(MqttClientStatusRedisStore.class);
        assertThat(context.getBean(ClientStatusNoticeListener.class).getTopic()).isEqualTo("client-status");
        // There is one ConsumerBeans bean although this context holds several listener beans: the
        // example listener, the RecordingListener and the notice listener.
        assertThat(context.getBeansOfType(ConsumerBeans.class)).hasSize(1);
    }

    @Test
    void theSwitchesLeaveTheirPartsOut() {
        // Built from ExampleApplication alone, so the RecordingListener is absent too, and the
        // properties switch off all three parts.
        try (ConfigurableApplicationContext off = application(ExampleApplication.class).properties("aliyun.mqtt.producer.enable=false",
                "aliyun.mqtt.consumer.enable=false", "aliyun.mqtt.status.store.enable=false").run()) {
            assertThat(off.getBeansOfType(MqttProducer.class)).isEmpty();
            assertThat(off.getBeansOfType(MqttClientStatusStore.class)).isEmpty();
            assertThat(off.getBeansOfType(ClientStatusNoticeListener.class)).isEmpty();
            assertThat(off.getBeansOfType(ConsumerBeans.class)).isEmpty();
        }
    }

    @Test
    void theApplicationsOwnBeansReplaceTheLibrarys() {
        // Only the consumer switch is set. The producer and the store stay enabled, so any absence
        // of the library's beans comes from OwnBeans.
        try (ConfigurableApplicationContext own = application(ExampleApplication.class, OwnBeans.class)
                .properties("aliyun.mqtt.consumer.enable=false").run()) {
            // Keyed by bean name: only the application's bean is present, so the library's
            // producer bean was not created.
            assertThat(own.getBeansOfType(MqttProducer.class)).containsOnlyKeys("ownProducer");
            assertThat(own.getBeansOfType(MqttClientStatusStore.class)).containsOnlyKeys("ownStore");
        }
    }

    /**
     * WebApplicationType.NONE, so the extra contexts start no web server.
     */
    private static SpringApplicationBuilder application(Class<?>... sources) {
        return new SpringApplicationBuilder(sources).web(WebApplicationType.NONE);
    }

    static class OwnBeans {

        @Bean
        MqttProducer ownProducer() {
            // Mockito mocks. They are only looked up by type and name, never called.
            return mock(MqttProducer.class);
        }

        @Bean
        MqttClientStatusStore ownStore() {
            return mock(MqttClientStatusStore.class);
        }
    }
}
