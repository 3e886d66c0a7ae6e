/*
 * Checks OpcEnergyModelMapper.map. Power in kW or W goes to POWER_TARGET in W, and energy in kWh
 * or Wh goes to ENERGY_TARGET in Wh. Measurement qualities map onto OpcUaQuality. A unit of the
 * wrong spelling or the wrong kind, or a null type, throws IllegalArgumentException. Each case
 * maps one measurement for device M1 at a fixed T.
 */
package de.talvinor.platform.tools.energyAggregator.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.talvinor.platform.tools.energyAggregator.model.MachineEnergyMeasurement;
import de.talvinor.platform.tools.energyAggregator.model.MappedModelUpdate;
import de.talvinor.platform.tools.energyAggregator.model.MeasurementQuality;
import de.talvinor.platform.tools.energyAggregator.model.MeasurementType;
import de.talvinor.platform.tools.energyAggregator.model.OpcUaQuality;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class OpcEnergyModelMapperTest {

    private static final Instant T = Instant.parse("2026-12-24T10:00:00Z");

    private final OpcEnergyModelMapper mapper = new OpcEnergyModelMapper();

    @Test
    void normalizesUnitsOntoTargets() {
        // 1.5 kW times 1000 gives 1500.0 W. The whole record is compared, so machine, target,
        // unit, timestamp and the mapping of VALID to GOOD are checked too.
        assertEquals(new MappedModelUpdate("M1", OpcEnergyModelMapper.POWER_TARGET, 1500.0, "W", T, OpcUaQuality.GOOD),
                mapper.map(measurement(MeasurementType.CURRENT_POWER, 1.5, "kW", MeasurementQuality.VALID)));
        // A value already in W passes through unchanged.
        assertEquals(42.0, mapper.map(measurement(MeasurementType.CURRENT_POWER, 42.0, "W", MeasurementQuality.VALID)).value());
        // 2.25 kWh times 1000 gives 2250.0 Wh.
        assertEquals(new MappedModelUpdate("M1", OpcEnergyModelMapper.ENERGY_TARGET, 2250.0, "Wh", T, OpcUaQuality.GOOD),
                mapper.map(measurement(MeasurementType.CUMULATIVE_ENERGY, 2.25, "kWh", MeasurementQuality.VALID)));
        assertEquals(7.0, mapper.map(measurement(MeasurementType.CUMULATIVE_ENERGY, 7.0, "Wh", MeasurementQuality.VALID)).value());
    }

    @Test
    void mapsQualities() {
        assertEquals(OpcUaQuality.UNCERTAIN, quality(MeasurementQuality.STALE));
        assertEquals(OpcUaQuality.BAD_NOT_CONNECTED, quality(MeasurementQuality.UNAVAILABLE));
        assertEquals(OpcUaQuality.BAD_INVALID_DATA, quality(MeasurementQuality.INVALID));
    }

    @Test
    void rejectsUnsupportedTypesAndUnits() {
        // "KW" with an upper-case K is refused, so unit matching is case-sensitive.
        assertThrows(IllegalArgumentException.class,
                () -> mapper.map(measurement(MeasurementType.CURRENT_POWER, 1.0, "KW", MeasurementQuality.VALID)));
        // W is a power unit and is refused for energy.
        assertThrows(IllegalArgumentException.class,
                () -> mapper.map(measurement(MeasurementType.CUMULATIVE_ENERGY, 1.0, "W", MeasurementQuality.VALID)));
        // A null type must give IllegalArgumentException, not a NullPointerException.
        assertThrows(IllegalArgumentException.class,
                () -> mapper.map(measurement(null, 1.0, "W", MeasurementQuality.VALID)));
    }

    private OpcUaQuality quality(MeasurementQuality quality) {
        return mapper.map(measurement(MeasurementType.CURRENT_POWER, 1.0, "W", quality)).quality();
    }

    private static MachineEnergyMeasurement measurement(MeasurementType type, double value, String unit,
            MeasurementQuality quality) {
        return new MachineEnergyMeasurement("src", "M1", type, value, unit, T, quality);
    }
}
