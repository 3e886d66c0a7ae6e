/*
 * Starts a real EnergyAggregatorServer on a free loopback port with both machines, wraps it in
 * EnergyAggregatorMain, and connects a Milo OpcUaClient to its endpoint. close disconnects the
 * client and then stops the server. Tests call startSources themselves and read variables by node
 * ids built from machine and target. They poll through assertValues because the sources update the
 * server asynchronously.
 */
package de.talvinor.platform.tools.energyAggregator;

import static de.talvinor.platform.tools.energyAggregator.mapping.OpcEnergyModelMapper.ENERGY_TARGET;
import static de.talvinor.platform.tools.energyAggregator.mapping.OpcEnergyModelMapper.POWER_TARGET;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.talvinor.platform.tools.energyAggregator.server.EnergyAggregatorServer;
import de.talvinor.platform.tools.energyAggregator.server.EnergyNamespace;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;

/** The real server on a free loopback port, read back with Milo's OPC UA client. */
final class ServerFixture implements AutoCloseable {

    /**
     * Raw status code values, compared with getStatusCode().getValue().
     */
    static final long GOOD = 0L;
    static final long BAD_NOT_CONNECTED = 0x808A0000L;

    final EnergyAggregatorServer server;
    final EnergyAggregatorMain main;
    final OpcUaClient client;

    ServerFixture() throws Exception {
        server = new EnergyAggregatorServer("127.0.0.1", freePort(),
                List.of(EnergyAggregatorMain.MACHINE_SHELLY, EnergyAggregatorMain.MACHINE_SENTRON));
        // The server is started before the client connects to its endpoint URL.
        server.start();
        main = new EnergyAggregatorMain(server);
        client = OpcUaClient.create(server.getEndpointUrl());
        client.connect().get();
    }

    /**
     * Binding port 0 lets the operating system choose a free port. The socket is closed on return
     * so the server can bind that number.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    DataValue read(String machine, String target) throws Exception {
        // The namespace index is looked up by URI in the client's namespace table. The identifier
        // is machine + "." + target, matching UnknownTargetException's target format.
        NodeId node = new NodeId(client.getNamespaceTable().getIndex(EnergyNamespace.NAMESPACE_URI), machine + "." + target);
        return client.readValue(0, TimestampsToReturn.Both, node).get();
    }

    /** Reads both variables of the machine until they hold the values with the status, for ten seconds at most. */
    void assertValues(String machine, double power, double energy, long status) throws Exception {
        for (String target : new String[] {POWER_TARGET, ENERGY_TARGET}) {
            // The server holds Float values, so the expected double is cast: 812.5 becomes 812.5f,
            // which equals compares against the Float read.
            float value = (float) (target.equals(POWER_TARGET) ? power : energy);
            DataValue read = read(machine, target);
            // Polls up to 100 times 100 ms until status and value both match. The assertions then
            // report the last read, with the target as message.
            for (int i = 0; i < 100 && !(read.getStatusCode().getValue() == status
                    && read.getValue().getValue().equals(value)); i++) {
                Thread.sleep(100);
                read = read(machine, target);
            }
            assertEquals(value, read.getValue().getValue(), target);
            assertEquals(status, read.getStatusCode().getValue(), target);
        }
    }

    @Override
    public void close() throws Exception {
        client.disconnect().get();
        server.stop();
    }
}
