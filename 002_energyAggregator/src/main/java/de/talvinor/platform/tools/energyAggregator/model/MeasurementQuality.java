/*
 * Lists source-side reading qualities, each mapped to an OPC UA quality.
 */
package de.talvinor.platform.tools.energyAggregator.model;

public enum MeasurementQuality {
	VALID,
	STALE,
	UNAVAILABLE,
	INVALID
}
