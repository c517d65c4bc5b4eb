/*
 * start is synchronized and runs once, guarded by the started flag. It reads the configuration,
 * wipes the working directory, and launches redis-server. It then starts the name server, and
 * after it the broker with the configured topics created in advance, then registers one shutdown
 * hook for all three. Before returning, it waits, under one shared 30 s deadline, until the name
 * server has a route for each configured topic and Redis accepts a connection. Any step that
 * fails, or a wait that runs out, throws from start.
 */
package com.evlator.example;

import java.io.File;
import java.net.Socket;
import java.util.Collections;
import java.util.Properties;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.constant.PermName;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.util.FileSystemUtils;

/**
 * Local servers for the example and the tests, not part of the library: the real Apache RocketMQ
 * name server and broker, started in this JVM on 127.0.0.1 in place of Aliyun's cloud queue, and
 * Debian's redis-server started as a child process. Ports and the topics to create come from
 * application.properties; everything is written under target/local-servers and begins empty.
 */
public final class LocalServers {

    /**
     * Read and written only inside synchronized start. It is set before the servers start, so a
     * call after a failed start also returns at once.
     */
    private static boolean started;

    private LocalServers() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        // Reads every application.properties resource on the classpath and merges them into one
        // Properties object.
        Properties config = PropertiesLoaderUtils.loadAllProperties("application.properties");
        File home = new File("target/local-servers");
        // Deleted first, so Redis and the message store start empty on each run.
        FileSystemUtils.deleteRecursively(home);
        home.mkdirs();
        // without it the name server drops the topics that the broker registers
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));

        int redisPort = Integer.parseInt(config.getProperty("spring.redis.port"));
        // Setting --save to "" and --appendonly to no keeps Redis from writing any data to disk.
        // The process is not waited on here; a connection check at the end of start confirms it is
        // ready.
        Process redis = new ProcessBuilder("redis-server", "--port", String.valueOf(redisPort), "--bind", "127.0.0.1",
                "--save", "", "--appendonly", "no").redirectErrorStream(true).redirectOutput(new File(home, "redis.log")).start();

        String nameSrvAddress = config.getProperty("aliyun.mqtt.mq.console.name.srv.address");
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        // The name server's files go under home, so wiping home also resets them.
        namesrvConfig.setKvConfigPath(new File(home, "namesrv/kvConfig.json").getPath());
        namesrvConfig.setConfigStorePath(new File(home, "namesrv/namesrv.properties").getPath());
        NettyServerConfig namesrvServerConfig = new NettyServerConfig();
        namesrvServerConfig.setListenPort(Integer.parseInt(nameSrvAddress.substring(nameSrvAddress.lastIndexOf(':') + 1)));
        NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvServerConfig);
        namesrv.initialize();
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerName("local");
        // The broker advertises the loopback address to the name server, so clients reach it on
        // 127.0.0.1.
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setNamesrvAddr(nameSrvAddress);
        // Lets a topic that is not in the list be created when it is first sent to.
        brokerConfig.setAutoCreateTopicEnable(true);
        NettyServerConfig brokerServerConfig = new NettyServerConfig();
        brokerServerConfig.setListenPort(Integer.parseInt(config.getProperty("local.rocketmq.broker.port")));
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(new File(home, "store").getPath());
        storeConfig.setStorePathCommitLog(new File(home, "store/commitlog").getPath());
        // every redelivery about 1 s after the failed attempt
        storeConfig.setMessageDelayLevel(String.join(" ", Collections.nCopies(18, "1s")));
        BrokerController broker = new BrokerController(brokerConfig, brokerServerConfig, new NettyClientConfig(), storeConfig);
        broker.initialize();
        // created up front, so that consumers find their routes when they start
        String[] topics = config.getProperty("local.rocketmq.topics").split(",");
        for (String topic : topics) {
            // Each topic gets 4 read and 4 write queues and is both readable and writable.
            broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 4, 4, PermName.PERM_READ | PermName.PERM_WRITE));
        }
        broker.start();
        // Stops the broker before the name server, then ends the Redis process.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            broker.shutdown();
            namesrv.shutdown();
            redis.destroy();
        }));

        // A single deadline covers both the route wait and the Redis wait.
        long deadline = System.currentTimeMillis() + 30_000;
        for (String topic : topics) {
            // The route stays null until the broker has registered the topic with the name server.
            while (namesrv.getRouteInfoManager().pickupTopicRouteData(topic) == null) {
                waitUntil(deadline, "the name server has no route of " + topic);
            }
        }
        while (true) {
            // A successful connection means Redis is ready. The socket is closed again at once.
            try (Socket ignored = new Socket("127.0.0.1", redisPort)) {
                return;
            } catch (java.io.IOException e) {
                waitUntil(deadline, "redis-server does not answer: " + e);
            }
        }
    }

    /**
     * Throws once the deadline has passed; otherwise it sleeps 100 ms, and the caller checks
     * again.
     */
    private static void waitUntil(long deadline, String failure) throws InterruptedException {
        if (System.currentTimeMillis() > deadline) {
            throw new IllegalStateException(failure);
        }
        Thread.sleep(100);
    }
}
