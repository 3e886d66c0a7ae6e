/*
 * Holds one raw reading from a source, before unit normalization and quality translation.
 */
package de.talvinor.platform.tools.energyAggregator.model;

import java.time.Instant;

public record MachineEnergyMeasurement(
		String sourceId,
		String deviceId,
		MeasurementType measurementType,
		double value,
		String unit,
		Instant timestamp,
		MeasurementQuality quality
		) {}
