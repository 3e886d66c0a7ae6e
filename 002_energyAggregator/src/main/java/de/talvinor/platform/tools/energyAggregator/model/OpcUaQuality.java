/*
 * Lists the server-side qualities that mapped updates and check values carry.
 */
package de.talvinor.platform.tools.energyAggregator.model;

public enum OpcUaQuality {
	GOOD,
	UNCERTAIN,
	BAD_NOT_CONNECTED,
	BAD_INVALID_DATA
}
