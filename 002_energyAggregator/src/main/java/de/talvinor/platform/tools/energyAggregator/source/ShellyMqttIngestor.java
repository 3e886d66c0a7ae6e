/*
 * Receives JSON status messages from a Shelly device over MQTT and turns their power and energy
 * fields into measurements for a consumer. connect creates a Paho client with automatic reconnect
 * and registers a callback that subscribes to the topic each time a connection completes. Incoming
 * messages go to handleMessage on the client's callback thread, which drops them until start sets
 * running and parses the rest. parse takes the first present field of each preferred pair, so one
 * payload yields zero, one or two measurements. Connection losses, subscribe failures and parse
 * failures all go to the optional error consumer.
 */
package de.talvinor.platform.tools.energyAggregator.source;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.talvinor.platform.tools.energyAggregator.model.MachineEnergyMeasurement;
import de.talvinor.platform.tools.energyAggregator.model.MeasurementQuality;
import de.talvinor.platform.tools.energyAggregator.model.MeasurementType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscribes to a Shelly device MQTT topic and converts the JSON status payload
 * to {@link MachineEnergyMeasurement} objects.
 * Power is read from {@code total_act_power} or {@code power}, energy from
 * {@code total_act} or {@code total}.
 *
 * <p>No buffering is done: parsed measurements are forwarded directly to the consumer.
 * Parse errors are logged as warnings and do not interrupt the subscription.
 */
public class ShellyMqttIngestor {

    /**
     * Passed to Paho in seconds: how long connect waits for the broker, and the idle interval
     * between keep-alive pings.
     */
    private static final int CONNECTION_TIMEOUT  = 10;   // seconds
    private static final int KEEP_ALIVE_INTERVAL = 60;   // seconds

    private static final Logger       LOG    = LoggerFactory.getLogger(ShellyMqttIngestor.class);
    /**
     * One mapper is shared by every instance; Jackson's ObjectMapper can read trees from several
     * threads once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String                        sourceId;
    private final String                        deviceId;
    private final String                        brokerUrl;
    private final String                        clientId;
    private final String                        topic;
    private final int                           qos;
    private final Consumer<MachineEnergyMeasurement> consumer;
    private final Consumer<Throwable>           errorConsumer;

    /**
     * Created by connect and used afterwards by the callback, disconnect and isConnected; null
     * before connect.
     */
    private MqttClient       client;
    /**
     * Written by start and disconnect and read on the MQTT callback thread, hence volatile.
     */
    private volatile boolean running;

    public ShellyMqttIngestor(String sourceId, String deviceId, String brokerUrl,
            String clientId, String topic, int qos,
            Consumer<MachineEnergyMeasurement> consumer,
            Consumer<Throwable> errorConsumer) {
        this.sourceId      = sourceId;
        this.deviceId      = deviceId;
        this.brokerUrl     = brokerUrl;
        this.clientId      = clientId;
        this.topic         = topic;
        this.qos           = qos;
        this.consumer      = consumer;
        this.errorConsumer = errorConsumer;
    }

    /**
     * Establishes the MQTT connection and subscribes to the configured topic.
     *
     * @throws MqttException if broker is unreachable.
     */
    public void connect() throws MqttException {
        // MemoryPersistence keeps in-flight QoS state only in memory. With a clean session the
        // broker keeps no subscriptions between connections, which is why the subscription is made
        // in connectComplete after every connect and reconnect.
        client = new MqttClient(brokerUrl, clientId, new MemoryPersistence());
        MqttConnectOptions opts = new MqttConnectOptions();
        opts.setCleanSession(true);
        opts.setAutomaticReconnect(true);
        opts.setConnectionTimeout(CONNECTION_TIMEOUT);
        opts.setKeepAliveInterval(KEEP_ALIVE_INTERVAL);

        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverUri) {
                LOG.info("[{}] MQTT connected (reconnect={}) to {}", deviceId, reconnect, serverUri);
                try {
                    // This listener receives the topic's messages and handleMessage ignores the
                    // topic argument; a failed subscribe is reported but not retried.
                    client.subscribe(topic, qos, (tpc, msg) -> handleMessage(msg));
                } catch (MqttException e) {
                    notifyError(e);
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                // Automatic reconnect handles recovery; this only logs and reports the cause, and
                // connectComplete subscribes again once reconnected.
                LOG.warn("[{}] MQTT connection lost: {}", deviceId, cause.getMessage());
                notifyError(cause);
            }

            // Messages are handled by the listener passed to subscribe().
            @Override public void messageArrived(String tpc, MqttMessage msg) { }

            @Override public void deliveryComplete(IMqttDeliveryToken token) { }
        });

        // Blocks until connected or throws MqttException; connectComplete then runs for this first
        // connection as well, making the initial subscription.
        client.connect(opts);
    }

    /**
     * Enables message processing.  Must be called after {@link #connect()}.
     */
    public void start() {
        // Messages received between connect and start are dropped, not queued.
        running = true;
    }

    /** Disconnects from the MQTT broker and stops message processing. */
    public void disconnect() {
        running = false;
        // Only a connected client is disconnected; either way it is closed, which also ends a
        // running automatic reconnect.
        if (null != client) {
            try {
                if (client.isConnected()) {
                    client.disconnect();
                }
                client.close();
            } catch (MqttException e) {
                LOG.warn("[{}] MQTT disconnect failed: {}", deviceId, e.getMessage());
            }
        }
    }

    /** Returns {@code true} if the MQTT client is currently connected. */
    public boolean isConnected() {
        return null != client && client.isConnected();
    }

    // ─── Internal message handling ───────────────────────────────────────────

    private void handleMessage(MqttMessage msg) {
        if (! running) return;
        try {
            // The payload is decoded as UTF-8, and measurements are forwarded in the order parse
            // returns them, power before energy.
            String json = new String(msg.getPayload(), StandardCharsets.UTF_8);
            for (MachineEnergyMeasurement m : parse(json)) {
                consumer.accept(m);
            }
        } catch (IOException e) {
            LOG.warn("[{}] Failed to parse Shelly payload: {}", deviceId, e.getMessage());
            notifyError(e);
        }
    }

    // ─── JSON parsing ────────────────────────────────────────────────────────

    /**
     * Parses a Shelly JSON status payload into zero or more measurements.
     * Power is taken from {@code total_act_power}, else {@code power};
     * energy from {@code total_act}, else {@code total}.
     *
     * @param json the raw JSON string from the MQTT message.
     * @return list of parsed measurements (may be empty for unknown payloads).
     * @throws IOException on malformed JSON.
     */
    public List<MachineEnergyMeasurement> parse(String json) throws IOException {
        // readTree throws JsonProcessingException, an IOException subtype, on malformed JSON. All
        // measurements from one message share the time of parsing, not any time inside the
        // payload.
        JsonNode  node  = MAPPER.readTree(json);
        Instant   now   = Instant.now();
        List<MachineEnergyMeasurement> result = new ArrayList<>();

        // Power: "total_act_power" preferred over "power"
        String powerField = firstPresent(node, "total_act_power", "power");
        // Example: {"power": 12.5, "total_act": 100} yields power 12.5 W from "power" and energy
        // 100 Wh from "total_act", while {"foo": 1} yields an empty list. asDouble turns an
        // explicit JSON null or a value it cannot convert into 0.0.
        if (null != powerField) {
            result.add(build(MeasurementType.CURRENT_POWER,
                    node.get(powerField).asDouble(), "W", now));
        }

        // Energy: "total_act" preferred over "total"
        String energyField = firstPresent(node, "total_act", "total");
        if (null != energyField) {
            result.add(build(MeasurementType.CUMULATIVE_ENERGY,
                    node.get(energyField).asDouble(), "Wh", now));
        }

        return result;
    }

    /**
     * Returns the first name the node contains, or null if none; has is also true for a field
     * whose value is JSON null, and every check is false for a non-object node.
     */
    private static String firstPresent(JsonNode node, String... names) {
        String result = null;
        for (int n = 0; null == result && n < names.length; n++) {
            if (node.has(names[n])) {
                result = names[n];
            }
        }
        return result;
    }

    private MachineEnergyMeasurement build(MeasurementType type, double value, String unit, Instant ts) {
        // Every parsed value is tagged VALID; this source has no UNAVAILABLE path.
        return new MachineEnergyMeasurement(sourceId, deviceId, type, value, unit, ts, MeasurementQuality.VALID);
    }

    private void notifyError(Throwable e) {
        if (null != errorConsumer) errorConsumer.accept(e);
    }
}
