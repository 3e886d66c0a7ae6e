/*
 * Sets system properties that enable the Modbus source on a free loopback port and starts
 * SentronMeterStandIn there with chosen power and energy values. Through ServerFixture it checks
 * that MACHINE_SENTRON serves those values. After the meter stops, the values must turn to 0 with
 * BAD_NOT_CONNECTED, and they must recover once a meter starts again on the same port with new
 * values.
 */
package de.talvinor.platform.tools.energyAggregator;

import static de.talvinor.platform.tools.energyAggregator.EnergyAggregatorMain.MACHINE_SENTRON;

import de.talvinor.platform.stubs.SentronMeterStandIn;

import org.junit.jupiter.api.Test;

import net.wimpi.modbus.net.ModbusTCPListener;

/** The Modbus source against the SENTRON meter stand-in from stubs/. */
class ModbusSourceTest {

    @Test
    void servesMeterValuesAndMarksThemBadWhileTheMeterIsGone() throws Exception {
        int port = ServerFixture.freePort();
        // Set before ServerFixture builds EnergyAggregatorMain and before startSources reads them.
        System.setProperty("energyAggregator.modbus.enabled", "true");
        System.setProperty("energyAggregator.modbus.host", "127.0.0.1");
        System.setProperty("energyAggregator.modbus.port", Integer.toString(port));
        ModbusTCPListener meter = SentronMeterStandIn.start(port, 2300.25f, 98765.5);
        try (ServerFixture fixture = new ServerFixture()) {
            fixture.main.startSources();
            fixture.assertValues(MACHINE_SENTRON, 2300.25, 98765.5, ServerFixture.GOOD);

            meter.stop();
            fixture.assertValues(MACHINE_SENTRON, 0.0, 0.0, ServerFixture.BAD_NOT_CONNECTED);

            meter = SentronMeterStandIn.start(port, 1200.5f, 99000.25);
            fixture.assertValues(MACHINE_SENTRON, 1200.5, 99000.25, ServerFixture.GOOD);
        } finally {
            // meter refers to the second listener after the restart, so that is the one stopped.
            meter.stop();
        }
    }
}
