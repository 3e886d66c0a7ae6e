/*
 * Checks EnergyAggregator.updateMeasurement against timestamps around a fixed instant T. A reading
 * is accepted only when it is strictly newer than the last accepted one for the same device and
 * measurement type. Another type or another device keeps its own history.
 */
package de.talvinor.platform.tools.energyAggregator.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.talvinor.platform.tools.energyAggregator.model.MachineEnergyMeasurement;
import de.talvinor.platform.tools.energyAggregator.model.MeasurementQuality;
import de.talvinor.platform.tools.energyAggregator.model.MeasurementType;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class EnergyAggregatorTest {

    private static final Instant T = Instant.parse("2026-12-24T10:00:00Z");

    private final EnergyAggregator aggregator = new EnergyAggregator();

    @Test
    void acceptsOnlyNewerReadingsPerDeviceAndType() {
        assertTrue(aggregator.updateMeasurement(reading("M1", MeasurementType.CURRENT_POWER, T)));
        // An equal timestamp is refused because isAfter is strict.
        assertFalse(aggregator.updateMeasurement(reading("M1", MeasurementType.CURRENT_POWER, T)));
        // One millisecond older is refused.
        assertFalse(aggregator.updateMeasurement(reading("M1", MeasurementType.CURRENT_POWER, T.minusMillis(1))));
        // Accepted, and T plus one millisecond becomes the reference for the next call.
        assertTrue(aggregator.updateMeasurement(reading("M1", MeasurementType.CURRENT_POWER, T.plusMillis(1))));
        // The older reading stays rejected against the newest accepted one, not the first.
        assertFalse(aggregator.updateMeasurement(reading("M1", MeasurementType.CURRENT_POWER, T)));

        // Same device, other type: the key becomes "M1.CUMULATIVE_ENERGY", which has no history
        // yet.
        assertTrue(aggregator.updateMeasurement(reading("M1", MeasurementType.CUMULATIVE_ENERGY, T)));
        assertTrue(aggregator.updateMeasurement(reading("M2", MeasurementType.CURRENT_POWER, T)));
    }

    private static MachineEnergyMeasurement reading(String device, MeasurementType type, Instant timestamp) {
        // Only device, type and timestamp vary; value, unit and quality stay fixed.
        return new MachineEnergyMeasurement("src", device, type, 1.0, "W", timestamp, MeasurementQuality.VALID);
    }
}
