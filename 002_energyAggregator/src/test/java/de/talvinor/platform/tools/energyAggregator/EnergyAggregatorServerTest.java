/*
 * Starts the OPC UA server through ServerFixture and checks it with the Milo client. The first
 * test calls startSources and browses from the Objects folder to one machine's variables. It reads
 * the values 1500.5 and 123456.7, then shows that an update no newer than the stored one leaves
 * the value unchanged. The second test sends updates for an unknown machine and for an unknown
 * target and expects UnknownTargetException. It expects EnergyAggregatorMain.process to return
 * false for an unknown device, and an IllegalStateException from a server that was never started.
 */
package de.talvinor.platform.tools.energyAggregator;

import static de.talvinor.platform.tools.energyAggregator.EnergyAggregatorMain.MACHINE_SHELLY;
import static de.talvinor.platform.tools.energyAggregator.mapping.OpcEnergyModelMapper.ENERGY_TARGET;
import static de.talvinor.platform.tools.energyAggregator.mapping.OpcEnergyModelMapper.POWER_TARGET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.talvinor.platform.tools.energyAggregator.model.MachineEnergyMeasurement;
import de.talvinor.platform.tools.energyAggregator.model.MappedModelUpdate;
import de.talvinor.platform.tools.energyAggregator.model.MeasurementQuality;
import de.talvinor.platform.tools.energyAggregator.model.MeasurementType;
import de.talvinor.platform.tools.energyAggregator.model.OpcUaQuality;
import de.talvinor.platform.tools.energyAggregator.server.EnergyAggregatorServer;
import de.talvinor.platform.tools.energyAggregator.server.UnknownTargetException;

import java.time.Instant;
import java.util.List;

import org.eclipse.milo.opcua.sdk.client.nodes.UaNode;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.junit.jupiter.api.Test;

class EnergyAggregatorServerTest {

    @Test
    void serverOnlyStartServesCheckValues() throws Exception {
        try (ServerFixture fixture = new ServerFixture()) {
            fixture.main.startSources();

            // Walks EnergyAggregator, Machines and the machine's folder by browse name, starting
            // from the standard Objects folder.
            NodeId lathe = Identifiers.ObjectsFolder;
            for (String name : List.of("EnergyAggregator", "Machines", MACHINE_SHELLY)) {
                lathe = child(fixture, lathe, name);
            }
            // A maxAge of 0 asks the server for a current value rather than a cached one.
            DataValue power = fixture.client.readValue(0, TimestampsToReturn.Both, child(fixture, lathe, POWER_TARGET)).get();
            DataValue energy = fixture.client.readValue(0, TimestampsToReturn.Both, child(fixture, lathe, ENERGY_TARGET)).get();
            // The expected values are float literals. The value read is compared with equals, so a
            // Float only matches a Float: 1500.5 written as a double would fail.
            assertEquals(1500.5f, power.getValue().getValue());
            assertEquals(ServerFixture.GOOD, power.getStatusCode().getValue());
            assertEquals(123456.7f, energy.getValue().getValue());

            // The namespace keeps a value against an update that is not newer.
            fixture.server.applyUpdate(new MappedModelUpdate(MACHINE_SHELLY, POWER_TARGET, 1.0, "W",
                    Instant.EPOCH, OpcUaQuality.GOOD));
            // Reads through the fixture's direct node id this time, not by browsing. The update
            // carried Instant.EPOCH and value 1.0, and it must not have replaced 1500.5.
            assertEquals(1500.5f, fixture.read(MACHINE_SHELLY, POWER_TARGET).getValue().getValue());
        }
    }

    @Test
    void unknownTargetsAndStoppedServerAreRefused() throws Exception {
        try (ServerFixture fixture = new ServerFixture()) {
            UnknownTargetException e = assertThrows(UnknownTargetException.class, () -> fixture.server.applyUpdate(
                    new MappedModelUpdate("Unknown", POWER_TARGET, 1.0, "W", Instant.now(), OpcUaQuality.GOOD)));
            // The exception's target is machine and target joined by a dot.
            assertEquals("Unknown." + POWER_TARGET, e.getTarget());
            // A known machine with an unknown target is refused as well.
            assertThrows(UnknownTargetException.class, () -> fixture.server.applyUpdate(
                    new MappedModelUpdate(MACHINE_SHELLY, "Voltage", 1.0, "V", Instant.now(), OpcUaQuality.GOOD)));
            // process logs what it cannot apply instead of throwing it at the source.
            assertFalse(fixture.main.process(new MachineEnergyMeasurement("s", "Unknown",
                    MeasurementType.CURRENT_POWER, 1.0, "W", Instant.now(), MeasurementQuality.VALID)));
        }
        // Built but never started, so applyUpdate has to fail with IllegalStateException; port 1
        // is never bound.
        EnergyAggregatorServer notStarted = new EnergyAggregatorServer("127.0.0.1", 1, List.of(MACHINE_SHELLY));
        assertThrows(IllegalStateException.class, () -> notStarted.applyUpdate(
                new MappedModelUpdate(MACHINE_SHELLY, POWER_TARGET, 1.0, "W", Instant.now(), OpcUaQuality.GOOD)));
    }

    /**
     * Browses the parent's children and takes the first whose browse name matches, ignoring its
     * namespace index. The AssertionError names the missing step of the path.
     */
    private static NodeId child(ServerFixture fixture, NodeId parent, String name) throws Exception {
        return fixture.client.getAddressSpace().browseNodes(parent).stream()
                .filter(node -> name.equals(node.getBrowseName().getName()))
                .map(UaNode::getNodeId)
                .findFirst().orElseThrow(() -> new AssertionError(name + " not found"));
    }
}
