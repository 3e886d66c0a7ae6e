package de.talvinor.platform.tools.energyAggregator;

import static de.talvinor.platform.tools.energyAggregator.EnergyAggregatorMain.MACHINE_SENTRON;
import static de.talvinor.platform.tools.energyAggregator.mapping.OpcEnergyModelMapper.ENERGY_TARGET;
import static de.talvinor.platform.tools.energyAggregator.mapping.OpcEnergyModelMapper.POWER_TARGET;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.talvinor.platform.stubs.SentronMeterStandIn;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.junit.jupiter.api.Test;

import net.wimpi.modbus.net.ModbusTCPListener;

/** The Modbus source against the SENTRON meter stand-in from stubs/. */
class ModbusSourceTest {

    @Test
    void servesMeterValuesAndMarksThemBadWhileTheMeterIsGone() throws Exception {
        int port = ServerFixture.freePort();
        System.setProperty("energyAggregator.modbus.enabled", "true");
        System.setProperty("energyAggregator.modbus.host", "127.0.0.1");
        System.setProperty("energyAggregator.modbus.port", Integer.toString(port));
        ModbusTCPListener meter = SentronMeterStandIn.start(port, 2300.25f, 98765.5);
        try (ServerFixture fixture = new ServerFixture()) {
            fixture.main.startSources();
            assertValues(fixture, 2300.25, 98765.5, ServerFixture.GOOD);

            meter.stop();
            assertValues(fixture, 0.0, 0.0, ServerFixture.BAD_NOT_CONNECTED);

            meter = SentronMeterStandIn.start(port, 1200.5f, 99000.25);
            assertValues(fixture, 1200.5, 99000.25, ServerFixture.GOOD);
        } finally {
            meter.stop();
        }
    }

    private static void assertValues(ServerFixture fixture, double power, double energy, long status) throws Exception {
        for (String target : new String[] {POWER_TARGET, ENERGY_TARGET}) {
            double value = target.equals(POWER_TARGET) ? power : energy;
            DataValue read = fixture.await(MACHINE_SENTRON, target, value, status);
            assertEquals((float) value, read.getValue().getValue(), target);
            assertEquals(status, read.getStatusCode().getValue(), target);
        }
    }
}
