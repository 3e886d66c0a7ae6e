/*
 * Keeps the last accepted reading per device and measurement type and drops older or duplicate
 * ones. Power and energy readings from one poll share a timestamp, so they are tracked apart. The
 * MQTT callback thread and the Modbus polling thread call updateMeasurement at once, so each key is
 * checked and replaced atomically.
 */
package de.talvinor.platform.tools.energyAggregator.core;

import de.talvinor.platform.tools.energyAggregator.model.MachineEnergyMeasurement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EnergyAggregator {

	private final Map<String, MachineEnergyMeasurement> latest = new ConcurrentHashMap<>();

	/**
	 * Remembers the measurement if it is newer than the last accepted one for its device and type.
	 *
	 * @param measurement the reading from a source
	 * @return true if accepted, false for an older or equal timestamp
	 */
	public boolean updateMeasurement(MachineEnergyMeasurement measurement) {
		String key = measurement.deviceId() + "." + measurement.measurementType();
		boolean[] accepted = new boolean[1];
		latest.compute(key, (k, last) -> {
			accepted[0] = null == last || measurement.timestamp().isAfter(last.timestamp());
			return accepted[0] ? measurement : last;
		});
		return accepted[0];
	}
}
