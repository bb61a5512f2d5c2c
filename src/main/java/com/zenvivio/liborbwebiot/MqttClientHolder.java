package com.zenvivio.liborbwebiot;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One MQTT client with its subscribed topics, which are replayed after a reconnect. The map and
 * the counter are also used from the re-subscribe handler thread.
 */
public class MqttClientHolder {
    public MqttAndroidClient client;
    /**
     * ConcurrentHashMap rejects null keys and values, so every topic needs a listener.
     */
    public Map<String, IMqttMessageListener> listeners = new ConcurrentHashMap<String, IMqttMessageListener>();
    /**
     * volatile, so the handler thread sees the latest count.
     */
    public volatile int reconnectCount;
}
