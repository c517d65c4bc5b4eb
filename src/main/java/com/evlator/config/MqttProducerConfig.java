/*
 * Builds the application's MqttProducer on the Aliyun ONS RocketMQ client. It configures a
 * producer from the console credentials and name server address, starts it, and hands it, with the
 * client status store, to a wrapper that becomes the bean. The whole configuration is active
 * unless the producer enable property is set to something other than "true", and the bean is
 * skipped when another MqttProducer is already defined. The getters and setters below expose and
 * replace the injected values.
 */
package com.evlator.config;

import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;
import com.evlator.client.registory.MqttClientStatusStore;
import com.evlator.producer.MqttProducer;
import com.evlator.producer.MqttProducerRocketMqWrapper;
import com.evlator.properties.MQTTClientProperties;

import java.util.Properties;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * 阿里云mq生产者
 */
@Configuration
@ConditionalOnProperty(value = "aliyun.mqtt.producer.enable", havingValue = "true", matchIfMissing = true)
public class MqttProducerConfig {
    private static final Logger log = LoggerFactory.getLogger(MqttProducerConfig.class);

    @Resource
    private MQTTClientProperties clientProperties;

    @Autowired
    private Environment environment;

    @Value("${aliyun.mqtt.mq.console.access.key}")
    private String accessKey;
    @Value("${aliyun.mqtt.mq.console.secret.key}")
    private String secretKey;
    @Value("${aliyun.mqtt.mq.console.name.srv.address}")
    private String nameSrvAddress;
    /**
     * Optional, so the wrapper receives null when no status store bean exists.
     */
    @Autowired(required = false)
    private MqttClientStatusStore clientStatusStore;

    @Bean(value = "MqttProducer")
    @ConditionalOnMissingBean(MqttProducer.class)
    public MqttProducer mqttProducer() {
        Properties properties = new Properties();
        properties.put("AccessKey", accessKey);
        properties.put("SecretKey", secretKey);
        // Send timeout for each message, in milliseconds.
        properties.setProperty("SendMsgTimeoutMillis", "3000");
        properties.put("NAMESRV_ADDR", nameSrvAddress);
        Producer producer = ONSFactory.createProducer(properties);
        // The producer is started before it is wrapped, so the returned bean can send at once.
        producer.start();

        return new MqttProducerRocketMqWrapper(producer, clientStatusStore);
    }



    public MQTTClientProperties getClientProperties() {
        return this.clientProperties;
    }

    public Environment getEnvironment() {
        return this.environment;
    }

    public String getAccessKey() {
        return this.accessKey;
    }

    public String getSecretKey() {
        return this.secretKey;
    }

    public String getNameSrvAddress() {
        return this.nameSrvAddress;
    }

    public MqttClientStatusStore getClientStatusStore() {
        return this.clientStatusStore;
    }

    public void setClientProperties(final MQTTClientProperties clientProperties) {
        this.clientProperties = clientProperties;
    }

    public void setEnvironment(final Environment environment) {
        this.environment = environment;
    }

    public void setAccessKey(final String accessKey) {
        this.accessKey = accessKey;
    }

    public void setSecretKey(final String secretKey) {
        this.secretKey = secretKey;
    }

    public void setNameSrvAddress(final String nameSrvAddress) {
        this.nameSrvAddress = nameSrvAddress;
    }

    public void setClientStatusStore(final MqttClientStatusStore clientStatusStore) {
        this.clientStatusStore = clientStatusStore;
    }
}
