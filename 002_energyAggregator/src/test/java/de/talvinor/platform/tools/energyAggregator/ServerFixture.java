package de.talvinor.platform.tools.energyAggregator;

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

    static final long GOOD = 0L;
    static final long BAD_NOT_CONNECTED = 0x808A0000L;

    final EnergyAggregatorServer server;
    final EnergyAggregatorMain main;
    final OpcUaClient client;

    ServerFixture() throws Exception {
        server = new EnergyAggregatorServer("127.0.0.1", freePort(),
                List.of(EnergyAggregatorMain.MACHINE_SHELLY, EnergyAggregatorMain.MACHINE_SENTRON));
        server.start();
        main = new EnergyAggregatorMain(server);
        client = OpcUaClient.create(server.getEndpointUrl());
        client.connect().get();
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    DataValue read(String machine, String target) throws Exception {
        NodeId node = new NodeId(client.getNamespaceTable().getIndex(EnergyNamespace.NAMESPACE_URI), machine + "." + target);
        return client.readValue(0, TimestampsToReturn.Both, node).get();
    }

    /** Reads until the variable holds the value with the status, for ten seconds at most; returns the last read. */
    DataValue await(String machine, String target, double value, long status) throws Exception {
        DataValue read = read(machine, target);
        for (int i = 0; i < 100 && !(read.getStatusCode().getValue() == status
                && read.getValue().getValue().equals((float) value)); i++) {
            Thread.sleep(100);
            read = read(machine, target);
        }
        return read;
    }

    @Override
    public void close() throws Exception {
        client.disconnect().get();
        server.stop();
    }
}
