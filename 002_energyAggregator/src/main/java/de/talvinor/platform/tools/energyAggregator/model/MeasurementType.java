/*
 * Lists the two measurement kinds the mapper can normalize.
 */
package de.talvinor.platform.tools.energyAggregator.model;

public enum MeasurementType {
	CURRENT_POWER,
	CUMULATIVE_ENERGY
}
