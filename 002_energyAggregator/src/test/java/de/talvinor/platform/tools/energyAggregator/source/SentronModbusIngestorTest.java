/*
 * Checks the static register decoders of SentronModbusIngestor: two 16-bit registers form a float
 * and four form a double, with the first argument holding the highest bits.
 */
package de.talvinor.platform.tools.energyAggregator.source;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SentronModbusIngestorTest {

    @Test
    void decodesHighRegisterFirst() {
        assertEquals(1.0f, SentronModbusIngestor.decodeFloat32(0x3F80, 0x0000));
        assertEquals(-2.5f, SentronModbusIngestor.decodeFloat32(0xC020, 0x0000));
        // Bits above the low 16 of a register are masked off.
        assertEquals(1.0f, SentronModbusIngestor.decodeFloat32(0xFFFF3F80, 0xFFFF0000));

        assertEquals(1.0, SentronModbusIngestor.decodeFloat64(0x3FF0, 0, 0, 0));
        // Splits the bits of 98765.4321 into four 16-bit chunks, highest first. The int casts
        // leave higher bits in the first three arguments, which decodeFloat64 must mask off for
        // the value to round-trip.
        long bits = Double.doubleToLongBits(98765.4321);
        assertEquals(98765.4321, SentronModbusIngestor.decodeFloat64((int) (bits >>> 48), (int) (bits >>> 32),
                (int) (bits >>> 16), (int) bits));
    }
}
