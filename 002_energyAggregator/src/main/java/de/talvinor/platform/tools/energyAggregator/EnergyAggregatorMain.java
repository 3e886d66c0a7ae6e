/*
 * Runs the energy aggregator: main starts a server for two fixed machine IDs, then startSources
 * turns on an MQTT source, a Modbus source, both or neither, as system properties prefixed with
 * energyAggregator. decide. Each started source hands its measurements to process, which lets the
 * aggregator drop older or duplicate readings, maps the rest to normalized targets and applies
 * them to the server. With no source enabled, two fixed check values are written instead. The main
 * thread then blocks until the JVM stops, and shutdown hooks stop the server and the sources.
 */
package de.talvinor.platform.tools.energyAggregator;

import de.talvinor.platform.tools.energyAggregator.core.EnergyAggregator;
import de.talvinor.platform.tools.energyAggregator.mapping.OpcEnergyModelMapper;
import de.talvinor.platform.tools.energyAggregator.model.MachineEnergyMeasurement;
import de.talvinor.platform.tools.energyAggregator.model.MappedModelUpdate;
import de.talvinor.platform.tools.energyAggregator.model.OpcUaQuality;
import de.talvinor.platform.tools.energyAggregator.server.EnergyAggregatorServer;
import de.talvinor.platform.tools.energyAggregator.server.UnknownTargetException;
import de.talvinor.platform.tools.energyAggregator.source.SentronModbusIngestor;
import de.talvinor.platform.tools.energyAggregator.source.ShellyMqttIngestor;

import java.io.IOException;
import java.time.Instant;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnergyAggregatorMain {

	/**
	 * Device IDs that tag each source's measurements; main registers exactly these two with the
	 * server, and the server-only check writes to the first.
	 */
	public static final String MACHINE_SHELLY = "LatheNEF400";
	public static final String MACHINE_SENTRON = "MarkingLaser";

	private static final String PROP_PREFIX = "energyAggregator.";
	private static final int DEFAULT_PORT = 4840;
	private static final int DEFAULT_MODBUS_PORT = 502;
	private static final int MODBUS_INTERVAL_MS = 200;
	/**
	 * Fixed values written by the server-only check, in W and Wh to match the units the mapper
	 * emits.
	 */
	private static final double CHECK_POWER = 1500.5;
	private static final double CHECK_ENERGY = 123456.7;

	private static final Logger LOG = LoggerFactory.getLogger(EnergyAggregatorMain.class);

	private final EnergyAggregatorServer server;
	/**
	 * One aggregator and one mapper per instance, used by every call to process from any source.
	 */
	private final EnergyAggregator aggregator = new EnergyAggregator();
	private final OpcEnergyModelMapper mapper = new OpcEnergyModelMapper();

	public EnergyAggregatorMain(EnergyAggregatorServer server) {
		this.server = server;
	}

	/**
	 * Returns true only when the aggregator accepts the measurement and the server applies the
	 * mapped update. Rejected readings return false with a debug log. Unknown targets and
	 * unsupported types or units are logged as errors and also return false, so these exceptions
	 * never reach the calling source.
	 */
	public boolean process(MachineEnergyMeasurement measurement) {
		boolean applied = false;
		try {
			// Mapping runs only after acceptance, so the unit of an older or duplicate reading is
			// never checked.
			if (aggregator.updateMeasurement(measurement)) {
				MappedModelUpdate update = mapper.map(measurement);
				server.applyUpdate(update);
				applied = true;
				LOG.info("Applied: device={}, target={}, value={}, unit={}",
						update.deviceId(), update.target(), update.value(), update.unit());
			} else {
				LOG.debug("Ignoring older/duplicate: device={}, type={}, ts={}",
						measurement.deviceId(), measurement.measurementType(), measurement.timestamp());
			}
		} catch (UnknownTargetException | IllegalArgumentException e) {
			LOG.error("Could not process measurement {}: {}", measurement, e.getMessage());
		}
		return applied;
	}

	private boolean startShelly() throws MqttException {
		// Boolean.getBoolean is true only if the property exists and equals "true", ignoring case;
		// an unset property means disabled.
		boolean enabled = Boolean.getBoolean(PROP_PREFIX + "mqtt.enabled");
		if (enabled) {
			ShellyMqttIngestor shelly = new ShellyMqttIngestor(
					"ShellyPro3EM", MACHINE_SHELLY,
					System.getProperty(PROP_PREFIX + "mqtt.broker", "tcp://localhost:1883"),
					"energy-agg-shelly",
					System.getProperty(PROP_PREFIX + "mqtt.topic", "shellies/shellypro3em/+/emeter/0"),
					1, this::process,
					t -> LOG.error("Shelly error: {}", t.getMessage())
					);
			// connect runs before start; an MqttException here propagates out of startSources and
			// main before the Modbus source is tried.
			shelly.connect();
			shelly.start();
			// The hook is added only after a successful start, so a failed connect leaves nothing
			// to disconnect.
			Runtime.getRuntime().addShutdownHook(new Thread(shelly::disconnect));
			LOG.info("Shelly MQTT source started (sourceId=ShellyPro3EM, deviceId={})", MACHINE_SHELLY);
		}
		return enabled;
	}

	private boolean startSentron() {
		boolean enabled = Boolean.getBoolean(PROP_PREFIX + "modbus.enabled");
		if (enabled) {
			// Integer.getInteger falls back to DEFAULT_MODBUS_PORT when the property is missing or
			// not a valid integer; polling repeats every MODBUS_INTERVAL_MS.
			SentronModbusIngestor sentron = new SentronModbusIngestor(
					"SentronPAC", MACHINE_SENTRON,
					System.getProperty(PROP_PREFIX + "modbus.host", "meter-host.example"),
					Integer.getInteger(PROP_PREFIX + "modbus.port", DEFAULT_MODBUS_PORT),
					1, MODBUS_INTERVAL_MS, this::process,
					t -> LOG.error("SENTRON error: {}", t.getMessage())
					);

			// Unlike the MQTT source, a connect failure here is only logged, and polling starts
			// anyway.
			try {
				sentron.connect();
			} catch (IOException e) {
				LOG.warn("SENTRON not reachable, polling anyway (values are marked unavailable): {}",
						e.getMessage());
			}
			sentron.start();
			Runtime.getRuntime().addShutdownHook(new Thread(sentron::stop));
			LOG.info("SENTRON Modbus source started (sourceId=SentronPAC, deviceId={})", MACHINE_SENTRON);
		}
		return enabled;
	}

	/** Server-only check: pushes two fixed check values to the server. */
	private void runServerOnlyCheck() throws UnknownTargetException {
		// Both updates share one timestamp and GOOD quality and skip the aggregator and mapper,
		// going straight to the server.
		Instant now = Instant.now();
		server.applyUpdate(new MappedModelUpdate(MACHINE_SHELLY, OpcEnergyModelMapper.POWER_TARGET,
				CHECK_POWER, "W", now, OpcUaQuality.GOOD));
		server.applyUpdate(new MappedModelUpdate(MACHINE_SHELLY, OpcEnergyModelMapper.ENERGY_TARGET,
				CHECK_ENERGY, "Wh", now, OpcUaQuality.GOOD));
		LOG.info("No source enabled. Server-only check: applied 2 updates to {}", MACHINE_SHELLY);
	}

	/** Starts the enabled sources; if none is enabled, runs the server-only check. */
	public void startSources() throws MqttException, UnknownTargetException {
		// Both starters run in this order whatever the first returns; the check runs only when
		// both report disabled.
		boolean shelly = startShelly();
		boolean sentron = startSentron();

		if (!shelly && !sentron) {
			runServerOnlyCheck();
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException, MqttException, UnknownTargetException {
		// Host and port come from energyAggregator.host and energyAggregator.port, defaulting to
		// the loopback host and DEFAULT_PORT; the machine list holds both device IDs the sources
		// tag their measurements with.
		EnergyAggregatorServer server = new EnergyAggregatorServer(
				System.getProperty(PROP_PREFIX + "host", "127.0.0.1"),
				Integer.getInteger(PROP_PREFIX + "port", DEFAULT_PORT),
				List.of(MACHINE_SHELLY, MACHINE_SENTRON));
		server.start();
		// Registered right after start so the server is stopped on Ctrl+C; the JVM runs shutdown
		// hooks concurrently in no set order.
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));

		new EnergyAggregatorMain(server).startSources();

		LOG.info("Server running at {}", server.getEndpointUrl());
		LOG.info("Browse: Objects > EnergyAggregator > Machines > <Machine> > {} | {}",
				OpcEnergyModelMapper.POWER_TARGET, OpcEnergyModelMapper.ENERGY_TARGET);
		LOG.info("Press Ctrl+C to stop.");

		// Joining the current thread never returns, so main stays alive while sources deliver,
		// even when only the check ran; the process ends only when the JVM terminates.
		Thread.currentThread().join();
	}
}
