/*
 * Converts a measurement into a server update by its type: current power becomes a watt value on
 * the power target, and cumulative energy becomes a watt-hour value on the energy target. The
 * source quality is translated to an OPC UA quality, while device ID and timestamp pass through
 * unchanged. Unsupported types or units raise IllegalArgumentException.
 */
package de.talvinor.platform.tools.energyAggregator.mapping;

import de.talvinor.platform.tools.energyAggregator.model.MachineEnergyMeasurement;
import de.talvinor.platform.tools.energyAggregator.model.MappedModelUpdate;
import de.talvinor.platform.tools.energyAggregator.model.MeasurementQuality;
import de.talvinor.platform.tools.energyAggregator.model.MeasurementType;
import de.talvinor.platform.tools.energyAggregator.model.OpcUaQuality;

public class OpcEnergyModelMapper implements EnergyModelMapper {

	public static final String POWER_TARGET = "AcActivePowerTotal";
	public static final String ENERGY_TARGET = "AcActiveEnergyTotalImportLp";
	private static final double KILO = 1000.0;

	@Override
	public MappedModelUpdate map(MachineEnergyMeasurement measurement) {
		// A null type matches neither branch and reaches the exception below.
		if (measurement.measurementType() == MeasurementType.CURRENT_POWER) {
			return mapCurrentPower(measurement);
		} else if (measurement.measurementType() == MeasurementType.CUMULATIVE_ENERGY) {
			return mapCumulativeEnergy(measurement);
		}
		throw new IllegalArgumentException("Unsupported measurement type: " + measurement.measurementType());
	}

	private MappedModelUpdate mapCurrentPower(MachineEnergyMeasurement measurement) {
		// Units must match exactly and case-sensitively, so "KW" is rejected; a null unit makes
		// the switch throw NullPointerException. Example: 1.5 kW gives 1500.0 W.
		double normalizedValue = switch (measurement.unit()) {
		case "W" -> measurement.value();
		case "kW" -> measurement.value() * KILO;
		default -> throw new IllegalArgumentException("Unsupported power unit: " + measurement.unit());
		};

		return new MappedModelUpdate(
				measurement.deviceId(),
				POWER_TARGET,
				normalizedValue,
				"W",
				measurement.timestamp(),
				mapQuality(measurement.quality())
				);
	}

	private MappedModelUpdate mapCumulativeEnergy(MachineEnergyMeasurement measurement) {
		// Same scaling as for power: 2.25 kWh gives 2250.0 Wh.
		double normalizedValue = switch (measurement.unit()) {
		case "Wh" -> measurement.value();
		case "kWh" -> measurement.value() * KILO;
		default -> throw new IllegalArgumentException("Unsupported energy unit: " + measurement.unit());
		};

		return new MappedModelUpdate(
				measurement.deviceId(),
				ENERGY_TARGET,
				normalizedValue,
				"Wh",
				measurement.timestamp(),
				mapQuality(measurement.quality())
				);
	}

	private OpcUaQuality mapQuality(MeasurementQuality quality) {
		// No default branch, so a new MeasurementQuality constant fails compilation until it is
		// mapped here.
		return switch (quality) {
		case VALID -> OpcUaQuality.GOOD;
		case STALE -> OpcUaQuality.UNCERTAIN;
		case UNAVAILABLE -> OpcUaQuality.BAD_NOT_CONNECTED;
		case INVALID -> OpcUaQuality.BAD_INVALID_DATA;
		};
	}
}
