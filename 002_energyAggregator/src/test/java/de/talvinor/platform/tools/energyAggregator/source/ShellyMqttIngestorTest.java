/*
 * Checks how ShellyMqttIngestor.parse turns a JSON payload into measurements: power first as
 * CURRENT_POWER in W, then energy as CUMULATIVE_ENERGY in Wh, with total_act_power and total_act
 * taking precedence over power and total.
 */
package de.talvinor.platform.tools.energyAggregator.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.talvinor.platform.tools.energyAggregator.model.MachineEnergyMeasurement;
import de.talvinor.platform.tools.energyAggregator.model.MeasurementType;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class ShellyMqttIngestorTest {

    /**
     * Only parse is exercised, so the no-op consumer and broker arguments just let the instance be
     * built.
     */
    private final ShellyMqttIngestor ingestor = new ShellyMqttIngestor("Shelly", "M1", "tcp://127.0.0.1:1", "c", "t", 1,
            m -> { }, null);

    @Test
    void prefersTotalFieldsAndFallsBack() throws IOException {
        List<MachineEnergyMeasurement> both = ingestor.parse(
                "{\"total_act_power\": 10.5, \"power\": 20, \"total_act\": 30.5, \"total\": 40}");
        assertEquals(2, both.size());
        assertEquals(MeasurementType.CURRENT_POWER, both.get(0).measurementType());
        assertEquals(10.5, both.get(0).value());
        assertEquals("W", both.get(0).unit());
        assertEquals(MeasurementType.CUMULATIVE_ENERGY, both.get(1).measurementType());
        assertEquals(30.5, both.get(1).value());
        assertEquals("Wh", both.get(1).unit());

        // With only the fallback keys, the integer JSON values 20 and 40 come back as 20.0 and
        // 40.0.
        List<MachineEnergyMeasurement> fallback = ingestor.parse("{\"power\": 20, \"total\": 40}");
        assertEquals(20.0, fallback.get(0).value());
        assertEquals(40.0, fallback.get(1).value());

        // Without a power field the list holds one entry, so energy moves from index 1 to index 0.
        List<MachineEnergyMeasurement> energyOnly = ingestor.parse("{\"total\": 40}");
        assertEquals(MeasurementType.CUMULATIVE_ENERGY, energyOnly.get(0).measurementType());
        assertEquals(1, energyOnly.size());
    }

    @Test
    void ignoresPayloadsWithoutFieldsAndRejectsMalformedJson() throws IOException {
        // A payload with neither field yields an empty list rather than an exception.
        assertTrue(ingestor.parse("{\"voltage\": 230}").isEmpty());
        // JSON cut off after a key must raise IOException.
        assertThrows(IOException.class, () -> ingestor.parse("{\"power\": "));
    }
}
