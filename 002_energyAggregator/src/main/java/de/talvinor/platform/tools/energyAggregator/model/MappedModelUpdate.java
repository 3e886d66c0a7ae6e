/*
 * Holds one normalized value addressed to a device target on the server.
 */
package de.talvinor.platform.tools.energyAggregator.model;

import java.time.Instant;

public record MappedModelUpdate(
		String deviceId,
		String target,
		double value,
		String unit,
		Instant timestamp,
		OpcUaQuality quality
		) {}
