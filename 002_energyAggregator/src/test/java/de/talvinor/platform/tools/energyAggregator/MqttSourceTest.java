/*
 * Runs an embedded Moquette broker on a free port for each test, with a Paho publisher connected
 * to it. Drives ShellyMqttIngestor both through EnergyAggregatorMain and directly. The tests check
 * that published readings reach the OPC UA variables, and that malformed payloads go to the error
 * consumer while later payloads still get through. They also check that disconnect stops a client
 * that is retrying after the broker vanished. Publishing is repeated by publishUntil, because a
 * message published with QoS 1 and no retain reaches only subscribers that already exist.
 */
package de.talvinor.platform.tools.energyAggregator;

import static de.talvinor.platform.tools.energyAggregator.EnergyAggregatorMain.MACHINE_SHELLY;
import static de.talvinor.platform.tools.energyAggregator.mapping.OpcEnergyModelMapper.POWER_TARGET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import de.talvinor.platform.tools.energyAggregator.model.MachineEnergyMeasurement;
import de.talvinor.platform.tools.energyAggregator.source.ShellyMqttIngestor;

import io.moquette.broker.Server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The MQTT source against a real broker, Moquette, embedded. */
class MqttSourceTest {

    private static final String TOPIC = "shellies/shellypro3em/abc123/emeter/0";

    private final Server broker = new Server();
    private final Properties config = new Properties();
    private String brokerUrl;
    private MqttClient publisher;

    @BeforeEach
    void startBroker() throws Exception {
        int port = ServerFixture.freePort();
        // Anonymous access, no persistence and no telemetry; each test's broker therefore starts
        // empty and needs no credentials.
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", Integer.toString(port));
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        broker.startServer(config);
        brokerUrl = "tcp://127.0.0.1:" + port;
        // MemoryPersistence keeps Paho's in-flight message state in memory instead of files.
        publisher = new MqttClient(brokerUrl, "test-publisher", new MemoryPersistence());
        publisher.connect();
    }

    @AfterEach
    void stopBroker() throws Exception {
        // The publisher disconnects before the broker stops.
        publisher.disconnect();
        broker.stopServer();
    }

    @Test
    void servesPublishedReadingsAndSurvivesMalformedOnes() throws Exception {
        // Set before ServerFixture creates EnergyAggregatorMain, which then subscribes to this
        // test's broker once startSources runs.
        System.setProperty("energyAggregator.mqtt.enabled", "true");
        System.setProperty("energyAggregator.mqtt.broker", brokerUrl);
        try (ServerFixture fixture = new ServerFixture()) {
            fixture.main.startSources();

            // Waits on the power variable as a Float. Once it holds 812.5f the source is
            // subscribed, and the single publishes below are delivered.
            publishUntil("{\"total_act_power\": 812.5, \"total_act\": 4321.25}",
                    () -> fixture.read(MACHINE_SHELLY, POWER_TARGET).getValue().getValue().equals(812.5f));
            fixture.assertValues(MACHINE_SHELLY, 812.5, 4321.25, ServerFixture.GOOD);
            // A truncated payload must not stop the source. The next payload uses the field names
            // power and total instead of total_act_power and total_act, and it must still update
            // both variables.
            publish("{\"total_act_power\": ");
            publish("{\"power\": 900.75, \"total\": 4400.5}");
            fixture.assertValues(MACHINE_SHELLY, 900.75, 4400.5, ServerFixture.GOOD);
        }
    }

    @Test
    void malformedPayloadGoesToErrorConsumer() throws Exception {
        List<MachineEnergyMeasurement> readings = new CopyOnWriteArrayList<>();
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        // The consumers are CopyOnWriteArrayLists because the MQTT callback thread adds to them
        // while the test thread reads them.
        ShellyMqttIngestor ingestor = new ShellyMqttIngestor("Shelly", "M1", brokerUrl, "test-ingestor", TOPIC, 1,
                readings::add, errors::add);
        ingestor.connect();
        ingestor.start();
        // The first error proves the subscription is live, so a single publish of the valid
        // payload afterwards is enough.
        publishUntil("not json", () -> !errors.isEmpty());
        // Exactly one reading with value 5.0 is expected from this payload. The loop below waits
        // up to ten seconds for it.
        publish("{\"power\": 5}");
        for (int i = 0; i < 100 && readings.isEmpty(); i++) {
            Thread.sleep(100);
        }
        ingestor.disconnect();

        assertEquals(1, readings.size());
        assertEquals(5.0, readings.get(0).value());
        assertFalse(errors.isEmpty());
        // Each error handed over must be an IOException.
        errors.forEach(error -> assertInstanceOf(IOException.class, error));
    }

    @Test
    void disconnectWhileReconnectingStopsTheClient() throws Exception {
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        ShellyMqttIngestor ingestor = new ShellyMqttIngestor("Shelly", "M1", brokerUrl, "test-ingestor", TOPIC, 1,
                reading -> { }, errors::add);
        // Only connect is called, then the broker is stopped under the client. Up to five seconds
        // are allowed for the error consumer to hear of the loss.
        ingestor.connect();
        broker.stopServer();
        for (int i = 0; i < 50 && errors.isEmpty(); i++) {
            Thread.sleep(100);
        }
        ingestor.disconnect();
        // The broker comes back and 2.5 seconds pass, long enough for a reconnect to happen. The
        // ingestor must still report itself disconnected.
        broker.startServer(config);
        publisher.connect();
        Thread.sleep(2500);

        assertFalse(errors.isEmpty());
        assertFalse(ingestor.isConnected());
    }

    private void publish(String payload) throws Exception {
        // QoS 1 without retain, so only current subscribers get the message.
        publisher.publish(TOPIC, payload.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /** Publishes until taken, for ten seconds at most: a source subscribes only after its connect returns. */
    private void publishUntil(String payload, Callable<Boolean> taken) throws Exception {
        // At most 20 tries 500 ms apart, checking before each publish. The method returns quietly
        // if the payload is never taken, and the caller's assertions then report the failure.
        for (int i = 0; i < 20 && !taken.call(); i++) {
            publish(payload);
            Thread.sleep(500);
        }
    }
}
